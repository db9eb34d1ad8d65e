// Writes game 1's binary resources beside this file: blank placeholder art (the digit strips and
// fonts show real glyphs), languages, texts, the start table /a/l, sprites, fonts and levels.
// Run from the project's root:
//   javac -d /tmp/res src/main/resources/Resources.java src/main/resources/a/GameData.java
//   java -Djava.awt.headless=true -cp /tmp/res GameData
// With the argument demo it writes the demo's /a/lang (the key demo: progress stops at level 5).
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

public class GameData extends Resources {
	static final String[] CODES = { "en", "de" };

	public static void main(String[] args) throws IOException {
		Data lang = new Data();
		lang.writeShort(2);
		lang.writeUTF("en");
		lang.writeUTF("de");
		lang.writeUTF("portalURL");
		lang.writeUTF("http://localhost/portal");
		lang.writeUTF("communityURL");
		lang.writeUTF("http://localhost/scores?GID=3&id");
		if (args.length > 0 && args[0].equals("demo"))
			lang.writeUTF("demo");
		lang.writeUTF("demoMsg__en");
		lang.writeUTF("The demo ends here. Get the full game?");
		lang.writeUTF("demoURL__en");
		lang.writeUTF("http://localhost/full");
		lang.writeUTF("demoMsg__de");
		lang.writeUTF("Die Demo endet hier. Das ganze Spiel holen?");
		lang.writeUTF("demoURL__de");
		lang.writeUTF("http://localhost/full");
		write("a/lang", lang.bytes());
		for (int i = 0; i < 2; i++) {
			write("a/lp__" + CODES[i], image(png(48, 24, i == 0 ? 0x2050C0 : 0xC0A020)));
			write("a/title__" + CODES[i], image(png(150, 30, 0xE0A020)));
			write("a/text__" + CODES[i] + ".txt", texts(i));
		}
		write("a/subtitle__en", image(png(120, 12, 0xA0A0E0)));
		Data splash = new Data();
		frame(splash, png(120, 60, 0x3050A0));
		write("a/br0", splash.bytes());
		write("a/l", start());
		write("a/spr", sprites());
		Data s0 = new Data();
		frame(s0, spriteSheet());
		write("a/s0", s0.bytes());
		Data mi = new Data();
		for (int i = 22; i <= 34; i++)
			frame(mi, i == 33 ? strip("12345", 16, 14, Color.WHITE) : png(96, 64, 0x405090 + i * 0x000810));
		write("a/mi", mi.bytes());
		write("a/font", font());
		Data tiles = new Data();
		frame(tiles, tileset());
		write("a/bg0", tiles.bytes());
		write("a/b0", map(40, false));
		write("a/b1", map(30, true));
		for (int n = 0; n < 31; n++)
			if (n < 14 || n >= 26)
				write("a/l" + n, level(n));
		write("a/b2", shaftMap());
		write("a/l14", shaft());
		write("a/b3", rockMap());
		write("a/l16", rockStage());
		write("a/b4", runnerMap());
		write("a/l17", runner());
		write("a/b5", scrollerMap());
		write("a/l15", scroller());
	}

	// an image record read by GMIDlet.readImage: short length + PNG
	static byte[] image(byte[] png) throws IOException {
		Data d = new Data();
		d.writeShort(png.length);
		d.write(png);
		return d.bytes();
	}

	// a frame record read by GMIDlet.loadImages or loadImageSlot: flags 0, short length + PNG
	static void frame(Data d, byte[] png) throws IOException {
		d.writeByte(0);
		d.writeShort(png.length);
		d.write(png);
	}

	/**
	 * The start table: 43 image slots, the level count, the sound table (empty), the sprite ids and start constants, the level list, and the menu sprites.
	 */
	static byte[] start() throws IOException {
		Data d = new Data();
		d.writeByte(43);
		d.writeByte(0);
		for (int i = 0; i < 43; i++) {
			byte[] png = slot(i);
			d.writeByte(0);
			d.writeShort(png == null ? 0 : png.length);
			if (png != null)
				d.write(png);
		}
		d.writeByte(31);
		// one MIDI tune (MIME index 0) for the menu music (sound 0) and the game music (1)
		byte[] midi = midi();
		d.writeShort(1);
		d.writeByte(4);
		d.writeShort(midi.length);
		d.write(midi);
		d.writeByte(0);
		d.writeShort(2);
		d.writeByte(0);
		d.writeByte(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeByte(0); // player sprite
		d.writeByte(1); // shot sprite
		d.writeShort(0);
		d.writeByte(32); // shot speed
		d.writeByte(3); // projectile sprite
		d.writeByte(20); // shot steps
		d.writeByte(1); // shot range
		d.writeByte(50);
		d.writeByte(50);
		d.writeByte(50);
		d.writeShort(4);
		d.write(new byte[] { 50, 10, 50, 10 });
		d.writeShort(22);
		// level names: strings 11.. for levels 0..13, and strings 37.. for levels 14..17
		for (int i = 0; i < 22; i++)
			d.writeByte(i < 14 ? i : i < 18 ? i + 12 : -1);
		d.writeShort(22);
		for (int i = 0; i < 22; i++)
			d.writeByte(i < 4 ? 0 : i < 8 ? 1 : i < 11 ? 2 : 3);
		d.writeByte(7); // bottom sprite
		d.writeByte(2); // cursor sprite
		d.writeByte(6); // goal sprite
		d.writeShort(2);
		d.writeByte(0);
		d.writeByte(9); // main menu sprite
		d.writeByte(1);
		d.writeByte(10); // language menu sprite
		d.writeShort(0);
		return d.bytes();
	}

	// a short standard MIDI file: one track, four notes
	static byte[] midi() throws IOException {
		Data d = new Data();
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		byte[] notes = { 60, 64, 67, 72 };
		Data t = new Data();
		for (byte n : notes)
			t.write(new byte[] { 0, (byte) 0x90, n, 100, 96, (byte) 0x80, n, 0 });
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		byte[] track = t.bytes();
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		return d.bytes();
	}

	// the art of image slot i of /a/l, or null for a slot that stays empty
	static byte[] slot(int i) throws IOException {
		switch (i) {
		case 9:
		case 15:
			return strip("0123456789x:", 7, 10, i == 9 ? Color.WHITE : Color.YELLOW);
		case 5:
			return arrows();
		case 10:
			return png(7 * 14, 14, 0xE0E0E0);
		case 11:
			return png(12, 12, 0x808080);
		case 12:
			return png(48, 32, 0xC04040);
		case 17:
			return png(40, 8, 0x404040);
		case 18:
			return png(4, 13, 0xFFFFFF);
		case 20:
		case 21:
			return png(88, 18, 0x303060);
		case 36:
			return png(176, 20, 0x202050);
		case 1:
			return png(140, 90, 0x3060C0);
		case 3:
			return png(64, 40, 0x40A040);
		case 4:
			return png(30, 12, 0xFF4040);
		case 6:
		case 7:
		case 8:
		case 19:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			return null;
		default:
			return png(12, 12, 0x80A0C0 + i);
		}
	}

	// the scroll arrows, up and down: two cells whose arrow sits at the top, above the soft keys
	static byte[] arrows() throws IOException {
		BufferedImage img = new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillPolygon(new int[] { 0, 4, 8 }, new int[] { 5, 0, 5 }, 3);
		g.fillPolygon(new int[] { 8, 12, 16 }, new int[] { 0, 5, 0 }, 3);
		return encode(img);
	}

	// a strip of equal cells, one character drawn in each
	static byte[] strip(String chars, int cell, int h, Color color) throws IOException {
		BufferedImage img = new BufferedImage(cell * chars.length(), h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font("SansSerif", Font.BOLD, h - 1));
		g.setColor(color);
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < chars.length(); i++)
			g.drawString(chars.substring(i, i + 1), i * cell + (cell - fm.charWidth(chars.charAt(i))) / 2, fm.getAscent() - 1);
		return encode(img);
	}

