/*
 * Drives a full-screen menu canvas: begin() starts a worker thread that loops in run(), passing
 * queued keys to the current Form, repainting about every 70 ms and switching between menu forms
 * and a dialog session held in the static dialog field. screenState chooses what paint() draws and
 * runState chooses the loop phase. createScreen builds forms whose elements carry a command id in
 * their size field, which handleCommand dispatches on. Settings, language and session values live
 * in record 1 of store "a_op"; saveState and writeRecord write them, and loadRecord reads them
 * back in the same order. Texts and language names come from resources under "/a".
 */
package app.ui;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Time after which the run loop calls Form.begin(0), if Form is not paused and no dialog is
	 * open; Long.MAX_VALUE means nothing is scheduled. handleCommand sets it to now, and
	 * checkResume sets it to one second after the canvas is shown again.
	 */
	public long deadline = Long.MAX_VALUE;
	public static MainCanvas instance;
	public static GMIDlet midlet;
	public static Graphics graphics;
	public Display display;
	public static Form dialog;
	public Image demoImage;
	public byte demoStage;
	public static int canvasWidth;
	public static int canvasHeight;
	/**
	 * Argument passed to Form.begin when command 16 starts a dialog session.
	 */
	public static int startState = 1;
	/**
	 * -3 intro image, -1 outro, 1 dialog drawn and fed keys directly, 2 current Form; paint() and
	 * keyPressed branch on it.
	 */
	public int screenState = -3;
	/**
	 * Loop phase of run(): 1 start the worker thread, 2 onInit, 3 menu loop, 4 open the dialog at
	 * formIndex, 5 dialog loop, -1 stop and destroy the app.
	 */
	public int runState = 1;
	/**
	 * Collects the three keys typed after '#' while codeEntry is set.
	 */
	public StringBuffer keyBuffer = new StringBuffer(3);
	public boolean codeEntry;
	public static Thread thread;
	/**
	 * Single-slot key queue that the run loop reads and clears; 0 means empty, so a second press
	 * before the next pass overwrites the first.
	 */
	public int pendingKey;
	/**
	 * Set by showNotify and hideNotify; checkResume treats a nonzero hideTime as a pending pause
	 * and waits until showTime is positive again.
	 */
	public long showTime;
	public long hideTime;
	/**
	 * Held while paint draws a form flagged 8192.
	 */
	public final Object paintLock = new Object();
	/**
	 * Used for timed waits: frame pacing in run and the resume poll in checkResume.
	 */
	public final Object yieldLock = new Object();
	public static int textIndex;
	public static int formIndex;
	public Form current;
	public Form mainForm;
	public Form optionsForm;
	/**
	 * Three persisted setting bytes, saved first in the record and starting at zero; slots 1 and 2
	 * drive Form playback through setPersistValue.
	 */
	public static byte[] persistData = new byte[3];
	/**
	 * Slot-1 value saved by applySettings so that command 21 can restore it.
	 */
	public static byte prevValue = -1;
	public static byte languageCount;
	/**
	 * -1 until loadLanguages detects a locale or loadRecord reads a stored index.
	 */
	public static byte languageIndex;
	public static String[] texts;
	public static String[] languageNames;
	public static String portalUrl;
	/**
	 * Five saved int/text pairs written by writeRecord; loadRecord allocates them, so it must run
	 * before any save.
	 */
	public static int[] savedValues;
	public static String[] savedTexts;
	public Form overlay;
	
	static {
		byte[] initDefaults = new byte[3];
		initDefaults[0] = 25;
		initDefaults[1] = 50;
		initDefaults[2] = (byte)80;
	}
	public static String[] extraTexts;
	public static String[][] levelTexts;
	public static boolean demoEnabled;
	public static String demoUrl;
	public static boolean extraFlag;

	
	/**
	 * Sets Form.startTime to construction time; a loaded record replaces it.
	 */
	public MainCanvas(GMIDlet owner) {
		midlet = owner;
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		instance = this;
		Form.canvas = this;
		languageIndex = -1;
		Form.startTime = System.currentTimeMillis();
	}
	 
	/**
	 * With runState 1, run() on the caller's thread only makes this canvas current, starts the
	 * worker thread and returns, so the caller is not blocked.
	 */
	public void begin() {
		run();
	}
	
	/**
	 * Forms flagged 8192 (the settings screen with a language selector) are drawn under paintLock
	 * and skipped while texts or Form.pendingItems[0] is null, leaving only the white background
	 * for that frame.
	 */
	public void paint(Graphics g) {
		graphics = g;
		GMIDlet.graphics = g;
		Form.screenGraphics = graphics;
		Form.outGraphics = graphics;
		if(screenState == 1) {
			dialog.drawContent();
		} else if(screenState == -3) {
			drawIntro();
		} else if(screenState == -1) {
			drawOutro();
		} else if(current != null) {
			clearScreen();
			if((current.flags & 8192) != 0) {
				synchronized(this.paintLock) {
					if(texts != null && Form.pendingItems[0] != null) {
						this.current.drawTo(GMIDlet.graphics);
					}
				}
			} else {
				this.current.drawTo(graphics);
			}

			afterPaint();
		}
	}
	
	/**
	 * Fills the whole canvas white and centers demoImage; anchor 3 is HCENTER plus VCENTER.
	 */
	public void drawIntro() {
		int width = this.getWidth();
		int height = this.getHeight();
		graphics.setColor(0xFFFFFF);
		graphics.setClip(0, 0, width, height);
		graphics.fillRect(0, 0, width, height);
		int centerX = width / 2;
		int centerY = height / 2;
		if(demoImage != null) {
			graphics.drawImage(this.demoImage, centerX, centerY, 3);
		}
	}
	
	public void clearScreen() {
		GMIDlet.graphics.setColor(0xFFFFFF);
		GMIDlet.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
	}
	
	public void afterPaint() {}
	
	/**
	 * Draws the overlay form beside the selected item only on forms flagged 65536 (the language
	 * picture screen). With anchor bit 1 (HCENTER) set, the overlay shifts left by half the canvas
	 * width; for example, a 240-pixel width gives x = -120 + 4 = -116, and y is item.y + 12.
	 */
	public void drawItem(Graphics g, int anchor, Form form, Element item, boolean selected) {
		if((form.flags & 65536) != 0 && selected) {
			int offsetX = 0;
			g.getColor();
			item.getHeight2();
			if((anchor & 1) != 0) {
				offsetX = 0 - (canvasWidth >> 1);
			}

			if(this.overlay != null) {
				this.overlay.moveTo(offsetX + 4, item.y + 12);
				this.overlay.draw();
			}
		}
	}

	public void drawOutro() {
	}
	
	/**
	 * Reads the image for the current demoStage, for example "/a/br0" at stage 0; any error leaves
	 * demoImage unchanged.
	 */
	public void loadDemoImage() {
		try {
			String path = new StringBuffer().append("/br").append(demoStage).toString();
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path));
			demoImage = GMIDlet.readImageAt(stream, -1);
			stream.close();
		} catch(Exception e) {
		
		}
	}
	
	/**
	 * Advances the intro by the time elapsed since the given start, with the limit computed before
	 * demoStage changes. At stage 0 the limit is 1500 ms; after it the stage becomes 1, the intro
	 * ends and screenState goes to -1. At stage 1 the limit is 3000 ms; after it the outro hands
	 * over to the forms (if mainForm exists) and true is returned. Both limits are measured from
	 * the same given time.
	 */
	public boolean checkDemoTimeout(long time) {
		time = System.currentTimeMillis() - time;
		long limit = (demoStage + 1) * 1500;
		boolean done = false;
		if(this.screenState == -3 && time > limit) {
			demoStage++;
			if(demoStage >= 1) {
				screenState = -1;
				demoImage = null;
			} else {
				loadDemoImage();
			}

			repaintNow();
		} else if(this.screenState == -1 && time > limit) {
			if(mainForm != null) {
				this.screenState = 2;
			}

			done = true;
		}

		return done;
	}
	
	public void onInit() {
	}
	
	public void showNotify() {
		showTime = System.currentTimeMillis();
	}
	
	/**
	 * Zeroing showTime makes checkResume wait for the next showNotify; the deadline is cancelled,
	 * and Form.release and dialog.unload are called.
	 */
	public void hideNotify() {
		hideTime = System.currentTimeMillis();
		showTime = 0L;
		deadline = Long.MAX_VALUE;
		Form.release();
		if(dialog != null) {
			dialog.unload();
		}

	}
	
	/**
	 * serviceRepaints blocks until paint has run, so each loop pass draws once.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}
	
	public void run() {
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();

		// The loop ends only when runState becomes -1; Form is then released and the MIDlet asks
		// to be destroyed.
		while(this.runState != -1) {
			switch(this.runState) {
			case 1:
				if(this.display.getCurrent() != this) {
					this.display.setCurrent(this);
				}

				this.runState = 2;
				thread = new Thread(this);
				thread.start();
				// Returns here on the caller's thread; the new thread re-enters run() with
				// runState 2.
				return;
			case 2:
				onInit();
				this.runState = 3;
				break;
			case 3:
				// Each pass does a resume check, the deadline, one key and a repaint, then waits
				// so that a pass takes at least 70 ms; for example, a 25 ms pass waits 45 ms. The
				// loop is left when a command changes runState, such as to 5 for a dialog.
				while(this.runState == 3) {
					checkResume();
					long now;
					if((now = System.currentTimeMillis()) > this.deadline) {
						this.deadline = Long.MAX_VALUE;
						if(!Form.paused && dialog == null) {
							Form.begin(0);
						}
					}

					int key = this.pendingKey;
					this.pendingKey = 0;
					if(key != 0) {
						// on kind 9 screens the fire and 4/5/6 keys are not forwarded
						if(this.current != null && (this.current.kind != 9 || key != -5 && key != 53 && key != 52 && key != 54)) {
							this.current.handleKey(key);
						}
					}

					repaintNow();
					long elapsed = System.currentTimeMillis() - now;
					Thread.yield();
					if(elapsed < 70L) {
						synchronized(this.yieldLock) {
							try {
								this.yieldLock.wait(70L - elapsed);
							} catch (InterruptedException e) {
								;
							}
						}
					}
				}
				break;
			// Marks Form as exiting, opens the dialog at formIndex and moves to the dialog loop.
			case 4:
				Form.exiting = true;
				dialog.open(formIndex);
				this.runState = 5;
				break;
			case 5:
				// The dialog loop runs until the app is resumed after a hide, the -6 key arrives
				// (both return to the options form) or the dialog reports finished.
				while(this.runState == 5) {
					boolean resumed;
					if((resumed = this.checkResume()) || this.pendingKey == -6) {
						this.pendingKey = 0;
						this.runState = 3;
						dialog.unload();
						this.optionsForm.layout();
						setCurrent(optionsForm);
						// A hide already released Form in hideNotify, so only the -6 exit releases
						// it here.
						if(!resumed) {
							Form.release();
						}
						break;
					}

					
					// A finished dialog is followed by the screen createScreen builds for id 75
					// when Form.mode is 8, otherwise id 68; state is saved before the dialog is
					// discarded and dropped.
					if(dialog.finished()) {
						Form next;
						if(Form.mode == 8) {
							next = this.createScreen(75, null);
						} else {
							next = this.createScreen(68, null);
						}

						this.saveState();
						this.runState = 3;
						this.setCurrent(next);
						dialog.discard();
						dialog = null;
						onClose();
						break;
					}
				}
				break;
			default:
				break;
			}
		}

		Form.release();
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}
	
	public void onClose() {
	}

	public void handleText(String code) {}
	
	/**
	 * The first key press seeds the session: Form.sessionSeed takes the current time and
	 * Form.sessionKey comes from Form.makeKey(32); writeRecord later saves both.
	 */
	public void keyPressed(int keyCode) {
		if(Form.sessionSeed == 0) {
			Form.sessionSeed = (int)System.currentTimeMillis();
			Form.sessionKey = Form.makeKey(32);
		}

		// '#' starts a three-key code
		if(this.codeEntry) {
			String storeName = "op";
			this.keyBuffer.append((char)keyCode);
			// Keys are taken as chars, so pressing 5, 7, * yields "57*", which deletes store
			// "a_op" and exits. "71*" and "93*" turn into the -6 and -7 soft keys for the dispatch
			// below. Any other code goes to handleText in the menu loop or to the dialog in the
			// dialog loop.
			if(this.keyBuffer.length() == 3) {
				String code;
				if((code = this.keyBuffer.toString()).equals("57*")) {
					try {
						RecordStore.deleteRecordStore(new StringBuffer().append("a_").append(storeName).toString());
					} catch (RecordStoreException e) {
						;
					}

					WrapperMIDlet.getInstance().handleNotifyDestroyed();
				} else if(code.equals("71*")) {
					keyCode = -6;
				} else if(code.equals("93*")) {
					keyCode = -7;
				} else {
					switch(this.runState) {
					case 3:
						this.handleText(code);
						break;
					case 5:
						dialog.setText(code);
					}
				}

				this.keyBuffer.setLength(0);
				this.codeEntry = false;
			}
		} else if(keyCode == 35) {
			this.codeEntry = true;
		}

		// In dialog state, keys go straight to the dialog on this event thread, except -6, which
		// is queued so the dialog loop can leave the session.
		if(this.screenState == 1 && keyCode != -6) {
			dialog.handleKeyDialog(keyCode);
		} else {
			this.pendingKey = keyCode;
		}

	}
	public void keyReleased(int keyCode) {
		if(this.screenState == 1) {
			dialog.releaseKey(keyCode);
		}

	}
	
	public void saveExtra(DataOutputStream out) {}

	
	/**
	 * Runs after the main text table has been read from the same stream. It fills texts 43-45 with
	 * fixed numerals used as labels of the slot-1 selector on settings screen 3 and builds
	 * texts[55] from texts 47 and 56. It then reads one extra table and 26 level tables in order.
	 * Loading image 0 casts instance to GameScreen, so the cast fails unless the canvas is one.
	 */
	private static void loadStrings(DataInputStream in) throws IOException {
		texts[43] = "II";
		texts[44] = "IIII";
		texts[45] = "IIIIII";
		texts[55] = new StringBuffer().append(texts[47]).append(" + ").append(texts[56]).toString();
		extraTexts = readStringArray(in);
		levelTexts = new String[26][];

		for(int i = 0; i < 26; i++) {
			levelTexts[i] = readStringArray(in);
		}

		GMIDlet.images[0] = ((GameScreen) instance).loadImage("/title__");
	}
	
	/**
	 * Record layout is 3 persistData bytes, languageIndex, whatever saveExtra writes, then
	 * writeRecord's fields. loadRecord reads them in the same order, so saveExtra and readExtra
	 * must match. Errors are swallowed.
	 */
	public void saveState() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).write(persistData);
			out.writeByte(languageIndex);
			saveExtra(out);
			writeRecord(out, buffer, true);
		} catch (Exception e) {
			;
		}

	}
	
	public static byte getPersistFlag(int slot) {
		return persistData[slot];
	}
	
	/**
	 * In slot 1, zero calls Form.release; a nonzero value plays that track and, coming from zero
	 * with no dialog open, calls Form.begin(0). Slot 2 acts only while slot 1 is positive: leaving
	 * 1 for 0 or 2 calls Form.begin(0) when there is no dialog, and entering 1 from 0 or 2
	 * releases Form. For example, slot 2 going from 1 to 2 with slot 1 at 3 calls begin(0).
	 */
	private static void setPersistValue(int slot, int value) {
		byte old = persistData[slot];
		persistData[slot] = (byte)value;
		if(slot == 1) {
			if(value == 0) {
				Form.release();
			} else {
				Form.playTrack(value);
				if(dialog == null && old == 0) {
					Form.begin(0);
				}
			}
		}

		if(slot == 2 && persistData[1] > 0) {
			if(old == 1 && (value == 0 || value == 2) && dialog == null) {
				Form.begin(0);
			}

			if(value == 1 && (old == 0 || old == 2)) {
				Form.release();
			}
		}

	}
	
	/**
	 * With more than one language, the language picture screen 7 is shown first and its choice
	 * leads on to applySettings through handleCommand; otherwise Form reloads at once.
	 */
	public void restart(boolean chooseLanguage) {
		if(chooseLanguage && languageCount > 1) {
			setCurrent(createScreen(7, null));
		} else {
			Form.loadFrom(this.getClass());
			applySettings();
		}

	}
	
	/**
	 * Saves slot 1 into prevValue and forces it to zero, then shows prompt 10. Its element 21
	 * restores the saved value (or 1), and its element 22 keeps the slot at zero.
	 */
	private void applySettings() {
		prevValue = persistData[1];
		setPersistValue(1, 0);
		setCurrent(createScreen(10, mainForm));
	}
	
	/**
	 * Builds a Form for a screen id; each Element's size field is the command id that
	 * handleCommand dispatches on. Ids 14 to 17 become text sections id + 14 (14 gives 28), and
	 * the switch's default keeps that form; other unknown ids return null. Ids 4 and 6 also store
	 * the result in mainForm and optionsForm, and 4 builds 6 too.
	 */
	public Form createScreen(int id, Form back) {
		Form screen = null;
		if(id >= 14 && id < 18) {
			screen = createInfoForm(id - 14 + 1 + 27, back);
		}

		Form form;
		Element element;
		int[] ids;
		switch(id) {
		case 1:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			form.style = 5;
			form.xOffset = form.width / 2;
			form.addTextAt(2, 30, null);
			form.titleItem = new Element(0, 23);
			form.bottomItem = new Element(3, 24, back);
			form.owner = this;
			form.layout();
			screen = form;
			break;
		case 2:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			form.style = 17;
			form.xOffset = form.width / 2;
			form.addText(2, (Object) texts[40]);
			(element = new Element(0, 23, mainForm)).size = 6;
			form.titleItem = element;
			form.bottomItem = new Element(3, 24, optionsForm);
			form.owner = this;
			form.layout();
			screen = form;
			break;
		case 3:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			// Slot-1 selector: its labels come from texts 22 and 43-45, and picking one sends
			// command 20 with the chosen index.
			element = new Element(0, new int[]{22, 43, 44, 45}, null);
			element.extraIndex = 57;
			element.size = 20;
			element.setIndex(persistData[1]);
			form.addElementAt(element, element.size);
			ids = new int[]{22, 21};
			element = new Element(0, ids, null);
			element.extraIndex = 19;
			element.size = 9;
			// The language selector (command 10) is only offered outside a dialog session; flag
			// 8192 makes paint guard this form with paintLock.
			if(dialog == null && languageCount > 1) {
				ids = new int[languageCount];

				for(int i = 0; i < languageCount; i++) {
					ids[i] = 12;
				}

				element = new Element(0, ids, null);
				element.extraIndex = 11;
				element.size = 10;
				element.setIndex(languageIndex);
				element.y = 0;
				form.addElementAt(element, element.size);
				form.flags |= 8192;
			}

			element = new Element(3, 14, back);
			element.size = 11;
			form.bottomItem = element;
			form.owner = this;
			form.layout();
			screen = form;
			break;
		case 4:
			mainForm = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			mainForm.flags |= 1;
			mainForm.style = 20;
			element = new Element(0, 4);
			mainForm.addElementAt(element, 12);
			element = new Element(0, 28);
			mainForm.addElementAt(element, 3);
			// The portal entry (command 18) exists only when loadLanguages found a portal URL.
			if(portalUrl != null) {
				element = new Element(0, 41);
				mainForm.addElementAt(element, 18);
			}

			element = new Element(0, 3);
			mainForm.addElementAt(element, 7);
			element = new Element(0, 7);
			mainForm.addElementAt(element, 13);
			element = new Element(0, 8);
			mainForm.addElementAt(element, 14);
			element = new Element(0, 1);
			mainForm.addElementAt(element, 202);
			mainForm.layout();
			mainForm.owner = this;
			this.createScreen(6, null);
			screen = mainForm;
			break;
		default:
			break;
		case 6:
			optionsForm = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			optionsForm.flags |= 1;
			element = new Element(0, 17);
			optionsForm.addElementAt(element, 16);
			element = new Element(0, 5);
			optionsForm.addElementAt(element, 17);
			element = new Element(0, 3);
			optionsForm.addElementAt(element, 7);
			element = new Element(0, 7);
			optionsForm.addElementAt(element, 13);
			element = new Element(0, 13);
			optionsForm.addElementAt(element, 5);
			optionsForm.layout();
			optionsForm.owner = this;
			screen = optionsForm;
			break;
		case 7:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			form.style = 17;
			form.xOffset = (this.mainForm.width >> 1) + 2;
			form.flags |= 65536;
			// Places the picture list above the bottom: canvas height minus the form height, 18,
			// image 7's height and 10.
			form.yPos = canvasHeight - form.height - 18 - GMIDlet.getImageHeight(7) - 10;

			// Each language picture resource holds a short length followed by the image bytes. Its
			// element's size, i + 25, maps back to language i in handleCommand. A language whose
			// picture fails to load gets no entry.
			for(int i = 0; i < languageNames.length; ++i) {
				try {
					String path = "/lp__".concat(languageNames[i]);
					DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path));
					short length = stream.readShort();
					byte[] data = new byte[length];
					stream.readFully(data);
					stream.close();
					form.addImage(0, Image.createImage(data, 0, length)).size = i + 25;
				} catch (Exception e) {
					new StringBuffer().append("language picture read error:").append(languageNames[i]).toString();
				}
			}

			(element = new Element(4, null, GMIDlet.images[15])).extraIndex = 0;
			form.titleItem = element;
			form.layout();
			form.owner = this;
			// When GameScreen.optionIndex is set, an overlay form is prepared that drawItem draws
			// next to the selected picture, because this form sets flag 65536.
			if(GameScreen.optionIndex >= 0) {
				overlay = new Form(Form.levelIds[GameScreen.optionIndex]);
				overlay.init();
				Form.setSlot(GameScreen.optionIndex, 0);
				Form.refresh();
				overlay.initWith(true);
				overlay.setSelected(0);
			}
			
			screen = form;
			break;
		case 8:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			form.style = 17;
			form.xOffset = (this.mainForm.width >> 1) + 2;
			form.addText(2, (Object) texts[42]);
			element = new Element(0, 23, mainForm);
			element.size = 19;
			form.titleItem = element;
			form.bottomItem = new Element(3, 24, mainForm);
			form.layout();
			form.owner = this;
			form.flags |= 256;
			screen = form;
			break;
		case 13:
			screen = createInfoForm(33, back);
			break;
		case 10:
			form = new Form(this.getWidth() - 4, this.getHeight(), -1, -1, id);
			form.style = 17;
			form.xOffset = form.width / 2;
			element = new Element(1, 46, null);
			element.fontIndex = 0;
			element.y = 20;
			form.addElement(element);
			element = new Element(0, 23);
			element.size = 21;
			form.titleItem = element;
			form.bottomItem = new Element(3, 24, back);
			form.bottomItem.size = 22;
			form.owner = this;
			form.layout();
			screen = form;
			break;
		case 20:
			form = new Form(canvasWidth - 4, canvasHeight, 0, -1, -1);
			form.flags = 256;
			form.style = 17;
			form.xOffset = canvasWidth >> 1;
			// loadDemoText also sets demoUrl, so the check below sees the URL for the current
			// language.
			form.addText(2, (Object) loadDemoText());
			if(demoUrl != null) {
				(element = new Element(0, 23)).size = 58;
				form.titleItem = element;
				form.bottomItem = new Element(3, 24, this.mainForm);
			} else {
				form.bottomItem = new Element(3, 14, this.mainForm);
			}

			form.owner = this;
			form.layout();
			screen = form;
			break;
		case 21:
			form = new Form(canvasWidth - 4, canvasHeight, 0, -1, -1);
			form.flags = 256;
			form.style = 17;
			form.xOffset = canvasWidth >> 1;
			form.addTextAt(2, 59, null);
			(element = new Element(0, 23)).size = 60;
			form.titleItem = element;
			form.bottomItem = new Element(3, 24, back);
			form.layout();
			form.owner = this;
			screen = form;
			break;
		case 77:
			form = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
			form.style = 17;
			form.xOffset = form.width / 2;
			form.addText(2, (Object) texts[58]);
			(element = new Element(0, 23, null)).size = 4;
			form.titleItem = element;
			form.bottomItem = new Element(3, 24, mainForm);
			form.owner = this;
			form.layout();
			screen = form;
		}

		return screen;
	}
	/**
	 * Any command outside a dialog unpauses Form and sets deadline to now, so the next run loop
	 * pass calls Form.begin(0). The item's size is the command id set in createScreen; a null item
	 * does only that.
	 */
	public void handleCommand(Element item, Form form) {
		if(dialog == null) {
			Form.paused = false;
			this.deadline = System.currentTimeMillis();
		}

		if(item != null) {
			switch(item.size) {
			case 3:
				setCurrent(createScreen(9, form));
				break;
			case 4:
				GMIDlet.exitScreen();
				break;
			case 5:
				setCurrent(createScreen(2, form));
				break;
			case 6:
				setCurrent(this.mainForm);
				if(dialog != null) {
					dialog.discard();
				}

				onClose();
				dialog = null;
				break;
			case 7:
				setCurrent(createScreen(3, form));
				break;
			case 8:
				setPersistValue(2, item.index);
				break;
			case 10:
				if(languageCount > 1) {
					languageIndex = (byte)item.index;
					// Reloading texts and Form keeps the settings screen shown and refreshes it in
					// place instead of leaving it.
					loadTexts();
					Form.loadFrom(this.getClass());
					this.current.update();
					return;
				}
				break;
			case 11:
				saveState();
				break;
			case 14:
				this.setCurrent(this.createScreen(13, form));
				break;
			case 16:
				// Command 16 starts a dialog session: setCurrent(null) shows the dialog, which
				// must already exist, and runState 5 makes the run loop leave its menu pass and
				// enter the dialog loop.
				this.setCurrent((Form) null);
				this.runState = 5;
				Form.begin(startState);
				break;
			case 18:
				this.setCurrent(this.createScreen(8, form));
				break;
			case 19:
				openUrl(portalUrl);
				break;
			case 20:
				setPersistValue(1, item.index);
				break;
			case 21:
				if(prevValue > 0) {
					setPersistValue(1, prevValue);
				} else {
					setPersistValue(1, 1);
				}

				this.mainForm.layout();
				this.setCurrent(mainForm);
				break;
			case 22:
				this.mainForm.layout();
				break;
			case 57:
				this.setCurrent(this.createScreen(20, form));
				break;
			case 58:
				try {
					WrapperMIDlet.getInstance().handlePlatformRequest(demoUrl);
				} catch (Exception e) {
					;
				}

				midlet.destroyApp(true);
				break;
			case 59:
				this.setCurrent(this.createScreen(21, this.mainForm));
				break;
			case 60:
				openUrl(Form.loadText(textIndex, languageNames[languageIndex]));
				break;
			case 202:
				this.setCurrent(this.createScreen(77, form));
				break;
			default:
				// language picture entries carry ids 25 and up
				if(item.size >= 25 && item.size <= 45 && languageCount > 1) {
					// For example, size 27 selects language 2; the choice is saved before
					// applySettings shows prompt 10.
					languageIndex = (byte)(item.size - 25);
					loadTexts();
					Form.loadFrom(this.getClass());
					this.saveState();
					this.applySettings();
				}
			}

		}
	}
	/**
	 * Switching to mainForm ends the outro, and switching to any form ends dialog state; showing
	 * mainForm also calls Form.begin(0) unless Form is paused. A null form instead clears
	 * Form.keyBuf and enters dialog state.
	 */
	public void setCurrent(Form form) {
		if(form != null) {
			this.current = form;
			if(this.screenState == -1 && form == this.mainForm) {
				this.screenState = 2;
			} else if(this.screenState == 1) {
				this.screenState = 2;
			}

			this.current.update();
			if(form == this.mainForm && !Form.paused) {
				Form.begin(0);
			}
		} else {
			Form.keyBuf = null;
			this.screenState = 1;
			dialog.showDialog();
		}

	}
	/**
	 * Returns true once per hide. It pauses Form unless the dialog is up and polls every 100 ms
	 * until showNotify sets showTime. Then, in form state without a dialog, it schedules deadline
	 * one second after the show; the run loop acts on it only once Form.paused has been cleared
	 * again.
	 */
	private boolean checkResume() {
		if(this.hideTime > 0L) {
			this.hideTime = 0L;
			if(this.screenState != 1) {
				Form.paused = true;
			}

			while(this.showTime <= 0L) {
				synchronized(this.yieldLock) {
					try {
						this.yieldLock.wait(100L);
					} catch (InterruptedException e) {
						;
					}
				}
			}

			if(this.screenState == 2 && dialog == null) {
				this.deadline = this.showTime + 1000L;
			}

			return true;
		} else {
			return false;
		}
	}
	/**
	 * Table format is a short count followed by that many readUTF strings; createInfoForm's skip
	 * loop relies on the same layout.
	 */
	private static String[] readStringArray(DataInputStream in) throws IOException {
		short count = in.readShort();
		String[] result = new String[count];

		for(int i = 0; i < count; ++i) {
			result[i] = in.readUTF();
		}

		return result;
	}
	
	/**
	 * Reads "/a/text__<name>.txt" for the current language: first the main table, then
	 * loadStrings' tables. On failure it falls back once to language 0; if that also fails, texts
	 * may be left null.
	 */
	public static synchronized void loadTexts() {
		try {
			String path = new StringBuffer().append("/text__").append(languageNames[languageIndex]).append(".txt").toString();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path));
			texts = null;
			texts = readStringArray(stream);
			loadStrings(stream);
			stream.close();
		} catch (Exception e) {
			if(languageIndex != 0) {
				languageIndex = 0;
				loadTexts();
			}

		}
	}

	/**
	 * The "/a/lang" resource holds a string list of language names followed by key/value entries.
	 * Names whose text resource cannot be opened are dropped, the rest are moved to the front, and
	 * languageCount is set. The method always ends through the catch, where the stream closes. If
	 * no index is set yet, the locale picks the first name it starts with, for example "en-US"
	 * picks "en"; no match gives 0. Returns true only when it chose the index.
	 */
	public boolean loadLanguages() {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((("/lang").startsWith("/") ? "/a" : "/a/") + "/lang"));

		try {
			languageNames = GMIDlet.readStrings(stream);
			languageCount = 0;

			for(int i = 0; i < languageNames.length; ++i) {
				try {
					String path = new StringBuffer().append("/text__").append(languageNames[i]).append(".txt").toString();
					(new DataInputStream(this.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path))).close();
					System.gc();
				} catch (Exception e) {
					languageNames[i] = null;
					continue;
				}

				languageNames[languageCount++] = languageNames[i];
			}

			// reads key entries until the stream ends
			while(true) {
				String key = stream.readUTF();
				if("portalJadURL".equals(key) || "portalURL".equals(key)) {
					// Both portalJadURL and portalURL set portalUrl, with a later entry overriding
					// an earlier one.
					portalUrl = resolveProperty(stream.readUTF());
				}

				if("communityURL".equals(key)) {
					Form.communityUrl = resolveProperty(stream.readUTF());
				}

				// The demo key carries no value.
				if("demo".equals(key)) {
					demoEnabled = true;
				}
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (Exception e2) {
				;
			}

			boolean detected = false;
			if(languageIndex < 0) {
				String locale;
				if((locale = System.getProperty("microedition.locale")) == null) {
					languageIndex = 0;
				} else {
					languageIndex = 0;
					while(languageIndex < languageCount && !locale.startsWith(languageNames[languageIndex])) {
						++languageIndex;
					}

					if(languageIndex >= languageCount) {
						languageIndex = 0;
					}
				}

				detected = true;
			}

			return detected;
		}
	}
	/**
	 * Values not starting with "jad:" pass through unchanged. Otherwise the rest is split at the
	 * last '|'. With no '|' or a blank tail, the app property of the whole name is returned. With
	 * a tail, for example "jad:Name|base", it returns "base&url=" plus the URL-encoded property of
	 * Name, or the bare property if that result exceeds 128 chars; a missing property gives null.
	 */
	private static String resolveProperty(String value) {
		if(!value.startsWith("jad:")) {
			return value;
		} else {
			int separator = (value = value.substring(4)).lastIndexOf(124);
			if(separator == -1 || value.substring(separator + 1).trim().length() == 0) {
				String name = separator == -1 ? value : value.substring(0, separator);
				return WrapperMIDlet.getInstance().handleGetAppProperty(name);
			} else {
				String name = value.substring(0, separator);
				value = value.substring(separator + 1);
				String property;
				if((property = WrapperMIDlet.getInstance().handleGetAppProperty(name)) == null) {
					return null;
				} else {
					value = new StringBuffer().append(value).append("&url=").append(urlEncode(property)).toString();
					return value.length() > 128 ? property : value;
				}
			}
		}
	}
	/**
	 * Keeps ASCII letters, digits, '-', '_' and '.', turns spaces into '+', and writes any other
	 * char as '%' plus its uppercase hex code; for example, '/' (47) gives "%2F". Codes below 16
	 * give a single digit, so a newline gives "%A".
	 */
	private static String urlEncode(String text) {
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if(c == 32) {
				buffer.append("+");
			} else if((c < 48 || c > 57) && (c < 65 || c > 90) && (c < 97 || c > 122)) {
				if(c != 45 && c != 95 && c != 46) {
					buffer.append("%");
					buffer.append(Integer.toHexString(c).toUpperCase());
				} else {
					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}
	/**
	 * Opens the current language's text file and skips whole tables to reach the given section.
	 * Each table is a short count, and each entry a short length plus bytes, the same layout
	 * readUTF reads. Section 0 is the main table, 1 the extra table and 2 to 27 the level tables,
	 * so info sections start at 28. Section 33 also gets a version line built from texts[25] and
	 * the MIDlet-Version property. Errors are swallowed.
	 */
	public Form createInfoForm(int section, Form back) {
		Form form = null;
		try {
			String path = new StringBuffer().append("/text__").append(languageNames[languageIndex]).append(".txt").toString();
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path));
			(form = new Form(this.getWidth() - 8, this.getHeight(), 0, -1, 1024)).flags = 256;
			form.style = 20;
			form.xOffset = 4;

			// skip the string tables before the wanted section
			for(int i = 0; i < section; ++i) {
				short count = stream.readShort();

				for(int k = 0; k < count; ++k) {
					stream.skipBytes(stream.readShort());
				}
			}

			short count = stream.readShort();

			for(int i = 0; i < count; ++i) {
				form.addText(2, (Object) stream.readUTF());
			}

			stream.close();
			if(section == 33) {
				form.addText(1, (Object) new StringBuffer().append(texts[25]).append(": ").append(WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")).toString());
			}

			form.bottomItem = new Element(3, 14, back);
			form.layout();
		} catch (Exception e) {
			;
		}

		return form;
	}
	/**
	 * Appends the session fields and the five saved pairs, writing a null text as an empty string
	 * so it loads back as "". It then stores the bytes as record 1 of "a_op", adding the record
	 * when the store is empty. Store errors are swallowed, so a failed save leaves the old record.
	 */
	private static void writeRecord(DataOutputStream out, ByteArrayOutputStream buffer, boolean commit) throws IOException {
		out.writeLong(Form.startTime);
		out.writeInt(Form.sessionSeed);
		out.writeInt(Form.sessionKey);

		for(int i = 0; i < 5; ++i) {
			out.writeInt(savedValues[i]);
			if(savedTexts[i] != null) {
				out.writeUTF(savedTexts[i]);
			} else {
				out.writeUTF("");
			}
		}

		buffer.close();
		out.close();
		byte[] data = buffer.toByteArray();
		RecordStore store = null;

		try {
			String storeName = "op";
			store = RecordStore.openRecordStore(new StringBuffer().append("a_").append(storeName).toString(), true);
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			;
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				;
			}

		}

	}
	public void readExtra(DataInputStream in) {}
	
	/**
	 * Only tries to read when the device lists any record store, and an unreadable store is
	 * deleted. The record bytes are already in memory, so the store is closed before parsing.
	 * Fields are read in saveState's order. A parse error resets only the five saved pairs,
	 * leaving whatever persistData, languageIndex and session fields were already read. The saved
	 * arrays are always reallocated, so a first run still has them for saving.
	 */
	public void loadRecord() {
		DataInputStream stream = null;
		RecordStore store = null;
		String[] storeNames = RecordStore.listRecordStores();
		if(storeNames != null) {
			for(int i = 0; i < storeNames.length; ++i) {
				if(storeNames[i].startsWith("a_")) {
					storeNames[i] = storeNames[i].substring(2);
				}
			}
		}
		if(storeNames != null) {
			try {
				store = RecordStore.openRecordStore(new StringBuffer().append("a_").append("op").toString(), false);
				stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} catch(Exception e) {
				// an unreadable store is closed and removed
				if(store != null) {
					try {
						store.closeRecordStore();
					} catch(RecordStoreException e1) {
						;
					}
					store = null;
				}

				try {
					RecordStore.deleteRecordStore(new StringBuffer().append("a_").append("op").toString());
				} catch(RecordStoreException e1) {
					;
				}
			} finally {
				try {
					if(store != null) {
						store.closeRecordStore();
					}
				} catch(RecordStoreException e) {
					;
				}

			}
		}
		savedValues = new int[5];
		savedTexts = new String[5];
		if(stream != null) {
			try {
				stream.readFully(persistData);
				languageIndex = stream.readByte();
				this.readExtra(stream);
				Form.startTime = stream.readLong();
				Form.sessionSeed = stream.readInt();
				Form.sessionKey = stream.readInt();

				for(int i = 0; i < 5; ++i) {
					savedValues[i] = stream.readInt();
					savedTexts[i] = stream.readUTF();
				}
			} catch(Exception e) {
				for(int i = 0; i < 5; ++i) {
					savedValues[i] = 0;
					savedTexts[i] = null;
				}
			} finally {
				try {
					stream.close();
				} catch(IOException e) {
					;
				}
			}

		}
	}
	
	/**
	 * Skips the language list in "/a/lang" and scans its entries for "demoMsg__" and "demoURL__"
	 * keys ending in the current language name in lower case, for example "demoMsg__en". The scan
	 * ends when reading fails at the end of the stream. Returns the message or null, and leaves
	 * demoUrl null when no URL entry matches.
	 */
	private String loadDemoText() {
		String prefix = ("/lang").startsWith("/") ? "/a" : "/a/";
		Class type = this.getClass();
		InputStream resource = type.getResourceAsStream(prefix + "/lang");
		String message = null;

		try {
			DataInputStream stream;
			GMIDlet.readStrings(stream = new DataInputStream(resource));
			String msgKey = new StringBuffer().append("demoMsg__").append(languageNames[languageIndex].toLowerCase()).toString();
			String urlKey = new StringBuffer().append("demoURL__").append(languageNames[languageIndex].toLowerCase()).toString();
			demoUrl = null;

			// reads key entries until the stream ends
			while(true) {
				String key = stream.readUTF();
				if(msgKey.equals(key)) {
					message = stream.readUTF();
				}

				if(urlKey.equals(key)) {
					demoUrl = stream.readUTF();
				}
			}
		} catch (Exception e) {
			;
		} finally {
			try {
				if(resource != null) {
					resource.close();
				}
			} catch (Exception e) {
				;
			}

		}

		return message;
	}
	
	/**
	 * A null URL does nothing. Otherwise Form is released, the platform is asked to open the URL,
	 * and the app is destroyed whether or not the request failed.
	 */
	private static void openUrl(String url) {
		if(url == null) {
			return;
		}

		Form.release();

		try {
			WrapperMIDlet.getInstance().handlePlatformRequest(url);
		} catch (Exception e) {
			;
		}

		midlet.destroyApp(true);
	}
}
