/*
 * Holds one displayable item whose numeric type decides how its content is read: plain or indexed
 * text, multi-line text, a two-column row, a progress bar, an image or image tile, a nested
 * Element, or an embedded Form. Text comes either from content directly or through ids that index
 * the shared MainCanvas.texts table, and an optional label is drawn above it through extraIndex.
 * paint draws at the element's y, then translates the Graphics down by the element's height so the
 * next element draws below it. getHeight2 and getWidth follow the same type and content branches
 * as paint.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Element
{

	/**
	 * Selects the branch used by paint, getHeight2, getWidth and applyStyle, and decides
	 * isSelectable.
	 */
	public int type;
	public Object content;
	/**
	 * Indexes into MainCanvas.texts, used when content is null; for type 4 with tile content,
	 * ids[0] is instead a horizontal offset.
	 */
	public int[] ids;
	/**
	 * Picks the entry shown from a String[], an Element[] or the ids array; for type 9 it is the x
	 * position of the second string.
	 */
	public int index;
	public int fontIndex;
	/**
	 * Index of a label in MainCanvas.texts drawn above the content; -1 means no label, and a label
	 * adds font height 0 minus one to the height.
	 */
	public int extraIndex;	
	
	public int altIndex = -1;
	
	/**
	 * Vertical draw position relative to the current Graphics translation.
	 */
	public int y;
	public int size;
	
	public Form form;	
	
	public Element(int type, int[] ids, Object content)
	{
		this.type = type;
		this.ids = ids;
		this.content = content;
		extraIndex = -1;
		// Content is assigned before this call because type 6 reads it as a Form.
		applyStyle(type);
	}
	
	public Element(int type, int id, Object content)
	{
		this.type = type;
		if (id >= 0)
		{
			ids = new int[] { (int) id };
		}
		this.content = content;
		extraIndex = -1;
		applyStyle(type);
	}
	
	public Element(int type, int id)
	{
		this.type = type;
		if (id >= 0)
		{
			ids = new int[] { (int) id };
		}		
		extraIndex = -1;
		applyStyle(type);
	}	
	
	/**
	 * Sets fontIndex to 0 on every path; for type 6 it also lays out the embedded Form and marks
	 * it embedded.
	 */
	private void applyStyle(int style)
	{
		switch (style)
		{
		case 0:
			fontIndex = 0;
			return;
		case 6:
			{
				((Form) content).layout();
				((Form) content).embedded = true;
			}
			break;
		}
		fontIndex = 0;
	}	
	
	/**
	 * After drawing, the net translation is y plus getHeight2(), so callers can paint a list in
	 * sequence. Example: label font height 12 gives n = 11; a type 1 string in a 12-pixel font
	 * gives height 23; the translations are 11 then y + 23 - 11, a total of y + 23.
	 */
	public void paint(Graphics param0, int param1)
	{
		int n = 0;
		if (extraIndex != -1)
		{
			n = Form.getFontHeight(0) - 1;
			final String[] texts = MainCanvas.texts;
			if (texts != null && MainCanvas.texts[this.extraIndex] != null)
			{
				Form.drawString(0, MainCanvas.texts[this.extraIndex], 0, y, param1);
			}
			// Shifts the content below the label; the final translate subtracts n so it is not
			// counted twice.
			param0.translate(0, n);
		}
		if (content != null)
		{
			switch (type)
			{
			case 0:
				if (content instanceof String)
				{
					Form.drawString(fontIndex, (String) content, 0, y, param1);
					break;
				}
				if (content instanceof String[])
				{
					Form.drawString(fontIndex, ((String[]) content)[index], 0, y, param1);
					break;
				}
				if (content instanceof Element)
				{
					((Element) content).paint(param0, param1);
					break;
				}
				if (content instanceof Image)
				{
					GMIDlet.drawImage((Image) content, 0, y, param1);
					break;
				}
				if (content instanceof Element[])
				{
					((Element[]) content)[index].paint(param0, param1);
				}
				break;
			case 1:
				Form.drawString(fontIndex, (String) content, 0, y, param1);
				break;
			// Each line advances by the font height minus one, the same step getHeight2 uses for
			// type 8.
			case 8:
				{
					final String[] array = (String[])content;
					int b = y;
					final int n2 = Form.getFontHeight(fontIndex) - 1;
					for (int i = 0; i < array.length; ++i)
					{
						Form.drawString(fontIndex, array[i], 0, b, param1);
						b += n2;
					}
				}
				break;
			case 9:
				{
					final String[] array2 = (String[])content;
					Form.drawString( fontIndex, array2[0], 0, y, 20 );
					Form.drawString( fontIndex, array2[1], 0 + index, y, 24 );
				}
				break;
			// Byte content holds value, width, height and an optional step, and the bar is centred
			// on x = 0. With three bytes it fills width * min(value,100) / 100. Otherwise a
			// quarter-width block moves across. Example: width 100, value 40 gives a block of 25
			// at (75 * 40 / 100) - 50 = -20, and value then becomes (40 + step) % 101.
			case 5:
				{
					param0.setColor(14737632);
					int b3;
					final byte b2 = ((byte[])content)[0];
					if ( ( (byte[])content).length == 3)
					{
						param0.fillRect(-(((byte[])content)[1] >> 1), y, ((byte[])content)[1] * Math.min(b2, 100) / 100, ((byte[])content)[2]);
					}
					else
					{
						b3 = ((byte[])(byte[])content)[1] >> 2;
						param0.fillRect((((byte[])(byte[])content)[1] - b3) * b2 / 100 - (((byte[])(byte[])content)[1] >> 1), y, b3, ((byte[])(byte[])content)[2]);
						b3 = b2 + ((byte[])(byte[])content)[3];
						((byte[])(byte[])content)[0] = (byte)(b3 % 101);
					}
					param0.setColor(16770816);
					param0.drawRect(-(((byte[])(byte[])content)[1] >> 1), y, ((byte[])(byte[])content)[1], ((byte[])(byte[])content)[2]);
				}
				break;
			case 4:
				{
					if (content instanceof byte[])
					{
						if (((byte[]) content).length == 2)
						{
							GMIDlet.drawImageAt((int) ((byte[]) (byte[]) content)[0], 0, y, ((byte[]) (byte[]) content)[1]);
							break;
						}
						// With more than two bytes the content describes a tile, and ids[0], when
						// present, shifts it left by that many pixels.
						int offset = 0;
						if (ids != null)
						{
							offset = ids[0];
						}
						GMIDlet.drawRegion(((byte[])(byte[])content)[0], -offset, y, ((byte[]) (byte[]) content)[1], ((byte[]) (byte[]) content)[2], ((byte[]) (byte[]) content)[3], ((byte[]) (byte[]) content)[4]);
					}
					else
					{
						if (content instanceof Image)
						{
							GMIDlet.drawImage((Image) content, 0, y, param1);
							break;
						}						
					}
				}				
				break;
			case 6:
				((Form) content).paint(0, y);
				break;
			}
			// Nested elements have already painted and translated, so falling through would draw
			// ids text and translate a second time.
			if (type == 0 && (content instanceof Element || content instanceof Element[]))
			{
				return;
			}
		}
		if (ids != null)
		{
			switch (type)
			{
			case 0:
				// A single id, or an index past the end, falls back to ids[0].
				if (ids.length <= 1 || index >= ids.length)
				{
					Form.drawString(fontIndex, MainCanvas.texts[ids[0]], 0, y, param1);
				}
				else if (MainCanvas.texts != null)
				{
					Form.drawString(fontIndex, MainCanvas.texts[ids[index]], 0, y, param1);
				}
				break;
			case 1:
				Form.drawString(fontIndex, MainCanvas.texts[ids[0]], 0, y, param1);
				break;			
			case 8:
				{
					int j = 0;
					final int n3 = Form.getFontHeight(fontIndex) - 1;
					final String[] array = MainCanvas.texts;
					for (int k = 0; k < ids.length; ++k)
					{
						Form.drawString(fontIndex, array[ids[k]], 0, y + j, param1);
						j += n3;
					}
				}
				break;	
			}
		}
		param0.translate(0, y + getHeight2() - n);
	}	
	
	/**
	 * Types 0, 3 and 8 are selectable; every other type is not.
	 */
	public boolean isSelectable()
	{
		if ( type == 3 || type == 0 || type == 8 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the height paint advances by, including the label allowance n when extraIndex is
	 * set.
	 */
	public int getHeight2()
	{
		int n = 0;
		if (extraIndex != -1)
		{
			n = Form.getFontHeight(0) - 1;
		}
		if (content != null)
		{
			switch (type)
			{
			// Type 0 content that is not an Element, Element[] or Image falls through into case 1
			// and gets one font height.
			case 0:
				if (content instanceof Element)
				{
					return n + ((Element)content).getHeight2();
				}
				if (content instanceof Element[])
				{
					return n + ((Element[])(Element[])content)[index].getHeight2();
				}
				if (content instanceof Image)
				{
					return n + ( (Image)content).getHeight();
				}
			case 1:
				if (content instanceof Element)
				{
					return n + ((Element)content).getHeight2();
				}
				if (content instanceof Element[])
				{
					return n + ((Element[])(Element[])content)[index].getHeight2();
				}
				return n + Form.getFontHeight(fontIndex);
			case 8:
				// Matches the type 8 paint step: three lines in a 12-pixel font give 3 * 11 = 33.
				return n + ((String[]) content).length * (Form.getFontHeight(fontIndex) - 1);
			case 9:
				if (content instanceof Element)
				{
					return n + ((Element) content).getHeight2();
				}
				if (content instanceof Element[])
				{
					return n + ((Element[])(Element[])content)[index].getHeight2();
				}
				return n + Form.getFontHeight(fontIndex);
			case 5:
				return n + ((byte[])(byte[])content)[2];
			case 6:
				// An embedded Form counts its content height plus its padding.
				return n + ((Form) content).getContentHeight() + ((Form) content).getPaddingHeight();
			case 4:
				if (content instanceof byte[])
				{
					if (((byte[]) (byte[]) content).length == 2)
					{
						return n + GMIDlet.getImageHeight(((byte[])(byte[])content)[0]);
					}
					// For a tile descriptor, the image height is divided by byte 2, giving the
					// height of one row of tiles.
					return n + GMIDlet.getImageHeight(((byte[])(byte[])content)[0]) / ((byte[])(byte[])content)[2];
				}				
				if (content instanceof Image)
				{
					return n + ( (Image)content ).getHeight();
				}
				return n + ((byte[])(byte[])content)[2];	
			}
		}
		else 
		{
			if (ids != null)
			{
				switch (type)
				{
				case 0:
					return n + Form.getFontHeight(fontIndex);
				case 1:
					return n + Form.getFontHeight(fontIndex);
				case 8:
					return n + ids.length * (Form.getFontHeight(fontIndex) - 1);
				}
			}
		}
		return n;
	}
	
	/**
	 * Returns the widest part drawn: the content width, raised to the label width when extraIndex
	 * is set. Types not handled below give 0 before the label check.
	 */
	public int getWidth()
	{
		int n = 0;
		switch (type)
		{
		case 0:
		case 1:
			if (content != null)
			{
				if (content instanceof String)
				{
					n = Form.getStringWidth(fontIndex, (String)content);
				}
				else
				{
					if (content instanceof String[])
					{
						n = Form.getStringWidth(fontIndex, ((String[])(String[])content)[index]);
					}
					else
					{
						if (content instanceof Element)
						{
							n = ((Element)content).getWidth();
						}
						else
						{
							if (content instanceof Element[])
							{
								n = ((Element[])(Element[])content)[index].getWidth();
							}							
						}
					}
				}
			}
			else
			{
				if (ids != null)
				{
					if (ids.length <= 1 || index >= ids.length)
					{
						n = Form.getStringWidth(fontIndex, MainCanvas.texts[ids[0]]);
					}
					else
					{
						n = Form.getStringWidth(fontIndex, MainCanvas.texts[ids[index]]);
					}
				}
			}
			break;
		case 4:
			if (content instanceof Image)
			{
				n = ((Image) content).getWidth();
			}
			else if (content != null)
			{
				int n3 = 0;
				byte[] array;
				if (content instanceof byte[])
				{
					array = (byte[])(byte[])content;
				}
				else
				{
					// Object[] content is a text caption followed by an image descriptor, and the
					// caption width is added to the image width.
					n3 += Form.getStringWidth(fontIndex, (String)(Object)((Object[])(Object[])content)[0]);
					array = (byte[])(byte[])((Object[])(Object[])content)[1];
				}
				if (array.length == 2)
				{
					n = n3 + GMIDlet.getImageWidth(array[0]);
				}
				else
				{
					n = n3 + GMIDlet.getImageWidth(array[0]) / array[1];
				}
			}
			break;
		case 5:
			n = ((byte[])(byte[])content)[1];
			break;
		case 8:
			if (content != null)
			{
				final String[] array2 = (String[])(String[])content;
				for (int i = 0; i < array2.length; ++i)
				{
					n = Math.max(n, Form.getStringWidth(fontIndex, array2[i]));
				}
				break;
			}
			break;
		}
		// The label sits on its own line, so it widens the element only when it is wider than the
		// content.
		if (extraIndex != -1)
		{
			n = Math.max(n, Form.getStringWidth(0, MainCanvas.texts[extraIndex]));
		}
		return n;
	}
	
	public void setIndex(int n)
	{
		index = n;
	}
}
