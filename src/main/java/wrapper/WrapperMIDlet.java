package wrapper;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet of the pack: it runs the launcher and hands the life cycle on to the game it starts.
public class WrapperMIDlet extends MIDlet {
	private static WrapperMIDlet instance;
	private Wrapped current;

	public WrapperMIDlet() {
		instance = this;
	}

	public static WrapperMIDlet getInstance() {
		return instance;
	}

	protected void startApp() throws MIDletStateChangeException {
		if (current != null)
			current.startApp();
	}

	protected void pauseApp() {
		if (current != null)
			current.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {
		try {
			if (current != null)
				current.destroyApp(unconditional);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Creates the named game and starts it; a failure is handed to executionException.
	public void executeMIDlet(String className) {
		try {
			current = (Wrapped) Class.forName(className).newInstance();
			current.startApp();
		} catch (Throwable t) {
			current = null;
			executionException(1, t);
		}
	}

	public void executionException(int code, Throwable t) {
		t.printStackTrace();
	}

	public void handleNotifyDestroyed() {
		notifyDestroyed();
	}

	public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public String handleGetAppProperty(String key) {
		return getAppProperty(key);
	}

	public InputStream handleGetResourceAsStream(Class c, String name) {
		return c.getResourceAsStream(name);
	}
}
