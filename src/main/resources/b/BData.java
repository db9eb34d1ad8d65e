// Writes game "b"'s binary resources beside this file: blank placeholder art, the game data
// (cards, images, sprites, maps, scenes), the language list, the texts and the fonts. Run from the
// project's root:
//   javac -d /tmp/res src/main/resources/Resources.java src/main/resources/b/BData.java
//   java -Djava.awt.headless=true -cp /tmp/res BData
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class BData extends Resources {
	public static void main(String[] args) throws IOException {
		Data br0 = new Data();
		image(br0, png(120, 60, 0x203060));
		write("b/br0", br0.bytes());

		Data l = new Data();
		l.writeByte(0); // cursor sprite
		l.writeByte(1); // marker sprite
		l.writeShort(0);
		l.writeShort(15);
		// kind, rank, sprite, traits; attributes: 2 cost, 3 damage, 4 range, 5 needs a target
		l.write(new byte[] { 0, 1, 4, 1, 0, 4, 2, 3, 3, 5, 4, 3, 5, 1 });
		l.write(new byte[] { 1, 1, 4, 2, 0, 4, 2, 2, 3, 3, 4, 2, 5, 1 });
		l.write(new byte[] { 2, 1, 4, 1, 0, 4, 2, 4, 3, 4, 4, 3, 5, 1 });
		l.write(new byte[] { 3, 1, 4, 2, 0, 4, 2, 1, 3, 2, 4, 2, 5, 1 });
		// 4: a counter card (rank 2) that answers a card of trait 2 (Frost, Spark)
		l.write(new byte[] { 4, 2, 4, 2, 0, 3, 2, 2, 3, 2, 4, 2 });
		// 7: a card whose hit lets stars fall; 14: the story's end, which the last scene's keeper
		// casts on the player's side; the kinds between are unused (a card's kind is its slot)
		l.write(new byte[] { 7, 1, 4, 1, 0, 4, 2, 2, 3, 3, 4, 3, 5, 1 });
		l.write(new byte[] { 14, 1, 4, 0, 0, 0 });
		for (int kind = 5; kind < 14; kind++)
			if (kind != 7)
				l.write(new byte[] { (byte) kind, 1, 4, 0, 0, 0 });
		// image slots: 0 panel header, 1 splash, 3 arrows, 5 tile sheet (from bg1), 6 move cell,
		// 43 panel corners, 44 selection arrows, 45 soft key icons, 47 HUD corner
		int[][] art = new int[48][];
		art[0] = new int[] { 176, 16, 0x304080 };
		art[1] = new int[] { 176, 120, 0x30307A };
		art[3] = new int[] { 7, 12, 0xFFFFFF };
		art[6] = new int[] { 40, 20, 0x40A040 };
		art[43] = new int[] { 14, 14, 0xFFFFFF };
		art[44] = new int[] { 14, 7, 0xE03030 };
		art[45] = new int[] { 112, 12, 0xFFFFFF };
		art[47] = new int[] { 16, 12, 0x304080 };
		l.writeByte(48);
		l.writeByte(0);
		for (int i = 0; i < 48; i++) {
			l.writeByte(0);
			if (art[i] == null) {
				l.writeShort(0);
			} else {
				image(l, png(art[i][0], art[i][1], art[i][2]));
			}
		}
		l.writeByte(4); // scenes
		l.writeShort(0); // sounds
		write("b/l", l.bytes());

		// one sprite sheet image: cursor, two markers, player unit, enemy unit, card effect
		int[][] cells = { { 0, 0, 20, 10 }, { 20, 0, 8, 8 }, { 28, 0, 8, 8 }, { 36, 0, 12, 20 }, { 48, 0, 12, 20 }, { 60, 0, 16, 16 } };
		int[] colors = { 0xFFFF40, 0x4060FF, 0xFF4040, 0x40C040, 0xA040C0, 0xFF8000 };
		BufferedImage sheet = new BufferedImage(80, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		Data fr = new Data();
		fr.writeByte(1);
		fr.writeShort(cells.length);
		fr.writeShort(1);
		fr.writeShort(cells.length);
		fr.writeByte(0);
		for (int i = 0; i < cells.length; i++) {
			g.setColor(new Color(colors[i]));
			g.fillRect(cells[i][0], cells[i][1], cells[i][2], cells[i][3]);
			for (int k = 0; k < 4; k++)
				fr.writeByte(cells[i][k]);
		}
		write("b/fr", fr.bytes());
		Data sx = new Data();
		archive(sx, new byte[][] { imageC(encode(sheet)) });
		byte[] sheetArchive = sx.bytes();
		Data sxFile = new Data();
		sxFile.writeInt(sheetArchive.length);
		sxFile.write(sheetArchive);
		write("b/sx", sxFile.bytes());

		// sprites: 0 cursor, 1 marker, 2 player unit, 3 enemy unit, 4 card effect; each has scripts
		// 0..8 of one step; the unit's hit, action and death scripts and the effect's scripts end
		byte[][] sprites = { sprite(new int[][] { { -10, -5, 0 } }, null, 9), sprite(new int[][] { { -4, -4, 1 } }, new int[][] { { -4, -4, 2 } }, 9),
				sprite(new int[][] { { -6, -20, 3 } }, null, 4), sprite(new int[][] { { -6, -20, 4 } }, null, 4), sprite(new int[][] { { -8, -16, 5 } }, null, -1) };
		Data spr = new Data();
		Data index = new Data();
		index.writeInt(65536);
		spr.writeShort(sprites.length);
		for (int i = 0; i < sprites.length; i++) {
			index.writeInt(spr.size());
			spr.write(sprites[i]);
		}
		write("b/spr_", index.bytes());
		write("b/spr_0", spr.bytes());

		Data lang = new Data();
		lang.writeShort(2);
		lang.writeUTF("en");
		lang.writeUTF("de");
		lang.writeUTF("portalURL");
		lang.writeUTF("http://localhost/battle-games");
		// a demo build: scenes after the third show the demo screen
		lang.writeUTF("demo");
		lang.writeUTF("1");
		lang.writeUTF("demoMsg__en");
		lang.writeUTF("The demo ends here. Get the full game?");
		lang.writeUTF("demoURL__en");
		lang.writeUTF("http://localhost/battle-full");
		lang.writeUTF("demoMsg__de");
		lang.writeUTF("Die Demo endet hier. Das ganze Spiel holen?");
		lang.writeUTF("demoURL__de");
		lang.writeUTF("http://localhost/battle-full");
		write("b/lang", lang.bytes());
		write("b/text__en.txt", texts(EN));
		write("b/text__de.txt", texts(DE));
		byte[] font = font();
		write("b/font__en", font);
		write("b/font__de", font);

		// tile sheet of two 20 x 20 tiles
		BufferedImage tiles = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		g = tiles.createGraphics();
		g.setColor(new Color(0x608040));
		g.fillRect(0, 0, 20, 20);
		g.setColor(new Color(0x507038));
		g.fillRect(20, 0, 20, 20);
		Data bg = new Data();
		bg.writeByte(0);
		image(bg, encode(tiles));
		write("b/bg1", bg.bytes());

		Data bb = new Data();
		archive(bb, new byte[][] { map(10, 12), map(10, 12), map(10, 12), map(10, 12) });
		write("b/bb", bb.bytes());

		Data lx = new Data();
		archive(lx, new byte[][] { scene(0), scene(1), scene(2), scene(3) });
		write("b/lx", lx.bytes());
	}

	// a 2-byte length and the PNG
	static void image(Data out, byte[] png) throws IOException {
		out.writeShort(png.length);
		out.write(png);
	}

	// an image record with its flag byte and no variants
	static byte[] imageC(byte[] png) throws IOException {
		Data out = new Data();
		out.writeByte(0);
		image(out, png);
		return out.bytes();
	}

	// a count, the entry lengths, then the entries
	static void archive(Data out, byte[][] entries) throws IOException {
		out.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++)
			out.writeInt(entries[i].length);
		for (int i = 0; i < entries.length; i++)
			out.write(entries[i]);
	}

	/**
	 * A sprite of one or two frames (one part each: dx, dy, cell) and scripts 0..8 of one step
	 * each. Script 1 shows the second frame if there is one. Scripts from "last" on play once and
	 * end (-1: all of them); the others loop.
	 */
	static byte[] sprite(int[][] frame0, int[][] frame1, int last) throws IOException {
		Data out = new Data();
		out.writeShort(0);
		out.writeShort(0);
		out.writeLong(0);
		int[][][] frames = frame1 == null ? new int[][][] { frame0 } : new int[][][] { frame0, frame1 };
		out.writeShort(frames.length);
		for (int f = 0; f < frames.length; f++) {
			out.writeShort(frames[f].length);
			out.write(new byte[] { 0, 10, 5, 10, 5 });
			for (int p = 0; p < frames[f].length; p++) {
				out.writeByte(frames[f][p][0]);
				out.writeByte(frames[f][p][1]);
				out.writeShort(frames[f][p][2]);
			}
		}
		out.writeShort(9);
		for (int s = 0; s < 9; s++) {
			out.writeShort(1);
			out.writeByte(4);
			out.writeByte(last < 0 || s >= last ? 1 : 0);
			out.writeByte(0);
			out.writeShort(8);
			out.writeShort(s == 1 && frames.length > 1 ? 1 : 0);
		}
		return out.bytes();
	}

	// a map of tile 1 with a border of tile 2
	static byte[] map(int w, int h) throws IOException {
		Data out = new Data();
		out.writeByte(0);
		out.writeByte(20);
		out.writeByte(0);
		out.writeShort(w);
		out.writeShort(h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out.writeByte(x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		return out.bytes();
	}

	// isometric cell centres of the 10 x 12 map (origin 0, -240)
	static int cellX(int cx, int cy) {
		return 20 * (cy - cx);
	}

	static int cellY(int cx, int cy) {
		return -240 + 10 * (cy + cx) + 10;
	}

	/**
	 * A scene: the cursor on the first unit, a win script (slot 0) and a lose script (slot 2) that
	 * show a text, a trigger cell that plays script 3, the opponent's two cards, three player units
	 * (the third without power) and two opponent units next to them. Winning goes on to the next
	 * scene (tag 6). Scene 0 gives the player four cards (Star fall, Fire bolt, Frost and the
	 * counter card Ward); later scenes list the card that winning them adds. Scene 1 shows the
	 * tutorial's guide sprite (tag 3) and starts script 4 at the first command menu (tag 9): a
	 * text, then the tutorial's stand-by step; script 7 (the next step, on the opponent's turn)
	 * ends it. The last scene's goal (tag 0) is not to beat the enemy units, so after its win the
	 * battle goes on to round 10, where the keeper's Farewell ends it and, as a loss there goes on
	 * with the story (tag 7), the story.
	 */
	static byte[] scene(int n) throws IOException {
		Data out = new Data();
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(cellX(15, 19));
		out.writeShort(cellY(15, 19));
		out.writeByte(0);
		out.writeShort(n == 1 || n == 3 ? 5 : 3);
		out.writeByte(4);
		out.writeShort(0);
		out.writeByte(5);
		out.writeShort(2);
		out.writeByte(6);
		out.writeByte(2);
		if (n == 1) {
			out.writeByte(3);
			out.writeByte(1);
			out.writeByte(9);
			out.writeShort(4);
		}
		if (n == 3) {
			out.writeByte(0); // the goal is not to beat every enemy unit
			out.writeByte(3);
			out.writeByte(7); // a loss goes on with the story
			out.writeByte(1);
		}
		out.writeShort(0);
		team(out, 0, n == 0 ? new int[] { 7, 0, 1, 4 } : new int[] { Math.min(n + 1, 3) });
		// the opponent's deck holds Storm, which its blocked list keeps out of its hand
		team(out, 1, n == 3 ? new int[] { 0, 1, 2, 14 } : new int[] { 0, 1, 2 });
		// scripts: loop limit 1, value 0, then commands of opcode, wait, operands; 1 text: text,
		// tone flag, caption, group; 3 tutorial: on, step; 4 guide sprite: script, place; 0 waits
		short[][] scripts = { { 1, 0, 1, 5, 14, 0, 4, 4 }, { 1, 0 }, { 1, 0, 1, 5, 15, 0, 4, 4 }, { 1, 0, 0, 3, 1, 0, 16, 0, 4, 4 },
				{ 1, 0, 4, 0, 0, 5, 1, 1, 17, 0, 4, 4, 3, 0, 1, 6 }, { 1, 0 }, { 1, 0 }, { 1, 0, 3, 0, 0, 7, 1, 1, 18, 0, 4, 4 } };
		out.writeShort(scripts.length);
		for (int i = 0; i < scripts.length; i++) {
			out.writeShort(scripts[i].length * 2);
			for (int k = 0; k < scripts[i].length; k++)
				out.writeShort(scripts[i][k]);
		}
		out.writeByte(0);
		// one armed trigger cell, 1 x 1 at the pixel grid cell of map cell (14, 21), script 3
		int tx = cellX(14, 21) / 20, ty = cellY(14, 21) / 20;
		out.writeShort(1);
		out.writeInt(tx | ty << 12 | 3 << 24);
		out.writeShort(1 << 6 | 1);
		out.writeByte(0x10);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(5);
		unit(out, 0, 0, 10, 15, 19, 2);
		unit(out, 0, 1, 10, 14, 20, 2);
		unit(out, 0, 5, 0, 16, 19, 2);
		unit(out, 1, 2, 10, 16, 20, 3);
		unit(out, 1, 3, 10, 17, 19, 3);
		return out.bytes();
	}

	static void team(Data out, int type, int[] cards) throws IOException {
		out.writeByte(type);
		out.writeShort(cards.length);
		for (int i = 0; i < cards.length; i++)
			out.writeByte(cards[i]);
		if (type == 0) {
			out.writeShort(0);
		} else {
			out.writeShort(1); // one list: tag 1, the blocked kinds, Storm
			out.writeByte(1);
			out.writeShort(1);
			out.writeByte(2);
		}
	}

	// team, type, speed 3, power, health (20 for the player's units, 12 for the opponent's),
	// damage 4 (tag 0; a unit without power strikes with it), then the sprite on map cell (cx, cy)
	static void unit(Data out, int team, int type, int power, int cx, int cy, int sprite) throws IOException {
		out.writeByte(team);
		out.writeByte(type);
		out.writeByte(3);
		out.writeShort(power);
		out.writeShort(team == 0 ? 20 : 12);
		out.writeShort(1);
		out.writeByte(0);
		out.writeByte(4);
		out.writeByte(sprite);
		out.writeShort(2);
		out.writeByte(6);
		out.writeShort(cellX(cx, cy));
		out.writeByte(7);
		out.writeShort(cellY(cx, cy));
	}

	// three fonts sharing one glyph page (one image with two unchanged variants)
	static byte[] font() throws IOException {
		String extra = "0123456789.,:;!?'\"-+()/%&*#=_@";
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + extra;
		byte[] glyphs = new byte[(chars.length() + 10) * 5];
		byte[] page = glyphPage(new Font("SansSerif", Font.PLAIN, 11), Color.BLACK, chars, glyphs);
		Data out = new Data();
		out.writeShort(3);
		out.writeByte(2);
		image(out, page);
		out.writeShort(3);
		for (int v = 1; v < 3; v++) {
			out.writeByte(0);
			out.writeShort(0);
		}
		writeFontTables(out, extra, glyphs, 1);
		return out.bytes();
	}

	// the twelve string groups of a text file
	static byte[] texts(String[][] groups) throws IOException {
		Data out = new Data();
		for (int i = 0; i < 12; i++) {
			out.writeShort(groups[i].length);
			for (int k = 0; k < groups[i].length; k++)
				out.writeUTF(groups[i][k]);
		}
		return out.bytes();
	}

	static final String[][] EN = {
		{ "", "Exit", "", "Options", "Play", "Retry", "Continue", "Help", "About", "Scene", "Decline", "", "", "Quit", "Back", "", "",
			"Resume", "Sound", "", "Replay", "On", "Off", "Yes", "No", "Version", "", "", "", "", "", "Loading", "", "", "", "", "", "", "",
			"", "Quit the battle?", "More games", "Visit the portal for more games?", "", "", "", "Enable sound?", "", "", "", "", "", "",
			"", "Do you really want to exit?", "", "", "Round", "", "", "", "", "", "", "", "", "", "Random scene", "", "", "Retry this battle?" },
		{ "Fire bolt", "Burns an enemy.", "Frost", "Chills an enemy.", "Storm", "Strikes an enemy hard.", "Spark", "A small shock.",
			"Ward", "Answers a frost or a spark.", "", "", "", "", "Star fall", "Stars fall on an enemy.", "", "", "", "", "", "", "", "",
			"", "", "", "", "Farewell", "The story ends." },
		{ "Mage", "Knight", "Goblin", "Troll", "Story", "Golem", "", "Keeper" },
		{ "Cost", "Damage", "Range", "", "", "Rage", "", "", "", "", "", "", "", "", "", "", "", "", "Move", "Mana", "Unit", "", "", "", "", "",
			"", "cells" },
		{ "Cast", "Move", "Stand by", "Status", "Round", "none", "status", "Defeat!", "Victory!", "Strike", "Rules", "Keys", "Cards" },
		{ "A saved run exists. Start a new game?", "New cards", "Enemy cards", "", "", "Continue the story?", "", "", "", "New game",
			"", "", "", "Press a key", "The battle is won.", "The battle is lost.", "A hidden path!", "Tutorial: let the mage stand by.",
			"Now the enemy moves." },
		{ "Text viewer, page one.", "Second line." },
		{ "Text viewer, page two." },
		{ "Beat every enemy unit.", "Each unit may cast a card, then move, or stand by." },
		{ "Arrows or 2 4 6 8 move the cursor.", "", "", "", "5 or fire selects.", "0 picks the next unit.", "", "Left soft key pauses." },
		{ "Health", "Mana", "Cards cost mana and hit the target in range." },
		{ "Battle and cards.", "A game of the pack." } };

	static final String[][] DE = {
		{ "", "Ende", "", "Optionen", "Spielen", "Nochmal", "Weiter", "Hilfe", "Info", "Szene", "Ablehnen", "", "", "Aufgeben", "Zurueck",
			"", "", "Weiter", "Ton", "", "Wiederholen", "An", "Aus", "Ja", "Nein", "Version", "", "", "", "", "", "Laden", "", "", "", "",
			"", "", "", "", "Kampf aufgeben?", "Mehr Spiele", "Mehr Spiele im Portal ansehen?", "", "", "", "Ton einschalten?", "", "", "",
			"", "", "", "", "Willst du wirklich beenden?", "", "", "Runde", "", "", "", "", "", "", "", "", "", "Zufallsszene", "", "",
			"Diesen Kampf wiederholen?" },
		{ "Feuerpfeil", "Verbrennt einen Gegner.", "Frost", "Kuehlt einen Gegner.", "Sturm", "Trifft einen Gegner hart.", "Funke",
			"Ein kleiner Schlag.", "Abwehr", "Antwortet auf Frost oder Funke.", "", "", "", "", "Sternfall", "Sterne fallen auf einen Gegner.",
			"", "", "", "", "", "", "", "", "", "", "", "", "Abschied", "Die Geschichte endet." },
		{ "Magier", "Ritter", "Kobold", "Troll", "Geschichte", "Golem", "", "Hueter" },
		{ "Kosten", "Schaden", "Reichweite", "", "", "Wut", "", "", "", "", "", "", "", "", "", "", "", "", "Bewegung", "Mana", "Einheit",
			"", "", "", "", "", "", "Felder" },
		{ "Zaubern", "Gehen", "Warten", "Status", "Runde", "keine", "Status", "Niederlage!", "Sieg!", "Schlagen", "Regeln", "Tasten",
			"Karten" },
		{ "Es gibt einen Spielstand. Neues Spiel?", "Neue Karten", "Karten des Gegners", "", "", "Die Geschichte fortsetzen?", "", "",
			"", "Neues Spiel", "", "", "", "Taste druecken", "Der Kampf ist gewonnen.", "Der Kampf ist verloren.", "Ein geheimer Weg!",
			"Lehrgang: der Magier wartet.", "Jetzt zieht der Gegner." },
		{ "Textansicht, Seite eins.", "Zweite Zeile." },
		{ "Textansicht, Seite zwei." },
		{ "Besiege alle Gegner.", "Jede Einheit zaubert, geht oder wartet." },
		{ "Pfeile oder 2 4 6 8 bewegen.", "", "", "", "5 oder Feuer waehlt.", "0 waehlt die naechste Einheit.", "",
			"Linke Taste haelt an." },
		{ "Leben", "Mana", "Karten kosten Mana und treffen in Reichweite." },
		{ "Kampf und Karten.", "Ein Spiel der Sammlung." } };
}