	/*
	 * Sprite sheet /a/s0: a row of parts. 0 player, 1 shot, 2 cursor, 3 projectile, 4 enemy,
	 * 5 coin, 6 goal mark, 7 cross mark, 8 menu figure, 9 exit. Templates: 0 player, 1 shot,
	 * 2 cursor, 3 projectile, 4 enemy, 5 coin, 6 goal/cross mark, 7 loading figure, 8 exit,
	 * 9 main menu figure, 10 language menu pointer (each menu sprite its own template), 11 the
	 * reward a beaten enemy leaves, 12 boss, 13 effect (the throw's flash). Parts 10.. and
	 * templates 14.. serve the levels of modes 3, 5, 6 and 7 (see STAGE_TEMPLATES).
	 */
	static final int[][] PARTS = { { 0, 0, 14, 20, 0xE03020 }, { 16, 0, 6, 6, 0xFFFFFF }, { 24, 0, 8, 8, 0xFFFF00 },
			{ 32, 0, 6, 6, 0xFF8000 }, { 40, 0, 16, 14, 0x8020C0 }, { 56, 0, 10, 10, 0xFFD700 },
			{ 68, 0, 8, 8, 0x20E020 }, { 76, 0, 8, 8, 0xE02020 }, { 84, 0, 12, 16, 0x60C0FF }, { 96, 0, 16, 24, 0x00C0C0 },
			{ 112, 0, 32, 8, 0xA07040 }, { 144, 0, 14, 14, 0x909090 }, { 160, 0, 12, 32, 0x4060E0 },
			{ 172, 0, 28, 24, 0xC000C0 }, { 200, 0, 8, 8, 0xFF40FF }, { 208, 0, 8, 16, 0xFFA000 },
			{ 216, 0, 32, 32, 0x808000 } };

	static byte[] spriteSheet() throws IOException {
		BufferedImage img = new BufferedImage(248, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int[] p : PARTS) {
			g.setColor(new Color(p[4]));
			g.fillRect(p[0], p[1], p[2], p[3]);
		}
		return encode(img);
	}

	// templates: part shown, sequence count, and whether odd sequences show nothing (1, pickups),
	// the cross mark (2), or the part for a moment before the sprite goes (3, a beaten enemy or a spent
	// shot, whose sequence 8, the shooter's aim, goes back to the idle one; 4, every sequence: the effects)
	static final int[][] TEMPLATES = { { 0, 30, 0 }, { 1, 4, 0 }, { 2, 12, 0 }, { 3, 6, 3 }, { 4, 9, 3 },
			{ 5, 2, 1 }, { 6, 2, 2 }, { 8, 6, 0 }, { 9, 2, 0 }, { 8, 6, 0 }, { 2, 6, 0 }, { 5, 4, 3 }, { 4, 8, 0 }, { 1, 4, 4 } };

