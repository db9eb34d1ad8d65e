/*
 * Starts the application, serves resources, turns application properties into links and opens
 * them, and decodes packed image records. startApp creates the BonusSelectionCanvas once and runs
 * it on its own thread. handleGetResourceAsStream answers names ending in "/lang" from the
 * canvas's saved strings and passes every other name to the class resources. openUrl and
 * resolveAppProperty handle links, percent-encoding values with urlEncode. readImageFrames builds
 * one or all variants of an image from a base image plus per-variant byte changes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet extends WrapperMIDlet {

	/**
	 * Set together on the first startApp; openUrl and executionException use them without null
	 * checks.
	 */
	public static Display display = null;
	public static MainMIDlet instance = null;
	public static BonusSelectionCanvas canvas = null;

	public final void startApp() throws MIDletStateChangeException {
		super.startApp();
		// The null check means later startApp calls run only the superclass part.
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);

			canvas = new BonusSelectionCanvas();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		}
	}
	public final InputStream handleGetResourceAsStream(Class caller, String name) {
		try {
			// The stream has the shape readStringArray expects: a short count, then that many UTF
			// strings.
			if (name.endsWith("/lang")) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = new DataOutputStream(bos = new ByteArrayOutputStream());
				dos.writeShort(BonusSelectionCanvas.languageTotal);
				for (int strIdx = 0; strIdx < BonusSelectionCanvas.languageTotal; ++strIdx)
					dos.writeUTF(BonusSelectionCanvas.savedStrings[strIdx]);
				dos.flush();
				dos.close();
				return new ByteArrayInputStream(bos.toByteArray());
			}
			// Other names load from this class's resources; any exception yields null.
			return getClass().getResourceAsStream(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Brings the canvas back to the screen before handing it the error.
	 */
	public final void executionException(int errorIdx, Throwable ex) {
		display.setCurrent(canvas);
		canvas.setError(errorIdx, ex);
	}

	// vola URL
	public static final void openUrl(String url) {
		// Waits 100 ms, replaces a null or empty url with communityUrl, runs garbage collection
		// and asks the platform to open the link. Exit is requested afterwards even when that
		// request throws, because the inner catch absorbs the exception.
		new StringBuffer().append("Call URL: ").append(url).toString();
		try {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
			try {
				if (url == null || url.length() == 0)
					url = BonusSelectionCanvas.communityUrl;
				new StringBuffer().append("platform request...").append(url).toString();
				Runtime.getRuntime().gc();
				instance.platformRequest(url);
			} catch (Exception ex) {
				new StringBuffer().append("platEx: ").append(ex.getMessage()).toString();
			}
			BonusSelectionCanvas.requestExit();
		} catch (Exception ex) {
			new StringBuffer().append("CallURLex: ").append(ex.getMessage()).toString();
		}
	}

	// ziska JAD property a udela z nej URL
	public final String resolveAppProperty(String key) {
		// Keys without the "jad:" prefix come back unchanged. For "jad:KEY|LINK", a missing KEY
		// property gives LINK; a present one gives LINK&url= plus the encoded value, or the raw
		// value if that link is longer than 128 chars. With no '|' or an empty part after it, only
		// the property is returned, which may be null.
		if (!key.startsWith("jad:"))
			return key;
		key = key.substring(4);
		int delimIdx = key.lastIndexOf('|');
		boolean specialFormat = true;
		if (delimIdx == -1)
			specialFormat = false;
		else if (key.substring(delimIdx + 1).trim().length() == 0)
			specialFormat = false;
		if (!specialFormat)
			return super.getAppProperty(delimIdx == -1 ? key : key.substring(0, delimIdx));
		String jadParam = key.substring(0, delimIdx);
		String urlLink = key.substring(delimIdx + 1);
		String jadValue = super.getAppProperty(jadParam);
		if (jadValue == null)
			return urlLink;
		else {
			String linkUrl = urlLink + "&url=" + urlEncode(jadValue);
			if (linkUrl.length() > 128)
				return jadValue;
			else
				return linkUrl;
		}
	}

	// encodne URL retezec
	private static String urlEncode(String retezec) {
		// Keeps digits, ASCII letters, '-', '_' and '.', writes a space as '+', and
		// percent-encodes the UTF-8 bytes of every other char: '/' becomes %2F, and char 0xE9
		// becomes %C3%A9 through 0xC0|3 and 0x80|0x29.
		StringBuffer result = new StringBuffer();
		char znak;
		for (int i = 0; i < retezec.length(); i++) {
			znak = retezec.charAt(i);
			if (znak == ' ')
				result.append("+");
			else if ((znak >= '0' && znak <= '9') || (znak >= 'A' && znak <= 'Z') || (znak >= 'a' && znak <= 'z'))
				result.append(znak);
			else if (znak == '-' || znak == '_' || znak == '.')
				result.append(znak);
			else {
				// Each char is written as its UTF-8 bytes, every byte as two hex digits.
				if (znak < 0x80)
					appendHexByte(result, znak);
				else if (znak < 0x800) {
					appendHexByte(result, 0xC0 | (znak >> 6));
					appendHexByte(result, 0x80 | (znak & 0x3F));
				} else {
					appendHexByte(result, 0xE0 | (znak >> 12));
					appendHexByte(result, 0x80 | ((znak >> 6) & 0x3F));
					appendHexByte(result, 0x80 | (znak & 0x3F));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Pads with a zero so every byte gives two uppercase hex digits: 10 becomes %0A.
	 */
	private static void appendHexByte(StringBuffer sb, int b) {
		sb.append('%');
		if (b < 16)
			sb.append('0');
		sb.append(Integer.toHexString(b).toUpperCase());
	}
	// nacte pole stringu
	public final static String[] readStringArray(DataInputStream dis) throws IOException {
		// Expects a short count followed by that many UTF strings; a negative count makes the
		// array allocation throw.
		short arraySize = dis.readShort();
		String[] result = new String[arraySize];
		for (int arrayIdx = 0; arrayIdx < arraySize; ++arrayIdx) {
			result[arrayIdx] = dis.readUTF();
		}
		return result;
	}

	// nacte obrazek a jeho varianty (zmeny bajtu oproti prvni variante);
	// pri diffVariant < 0 vytvori obrazek pro kazdou variantu, jinak jen pro variantu diffVariant
	public final static void readImageFrames(DataInputStream dis, Image[] images, byte[] frameBits, int startIndex,
							int diffVariant, boolean discardImage) throws IOException {
		// A record is a flags byte, a short image length and the image bytes. When flag 2 is set,
		// a short variant count follows, then one change list for each variant after the first: a
		// count (one byte, or a short when that byte is 0) and that many 3-byte entries of short
		// offset and byte value. Without flag 2 the record is one image, built as variant 0.
		short frameMask = 0;
		byte flags = dis.readByte();
		short imgLen = dis.readShort();
		boolean singleFrame = false;
		if ((flags & 2) == 0) {
			singleFrame = true;
			diffVariant = 0;
		}
		// An empty image returns before anything is stored, leaving images and frameBits
		// untouched.
		if (imgLen == 0)
			return;
		byte imageBytes[] = new byte[imgLen];
		dis.readFully(imageBytes);
		short imageCount = 1;
		if (!singleFrame) {
			imageCount = dis.readShort();
		}

		if (diffVariant < 0) {
			// create a separate image for every variant
			if (startIndex < 0)
				System.out.println("ASSERT: startCacheIndex < 0 pro diffVariant < 0 nema smysl");

			int currentCacheIndex = startIndex;
			// matrix either contains original imageBytes or imageBytes with changes
			byte matrix[] = new byte[imgLen];

			for (int scanIndex = 0; scanIndex < imageCount; scanIndex++) {
				frameMask |= (0x01 << (8 + scanIndex));

				// Each variant starts from a fresh copy of the base bytes, so changes are relative
				// to the first image, not cumulative.
				System.arraycopy(imageBytes, 0, matrix, 0, imageBytes.length);

				// apply the byte changes of this variant
				if (scanIndex > 0) {
					int diffCount = dis.readByte() & 0xFF;
					if (diffCount == 0)
						diffCount = dis.readShort();
					for (int changeCount = 0; changeCount < diffCount; ++changeCount) {
						matrix[dis.readShort()] = dis.readByte();
					}
				}

				// the image is created only where the slot is still empty
				if (images[currentCacheIndex] == null) {
					images[currentCacheIndex] = Image.createImage(matrix, 0, matrix.length);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				// The slot index advances whether or not an image was made, so variant n always
				// maps to startIndex + n and the stream stays aligned.
				currentCacheIndex++;
			}
		} else {
			int scanIndex = 0;
			// With diffVariant 2, the loop skips variant 1's change list, and the list that
			// follows is applied to the base bytes to give variant 2.
			if (diffVariant > 0) {
				// skip the variants before diffVariant
				while (++scanIndex < diffVariant) {
					int skipCount = dis.readByte() & 0xFF;
					if (skipCount == 0)
						skipCount = dis.readShort();
					dis.skipBytes(skipCount * 3);
				}
				int diffCount = dis.readByte() & 0xFF;
				if (diffCount == 0)
					diffCount = dis.readShort();
				for (int arrayIndex = 0; arrayIndex < diffCount; ++arrayIndex) {
					imageBytes[dis.readShort()] = dis.readByte();
				}
			}

			frameMask = (short) (0x01 << (8 + diffVariant));
			// vyrobim obrazek jen pro zvoleny difference
			Image result = Image.createImage(imageBytes, 0, imageBytes.length);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			// When discardImage is set the image is built and the stream consumed but nothing is
			// stored.
			if (!discardImage)
				images[startIndex] = result;

			// skip the remaining variants
			while (++scanIndex < imageCount) {
				// Remaining change lists are skipped so the stream ends after this record.
				int skipCount = dis.readByte() & 0xFF;
				if (skipCount == 0)
					skipCount = dis.readShort();
				dis.skipBytes(skipCount * 3);
			}
		}

		// store the variant count and the flags
		frameBits[startIndex] = (byte) imageCount;
		// The first slot receives the variant count, with 0x80 added when flag 4 is set; a single
		// image gives a count of 1.
		frameBits[startIndex] |= frameMask;
		if ((flags & 4) != 0)
			frameBits[startIndex] |= (byte) 0x80;
	}
}
