/*
 * Draws and measures one item, with type choosing how content, or indices into DemoScreen.texts,
 * is rendered; paint draws with the top at y = spacing and getHeight and getWidth measure the same
 * type and content cases. When imageIndex is not -1, a caption is drawn first and the graphics
 * origin is shifted down by its line height for the rest of paint, then shifted back. The int
 * passed to paint is an anchor, while the field x is the horizontal position.
 */
package b;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{
  /**
   * Spacing is set before init, and reset runs last because type 5 needs content already stored.
   */
  public Widget(int type, int number, Object obj)
  {
    spacing = 3;
    init(type, number, obj);
    reset(type);
  }

  public Widget(int type, int number)
  {
    this(type, number, null);
  }

  public Widget(int type, int[] numbers, Object obj)
  {
    spacing = 3;
    // Passing -1 keeps init from building a one-element indices array, so the given array is the
    // one used.
    init(type, -1, obj);
    indices = numbers;
    reset(type);
  }

  private void init(int type, int number, Object obj)
  {
    this.type = type;
    // A negative number leaves indices null, which makes paint and getHeight skip the index-based
    // text branches.
    if (number >= 0)
    {
      indices = new int[1];
      indices[0] = number;
    }
    content = obj;
    // -1 means no caption; paint, getHeight and getWidth each test for it.
    imageIndex = -1;
  }

  /**
   * For type 5 the content must already be a Battle, which is marked enabled and active; every
   * type ends with xOffset at 0.
   */
  private void reset(int type)
  {
    switch (type)
    {
      case 5:
        ((Battle)content).markEnabled();
        ((Battle)content).active = true;
        xOffset = 0;
        return;
    }
    xOffset = 0;
  }

  public void paint(Graphics graphics, int x)
  {
    int advance = 0;
    if (imageIndex != -1)
    {
      advance = Battle.getFontHeight(0) + 3;
      if (DemoScreen.texts != null && DemoScreen.texts[imageIndex] != null)
        Battle.drawString(0, DemoScreen.texts[imageIndex], this.x, spacing, x);
      // Everything below draws relative to the shifted origin, so its y of spacing lands under the
      // caption.
      graphics.translate(0, advance);
    }
    if (content != null)
    {
      switch (type)
      {
        default:
          break;
        case 4:
          if (content instanceof byte[])
          {
            // A two-byte array is drawn as a whole image with the second byte as the last
            // argument; a longer one passes five bytes for a region, shifted left by indices[0]
            // when indices is set.
            if (((byte[])(byte[])content).length == 2)
            {
              GMIDlet.drawImageById(((byte[])(byte[])content)[0], 0, spacing, ((byte[])(byte[])content)[1]);
            }
            else
            {
              int adv = 0;
              if (indices != null)
                adv = indices[0];
              GMIDlet.drawRegionById(((byte[])(byte[])content)[0], -adv, spacing, ((byte[])(byte[])content)[1], ((byte[])(byte[])content)[2], ((byte[])(byte[])content)[3], ((byte[])(byte[])content)[4]);
            }
          }
          else
          {
            if (content instanceof Image)
              GMIDlet.drawImage((Image)content, 0, spacing, x);
          }
          break;
        case 5:
          ((Battle)content).drawFrame(0, spacing);
          break;
        case 1:
          // Each string takes its font height plus 3, so with a font height of 10 three lines
          // start at y 3, 16 and 29.
          int yOffset = spacing;
          int lineHeight = Battle.getFontHeight(xOffset) + 3;
          for (int i = 0; i < ((String[])content).length; i++)
          {
            Battle.drawString(xOffset, ((String[])content)[i], this.x, yOffset, x);
            yOffset += lineHeight;
          }
          break;
        case 2:
          Battle.drawString(xOffset, (String)content, this.x, spacing, x);
          break;
        case 6:
          // The first string is left-anchored at x and the second right-anchored at x + index, so
          // index acts as the row width here.
          String[] text = (String[])content;
          Battle.drawString(xOffset, text[0], this.x, spacing, Graphics.TOP | Graphics.LEFT);
          Battle.drawString(xOffset, text[1], this.x + index, spacing, Graphics.TOP | Graphics.RIGHT);
          break;
        case 0:
          int tx = this.x;
          // Content kinds are tried in order; String[] and Widget[] pick the element at index, and
          // nested widgets are painted with this widget's anchor.
          if ((content instanceof String))
          {
            Battle.drawString(xOffset, (String)content, tx, spacing, x);
          }
          else if ((content instanceof String[]))
          {
            Battle.drawString(xOffset, ((String[])content)[index], tx, spacing, x);
          }
          else if ((content instanceof Widget))
            ((Widget)content).paint(graphics, x);
          else if ((content instanceof Image))
            GMIDlet.drawImage((Image)content, 0, spacing, x);
          else if ((content instanceof Widget[]))
            ((Widget[])(Widget[])content)[index].paint(graphics, x);
          break;
        case 11:
          // The value in content[0] is drawn as a 70 by 5 bar, which is why getHeight adds 5 for
          // type 11.
          int val = ((int[])(int[])content)[0];
          Unit.drawBar(0, spacing, 70, 5, val, 100, 100);
          break;
      }
    }
    // Index text is drawn in addition to any content, at the same y for types 0 and 2.
    if (indices != null)
    {
      switch (type)
      {
        default:
          break;
        case 2:
          Battle.drawString(xOffset, DemoScreen.texts[indices[0]], this.x, spacing, x);
          break;
        case 0:
          // With more than one index and index in range, the text at indices[index] is shown,
          // otherwise the first; getWidth makes the same choice.
          if (indices.length > 1 && index < indices.length)
          {
            if (DemoScreen.texts != null)
              Battle.drawString(xOffset, DemoScreen.texts[indices[index]], this.x, spacing, x);
          }
          else
          {
            Battle.drawString(xOffset, DemoScreen.texts[indices[0]], this.x, spacing, x);
          }
          break;
        case 1:
          int offset = 0;
          int lineHeight = Battle.getFontHeight(xOffset) + 3;
          // The type 1 branch draws one line per index, matching the indices height in getHeight.
          for (int i = 0; i < indices.length; i++)
          {
            Battle.drawString(xOffset, DemoScreen.texts[indices[i]], this.x, spacing + offset, x);
            offset += lineHeight;
          }
          break;
      }
    }
    // Undoes the caption shift so the caller's origin is restored.
    if (imageIndex != -1)
      graphics.translate(0, -advance);
  }

  public boolean isFocusable()
  {
    return (type == 10) || (type == 7) || (type == 0) || (type == 1);
  }

  public int getHeight()
  {
    // Example: a type 1 widget with three strings, a caption and font height 10 gives 13 + 3 * 13
    // + 3 = 55.
    int height = 0;
    if (this.imageIndex != -1)
      height = Battle.getFontHeight(0) + 3;
    if (this.content != null)
    {
      switch (this.type)
      {
        default:
          break;
        case 0:
        case 2:
        case 6:
          // An Image in types 0, 2 or 6 returns its height alone, without caption height or
          // spacing.
          if ((this.content instanceof Image))
            return ((Image)this.content).getHeight();
          if ((this.content instanceof Widget))
            height += ((Widget)this.content).getHeight();
          else if ((this.content instanceof Widget[]))
            height += ((Widget[])(Widget[])this.content)[this.index].getHeight();
          else
            height += Battle.getFontHeight(this.xOffset);
          break;
        case 1:
          height += ((String[])this.content).length * (Battle.getFontHeight(this.xOffset) + 3);
          break;
        case 4:
          if ((this.content instanceof byte[]))
          {
            if (((byte[])(byte[])this.content).length == 2)
              height += GMIDlet.getImageHeight(((byte[])(byte[])this.content)[0]);
            else
              height += GMIDlet.getImageHeight(((byte[])(byte[])this.content)[0]) / ((byte[])(byte[])this.content)[2];
          }
          else
          {
            if ((this.content instanceof Image))
              height += ((Image)this.content).getHeight();
          }
          break;
        case 5:
          height += ((Battle)this.content).getFrameHeight() + ((Battle)this.content).getFrameWidth();
          break;
        case 7:
          {
            DemoScreen current = DemoScreen.instance;
            height += DemoScreen.getPadding(this);
            break;
          }
        case 11:
          height += 5;
          break;
      }
    }
    else if (this.indices != null)
    {
      // Indices are measured only when content is null; type 1 takes one line of font height plus
      // 3 per index, types 0 and 2 one font height.
      switch (this.type)
      {
        default:
          break;
        case 1:
          height += this.indices.length * (Battle.getFontHeight(this.xOffset) + 3);
          break;
        case 0:
        case 2:
          height += Battle.getFontHeight(this.xOffset);
          break;
      }
    }
    // spacing is added once at the end, matching the top gap paint leaves.
    return height + spacing;
  }

  public int getWidth()
  {
    int width = 0;
    switch (this.type)
    {
      default:
        break;
      case 0:
      case 2:
        // When content is set its width is used, and the break here keeps the indices branch from
        // running.
        if (this.content != null)
        {
          if ((this.content instanceof String))
            width = Battle.stringWidth(this.xOffset, (String)this.content);
          else if ((this.content instanceof String[]))
            width = Battle.stringWidth(this.xOffset, ((String[])this.content)[this.index]);
          else if ((this.content instanceof Widget))
            width = ((Widget)this.content).getWidth();
          else if ((this.content instanceof Widget[]))
            width = ((Widget[])(Widget[])this.content)[this.index].getWidth();
          else if ((this.content instanceof Image))
            width = ((Image)this.content).getWidth();
          break;
        }
        if (this.indices == null)
          break;
        if ((this.indices.length > 1) && (this.index < this.indices.length))
        {
          width = Battle.stringWidth(this.xOffset, DemoScreen.texts[this.indices[this.index]]);
        }
        else
        {
          width = Battle.stringWidth(this.xOffset, DemoScreen.texts[this.indices[0]]);
        }
        break;
      case 1:
        if (this.content != null)
          for (int i = 0; i < ((String[])this.content).length; i++)
            width = Math.max(width, Battle.stringWidth(this.xOffset, ((String[])this.content)[i]));
        break;
      case 4:
        if (this.content != null)
        {
          int txtWidth = 0;
          byte[] icon = null;
          // Content that is not a byte array is read as an array holding a String label and an
          // icon byte array, and the label width is added to the icon width.
          if ((this.content instanceof byte[]))
          {
            icon = (byte[])(byte[])this.content;
          }
          else
          {
            txtWidth = Battle.stringWidth(this.xOffset, (String)((Object[])(Object[])this.content)[0]);
            icon = (byte[])((Object[])(Object[])this.content)[1];
          }
          // A two-byte icon counts its full image width; longer ones divide by icon[1], so a
          // 60-pixel image with icon[1] of 3 gives 20.
          if (icon.length == 2)
            width = txtWidth + GMIDlet.getImageWidth(icon[0]);
          else
            width = txtWidth + GMIDlet.getImageWidth(icon[0]) / icon[1];
        }
        break;
    }
    if (this.imageIndex != -1)
      width = Math.max(width, Battle.stringWidth(0, DemoScreen.texts[this.imageIndex]));
    return width;
  }
  
  /**
   * Top gap in pixels, used as the y of every drawn part and added once by getHeight.
   */
  public int spacing;
  public int x;
  public int type;
  public Object content;
  /**
   * Selects the element for String[], Widget[] and multi-index content; type 6 uses it as the
   * offset of the right-anchored text.
   */
  public int index;
  public int[] indices;
  public int imageIndex;
  public int xOffset;
  public boolean selected;
  public int style;
}
