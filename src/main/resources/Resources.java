// Writes the launcher's binary resources beside this file: blank placeholder art, the language
// list, the texts and the bitmap font. Run from the project's root:
//   javac -d /tmp/res src/main/resources/Resources.java && java -cp /tmp/res Resources
// The games' scripts (a/, b/) compile with this file and use its helpers.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Resources {
	static final String DIR = "src/main/resources/";

	public static void main(String[] args) throws IOException {
		String[] menu = { "title", "game1", "game2", "bg", "arrowl", "arrowr", "moregames", "about" };
		int[][] sizes = { { 176, 40 }, { 96, 64 }, { 96, 64 }, { 176, 220 }, { 6, 10 }, { 6, 10 }, { 96, 64 }, { 96, 64 } };
		for (int i = 0; i < menu.length; i++)
			write(menu[i] + ".png", png(sizes[i][0], sizes[i][1], i == 3 ? 0x0D003A : 0x6070A0));
		write("splash2.png", png(176, 120, 0x30307A));
		write("lp__en", png(48, 24, 0x2050C0));
		write("lp__de", png(48, 24, 0xC0A020));
		write("lpok", png(16, 10, 0x20A040));

		Data lang = new Data();
		lang.writeShort(2);
		lang.writeUTF("en");
		lang.writeUTF("de");
		lang.writeUTF("portalURL");
		lang.writeUTF("http://localhost/games");
		write("lang", lang.bytes());

		write("text__en.txt", texts(new String[] { "More games wait for you at the portal. Press Go to visit it.",
				"More games", "Select", "Exit", "Back", "About", "Do you really want to quit?", "Go",
				"Platformer", "Battle and cards", "Game pack, version %. Two games in one." }));
		write("text__de.txt", texts(new String[] { "Weitere Spiele findest du im Portal. Mit Los geht es dorthin.",
				"Mehr Spiele", "Waehlen", "Ende", "Zurueck", "Info", "Willst du wirklich beenden?", "Los",
				"Plattformspiel", "Kampf und Karten", "Spielesammlung, Version %. Zwei Spiele in einem." }));

		Data font = new Data();
		font.writeShort(1);
		writeFont(font, new Font("SansSerif", Font.PLAIN, 11), Color.WHITE, "0123456789.,:;!?'\"-+()/%&*#=_@");
		write("font", font.bytes());
	}

	// one text file of the launcher: 8 labels, then 3 more
	static byte[] texts(String[] labels) throws IOException {
		Data out = new Data();
		out.writeShort(8);
		for (int i = 0; i < 11; i++) {
			if (i == 8)
				out.writeShort(3);
			out.writeUTF(labels[i]);
		}
		return out.bytes();
	}

	/**
	 * A one-font file of the BitmapFont layout: the glyph page as a single image block, empty
	 * diacritic tables, then the font's extra characters and its glyph table. Glyphs run A-Z, a-z,
	 * the extra characters, then ten empty accent records.
	 */
	static void writeFont(DataOutputStream out, Font awtFont, Color color, String extra) throws IOException {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + extra;
		byte[] glyphs = new byte[(chars.length() + 10) * 5];
		byte[] page = glyphPage(awtFont, color, chars, glyphs);
		out.writeByte(0);
		out.writeShort(page.length);
		out.write(page);
		writeFontTables(out, extra, glyphs, 1);
	}

	// what follows a font file's images: empty diacritic tables, then each font's extra
	// characters and glyph table
	static void writeFontTables(DataOutputStream out, String extra, byte[] glyphs, int fonts) throws IOException {
		out.writeUTF("");
		out.writeUTF("");
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		for (int i = 0; i < fonts; i++) {
			out.writeUTF(extra);
			out.writeShort(1);
			out.writeByte(1);
			out.writeShort(glyphs.length);
			out.write(glyphs);
		}
	}

	// draws the characters in rows of at most 250 pixels; each glyph record is x, y, w, h, 0
	static byte[] glyphPage(Font awtFont, Color color, String chars, byte[] glyphs) throws IOException {
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);
		int h = fm.getAscent() + fm.getDescent();
		int x = 0, y = 0;
		int[][] at = new int[chars.length()][];
		for (int i = 0; i < chars.length(); i++) {
			int w = fm.charWidth(chars.charAt(i));
			if (x + w > 250) {
				x = 0;
				y += h;
			}
			at[i] = new int[] { x, y, w };
			x += w;
		}
		BufferedImage img = new BufferedImage(250, y + h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(awtFont);
		g.setColor(color);
		for (int i = 0; i < chars.length(); i++) {
			g.drawString(String.valueOf(chars.charAt(i)), at[i][0], at[i][1] + fm.getAscent());
			glyphs[i * 5] = (byte) at[i][0];
			glyphs[i * 5 + 1] = (byte) at[i][1];
			glyphs[i * 5 + 2] = (byte) at[i][2];
			glyphs[i * 5 + 3] = (byte) h;
		}
		return encode(img);
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return encode(img);
	}

	static byte[] encode(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// a data stream into memory
	static class Data extends DataOutputStream {
		Data() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() throws IOException {
			flush();
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static void write(String name, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(DIR + name);
		out.write(content);
		out.close();
	}
}
