/*
 * Models one battle unit read from a tagged binary record, plus helpers over the shared static
 * units array for sorting, random matching and bulk sprite release. loadSprites builds up to three
 * Actor instances per unit. playActive or updateActive places them, and repeated advanceAnimation
 * calls hand over from the idle animation to the active one and trigger screen effects.
 * drawDetails and drawIcon render stats and status, using getPower, getExpAgainst and getReach to
 * derive adjusted values from flags, rank and sortKey.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

public final class Unit
{
    /**
     * sortKey orders units, selects their name and description text, and chooses special effects
     * and reach.
     */
    public byte sortKey;
    public byte team;
    public byte spriteIndex;
    public byte flags;
    public byte rank;
    /**
     * Stays -1 unless the record carries tag 1; isIdle checks for 0 and isDead for 1.
     */
    private byte state = -1;
    private byte exp;
    public byte power;
    public byte charge;
    public boolean active;
    public boolean flagged;
    public byte agility;
    public byte range;
    public boolean ranged;
    public boolean hasOverlay;
    public byte cooldown;
    public short duration;
    public Actor idleSprite;
    public Actor activeSprite;
    public Actor overlaySprite;
    public static Unit[] units;

    public Unit(DataInputStream dataStream)
        throws IOException
    {
        this.sortKey = dataStream.readByte();
        this.team = dataStream.readByte();
        this.spriteIndex = dataStream.readByte();
        this.flags = dataStream.readByte();
        // After four fixed bytes comes a count of tagged properties, each a tag byte followed by a
        // value whose type depends on the tag; only tags 0–11 read a value, so records must use no
        // other tags.
        short propertyCount = dataStream.readShort();
        for (int property = 0; property < propertyCount; property++)
        {
            switch (dataStream.readByte())
            {
            case 0:
                this.rank = dataStream.readByte();
                break;

            case 1:
                this.state = dataStream.readByte();
                break;

            case 2:
                this.exp = dataStream.readByte();
                break;

            case 3:
                this.power = dataStream.readByte();
                break;

            case 4:
                this.charge = dataStream.readByte();
                break;

            case 5:
                this.active = dataStream.readBoolean();
                break;

            case 6:
                this.agility = dataStream.readByte();
                break;

            case 7:
                this.range = dataStream.readByte();
                break;

            case 8:
                this.cooldown = dataStream.readByte();
                break;

            case 9:
                this.duration = dataStream.readShort();
                break;

            case 10:
                this.ranged = dataStream.readBoolean();
                break;

            case 11:
                this.hasOverlay = dataStream.readBoolean();
                break;
            }
        }

        // flagged is set only here, from the state just read.
        this.flagged = this.state == 1;
    }

    public static final void sortByKey()
    {
        int elementCount = units.length;
        // Bubble sort ascending by sortKey: each pass pushes the largest remaining key to the end,
        // so the scanned range shrinks by one. A pass with no swap ends it, strict comparison
        // keeps equal keys in order, and an empty array ends after one empty pass.
        for (boolean swapped = true; swapped;)
        {
            swapped = false;
            elementCount--;
            for (int elementIndex = 0; elementIndex < elementCount; elementIndex++)
            {
                if (units[elementIndex].sortKey > units[elementIndex + 1].sortKey)
                {
                    Unit swapTemp = units[elementIndex];
                    units[elementIndex] = units[elementIndex + 1];
                    units[elementIndex + 1] = swapTemp;
                    swapped = true;
                }
            }

        }

    }

    public static final Unit getByIndex(byte unitIndex)
    {
        return units[unitIndex];
    }

    public static final Unit findMatch(int criteria, int target)
    {
        // Search from a random start to the end, then wrap around to the beginning
        byte searchStart;
        for (byte index = searchStart = (byte)BattleScreen.randomInt(units.length - 1); index < units.length; index++)
        {
            if (units[index].matchesCondition(criteria, target))
            {
                return units[index];
            }
        }
        byte searchOffset;
        for (searchOffset = 0; searchOffset < searchStart && !units[searchOffset].matchesCondition(criteria, target); searchOffset++);
        return units[searchOffset];
    }

    private boolean matchesCondition(int condition, int value)
    {
        // Units with sortKey 25 never match any condition.
        switch (this.sortKey)
        {
        case 25:
            return false;
        }
        // Condition 0 matches rank; 1 an active, not dead unit with power at least value; 2 a
        // targetable unit with neither flag 0x20 nor 0x10; 3 enemies; 4 idle units; 5 non-enemies
        // with flag 0x10. Any other condition never matches.
        switch (condition)
        {
        case 0:
            if (this.rank == value)
            {
                return true;
            }
            break;

        case 1:
            if (this.power >= value && this.state != 1 && this.active)
            {
                return true;
            }
            break;

        case 2:
            if (!isTargetable() || (this.flags & 0x20) != 0 || (this.flags & 0x10) != 0)
            {
                break;
            }
            return true;

        case 3:
            if (isEnemy())
            {
                return true;
            }
            break;

        case 4:
            if (isIdle())
            {
                return true;
            }
            break;

        case 5:
            if ((this.flags & 0x10) != 0 && !isEnemy())
            {
                return true;
            }
            break;
        }
        return false;
    }

    public final void loadSprites()
    {
        // Takes a reference on the shared sprite template before copying it; releaseSprites and
        // releaseAllSprites give it back.
        Actor.acquireSprite(this.spriteIndex);
        Actor.compactCache();
        this.idleSprite = new Actor(Actor.spriteTemplates[this.spriteIndex]);
        this.idleSprite.looping = true;
        // Team 2 units keep only an idle sprite here, because updateActive hands them their active
        // sprite.
        if (this.team == 2)
        {
            return;
        }
        this.activeSprite = new Actor(this.idleSprite);
        this.activeSprite.looping = true;
        if (this.hasOverlay)
        {
            this.overlaySprite = new Actor(this.activeSprite);
            this.overlaySprite.setAnimation(4);
        }
    }

    public final void updateActive(int screenX, int screenY, int animIndex, int loopFlag, Actor overlay, int overlayType)
    {
        // For enemies, the given Actor replaces the active sprite and overlayType becomes power
        // before the shared placement step.
        if (isEnemy())
        {
            this.power = (byte)overlayType;
            this.activeSprite = overlay;
        }
        playActive(screenX, screenY, animIndex, loopFlag);
    }

    public final Actor playActive(int screenX, int screenY, int animIndex, int loopFlag)
    {
        // The idle sprite is shown at the given point on animation 0, while the active sprite
        // waits hidden on animation 1 at (animIndex, loopFlag) until advanceAnimation reveals it.
        positionIdle(screenX, screenY);
        this.activeSprite.x = animIndex;
        this.activeSprite.y = loopFlag;
        this.activeSprite.visible = false;
        this.activeSprite.setAnimation(1);
        return this.activeSprite;
    }

    public final Actor getOverlaySprite()
    {
        if (this.hasOverlay)
        {
            this.overlaySprite.setAnimation(4);
        }
        return this.overlaySprite;
    }

    public final void positionIdle(int screenX, int screenY)
    {
        this.idleSprite.x = screenX;
        this.idleSprite.y = screenY;
        this.idleSprite.visible = true;
        this.idleSprite.setAnimation(0);
    }

    public final void setIdleOffset(int x, int y)
    {
        this.idleSprite.setOffset(x, y);
    }

    public final int drawDetails(int x, int y, int width, int padding, Unit2 comparison, int infoType, int companionIndex)
    {
        int lineHeight = BitmapFont.getAscent(0);
        int textY = y;
        String description = MainScreen.getText(0, 1 + this.sortKey * 2);
        String lines[] = Menu.wrapText(description, width - 2 * padding, 0);
        // One line per wrapped description line, plus five for name and four stats, or two when
        // flags equal 32 and only name and reach are shown.
        int boxHeight = lineHeight * ((this.flags == 32 ? 2 : 5) + lines.length);
        int panelHeight = boxHeight + lineHeight / 2;
        if (infoType == 1)
        {
            // Pushes the panel up when its bottom would come within 17 pixels of the canvas
            // bottom; this branch reads comparison.currentGauge, so comparison must be non-null
            // here.
            if (y + panelHeight >= (MainCanvas.height - 12) - 5)
            {
                y = ((MainCanvas.height - panelHeight) - 12) - 5 - 8;
            }
            BattleScreen.drawFrame(x, y, width, panelHeight, -1, 0, false);
            String partyText = (new StringBuffer()).append(MainScreen.getText(2, 19)).append(": ").append(comparison.currentGauge).toString();
            BitmapFont.drawString(0, partyText, x + 130, y + 4, 40);
            if (!isEnemy())
            {
                // Image 3 is tiled above the frame when spellIndex is past the first primary
                // entry, and below it when spellIndex is before the last.
                if (BattleScreen.instance.spellIndex > 0)
                {
                    GMIDlet.drawTile(GMIDlet.images[3], x + width / 2, (y - 5 - 4) - GMIDlet.getImageHeight(3) / 2, 1, 2, 0, 0);
                }
                if (BattleScreen.instance.spellIndex < BattleScreen.playerTeam.primaryCount - 1)
                {
                    GMIDlet.drawTile(GMIDlet.images[3], x + width / 2, y + panelHeight + 5 + 4, 1, 2, 0, 1);
                }
            }
        }
        else
        if (infoType == 2)
        {
            panelHeight += 16;
            // Bit 0x20 of companionIndex draws the panel above y instead of below it.
            if ((companionIndex & 0x20) != 0)
            {
                y -= panelHeight;
            }
            BattleScreen.drawTiledPanel(x, y, width, panelHeight);
            y += 8;
        }
        x += padding;
        BitmapFont.drawString(1, MainScreen.getText(0, this.sortKey * 2), x, y, 20);
        if (this.flags != 32)
        {
            y += lineHeight;
            String experienceText = (new StringBuffer()).append(MainScreen.getText(2, 0)).append(": ").append(exp).toString();
            // Shows how much the usableSkillsB mask lowers experience: exp 10 adjusted to 8 reads
            // as ': 10 - 2'.
            if (comparison != null && exp != getExpAgainst(comparison.usableSkillsB))
            {
                experienceText = (new StringBuffer()).append(experienceText).append(" - ").append(exp - getExpAgainst(comparison.usableSkillsB)).toString();
            }
            BitmapFont.drawString(0, experienceText, x, y, 20);
            y += lineHeight;
            String powerText = (new StringBuffer()).append(MainScreen.getText(2, 1)).append(": ").append(power).toString();
            // Shows the usableSkillsA bonus: power 10 boosted to 12 reads as ': 10 + 2'.
            if (comparison != null && power < getPower(comparison.usableSkillsA))
            {
                powerText = (new StringBuffer()).append(powerText).append(" + ").append(getPower(comparison.usableSkillsA) - power).toString();
            }
            BitmapFont.drawString(0, powerText, x, y, 20);
            y += lineHeight;
            String chargeText = (new StringBuffer()).append(MainScreen.getText(2, 2)).append(": ").toString();
            // A charge of zero shows a text entry instead of the number.
            if (charge == 0)
            {
                chargeText = (new StringBuffer()).append(chargeText).append(MainScreen.getText(3, 5)).toString();
            } else
            {
                chargeText = (new StringBuffer()).append(chargeText).append(charge).toString();
            }
            BitmapFont.drawString(0, chargeText, x, y, 20);
        }
        y += lineHeight;
        String rangeText = (new StringBuffer()).append(MainScreen.getText(2, 14)).append(": ").append(getReach()).toString();
        BitmapFont.drawString(0, rangeText, x, y, 20);
        y += lineHeight / 2;
        // In stages 32 and 6 a preview is drawn at three quarters of the panel width, and each
        // animation restarts when it reports frame -1, so it loops.
        if (BattleScreen.stage == 32 || BattleScreen.stage == 6)
        {
            if (this.flags != 32)
            {
                if (this.activeSprite != null)
                {
                    this.activeSprite.x = (x + width) - width / 4;
                    this.activeSprite.y = y;
                    this.activeSprite.setOffset(0, 0);
                    this.activeSprite.update();
                    if (this.activeSprite.frame == -1)
                    {
                        this.activeSprite.setAnimation(1);
                    }
                    if (this.overlaySprite != null)
                    {
                        this.overlaySprite.x = (x + width) - width / 4;
                        this.overlaySprite.y = y;
                        this.overlaySprite.setOffset(0, 0);
                        this.overlaySprite.update();
                        if (this.overlaySprite.frame == -1)
                        {
                            this.overlaySprite.setAnimation(4);
                        }
                    }
                }
            } else
            {
                // Units whose flags equal 32 show frame 0 or 1 of image 36, chosen by team,
                // instead of a sprite.
                int turnIcon = team != 0 ? 1 : 0;
                GMIDlet.drawFrame(36, (x + width) - GMIDlet.getImageWidth(36) / 2 - padding, textY + BitmapFont.getAscent(1), 2, 1, turnIcon, 0);
            }
        }
        for (int i = 0; i < lines.length; i++)
        {
            y += lineHeight;
            BitmapFont.drawString(0, lines[i], x, y, 20);
        }

        // Returns the y below the last description line plus two line heights, so the caller can
        // continue drawing.
        return y + lineHeight * 2;
    }

    public final void drawIcon(int x, int y)
    {
        // Flag 0x20 overrides the status with a team frame. Otherwise the first set bit among 1,
        // 2, 4 and 8 picks frames 0 to 3, 0x10 or 0x40 picks 4, and no bit gives frame 1; flags 6
        // picks frame 1 because bit 2 is tested before bit 4.
        if ((this.flags & 0x20) != 0)
        {
            int indicatorType = team != 0 ? 1 : 0;
            GMIDlet.drawFrame(36, x + 5, y + 6, 2, 1, indicatorType, 0);
            return;
        }
        int statusType = 1;
        if ((this.flags & 1) != 0)
        {
            statusType = 0;
        }
        else
        if ((this.flags & 2) != 0)
        {
            statusType = 1;
        }
        else
        if ((this.flags & 4) != 0)
        {
            statusType = 2;
        }
        else
        if ((this.flags & 8) != 0)
        {
            statusType = 3;
        }
        else
        if ((this.flags & 0x10) != 0 || (this.flags & 0x40) != 0)
        {
            statusType = 4;
        }
        GMIDlet.drawFrame(35, x + 10, y + 3, 5, 1, statusType, 0);
    }

    public final boolean advanceAnimation()
    {
        boolean isAnimating = false;
        // Once the idle animation reports frame -1, it is hidden and the active sprite and any
        // overlay are shown and advanced on each call.
        this.idleSprite.update();
        if (this.idleSprite.frame == -1)
        {
            this.idleSprite.visible = false;
            this.activeSprite.visible = true;
            this.activeSprite.update();
            if (this.hasOverlay)
            {
                this.overlaySprite.visible = true;
                this.overlaySprite.update();
            }
            // These are set again on every call after the idle animation ends: sortKey 3 sets
            // shakeTicks to 10, 4 sets it to 20, and 12 calls initStars and sets flashTicks to 20.
            if (this.sortKey == 3)
            {
                BattleScreen.shakeTicks = 10;
            }
            else
            if (this.sortKey == 4)
            {
                BattleScreen.shakeTicks = 20;
            }
            else
            if (this.sortKey == 12)
            {
                BattleScreen.initStars();
                BattleScreen.flashTicks = 20;
            }
        }
        // True only after both the idle and active animations report frame -1.
        isAnimating = this.idleSprite.frame == -1 && this.activeSprite.frame == -1;
        return isAnimating;
    }

    public final byte getPower(byte skillMask)
    {
        int effectivePower = power;
        // A flag bit in skillMask adds a fifth, rounded down, so power 12 becomes 14; units in the
        // isDead state always report 0.
        if ((flags & skillMask) != 0)
        {
            effectivePower += power / 5;
        }
        return state != 1 ? (byte)effectivePower : 0;
    }

    public final void reset()
    {
        power = 0;
        activeSprite = null;
    }

    public final short getExpAgainst(byte skillMask)
    {
        int effectiveExp = exp;
        if ((flags & skillMask) != 0)
        {
            // A matching flag bit removes a fifth, rounded down, so exp 12 becomes 10; unlike
            // getPower, this applies in any state.
            effectiveExp -= exp / 5;
        }
        return (short)effectiveExp;
    }

    public final short getExp()
    {
        return (short)exp;
    }

    public final boolean isAlly()
    {
        return team == 1;
    }

    public final boolean isEnemy()
    {
        return team == 2;
    }

    public final boolean isTargetable()
    {
        // Inactive non-enemy units are targetable, and units in the isDead state are targetable on
        // any team.
        return !active && team != 2 || state == 1;
    }

    public final boolean isIdle()
    {
        return state == 0;
    }

    public final boolean isDead()
    {
        return state == 1;
    }

    public final int getReach()
    {
        // Without flag 0x20 reach is rank plus one; with it, sortKey 31 or 32 gives 1, 33 or 34
        // gives 2, and others give 3.
        if ((flags & 0x20) == 0)
        {
            int melee = rank;
            return melee + 1;
        }
        if (sortKey == 31 || sortKey == 32)
        {
            int ranged = 1;
            return ranged;
        }
        if (sortKey == 33 || sortKey == 34)
        {
            int flying = 2;
            return flying;
        } else
        {
            return 3;
        }
    }

    public final void releaseSprites()
    {
        Actor.releaseSprite(spriteIndex);
        overlaySprite = null;
        activeSprite = null;
        idleSprite = null;
    }

    public static final void releaseAllSprites()
    {
        // Drops every remaining reference to each unit's sprite, compacting the cache once per
        // sprite; later units sharing a spriteIndex find a count of zero and are skipped.
        for (int index = 0; index < units.length; index++)
        {
            byte spriteIndex = getByIndex((byte)index).spriteIndex;
            int refCount = Actor.getSpriteRefCount(spriteIndex);
            if (refCount > 0)
            {
                for (int i = 0; i < refCount; i++)
                {
                    Actor.releaseSprite(spriteIndex);
                }

                Actor.compactCache();
            }
        }

    }
}
