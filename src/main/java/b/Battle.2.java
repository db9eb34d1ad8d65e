package b;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener
{

	public int				animIndex;			// Card capacity of leftCards + rightCards (8, or 9 with a rank 5 card in play)
	
	public int				cycleIndex;			// Bit 0 set: the focus stops at the list ends instead of wrapping
	
	public int				layoutTop;

	public int				layoutBottom;

	public byte[]			allowedTypes;		// Optional list of allowed units
	
	public byte[]			blockedTypes;		// Optional list of blocked units
	
	public int				textWidth;			// Width used to wrap text lines (in pixels)

	public int				arrowY;				// Height given to the constructor
	
	public int				posX;
	
	public int				posY;
	
	public int				spare;				// Height left for the content
	
	public int[]			lengths;
	
	public int				markedIndex;

	public int				focusIndex;			// Index of the focused widget

	public int				scrollTop;			// Index of the first visible widget

	public int				visibleCount;		// Number of visible widgets

	public int				margin;

	public byte				kind;
	
	public short			unitCount;			// The number of units in widgets
	
	public short			handCount;			// Number of cards in pending

	// The current/last selected unit.
	public Unit				selectedUnit;
	
	public Vector			widgets;
	
	public Vector			pending;
	
	public boolean			active;
	
	public boolean			autoPlay;

	public boolean			soundOn;

	public short			turnCount;
	
	public boolean			needsRedraw;		// Set if a rank 3 card is in neighbors
		
	public boolean			hasType4;			// Set if a rank 4 card is in neighbors
	
	public boolean			hasRank5;			// Set if a rank 5 card is in neighbors
	
	public boolean			hasAce;				// Set if a rank 6 card is in neighbors
	
	public boolean			checkMode;			// Set if a rank 6 card is in neighbors
	
	public boolean			canIncrease;		// Set if a rank 7 card is in neighbors
	
	public Battle[]			leftCards;
	
	public Battle[]			rightCards;

	public Battle[]			neighbors;
	
	public Vector			discardPile;

	public short			leftCount;			// The number of cards in leftCards

	public short			rightCount;			// The number of cards in rightCards

	public short			mapHeight;			// The number of cards in neighbors

	public boolean			flagRead;
	
	public static Vector	removedUnits = new Vector();
	
	// Result of the last findMatches() call.
	public static Battle[]	matchBuffer;
	
	public static Unit		lastUnit;
	
	public static final Battle	listener = new Battle((byte)0);
	
	public static boolean	soundMuted;
	
	// Each entry is either byte[] (sampled sound, last byte is the index of its MIME type) or short[3] (tone).
	public static Object[]	sounds;
	
	public static final String[] mimeTypes;
	
	// The Player that is playing
	public static Player	currentPlayer;
	
	public static int		currentSoundId;

	public static DemoScreen mainCanvas;
	
	public Widget			hitBox;					// Widget to receive the action on "fire" key
	
	public Widget			closeButton;			// Widget to receive the action on the right soft key
	
	public Widget			labelBox;				// Header widget. Can be null.
	
	public Widget			bottomPanel;			// Footer widget. Can be null.
	
	public Widget			centerPanel;			// The widget that has the focus.

	public static Battle[]	cellRow;
	
	public byte				cardRank;
	
	public byte				cardSuit;
	
	public byte				baseFrame;
	
	public byte				baseAttack;
	
	public byte				baseDefense;
	
	public byte				cardValue;
	
	public byte				cardGroup;
	
	public Battle			peer;
			
	public Battle			partnerCard;
	
	public static byte[]	fontData;
	
	public byte[][]			sizes;
	
	public int				currentScriptId;
	
	public static Vector	pool;
	
	public static Battle[]	units;

	public static int[]		indexCache;
	
	public static int		resetCount;

	public static Battle	selectedCard;

	public static Random	random;
	
	public static Battle	focusCard, hoverCard;
	
	public int				minSlot;

	public static long		timestamp;

	public static int		dealCount;
	
	public static byte[]	charMap;
	
	public static byte[]	emptyCells;
	
	public static byte[]	buffer2;
	
	private void tryMove(Battle unit, int slot, boolean force)
	// Try to add card 'unit' to leftCards or rightCards; on success it is removed from pending slot 'slot'.
	{
		byte unitKind = unit.kind;
		
		// A card is only placed while the total of leftCards and rightCards is below the capacity
		// animIndex.
		if (animIndex > leftCount + rightCount)
		{
			if (unit.isTypeOne() && leftCount < leftCards.length)
			{
				if (isAllowed(unitKind, force) && !hasUnit(unitKind))
				{
					leftCards[leftCount++] = unit;
					// The pending slot is removed only after the card is stored, so a rejected
					// card stays pending.
					removeUnit(slot);
				}

			} else if (unit.isTypeTwo() && rightCount < rightCards.length)
			{
				if (isAllowed(unitKind, force) && !hasMember(unitKind))
				{
					rightCards[rightCount++] = unit;
					removeUnit(slot);
				}

			}

		}

	}
	
	public void refreshAll()
	{

		for (int i = 0; i < leftCount; i++)
		{
			leftCards[i].refresh();
		}
		for (int i = 0; i < rightCount; i++)
		{
			rightCards[i].refresh();
		}

	}
	
	private boolean isAllowed(byte kindValue, boolean force)
	// A blocked kind is never allowed; when 'force' is set, the kind must also be in allowedTypes.
	{
		
		// Parses as (!isAllowedType && force) || isBlocked; without 'force' the allowed list is
		// ignored.
		if (!isAllowedType(kindValue) && force || isBlocked(kindValue))
		{
			return false;
		}
		
		return true;
	}
	
	private boolean isAllowedType(byte kindValue)
	{
		
		if (allowedTypes != null)
		{
			for (int i = 0; i < allowedTypes.length; i++)
			{
				if (allowedTypes[i] == kindValue)
				{
					return true;
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	private boolean isBlocked(byte kindValue)
	{
		
		if (blockedTypes != null)
		{
			for (int i = 0; i < blockedTypes.length; i++)
			{
				if (blockedTypes[i] == kindValue)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Battle[] findMatches(Battle other, short limit, byte type)
	// Collect the cards of rightCards sharing a frame bit with 'other' whose adjusted attack is at most 'limit'.
	// Return null if there is no match or 'other' is special.
	{
		
		if (other.isSpecial())
		{
			return null;
		}
		
		int count = 0;
		
		// The buffer is sized for the worst case and trimmed below; when every card matches, it is
		// returned as is without a copy.
		Battle[] found = new Battle[rightCount];
		
		for (int k = 0; k < rightCount; k++)
		{
			if ((rightCards[k].baseFrame & other.baseFrame) != 0
					&& rightCards[k].getAdjustedAttack(type) <= limit)
			{
				found[count++] = rightCards[k];
			}
		}
		
		// matchBuffer is cleared first so that it is null after a call with no match.
		matchBuffer = null;
		
		if (count > 0)
		{
			if (count < rightCount)
			{
				matchBuffer = new Battle[count];
				System.arraycopy(found, 0, matchBuffer, 0, count);
			}
			else
			{
				matchBuffer = found;
			}
		}
		
		return matchBuffer;
	}
	
	public void updateAll(int left, int top, int right, int bottom)
	{
		for (int i = 0; i < unitCount; i++)
		{
			((Battle)pileAt(i)).update(left, top, right, bottom);
		}
	}
	
	public static boolean canMoveAny(Battle unit)
	// Test if an equal unit is in <removedUnits>.
	{
		
		for (int i = 0; i < removedUnits.size(); i++)
		{
			if (unit.sameCell(((Battle)removedUnits.elementAt(i))))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean attachTo(Battle other)
	// Find the pile for 'other' and test whether it can take it.
	{
		Unit pile = findPile(other);
		
		if (pile == null)
		{
			return false;
		}

		return pile.canReach(other);
	}
	
	public Unit findPile(Battle target)
	// Return the pile that takes the given card, and make it the selected one.
	{
		
		// Starting at -1 lets a pile with power 0 be chosen; on equal power the earlier pile is
		// kept.
		short worst = -1;
		Unit best = null;
		
		for (int i = 0; i < unitCount; i++)
		{

			Unit x = pileAt(i);
			if (target.kind == 14) // only the first pile of type 0 is tried
			{
				if (x.unitType == 0)
				{
					if (x.inAttackRange(target))
					{
						best = x;
					}
					// The loop stops at the first pile of type 0 whether or not it is in range, so
					// later piles are never tried for kind 14.
					break;
				}
			} else
			{
				if (x.power > worst && x.inAttackRange(target))
				{
					best = x;
					worst = best.power;
				}
			}
		}
		
		if (best != null)
		{
			
			selectedUnit = best;

			selectUnit(best);
		}
		
		return best;
	}
	
	public Unit findNearest(Unit target)
	{
		
		int dist;
		// With no piles, null is returned; ties keep the earlier pile.
		int bestDist = Integer.MAX_VALUE;
		Unit x = null, result = null;
		
		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			if ((dist = Unit.manhattan(((Battle)x).posX, ((Battle)x).posY, ((Battle)target).posX,
					((Battle)target).posY)) < bestDist)
			{
				bestDist = dist;
				result = x;
			}
		}
		
		return result;
	}
	
	public Battle cardAt(byte index)
	{

		return leftCards[index];
	}
	
	public Unit pileAt(int index)
	{
		return (Unit)widgets.elementAt(index);
	}
	
	public Unit pileByType(byte type)
	// Return the first pile of the given type (the last pile if none matches).
	{

		// Returns null when there are no piles.
		Unit x = null;

		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			if (x.unitType == type)
			{
				break;
			}
		}
		
		return x;
	}
	
	public void dealRound(boolean deal)
	{
		short total = collectCards();
		
		if (deal)
		{
			
			for (int i = 0; i < unitCount; i++)
			{
				Unit x = pileAt(i);
				
				x.adjustPower(total);
				
				if (needsRedraw)
				{
					x.applyRoundEffect();
				}
			}
			
		}
		
	}
	
	private short collectCards()
	// Sort the pending cards and update the flags from the neighbors' ranks.
	// Return the summed attack of the discard pile.
	{
		needsRedraw = hasType4 = hasRank5 = hasAce = checkMode = canIncrease = false;
		
		// Cards are removed while walking, so the loop runs from the end to keep lower indices
		// valid.
		for (int i = handCount - 1; i >= 0; i--)
		{
			
			Battle j, x;
			j = (Battle)pending.elementAt(i);
			if (j.cardRank == 0)
			{
				discardPile.addElement(j);
				removeUnit(i);
			} else if ((DemoScreen.nextRandom(8) == 0) && (j.cardRank >= 3))
			{
				if (mapHeight < 3)
				{
					addUnitTo(j, 2);
					removeUnit(i);
				} else if (j.cardRank == 4 || j.cardRank == 6)
				{
					// With three neighbors, a rank 4 or 6 card replaces the first neighbor that is
					// not rank 4 or 6; the replaced card goes back through addUnit. If all three
					// are rank 4 or 6, the card stays pending.
					for (int i1 = 0; i1 < 3; i1++)
					{
						if (neighbors[i1].cardRank != 4 && neighbors[i1].cardRank != 6)
						{
							x = neighbors[i1];
							addUnit((x).kind, false);
							neighbors[i1] = j;
							removeUnit(i);
							break;
						}
					}
				}

			}
		}
		
		// The sum is taken after rank 0 cards were moved to the discard pile in the loop above.
		short total = sumValues();
		for (int i = 0; i < mapHeight; i++)
		{
			if ((neighbors[i]).cardRank == 3)
			{
				needsRedraw = true;
			} else if ((neighbors[i]).cardRank == 4)
			{
				hasType4 = true;
			} else if ((neighbors[i]).cardRank == 5)
			{
				hasRank5 = true;
			} else if ((neighbors[i]).cardRank == 6)
			{
				// A rank 6 neighbor sets both hasAce and checkMode.
				hasAce = checkMode = true;
			} else
			{
				if ((neighbors[i]).cardRank == 7)
				{
					canIncrease = true;
				}
			}
		}
		
		// A rank 5 neighbor raises the card capacity from 8 to 9.
		if (hasRank5)
		{
			animIndex = 9;
		} else
		{
			animIndex = 8;
		}
		
		return total;
	}
	
	private short sumValues()
	{
		short total = 0;
		// The sum is kept in a short and wraps if the discard pile's attack exceeds 32767.
		for (int i = 0; i < discardPile.size(); i++)
		{
			total += ((Battle)discardPile.elementAt(i)).getAttack();
		}
		return total;
	}
	
	public void markRefresh()
	{
		for (int i = 0; i < unitCount; i++)
		{
			pileAt(i).refreshNeeded = true;
		}
	}
	
	public boolean shouldTrigger()
	// Consume the 'active' flag; return true with a 70% chance if it was set.
	{
		
		if (!active)
		{
			return false;
		}
		
		active = false;
		
		// randomBelow(100) < 70 gives 70 of 100 outcomes.
		if (randomBelow(100) < 70)
		{
			return true;
		}
		
		return false;
	}
	
	private Battle deckCard(int index)
	{
		return (Battle)pending.elementAt(index);

	}
	
	public boolean isFinished()
	// Return true when no pile is still busy.
	{
		Unit x;
		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			// tryAutoEnd is called on each pile before its state is checked, and only up to the
			// first busy pile.
			x.tryAutoEnd();
			
			// A pile counts as busy while its script id is 4 or more, its timer runs or its busy
			// flag is set.
			if (((Battle)x).currentScriptId >= 4 || x.timer > 0 || x.busy)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Layout: for left, right, neighbor, discard and pending cards in turn, a short count followed
	 * by one kind byte per card. load() must read in the same order.
	 */
	public void save(DataOutputStream out)
	{
		
		try
		{
			out.writeShort(leftCount);
			
			for (int i = 0; i < leftCount; i++)
				out.writeByte((leftCards[i]).kind);
			
			out.writeShort(rightCount);
			
			for (int i = 0; i < rightCount; i++)
				out.writeByte((rightCards[i]).kind);
			
			out.writeShort(mapHeight);
			
			for (int i = 0; i < mapHeight; i++)
				out.writeByte(neighbors[i].kind);
			
			out.writeShort(discardPile.size());
			
			for (int i = 0; i < discardPile.size(); i++)
				out.writeByte(((Battle)discardPile.elementAt(i)).kind);
			
			out.writeShort(handCount);
			
			for (int i = 0; i < handCount; i++)
				out.writeByte((deckCard(i)).kind);
			
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
		
	}
	
	public void load(DataInputStream in, boolean force)
	{
		
		try
		{
			// Counts are read as written; a count larger than the array length throws and is
			// rethrown.
			leftCount = in.readShort();
			
			for (int i = 0; i < leftCount; i++)
				leftCards[i] = getUnit(in.readByte());
			
			rightCount = in.readShort();
			
			for (int i = 0; i < rightCount; i++)
				rightCards[i] = getUnit(in.readByte());
			
			mapHeight = in.readShort();
			
			for (int i = 0; i < mapHeight; i++)
				neighbors[i] = getUnit(in.readByte());
			
			short count = in.readShort();
			
			for (int i = 0; i < count; i++)
			{
				Battle unit = getUnit(in.readByte());
				
				// Discard cards are appended, so loading into a battle that already has a discard
				// pile adds to it.
				discardPile.addElement(unit);
			}
			
			this.readUnits(in, force);
			// handCount is taken from pending after readUnits, not from the stored count.
			handCount = (short)pending.size();
			
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
		
	}

	public void saveCells(DataOutputStream out)
	{
		
		try
		{
			// The field order here must match loadCells.
			out.writeBoolean(active);
			out.writeBoolean(autoPlay);
			out.writeBoolean(soundOn);
			out.writeShort(turnCount);
			out.writeBoolean(flagRead);
			
			out.writeShort(unitCount);
			
			for (int i = 0; i < unitCount; i++)
			{
				Unit x = pileAt(i);
				x.writeTo(out);
			}
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
		
	}
	
	public void loadCells(DataInputStream in)
	{
		
		try
		{
			active = in.readBoolean();
			autoPlay = in.readBoolean();
			soundOn = in.readBoolean();
			turnCount = in.readShort();
			flagRead = in.readBoolean();
			
			short count = in.readShort();
			
			for (int i = 0; i < count; i++)
			{
				addSprite(new Unit(in));
			}
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
		
	}

	public Battle(byte index)
	{
	}
	
	public static void stopSound()
	// Stop any currently-playing sound.
	{
		
		// Each release step is tried separately so that a failing stop() does not prevent
		// deallocate() and close().
		if (currentSoundId >= 0 && currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			} catch (Exception e)
			{
			}
			
			try
			{
				currentPlayer.deallocate();
			} catch (Exception err)
			{
			}
			try
			{
				currentPlayer.close();
			} catch (Exception err)
			{
			}
			
			currentPlayer = null;
		}
		
		// currentSoundId is reset even when no player was held, so -1 always means nothing is
		// playing.
		currentSoundId = -1;
	}
	
	public static void playSound(int soundId)
	// Play the sound with the given ID. Sounds 0 and 1 loop forever.
	{
		// Sound is played only when one of the two low bits of DemoScreen.flags is set and sound
		// is not muted.
		if ((DemoScreen.flags & 3) == 0 || soundMuted)
		{
			return;
		}
		try
		{
			if (sounds == null || soundId < 0 || soundId >= sounds.length || sounds[soundId] == null
					)
			{
				// Requesting sound 1 when it has no data still stops whatever is playing.
				if (soundId == 1 && currentSoundId >= 0)
				{
					stopSound();
				}
				
				return;
			}
			// A looping sound that is already playing is left running.
			if (currentSoundId >= 0 && currentPlayer != null && currentPlayer.getState() == Player.STARTED)
			{
				// Restarting the looping sound that is already running would cut it off, so the
				// call returns instead.
				if (currentSoundId == soundId && (soundId == 0 || soundId == 1))
				{
					return;
				}
				stopSound();
			}
			
			// If this is a sampled sound (byte[]).
			if (sounds[soundId] instanceof byte[])
			{
				byte[] content = (byte[])sounds[soundId];
				// The last byte of a sampled sound is the MIME type index, so the stream covers
				// only the bytes before it.
				InputStream in	= new ByteArrayInputStream(content, 0, content.length - 1);
				Player player	= null;
				
				try
				{
					player = Manager.createPlayer(in,
							"audio/" + mimeTypes[content[content.length - 1]]);
					player.realize();
					player.prefetch();
					player.addPlayerListener(listener);
					// Loop count -1 makes sounds 0 and 1 repeat until stopped; every other sound
					// plays once.
					player.setLoopCount(soundId == 1 || soundId == 0 ? -1 : 1);
					player.start();
					currentSoundId = soundId;
					currentPlayer = player;
				} catch (Exception err)
				{
					// A failure anywhere from createPlayer to start leaves currentPlayer and
					// currentSoundId unchanged; closing may itself fail if no player was created,
					// which is ignored.
					try
					{
						player.close();
					} catch (Exception err2)
					{
					}
				}
				
				finally
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					}
				}
				
			} else
			{
				short[] tone = (short[])sounds[soundId];
				try
				{
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (Exception e)
				{
				}
			}
		} catch (Exception err)
		{
		}
		
	}
	
	public static void readSounds(DataInputStream in)
	// Read the sound list.
	{
		
		try
		{
			// The table has room for IDs 0 to 14; an ID stored in a file outside that range throws
			// and that entry is dropped by the inner catch.
			sounds = new Object[15];
			
			int count = in.readShort();
			
			// Entries are read count times; the order of IDs does not matter since each entry
			// names its own slots.
			for (int i = count; i-- > 0;)
			{
				try
				{
					Object content;
					switch (in.readByte())
					{
						case 4:
							// Sampled sound; one more byte for the MIME type index.
							content = new byte[in.readShort() + 1];
							in.readFully((byte[])content);
							break;
						case 5:
							// Tone: note, duration, volume.
							short[] tone = new short[3];
							
							tone[0] = (short)in.readByte();
							tone[1] = in.readShort();
							tone[2] = (short)in.readByte();
							content = tone;
							break;
						default:
							// An unknown entry tag ends reading, leaving the remaining entries
							// unread and their slots null.
							return;
					}
					
					// Store the sound under each of its IDs.
					int refCount = in.readShort();
					// One sound may be shared by several IDs; a later entry for the same ID
					// replaces the earlier one.
					for (int j = refCount; j-- > 0;)
						sounds[in.readByte()] = content;
					
					// This trailing short is read only to keep the stream aligned and is not used.
					in.readShort();
						
				} catch (Exception e)
				{
				}
				
			}
		} catch (Throwable e)
		{
			throw rethrow(e);
		}
		
	}
	
	public void playerUpdate(Player p, String eventType, Object eventData)
	{

	}
	
	public Battle(int width, int height, Widget label, Widget bottom)
	{
		markedIndex = -1;
		focusIndex = -1;
		margin = 17;
		labelBox = label;
		bottomPanel = bottom;
		layoutTop = 5;
		layoutBottom = 2;
		// Text is wrapped 5 pixels in from each side; e.g. a width of 176 gives 166.
		textWidth = width - 5 - 5;
		arrowY = height;
		widgets = new Vector();
		computeLayout();
	}
	
	private void computeLayout()
	// Reserve room for the header and footer widgets and compute the height left for the content.
	{
		if (labelBox == null)
		{
			posX = 0;
		} else
		{
			// posX holds the header height plus 5, used as the top offset despite its name.
			posX = labelBox.getHeight() + 0 + 5;
		}
		// A footer offset already set is kept; it is computed only while posY is 0.
		if (posY == 0)
		{
			if (bottomPanel == null)
			{
				posY = 0;
			} else
			{
				posY = bottomPanel.getHeight() + 2 + 2;
			}
		}
		spare = arrowY - layoutBottom - posX - posY;
		// 12 more pixels are held back from the content height; e.g. height 208, no header or
		// footer: 208 - 2 - 0 - 0 - 12 = 194.
		spare -= 12;
	}
	
	public Widget addWidget(int type, int id, Object content)
	{
		Widget widget = new Widget(type, id, content);
		widgets.addElement(widget);
		return widget;
	}
	
	public void addWidget(Widget widget, int id)
	{
		widget.id = id;
		addWidget(widget);
	}
	
	private void addWidget(Widget widget)
	{
		widgets.addElement(widget);
	}
	
	public Widget addItem(int type, Object content, boolean splitBars)
	// Type 3 adds text (a String or String[]) as wrapped lines and returns null; other types add one widget.
	{
		if (type == 3 && content != null)
		{
			if (content instanceof String)
			{
				String s = (String) content;
				int start = 0;
				int end;
				// A segment ends at the next '\n'; '|' is used only when the text has no '\n'
				// after the start and splitBars is set.
				if ((end = s.indexOf("\n")) < 0)
				{
					end = s.length();
					if (splitBars && (end = s.indexOf("|")) < 0)
					{
						end = s.length();
					}
				}
				// Text that begins with a line break is added as a single unwrapped widget.
				if (end == 0)
				{
					widgets.addElement(new Widget(2, null, s));
				} else
				{
					while (start < end)
					{
						String[] lines = wrapText(s.substring(start, end), textWidth, 0);
						for (int i1 = 0; i1 < lines.length; i1++)
						{
							Widget line = new Widget(2, null, lines[i1]);
							line.align = 3;
							widgets.addElement(line);
						}
						// Each pass skips the separator character; an empty segment between two
						// separators ends the loop.
						start = end + 1;
						if ((end = s.indexOf("\n", start)) < 0)
						{
							end = s.length();
							if (splitBars && (end = s.indexOf("|", start)) < 0)
							{
								end = s.length();
							}
						}
					}
				}
			} else
			{
				String[] items = (String[]) content;
				// 'type' is reused as the item count; each string is added as text of type 3.
				type = items.length;
				for (int i = 0; i < type; i++)
				{
					addItem(3, items[i], splitBars);
				}
			}
			return null;
		}
		Widget widget = new Widget(type, null, content);
		widgets.addElement(widget);
		return widget;
	}
	
	public static String[] wrapText(String text, int width, int font)
	// Split the text at line breaks ('\n' or '|') and wrap each line to the given width.
	{
		// '|' is treated like '\n' here, whatever splitBars was in addItem.
		text = text.replace('|', '\n');
		Vector lines = new Vector();
		int start;
		int end;
		for (start = 0; (end = text.indexOf("\n", start)) != -1; start = end + 1)
		{
			wrapLine(lines, text.substring(start, end), width, font);
		}
		text = text.substring(start);
		wrapLine(lines, text, width, font);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	private static void wrapLine(Vector lines, String line, int width, int font)
	// Break a line at spaces so that each part is narrower than 'width'.
	{
		if (stringWidth(font, line) > width)
		{
			int start = 0;
			int end = 1;
			int lastBreak = 1;
			while (start < end)
			{
				if (stringWidth(font, line.substring(start, end)) >= width)
				{
					// lastBreak steps back one character at a time until the part is narrower than
					// 'width'.
					for (; stringWidth(font, line.substring(start, lastBreak)) >= width; lastBreak--)
					{
					}
					// A break on a space drops the space; otherwise the character at the break
					// stays on this line.
					if (line.charAt(lastBreak) == ' ')
					{
						lines.addElement(line.substring(start, lastBreak));
					} else
					{
						lines.addElement(line.substring(start, lastBreak + 1));
					}
					start = lastBreak + 1;
				} else if (end == line.length())
				{
					lines.addElement(line.substring(start, end));
					return;
				}
				lastBreak = end;
				if ((end = line.indexOf(' ', end + 1)) == -1)
				{
					end = line.length();
				}
			}
			return;
		}
		lines.addElement(line);
	}
	
	public void handleKey(int key)
	// -1/50 move the focus up, -2/56 down; -3/-4 change the option of the focused widget;
	// fire keys (-5, -6, 0, 53) trigger it, -7 triggers the close button.
	{
		Widget target = null;
		if (key != -2 && key != 56)
		{
			if (key != -1 && key != 50)
			{
				if (centerPanel != null && (centerPanel.type == 0 || centerPanel.type == 1))
				{
					// Left/right and fire keys act on a focused widget of type 0 or 1; its option
					// index wraps at both ends.
					if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 || key == 53)
					{
						target = centerPanel;
						if (centerPanel.value instanceof Object[] && centerPanel.type == 0)
						{
							if (key == -3)
							{
								if (--centerPanel.selection < 0)
								{
									centerPanel.selection = ((Object[]) centerPanel.value).length - 1;
								}
							} else if (++centerPanel.selection == ((Object[]) centerPanel.value).length)
							{
								centerPanel.selection = 0;
							}
						} else if (centerPanel.options != null && centerPanel.options.length > 1
								&& centerPanel.type == 0)
						{
							if (key == -3)
							{
								if (--centerPanel.selection < 0)
								{
									centerPanel.selection = centerPanel.options.length - 1;
								}
							} else if (++centerPanel.selection >= centerPanel.options.length)
							{
								centerPanel.selection = 0;
							}
						} else if (key == -3 || key == -4)
						{
							// Left/right on a widget without options do nothing, but fire keys
							// still trigger it.
							target = null;
						}
					}
					mainCanvas.requestRedraw();
				}
			} else
			{
				moveFocus(true);
				mainCanvas.requestRedraw();
			}
		} else
		{
			moveFocus(false);
			mainCanvas.requestRedraw();
		}
		if (target == null && (key == -6 || key == -5 || key == 0) && hitBox != null)
		{
			target = hitBox;
		}
		// The right soft key goes to the close button unless the focused widget consumes it.
		if (target == null && key == -7 && closeButton != null && (centerPanel == null || !centerPanel.consumesBack))
		{
			target = closeButton;
		}
		// Type 10 widgets open the menu they hold.
		if (target != null && target.type == 10)
		{
			mainCanvas.handleAction(target, this);
			mainCanvas.openMenu((Battle) target.value);
			// The action for a type 10 widget is sent before its menu opens, and no click sound
			// follows.
			target = null;
		}
		if (target != null)
		{
			mainCanvas.handleAction(target, this);
			playSound(16);
		}
	}
	
	private void moveFocus(boolean up)
	// Move the focus to the previous/next focusable widget and scroll to keep it visible.
	{
		Widget previous = centerPanel;
		if (up)
		{
			int max = Math.max(0, scrollTop - 1);
			// Going up from the top wraps to the last widget unless bit 0 of cycleIndex is set.
			if (focusIndex == max && (cycleIndex & 1) == 0)
			{
				focusIndex = widgets.size() - 1;
				centerPanel = (Widget) widgets.elementAt(focusIndex);
				// After wrapping, the list scrolls so that the last widget is in the last visible
				// row.
				scrollTop = widgets.size() - visibleCount;
				computeVisibleCount();
				return;
			}
			while (focusIndex > max)
			{
				focusIndex--;
				if (((Widget) widgets.elementAt(focusIndex)).isFocusable())
				{
					break;
				}
			}
			while (focusIndex < scrollTop)
			{
				scrollTop--;
				computeVisibleCount();
			}
		} else
		{
			int min = Math.min(widgets.size() - 1, scrollTop + visibleCount);
			// A focus already past the visible area is left where it is.
			if (focusIndex > min)
			{
				return;
			}
			if (focusIndex == min && (cycleIndex & 1) == 0)
			{
				focusIndex = 0;
				centerPanel = (Widget) widgets.elementAt(focusIndex);
				scrollTop = 0;
				computeVisibleCount();
				return;
			}
			while (focusIndex < min)
			{
				focusIndex++;
				if (((Widget) widgets.elementAt(focusIndex)).isFocusable())
				{
					break;
				}
			}
			while (focusIndex >= scrollTop + visibleCount)
			{
				scrollTop++;
				computeVisibleCount();
			}
		}
		centerPanel = (Widget) widgets.elementAt(focusIndex);
		onFocusChanged();
		// The focus sound plays only when moving between two different focusable widgets.
		if (previous != null && previous.isFocusable() && centerPanel != previous && centerPanel.isFocusable())
		{
			playSound(15);
		}
	}
}