	static byte[] sprites() throws IOException {
		Data d = new Data();
		d.writeByte(1);
		d.writeShort(PARTS.length);
		d.writeShort(1);
		d.writeShort(PARTS.length);
		d.writeByte(0);
		for (int[] p : PARTS) {
			d.writeByte(p[0]);
			d.writeByte(p[1]);
			d.writeByte(p[2]);
			d.writeByte(p[3]);
		}
		d.writeShort(TEMPLATES.length + STAGE_TEMPLATES.length);
		for (int[] t : TEMPLATES) {
			int[] p = PARTS[t[0]];
			d.writeShort(0);
			d.writeShort(0);
			// the player's frames carry part masks: the throw draws the player with mask 1
			boolean masks = t == TEMPLATES[0];
			d.writeLong(masks ? 1 : 0);
			d.writeShort(2);
			// frame 0: the part standing on the origin, facing left or right; frame 1: empty
			d.writeShort(1);
			d.write(new byte[] { 2, (byte) -(p[2] / 2), (byte) -p[3], (byte) (p[2] - p[2] / 2), 0 });
			if (masks)
				d.write(new byte[] { 0, 2, -1, -1, -1, -1, -1, -1, -1, -1 });
			d.write(new byte[] { (byte) -(p[2] / 2), (byte) -p[3], 0, (byte) t[0] });
			d.writeShort(t[2] == 2 ? 1 : 0);
			d.write(new byte[] { 2, -4, -8, 4, 0 });
			if (masks)
				d.writeShort(0);
			if (t[2] == 2)
				d.write(new byte[] { -4, -8, 0, 7 });
			d.writeShort(t[1]);
			for (int s = 0; s < t[1]; s++) {
				boolean gone = t[2] == 4 || t[2] == 3 && (s & 1) == 1, back = t[2] == 3 && s == 8;
				d.writeShort(1);
				d.writeByte(4);
				d.writeByte(gone || back ? 3 : 0);
				d.writeByte(gone ? 2 : back ? 16 : 0);
				d.writeShort(4);
				d.writeShort(t[2] != 0 && t[2] < 3 && (s & 1) == 1 ? 1 : 0);
			}
		}
		for (int[][] t : STAGE_TEMPLATES) {
			int[] p = PARTS[t[0][0]];
			d.writeShort(0);
			d.writeShort(0);
			d.writeLong(0);
			d.writeShort(2);
			d.writeShort(1);
			d.write(new byte[] { 2, (byte) -(p[2] / 2), (byte) -p[3], (byte) (p[2] - p[2] / 2), 0 });
			d.write(new byte[] { (byte) -(p[2] / 2), (byte) -p[3], 0, (byte) t[0][0] });
			d.writeShort(0);
			d.write(new byte[] { 2, -4, -8, 4, 0 });
			d.writeShort(t[0][1]);
			for (int s = 0; s < t[0][1]; s++) {
				// a looping sequence that shows the part, unless the template gives this one
				int[] q = { s, 0, 0, 4, 0, 0 };
				for (int i = 1; i < t.length; i++)
					if (t[i][0] == s)
						q = t[i];
				boolean moves = q.length > 6 || q[4] != 0 || q[5] != 0;
				d.writeShort(1);
				d.writeByte(moves ? 16 : 4);
				d.writeByte(q[1]);
				d.writeByte(q[2]);
				d.writeShort(q[3]);
				if (moves) {
					d.writeShort(q[4]);
					d.writeShort(q[5]);
				}
				d.writeShort(0);
			}
		}
		return d.bytes();
	}

	/*
	 * The templates of the levels of modes 3, 5, 6 and 7: the part shown and the sequence count,
	 * then the sequences that differ from a looping one: sequence, repeat count, end action (2 the
	 * sprite goes, 4 on to its jump sequence, 8 on to the next one, 16 back to its idle one),
	 * duration, and the step each update moves it (x, y; a seventh entry makes a still one set its
	 * step too, which stops it). 14 the trapdoor and lift of the shaft
	 * (sequence 2 drops it and it goes); 15 rock (1 broken); 16 gate (a hit steps it on); 17 the
	 * rock stage's platform (3 its shot, back to idle after 12 frames; 4, its start and its end, also
	 * back to idle); 18 the
	 * platform's shot (8 flying, 9 a hit: it goes); 19 the roller and 20 its rider, the type-90
	 * pair (5 their start, 1 stomped, 6 and 7 a bounce off a wall that turns them round; the
	 * rider's second set from 8: 8 alone, 9 beaten, 12 knocked off or hurt, 14 and 15 a bounce);
	 * 21 the bubble that takes the player away (sequence 5); 22 the boss of type 95 (16 its start,
	 * on to its jump sequence; 1 to the left, 2-3 a pause, 4 its column, 6-7 its young, 8 a rest,
	 * 9 the sweep to the right, 10 back to the left, 11 on to its jump sequence; 15 bitten, 17
	 * beaten, 18 its end); 23 its young, type 96 (0 after the player, 1 turned round by a throw, 2
	 * after the boss, 3 it bites and goes); 24 the column of fire (the first one's 0 on to 1).
	 */
	static final int[][][] STAGE_TEMPLATES = { { { 10, 3 }, { 2, 1, 2, 24, 0, 6 } }, { { 11, 2 } }, { { 12, 14 } },
			{ { 10, 5 }, { 3, 1, 16, 12, 0, 0 }, { 4, 1, 16, 20, 0, 0 } }, { { 14, 10 }, { 9, 1, 2, 6, 0, 0 } },
			{ { 16, 8 }, { 1, 1, 16, 10, 0, 0 }, { 5, 1, 16, 15, 0, 0 }, { 6, 1, 32, 6, 0, 0 }, { 7, 1, 16, 6, 0, 0 } },
			{ { 4, 16 }, { 1, 1, 16, 10, 0, 0 }, { 5, 1, 16, 15, 0, 0 }, { 6, 1, 32, 6, 0, 0 }, { 7, 1, 16, 6, 0, 0 },
					{ 9, 1, 2, 10, 0, 0 }, { 12, 1, 16, 10, 0, 0 }, { 14, 1, 32, 6, 0, 0 }, { 15, 1, 16, 6, 0, 0 } }, { { 9, 6 } },
			{ { 13, 19 }, { 16, 1, 4, 20, 0, 0 }, { 2, 1, 8, 6, 0, 0 }, { 3, 1, 8, 6, 0, 0 }, { 4, 1, 4, 10, 0, 0 },
					{ 6, 1, 8, 10, 0, 0 }, { 8, 1, 8, 20, 0, 0 }, { 10, 1, 8, 36, 6, 0 }, { 11, 1, 4, 4, 0, 0, 1 },
					{ 15, 1, 4, 10, 0, 0, 1 }, { 17, 1, 8, 20, 0, 0, 1 } },
			{ { 14, 4 }, { 1, 1, 8, 6, 0, 0 }, { 3, 1, 2, 8, 0, 0 } }, { { 15, 3 }, { 0, 1, 8, 30, 0, 0 } } };

	// 16x16 tiles: 0 sky, 1 cloud, 2 ground, 3 spikes, 4 door
	static byte[] tileset() throws IOException {
		int[] colors = { 0x80C0FF, 0xE0F0FF, 0x806030, 0xC0C0C0, 0x40A040 };
		BufferedImage img = new BufferedImage(16 * colors.length, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(new Color(colors[i]));
			g.fillRect(i * 16, 0, 16, 16);
		}
		g.setColor(Color.DARK_GRAY);
		for (int x = 0; x < 16; x += 4)
			g.fillPolygon(new int[] { 48 + x, 50 + x, 52 + x }, new int[] { 16, 6, 16 }, 3);
		return encode(img);
	}

