/*
 * One element of a vertically stacked panel, drawn with MIDP Graphics. Its type code picks how
 * draw renders either the object in content or the texts that resourceIds index in
 * MainCanvas.texts, and getHeight mirrors each branch to measure it. draw leaves the Graphics
 * origin translated down by the item's full height, so a caller can draw items one after another
 * without tracking y itself. screen must be set before draw or getHeight when a caption is used,
 * and before drawing a type 6 item.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutItem {

	public int xPos;
	/**
	 * Vertical offset of the body inside the item, starting at 2, and included in the distance
	 * draw translates afterwards.
	 */
	public int yPos;
	public int type;
	public boolean visible;
	/**
	 * Owning panel: its state is the font for the caption, and its animated flag decides whether a
	 * type 6 sprite advances.
	 */
	public ItemPanel screen;
	public Object content;
	/**
	 * Indices into MainCanvas.texts, used only when the matching type branch finds no content to
	 * draw.
	 */
	public int[] resourceIds;
	/**
	 * Index into MainCanvas.texts of a caption line drawn above the body; -1 means no caption.
	 */
	public int imageIndex;
	public int fontId;
	public int selectedIndex;
	public int spacing;
	/**
	 * Chooses the element of an array content or of resourceIds for type 0, and is the x offset of
	 * the second string for type 9.
	 */
	public int index;

	public LayoutItem(int type, int[] resourceIds, Object content) {
		this.yPos = 2;
		this.resourceIds = null;
		this.type = type;
		this.resourceIds = resourceIds;
		this.content = content;
		this.imageIndex = -1;
		this.selectedIndex = -1;
		applyType(type);
	}

	/**
	 * A negative resourceId leaves resourceIds null, so the item has no fallback text.
	 */
	public LayoutItem(int type, int resourceId, Object content) {
		this.yPos = 2;
		this.resourceIds = null;
		this.type = type;
		if (resourceId >= 0) {
			this.resourceIds = new int[1];
			this.resourceIds[0] = resourceId;
		}
		this.content = content;
		this.imageIndex = -1;
		this.selectedIndex = -1;
		applyType(type);
	}

	public LayoutItem(int type, int resourceId) {
		this.yPos = 2;
		this.resourceIds = null;
		this.type = type;
		if (resourceId >= 0) {
			this.resourceIds = new int[1];
			this.resourceIds[0] = resourceId;
		}
		this.content = null;
		this.imageIndex = -1;
		this.selectedIndex = -1;
		applyType(type);
	}

	/**
	 * fontId ends as 0 for every type; type 6 also needs a Sprite already in content, which it
	 * marks ready and active.
	 */
	private void applyType(int type) {
		switch (type) {
		case 6:
			((Sprite) content).setReady();
			((Sprite) content).active = true;
			fontId = 0;
			return;
		case 0:
			fontId = 0;
			return;
		default:
			fontId = 0;
			return;
		}
	}

	public final void draw(Graphics g, int anchor) {
		int heightOffset;
		heightOffset = 0;
		// The caption takes one glyph line plus 2 pixels. The origin moves past it, so the body
		// draws below it.
		if (imageIndex != -1) {
			heightOffset = BitmapFont.getGlyphHeight(screen.state) + 2;
			if (MainCanvas.texts != null
					&& MainCanvas.texts[imageIndex] != null)
				BitmapFont.drawString(screen.state,
						MainCanvas.texts[imageIndex], 0, yPos, anchor);
			g.translate(0, heightOffset);
		}
		if (content != null) {
			switch (type) {
			// Type 0 dispatches on the runtime class of content: a string, one entry of a string
			// array, a nested item, an image, or one entry of an item array.
			case 0: {
				int xPos;
				xPos = this.xPos;
				if (content instanceof String) {
					BitmapFont.drawString(fontId, (String) content, xPos,
							yPos, anchor);
					break;
				}
				if (content instanceof String[]) {
					BitmapFont.drawString(fontId, ((String[]) content)[index],
							xPos, yPos, anchor);
					break;
				}
				if (content instanceof LayoutItem) {
					((LayoutItem) content).draw(g, anchor);
					break;
				}
				if (content instanceof Image) {
					GMIDlet.drawImage((Image) content, 0, yPos, anchor);
					break;
				}
				if (content instanceof LayoutItem[]) {
					((LayoutItem[]) (LayoutItem[]) content)[index].draw(g, anchor);
					break;
				}
				break;
			}
			case 1:
				BitmapFont.drawString(fontId, (String) content, xPos, yPos, anchor);
				break;
			// Progress bar from bytes [pos, width, height(, step)], centred on x 0. With three
			// bytes it is determinate: for width 80 and pos 50 it fills (-40, yPos, 40, height),
			// and pos is capped at 100.
			case 5:
				g.setColor(14737632);
				byte pos;
				pos = ((byte[]) (byte[]) content)[0];
				if (((byte[]) (byte[]) content).length == 3) {
					int fillWidth;
					fillWidth = ((byte[]) (byte[]) content)[1];
					g.fillRect(-(fillWidth >> 1), yPos, fillWidth
							* Math.min(pos, 100) / 100,
							((byte[]) (byte[]) content)[2]);
				} else {
					// Otherwise a quarter-width block slides across the bar. For width 80 and pos
					// 50 it starts at 60*50/100-40 = -10 and is 20 wide, and pos then advances by
					// the step byte, wrapping within 0..100.
					int widthTemp;
					widthTemp = ((byte[]) (byte[]) content)[1];
					g.fillRect((((byte[]) (byte[]) content)[1] - (widthTemp >> 2))
							* pos / 100 - (((byte[]) (byte[]) content)[1] >> 1),
							yPos, widthTemp >> 2,
							((byte[]) (byte[]) content)[2]);
					((byte[]) (byte[]) content)[0] = (byte) ((pos + ((byte[]) (byte[]) content)[3]) % 101);
				}
				g.setColor(16770816);
				g.drawRect(-(((byte[]) (byte[]) content)[1] >> 1), yPos,
						((byte[]) (byte[]) content)[1],
						((byte[]) (byte[]) content)[2]);
				break;
			case 8:
				int yTemp;
				yTemp = yPos;
				int height;
				height = BitmapFont.getGlyphHeight(fontId) + 2;
				for (int i = 0; i < ((String[]) content).length; i++) {
					BitmapFont.drawString(fontId,
							((String[]) content)[i], xPos, yTemp,
							anchor);
					yTemp += height;
				}
				break;
			case 9:
				String[] names;
				names = (String[]) content;
				BitmapFont
						.drawString(fontId, names[0], xPos, yPos, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawString(fontId, names[1], xPos + index,
						yPos, 24);
				break;
			// The sprite steps only while the panel is animated, but it is painted every time.
			case 6:
				if (screen.animated)
					((Sprite) content).update();
				((Sprite) content).paint(0, yPos);
				break;
			case 4:
				// A two-byte array draws an image slot. A longer one draws a frame from five
				// bytes, placed at minus the first resource id.
				if (!(content instanceof byte[])) {
					if (content instanceof Image)
						GMIDlet.drawImage((Image) content, 0, yPos, anchor);
				} else if (((byte[]) (byte[]) content).length == 2)
					GMIDlet.drawImageSlot(((byte[]) (byte[]) content)[0], 0, yPos,
							((byte[]) (byte[]) content)[1]);
				else {
					int id;
					id = 0;
					if (resourceIds != null)
						id = resourceIds[0];
					GMIDlet.drawFrame(
							((byte[]) (byte[]) content)[0],
							-id,
							yPos,
							((byte[]) (byte[]) content)[1],
							((byte[]) (byte[]) content)[2],
							((byte[]) (byte[]) content)[3],
							((byte[]) (byte[]) content)[4]);
				}
				break;
			}
			// A nested item has already drawn itself and moved the origin by its own height, so
			// translating again here would double the gap.
			if ((type == 0) && (content instanceof LayoutItem || content instanceof LayoutItem[]))
				return;
		}
		if (resourceIds != null)
			switch (type) {
			case 0:
				// Several ids with an in-range index pick that id's text. A single id always uses
				// the first, and an out-of-range index draws nothing.
				if (resourceIds.length > 1 && index < resourceIds.length) {
					if (MainCanvas.texts != null) {
						BitmapFont.drawString(fontId,
								MainCanvas.texts[resourceIds[index]], xPos,
								yPos, anchor);
						break;
					}
				} else {
					BitmapFont.drawString(fontId,
							MainCanvas.texts[resourceIds[0]], xPos, yPos, anchor);
					break;
				}
				break;
			case 1:
				BitmapFont.drawString(fontId, MainCanvas.texts[resourceIds[0]],
						xPos, yPos, anchor);
				break;
			case 8:
				int offset;
				offset = 0;
				int heightValue;
				heightValue = BitmapFont.getGlyphHeight(fontId) + 2;
				// Without content, one text per id is drawn; content, when set, was drawn above.
				for (int i = 0; content == null && i < resourceIds.length; i++) {
					BitmapFont.drawString(fontId,
							MainCanvas.texts[resourceIds[i]], xPos, yPos
									+ offset, anchor);
					offset += heightValue;
				}
				break;
			}
		// getHeight includes the caption offset, so together with the earlier translate the origin
		// moves by caption + yPos + body. For a 10 pixel font with a caption and one text line,
		// that is 12 + 2 + 10 = 24.
		g.translate(0, yPos + getHeight() - heightOffset);
	}

	public final boolean isInline() {
		if (type == 3 || type == 0 || type == 8)
			return true;
		return false;
	}

	/**
	 * Follows the same branches as draw. Image content returns only the image height, without the
	 * caption offset, and types with no case give just the caption offset.
	 */
	public final int getHeight() {
		int heightOffset;
		heightOffset = 0;
		if (imageIndex != -1)
			heightOffset = BitmapFont.getGlyphHeight(screen.state) + 2;
		if (content != null) {
			switch (type) {
			case 0:
				if (content instanceof LayoutItem)
					return heightOffset
							+ ((LayoutItem) content).getHeight();
				if (content instanceof LayoutItem[])
					return heightOffset
							+ ((LayoutItem[]) (LayoutItem[]) content)[index]
									.getHeight();
				if (content instanceof Image)
					return ((Image) content).getHeight();
				return heightOffset
						+ BitmapFont.getGlyphHeight(fontId);
			case 1:
			case 9:
				if (content instanceof LayoutItem)
					return heightOffset
							+ ((LayoutItem) content).getHeight();
				if (content instanceof LayoutItem[])
					return heightOffset
							+ ((LayoutItem[]) (LayoutItem[]) content)[index]
									.getHeight();
				return heightOffset
						+ BitmapFont.getGlyphHeight(fontId);
			case 4:
				if (content instanceof byte[]) {
					if (((byte[]) (byte[]) content).length == 2)
						return heightOffset
								+ GMIDlet
										.getImageHeight(((byte[]) (byte[]) content)[0]);
					// A frame strip's height is divided by its third byte, the same value draw
					// passes to drawFrame.
					return heightOffset
							+ GMIDlet
									.getImageHeight(((byte[]) (byte[]) content)[0])
							/ ((byte[]) (byte[]) content)[2];
				}
				if (content instanceof Image)
					return ((Image) content).getHeight();
				return heightOffset
						+ ((byte[]) (byte[]) content)[2];
			case 5:
				return heightOffset
						+ ((byte[]) (byte[]) content)[2];
			case 8:
				return heightOffset
						+ ((String[]) content).length
						* (BitmapFont
								.getGlyphHeight(fontId) + 2);
			case 6:
				return heightOffset
						+ ((Sprite) content).getTopBound()
						+ ((Sprite) content).getBottomBound();
			}
		}
		if (resourceIds != null)
			switch (type) {
			case 1:
				return heightOffset
						+ BitmapFont
								.getGlyphHeight(fontId);
			case 0:
				return heightOffset
						+ BitmapFont
								.getGlyphHeight(fontId);
			case 8:
				return heightOffset
						+ resourceIds.length
						* (BitmapFont
								.getGlyphHeight(fontId) + 2);
			}
		return heightOffset;
	}
}
