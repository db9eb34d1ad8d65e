package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The launcher's text drawing: one font of BitmapFont, word wrap and paging.
public final class TextRenderer
{
	private int font;
	public final void setFont(int font)
	{
		this.font = font;
		BitmapFont.load(getClass());
	}
	public final int getLineHeight()
	{
		return BitmapFont.getWidth(font);
	}
	public final int stringWidth(String s)
	{
		return BitmapFont.stringWidth(font, s);
	}
	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		BitmapFont.graphics = g;
		BitmapFont.drawString(font, s, x, y, anchor);
	}
	public final void release()
	{
		BitmapFont.releaseImage(font);
	}
	// the first '%' of the template takes the value
	public static final String format(String value, String template)
	{
		int idx = template.indexOf('%');
		if (idx < 0)
			return template;
		return new StringBuffer().append(template.substring(0, idx)).append(value).append(
				template.substring(idx + 1)).toString();
	}
	/**
	 * Wraps the text into pages[page][line]. Pages are drawn 10 pixels in from each side and 16
	 * pixels down, so the width and height given for the screen are narrowed by that much.
	 */
	public final String[][] wrapText(String text, int w, int h)
	{
		w -= 20;
		int linesPerPage = Math.max(1, (h - 16) / getLineHeight());
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= text.length())
		{
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
				end++;
			String word = text.substring(start, end);
			if (line.length() > 0 && stringWidth(line.toString() + ' ' + word) > w)
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			if (end >= text.length() || text.charAt(end) == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			start = end + 1;
		}
		String[][] pages = new String[(lines.size() + linesPerPage - 1) / linesPerPage][];
		for (int p = 0; p < pages.length; p++)
		{
			pages[p] = new String[Math.min(linesPerPage, lines.size() - p * linesPerPage)];
			for (int i = 0; i < pages[p].length; i++)
				pages[p][i] = (String) lines.elementAt(p * linesPerPage + i);
		}
		return pages;
	}
}
