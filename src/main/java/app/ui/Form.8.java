/*
 * Holds a tile map read from a stream and uses it both to draw the visible part of the map and to
 * move other Form objects against per-tile flags. loadLevel fills the row offsets, the packed row
 * bytes, the tile-to-image table, the tile flags and the packed trigger objects. setViewport must
 * then size the camera window before drawView runs. Every map query goes through checkFlags, which
 * finds the tile via collideBodies and ORs its flag byte into the static collisionBits, so probes
 * reset collisionBits first and read it afterwards. Movers keep pixel positions (posX, posY) and
 * fixed-point copies shifted left by 8 (fixedX, fixedY), and most move methods return bits: 1
 * above, 2 below, 4 left, 8 right, 16 a tile with flag bit 4.
 */
package app.ui;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Form implements PlayerListener, Runnable {
	public static long length = 0;
	/**
	 * OR of every flag byte checkFlags has read since a caller last set it to 0; callers test bit
	 * 4 here to learn whether any tile they touched carried it.
	 */
	public static int collisionBits = 0;
	public static MainCanvas canvas;
	public static int globalX;
	public static int globalY;
	public static int globalZ;
	public int delay;
	public int fadeLevel;
	public int cameraStep;
	public int frameBase;
	public int size;
	public int actionState;

	public Element element;
	/**
	 * Per map row, the index in buffer where that row's four header bytes start.
	 */
	public short[] currentData;
	public byte[] buffer;
	/**
	 * Indexed by tile number: the top two bits choose the draw transform and the low bits are
	 * matched against masks such as 1, 4, 33, 37 and 55.
	 */
	public byte[] tileFlags;
	public byte[] objectParams;
	public int[] tileIndexTable;
	/**
	 * One packed int per trigger object: bits 0-8 column, 9-17 row, 18-24 type, 25 keep flag,
	 * 29-30 filter; -1 marks a consumed object.
	 */
	public int[] objectData;
	public int anchor;
	public int mapHeight;
	public int posY;
	public int minX;
	public int cameraLimitY;
	public int posX;
	public int maxY;
	public int linkIndex;
	public int frameSize;
	public static int tileSize;
	public int cameraTileX;
	public int lastTileY;
	public int lastTileX;
	public int pickupFlag;
	public int currentFrame;
	public int viewHeight;
	public int boundsX;
	public int targetY;
	public int viewWidth;
	/**
	 * On the map instance this is the last row decoded by collideBodies; on moving Forms it is the
	 * x position shifted left by 8.
	 */
	public int fixedX;
	public int fixedY;
	public short collisionState;
	public int halfWidth2;
	public int halfHeight;
	public static int ignoredType;
	public static int tileShift;
	public byte formatVersion;
	public byte mode;
	public int velX, velY;
	public int gravity;
	public boolean bufferedView;
	public static int globalCount;
	public static char[] chars;
	public static byte[] bytes;
	public static char[][] charTable;
	public static byte[][] byteTable;
	public static boolean[] flags;
	public Image tileImage;
	public Image bufferImage;
	public Vector items;
	public Graphics graphics;
	public static int spawnOffset;

	public void drawView(int x, int y) {
		if (bufferedView) {
			// The buffer wraps around, so it is drawn in up to four pieces
			int offX = x - (cameraTileX << tileShift);
			int offY = y - (maxY << tileShift);
			x = Math.min(viewWidth, ((cameraStep - boundsX) << tileShift) - offX);
			y = Math.min(viewHeight, ((frameBase - targetY) << tileShift) - offY);
			int restWidth = viewWidth - x;
			int restHeight = viewHeight - y;
			if (x > 0 && y > 0) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT; each of the four pieces is clipped so
				// only its quarter of the screen is touched.
				GMIDlet.graphics.setClip(0, 0, x, y);
				GMIDlet.graphics.drawImage(bufferImage, -(offX + (boundsX << tileShift)),
						-(offY + (targetY << tileShift)), 20);
			}
			if (restWidth > 0 && y > 0) {
				GMIDlet.graphics.setClip(x, 0, restWidth, y);
				GMIDlet.graphics.drawImage(bufferImage, x, -(offY + (targetY << tileShift)), 20);
			}
			if (x > 0 && restHeight > 0) {
				GMIDlet.graphics.setClip(0, y, x, restHeight);
				GMIDlet.graphics.drawImage(bufferImage, -(offX + (boundsX << tileShift)), y, 20);
			}
			if (restWidth > 0 && restHeight > 0) {
				GMIDlet.graphics.setClip(x, y, restWidth, restHeight);
				GMIDlet.graphics.drawImage(bufferImage, x, y, 20);
			}
		} else {
			// Pixel position to tile, clamped to [posX, minX] and [posY, cameraLimitY] so the view
			// never scrolls past the map sized in setViewport.
			cameraTileX = x >> tileShift;
			maxY = y >> tileShift;
			if (cameraTileX < posX) {
				cameraTileX = posX;
			}
			if (maxY < posY) {
				maxY = posY;
			}
			if (cameraTileX > minX) {
				cameraTileX = minX;
			}
			if (maxY > cameraLimitY) {
				maxY = cameraLimitY;
			}
			int endX = cameraTileX + cameraStep;
			int endY = maxY + frameBase;
			graphics = GMIDlet.graphics;
			// Zero seam offsets make drawTile place each tile at its plain distance from the
			// camera tile.
			boundsX = 0;
			targetY = 0;
			// After clamping, x and y are the pixel offset inside the first tile; translating by
			// their negative scrolls the grid smoothly, and the later translate restores the
			// origin.
			x = x - (cameraTileX << tileShift);
			y = y - (maxY << tileShift);
			GMIDlet.graphics.translate(-x, -y);
			for (int tx = cameraTileX; tx < endX; tx++) {
				for (int ty = maxY; ty < endY; ty++) {
					drawTile(tx, ty);
				}
			}
			GMIDlet.graphics.translate(x, y);
		}

	}

	// Tile at column a of row b; the header of the last row read is cached
	private int collideBodies(int a, int b) {
		// A row is decoded only when b changes, so scans along one row read the header once.
		// Header bytes: count of leading columns, their tile, count of explicit tiles, tile for
		// all later columns.
		if (b != fixedX) {
			fixedY = currentData[b];
			frameSize = buffer[fixedY++] & 0xff;
			currentFrame = buffer[fixedY++] & 0xff;
			linkIndex = buffer[fixedY++] & 0xff;
			pickupFlag = buffer[fixedY++] & 0xff;
			fixedX = b;
		}
		if (a < frameSize) {
			return currentFrame;
		}
		if (a >= frameSize + linkIndex) {
			return pickupFlag;
		}
		// Example: header 2,5,3,7 then bytes 10,11,12 gives 5 for columns 0-1, buffer[fixedY + 1]
		// = 11 for column 3, and 7 for columns 5 and up.
		return buffer[fixedY + a - frameSize] & 0xff;
	}

	private void drawTile(int tx, int ty) {
		int i = collideBodies(wrapIndex(tx, anchor), wrapIndex(ty, mapHeight));
		int tileType = tileFlags[i] & 0xC0;
		if (!(bufferedView || i != 0)) {
			return;
		}
		// Screen pixel of the tile: its distance from the camera tile plus the seam offset,
		// wrapped within the cameraStep by frameBase window.
		tx = wrapIndex(tx - cameraTileX + boundsX, cameraStep) << tileShift;
		ty = wrapIndex(ty - maxY + targetY, frameBase) << tileShift;

		// Tile 0 is never drawn; tiles 1 and 2 use image cells 0 and 1, higher tiles their
		// tileIndexTable entry plus 2.
		int tileX = i - 1;
		if (i == 0) {
			return;
		}
		if (i > 2) {
			tileX = tileIndexTable[i - 3] + 2;
		}
		int tr = 0;
		// Bits 0xC0 map to Sprite transforms: 64 to TRANS_MIRROR (2), 128 to TRANS_MIRROR_ROT180
		// (1), 192 to TRANS_ROT180 (3).
		switch (tileType) {
		case 64:
			tr = 2;
			break;
		case 128:
			tr = 1;
			break;
		case 192:
			tr = 3;
			break;
		}
		graphics.setClip(tx, ty, tileSize, tileSize);
		// gravity serves as the number of cells per row of tileImage: cell 13 with gravity 6 is
		// taken from column 1, row 2.
		graphics.drawRegion(tileImage, (tileX % gravity) << tileShift,
				(tileX / gravity) << tileShift, tileSize,
				tileSize, tr, tx, ty, 20);
	}

	public void loadLevel(DataInputStream in) {
		try {
			formatVersion = in.readByte();
			tileSize = in.readByte();
			// The stored size is read to keep the stream position but overridden, so all maps use
			// 16-pixel tiles.
			tileSize = 16;
			in.readByte();
			anchor = (int) in.readShort();
			mapHeight = (int) in.readShort();
			if (in.readByte() != 0) {
				bufferedView = true;
			} else
				bufferedView = false;
			in.readByte();
			in.readByte();
			size = (int) in.readShort();
			actionState = (int) in.readShort();
			// Stream offsets count from mapHeight + 1 shorts before buffer starts; subtracting
			// base, their byte size, turns them into buffer indexes.
			int base = (mapHeight + 1) << 1;
			currentData = new short[mapHeight];
			for (int i = 0; i < mapHeight; i++) {
				currentData[i] = (short) (in.readShort() - base);
			}
			buffer = new byte[in.readShort() - base];
			in.readFully(buffer);
			// Each of the total pairs gives a stored value and a tile number f of 3 or more;
			// tileIndexTable[f - 3] keeps the value minus 3.
			int total = in.readByte() & 0xff;
			int altura = (in.readByte() & 0xff) + 1;
			tileIndexTable = new int[altura];
			while (total > 0) {
				int i = in.readShort() - 3;
				int f = ((int) in.readByte()) & 0xff;
				tileIndexTable[f - 3] = i;
				total--;
			}
			int fill = in.readByte();
			// Tiles 0 to 2 always get flags 0; the rest start at the fill byte, then (index,
			// flags) pairs override single entries.
			tileFlags = new byte[3 + altura];
			for (int i = tileFlags.length - 1; i >= 0; i--) {
				tileFlags[i] = (byte) fill;
			}
			tileFlags[0] = 0;
			tileFlags[1] = 0;
			tileFlags[2] = 0;
			int f = in.readShort();
			while (f-- > 0) {
				int index = in.readByte() & 0xff;
				tileFlags[index] = in.readByte();
			}

			in.readShort();
			in.readByte();
			int nObjects = (int) in.readShort();
			objectData = new int[nObjects];
			objectParams = new byte[nObjects];

			// Each object is a packed int plus a byte whose high nibble is its width and low
			// nibble its height in tiles.
			for (int i = 0; i < nObjects; i++) {
				int getInt = in.readInt();
				byte r = in.readByte();
				objectData[i] = getInt;
				objectParams[i] = r;
			}

			// -1000 matches no row, so collideBodies decodes the first row it is asked for.
			fixedX = -1000;
		} catch (Throwable x) {
			throw rethrowUnchecked(x);
		}

	}

	public void setViewport(int w, int h, int nx, int ny) {
		// delay and fadeLevel are the pixel size of nx by ny copies of the map.
		int x = nx * anchor;
		int y = ny * mapHeight;
		delay = x << tileShift;
		fadeLevel = y << tileShift;

		// Tiles to cover the view plus partial tiles: viewWidth 176 with tileShift 4 gives (176 +
		// 8 + 1) >> 4 = 11, plus 1 is 12; then clamped to the map size.
		cameraStep = ((viewWidth + (tileSize >> 1) + 1) >> tileShift) + 1;
		frameBase = ((viewHeight + (tileSize >> 1) + 1) >> tileShift) + 1;
		if (cameraStep > x) {
			cameraStep = x;
		}
		if (frameBase > y) {
			frameBase = y;
		}
		posX = 0 * anchor;
		posY = 0 * anchor;
		minX = nx * anchor - cameraStep;
		cameraLimitY = ny * mapHeight - frameBase;

		// A column no clamped camera position can equal.
		cameraTileX = (-1) << 30;
	}

	public boolean isSolidAt(int x, int y) {
		x /= tileSize;
		y /= tileSize;
		return checkFlags(x, y, 55);
	}

	private boolean checkFlags(int x, int f, int f0) {
		// Stores the wrapped tile in lastTileX and lastTileY; inputs must be non-negative, since
		// Java's % keeps the sign and a negative row would index currentData out of range.
		lastTileX = x % anchor;
		lastTileY = f % mapHeight;
		byte tileType = tileFlags[collideBodies(lastTileX, lastTileY)];
		collisionBits |= tileType;
		if ((tileType & f0) != 0)
			return true;
		return false;
	}

	public byte moveVertical(Form f, int dir) {
		int xi, xf, x0, y0;

		// Trecho 1
		byte returnValue = 0;
		// Falling or standing: probe the predicted feet row under both bottom corners, each pulled
		// in one pixel so a touching wall does not count as floor.
		if (f.velY >= 0) {
			x0 = f.posX;
			y0 = (f.fixedY + f.velY) >> 8;

			xi = (x0 - (f.halfWidth2) + 1) / tileSize;
			xf = (x0 + (f.halfWidth2) - 1) / tileSize;
			int y1 = (y0) / tileSize;
			collisionBits = 0;
			boolean e = checkFlags(xi, y1, 1);
			boolean f1 = checkFlags(xf, y1, 1);
			if (e || f1) {
				// Positive velY means a fresh landing; velY 0 means already standing, where mode 1
				// may set actionState 27 if the corner on the lastTileY side has no bit 1.
				if (f.velY > 0) {
					f.velY = 0;
					if (f.mode == 1) {
						f.actionState = 0;
					}

				} else {
					if ((f.mode == 1)
							&& !(checkFlags(xi, y1, 33) && checkFlags(
									xf, y1, 33))
							&& (!(f.currentFrame == 27) && f.currentFrame != 27)) {
						if (f.lastTileY == 1) {
							if (!f1)
								f.actionState = 27;
						} else if (!e)
							f.actionState = 27;
					}
				}

				f.posY = y1 * tileSize;
				f.fixedY = f.posY << 8;

				returnValue = 2;
			} else if ((collisionBits & 4) != 0) {
				return 16;
			} else {
				// Speed grows 300 per call and is capped one call late: 3500 becomes 3800, next
				// call 3600; 3899 is kept.
				if (f.velY > 3600) {
					if(f.velY != 3899)
					f.velY = 3600;
				} else {
					f.velY += 300;
					// Zero marks standing, so a fall that lands exactly on zero becomes 1 and is
					// treated as a landing next time.
					if( f.velY == 0 )
					{
						f.velY = 1;
					}
				}
			}
		} else if (f.velY < 0) // Colisoes superiores (tetos)
		{
			f.velY += 300;
			
			if( f.velY == 0 )
			{
				f.velY = 1;
			}
			x0 = f.posX;
			// Rising: probe the head row, posY - halfHeight, at the predicted position.
			y0 = ((f.fixedY + f.velY) >> 8) - f.halfHeight;

			xi = (x0 - f.halfWidth2 + 1) / tileSize;
			xf = (x0 + f.halfWidth2 - 1) / tileSize;

			int y1 = (y0) / tileSize;
			collisionBits = 0;
			if (!(checkFlags(xi, y1, 33) || checkFlags(xf,
					y1, 33))) {
				// Ajustar a posicao vertical, livre de obstaculos
				if( f.posY < f.halfHeight + 1 )
				{
					// Near the map top the body is held at posY = halfHeight and starts falling.
					f.velY = 1;
					f.posY = f.halfHeight;
					f.fixedY = f.posY << 8;
					returnValue = 1;
				}

			} else // Encontrou bloco acima, parar o movimento vertical
			{
				
				f.velY = 1;
				
				// Puts the head one pixel below the bottom of the blocking row.
				f.posY = ( y1 + 1 ) * tileSize + f.halfHeight + 1;
				f.fixedY = f.posY << 8;

				returnValue = 1;
			}
			if( ( collisionBits & 4 ) != 0 )
			{
				f.velY = 1;
				return 16;
			}
	
		}

		// Trecho 2
		if (f.velX != 0 || dir != 0) {
			// Leading-edge probe: right side when velX > 0 or lastTileY is 1, else one pixel past
			// the left side; beyond the map width, minX + cameraStep tiles, it is pulled back half
			// a tile.
			if( f.velX > 0 || f.lastTileY == 1 )
			{
				x0 = ( ( f.fixedX + f.velX ) >> 8 ) + f.halfWidth2;
				if( x0 >= ( minX + cameraStep ) * tileSize )
				{
					x0 -= ( tileSize >> 1 );
				}
			}
			else
			{
				x0 = ((f.fixedX + f.velX) >> 8) - f.halfWidth2 - 1;
			}
			y0 = (f.fixedY + f.velY) >> 8;

			xi = x0 / tileSize;

			// xf is a row here; the two probe heights are four fifths and one fifth of halfHeight
			// above the feet: halfHeight 20 gives y0 - 16 and y0 - 4.
			xf = ((y0 - (f.halfHeight << 2) / 5)) / tileSize;
			int y1 = ((y0 - f.halfHeight / 5)) / tileSize;
			collisionBits = 0;
			boolean E = checkFlags(xi, xf, 37);
			int mask = collisionBits;
			collisionBits = 0;
			boolean E0 = checkFlags(xi, y1, 37);
			int mask2 = collisionBits;
			if (E || E0) {
				// Ajustar a posicao para nao sobrepor ao bloco
					  int a =0;
					  
				if( f.mode == 1 )
				{
					
					// collisionBits holds only the second probe's bits, as it was reset before
					// that probe.
					if( ( collisionBits & 4 ) != 0 )
					{
							return 16;
					}
					
					int tileX = f.posX / tileSize;
					// Row below the feet after this step: posY 64, velY 0, tileSize 16 gives (64 -
					// 1 + 16) / 16 = 4; row b + 1 is checked too.
					int b = ( f.posY - 1 + ( f.velY >> 8 ) + tileSize ) / tileSize;
					if( f.velY >= 0 && ( checkFlags( tileX, b, 1 ) || checkFlags( tileX, b + 1, 1 ) ) )
					{
						// Encontrou bloco abaixo
						( f ).collisionState = -1;
						if( f.actionState == 7 )
						{
							f.actionState = 4;
						}
					}
					else if( ( ( mask & 1 ) != 0 ) && ( ( mask2 & 1 ) != 0 ) )
					{
						if( ( dir & 1 ) != 0 )
						{
							
							// dir is reused as the column one tile ahead; -2002 is used only if
							// the tile above the head and the tile ahead at that height are both
							// free.
							dir = ( f.posX + ( f.lastTileY == 1 ? tileSize : -tileSize ) ) / tileSize;
							b = ( f.posY - f.halfHeight - 2 ) / tileSize;
							if( !checkFlags( tileX, b, 1 ) && !checkFlags( dir, b, 37 ) )
							{
								f.velY = -2002;
								f.collisionState = -1;
								f.actionState = 28;
								a =1;
							}
							else
							{
								f.velY = -921;
								f.collisionState = -1;
								f.actionState = 8;
							}
						}
						else if( ( dir & 0xc ) != 0 )
						{
							f.velY = 112;
							f.collisionState = 99;
							f.actionState = 7;
						} 
						else if( f.velY > 225 )
						{
							f.velY = 225;

							if( f.collisionState == -1 )
							{
								f.collisionState = 99;
								f.actionState = 7;
							}
							else if( f.collisionState == 0 )
							{
								a =1;
								f.actionState = 4;
							}
						} 
					}
				}
				
				// Pushes the body out so its side edge meets the tile; with a = 1 it sits one
				// pixel further off and the multiply by 1 - a clears the whole return value.
				if( f.lastTileY == 1 )
				{
					f.posX = xi * tileSize - f.halfWidth2 - a;
					returnValue = (byte) ((returnValue | 8) * (1 - a));
				} else {
					f.posX = (xi + 1) * tileSize + f.halfWidth2
							+ a;
					returnValue = (byte) ((returnValue | 4) * (1 - a));

				}
				f.fixedX = f.posX << 8;
				f.velX = 0;
			}
		}
		return returnValue;
	}

	public byte moveFalling(Form f) {
		// ------ CHECAR COLISOES COM CHAO ------
		int xi, xf, x0, y0;
		byte returnValue = 0;

		x0 = f.posX;
		// Landing uses mask 33 and the left corner is not pulled in; no zero adjustment is made to
		// velY.
		y0 = (f.fixedY + f.velY) >> 8;

		xi = (x0 - f.halfWidth2) / tileSize;
		xf = (x0 + f.halfWidth2 - 1) / tileSize;
		int y1 = (y0) / tileSize;
		collisionBits = 0;
		if (checkFlags(xi, y1, 33)
				|| checkFlags(xf, y1, 33)) {

			f.posY = y1 * tileSize;
			f.fixedY = f.posY << 8;

			returnValue = 2;
			f.velY = 0;
		} else if ((collisionBits & 4) != 0) {
			f.setFrame(f.currentFrame + 1);
			f.update();
			f.velY = 0;
			return 16;
		} else {
			if (f.velY > 3600) {
				f.velY = 3600;
			} else
				f.velY = f.velY + 300;
		}

		return returnValue;
	}

	public byte checkGround(Form f) {
		int xi, xf, x0, y0, cdir = 1;
		if (f.velX > 0) {
			cdir = 1;
		} else {
			cdir = -1;
		}
		// cdir is 1 for velX > 0, else -1, so zero counts as leftward. The tested column is (x +
		// halfWidth2) / tileSize rightward and (x - halfWidth2 + 2) / tileSize leftward, x being
		// the predicted pixel.
		x0 = ((f.fixedX + (f.velX + (-cdir << 8))) >> 8) + f.halfWidth2 + cdir * f.halfWidth2;
		y0 = f.posY - (tileSize >> 1);
		xi = (x0 - f.halfWidth2 + 1) / tileSize;
		xf = (y0 - tileSize) / tileSize;

		int y1 = (y0) / tileSize;
		int y2 = (y0 + tileSize) / tileSize;
		collisionBits = 0;
		// Returns 12 when the next column is blocked at either height or has no bit-33 tile one
		// row below y0.
		if (checkFlags(xi, xf, 37)
				|| checkFlags(xi, y1, 37)
				|| !checkFlags(xi, y2, 33)) {
			return 12;
		}
		return 0;
	}

	public boolean overlapsSolid(Form f) {
		// Eight probes at the predicted position: corners pulled in by a quarter of halfWidth2 and
		// an eighth of halfHeight, top and bottom centres, and side centres at half height; posY
		// is the bottom edge.
		int xE = f.posX - f.halfWidth2 + (f.velX >> 8);
		int xD = f.posX + f.halfWidth2 + (f.velX >> 8);
		int xM = f.posX + (f.velX >> 8);
		int yC = f.posY - f.halfHeight + (f.velY >> 8);
		int yB = f.posY + (f.velY >> 8);
		int yM = f.posY - (f.halfHeight >> 1) + (f.velY >> 8);
		int curvature2 = f.halfWidth2 >> 2;
		int curvature = f.halfHeight >> 3;
		if (isSolidAt(xE + curvature2, yC + curvature)
				|| isSolidAt(xE + curvature2, yB - curvature)
				|| isSolidAt(xD - curvature2, yC + curvature)
				|| isSolidAt(xD - curvature2, yB - curvature)
				|| isSolidAt(xM, yC) || isSolidAt(xM, yB)
				|| isSolidAt(xE, yM) || isSolidAt(xD, yM)) {
			return true;
		} else {
			return false;
		}
	}

	public int resolveCollision(Form f) {
		int returnValue = 0;
		// Corners use the predicted x but current y, so only horizontal motion is checked; a bit-4
		// tile takes priority over side walls.
		int x0 = (f.posX - f.halfWidth2 + (f.velX >> 8)) / tileSize;
		int x1 = (f.posX + f.halfWidth2 + (f.velX >> 8)) / tileSize;
		int y0 = (f.posY - f.halfHeight) / tileSize;
		int y1 = f.posY / tileSize;
		if (checkFlags(x0, y0, 4) || checkFlags(x0, y1, 4)
				|| checkFlags(x1, y0, 4) || checkFlags(x1, y1, 4)) {
			f.velX = f.velY = 0;
			returnValue = 16;

		} else if (f.velX < 0 && (checkFlags(x0, y0, 1)
				|| checkFlags(x0, y1, 1))) {
			f.velX = 0;
			returnValue = 4;
		} else if (f.velX > 0 && (checkFlags(x1, y0, 1)
				|| checkFlags(x1, y1, 1))) {
			f.velX = 0;
			returnValue = 8;
		}
		return returnValue;
	}

	public byte bounceMove(Form f, int sDir, int remLen, int col) {
		int xi, yi;
		int xR, yR;
		byte returnValue = 0;
		// Kept so a move with no bounce becomes start plus full velocity, since velX / sDir
		// truncates: velX 1000, sDir 3, remLen 3 would add only 999.
		int initialX = f.fixedX;
		int initialY = f.fixedY;
		while (remLen-- > 0) {
			f.fixedX += f.velX / sDir;
			f.fixedY += f.velY / sDir;
			int x0 = f.fixedX >> 8;
			int y0 = f.fixedY >> 8;
			xi = x0 / tileSize;
			yi = y0 / tileSize;
			collisionBits = 0;
			if (checkFlags(xi, yi, 33)) {
				// Compares distance to the hit tile's centre: nearer in x than y means a top or
				// bottom hit, so velY flips (3), otherwise velX (12).
				xR = xi * tileSize + (tileSize >> 1);
				xR = xR << 8;
				yR = yi * tileSize + (tileSize >> 1);
				yR = yR << 8;
				int dx = Math.abs(f.fixedX - xR);
				int dy = Math.abs(f.fixedY - yR);
				// An exact diagonal is broken by one fixed-point unit against the motion,
				// favouring y.
				if (dx == dy) {
					if (f.velY > 0) {
						f.fixedY--;
					} else if (f.velY < 0) {
						f.fixedY++;
					} else if (f.velX > 0) {
						f.fixedX--;
					} else {
						f.fixedX++;
					}
					dx = Math.abs(f.fixedX - xR);
					dy = Math.abs(f.fixedY - yR);
				}
				if (dx < dy) {
					f.velY = -f.velY;
					returnValue = 3;
				} else {
					f.velX = -f.velX;
					returnValue = 12;
				}
				int nx = f.fixedX + f.velX / sDir;
				int ny = f.fixedY + f.velY / sDir;

				// If the next substep is still solid the flip is undone and the body steps back;
				// the first time it retries with quarter-length substeps (col counts retries),
				// later it flips the other axis and keeps that only if clear.
				if (checkFlags((nx >> 8) / tileSize,
						(ny >> 8) / tileSize, 33)) {
					if (returnValue == 3) {
						f.velY = -f.velY;
					} else {
						f.velX = -f.velX;
					}
					f.fixedX -= f.velX / sDir;
					f.fixedY -= f.velY / sDir;
					col++;
					if (col < 2) {
						returnValue = bounceMove(f, sDir << 2, 4, col);
					} else {
						int px = nx - f.velX / sDir;
						int py = ny - f.velY / sDir;
						if (returnValue == 3) {
							f.velX = -f.velX;
						} else {
							f.velY = -f.velY;
						}
						px += f.velX / sDir;
						py += f.velY / sDir;
						if (checkFlags((px >> 8) / tileSize,
								(py >> 8) / tileSize, 33)) {
							if (returnValue == 3) {
								f.velY = -f.velY;
							} else {
								f.velX = -f.velX;
							}
						}
					}
				}
			} else if ((collisionBits & 4) != 0) {
				if (f.mode == 4) {
					advanceHero();
				}
				// This return leaves fixedX and fixedY at the substep reached and posX, posY
				// unchanged.
				return 4;
			}
		}
		if (returnValue == 0) {
			f.fixedX = initialX + f.velX;
			f.fixedY = initialY + f.velY;
		}
		f.posX = f.fixedX >> 8;
		f.posY = f.fixedY >> 8;
		return returnValue;
	}

	public void triggerObjects(Form f, boolean bHero) {
		int xi = (f.posX - f.halfWidth2) / tileSize;
		int xf = (f.posX + f.halfWidth2) / tileSize;
		int yi = (f.posY - f.halfHeight) / tileSize;
		int yf = (f.posY + 2) / tileSize;
		for (int i = 0; i < objectData.length; i++) {
			int data = objectData[i];
			if (data == -1) {
				continue;
			}
			// The map's own velX, velY, halfWidth2 and halfHeight are overwritten as scratch for
			// the object's tile box.
			velX = (data) & 0x1FF;
			velY = (data >> 9) & 0x1FF;
			halfWidth2 = velX + ((objectParams[i] >> 4) & 0x0F);
			halfHeight = velY + ((objectParams[i]) & 0x0F);
			if (!(xi < halfWidth2 && xf >= velX && yi < halfHeight && yf >= velY)) {
				continue;
			}
			// Filter 1 needs a hero in mode 1, 2 a body not in mode 1, 3 a hero; a failed filter
			// or ignoredType ends the whole scan.
			int count = (data >> 29) & 3;
			if (count != 0) {
				if (count == 1 && (f.mode != 1 || !bHero)) {
					break;
				}
				if (count == 2 && (f.mode == 1)) {
					break;
				}
				if (count == 3 && !(bHero)) {
					break;
				}
			}
			int type = (data >> 18) & 0x7F;
			if (type == ignoredType) {
				break;
			}
			// Verifica condicion de eliminacao
			if (((data >> 25) & 1) == 0) {
				// Objects with bit 25 clear fire once; the loop skips -1.
				objectData[i] = -1;
			}
			// Pixel centre of the start column with 16-pixel tiles: column 3 gives 56.
			spawnOffset = (velX << 4) + 8;
			pickState(type, (short) velX, (short) velY);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is erased, so the cast never fails and the original object is thrown; the return type
		// lets callers write throw rethrowUnchecked(x).
		throw (T) thrown;
	}

}
