/*
 * Plays game music and effects through one MMAPI Player at a time. initDeviceQuirks must run
 * before readSounds, because it creates the 17-slot soundMap that readSounds fills with
 * sound-id-to-table-index links; it also picks per-device volume levels. playSound2 resolves an id
 * through soundMap and only plays when save byte 1 is nonzero. Byte entries play through a Player
 * and tone entries through Manager.playTone. The shared listener holds the volume fixed on two
 * devices and cycles the canvas hidden and shown when audio becomes unavailable.
 */
package game;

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
	 * A single listener instance is attached to every player, so the remove calls find it.
	 */
	private static final SoundPlayer listener = new SoundPlayer();
	public static Object[] sounds;
	private static int[] soundMap;
	public static boolean enabled;
	// Set while the menu music is held back because the canvas was hidden.
	public static boolean suspended;
	/**
	 * Indexed by the trailing byte of each byte-array sound to build the audio/ content type.
	 */
	private static final String[] mimeSubtypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
	private static Player player;
	/**
	 * Id of the sound whose player was started, or -1; tones never set it.
	 */
	public static volatile int playingSound = -1;
	public static boolean isSonyZ750i;
	public static boolean isSonyW910i;
	public static byte[] volumeLevels = new byte[] {33, 66, 100};	 
	/**
	 * -1 means no level has been chosen yet, so players keep their default volume.
	 */
	private static int volume = -1;

	public static final void setVolume2(int level)
	{
		// level must be 1 to 3 and picks from volumeLevels; the new level reaches a running player
		// at once and later players through startPlayer.
		volume = volumeLevels[level-1];
		if ((player != null) && (player.getState() == Player.STARTED))
		{
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volume);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	public static final void initDeviceQuirks()
/////////////////////////////////////////////////////////////////////////////
	{
		if (soundMap == null)
		{
			// Created only once, with every slot at -1 meaning unmapped; readSounds fills it.
			soundMap = new int[17];
			for (int i = 0; i < soundMap.length; i++)
				soundMap[i] = -1;
		}

		try
		{
			String mid;
			// Without the platform property the default volume levels stay in place.
			if ((mid = System.getProperty("microedition.platform")) == null)
				return;
			mid.toUpperCase().startsWith("SONYERICSSONK770");
			mid.toUpperCase().startsWith("SONYERICSSONK850I");
			isSonyW910i = mid.toUpperCase().startsWith("SONYERICSSONW910I");
			isSonyZ750i = mid.toUpperCase().startsWith("SONYERICSSONZ750I");

			if(isSonyW910i || isSonyZ750i)
			{
				// Matching platforms get their own three volume steps in place of 33, 66 and 100.
				volumeLevels = new byte[] {55, 75, 99};
			}


			if(mid.toUpperCase().startsWith("NOKIA6288"))
			{
				volumeLevels = new byte[] {5, 55, 100};	
			}

		}
		catch (Exception e){}
	}

	/////////////////////////////////////////////////////////////////////////////
	private static final void setLoop(Player  player, int sId)
	throws Exception
	/////////////////////////////////////////////////////////////////////////////
	{
		int n = 1;
		// Sound 0 and the sound whose id equals MainCanvas.startMode loop endlessly; all others
		// play once.
		if (sId == MainCanvas.startMode || sId == 0)
		{
			n = -1; // loop endlessly
		}
		player.setLoopCount(n);
	}


	/////////////////////////////////////////////////////////////////////////////
	public static final void stop()
			/////////////////////////////////////////////////////////////////////////////
	{
		stopPlayer();
	}


	/////////////////////////////////////////////////////////////////////////////
	private static final void stopPlayer()
			/////////////////////////////////////////////////////////////////////////////
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				player.deallocate();
			}
			catch (Exception e)
			{
			}
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
			// Each release step is tried separately, so one failing call does not skip the others.
			player = null;
		}

		playingSound = -1;
	}



	/////////////////////////////////////////////////////////////////////////////
	public static final void playSound2(int sndIdx)
			/////////////////////////////////////////////////////////////////////////////
	{
		if (soundMap != null)
		{
			if (sndIdx < 0 || sndIdx >= soundMap.length || soundMap[sndIdx] < 0)
			{
				// unknown sound id
				return;
			}

			// Nothing plays while save byte 1 is zero.
			if (MainCanvas.getSaveByte(1) != 0)
			{
				// Ids above 7 are treated as effects: they never cut off a started sound, so an
				// effect requested during music is dropped.
				boolean isSfx = sndIdx > 7;

				int lpSndIdx;
				lpSndIdx = soundMap[sndIdx];
				try
				{
					if (playingSound >= 0)
					{
						if ((player != null) 
								&& (player.getState() == Player.STARTED))
						{
							// Asking for the same sound id again while it plays is a no-op, so music
							// does not restart.
							if (sndIdx == playingSound)
							{
								return;
							}
							if (isSfx)
							{
								return;
							}
							stopPlayer();
						}
						playingSound = -1;
					}

					// Also releases a player that exists but is not started, such as one that has
					// finished.
					if (player != null)
						stopPlayer();

					// Byte arrays go through a new Player; short arrays hold note, duration and
					// volume for Manager.playTone, which leaves playingSound at -1.
					if (sounds[lpSndIdx] instanceof byte[])
					{
						player = loadSound2(lpSndIdx);
						if (player != null)
							setLoop(player, sndIdx);
						if (startPlayer(player))
						{
							playingSound = sndIdx;
						}
						else
						{
							playingSound = -1;
							player.removePlayerListener(listener);
							player = null;
						}
					}
					else
					{
						short[] tone = (short[]) sounds[lpSndIdx];
						try
						{
							Manager.playTone(tone[0], tone[1], tone[2]);
						}
						catch (Exception e){}
					}

				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	private static boolean startPlayer(Player player)
			/////////////////////////////////////////////////////////////////////////////
	{
		// Attaches the listener, prefetches and applies any chosen volume before starting; on
		// failure it detaches and closes the player and returns false.
		if (player != null)
		{
			try
			{
				player.addPlayerListener(listener);
				player.prefetch();

				if (volume >= 0)
				{
					VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
					if (vc != null)
					{
						vc.setLevel(volume);
					}
				}

				player.start();
				return true;
			}
			catch (Exception e)
			{
			}
		}

		if (player != null)
		{
			try
			{
				player.removePlayerListener(listener);
			}
			catch (Exception e)
			{
			}
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
		}

		return false;
	}


	/////////////////////////////////////////////////////////////////////////////
	private static final Player loadSound2(int id)
			/////////////////////////////////////////////////////////////////////////////
	{
		byte[] karr = (byte[]) sounds[id];
		return createPlayer(karr);
	}


	/////////////////////////////////////////////////////////////////////////////
	private static final Player createPlayer(byte[] karr)
			/////////////////////////////////////////////////////////////////////////////
	{
		Player player = null;
		// the last byte holds the index of the mime subtype
		InputStream is = new ByteArrayInputStream(karr, 0, karr.length - 1);

		try
		{
			(player = Manager.createPlayer(is, "audio/" + mimeSubtypes[karr[karr.length - 1]])).realize();
			player.addPlayerListener(listener);
		}
		catch (Exception e)
		{
			try
			{
				player.close();
			}
			catch (Exception e0)
			{
			}
			player = null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}

		return player;
	}

	/////////////////////////////////////////////////////////////////////////////
	public static final void readSounds(DataInputStream dis)
			throws IOException
			/////////////////////////////////////////////////////////////////////////////
	{
		Object karr = null;
		int cnt = dis.readShort();
		sounds = new Object[cnt];
		for (int i = 0; i < cnt; i++)
		{
			try
			{
				switch (dis.readByte())
				{
					case 4:
						// Type 4 is a short length followed by that many bytes plus the mime index
						// byte, all read together into one array.
						karr = new byte[dis.readShort() + 1];
						dis.readFully((byte[]) karr);
						break;
					case 5:

						short[] tone = new short[3];

						// Type 5 is a tone made of a note byte, a duration short and a volume
						// byte.
						tone[0] = (short) dis.readByte();
						tone[1] = (short) dis.readShort();
						tone[2] = (short) dis.readByte();

						karr = tone;

						break;
					default:
						// Any other type stops reading, leaving the remaining entries null.
						return;
				}

				// read sound map
				int syz = dis.readShort();
				sounds[i] = karr;

				while (syz-- > 0)
				{
					byte b = dis.readByte();
					// Each listed sound id maps to this entry, so several ids may share one entry;
					// this needs the soundMap from initDeviceQuirks.
					soundMap[b] = i;
				}

				// trailing value, not used
				dis.readShort();

			}
			catch (Exception e)
			{
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		if ((isSonyW910i || isSonyZ750i ) && event.equals(PlayerListener.VOLUME_CHANGED))
		{
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (vc != null)
			{
				int level = vc.getLevel();
				// On these two models, once a level is chosen, the volume is forced back to
				// volume+1 whenever the user changes it.
				if (volume >= 0 && level != (volume +1))
				{
					vc.setLevel(volume+1);
				}
			}
		}

		if (event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			// A separate thread runs the 500 ms hide/show cycle, so the listener callback returns
			// at once.
			new Thread()
			{
				public final void run()
				{
					try
					{
						GMIDlet.canvas.hideNotify();
						Thread.sleep(500);
						GMIDlet.canvas.showNotify();
					} 
					catch (Exception e){}
				}
			}.start();

		}
	}
}
