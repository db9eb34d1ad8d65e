package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

// A game that the launcher starts inside its own MIDlet; it gets the MIDlet's life cycle calls.
public interface Wrapped {
	void startApp() throws MIDletStateChangeException;

	void pauseApp();

	void destroyApp(boolean unconditional);
}
