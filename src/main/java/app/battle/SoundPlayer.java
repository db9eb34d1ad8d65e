/*
 * Plays numbered sounds from a table filled by load. An entry is either encoded audio bytes, whose
 * last byte selects the MIME subtype for an MMAPI Player, or a three-value tone played through
 * Manager.playTone. Only one Player is kept at a time, in static state shared by play, stop,
 * setVolume and the listener callback. Before a new sound starts, play stops the current one.
 * Indices 0 and 1 loop indefinitely. The low two bits of MainCanvas.flags act as the volume
 * setting, where zero disables playback.
 */
package app.battle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    /**
     * Indexed by setting minus one, so settings 1, 2 and 3 give levels 33, 66 and 100.
     */
    public static final byte volumeLevels[] = {(byte)33, (byte)66, (byte)100};
    private static final String mimeSubtypes[] = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    public static Object sounds[];
    private static Player currentPlayer;
    public static boolean muted;
    public static int currentIndex = -1;
    private static final SoundPlayer instance = new SoundPlayer();


    public static final void setVolume(int volume)
    {
        // State 400 is Player.STARTED, so volume is only changed on a running player.
        if(currentPlayer == null || currentPlayer.getState() != 400)
            return;
        VolumeControl vc = (VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl");
        if(vc != null)
            vc.setLevel(volumeLevels[volume - 1]);
    }

    public static final void stop()
    {
        // Each teardown step has its own try, so a failure in stop still lets deallocate and close
        // run.
        if(currentIndex >= 0 && currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch(Exception exception) { }
            try
            {
                currentPlayer.deallocate();
            }
            catch(Exception exception1) { }
            try
            {
                currentPlayer.close();
            }
            catch(Exception exception2) { }
            currentPlayer = null;
        }
        currentIndex = -1;
    }

    public static final void play(int index)
    {
        if((MainCanvas.flags & 3) == 0 || muted)
            return;
        boolean repeat = false;
        try
        {
            if(sounds == null || index < 0 || index >= sounds.length || sounds[index] == null)
            {
                // A request for an absent looping track at index 1 silences whatever is currently
                // playing.
                if(index == 1 && currentIndex >= 0)
                    stop();
                return;
            }
            if(currentIndex >= 0 && currentPlayer != null)
            {
                // A looping track that is already running is left alone, so a repeated request
                // does not restart it from the beginning.
                if(currentIndex == index && (index == 0 || index == 1) && currentPlayer.getState() == 400)
                {
                    return;
                } 
				else
				{
					stop();
				}
            }
            if(sounds[index] instanceof byte[])
            {
                byte archivoSonido[] = (byte[])sounds[index];
                
					// the last byte holds the index of the MIME subtype
					InputStream bais = new ByteArrayInputStream(archivoSonido, 0, archivoSonido.length - 1);
					
                Player player = null;
                try
                {
                    // The trailing byte indexes mimeSubtypes, so a value of 0 gives "audio/midi".
                    player = Manager.createPlayer(bais, new StringBuffer().append("audio/").append(mimeSubtypes[archivoSonido[archivoSonido.length - 1]]).toString());
                    player.realize();
                    player.prefetch();
                    player.addPlayerListener(instance);
                    if(index == 1 || index == 0)
						repeat = true;
                    player.setLoopCount(repeat ? -1 : 1); //-1 loop infinito
                    VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                    if(vc != null)
                        vc.setLevel( volumeLevels[(MainCanvas.flags & 3) - 1] );
						
                    player.start();
                    // The current index and player are recorded only after start succeeds. On
                    // failure the player is closed, and currentIndex stays -1 from the earlier
                    // stop.
                    currentIndex = index;
                    currentPlayer = player;
                    return;
                }
                catch(Exception err)
                {
                    try
                    {
                        player.close();
                    }
                    catch(Exception err2) { }
                }
                finally
                {
                    try
                    {
						// Runs whether or not playback started, because the Player has already
						// consumed the stream during realize and prefetch.
						bais.close();
                    }
                    catch(IOException err) { }
                }
            } 
			else
            {
                short score[] = (short[])sounds[index];
                try
                {
                    // The arguments are note, duration in milliseconds and volume, in that order.
                    Manager.playTone(score[0], score[1], score[2]);
                }
                catch(Exception err) { }
            }
        }
        catch(Exception err) { }
    }

    public static final void load(DataInputStream ds)
        throws IOException
    {
        // The table has 15 fixed slots, and slot numbers read from the stream index it directly.
        sounds = new Object[15];
        // Each record holds a format byte, a payload, a count of slot indices that all share that
        // payload, and then a trailing short that is skipped.
        for(int amt = ds.readShort(); amt-- > 0;)
            try
            {
                // An exception inside one record is swallowed, and the loop moves on to the next
                // record.
                byte format = ds.readByte();
                Object obj = null;
                switch(format)
                {
                case 4: // '\004'
                    int length = ds.readShort();
                    // One extra byte is allocated so that readFully also captures the trailing
                    // MIME subtype index.
                    byte b[] = new byte[length + 1];
                    ds.readFully(b);
                    obj = b;
                    break;

                case 5: // '\005'
                    short score[] = new short[3];
                    score[0] = (short)ds.readByte();
                    score[1] = ds.readShort();
                    score[2] = (short)ds.readByte();
                    obj = score;
                    break;

                default:
                    // An unknown format ends loading, and the remaining records are left unread.
                    return;
                }
                for(int numChunks = ds.readShort(); numChunks-- > 0;)
                    sounds[ds.readByte()] = obj;

                ds.readShort();
            }
            catch(Exception e) { }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // On an error or device loss, play is called again for the current index, which closes and
        // rebuilds the player. If nothing is playing, the index is -1 and play returns without
        // action.
        if(event == "error" || event == "deviceUnavailable")
            play(currentIndex);
    }

}