	/**
	 * Fonts: 0 white with a black outline (menus and the text box), 1 yellow, 2 grey (locked
	 * items); the same glyph table serves all three.
	 */
	static byte[] font() throws IOException {
		String extra = "0123456789.,:;!?'\"-+()/%&*#=_@<>";
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + extra;
		byte[] glyphs = new byte[(chars.length() + 10) * 5];
		Color[] colors = { Color.WHITE, Color.YELLOW, Color.GRAY };
		Data d = new Data();
		d.writeShort(3);
		for (Color c : colors)
			frame(d, outlined(chars, c, glyphs));
		writeFontTables(d, extra, glyphs, 3);
		return d.bytes();
	}

	// a glyph page with a one-pixel black outline round each character
	static byte[] outlined(String chars, Color color, byte[] glyphs) throws IOException {
		Font f = new Font("SansSerif", Font.BOLD, 11);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
		int h = fm.getAscent() + fm.getDescent() + 2;
		BufferedImage img = new BufferedImage(250, 4 * h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(f);
		int x = 0, y = 0;
		for (int i = 0; i < chars.length(); i++) {
			int w = fm.charWidth(chars.charAt(i)) + 2;
			if (x + w > 250) {
				x = 0;
				y += h;
			}
			String s = chars.substring(i, i + 1);
			g.setColor(Color.BLACK);
			for (int dx = 0; dx < 3; dx++)
				for (int dy = 0; dy < 3; dy++)
					g.drawString(s, x + dx, y + dy + fm.getAscent());
			g.setColor(color);
			g.drawString(s, x + 1, y + 1 + fm.getAscent());
			glyphs[i * 5] = (byte) x;
			glyphs[i * 5 + 1] = (byte) y;
			glyphs[i * 5 + 2] = (byte) w;
			glyphs[i * 5 + 3] = (byte) h;
			x += w;
		}
		return encode(img);
	}

	/**
	 * A map /a/b<n>: ground two rows deep with a spike pit, a floating ledge, a sign post at
	 * column 4 (map event 1, the welcome message) and a door at the end (map event 0, which ends
	 * the level).
	 */
	static byte[] map(int w, boolean ledges) throws IOException {
		int h = 15;
		byte[][] rows = new byte[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				rows[y][x] = (byte) (y < 12 ? (y == 3 && x % 9 < 2 ? 2 : 1) : 3);
		for (int x = 14; x < 16; x++)
			rows[12][x] = 4;
		if (ledges)
			for (int x = 8; x < 12; x++)
				rows[9][x] = 3;
		rows[11][w - 3] = 5;
		rows[10][w - 3] = 5;
		return grid(rows, new int[] { 4 | 9 << 9 | 1 << 18, 1 << 4 | 3, w - 3 | 9 << 9 | 0 << 18, 1 << 4 | 3 });
	}

	/**
	 * The map record of these rows of tiles (1 sky, 2 cloud, 3 ground, 4 spikes, 5 door; ground is
	 * solid, spikes a hazard) on tile set /a/bg0, with its objects: pairs of id (tile x, tile y
	 * << 9, map event << 18: the script that runs) and size (width << 4 | height).
	 */
	static byte[] grid(byte[][] rows, int[] objects) throws IOException {
		int h = rows.length, w = rows[0].length;
		Data d = new Data();
		d.writeByte(0);
		d.writeByte(0); // tileset /a/bg0
		d.writeByte(16);
		d.writeByte(0);
		d.writeShort(w);
		d.writeShort(h);
		d.writeByte(1);
		d.writeByte(0);
		d.writeByte(0);
		d.writeShort(0);
		d.writeShort(0);
		int at = (h + 1) * 2;
		for (int y = 0; y < h; y++, at += 4 + w)
			d.writeShort(at);
		d.writeShort(at);
		for (int y = 0; y < h; y++) {
			d.write(new byte[] { 0, rows[y][0], (byte) w, rows[y][w - 1] });
			d.write(rows[y]);
		}
		d.writeByte(3);
		d.writeByte(5);
		for (int t = 3; t <= 5; t++) {
			d.writeShort(t);
			d.writeByte(t);
		}
		d.writeByte(0);
		d.writeShort(2);
		d.writeByte(3);
		d.writeByte(1); // ground: solid
		d.writeByte(4);
		d.writeByte(4); // spikes: hazard
		d.writeShort(0);
		d.writeByte(0);
		d.writeShort(objects.length / 2);
		for (int i = 0; i < objects.length; i += 2) {
			d.writeInt(objects[i]);
			d.writeByte(objects[i + 1]);
		}
		return d.bytes();
	}

	/**
	 * Level n: bonus levels 26..30 are mode 8 (ordered pickups, the last one ends it), odd main
	 * levels are timed (mode 2, par 60 s), even ones collect levels (mode 1) with coins; both
	 * end at the door. From level 2 on the collect levels have an enemy that walks towards the
	 * player and charges when it faces the player (type 1), and a start script that gives the
	 * throw; level 6 also has one that shoots once it is on screen (type 12). Level 3 has a boss
	 * (type 92) whose meter shows.
	 */
	static byte[] level(int n) throws IOException {
		int mode = n >= 26 ? 8 : (n & 1) == 1 ? 2 : 1;
		boolean boss = n == 3, enemy = mode == 1 && n >= 2, shooter = n == 6;
		Data d = new Data();
		header(d, 2, 11, mode, mode == 2 ? 1 : 0); // map /a/b0 or /a/b1
		if (mode == 2) {
			d.writeByte(boss ? 92 : 0);
			d.writeShort(0);
			d.writeByte(1);
			d.writeShort(60);
		} else {
			d.writeByte(0);
			d.writeByte(1);
		}
		if (boss) {
			// the boss's projectile sprite and its four limits (tiles)
			d.writeShort(2);
			d.write(new byte[] { 1, 3, 3, 0, 4, 5, 11, 20, 11 });
		} else if (enemy) {
			// the start script
			d.writeShort(1);
			d.write(new byte[] { 0, 2 });
		} else
			d.writeShort(0);
		// enemies: template, active, start column and row, then speed, points, type, idle sequence or hit
		// points, and facing (3, left)
		d.writeShort((enemy || boss ? 1 : 0) + (shooter ? 1 : 0));
		if (enemy || boss) {
			d.writeByte(boss ? 12 : 4);
			d.writeShort(boss ? 6 : 8);
			d.write(new byte[] { 5, 1, 1, 0, (byte) (boss ? 20 : 9), 2, 0, 11 });
			d.write(boss ? new byte[] { 12, 92, 13, 0, 14, 5 } : new byte[] { 3, -8, 9, 10, 13, 0, 12, 1, 0, 0, 3 });
		}
		if (shooter) {
			d.writeByte(4);
			d.writeShort(6);
			d.write(new byte[] { 5, 1, 1, 0, 30, 2, 0, 11, 12, 12, 9, 10, 13, 0 });
		}
		d.writeShort(0);
		d.writeShort(0);
		int coins = mode == 8 ? 3 : 5;
		// templates: the coins, then the reward a beaten enemy leaves (template 1 marks each enemy)
		d.writeShort(1 + (mode == 8 ? coins - 1 : 0) + (enemy || boss ? 1 : 0));
		for (int i = 0; i < (mode == 8 ? coins : 1); i++) {
			d.writeByte(5);
			d.writeShort(mode == 8 ? 4 : 1);
			d.writeByte(9);
			d.writeByte(5);
			if (mode == 8) {
				d.writeByte(1);
				d.writeShort(6 + 5 * i);
				d.writeByte(2);
				d.writeShort(11);
				d.writeByte(12);
				d.writeByte(3);
			}
		}
		if (enemy || boss) {
			d.writeByte(11);
			d.writeShort(0);
		}
		d.writeShort(0);
		d.writeShort(0);
		effects(d);
		d.writeShort(0);
		if (mode == 8) {
			d.writeShort(0);
		} else {
			d.writeShort(coins);
			for (int i = 0; i < coins; i++)
				d.writeInt((6 + 5 * i) * 16 + 8 << 13 | (i == 2 ? 120 : 176));
		}
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		// scripts: 0 ends the level (the game's action script; the delay lets the level close before
		// the script's end), 1 shows the welcome message (text group 0); with enemies 2, the start
		// script, gives the throw (action 0) and shows the player. In level 0 command 14 first arms
		// the right soft key to skip the welcome, which waits a step (delay 1) so that the skip stays
		// armed while it shows: the jump goes to 7 + 10, the script's end
		short[][] scripts = { { 1, 0, 48, 5, 0 }, { 1, 0, 4, 0, -1, 0, 0, (short) (mode == 8 ? 2 : mode - 1), 2 },
				{ 1, 0, 40, 0, 0, 41, 0, 1 } };
		if (n == 0)
			scripts[1] = new short[] { 1, 0, 14, 0, 10, 4, 1, -1, 0, 0, 0, 2 };
		scripts(d, Arrays.copyOf(scripts, enemy ? 3 : 2));
		return d.bytes();
	}

	/**
	 * The shaft /a/b2 of level 14 (mode 3): walls on both sides, spike ledges to steer round, the
	 * trapdoor's gap in row 24 (map event 2 in it) and the lift's in row 40 (event 3; both events
	 * repeat, so they work again after a lost life), the lift's
	 * spiked chute down to the exit at the bottom (event 0 ends the level), and the welcome sign
	 * at the start (event 1).
	 */
	static byte[] shaftMap() throws IOException {
		byte[][] rows = new byte[60][20];
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 20; x++)
				rows[y][x] = (byte) (x < 2 || x > 17 || y == 59 ? 3 : 1);
		int[][] spikes = { { 10, 2, 9 }, { 18, 8, 17 }, { 24, 2, 8 }, { 24, 11, 17 }, { 32, 7, 13 }, { 40, 2, 8 },
				{ 40, 11, 17 } };
		for (int[] l : spikes)
			for (int x = l[1]; x <= l[2]; x++)
				rows[l[0]][x] = 4;
		for (int y = 41; y < 55; y++)
			rows[y][7] = rows[y][12] = 4;
		for (int x = 8; x < 12; x++)
			rows[58][x] = 5;
		return grid(rows, new int[] { 8 | 1 << 9 | 1 << 18, 5 << 4 | 2, 9 | 24 << 9 | 2 << 18 | 1 << 25, 2 << 4 | 1,
				9 | 40 << 9 | 3 << 18 | 1 << 25, 2 << 4 | 1, 8 | 54 << 9 | 0 << 18, 4 << 4 | 4 });
	}

	/**
	 * Level 14 (play list 15), mode 3: the player drifts down the shaft /a/b2, steered sideways,
	 * past the spikes. Script 2 drops the trapdoor (command 13: ball sprite 0 to sequence 2), script
	 * 3 starts the lift (command 11: ball sprite 1 leaves its rest for the other end of its run; at
	 * rest on top after a round trip the second command 11 sends it down), which carries the
	 * player to the exit.
	 */
	static byte[] shaft() throws IOException {
		Data d = new Data();
		d.writeInt(0);
		d.writeShort(10);
		d.writeShort(1);
		d.writeShort(0);
		d.writeByte(3);
		d.writeByte(2); // map /a/b2
		d.writeByte(-1);
		d.writeByte(0);
		d.writeInt(0x80C0FF);
		d.writeInt(0x806030);
		d.writeByte(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		// ball sprites: the trapdoor in row 24 and the lift in row 40, both at rest (timer limit
		// 0); the lift runs 4 pixels a frame down to row 56 and back
		d.writeShort(2);
		sprite(d, 14, 1, 9, 2, 24, 9, 0);
		sprite(d, 14, 1, 9, 2, 40, 9, 0, 10, 56, 4, 55);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		effects(d);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		scripts(d, new short[][] { { 1, 0, 48, 5, 0 }, { 1, 0, 4, 0, -1, 0, 0, 3, 0 }, { 1, 0, 13, 0, 0 },
				{ 1, 0, 11, 0, 1, 1, 11, 0, 1, 0 } });
		return d.bytes();
	}

	/**
	 * The den /a/b5 of level 15 (mode 5): a flat floor between two walls, the welcome sign at the
	 * start (event 1).
	 */
	static byte[] scrollerMap() throws IOException {
		byte[][] rows = new byte[15][24];
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 24; x++)
				rows[y][x] = (byte) (x == 0 || x == 23 || y > 12 ? 3 : y == 4 && x > 8 && x < 12 ? 2 : 1);
		return grid(rows, new int[] { 9 | 11 << 9 | 1 << 18, 4 << 4 | 2 });
	}

	/**
	 * Level 15 (play list 16), mode 5, boss type 95: the boss (block slot 0) flies to the left,
	 * builds a column of fire (the bullets) below it and sends out its young (slots 1-3), which
	 * home in on the player; a throw turns one round, and it bites the boss: the meter (the boss's
	 * property 14) drops. Then the boss sweeps its column across the den, short only over the
	 * middle (bounds 4 and 5, below the clouds). When the meter is empty, script 0 (the win script)
	 * shows the exit (commands 56, 55 and 57 on actor 0) and ends the level.
	 */
	static byte[] scroller() throws IOException {
		Data d = new Data();
		// the player starts where a throw (up and ahead) meets the young coming down from the left
		header(d, 17, 12, 5, 5); // map /a/b5
		d.writeByte(95);
		d.writeShort(0);
		d.writeByte(1);
		d.writeShort(0);
		// the column's sprites (the first one and the rest); bounds (tiles): where the walk to the
		// left stops, the sweep's height, its end, the floor, and the short part of the column;
		// attack parameters: the young's speed, the frames they home in, their speed back at the
		// boss, and the frames they home in on it; tag 6, the win script: script 0
		d.writeShort(5);
		d.write(new byte[] { 1, 24, 2, 24, 3, 0, 6, 3, 5, 17, 12, 9, 11, 4, 0, 4, 25, 40, 30, 40, 6, 0 });
		// block slots: the boss (200 points, 2 bites, on to sequence 1 after its start; once
		// bitten it only sweeps, so the bites come from its one brood of three young) and its
		// three young
		d.writeShort(4);
		sprite(d, 22, 1, 18, 2, 5, 3, 3, 4, 5, 9, 20, 12, 95, 14, 2, 15, 1);
		for (int i = 0; i < 3; i++)
			sprite(d, 23, 5, 0, 12, 96);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		effects(d);
		// actor 0: the exit, shown by the win script
		d.writeShort(1);
		sprite(d, 8, 5, 0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		scripts(d, new short[][] { { 1, 0, 56, 0, 0, 0, 10, 1, -1, 55, 30, 0, 0, 10, 11, 30, 57, 20, 0, -1, 48, 5, 0 },
				{ 1, 0, 4, 0, -1, 0, 0, 4, 2 } });
		return d.bytes();
	}

	/**
	 * The rock stage /a/b3 of level 16 (mode 6): a plateau in the middle (columns 6-17, top at
	 * row 11) between two pits two rows deep with a gate each, the welcome sign at the start (event 1).
	 */
	static byte[] rockMap() throws IOException {
		byte[][] rows = new byte[15][24];
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 24; x++)
				rows[y][x] = (byte) (x == 0 || x == 23 || y > 12 || y > 10 && x > 5 && x < 18 ? 3 : 1);
		return grid(rows, new int[] { 10 | 9 << 9 | 1 << 18, 4 << 4 | 2 });
	}

	/**
	 * Level 16 (play list 17), mode 6, boss setup 94: the player pushes the rocks off the plateau
	 * into the pits, where each one hits a gate and the meter (the platform's property 14: two
	 * hits) drops; the platform above shoots at the player. When the meter has run out, script 0
	 * (the win script) shows the exit (commands 56, 55 and 57 on actor 0) and ends the level.
	 */
	static byte[] rockStage() throws IOException {
		Data d = new Data();
		header(d, 11, 10, 6, 3); // map /a/b3
		d.writeByte(94);
		// once a shot has missed, the platform waits 20 frames (it counts up to -1) to shoot again
		d.writeShort(-20);
		d.writeByte(1);
		d.writeShort(0);
		// the shot sprite; bounds (tiles): left gate, landing line, right gate, floor; attack
		// parameters: shot speed, frames it homes in, frames a landed rock waits, pixels the
		// platform and gates sink each of them; tag 6, the win script: script 0
		d.writeShort(4);
		d.write(new byte[] { 2, 18, 3, 0, 4, 5, 10, 17, 12, 4, 0, 4, 25, 20, 16, 1, 6, 0 });
		d.writeShort(1);
		sprite(d, 17, 1, 20, 2, 4, 12, 94, 14, 2);
		d.writeShort(2);
		sprite(d, 15, 1, 9, 2, 10, 12, 4, 14, 1);
		sprite(d, 15, 1, 14, 2, 10, 12, 4, 14, 1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		// the allies: the effects, and a mark that rides on the platform (ally mode 3, on block
		// slot 0)
		d.writeShort(3);
		sprite(d, 13, 5, 0);
		sprite(d, 13, 5, 0);
		sprite(d, 6, 12, 3);
		// actor 0: the exit, shown by the win script
		d.writeShort(1);
		sprite(d, 8, 5, 0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(2);
		sprite(d, 16, 1, 3, 2, 12);
		sprite(d, 16, 1, 20, 2, 12);
		scripts(d, new short[][] { { 1, 0, 56, 0, 0, 0, 10, 1, -1, 55, 30, 0, 0, 10, 9, 30, 57, 20, 0, -1, 48, 5, 0 },
				{ 1, 0, 4, 0, -1, 0, 0, 5, 2 } });
		return d.bytes();
	}

	/**
	 * The arena /a/b4 of level 17 (mode 7): a wall on the left, a pillar two rows high at columns
	 * 22-23 that the roller turns at, and behind it the door (event 0); the welcome sign at the
	 * start (event 1).
	 */
	static byte[] runnerMap() throws IOException {
		byte[][] rows = new byte[15][27];
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 27; x++)
				rows[y][x] = (byte) (x == 0 || x == 26 || y > 12 || y > 10 && (x == 22 || x == 23) ? 3 : 1);
		rows[11][25] = rows[12][25] = 5;
		return grid(rows, new int[] { 3 | 11 << 9 | 1 << 18, 3 << 4 | 2, 25 | 11 << 9 | 0 << 18, 1 << 4 | 2 });
	}

	/**
	 * Level 17 (play list 18), mode 7, the type-90 pair: the roller (block slot 1) rolls to and
	 * fro with its rider (slot 0) on top; each stomp on it takes the meter down, and once it is
	 * empty the roller breaks at the pillar, the freed figure (alt NPC 1) shows, and the rider
	 * fights on alone with a meter of its own. Script 1 (the welcome) closes the arena at column
	 * 24 (command 7) until the rider is beaten, which opens it again; at the door script 0 takes
	 * the player to the freed figure in the bubble (command 20: actor 0 in its place) and ends
	 * the level.
	 */
	static byte[] runner() throws IOException {
		Data d = new Data();
		header(d, 3, 12, 7, 4); // map /a/b4
		d.writeByte(90);
		d.writeShort(0);
		d.writeByte(1);
		d.writeShort(0);
		// bounds (tiles) the camera keeps the roller's centre in
		d.writeShort(1);
		d.write(new byte[] { 3, 0, 3, 2, 10, 20 });
		// block slots: the rider (100 points, its second set from sequence 8, 3 hits) and the
		// roller (3 hits), both on the floor row: the code moves the rider by x alone, and once
		// alone it turns back at a column with no floor ahead of its feet (probeGround)
		d.writeShort(2);
		sprite(d, 20, 1, 18, 2, 12, 3, 20, 12, 90, 14, 3, 15, 8, 9, 10);
		sprite(d, 19, 1, 18, 2, 12, 3, 25, 12, 90, 14, 3);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		effects(d);
		// actor 0: the bubble
		d.writeShort(1);
		sprite(d, 21, 5, 0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(2);
		sprite(d, 7, 5, 0);
		sprite(d, 7, 5, 0);
		scripts(d, new short[][] { { 1, 0, 20, 24, 1, 48, 5, 0 }, { 1, 0, 7, 0, 24, 4, 0, -1, 0, 0, 6, 2 } });
		return d.bytes();
	}

	// a sprite record: template, then properties as id and value (ids 0, 1, 2, 6 and 7 are shorts)
	static void sprite(Data d, int template, int... props) throws IOException {
		d.writeByte(template);
		d.writeShort(props.length / 2);
		for (int i = 0; i < props.length; i += 2) {
			d.writeByte(props[i]);
			if (props[i] <= 2 || props[i] == 6 || props[i] == 7)
				d.writeShort(props[i + 1]);
			else
				d.writeByte(props[i + 1]);
		}
	}

	// a level's header up to the boss type (modes 1, 2 and 5-7): the player's start column and
	// row, the mode, the map, no backdrop, sky and ground colours, the HUD palette
	static void header(Data d, int x, int y, int mode, int map) throws IOException {
		d.writeInt(0);
		d.writeShort(x);
		d.writeShort(y);
		d.writeShort(0);
		d.writeByte(mode);
		d.writeByte(map);
		d.writeByte(-1);
		d.writeByte(0);
		d.writeByte(0);
		d.writeInt(0x80C0FF);
		d.writeInt(0x806030);
		d.writeByte(1);
	}

	// the allies: two effect sprites the player's actions show (the throw flash, the phase-1 effect)
	static void effects(Data d) throws IOException {
		d.writeShort(2);
		for (int i = 0; i < 2; i++)
			sprite(d, 13, 5, 0);
	}

	// the level scripts: passes, mode, then commands (number, delay, arguments)
	static void scripts(Data d, short[][] scripts) throws IOException {
		d.writeShort(scripts.length);
		for (short[] s : scripts) {
			d.writeShort(s.length * 2);
			for (short v : s)
				d.writeShort(v);
		}
	}

	static final String[][] TEXTS = {
			{ "OK", "Exit", "Game", "Options", "Play", "Restart level", "OK", "Help", "About", "Sound", "Music",
					"Language", "< Change >", "Main menu", "Back", "Select", "Change", "Continue", "Pause", "Vibration",
					"Loading", "On", "Off", "Yes", "No", "Version", "Score", "Level", "Statistics", "Bonus",
					"Press Yes to go on.", "Loading...", "Total score", "Time", "Best time", "Lives", "Coins", "Enemies",
					"Goal", "Record", "Quit this level and go back to the menu?", "More games",
					"Visit the portal for more games? The game ends.", "", "", "", "Do you want sound?", "Fire", "Jump",
					"Left", "Right", "Up", "Down", "Talk", "Next", "", "5", "Volume", "Do you really want to quit?",
					"Send your score to the community? The game ends.", "Send score", "Start over",
					"Reset all progress and start over?" },
			{ "OK", "Beenden", "Spiel", "Optionen", "Spielen", "Level neu", "OK", "Hilfe", "Info", "Ton", "Musik",
					"Sprache", "< Wechseln >", "Hauptmenue", "Zurueck", "Waehlen", "Aendern", "Weiter", "Pause",
					"Vibration", "Laden", "An", "Aus", "Ja", "Nein", "Version", "Punkte", "Level", "Statistik", "Bonus",
					"Mit Ja geht es weiter.", "Lade...", "Gesamtpunkte", "Zeit", "Bestzeit", "Leben", "Muenzen",
					"Gegner", "Ziel", "Rekord", "Level verlassen und zurueck ins Menue?", "Mehr Spiele",
					"Zum Portal fuer mehr Spiele? Das Spiel endet.", "", "", "", "Willst du Ton?", "Feuer", "Sprung",
					"Links", "Rechts", "Hoch", "Runter", "Reden", "Weiter", "", "5", "Lautstaerke",
					"Willst du wirklich beenden?", "Punkte an die Gemeinschaft senden? Das Spiel endet.",
					"Senden", "Neu beginnen", "Allen Fortschritt loeschen und neu beginnen?" } };

	static final String[][] STRINGS = {
			{ "Beginner: a long way to go.", "Explorer: you know your way.", "Adventurer: half of it done.",
					"Hero: almost everything.", "Legend: nothing left to do.", "Completion", "Rank", "Meadows", "Caves",
					"Castle", "Clouds", "Green Hill", "Flower Field", "Old Bridge", "Windmill", "Dark Cave",
					"Crystal Cave", "Deep Well", "Mine", "Gate", "Great Hall", "Tower", "First Cloud", "Sky Road",
					"Top of the World", "Controls", "Goals", "Items", "Menus", "Bonus levels", "Bonus level",
					"You unlocked the bonus levels! Find them in the main menu.", "Time", "Best time", "Coins", "Enemies",
					"Lives lost", "Shaft", "Spider's Den", "Rock Gates", "Twin Rollers" },
			{ "Anfaenger: noch ein weiter Weg.", "Entdecker: du kennst dich aus.", "Abenteurer: die Haelfte geschafft.",
					"Held: fast alles.", "Legende: nichts mehr zu tun.", "Fortschritt", "Rang", "Wiesen", "Hoehlen",
					"Burg", "Wolken", "Gruener Huegel", "Blumenfeld", "Alte Bruecke", "Windmuehle", "Dunkle Hoehle",
					"Kristallhoehle", "Tiefer Brunnen", "Mine", "Tor", "Grosser Saal", "Turm", "Erste Wolke",
					"Himmelsweg", "Gipfel der Welt", "Steuerung", "Ziele", "Gegenstaende", "Menues", "Bonuslevel",
					"Bonuslevel", "Du hast die Bonuslevel freigespielt! Du findest sie im Hauptmenue.", "Zeit",
					"Bestzeit", "Muenzen", "Gegner", "Verlorene Leben", "Schacht", "Spinnenbau", "Felstore", "Zwillingswalzen" } };

	static final String[][][] PAGES = {
			{ { "Welcome to the meadows! Walk with 4 and 6 or the arrows, jump with 2 or up. Collect the coins and walk into the green door at the end to finish. Mind the spikes in the pit: they cost a life. Press 5 to read on.",
					"Run! This level is timed: reach the green door within the par time to earn its goal.",
					"Bonus level: take the coins from left to right; the last one ends the level.",
					"The shaft: you sink by yourself. Steer with 4 and 6, 2 slows you down, 8 speeds you up; keep off the spikes. Stand on the trapdoor and on the lift: they take you down to the exit.",
					"The spider's den: the spider builds a wall of fire and sends its young after you. Throw at them with 5: they turn round and bite the spider. Mind the fire and the spider itself.",
					"The rock gates: push the rocks off the plateau into the pits. Each rock that hits a gate takes the meter down; when it is empty, the gates are open. Dodge the platform's shots.",
					"The twin rollers: the roller charges at you; jump on it to stop it. When its rider falls off, jump on the rider until the meter is empty." },
					{ "Controls: 4 and 6 or left and right walk, 2 or up jumps, 1 and 3 jump sideways, 5 or fire acts. In a message 5, fire or the right soft key pages on and closes it after the last page, 2 and 8 page back and forth. The left soft key pauses the game.", },
					{ "Goals: every level has two goals. In a collect level take all coins and beat all enemies; in a timed level reach the door within the par time and lose no life.", },
					{ "Items: coins give points. Spikes cost a life. The green door ends the level.", },
					{ "Menus: Play continues the current level or lists the levels you reached. Statistics shows your total score and rank. Options set the volume and the language.", },
					{ "Finish 13 goals to unlock the bonus levels.", }, { "Platformer", "A jump and run game of the game pack." } },
			{ { "Willkommen auf den Wiesen! Gehe mit 4 und 6 oder den Pfeilen, springe mit 2 oder hoch. Sammle die Muenzen und gehe am Ende in die gruene Tuer. Achtung, die Stacheln in der Grube kosten ein Leben. Mit 5 geht es weiter.",
					"Lauf! Dieses Level hat eine Zeitvorgabe: erreiche die gruene Tuer rechtzeitig.",
					"Bonuslevel: nimm die Muenzen von links nach rechts; die letzte beendet das Level.",
					"Der Schacht: du sinkst von selbst. Lenke mit 4 und 6, 2 bremst, 8 beschleunigt; meide die Stacheln. Stell dich auf die Falltuer und auf den Aufzug: sie bringen dich hinunter zum Ausgang.",
					"Der Spinnenbau: die Spinne baut eine Feuerwand und schickt ihre Jungen nach dir. Wirf mit 5 nach ihnen: sie kehren um und beissen die Spinne. Meide das Feuer und die Spinne selbst.",
					"Die Felstore: schiebe die Felsen vom Plateau in die Gruben. Jeder Fels, der ein Tor trifft, senkt die Anzeige; ist sie leer, sind die Tore offen. Weiche den Schuessen der Plattform aus.",
					"Die Zwillingswalzen: die Walze rollt auf dich zu; spring auf sie, um sie aufzuhalten. Faellt ihr Reiter herunter, spring auf ihn, bis die Anzeige leer ist." },
					{ "Steuerung: 4 und 6 oder links und rechts gehen, 2 oder hoch springt, 1 und 3 springen seitwaerts, 5 oder Feuer handelt. In einer Nachricht blaettern 5, Feuer oder der rechte Softkey weiter und schliessen sie nach der letzten Seite, 2 und 8 blaettern zurueck und vor. Der linke Softkey pausiert.", },
					{ "Ziele: jedes Level hat zwei Ziele. Im Sammellevel alle Muenzen nehmen und alle Gegner besiegen; im Zeitlevel die Tuer rechtzeitig und ohne Lebensverlust erreichen.", },
					{ "Gegenstaende: Muenzen geben Punkte. Stacheln kosten ein Leben. Die gruene Tuer beendet das Level.", },
					{ "Menues: Spielen setzt das aktuelle Level fort oder zeigt die erreichten Level. Statistik zeigt Punkte und Rang. Optionen stellen Lautstaerke und Sprache ein.", },
					{ "Schaffe 13 Ziele, um die Bonuslevel freizuspielen.", }, { "Plattformspiel", "Ein Huepf- und Laufspiel der Spielesammlung." } } };

	// a text file: texts, strings, 26 tip groups, 4 help pages, the bonus page and the about page
	static byte[] texts(int lang) throws IOException {
		Data d = new Data();
		strs(d, TEXTS[lang]);
		strs(d, STRINGS[lang]);
		String[][] pages = PAGES[lang];
		strs(d, pages[0]);
		for (int i = 1; i < 26; i++)
			strs(d, new String[] { pages[0][0] });
		for (int i = 1; i < pages.length; i++)
			strs(d, pages[i]);
		return d.bytes();
	}

	static void strs(Data d, String[] s) throws IOException {
		d.writeShort(s.length);
		for (String t : s)
			d.writeUTF(t);
	}
}
