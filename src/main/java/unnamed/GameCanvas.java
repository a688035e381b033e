package unnamed;

import com.iplay.pillowfight.Pillowfight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The single canvas object holds per-match and career counters as instance fields, while screen
 * geometry, fonts, strings and sprite tables are static and shared with the static drawing
 * helpers.
 */
public final class GameCanvas extends Canvas
{

    /**
     * Static defaults. The soft-key codes set here are swapped by the constructor that takes the
     * MIDlet, so after construction the left soft key is -22 and the right one is -21.
     */
    static
    {
        leftSoftKey         = -21;
        rightSoftKey        = -22;
        // Key codes that must follow a '#' press (key code 35) in handleKeys; while cheatStep is 1
        // to 3 it indexes this table through cheatStep - 1, and each match moves cheatStep up by
        // one.
        digitKeys           = new int[] { 50, 48, 48 };
        showPortraits           = false;
        paused              = false;
        lineHeight          = 14;
        lineHeightBox       = 16;
        fontImage           = null;
        curOffsets          = null;
        curWidths           = null;
        charTable           = null;
        baseline            = 0;
        fontIndex           = 0;
        // One ascending table of row-start characters per font index. charIndex picks the last
        // entry not greater than a character and charOffset subtracts it, so each entry begins one
        // glyph row in the font image; font 2 has a single row.
        fontCharSets        = (new char[][] {
            {
                '!', 'F', 'l', '\u00cd'
            }, {
                '!', 'F', 'l', '\u00cd'
            }, {
                '!'
            }
        });
        // -1 means no arena was preset; startGameMode uses and then clears any other value.
        presetArena         = -1;
        arenaIndex          = -1;
        // Both round tallies packed into one int, the player's in the low nibble and the
        // opponent's in the next nibble, so state 7 can test them together with the mask 0x22.
        roundWins           = 0;
        // -1 until a match has been decided, then 0 for a player win and 1 for an opponent win.
        matchWinner         = -1;
        roundWinner         = -1;
        // Per-character bonus tables indexed by GameWorld.bonus, for five characters. Values 1..5
        // enter the damage formulas as offsets from 2 or 5, and drawTurnTray draws one icon per
        // point.
        attackBonus         = (new int[] {
            2, 3, 1, 5, 4
        });
        defenseBonus        = (new int[] {
            5, 2, 2, 1, 3
        });
        speedBonus          = (new int[] {
            2, 4, 5, 1, 4
        });
        // Music id for the fight. GameWorld.cycleIndex advances it each time startGameMode runs,
        // and it is started by startTurn, by command 4 on resume and by showNotify in state 110.
        soundId             = 2;
        localeSet           = false;
        // Row of the high-score table to highlight in state 107; insertScore sets it to the
        // inserted row and -1 means no highlight.
        selectedItem        = -1;
    }

    /**
     * Clearing keyHeld makes the next handleKeys see no key (lastKeyCode -1000), and zeroing
     * keyHeldCount makes the next press count as fresh, with keyHeldCount 1 on its first tick.
     */
    public final void keyReleased(int keyCode)
    {
        keyHeld = false;
        keyHeldCount = 0;
    }

    /**
     * Uses the font chosen by the last setFont call. The result counts one pixel of spacing after
     * each glyph, so three glyphs 5 pixels wide measure 18.
     */
    public static int textWidth(char text[])
    {
        return measureText(text, text.length);
    }

    /**
     * frame is one coordTable row read as source x, source y, width and height. drawImageClipped
     * clips to that cell so only one sprite of the sheet shows, and it leaves that clip set for
     * whatever is drawn next.
     */
    public static void drawSprite(Graphics g, Image image, int x, int y, short[] frame, int anchor)
    {
        drawImageClipped(g, image, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    /**
     * Draws three rows labelled by strings 50, 51 and 52, each with one icon per point of the
     * character's attack, defense and speed bonus. setFont(0, 2) sets lineHeight to 14 first, so
     * the tray is 42 pixels high and its rows are 14 apart.
     */
    public final void drawTurnTray(Graphics g, int character)
    {
        setFont(0, 2);
        // coordTable[1] is the frame drawPortraits puts in the bottom corners, so subtracting its
        // height (index 3) keeps the tray above those corner sprites.
        int y = screenHeight - (coordTable[1][3] + 0) - 3 * lineHeight;
        int height = 3 * lineHeight;
        int width = screenWidth + 2;
        // x -1 and a width of screenWidth + 2 push the frame's side edges just past both screen
        // edges.
        MainGame.drawFrame(g, -1, y, width, height, 0);
        MainGame.drawBarStripes(g, -1, y, width, height, width >> 1, tick);
        drawSlot(g, 50, attackBonus[character], 10, y);
        drawSlot(g, 51, defenseBonus[character], 10, y + lineHeight);
        drawSlot(g, 52, speedBonus[character], 10, y + lineHeight * 2);
    }

    public static void clipScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        // The clip is reset because the sprite and glyph helpers leave a small clip behind;
        // without the reset the fill would cover only the last drawn cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void exitMenu(boolean flag)
    {
        // Returns to the main menu with the theme music restarted; flag chooses whether menu 2 is
        // opened.
        leaveMenu(flag, true);
    }

    public final void changeState(int next)
    {
        // The new state takes effect at the start of the next handleKeys, which copies nextState
        // into state, and tick restarts from 0.
        setNextState(next, true, false);
    }

    public final void changeStateFlag(int next, boolean flag)
    {
        // Same as changeState, but a false flag keeps tick running, as startTurn does when it
        // enters state 6.
        setNextState(next, flag, false);
    }

    public final int wrapText(char text[], int width)
    {
        // Wraps into block 0 of wrapped and replaces whatever block 0 held; drawParagraph and
        // drawStats read block 0 afterwards.
        return wrapTextInto(text, width, 0);
    }

    public static final int drawText(Graphics g, char text[], int x, int y, int anchor)
    {
        // Returns the width measured by measureText, which callers such as drawTwoLines use to
        // place the next piece of text.
        return drawString(g, text, text.length, x, y, anchor);
    }

    public static final int drawStringIdx(Graphics g, int index, int x, int y, int anchor)
    {
        // strings must already be loaded by loadStrings; index picks one entry of the loaded text.
        return drawText(g, strings[index], x, y, anchor);
    }

    public static void loadStrings()
    {
        // Replaces the whole string table. The file comes from GameWorld.getLevelPath for
        // MainGame.saveSlot, so the slot must be set before this runs, as state 20 does.
        strings = GameWorld.loadText(GameWorld.getLevelPath(MainGame.saveSlot, false));
    }

    public final void flush()
    {
        // serviceRepaints waits until paint has run, so the loading states can show each progress
        // step between blocking loads inside one handleKeys call.
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the match tallies, including the round wins in roundWins and both winners.
     */
    private void resetCounters()
    {
        // attempts 0 makes the next startTurn show the intro screen (state 110) before the first
        // round.
        attempts = 0;
        phase = 0;
        scrollOffset = 0;
        roundWins = 0;
        matchWinner = -1;
        // roundWinner is set to 0 here, the same value setRoundWinner uses for a player win.
        roundWinner = 0;
        freezeTicks = 0;
    }

    /**
     * Full-screen mode is requested before any size is read; paint reads getWidth and getHeight
     * later, in state 0.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    public final void closeMenu()
    {
        exitMenu(true);
    }

    public final void openGameMenu()
    {
        // Block 0 gets string 383 wrapped to menuX, and the splash sequence in state 3 draws that
        // block at the bottom while its three images change.
        setFont(0, 8);
        wrapText(strings[383], menuX);
        changeState(3);
    }

    public final void startFight()
    {
        // Menu 12 is opened with the flag true, and state 16 then passes each menu command to
        // handleCommand.
        ui.openMenu(12, 0, true);
        changeState(16);
    }

    public GameCanvas(Pillowfight midlet)
    {
        // Runs the no-argument constructor first, which switches to full-screen mode.
        this();
        turn                = 1;
        cheatStep           = 0;
        // fpsText holds the debug frame-rate line: state 20 copies a six-char prefix into it and
        // paint writes up to four digits starting at index 5.
        fpsText             = new char[9];
        players             = new GameWorld[2];
        // Level letters indexed by selectedChar. In modes 0 and 5, state 21 loads the opponent
        // from '/' followed by one of these letters, so selectedChar must stay below 18 there.
        letters             = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r' };
        // -1 means no effect is attached to the opponent's action 61 in state 60.
        effectId            = -1;
        fastestTicks        = -1;
        running             = true;
        resumeNeeded        = true;
        showTip             = false;
        // Three text blocks of at most 32 lines each. wrapTextInto fills them and records their
        // line counts in lineCounts.
        wrapped             = new char[3][32][30];
        lineCounts          = new int[3];
        wrapWidths          = new int[3];
        // numBuf is sized by textBufSize, so the high-score table's formatNumber call can write at
        // most 10 digits into it.
        textBufSize         = 10;
        numBuf              = new char[textBufSize];
        penaltyFlag         = false;
        // The fixed part of the progress record fills bytes 0 to 93 and byte 94 holds the char
        // count, so at most 405 chars of MainGame.emptyChars fit after it in these 500 bytes.
        saveBuf             = new byte[500];
        statOne             = 0;
        statTwo             = 0;
        statThree           = 0;
        // These values replace the ones from the static initializer; leftSoftKey drives the select
        // flag and rightSoftKey the back flag in handleKeys.
        leftSoftKey         = -22;
        rightSoftKey        = -21;
        // Every constructor call overwrites instance and MainGame.game, and the static helpers here
        // reach the fighters and menus through them.
        this.midlet         = midlet;
        instance            = this;
        MainGame.game         = this;
        selectedChar        = -1;
        // -1000 is the no-key value; handleKeys compares lastKeyCode against it to tell a held key
        // from none.
        lastKey             = -1000;
        lastKeyCode         = -1000;
    }

    /**
     * The platform calls this when the canvas is hidden. running guards the body so it acts once
     * per hide, and showNotify undoes it while resumeNeeded is set.
     */
    public final void hideNotify()
    {
        if(running)
        {
            paused = true;
            resumeNeeded = true;
            running = false;
            onHide();
        }
    }

    public static boolean hasFlag(long flag)
    {
        // True only when every bit of flag is set in unlockFlags, so a flag of 0 returns true.
        if((unlockFlags & flag) == flag)
            return true;
        else
            return false;
    }

    /** Index of the lowest bit set in the item mask. */
    public static int countBits()
    {
        long bit = 1L;
        int index = 0;
        // Only bits 0 to 26 are checked. With none of them set the loop runs out and 27 is
        // returned; itemMask 0x8 stops at bit 3 and returns 3.
        for(int i = 0; i < 27 && (itemMask & bit) != bit; i++)
        {
            bit <<= 1;
            index++;
        }
        return index;
    }

    public static int playerClass()
    {
        // Maps the opponent's level letter 'b' to 'e' onto 1 to 4, and 'a' or any other letter
        // onto 0. drawStats adds the result to 56 to pick the class sprite frame.
        if(instance.opponent.letters[0] != 'a')
        {
            if(instance.opponent.letters[0] == 'b')
                return 1;
            if(instance.opponent.letters[0] == 'c')
                return 2;
            if(instance.opponent.letters[0] == 'd')
                return 3;
            if(instance.opponent.letters[0] == 'e')
                return 4;
        }
        return 0;
    }

    /**
     * Draws the lines of one wrapped block, one lineHeight apart, at centerX whatever the anchor,
     * and returns the y below the last line. With the VCENTER bit (2) the block is first raised by
     * half its height: 3 lines of 14 pixels at y 100 start at 79.
     */
    public final int drawParagraph(Graphics g, int y, int block, int anchor)
    {
        if((anchor & 2) == 2)
            y -= lineCounts[block] * lineHeight / 2;
        for(int i = 0; i < lineCounts[block]; i++)
        {
            drawText(g, wrapped[block][i], centerX, y, anchor);
            y += lineHeight;
        }

        return y;
    }

    /**
     * Adjusts a text y for the Graphics anchor bits: VCENTER (2) raises it by half a line and
     * BOTTOM (32) by a full line, while TOP and BASELINE leave it unchanged. VCENTER is tested
     * first.
     */
    private static int alignY(int y, int anchor)
    {
        if((anchor & 2) == 2)
            return y - lineHeight / 2;
        if((anchor & 0x20) == 32)
            return y - lineHeight;
        else
            return y;
    }

    /**
     * Does the same for x: HCENTER (1) shifts left by half the width and RIGHT (8) by the full
     * width, so width 40 at x 100 with HCENTER starts at 80.
     */
    private static int alignX(int x, int width, int anchor)
    {
        if((anchor & 1) == 1)
            return x - width / 2;
        if((anchor & 8) == 8)
            return x - width;
        else
            return x;
    }

    /**
     * immediate also switches state now, so the rest of the current handleKeys and the next paint
     * already use next; otherwise state changes at the start of the next tick.
     */
    public final void setNextState(int next, boolean resetTick, boolean immediate)
    {
        nextState = next;
        if(immediate)
            state = next;
        if(resetTick)
            tick = 0;
    }

    public final void setReady(boolean flag)
    {
        // phase carries the flag into the high-score screen (state 107): 1 when flag is true, 0
        // when it is false.
        int value;
        if(flag)
            value = 1;
        else
            value = 0;
        phase = value;
        changeState(107);
    }

    public final void resetPlayers()
    {
        // players must already hold both fighters, which state 20 sets up.
        for(int i = 0; i < 2; i++)
            players[i].resetFighter();

        // Clears the player's hit counter kept in totalTime, which state 60 compares with
        // opponent.helpOffset.
        player.totalTime = 0;
    }

    /**
     * During a freeze only the top bar is painted under the fighters. Fighters are drawn in the
     * order GameWorld.roundCount sets, the second on top. Mode 5 draws the versus HUD and every other mode
     * the dual HUD.
     */
    public final void drawGame(Graphics g)
    {
        fillScreen(g, 0);
        if(freezeTicks <= 0)
            MainGame.paintGame(g);
        else
            MainGame.drawStatusIcon(g);
        int index = GameWorld.roundCount;
        int i = 0;
        while(i < 2)
        {
            players[index].drawFighter(g);
            i++;
            index = 1 - index;
        }
        // Scenery and effects are drawn after both fighters, so they appear over them, and the HUD
        // comes last.
        MainGame.drawBackdropScenery(g);
        MainGame.drawEffects(g);
        if(subMode != 5)
        {
            MainGame.drawDualHud(g);
            return;
        }
        MainGame.drawVersusHud(g, players);
    }

    /**
     * Draws one cell of a sprite sheet. The anchor bits move the destination rectangle (RIGHT or
     * HCENTER for x, BOTTOM or VCENTER for y), the clip is set to that rectangle, and the whole
     * image is drawn shifted back by the cell's source position. Example: x 100, srcX 30 and width
     * 30 draw the image at 70, so its columns 30 to 59 show at 100 to 129.
     */
    private static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        if((anchor & 8) == 8)
            x -= width;
        else
        if((anchor & 1) == 1)
            x -= width >> 1;
        if((anchor & 0x20) == 32)
            y -= height;
        else
        if((anchor & 2) == 2)
            y -= height >> 1;
        g.setClip(x, y, width, height);
        // With a null image only the clip is set and nothing is drawn; either way the clip stays
        // set for later calls.
        if(image != null)
            g.drawImage(image, x - srcX, y - srcY, 0);
    }

    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor)
    {
        // The full-screen clip is restored first because earlier sprite draws leave a cell clip
        // behind.
        clipScreen(g);
        if(image == null)
        {
            // A missing image draws a single pixel in the current color instead.
            g.fillRect(x, y, 1, 1);
            return;
        }
        g.drawImage(image, x, y, anchor);
    }

    public static void drawThreeLines(Graphics g, int y, char label[], char value[], char points[])
    {
        // Three columns on one row: the label at x 2 with TOP|LEFT (20), the value right-aligned
        // 14 pixels before 81% of the width, and the points right-aligned at the screen edge with
        // TOP|RIGHT (24). A null part is skipped. Example: screenWidth 176 puts the value's right
        // edge at 128.
        if(label != null)
        {
            setFont(0, 8);
            drawText(g, label, 2, y, 20);
        }
        if(value != null)
        {
            setFont(0, 2);
            drawText(g, value, screenWidth * 81 / 100 - 14, y, 24);
        }
        if(points != null)
        {
            setFont(0, 8);
            drawText(g, points, screenWidth, y, 24);
        }
    }

    private static void drawTwoLines(Graphics g, int y, char label[], char value[])
    {
        // The value starts right after the label's measured width, so the two read as one line;
        // with a null label the value starts at x 2.
        int width = 0;
        if(label != null)
        {
            setFont(0, 8);
            width = drawText(g, label, 2, y, 20);
        }
        if(value != null)
        {
            setFont(0, 2);
            drawText(g, value, 2 + width, y, 20);
        }
    }

    public static void drawOptions(Graphics g, int right, int left)
    {
        // Soft-key captions from the string table in the bottom corners, the left one with
        // BOTTOM|LEFT (36) and the right one with BOTTOM|RIGHT (40). -1 leaves a side empty, and
        // the font is set only if something is drawn.
        if(left != -1 || right != -1)
            setFont(0, 2);
        if(left != -1)
            drawStringIdx(g, left, 0, screenHeight, 36);
        if(right != -1)
            drawStringIdx(g, right, screenWidth, screenHeight, 40);
    }

    public static void drawPortraits(Graphics g, int right, int left)
    {
        // Same corners as drawOptions, but drawing coordTable frames from image 7. The first
        // argument is the right-hand frame, so drawPortraits(g, 1, -1) shows only frame 1 on the
        // right.
        if(left != -1)
            drawSprite(g, GameWorld.images[7], 0, screenHeight, coordTable[left], 36);
        if(right != -1)
            drawSprite(g, GameWorld.images[7], screenWidth, screenHeight, coordTable[right], 40);
    }

    private static void drawSlot(Graphics g, int label, int count, int x, int y)
    {
        // Icons use frame 55, start 90 pixels right of x and step 10 pixels, one per point of
        // count; a count of 0 draws only the label.
        drawText(g, strings[label], x, y, 0);
        Image image = GameWorld.images[7];
        if(55 <= coordTable.length)
        {
            for(int i = 0; i < count; i++)
                drawSprite(g, image, x + 90 + i * 10, y, coordTable[55], 20);

        }
    }

    /**
     * Draws a framed bar from x -1 across the screen and tiles frame 35 of image 62 every 13
     * pixels along one strip above the bar and one below it.
     */
    public final void drawPanel(Graphics g, int y, int height)
    {
        clipScreen(g);
        MainGame.drawFramedBar(g, -1, y, screenWidth + 3, height, centerX, tick);
        Image image = GameWorld.getImage(62);
        // The upper strip starts 14 pixels above the bar and the lower one 6 pixels below its
        // bottom edge.
        int top = y - 15 + 1;
        int x = 0;
        int bottom = y + height + 6;
        if(35 <= coordTable.length)
        {
            for(; x < screenWidth; x += 13)
            {
                drawSprite(g, image, x, top, coordTable[35], 0);
                drawSprite(g, image, x, bottom, coordTable[35], 0);
            }

        }
    }

    /** Writes value right-aligned into buf[start .. start + width). */
    public static final void formatNumber(char buf[], int start, int value, int width, boolean clear)
    {
        int length = buf.length;
        if(length != 0)
        {
            if(clear)
            {
                // clear blanks the whole buffer, not just the field, so any text outside the field
                // is erased too.
                for(int i = 0; i < buf.length; i++)
                    buf[i] = ' ';

            }
            // The field is cut at the end of the buffer, so a field that would run past it keeps
            // only the lowest digits that fit.
            if(start + width > length)
                width = length - start;
            boolean done = false;
            // Digits are written right to left from the field's last slot. Example: a 10-char
            // buffer, start 0, width 4 and value 42 give '  42'.
            int pos = start + width - 1;
            for(int i = 0; i < width; i++)
            {
                if(!done)
                {
                    buf[pos] = (char)(value % 10 + 48);
                    value /= 10;
                } else
                {
                    buf[pos] = ' ';
                }
                pos--;
                // done is set only after a digit is written, so a value of 0 still writes one '0'
                // before the padding.
                if(value == 0)
                    done = true;
            }

        }
    }

    /**
     * Adds glyph width plus one pixel of spacing for each character. Offset -1 (char 160) adds a
     * fixed 5 and offset -256 (chars 130 and 8203) adds nothing.
     */
    public static int measureText(char text[], int length)
    {
        int width = 0;
        for(int i = length - 1; i >= 0; i--)
        {
            char ch = text[i];
            // An exception from a character outside the current tables is swallowed, so that
            // character adds no width.
            try
            {
                int row = charIndex(ch);
                int offset = charOffset(ch, row);
                if(offset != -256)
                {
                    if(offset >= 0)
                        width += 1 + curWidths[row][offset];
                    else
                        width += 5;
                } else
                {
                    width += 0;
                }
            }
            catch(Exception e) { }
        }

        return width;
    }

    /**
     * highScores holds five rows of two ints, a name index and a score, best first. Returns true
     * and sets selectedItem when score beats a row.
     */
    public static boolean insertScore(int score)
    {
        int slot = -1;
        // Scanning from row 4 down to row 0 leaves slot at the highest row the score beats.
        // Example: scores 500, 400, 300, 200, 100 and a new score of 350 give slot 2; a tie beats
        // nothing.
        for(int i = 4; i >= 0; i--)
            if(score > highScores[i * 2 + 1])
                slot = i;

        if(slot != -1)
        {
            int i = 3;
            selectedItem = slot;
            // Rows slot to 3 move down one place and row 4 drops out: in the example, 300 and 200
            // move to rows 3 and 4.
            for(; i >= slot; i--)
            {
                int from = i * 2;
                int to = (i + 1) * 2;
                highScores[to + 0] = highScores[from + 0];
                highScores[to + 1] = highScores[from + 1];
            }

            // The new row gets name index 0, which state 107 draws as strings[367].
            highScores[slot * 2 + 0] = 0;
            highScores[slot * 2 + 1] = score;
            return true;
        }
        return false;
    }

    public static int charIndex(char ch)
    {
        // Scans charTable from the end for the last row start not greater than ch; a character
        // below the first entry falls back to row 0.
        int i;
        for(i = charTable.length - 1; i >= 0 && ch < charTable[i]; i--);
        if(i < 0)
            return 0;
        else
            return i;
    }

    public static final int digitCount(int value)
    {
        // Counts decimal digits, at most 10: 0 gives 1, 12345 gives 5, and -7 gives 1 after taking
        // its absolute value.
        if(value < 0)
            value = -value;
        int count = 0;
        for(; ++count < 10 && value >= 10; value /= 10) { }
        return count;
    }

    public static int flagFont(int flags)
    {
        // Maps parseMessage flag bits to a font index: bit 1 gives font 0, bit 2 gives font 1, and
        // -1 means keep the current font. Bit 1 wins if both are set.
        if((flags & 1) == 1)
            return 0;
        if((flags & 2) == 2)
            return 1;
        else
            return -1;
    }

    public static int flagAnchor(int flags)
    {
        // Maps flag bits 16, 32 and 64 to the Graphics anchors LEFT (4), RIGHT (8) and HCENTER
        // (1), checked in that order; -1 means keep the current alignment.
        if((flags & 0x10) == 16)
            return 4;
        if((flags & 0x20) == 32)
            return 8;
        if((flags & 0x40) == 64)
            return 1;
        else
            return -1;
    }

    public static int flagStyle(int flags)
    {
        // Flag bit 4 gives style 8 and bit 8 gives style 2; -1 keeps the current style.
        if((flags & 4) == 4)
            return 8;
        if((flags & 8) == 8)
            return 2;
        else
            return -1;
    }

    public static int anchorX(int anchor)
    {
        // The x at which a line with that anchor is drawn: the right edge for RIGHT, centerX for
        // HCENTER, and 0 otherwise.
        if(anchor == 8)
            return screenWidth;
        if(anchor == 1)
            return centerX;
        return 0;
    }

    /**
     * Adds to the player's special meter, in mode 1 through MainGame.addCharge, unless the action
     * passes isLineBreak. Outside mode 1 the speed bonus adds 5 per point above 2: amount 10 with
     * speed 4 adds 20, and with speed 1 adds 5.
     */
    private void addPenalty(int amount)
    {
        if(!GameWorld.isLineBreak(player.action))
        {
            if(subMode != 1)
            {
                player.roundScore += amount + (speedBonus[player.bonus] - 2) * 5;
                return;
            }
            MainGame.addCharge(amount);
        }
    }

    public final int attackDamage()
    {
        // Damage the player takes from the opponent's current attack. The base is the opponent's
        // radius, speed or gravity, whichever of the right, up or fire key tests passes first,
        // plus (5 - the player's defense bonus) * 2. autoPlay, or an action that passes none of
        // the tests, gives 0.
        if(!autoPlay)
        {
            int factor;
            // Mode 5 doubles the damage when selectedChar is below 3.
            if(subMode == 5 && selectedChar < 3)
                factor = 2;
            else
                factor = 1;
            if(GameWorld.isRightKey(opponent.currentAction))
                return factor * (opponent.radius + (5 - defenseBonus[player.bonus]) * 2);
            if(GameWorld.isUpKey(opponent.currentAction))
                return factor * (opponent.speed + (5 - defenseBonus[player.bonus]) * 2);
            if(GameWorld.isFireKey(opponent.currentAction))
                return factor * (opponent.gravity + (5 - defenseBonus[player.bonus]) * 2);
        }
        return 0;
    }

    private int defenseValue()
    {
        // Damage the player's current action deals to the opponent. An action that passes
        // isLineBreak uses gravity + (speed bonus - 2) * 5. Otherwise stride and left-key actions
        // use radius or speed + (attack bonus - 2) * 2, and mode 8 or any other action gives 0.
        if(!GameWorld.isLineBreak(player.currentAction))
        {
            if(subMode != 8)
            {
                if(GameWorld.isStrideButton(player.currentAction))
                    return player.radius + (attackBonus[player.bonus] - 2) * 2;
                if(GameWorld.isLeftKey(player.currentAction))
                    return player.speed + (attackBonus[player.bonus] - 2) * 2;
            }
            return 0;
        }
        return player.gravity + (speedBonus[player.bonus] - 2) * 5;
    }

    private void tickTurn()
    {
        // turnDelay counts down first. Once it reaches 0, state 7 lowers turn by one per call,
        // while every other state puts turn back to 1 and clears both fighters' delayCounter.
        if(turnDelay <= 0)
        {
            if(state != 7)
            {
                turn = 1;
                player.delayCounter = 0;
                opponent.delayCounter = 0;
            } else
            {
                turn--;
            }
        } else
        {
            turnDelay--;
        }
        // turn is kept at 1 or more. Example: setTimer(6, 18) in state 7 holds turn at 6 for 18
        // calls, then steps it down to 1 over the next 5.
        if(turn < 1)
        {
            turn = 1;
            player.delayCounter = 0;
            opponent.delayCounter = 0;
        }
    }

    public final void setTimer(int turn, int turnDelay)
    {
        // A turn of 0 or less becomes 1, and both fighters' delayCounter take the resulting turn.
        if(turn <= 0)
            turn = 1;
        this.turn = turn;
        this.turnDelay = turnDelay;
        if(0 == 0)
        {
            player.delayCounter = this.turn;
            opponent.delayCounter = this.turn;
        }
    }

    public final void loadAssets()
    {
        int value;
        if(!GameWorld.soundOn)
            value = 1;
        else
            value = 0;
        // The toggle row is 0 when sound is on and 1 when it is off.
        ui.setToggle(value);
        tick = 0;
        // Blocks 0 and 1 hold strings 6 and 7, drawn above and below the countdown in state 1, and
        // block 2 holds string 383, drawn while the tip is up. All three are wrapped to menuX in
        // font 0.
        setFont(0, 2);
        wrapTextInto(strings[6], menuX, 0);
        wrapTextInto(strings[7], menuX, 1);
        wrapTextInto(strings[383], menuX, 2);
    }

    /**
     * Writes the whole progress record to the PF_STATUS store. storeFull is the "store full"
     * marker: it is set only when opening or writing fails with RecordStoreFullException. Once it
     * is set, saveProgress does nothing and startup shows the notice in state 122. Any other failure
     * returns with storeFull left false.
     */
    public final void saveProgress()
    {
        if(!storeFull)
        {
            try
            {
                // Deleting first drops any earlier record, so the store reopened below holds only
                // the new one; deleting a store that does not exist throws, and that is ignored.
                RecordStore.deleteRecordStore("PF_STATUS");
            }
            catch(Exception e) { }
            try
            {
                RecordStore store;
                try
                {
                    // Opening with create true makes the store if needed. Only a full store is
                    // turned into storeFull here; other opening errors reach the outer catch and
                    // return.
                    store = RecordStore.openRecordStore("PF_STATUS", true);
                }
                catch(RecordStoreFullException e)
                {
                    storeFull = true;
                    return;
                }
                try
                {
                    // Record layout in bytes: 0 save slot; 1 sound flag; 2-9 unlockFlags, low byte
                    // first; 10-13 levelsWon, flagB, consecutiveLosses, levelLosses; 14-29 coins and the
                    // three stats as big-endian ints; 30-34 penalty, flagE, flagF, currentLevel, maxLevel;
                    // 35-74 the ten highScores ints; 75-82 totalScore and rewardBits; 83-86 rating and
                    // totalHits3 as 16-bit values; 87-93 seven single bytes; then a count byte and
                    // that many chars. The reader in state 20 must follow exactly this order.
                    boolean newRecord = store.getNumRecords() == 0;
                    int pos = 0;
                    saveBuf[pos++] = MainGame.saveSlot;
                    saveBuf[pos++] = (byte)(!GameWorld.soundOn ? 0 : 1);
                    // unlockFlags goes out low byte first: bits 0 to 7 in byte 2, up to bits 56 to
                    // 63 in byte 9.
                    for(int i = 0; i < 8; i++)
                        saveBuf[pos++] = (byte)(unlockFlags >> i * 8 & 255);

                    saveBuf[pos++] = levelsWon;
                    saveBuf[pos++] = flagB;
                    saveBuf[pos++] = consecutiveLosses;
                    saveBuf[pos++] = levelLosses;
                    // Ints go out high byte first, so coins 300 is written as 0, 0, 1, 44.
                    saveBuf[pos++] = (byte)(coins >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(coins >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(coins >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(coins >> 0 & 0xff);
                    saveBuf[pos++] = (byte)(statOne >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(statOne >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(statOne >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(statOne >> 0 & 0xff);
                    saveBuf[pos++] = (byte)(statTwo >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(statTwo >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(statTwo >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(statTwo >> 0 & 0xff);
                    saveBuf[pos++] = (byte)(statThree >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(statThree >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(statThree >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(statThree >> 0 & 0xff);
                    // penalty and the single-byte fields after it are cast to byte, so only values
                    // from -128 to 127 come back unchanged.
                    saveBuf[pos++] = (byte)penalty;
                    saveBuf[pos++] = flagE;
                    saveBuf[pos++] = flagF;
                    saveBuf[pos++] = (byte)MainGame.currentLevel;
                    saveBuf[pos++] = (byte)MainGame.maxLevel;
                    for(int i = 0; i < 10; i++)
                    {
                        saveBuf[pos++] = (byte)(highScores[i] >> 24 & 0xff);
                        saveBuf[pos++] = (byte)(highScores[i] >> 16 & 0xff);
                        saveBuf[pos++] = (byte)(highScores[i] >> 8 & 0xff);
                        saveBuf[pos++] = (byte)(highScores[i] >> 0 & 0xff);
                    }

                    saveBuf[pos++] = (byte)(totalScore >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(totalScore >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(totalScore >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(totalScore >> 0 & 0xff);
                    saveBuf[pos++] = (byte)(MainGame.rewardBits >> 24 & 0xff);
                    saveBuf[pos++] = (byte)(MainGame.rewardBits >> 16 & 0xff);
                    saveBuf[pos++] = (byte)(MainGame.rewardBits >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(MainGame.rewardBits >> 0 & 0xff);
                    // rating and totalHits3 keep only their low 16 bits and are read back
                    // unsigned, so values from 0 to 65535 come back exactly.
                    saveBuf[pos++] = (byte)(rating >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(rating >> 0 & 0xff);
                    saveBuf[pos++] = (byte)(totalHits3 >> 8 & 0xff);
                    saveBuf[pos++] = (byte)(totalHits3 >> 0 & 0xff);
                    saveBuf[pos++] = (byte)losses;
                    saveBuf[pos++] = (byte)savedLosses;
                    saveBuf[pos++] = (byte)itemA;
                    saveBuf[pos++] = (byte)itemB;
                    saveBuf[pos++] = (byte)itemC;
                    saveBuf[pos++] = (byte)itemD;
                    saveBuf[pos++] = (byte)itemE;
                    // The char count goes into one byte, followed by one byte per char holding
                    // that char's low byte.
                    if(!newRecord)
                    {
                        saveBuf[pos++] = (byte)MainGame.emptyChars.length;
                        for(int i = 0; i < MainGame.emptyChars.length; i++)
                            saveBuf[pos++] = (byte)MainGame.emptyChars[i];

                    } else
                    {
                        saveBuf[pos++] = 0;
                    }
                    // A store with no record gets record id 1 from addRecord; otherwise record 1
                    // is overwritten. The loader reads record 1.
                    if(newRecord)
                        store.addRecord(saveBuf, 0, pos);
                    else
                        store.setRecord(1, saveBuf, 0, pos);
                    store.closeRecordStore();
                    return;
                }
                catch(RecordStoreFullException e) { }
            }
            catch(Exception e)
            {
                return;
            }
            // This line is reached only after a RecordStoreFullException during writing, because a
            // successful write returns right after closing the store.
            storeFull = true;
        }
    }

    /**
     * A quit request in mode 5 switches to mode 2 and shows the summary. matchWinner other than 0 (no
     * match yet, or a loss) reopens menu 12; otherwise the menu in state 9 opens.
     */
    public final void pauseOrQuit()
    {
        if(replayMode && subMode == 5)
        {
            subMode = 2;
            MainGame.restartLevel(false);
            return;
        }
        if(matchWinner != 0)
        {
            startFight();
            return;
        }
        // Otherwise the game returns to menu 3 in state 9, and in mode 5
        // MainGame.handleMenuAction(20) runs as well.
        exitMenu(true);
        ui.openMenu(3, 0, false);
        changeState(9);
        if(subMode == 5)
            MainGame.handleMenuAction(20);
    }

    /**
     * Pauses the fight states 6, 60 and 17 only: their state and tick go into returnState and
     * returnTick for command 4, pause menu 5 opens and state 8 follows. Music stops in every
     * state.
     */
    private void onHide()
    {
        if(state == 6 || state == 60 || state == 17)
        {
            returnState = state;
            returnTick = tick;
            ui.openMenu(5, 0, true);
            changeState(8);
        }
        GameWorld.stopMusic();
    }

    /**
     * Frees the listed fight images and the parsed viewer text and collects garbage before moving
     * to state 4, so the menus have memory to work with.
     */
    private void leaveMenu(boolean openMain, boolean playTheme)
    {
        GameWorld.releaseHighImages();
        GameWorld.releaseLowImages();
        GameWorld.images[59] = null;
        GameWorld.images[72] = null;
        GameWorld.images[58] = null;
        GameWorld.images[64] = null;
        GameWorld.images[65] = null;
        GameWorld.images[61] = null;
        GameWorld.images[60] = null;
        GameWorld.images[66] = null;
        menuLines = null;
        textFlags = null;
        MainGame.collectGarbage();
        if(playTheme)
        {
            // Sound 0, then music 0 and 18, start only when playTheme is set.
            GameWorld.playSound(0);
            GameWorld.startMusic(0);
            GameWorld.startMusic(18);
        }
        changeState(4);
        if(openMain)
            ui.openMenu(2, 0, true);
    }

    /**
     * Uses presetArena once, consuming it, or otherwise a random arena. lastMode decides
     * what follows the loading in state 21. Modes 1 and 2 load in 10 bar steps, the others in 22.
     */
    public final void startGameMode(int mode)
    {
        if(presetArena == -1)
        {
            arenaIndex = MainGame.randomArena();
        } else
        {
            arenaIndex = presetArena;
            presetArena = -1;
        }
        lastMode = mode;
        GameWorld.releaseHighImages();
        GameWorld.releaseLowImages();
        GameWorld.images[61] = null;
        GameWorld.images[59] = null;
        MainGame.collectGarbage();
        // The fight music advances to the next id on every game start.
        soundId = GameWorld.cycleIndex(soundId);
        if(mode != 2 && mode != 1)
        {
            progressBase = 0;
            progressSteps = 22;
        } else
        {
            progressBase = 0;
            progressSteps = 10;
        }
        changeState(21);
        phase = 0;
    }

    private static int charOffset(char c, int row)
    {
        // Returns c's glyph offset within row, or -1 for char 160 (a 5-pixel gap with no glyph)
        // and -256 for chars 130 and 8203 (no width). Code points 8220, 8222 and 8364 are first
        // moved to chars 253, 254 and 255 and measured from the row charIndex found for the
        // original code point.
        switch(c)
        {
        case 8220:
            c = '\u00fd';
            break;

        case 8222:
            c = '\u00fe';
            break;

        case 8364:
            c = '\u00ff';
            break;

        case 160:
            return -1;

        case 130:
        case 8203:
            return -256;
        }
        return c - charTable[row];
    }

    public static final void setFont(int font, int style)
    {
        // font -1 keeps the current font index but still reloads its tables; any style other than
        // 4, -1 included, selects the font's base image.
        if(font != -1)
            fontIndex = font;
        int image = 0;
        curOffsets = glyphOffsets[fontIndex];
        curWidths = glyphWidths[fontIndex];
        charTable = fontCharSets[fontIndex];
        // baseline is the height of one glyph row in the font image; drawChar and drawString step
        // row * baseline down the image to reach a row.
        baseline = MainGame.levelCodes[fontIndex];
        // Line heights per font: font 1 gets 11 and 12, font 0 gets 14 and 16, font 2 gets 27 and
        // 29. Any other index keeps the previous heights and image 0.
        if(fontIndex == 1)
        {
            image = 2;
            lineHeight = 11;
            lineHeightBox = 12;
        } else
        if(fontIndex == 0)
        {
            image = 0;
            lineHeight = 14;
            lineHeightBox = 16;
        } else
        if(fontIndex == 2)
        {
            lineHeight = 27;
            lineHeightBox = 29;
            image = 67;
        }
        // Style 4 selects the image after the font's base image: image 1 for font 0, image 3 for
        // font 1 and image 68 for font 2.
        if(style == 4)
            image++;
        fontImage = GameWorld.getImage(image);
    }

    /**
     * Totals and totalScore accumulate only in mode 2, while totalGain accumulates in every mode.
     * All per-round counters are then cleared, so this runs once per round.
     */
    public final void endTurn()
    {
        if(subMode == 2)
        {
            totalTries1 += roundTries1;
            totalTries2 += roundTries2;
            totalTries3 += roundTries3;
            totalHits1 += roundHits1;
            totalHits2 += roundHits2;
            totalHits3 += roundHits3;
            // Cells 56 and 110 change only when the career total of roundHits3 exceeds 50 and
            // grantAchievement also returns true.
            if(totalHits3 > 50 && MainGame.grantAchievement(4194304L))
            {
                ui.setCellKind(56, 0);
                ui.setCellKind(110, 0);
            }
            totalScore += roundBonus;
        }
        totalGain += roundBonus;
        roundTries1 = 0;
        roundTries2 = 0;
        roundTries3 = 0;
        roundHits1 = 0;
        roundHits2 = 0;
        roundHits3 = 0;
        roundTicks = 0;
        healthSamples = 0;
        healthSum = 0;
        roundCounter = 0;
        roundBonus = 0;
        hitFlag = false;
        missFlag = false;
        survivalRoundTicks = 0;
        survivalBonus = 0;
        survivalRounds = 0;
        fastestTicks = 0;
        survivalTotalTicks = 0;
    }

    /**
     * Resets all saved progress to defaults, enables items 87..124, copies the ten default
     * high-score ints and writes the record. restricted must already be known, because it caps
     * maxLevel at 3.
     */
    private void newGame()
    {
        GameWorld.soundOn = false;
        unlockFlags = 0L;
        levelsWon = 0;
        flagB = 0;
        consecutiveLosses = 0;
        levelLosses = 0;
        coins = 0;
        statOne = 0;
        statTwo = 0;
        statThree = 0;
        penalty = 0;
        misses = 0;
        flagE = 0;
        flagF = 0;
        MainGame.currentLevel = -1;
        MainGame.maxLevel = 0;
        if(restricted)
            MainGame.maxLevel = 3;
        int item = 87;
        totalScore = 0;
        rating = 0;
        bonusScore = 0;
        totalHits3 = 0;
        losses = 0;
        bestScore = 0;
        savedLosses = 0;
        itemA = 0;
        itemB = 0;
        itemC = 0;
        itemD = 0;
        itemE = 0;
        MainGame.emptyChars = new char[1];
        MainGame.emptyChars[0] = '\0';
        MainGame.rewardBits = 0;
        for(; item <= 124; item++)
            ui.setCellKind(item, 1);

        MainGame.unlockMilestones(ui);
        if(highScores != null)
            highScores = null;
        highScores = new int[10];
        // highScores is a fresh copy, so later inserts leave MainGame.defaultHighScores unchanged.
        System.arraycopy(MainGame.defaultHighScores, 0, highScores, 0, 10);
        // The reset progress is written at once, so the store holds the defaults from this point
        // on.
        saveProgress();
    }

    public final void showNotify()
    {
        // resumeNeeded is true from the constructor, so the first showing runs this too. The key
        // state is cleared so that a key held when the canvas was hidden does not keep acting.
        if(resumeNeeded)
        {
            resumeNeeded = false;
            running = true;
            paused = false;
            midlet.suspended = false;
            lastKey = -1000;
            lastKeyCode = lastKey;
            keyHeld = false;
            // The tip is shown when the canvas returns during loading (state 20) or in menu 1, and
            // state 110 restarts the fight music that onHide stopped.
            if(state == 20 || state == 1 && ui.currentMenu == 1)
                showTip = true;
            if(state == 110)
                GameWorld.startMusic(soundId);
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Each press is stored in both lastKey and lastKeyCode and marks the key as held;
        // handleKeys reads lastKeyCode on its next tick.
        lastKey = keyCode;
        lastKeyCode = lastKey;
        keyHeld = true;
        // With cheatMode, key 1 (code 49) sets the player's roundScore to 100 and key 3 (code 51)
        // sets it to 0.
        if(keyCode == 49 && cheatMode)
        {
            player.roundScore = 100;
            return;
        }
        if(keyCode == 51 && cheatMode)
        {
            player.roundScore = 0;
            return;
        }
        GameWorld target;
        // With autoPlay, key 7 (code 55) knocks out the opponent and key 9 (code 57) the player.
        // In mode 5 the fighter's landing timer is set to its maximum with action 67 or 25 and
        // outcome 4; in other modes health is set to 0.
        if(keyCode != 55 || !autoPlay)
        {
            if(keyCode != 57 || !autoPlay)
                return;
            if(subMode == 5)
            {
                player.landingTimer = player.maxSpeed;
                player.setAction(25);
                player.setOutcome(4);
                return;
            }
            target = player;
        } else
        {
            if(subMode == 5)
            {
                opponent.landingTimer = opponent.maxSpeed;
                opponent.setAction(67);
                opponent.setOutcome(4);
                return;
            }
            target = opponent;
        }
        target.health = 0;
    }

    /**
     * Records the winner of a round: 0 leads to recordRoundWon and 1 to recordRoundLost in
     * state 7. Wins are tallied in roundWins, the player's from bit 0 and the opponent's from bit
     * 4. Modes 3, 5, 6, 7 and 8 add two per win, so a single round decides the match there. Ends
     * by entering state 7 with turn 6 for 18 ticks.
     */
    private void setRoundWinner(int winner)
    {
        roundWinner = winner;
        if(roundWinner == 0)
        {
            // Example in mode 0: two player wins give roundWins 2 and two opponent wins give 32
            // (0x20), while one win each gives 17, where neither bit of 0x22 is set and another
            // round follows.
            roundWins++;
            if(instance.subMode == 5 || instance.subMode == 3 || instance.subMode == 6 || instance.subMode == 7 || instance.subMode == 8)
                roundWins += 1;
        } else
        if(roundWinner == 1)
        {
            roundWins += 16;
            if(instance.subMode == 5 || instance.subMode == 3 || instance.subMode == 6 || instance.subMode == 7 || instance.subMode == 8)
                roundWins += 16;
        }
        instance.phase = 0;
        // turn 6, held for 18 ticks, is what updateEffects receives while the round-end sequence
        // of state 7 plays.
        setTimer(6, 18);
        changeState(7);
    }

    private void startTurn()
    {
        // Sound 22 is started and the music stopped before the fight music in soundId begins.
        GameWorld.startMusic(22);
        GameWorld.stopMusic();
        GameWorld.startMusic(soundId);
        // Mode 6 rounds last 540 ticks and all others 1080; state 60 counts roundTime down by one
        // per tick.
        if(subMode == 6)
            roundTime = 540;
        else
            roundTime = 1080;
        phase = 0;
        animDelay = 5;
        setTimer(1, 1);
        // Before the first round of a match (attempts 0), string 383 is wrapped into block 0 for
        // the intro in state 110, whose phase of -1 makes paint draw a full bar. Later rounds go
        // straight to state 6 without resetting tick.
        if(attempts == 0)
        {
            setFont(0, 8);
            wrapText(strings[383], menuX);
            changeState(110);
            phase = -1;
        } else
        {
            changeStateFlag(6, false);
        }
        // Mode 1 also starts the tutorial in MainGame.
        if(subMode == 1)
            MainGame.startTutorial();
    }

    /**
     * Runs a menu command; codes not handled here go to MainGame.handleCommand. Every case handled
     * here returns true.
     */
    public final boolean handleCommand(int cmd)
    {
        switch(cmd)
        {
        case 1:
            tick = 0;
            // Row 0 of the sound menu means sound on.
            GameWorld.setSound(ui.currentRow == 0, false, false);
            phase = 0;
            splash.sprite = GameWorld.loadImage(4);
            // When MainGame.platformMode is set and the game is not restricted, MainGame.startGame
            // gets the first try. The slot menu and splash sequence follow only if it returns
            // false; otherwise the command ends here.
            if(MainGame.platformMode != 0 && !restricted)
            {
                if(!MainGame.startGame())
                {
                    MainGame.buildSlotMenu(ui, 0);
                    openGameMenu();
                    return true;
                }
                break;
            }
            MainGame.buildSlotMenu(ui, 0);
            openGameMenu();
            return true;

        case 2:
            subMode = 0;
            changeState(9);
            return true;

        case 3:
            // The chosen row becomes selectedChar, which indexes letters and the per-character
            // strings starting at 67 + selectedChar * 5.
            selectedChar = ui.currentRow;
            GameWorld.stopMusic();
            // Modes 5 and 3 go to state 102, which handleKeys passes to MainGame.handleAction; the
            // others load a fight with mode 1, which shows the stats screen first.
            if(subMode != 5 && instance.subMode != 3)
            {
                startGameMode(1);
                return true;
            }
            changeState(102);
            return true;

        case 4:
            // Resumes from the pause menu: the state and tick saved by onHide come back through
            // nextState and tick, so the fight continues where it stopped.
            nextState = returnState;
            tick = returnTick;
            setFont(1, 2);
            GameWorld.playMusic(soundId);
            return true;

        case 5:
            // The third argument is true while the pause menu (state 8) is open.
            GameWorld.setSound(ui.currentRow == 0, false, state == 8);
            ui.popState();
            return true;

        case 6:
            // endTurn first folds this round's counters into the totals. Outside mode 2 and
            // replays the menu follows; otherwise, unless MainGame.checkFailure returns true,
            // replay mode ends in mode 2 and the level restarts.
            endTurn();
            if(subMode != 2 && !replayMode)
            {
                exitMenu(true);
                return true;
            }
            if(!MainGame.checkFailure())
            {
                if(replayMode)
                    subMode = 2;
                replayMode = false;
                MainGame.restartLevel(false);
                return true;
            }
            break;

        case 14:
            midlet.quit();
            return true;

        case 15:
            // Refreshes the toggle to match the current sound setting, after which the method
            // returns true.
            ui.setToggle(!GameWorld.soundOn ? 1 : 0);
            break;

        case 17:
            // Row 0 retries the match: counters, effects and fighters are reset and a new round
            // starts with attempts 0, so the intro shows again. Other rows restart the level in
            // mode 2 or return to the menu.
            if(ui.currentRow == 0)
            {
                resetCounters();
                MainGame.resetEffects();
                resetPlayers();
                startTurn();
                return true;
            }
            if(subMode == 2)
            {
                MainGame.restartLevel(false);
                return true;
            }
            exitMenu(true);
            return true;

        case 24:
        case 25:
            {
                // Command 24 shows string 267 under title 29 with phase 1, and command 25 shows
                // string 266 under title 28 with phase 0, both in the scrolling viewer of state
                // 23.
                boolean first = cmd == 24;
                setFont(1, 8);
                int index;
                if(!first)
                    index = 266;
                else
                    index = 267;
                char source[][];
                if(index == -1)
                {
                    if(menuStrings != null)
                    {
                        menuStrings = null;
                        MainGame.collectGarbage();
                    }
                    menuStrings = GameWorld.loadText(GameWorld.getLevelPath(MainGame.saveSlot, true));
                    source = menuStrings;
                    if(!first)
                        index = 0;
                    else
                        index = 1;
                } else
                {
                    source = strings;
                }
                // The text is parsed 28 pixels narrower than the screen, leaving room for the
                // scroll markers drawn near the right edge.
                parseMessage(source[index], screenWidth - 12 - 16 - 0);
                titleText = strings[first ? 29 : 28];
                changeState(23);
                phase = !first ? 0 : 1;
                scrollPos = 0;
                return true;
            }

        case 31:
            MainGame.setSpriteLabel(ui.currentRow);
            return true;

        case 35:
            // Resets and saves all progress, shows the initial cells, turns sound off and returns
            // to main menu 2.
            newGame();
            MainGame.showInitialCells(ui);
            GameWorld.setSound(false, false, false);
            changeState(4);
            ui.openMenu(2, 0, true);
            return true;

        case 36:
            setFont(1, 8);
            // Block 0 gets string 365 wrapped in font 1 to 14 pixels less than the screen width.
            wrapText(strings[365], screenWidth - 6 - 5 - 3);
            return true;

        case 37:
            // Opens the high-score table with no row highlighted and phase 0.
            selectedItem = -1;
            setReady(false);
            return true;

        default:
            // Codes not handled above return whatever MainGame.handleMenuAction returns.
            return MainGame.handleMenuAction(cmd);
        }
        return true;
    }

    public final void handleKeys()
    {
        // state takes the value changeState stored since the last tick, so a change made during
        // this call shows from the next tick unless it was immediate.
        state = nextState;
        // lastKeyCode holds the pressed key until keyReleased clears keyHeld; from then on it
        // reads -1000.
        if(!keyHeld)
            lastKeyCode = -1000;
        int key = lastKeyCode;
        if(!showPortraits)
        {
            // map device keys to the keypad digits used below
            switch(key)
            {
            case -20:
                key = 53;
                break;

            case -6:
                key = 56;
                break;

            case -5:
                key = 54;
                break;

            case -2:
                key = 52;
                break;

            case -1:
                key = 50;
                break;

            default:
                break;
            }
        }
        // '#' followed by the digit sequence enables the debug keys
        if(key != -1000 && keyHeldCount == 0)
            if(key != 35)
            {
                // Inside the sequence, a digit that does not match leaves cheatStep where it is,
                // and only fresh presses (keyHeldCount still 0) count. At step 4 one more digit
                // toggles or runs a debug action and resets cheatStep to 0, while any unlisted key
                // leaves step 4 waiting.
                if(cheatStep >= 1 && cheatStep < 4)
                {
                    if(key == digitKeys[cheatStep - 1])
                        cheatStep = cheatStep + 1;
                } else
                if(cheatStep == 4)
                {
                    switch(key)
                    {
                    case 48:
                        muted = !muted;
                        cheatStep = 0;
                        break;

                    case 49:
                        roundTime = 0;
                        cheatStep = 0;
                        break;

                    case 50:
                        MainGame.unlockGaugeMatch();
                        cheatStep = 0;
                        break;

                    case 52:
                        MainGame.unlockSurvival();
                        cheatStep = 0;
                        break;

                    case 53:
                        showDebug = !showDebug;
                        cheatStep = 0;
                        break;

                    case 54:
                        MainGame.setBonusMode(true);
                        cheatStep = 0;
                        break;

                    case 55:
                        autoPlay = !autoPlay;
                        cheatStep = 0;
                        break;

                    case 56:
                        for(int i = 0; i < 18; i++)
                        {
                            ui.setCellText(16 + i, 67 + i * 5);
                            ui.setCellKind(16 + i, 0);
                        }

                        cheatStep = 0;
                        break;

                    case 57:
                        cheatMode = !cheatMode;
                        cheatStep = 0;
                        break;
                    }
                }
            } else
            {
                cheatStep = 1;
            }
        // keyHeldCount counts the ticks a key has been down: 1 on the first tick of a press, so
        // tests for 1 mean a fresh press, and 0 with no key.
        if(key != -1000)
            keyHeldCount = keyHeldCount + 1;
        else
            keyHeldCount = 0;
        paused = false;
        // back fires on the first tick of a press only. select stays true on every tick the left
        // soft key, or 5 while showPortraits is false, is held, so handlers that want a single
        // selection also test keyHeldCount == 1.
        boolean back = key == rightSoftKey && keyHeldCount == 1;
        boolean select = key == leftSoftKey || key == 53 && !showPortraits;
        boolean pressed = keyHeldCount == 1 && key != -1000;
        switch(state)
        {
        case 0:
            // Waits until paint has measured the screen in state 0, then starts loading with a
            // 22-step bar.
            if(screenHeight != 0 && screenWidth != 0)
            {
                changeState(20);
                loadStep = 0;
                progressSteps = 22;
            }
            break;

        case 1:
            {
                // In menu 1, phase counts ticks toward an automatic choice unless the tip is
                // showing; a fresh press while the tip shows only dismisses it.
                if(ui.currentMenu == 1)
                    if(!showTip)
                        phase++;
                    else if(pressed)
                    {
                        showTip = false;
                        break;
                    }
                // At 120 ticks a fresh press of 5 is faked so that the menu picks its current row
                // without input.
                if(ui.currentMenu == 1 && phase >= 120)
                {
                    keyHeldCount = 1;
                    key = 53;
                }
                int command = ui.handleInput(key, keyHeldCount);
                // back in menu 1 opens menu 4, and back in menu 4 goes back one level.
                if(back && ui.currentMenu == 1)
                    ui.showMenu(4);
                else
                if(back && ui.currentMenu == 4)
                    ui.popState();
                if(command != -1)
                    handleCommand(command);
                break;
            }

        case 3:
            {
                boolean hit = keyHeldCount == 1 && key != -1000;
                // Three splash images advance at ticks 20, 40 and 160, or earlier on a fresh press
                // in phase 0, 1 or 2. Setting tick to the threshold after an early skip keeps the
                // later time checks in step.
                if(tick == 20 || phase == 0 && hit)
                {
                    tick = 20;
                    phase = 1;
                    // The old image is dropped and garbage collected before the next one loads, so
                    // two splash images are not held at once.
                    splash.sprite = null;
                    MainGame.collectGarbage();
                    splash.sprite = GameWorld.loadImage(5);
                    break;
                }
                if(tick == 40 || phase == 1 && hit)
                {
                    tick = 40;
                    splash.sprite = null;
                    MainGame.collectGarbage();
                    splash.sprite = GameWorld.loadImage(6);
                    phase = 2;
                    break;
                }
                if(tick == 160 || phase == 2 && hit)
                {
                    splash.sprite = null;
                    MainGame.collectGarbage();
                    // After the last image, bonus mode is switched off and the main menu opens.
                    MainGame.setBonusMode(false);
                    exitMenu(true);
                }
                break;
            }

        case 4:
            {
                int command = ui.handleInput(key, keyHeldCount);
                if(command != -1)
                    handleCommand(command);
                // back from menu 2 opens menu 4; from menu 4 or any other menu it goes back one
                // level.
                if(back)
                {
                    if(ui.currentMenu == 2)
                        ui.showMenu(4);
                    else
                    if(ui.currentMenu == 4)
                    {
                        if(ui.currentMenu == 4)
                            ui.popState();
                    } else
                    {
                        ui.popState();
                    }
                }
                break;
            }

        case 5:
            // Stats screen before a fight: back returns to menu 3 in state 9 (except during a
            // replay), and select moves to the 12-step loading of state 105.
            if(back && !replayMode)
            {
                exitMenu(true);
                ui.openMenu(3, 0, false);
                changeState(9);
                if(subMode == 5)
                    MainGame.handleMenuAction(20);
            }
            if(select)
            {
                changeState(105);
                progressBase = 0;
                progressSteps = 12;
            }
            break;

        case 6:
            // Round intro. animDelay counts down from the 5 set by startTurn, and back pauses the
            // game through onHide.
            if(animDelay > 0)
                animDelay--;
            if(back)
            {
                onHide();
                return;
            }
            // The first tick only sets phase 1 and resets tick, so the tick thresholds below count
            // from this point.
            if(phase == 0)
            {
                phase = 1;
                tick = 0;
                break;
            }
            // Both fighters start in action 0 on the first ticks.
            if(tick <= 1)
            {
                player.setAction(0);
                opponent.setAction(0);
            }
            player.update();
            opponent.update();
            MainGame.updateEffects(turn);
            tickTurn();
            // phase follows tick: 1 before 24, 2 before 42, 3 before 54, after which fight state
            // 60 begins; mode 1 enters state 60 at once.
            if(subMode == 1)
                changeState(60);
            else
            if(tick < 24)
                phase = 1;
            else
            if(tick < 42)
                phase = 2;
            else
            if(tick < 54)
                phase = 3;
            else
                changeState(60);
            break;

        case 7:
            {
                // When the round clock ran out (roundTime <= 0), the sequence starts six ticks
                // later and uses the alternate actions.
                int frame = tick;
                if(roundTime <= 0)
                    frame -= 6;
                if(frame == 1)
                {
                    if(roundWinner != 0)
                    {
                        opponent.setAction(0);
                        player.setAction(roundTime > 0 ? 21 : 0);
                    } else
                    {
                        player.setAction(0);
                        opponent.setAction(roundTime > 0 ? 60 : 0);
                    }
                }
                // From frame 36 on, winner and loser get their closing actions; the action checks
                // make each setAction happen once instead of on every tick.
                if(frame >= 36)
                {
                    if(roundWinner != 0)
                    {
                        if(opponent.action != 59)
                        {
                            if(roundTime <= 0)
                                player.setAction(22);
                            opponent.setAction(59);
                        }
                    } else
                    if(player.action != 20)
                    {
                        player.setAction(20);
                        if(roundTime <= 0)
                            opponent.setAction(61);
                    }
                }
                player.update();
                opponent.update();
                MainGame.updateEffects(turn);
                tickTurn();
                // phase is 0, 1 or 2 until ticks 12, 30 and 46; from tick 46 to 50 animDelay
                // climbs back to 5, and tick 51 settles the round.
                if(tick < 12)
                {
                    phase = 0;
                    break;
                }
                if(tick < 30)
                {
                    phase = 1;
                    break;
                }
                if(tick < 46)
                {
                    phase = 2;
                    break;
                }
                if(tick < 51)
                {
                    if(animDelay < 5)
                        animDelay++;
                    break;
                }
                freezeTicks = 0;
                if(subMode != 3)
                    GameWorld.stopMusic();
                phase = 0;
                // A roundWinner of 0 is recorded in MainGame as a won round and 1 as a lost one.
                if(roundWinner != 0)
                {
                    if(roundWinner == 1)
                        MainGame.recordRoundLost();
                } else
                {
                    MainGame.recordRoundWon();
                }
                // 0x22 tests the value-2 bit of both tallies, so the match ends when either side
                // reaches two wins, or one win in the modes that count double.
                if((roundWins & 0x22) != 0)
                {
                    if((roundWins & 0x20) != 0)
                    {
                        // matchWinner 1 means the opponent took the match and 0 the player;
                        // resetCounters sets -1 for neither yet.
                        matchWinner = 1;
                        if(subMode == 3)
                        {
                            MainGame.recordResult();
                        } else
                        if(subMode == 2)
                        {
                            continuesUsed++;
                            savedLosses++;
                            roundBonus = 0;
                            // A positive penalty streak is cleared before the decrement, so losses
                            // build a negative streak: 3 becomes -1 and -2 becomes -3. misses
                            // works the same way in mode 0.
                            if(penalty > 0)
                                penalty = 0;
                            penalty--;
                        } else
                        if(subMode == 0)
                        {
                            roundBonus = 0;
                            if(misses > 0)
                                misses = 0;
                            misses--;
                        }
                    } else
                    {
                        matchWinner = 0;
                        winCount++;
                        if(subMode != 3)
                            MainGame.recordResult();
                        MainGame.checkSpecialUnlock(selectedChar);
                    }
                    // Theme 8 follows a win and theme 7 a loss; in mode 3 only the loss theme
                    // plays here.
                    int theme = matchWinner != 1 ? 8 : 7;
                    if(theme == 7 || subMode != 3)
                    {
                        GameWorld.playSound(theme);
                        GameWorld.startMusic(theme);
                    }
                    // Progress is saved before MainGame.finishRound moves on.
                    saveProgress();
                    GameWorld.startMusic(matchWinner != 1 ? 19 : 20);
                    MainGame.finishRound();
                    break;
                }
                // The match goes on: effects and fighters are reset and attempts rises, so
                // startTurn skips the intro.
                MainGame.resetEffects();
                resetPlayers();
                attempts++;
                startTurn();
                break;
            }

        case 8:
            {
                int command = ui.handleInput(key, keyHeldCount);
                // back in pause menu 5 acts like command 4 (resume); in any other menu it goes
                // back one level.
                if(back)
                    if(ui.currentMenu == 5)
                        command = 4;
                    else
                        ui.popState();
                if(command != -1)
                    handleCommand(command);
                break;
            }

        case 9:
            {
                // back leaves for the main menu without restarting the theme.
                if(back)
                    leaveMenu(true, false);
                int command = ui.handleInput(key, keyHeldCount);
                if(command != -1)
                    handleCommand(command);
                break;
            }

        case 15:
            // Results screen: one select ends the round's counting. Restricted mode then calls
            // MainGame.onRoundStart, pending reward bits open state 18, and otherwise modes 0 and
            // 5 show the main results while the rest advance to the next round.
            if(select && keyHeldCount == 1)
            {
                endTurn();
                if(restricted)
                    MainGame.onRoundStart();
                else
                if(itemMask != 0L)
                {
                    setFont(1, 2);
                    // Reward texts come in threes from string 175: with bit 2 as the lowest
                    // pending bit, blocks 0 and 1 get strings 182 and 183.
                    wrapText(strings[175 + countBits() * 3 + 1], screenWidth - margin);
                    wrapTextInto(strings[175 + countBits() * 3 + 2], screenWidth - margin, 1);
                    changeState(18);
                } else
                if(subMode == 0 || subMode == 5)
                    MainGame.showMainResults();
                else
                    MainGame.advanceRound();
            }
            break;

        case 16:
            {
                int command = ui.handleInput(key, keyHeldCount);
                if(command != -1)
                    handleCommand(command);
                break;
            }

        case 18:
            if(select && keyHeldCount == 1)
            {
                // Clears the lowest pending reward bit, the same bit countBits found for the text
                // on screen.
                long bit = 1L;
                for(int i = 0; i < 27; i++)
                    if((itemMask & bit) == bit)
                    {
                        itemMask -= bit;
                        break;
                    } else
                    {
                        bit <<= 1;
                    }

                // If bits remain, the next reward is shown. Otherwise menu 19 returns to the main
                // menu state, and the rest continue as state 15 does.
                if(itemMask != 0L)
                {
                    setFont(1, 2);
                    wrapText(strings[175 + countBits() * 3 + 1], screenWidth - margin);
                    wrapTextInto(strings[175 + countBits() * 3 + 2], screenWidth - margin, 1);
                    changeState(18);
                } else
                if(ui.currentMenu == 19)
                    changeState(4);
                else
                if(subMode == 0 || subMode == 5)
                    MainGame.showMainResults();
                else
                    MainGame.advanceRound();
            }
            break;

        case 20:
            {
                // Only the first six chars are copied into fpsText; paint fills in the digits from
                // index 5.
                System.arraycopy("fps :     ".toCharArray(), 0, fpsText, 0, 6);
                loadStep++;
                flush();
                String language = midlet.getAppProperty("language");
                // A two-character language property sets localeSet, which turns on
                // MainGame.cngMode; that mode forces save slot 0 further down.
                if(language != null && language.length() == 2)
                    localeSet = true;
                if(localeSet)
                    MainGame.cngMode = true;
                MainGame.initialize(midlet);
                loadStep++;
                flush();
                String demo = midlet.getAppProperty("UNITYDEMOMODE");
                // The demo property equal to "Y" sets restricted, which makes newGame cap maxLevel
                // at 3 and skips the milestone unlocks below.
                if(demo != null && demo.equals("Y"))
                    restricted = true;
                loadStep++;
                boolean readCatalog = true;
                flush();
                // The catalog URL property is not read on one platform, recognised by the prefix
                // of the microedition.platform property.
                if(System.getProperty("microedition.platform").startsWith("Nokia6600/3"))
                    readCatalog = false;
                if(readCatalog)
                    catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                loadStep++;
                flush();
                splash = new GameWorld(false);
                loadStep++;
                flush();
                ui = new GameWorld(false, false, false);
                loadStep++;
                flush();
                MainGame.buildPauseMenu(ui);
                loadStep++;
                flush();
                MainGame.buildRewardsMenu(ui);
                loadStep++;
                flush();
                // coordTable rows hold 4 shorts each, which drawSprite reads as source x, source
                // y, width and height.
                coordTable = GameWorld.loadTable("/co", 4);
                loadStep++;
                flush();
                MainGame.showHelpScreen();
                loadStep++;
                flush();
                GameWorld.loadFontTables();
                loadStep++;
                flush();
                GameWorld.reloadImage(62);
                loadStep++;
                flush();
                GameWorld.reloadImage(7);
                loadStep++;
                flush();
                // Opening with create false throws when no progress store exists; loaded then
                // becomes false and newGame writes the defaults.
                boolean loaded = true;
                RecordStore store = null;
                try
                {
                    store = RecordStore.openRecordStore("PF_STATUS", false);
                }
                catch(RecordStoreNotFoundException e)
                {
                    loaded = false;
                }
                catch(Exception e)
                {
                    loaded = false;
                }
                if(loaded)
                {
                    try
                    {
                        // Fields are read in the order saveProgress writes them. An exception part-way
                        // sets loaded false, so newGame below replaces the half-read progress.
                        store.getRecord(1, saveBuf, 0);
                        MainGame.saveSlot = saveBuf[0];
                        // Bytes 0 and 1 are read directly, so field reading starts at byte 2.
                        int pos = 2;
                        GameWorld.soundOn = saveBuf[1] != 0;
                        long flags = 0L;
                        for(int i = 0; i < 8; i++, pos++)
                            flags += (long)(saveBuf[pos] & 0xff) << i * 8;

                        unlockFlags = flags;
                        levelsWon = saveBuf[pos++];
                        flagB = saveBuf[pos++];
                        consecutiveLosses = saveBuf[pos++];
                        levelLosses = saveBuf[pos++];
                        // Each int is rebuilt high byte first from unsigned bytes, so 0, 0, 1, 44
                        // gives 300.
                        coins = (saveBuf[pos++] & 0xff) << 24;
                        coins += (saveBuf[pos++] & 0xff) << 16;
                        coins += (saveBuf[pos++] & 0xff) << 8;
                        coins += (saveBuf[pos++] & 0xff) << 0;
                        statOne = (saveBuf[pos++] & 0xff) << 24;
                        statOne += (saveBuf[pos++] & 0xff) << 16;
                        statOne += (saveBuf[pos++] & 0xff) << 8;
                        statOne += (saveBuf[pos++] & 0xff) << 0;
                        statTwo = (saveBuf[pos++] & 0xff) << 24;
                        statTwo += (saveBuf[pos++] & 0xff) << 16;
                        statTwo += (saveBuf[pos++] & 0xff) << 8;
                        statTwo += (saveBuf[pos++] & 0xff) << 0;
                        statThree = (saveBuf[pos++] & 0xff) << 24;
                        statThree += (saveBuf[pos++] & 0xff) << 16;
                        statThree += (saveBuf[pos++] & 0xff) << 8;
                        statThree += (saveBuf[pos++] & 0xff) << 0;
                        penalty = saveBuf[pos++];
                        flagE = saveBuf[pos++];
                        flagF = saveBuf[pos++];
                        MainGame.currentLevel = saveBuf[pos++];
                        MainGame.maxLevel = saveBuf[pos++];
                        // The array is allocated only when it does not exist yet.
                        if(highScores == null)
                            highScores = new int[10];
                        for(int i = 0; i < 10; i++)
                        {
                            highScores[i] = (saveBuf[pos++] & 0xff) << 24;
                            highScores[i] += (saveBuf[pos++] & 0xff) << 16;
                            highScores[i] += (saveBuf[pos++] & 0xff) << 8;
                            highScores[i] += (saveBuf[pos++] & 0xff) << 0;
                        }

                        totalScore = (saveBuf[pos++] & 0xff) << 24;
                        totalScore += (saveBuf[pos++] & 0xff) << 16;
                        totalScore += (saveBuf[pos++] & 0xff) << 8;
                        totalScore += (saveBuf[pos++] & 0xff) << 0;
                        MainGame.rewardBits = (saveBuf[pos++] & 0xff) << 24;
                        MainGame.rewardBits += (saveBuf[pos++] & 0xff) << 16;
                        MainGame.rewardBits += (saveBuf[pos++] & 0xff) << 8;
                        MainGame.rewardBits += (saveBuf[pos++] & 0xff) << 0;
                        rating = (saveBuf[pos++] & 0xff) << 8;
                        rating += saveBuf[pos++] & 0xff;
                        totalHits3 = (saveBuf[pos++] & 0xff) << 8;
                        totalHits3 += saveBuf[pos++] & 0xff;
                        losses = saveBuf[pos++];
                        // bestScore is not part of the record and restarts at 0.
                        bestScore = 0;
                        savedLosses = saveBuf[pos++];
                        itemA = saveBuf[pos++];
                        itemB = saveBuf[pos++];
                        itemC = saveBuf[pos++];
                        itemD = saveBuf[pos++];
                        itemE = saveBuf[pos++];
                        byte length = saveBuf[pos++];
                        // A count of 0 is read as 1, so emptyChars keeps at least one char.
                        if(length == 0)
                            length = 1;
                        MainGame.emptyChars = new char[length];
                        for(int i = 0; i < length; i++)
                            MainGame.emptyChars[i] = (char)saveBuf[pos++];

                        store.closeRecordStore();
                    }
                    catch(Exception e)
                    {
                        loaded = false;
                        try
                        {
                            store.closeRecordStore();
                        }
                        catch(Exception e2) { }
                    }
                }
                // A missing or unreadable record is replaced by fresh defaults, which newGame also
                // saves.
                if(!loaded)
                    newGame();
                loadStep++;
                flush();
                // Milestone cells are unlocked from the loaded progress except in restricted mode.
                if(!restricted)
                    MainGame.unlockMilestones(ui);
                loadStep++;
                flush();
                MainGame.createEffects();
                loadStep++;
                flush();
                player = new GameWorld(0);
                loadStep++;
                flush();
                opponent = new GameWorld(1);
                loadStep++;
                flush();
                // Each fighter's rival is the other fighter.
                players[0] = player;
                players[1] = opponent;
                player.rival = opponent;
                opponent.rival = player;
                // Style 4 selects the second image of font 0.
                setFont(0, 4);
                changeState(1);
                if(MainGame.cngMode)
                    MainGame.saveSlot = 0;
                // With a save slot, main menu 1, the strings and the pre-wrapped texts are
                // prepared here; with -1 none of them are.
                if(MainGame.saveSlot != -1)
                {
                    ui.openMenu(1, 0, true);
                    loadStep++;
                    flush();
                    loadStrings();
                    loadStep++;
                    flush();
                    // storeFull is true only when the store was full. Asset loading then waits until
                    // the notice in state 122 is confirmed; that handler calls loadAssets.
                    if(!storeFull)
                        loadAssets();
                    loadStep++;
                    flush();
                }
                // A loadStep of -1 makes paint draw the bar full.
                loadStep = -1;
                flush();
                // A full store shows string 387 in state 122 instead of the main menu, and
                // confirming it there loads the assets.
                if(storeFull && MainGame.saveSlot != -1)
                {
                    changeState(122);
                    setFont(0, 2);
                    wrapText(strings[387], menuX);
                }
                break;
            }

        case 21:
            {
                // Arena loading: phase is the bar's step count, and each flush shows one more of
                // the 22 or 10 steps set by startGameMode.
                resetCounters();
                phase++;
                flush();
                phase++;
                flush();
                // These images are dropped and collected first so that the ones loaded next fit in
                // memory.
                GameWorld.images[59] = null;
                GameWorld.images[72] = null;
                GameWorld.images[58] = null;
                GameWorld.images[64] = null;
                GameWorld.images[65] = null;
                GameWorld.images[61] = null;
                GameWorld.images[60] = null;
                GameWorld.images[66] = null;
                GameWorld.images[71] = null;
                MainGame.collectGarbage();
                // arenaIndex picks the arena images; a value outside 0..2 loads none of them.
                switch(arenaIndex)
                {
                case 0:
                    GameWorld.reloadImage(65);
                    phase++;
                    flush();
                    GameWorld.reloadImage(59);
                    phase++;
                    flush();
                    break;

                case 1:
                    phase++;
                    flush();
                    GameWorld.reloadImage(72);
                    GameWorld.reloadImage(8);
                    phase++;
                    flush();
                    break;

                case 2:
                    GameWorld.reloadImage(64);
                    phase++;
                    flush();
                    GameWorld.reloadImage(58);
                    phase++;
                    flush();
                    break;
                }
                // Images 61, 60 and 67 are loaded for every arena.
                GameWorld.reloadImage(61);
                phase++;
                flush();
                GameWorld.reloadImage(60);
                phase++;
                flush();
                GameWorld.reloadImage(67);
                phase++;
                flush();
                MainGame.resetEffects();
                phase++;
                flush();
                // The splash images 4 to 6 and image 71 are freed before the level data loads.
                splash.sprite = null;
                GameWorld.images[5] = null;
                GameWorld.images[6] = null;
                GameWorld.images[4] = null;
                GameWorld.images[71] = null;
                MainGame.collectGarbage();
                // The player's level data loads from /pl into player.
                splash.loadLevelInto("/pl", player);
                // Modes 0 and 5 load the opponent's level from letters[selectedChar]; other modes
                // leave the choice to MainGame.setupOpponent.
                if(subMode == 0 || subMode == 5)
                    opponent.loadLevel((new StringBuffer()).append("/").append(letters[selectedChar]).toString());
                else
                    MainGame.showSlotLetter(subMode);
                // The opponent's sprites come from "/o" plus the first of its level letters, which
                // the previous step set.
                splash.loadLevelInto((new StringBuffer()).append("/o").append(opponent.letters[0]).toString(), opponent);
                MainGame.initVisibleLevels();
                MainGame.showTierLabel();
                setFont(1, 2);
                // The character description, string 71 + selectedChar * 5, is wrapped to 60% of
                // the width into block 0 for drawStats.
                int width = screenWidth * 6 / 10;
                wrapText(strings[71 + selectedChar * 5], width);
                phase++;
                flush();
                resetPlayers();
                phase++;
                flush();
                // phase goes back to 0 for the next state; mode 1 goes to the stats screen (state
                // 5) and other modes to MainGame.handleIntroStep.
                phase = 0;
                switch(lastMode)
                {
                case 1:
                    GameWorld.playSound(1);
                    GameWorld.startMusic(1);
                    GameWorld.startMusic(21);
                    changeState(5);
                    // tick is advanced here because the return skips the increment at the end of
                    // handleKeys.
                    tick++;
                    return;

                default:
                    MainGame.handleIntroStep(lastMode);
                    tick++;
                    return;
                }
            }

        case 23:
            // back frees the viewer text and leaves; state is set at once so that this frame's
            // paint already draws the menu state.
            if(back)
            {
                if(menuStrings != null)
                {
                    menuStrings = null;
                    MainGame.collectGarbage();
                }
                leaveMenu(true, false);
                state = nextState;
                break;
            }
            // Up (2) and down (8) scroll one line per tick while held. Down stops at lineCount -
            // visibleLines, and a negative result becomes 0. Example: 20 lines with 8 visible
            // allow scrollPos 0 to 12, while 5 lines with 8 visible keep it at 0.
            if(key == 50)
            {
                if(--scrollPos >= 0)
                    break;
            } else
            {
                if(key != 56 || ++scrollPos <= lineCount - visibleLines)
                    break;
                scrollPos = lineCount - visibleLines;
                if(scrollPos >= 0)
                    break;
            }
            scrollPos = 0;
            break;

        case 60:
            {
                // Fight tick. back pauses through onHide, which saves state 60 and tick for the
                // resume.
                if(back)
                {
                    onHide();
                    return;
                }
                // In mode 3, ticks spent frozen are counted in survivalRoundTicks and survivalTotalTicks.
                if(subMode == 3 && freezeTicks > 0)
                {
                    survivalRoundTicks++;
                    survivalTotalTicks++;
                }
                // The clock runs outside modes 1 and 3 while not muted and not frozen. When it
                // drops below 0, the side with the higher health percentage wins; a tie, or mode
                // 6, gives the round to the opponent. Example: 30 of 100 against 40 of 120 is 30%
                // to 33%, so the opponent wins.
                if(subMode != 1 && subMode != 3 && !muted && freezeTicks <= 0 && --roundTime < 0)
                {
                    int winner;
                    if(player.health * 100 / player.maxHealth > opponent.health * 100 / opponent.maxHealth && subMode != 6)
                        winner = 0;
                    else
                        winner = 1;
                    setRoundWinner(winner);
                }
                MainGame.updateEffects(turn);
                MainGame.toggleBlink();
                // While the player is in action 14, holding 4 counts comboCount down by one per
                // tick, and any other key sets it to -1.
                if(player.action == 14)
                {
                    if(key != 52)
                        player.comboCount = 0;
                    player.comboCount--;
                }
                int opponentResult = 0;
                // update returns a result code that the rest of this tick acts on. The opponent is
                // not updated while the player's current action passes isLineBreak, which holds it
                // still.
                int playerResult = player.update();
                actionPending = false;
                actionId = 0;
                if(!GameWorld.isLineBreak(player.currentAction))
                    opponentResult = opponent.update();
                int reaction = 0;
                boolean reactionPending = false;
                // Result 5 ends the round outside mode 1. A 5 from the player makes the opponent
                // the winner even if the opponent also returned 5.
                if(subMode != 1 && (playerResult == 5 || opponentResult == 5))
                {
                    int winner;
                    if(playerResult == 5)
                    {
                        player.health = 0;
                        winner = 1;
                    } else
                    {
                        winner = 0;
                    }
                    setRoundWinner(winner);
                }
                // Result 1: the player's action finished, and the next action is chosen here.
                if(playerResult == 1)
                {
                    actionPending = true;
                    if(player.action == 10 && player.hitRegistered)
                    {
                        roundHits3++;
                        player.hitRegistered = false;
                    }
                    // When the finished action passes isLineBreak and the opponent is not in
                    // action 54 or 55, the opponent is knocked down: outside mode 5 while it still
                    // has health, with its power set to 0, and in mode 5 only once its landing
                    // timer has reached maxSpeed.
                    if(GameWorld.isLineBreak(player.action) && opponent.action != 54 && opponent.action != 55 && subMode != 5 && opponent.health > 0)
                    {
                        opponent.power = 0;
                        opponent.setOutcome(4);
                    } else
                    if(GameWorld.isLineBreak(player.action) && opponent.action != 54 && opponent.action != 55 && subMode == 5 && opponent.landingTimer >= opponent.maxSpeed)
                    {
                        opponent.landingTimer = opponent.maxSpeed;
                        opponent.setOutcome(4);
                        addPenalty(5);
                    }
                    // A follow-up queued by keys 2 or 6 during an attack runs next and is used up;
                    // otherwise actions 16 and 17 lead to 15, and anything else leads to 0, or to
                    // 22 while the player is drained.
                    if(player.queuedAttack != 0 && player.queuedAttack > 0)
                    {
                        actionId = player.queuedAttack;
                        player.queuedAttack = 0;
                    } else
                    if(player.action != 17 && player.action != 16)
                    {
                        // While jumping is set or blinkTimer is running, the player is held
                        // in action 22 until power reaches 20.
                        if(!player.jumping && player.blinkTimer <= 0 || player.power >= 20)
                            actionId = 0;
                        else
                            actionId = 22;
                    } else
                    {
                        actionId = 15;
                    }
                } else
                if(playerResult == 3)
                {
                    // Result 3 drops any queued attack and forces action 22 with a blinkTimer of
                    // 36 ticks.
                    player.queuedAttack = 0;
                    actionPending = true;
                    actionId = 22;
                    // blinkTimer runs for 36 ticks. When it reaches 0, jumping adds 2 power
                    // per tick until power passes 100.
                    player.blinkTimer = 36;
                } else
                if(playerResult == 4)
                {
                    actionPending = true;
                    actionId = 0;
                } else
                if(playerResult == 0)
                {
                    // Result 0: the player is free to act. Outside mode 5, while idle, in action
                    // 22 or 14, blinking or jumping, power gains 1 each time regenTimer runs out
                    // and the timer restarts at 6, so about 10 points in 60 ticks, capped at 100.
                    if(subMode != 5)
                    {
                        if(GameWorld.isIdle(player) || player.action == 22 || player.action == 14 || player.blinkTimer > 0 || player.jumping)
                        {
                            player.regenTimer--;
                            if(player.blinkTimer > 0)
                            {
                                player.blinkTimer--;
                                if(player.blinkTimer == 0)
                                    player.jumping = true;
                            }
                            if(player.regenTimer <= 0)
                            {
                                player.power++;
                                player.regenTimer = 6;
                                if(player.power > 100)
                                    player.power = 100;
                            }
                            if(player.jumping)
                            {
                                player.power += 2;
                                if(player.power > 100)
                                {
                                    player.power = 100;
                                    // jumping clears only when power would exceed 100 and is
                                    // clamped, which ends the forced action 22.
                                    player.jumping = false;
                                }
                            }
                        }
                    } else
                    {
                        MainGame.tickCooldowns();
                    }
                    // In mode 1 the key passes through MainGame.validChoice before it is acted on.
                    if(subMode == 1)
                        key = MainGame.validChoice(key);
                    // Controls apply only while canControl is true. Keys 2 and 6 attack with one
                    // of two random actions (1 or 3, 5 or 7), or queue a follow-up while an attack
                    // is running; 4 starts action 14 with comboCount 4; 5 fires action 10; 8 gives
                    // action 15.
                    if(player.canControl())
                    {
                        switch(key)
                        {
                        case 50:
                            // Attacks need power above 0 and the player out of action 22.
                            if(keyHeldCount == 1 && player.power > 0 && player.action != 22)
                            {
                                if(GameWorld.isAttacking(player))
                                {
                                    if(MainGame.randomInt(100) >= 50)
                                        player.queuedAttack = 4;
                                    else
                                        player.queuedAttack = 2;
                                    break;
                                }
                                actionPending = true;
                                if(MainGame.randomInt(100) < 50)
                                    actionId = 1;
                                else
                                    actionId = 3;
                            }
                            break;

                        case 52:
                            if(keyHeldCount == 1)
                            {
                                actionPending = true;
                                actionId = 14;
                                player.comboCount = 4;
                                player.finished = true;
                            }
                            break;

                        case 53:
                            // Action 10 needs roundScore of 100 or more and spends all of it; it
                            // is refused in actions 22, 24 and 25 and while wrapAround is set.
                            if(keyHeldCount == 1 && player.roundScore >= 100 && player.action != 22 && player.action != 24 && player.action != 25 && !player.wrapAround)
                            {
                                actionPending = true;
                                actionId = 10;
                                player.roundScore = 0;
                            }
                            break;

                        case 54:
                            if(keyHeldCount == 1 && player.power > 0 && player.action != 22)
                            {
                                if(GameWorld.isAttacking(player))
                                {
                                    if(MainGame.randomInt(100) < 50)
                                        player.queuedAttack = 6;
                                    else
                                        player.queuedAttack = 8;
                                    break;
                                }
                                actionPending = true;
                                if(MainGame.randomInt(100) < 50)
                                    actionId = 5;
                                else
                                    actionId = 7;
                            }
                            break;

                        case 56:
                            actionPending = true;
                            actionId = 15;
                            break;

                        default:
                            // With no handled key, a player who is neither idle, in action 22 nor
                            // attacking returns to action 0. If the player is jumping or blinking
                            // with power under 20 and not already in action 22, action 22 is
                            // forced instead.
                            if(!player.jumping && player.blinkTimer <= 0 || player.action == 22 || player.power >= 20)
                            {
                                if(!GameWorld.isIdle(player) && player.action != 22 && !GameWorld.isAttacking(player))
                                {
                                    actionPending = true;
                                    actionId = 0;
                                }
                                break;
                            }
                            actionPending = true;
                            actionId = 22;
                            break;
                        }
                    } else
                    if(opponent.action == 65)
                    {
                        // Without control, the opponent's action 65 cancels any queued follow-up.
                        player.queuedAttack = 0;
                    }
                }
                // Result 1 from the opponent: its next action comes from its command queue, or
                // from the tutorial in mode 1.
                if(opponentResult == 1)
                {
                    reactionPending = true;
                    if(subMode != 1)
                        reaction = opponent.nextCommand();
                    else
                        reaction = MainGame.tutorialReaction(false, true);
                } else
                if(opponentResult == 6 && player.action != 24)
                {
                    // Result 6, while the player is not in action 24, starts a new opponent turn
                    // and clears the player's hit count: mode 3 loads a random turn, other modes
                    // reset the turn, and mode 1 asks the tutorial instead.
                    player.totalTime = 0;
                    if(subMode != 1)
                    {
                        if(subMode == 3)
                            opponent.loadRandomTurn();
                        else
                            opponent.resetPlayerTurn();
                        reactionPending = true;
                        reaction = opponent.nextCommand();
                        // player.scrollStep is opponent.scrollStep scaled by opponent.currentMenu
                        // percent, with a minimum of 1: currentMenu 50 and scrollStep 3 give 150 / 100 =
                        // 1.
                        player.scrollStep = opponent.currentMenu * opponent.scrollStep / 100;
                        if(player.scrollStep < 1)
                            player.scrollStep = 1;
                    } else
                    {
                        reactionPending = true;
                        reaction = MainGame.tutorialReaction(true, true);
                    }
                }
                // Contact. When both report 2 the blows trade: each side takes damage, the
                // player's key type picks reaction 56 or 57, and the opponent's attack picks
                // action 18 for a right-key attack or 19 otherwise.
                if(playerResult == 2 || opponentResult == 2)
                {
                    if(playerResult == 2 && opponentResult == 2)
                    {
                        actionPending = true;
                        reactionPending = true;
                        if(!GameWorld.isStrideButton(player.currentAction))
                        {
                            if(!GameWorld.isLeftKey(player.currentAction))
                            {
                                reaction = 56;
                                player.hitRegistered = true;
                            } else
                            {
                                roundHits2++;
                                reaction = 57;
                            }
                        } else
                        {
                            reaction = 56;
                            roundHits1++;
                        }
                        if(GameWorld.isRightKey(opponent.currentAction))
                            actionId = 18;
                        else
                            actionId = 19;
                        opponent.hitRegistered = false;
                        opponent.resetTurn();
                        GameWorld.startMusic(25);
                        // Mode 5 adds the damage to the landing timer instead of health, and mode
                        // 1 only sets penaltyFlag and drains 10 power.
                        if(subMode != 1)
                        {
                            if(subMode == 5)
                            {
                                player.landingTimer += attackDamage();
                            } else
                            {
                                player.health -= attackDamage();
                                player.power -= 10;
                            }
                        } else
                        {
                            penaltyFlag = true;
                            player.power -= 10;
                        }
                        int damage = defenseValue();
                        addPenalty(5);
                        if(subMode != 1)
                        {
                            if(subMode == 5)
                                opponent.landingTimer += damage;
                            else
                                opponent.health -= damage;
                            GameWorld.startMusic(24);
                        } else
                        if(damage != 0)
                        {
                            MainGame.tutorialHit();
                            GameWorld.startMusic(24);
                        }
                        roundCounter = 0;
                    } else
                    if(playerResult == 2)
                    {
                        // Only the player connected. If opponent.shouldAct accepts the player's
                        // current action, the hit lands: the hit count rises and defenseValue
                        // damage is applied. Otherwise, if the opponent is active, the player is
                        // blocked.
                        if(opponent.shouldAct(player.currentAction))
                        {
                            opponent.resetTurn();
                            player.totalTime++;
                            reactionPending = true;
                            if(!GameWorld.isStrideButton(player.currentAction))
                            {
                                if(GameWorld.isLeftKey(player.currentAction))
                                {
                                    reaction = 57;
                                    // Every helpOffset-th hit of a combo plays a hurt animation;
                                    // with helpOffset 3 that is hits 3, 6, 9. The helpOffset > 0
                                    // test keeps the modulo from dividing by zero.
                                    if(player.totalTime > 0 && opponent.helpOffset > 0 && player.totalTime % opponent.helpOffset == 0)
                                        opponent.playHurt(0);
                                    roundHits2++;
                                } else
                                {
                                    player.hitRegistered = true;
                                    reaction = 56;
                                }
                            } else
                            {
                                reaction = 56;
                                if(player.totalTime > 0 && opponent.helpOffset > 0 && player.totalTime % opponent.helpOffset == 0)
                                    opponent.playHurt(1);
                                roundHits1++;
                            }
                            // Mode 5 adds the damage to the landing timer, mode 1 plays the hit
                            // only for non-zero damage, and other modes take the damage from
                            // health.
                            int damage = defenseValue();
                            if(subMode == 5)
                            {
                                opponent.landingTimer += damage;
                                GameWorld.startMusic(24);
                            } else
                            if(subMode == 1)
                            {
                                if(damage != 0)
                                {
                                    GameWorld.startMusic(24);
                                    MainGame.tutorialHit();
                                }
                            } else
                            {
                                opponent.health -= damage;
                                GameWorld.startMusic(24);
                            }
                            addPenalty(10);
                            if(subMode != 5)
                            {
                                // Unless the opponent's action passes isSpecialKey or it is idle,
                                // each hit drains powerStep power. At 0 power with no launchTimer
                                // left, the opponent goes into outcome 4 and the player's meter
                                // gains 5.
                                if(!GameWorld.isSpecialKey(opponent.currentAction) && !GameWorld.isIdle(opponent))
                                    opponent.power -= opponent.powerStep;
                                if(opponent.power <= 0 && opponent.launchTimer <= 0 && !GameWorld.isLineBreak(player.currentAction) && opponent.health > 0)
                                {
                                    opponent.power = 0;
                                    opponent.setOutcome(4);
                                    addPenalty(5);
                                }
                            } else
                            if(opponent.landingTimer >= opponent.maxSpeed && !GameWorld.isLineBreak(player.action))
                            {
                                // In mode 5 a landing timer at maxSpeed knocks the opponent down,
                                // unless the player's action passes isLineBreak.
                                opponent.landingTimer = opponent.maxSpeed;
                                opponent.setOutcome(4);
                                addPenalty(5);
                            }
                        } else
                        if(opponent.isActive())
                        {
                            // Blocked: reaction 54 or 55 by the player's key type, and the hit
                            // count restarts. Outside mode 5 the player loses 10 + (5 - defense
                            // bonus) * 2 power, 16 with defense bonus 2, and an action that passes
                            // isLineBreak still deals a quarter of defenseValue.
                            GameWorld.startMusic(26);
                            reactionPending = true;
                            if(!GameWorld.isLeftKey(player.currentAction))
                                reaction = 54;
                            else
                                reaction = 55;
                            player.totalTime = 0;
                            if(subMode != 5)
                            {
                                player.power -= 10 + (5 - defenseBonus[player.bonus]) * 2;
                                if(GameWorld.isLineBreak(player.action))
                                    opponent.health -= defenseValue() / 4;
                            }
                            // On a roll no higher than target while energy is used up, the
                            // opponent steps its queue index back, places command 18 there and
                            // sets facing to 2.
                            if(MainGame.randomInt(100) <= opponent.target && opponent.energy <= 0)
                            {
                                if(opponent.queueIndex > 0)
                                    opponent.queueIndex--;
                                opponent.commandQueue[opponent.queueIndex] = 18;
                                opponent.facing = 2;
                            }
                        }
                    } else
                    if(player.action != 14 && player.action != 15 || player.action == 14 && opponent.action >= 39)
                    {
                        // Only the opponent connected, and the player is not in action 14 or 15,
                        // or is in 14 while the opponent's action is 39 or more: the player is
                        // hit, reacting with 19 to an up-key attack and 18 otherwise.
                        actionPending = true;
                        if(GameWorld.isUpKey(opponent.currentAction))
                            actionId = 19;
                        else
                            actionId = 18;
                        opponent.hitRegistered = false;
                        GameWorld.startMusic(25);
                        if(subMode != 1 && subMode != 5)
                        {
                            player.health -= attackDamage();
                            player.power -= 10 + (5 - defenseBonus[player.bonus]) * 2;
                            opponent.totalTime++;
                            // A third or later hit with the opponent's queue empty knocks the
                            // player down while the player still has health.
                            if(opponent.isQueueEmpty() && opponent.totalTime > 2 && player.health > 0)
                            {
                                player.queuedAttack = 0;
                                player.setOutcome(4);
                            }
                        } else
                        {
                            MainGame.processPlayerTurn();
                        }
                    } else
                    if(player.action != 14)
                    {
                        // The player is in action 15, which halves the damage (15 becomes 7) and,
                        // outside mode 5, costs 5 + (5 - defense bonus) * 2 power.
                        GameWorld.startMusic(26);
                        actionPending = true;
                        if(GameWorld.isUpKey(opponent.currentAction))
                            actionId = 16;
                        else
                            actionId = 17;
                        opponent.hitRegistered = false;
                        opponent.totalTime++;
                        if(subMode != 1)
                            player.health -= attackDamage() >> 1;
                        else
                            penaltyFlag = true;
                        if(subMode != 5)
                            player.power -= 5 + (5 - defenseBonus[player.bonus]) * 2;
                    } else
                    {
                        // The player is in action 14 against an opponent action below 39: the
                        // player's scrollStep drops by one, the opponent is marked as hit, and
                        // addPenalty(5) is credited.
                        player.scrollStep--;
                        opponent.hitRegistered = true;
                        addPenalty(5);
                        MainGame.registerHit();
                    }
                }
                // returningHome latches, so action 24 or reaction 65 is issued once per knockout. The
                // player is checked first; if both are knocked out in one tick, only the player's
                // is issued that tick.
                if(player.wrapAround && !player.returningHome && player.currentRow <= 0)
                {
                    player.currentRow = 0;
                    player.returningHome = true;
                    actionPending = true;
                    actionId = 24;
                } else
                if(opponent.wrapAround && !opponent.returningHome && opponent.currentRow <= 0)
                {
                    opponent.currentRow = 0;
                    opponent.returningHome = true;
                    reactionPending = true;
                    reaction = 65;
                }
                // The actions chosen this tick are applied once, after all the checks, so a later
                // assignment overrides an earlier one; MainGame receives the same ids.
                if(actionPending)
                {
                    player.setAction(actionId);
                    MainGame.applyRoundReward(actionId);
                }
                if(reactionPending)
                {
                    opponent.setAction(reaction);
                    MainGame.applyItemEffect(reaction);
                }
                // An effect follows the opponent while it is in action 61. effectId -1 marks none,
                // and the effect is reset once the action changes.
                if(opponent.action == 61 && effectId == -1)
                    effectId = MainGame.spawnEffectAt(opponent, 28, 34);
                if(opponent.action != 61 && effectId != -1)
                {
                    MainGame.resetEffectAge(effectId);
                    effectId = -1;
                }
                // Starting an action that passes isLineBreak freezes the fight for 45 ticks, which
                // pauses the clock and limits drawGame to the status bar, and holds turn 4 for 16
                // ticks.
                if(actionPending && GameWorld.isLineBreak(actionId))
                {
                    GameWorld.startMusic(23);
                    freezeTicks = 45;
                    setTimer(4, 16);
                }
                // The freeze counts down on this same tick, so 44 frozen ticks remain after the
                // one that started it.
                if(freezeTicks > 0)
                    freezeTicks--;
                tickTurn();
                int opponentAction = opponent.action;
                // GameWorld.roundCount chooses who drawGame draws first. With 1 the opponent is drawn
                // first, so the player is on top. With 0, used while the opponent's action passes
                // isRightKey, isUpKey or isFireKey, the opponent is on top.
                GameWorld.roundCount = 1;
                if(!GameWorld.isRightKey(opponentAction) && !GameWorld.isUpKey(opponentAction) && !GameWorld.isFireKey(opponentAction))
                    break;
                GameWorld.roundCount = 0;
                break;
            }

        case 105:
            // Fight loading: the opponent's command queue restarts, the stats images are freed,
            // and both fighters are positioned, first with true and then with false, before
            // startTurn. phase feeds the 12-step bar.
            opponent.queueIndex = 0;
            GameWorld.images[71] = null;
            GameWorld.images[69] = null;
            MainGame.collectGarbage();
            phase++;
            flush();
            player.resetPosition(true);
            opponent.resetPosition(true);
            player.resetPosition(false);
            opponent.resetPosition(false);
            startTurn();
            phase++;
            flush();
            break;

        case 107:
            // back from the high-score table calls MainGame.returnToMenu.
            if(back)
                MainGame.returnToMenu();
            break;

        case 110:
            // Any fresh press ends the intro and starts the round.
            if(pressed)
                changeState(6);
            break;

        case 122:
            // Confirming the store-full notice loads the deferred assets and opens the main menu.
            if(select && keyHeldCount == 1)
            {
                loadAssets();
                changeState(1);
            }
            break;

        default:
            // States without a case here go to MainGame.handleAction with the same key flags.
            MainGame.handleAction(state, select, back, key, false);
            break;
        }
        // tick advances once per call, except after the early returns in states 6, 21 and 60;
        // state 21 advances it itself.
        tick++;
    }

    /** Splits text into menu lines, handling backslash formatting escapes. */
    public static void parseMessage(char[] text, int width)
    {
        // Font 1 is set first, so wrapping and visibleLines start from its 11-pixel lines.
        setFont(1, 2);
        scrollPos = 0;
        // Earlier lines and flags are dropped and garbage collected before the new arrays are
        // made.
        if(menuLines != null)
        {
            menuLines = null;
            textFlags = null;
            MainGame.collectGarbage();
        }
        if(text != null)
        {
            // Room for 120 lines with one flag byte each; lineCount counts the lines filled so
            // far.
            menuLines = new char[120][];
            textFlags = new byte[120];
            lineCount = 0;
            lineCount = 0;
            int length = text.length;
            int pos = 0;
            StringBuffer sb = new StringBuffer();
            while(pos < length)
            {
                int next = pos + 1;
                char c = text[pos];
                // The last character of the text ends a line even without an n escape.
                boolean endLine = next == length;
                // A backslash consumes itself and the next char. Flag bits per line: b 1 and s 2
                // select font 0 or 1 (flagFont); y 4 and u 8 select style 8 or 2 (flagStyle); l
                // 16, r 32 and c 64 select left, right or centred (flagAnchor). Flags are added,
                // not OR-ed, so a repeated escape on one line carries into the next bit.
                if(c == '\\')
                {
                    pos = next + 1;
                    switch(text[next])
                    {
                    case 'b':
                        setFont(0, -1);
                        textFlags[lineCount]++;
                        break;

                    case 'c':
                        textFlags[lineCount] += 64;
                        break;

                    case 'e':
                        {
                            // Escapes e, t and v add the vendor, name or version application
                            // property as a line of its own at once, separate from the text
                            // gathered in sb.
                            char value[] = instance.midlet.getAppProperty("MIDlet-Vendor").toCharArray();
                            menuLines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, menuLines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }

                    case 'l':
                        textFlags[lineCount] += 16;
                        break;

                    case 'n':
                        endLine = true;
                        break;

                    case 'r':
                        textFlags[lineCount] += 32;
                        break;

                    case 's':
                        setFont(1, -1);
                        textFlags[lineCount] += 2;
                        break;

                    case 't':
                        {
                            char value[] = instance.midlet.getAppProperty("MIDlet-Name").toCharArray();
                            menuLines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, menuLines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }

                    case 'u':
                        textFlags[lineCount] += 8;
                        break;

                    case 'v':
                        {
                            char value[] = instance.midlet.getAppProperty("MIDlet-Version").toCharArray();
                            menuLines[lineCount] = new char[value.length];
                            System.arraycopy(value, 0, menuLines[lineCount], 0, value.length);
                            lineCount++;
                            break;
                        }

                    case 'y':
                        textFlags[lineCount] += 4;
                        break;

                    default:
                        break;
                    }
                } else
                {
                    sb.append(c);
                    pos = next;
                }
                // The gathered text is wrapped to width into block 0 of wrapped. A line that wraps
                // is replaced by its pieces, each in its own lineCount slot, and its flags stay on
                // the first piece.
                if(endLine)
                {
                    menuLines[lineCount] = new char[sb.length()];
                    sb.getChars(0, sb.length(), menuLines[lineCount], 0);
                    sb.delete(0, sb.length());
                    int lines = instance.wrapTextInto(menuLines[lineCount], width, 0);
                    if(lines > 1)
                    {
                        menuLines[lineCount] = null;
                        for(int i = 0; i < lines; i++)
                        {
                            menuLines[lineCount] = new char[instance.wrapped[0][i].length];
                            System.arraycopy(instance.wrapped[0][i], 0, menuLines[lineCount], 0, instance.wrapped[0][i].length);
                            lineCount++;
                        }

                        // continue skips the single increment below because the copy loop already
                        // advanced lineCount.
                        continue;
                    }
                    lineCount++;
                }
            }
            // Lines fit between y 51 and 10 + lineHeight above the bottom, using the lineHeight of
            // the last font selected. With screenHeight 208 and 11-pixel lines, (208 - 21 - 51) /
            // 11 = 12.
            visibleLines = ((screenHeight - (10 + lineHeight)) - 51) / lineHeight;
        }
    }

    public static final int drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        // Draws one glyph: row picks a strip of the font image baseline pixels high, and the clip
        // cuts the glyph's cell out of it. Returns the glyph width without spacing, or 0 without
        // drawing for chars 160, 130 and 8203.
        int row = charIndex(c);
        int offset = charOffset(c, row);
        if(offset != -1 && offset != -256)
        {
            byte width = curWidths[row][offset];
            int top = alignY(y, anchor);
            int left = alignX(x, width, anchor);
            // Example: row 2 with a baseline of 12 draws the image 25 pixels above top, so strip 2
            // lines up with the text.
            int imageY = top - 1 - row * baseline;
            int imageX = left - curOffsets[row][offset];
            g.setClip(left, top - 1, curWidths[row][offset], baseline);
            g.drawImage(fontImage, imageX, imageY, 0);
            return width;
        }
        return 0;
    }

    public static final int drawString(Graphics g, char text[], int count, int x, int y, int anchor)
    {
        // count is capped at the text length. The whole width is measured once so the anchor can
        // place the start, then glyphs follow left to right with one pixel of spacing, and char
        // 160 advances 5 pixels.
        if(count >= text.length)
            count = text.length;
        int width = measureText(text, count);
        int left = alignX(x, width, anchor);
        int top = alignY(y, anchor);
        for(int i = 0; i < count; i++)
        {
            char c = text[i];
            int row = charIndex(c);
            int offset = charOffset(c, row);
            if(offset != -256)
            {
                if(offset >= 0)
                {
                    int imageX = left - curOffsets[row][offset];
                    byte glyph = curWidths[row][offset];
                    int imageY = top - 1 - row * baseline;
                    g.setClip(left, top - 1, glyph, baseline);
                    left += glyph + 1;
                    g.drawImage(fontImage, imageX, imageY, 0);
                } else
                {
                    left += 5;
                }
            } else
            {
                left += 0;
            }
        }

        // Returns the measured width, which includes the spacing pixel after the last glyph.
        return width;
    }

    /**
     * Greedy word wrap into wrapped[block]: lineWidth is the width of words already on the line
     * and wordWidth the current word including its break character. A word wider than maxWidth by
     * itself is cut where it overflows, a word that no longer fits on the line starts a new one,
     * and a break character commits the word. Returns the line count, also kept in
     * lineCounts[block].
     */
    public final int wrapTextInto(char text[], int maxWidth, int block)
    {
        int lineWidth = 0;
        wrapWidths[block] = maxWidth;
        int length = text.length;
        int wordStart = 0;
        int lines = 0;
        int lineStart = 0;
        int wordWidth = 0;
        for(int i = 0; i < length; i++)
        {
            char c = text[i];
            int row = charIndex(c);
            int offset = charOffset(c, row);
            int charWidth;
            if(offset != -256)
            {
                if(offset < 0)
                {
                    charWidth = 5;
                } else
                {
                    try
                    {
                        charWidth = 1 + curWidths[row][offset];
                    }
                    catch(Exception e)
                    {
                        charWidth = 0;
                    }
                }
            } else
            {
                charWidth = 0;
            }
            // Spaces, char 130 and char 8203 are break points; char 160 skips all width checks, so
            // it cannot start a new line.
            boolean breakable = c == ' ' || c == '\u0082' || c == '\u200b';
            wordWidth += charWidth;
            if(c != '\u00a0')
                if(wordWidth > maxWidth)
                {
                    if(lineStart != wordStart)
                    {
                        // The line before an oversize word is stored one char shorter, without the
                        // separator in front of the word.
                        int headSize = wordStart - lineStart - 1;
                        char head[] = new char[headSize];
                        System.arraycopy(text, lineStart, head, 0, headSize);
                        wrapped[block][lines] = head;
                        lines++;
                    }
                    int size = i - wordStart;
                    char line[] = new char[size];
                    System.arraycopy(text, wordStart, line, 0, size);
                    wordStart = i;
                    wrapped[block][lines] = line;
                    wordWidth = charWidth;
                    lines++;
                    lineStart = i;
                } else
                if(wordWidth + lineWidth > maxWidth)
                {
                    // Example with 6-pixel chars and maxWidth 40: "ab " and "cd " commit 36, then
                    // at 'e' 6 + 36 > 40, so "ab cd " becomes the first line with its trailing
                    // space, and "ef" is flushed at the end.
                    lineWidth = 0;
                    int size = wordStart - lineStart;
                    char line[] = new char[size];
                    System.arraycopy(text, lineStart, line, 0, size);
                    lineStart = wordStart;
                    wrapped[block][lines] = line;
                    lines++;
                } else
                if(breakable)
                {
                    lineWidth += wordWidth;
                    wordWidth = 0;
                    wordStart = i + 1;
                }
            // The last character flushes whatever remains from lineStart as the final line.
            if(i == length - 1)
            {
                int size = i - lineStart + 1;
                char line[] = new char[size];
                System.arraycopy(text, lineStart, line, 0, size);
                wrapped[block][lines] = line;
                lines++;
            }
        }

        lineCounts[block] = lines;
        return lines;
    }

    /**
     * Slide-in animation driven by tick. The portrait x is max(width + 60 - 8 * tick, width) and
     * reaches the right edge by tick 8. The title panel drops 8 pixels per tick until y 16. Bar k
     * moves 32 pixels per tick from -64 * (k + 2) until it reaches its x in MainGame.barPositions.
     * Labels appear from tick 17 two ticks apart, and description lines from tick 27, one every
     * two ticks.
     */
    public final void drawStats(Graphics g)
    {
        fillScreen(g, 10539263);
        int width = screenWidth;
        int slide = width + 60 - tick * 8;
        int x;
        if(slide >= width)
            x = slide;
        else
            x = width;
        g.setColor(14216447);
        MainGame.drawPinwheel(g, x - 30, centerY, 60, tick);
        int y = -30 + tick * 8;
        if(y > 16)
            y = 16;
        int bar = 0;
        drawPanel(g, y, 30);
        setFont(0, 2);
        // The name, string 67 + selectedChar * 5, is centred in the 30-pixel panel by half the
        // space left after one glyph row.
        drawText(g, strings[67 + selectedChar * 5], centerX - 0, y + (30 - baseline + 1 >> 1), 17);
        int bars = MainGame.barPositions.length >> 1;
        while(bar < bars)
        {
            int barX = -(bar + 2 << 6) + (tick << 5);
            int index = bar << 1;
            if(barX > MainGame.barPositions[index])
                barX = MainGame.barPositions[index];
            int barY = MainGame.barPositions[index + 1];
            int style;
            if(bar >= 4)
                style = 2;
            else
                style = 0;
            bar++;
            MainGame.drawResultStripe(g, barX, barY, style, false);
        }
        if(tick > 16)
            drawTwoLines(g, MainGame.barPositions[1] + 0, strings[63], strings[68 + selectedChar * 5]);
        if(tick > 18)
            drawTwoLines(g, MainGame.barPositions[3] + 0, strings[64], strings[69 + selectedChar * 5]);
        if(tick > 20)
            drawTwoLines(g, MainGame.barPositions[5] + 0, strings[65], null);
        if(tick > 22)
            drawTwoLines(g, MainGame.barPositions[5] + 14, null, strings[70 + selectedChar * 5]);
        if(tick > 24)
            drawTwoLines(g, MainGame.barPositions[7] + 0, strings[66], null);
        // Class sprite 56 + playerClass from image 69 is drawn with BOTTOM|RIGHT (40) at the
        // sliding portrait x, its bottom at y 190.
        int type = playerClass();
        if(56 + type <= coordTable.length)
            drawSprite(g, GameWorld.images[69], x, 190, coordTable[56 + type], 40);
        int line = 0;
        setFont(1, 2);
        int lineY = MainGame.barPositions[7] + 14;
        while(line < lineCounts[0])
        {
            if(tick > 26 + (line << 1))
                drawText(g, wrapped[0][line], 2, lineY, 0);
            line++;
            lineY += 10;
        }
    }

    public final void paint(Graphics g)
    {
        // Draws according to the state handleKeys set. States without a case go to
        // MainGame.drawState, and the debug frame rate is drawn last, over any state.
        switch(state)
        {
        case 0:
            g.setClip(0, 0, 1, 1);
            g.drawLine(2, 2, 2, 3);
            // State 0 measures the screen and derives the shared layout: a width of 176 gives
            // centerX 88, menuX 140, rightX 167 and margin 11.
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            menuX = screenWidth * 4 / 5;
            rightX = screenWidth * 19 / 20;
            margin = screenWidth >> 4;
            break;

        case 1:
            ui.drawMenuScreen(g, 90, -1);
            drawPortraits(g, 1, -1);
            if(ui.currentMenu == 1)
            {
                drawPortraits(g, -1, 2);
                setFont(0, 8);
                // The countdown text starts four lines above the bottom.
                int y = screenHeight - ((lineHeight << 2) + 0 * lineHeight);
                if(!showTip)
                {
                    drawParagraph(g, y, 0, 17);
                    int countY = y + lineCounts[0] * lineHeight;
                    // Seconds left: phase 60 gives 1 + 60 / 12 = 6, and values outside 1 to 10,
                    // such as 11 at phase 0, show 1.
                    int seconds = 1 + (120 - phase) / 12;
                    if(seconds > 10 || seconds < 1)
                        seconds = 1;
                    drawText(g, (new StringBuffer()).append("").append(seconds).toString().toCharArray(), centerX, countY, 17);
                    drawParagraph(g, countY + lineHeight, 1, 17);
                    break;
                }
                drawParagraph(g, y, 2, 17);
                break;
            }
            if(ui.currentMenu == 4)
                drawPortraits(g, -1, 2);
            break;

        case 3:
            {
                fillScreen(g, 16777215);
                Image image;
                int y;
                int anchor;
                int x;
                // The third splash (phase 2) is drawn at the top over a tiled band; the first two
                // are centred with HCENTER|VCENTER (3).
                if(phase == 2)
                {
                    MainGame.drawTiledBand(g, 0, 0, screenWidth, screenHeight, centerX, 0, 35, 1, 0);
                    image = splash.sprite;
                    y = 0;
                    anchor = 17;
                    x = centerX;
                } else
                {
                    image = splash.sprite;
                    x = centerX;
                    y = centerY;
                    anchor = 3;
                }
                drawImageAt(g, image, x, y, anchor);
                setFont(0, 8);
                drawParagraph(g, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                break;
            }

        case 4:
        case 9:
            {
                int left;
                // Menus 16, 17 and 19 pass a label x of screenWidth - margin to drawMenuScreen;
                // other menus pass -1.
                if(ui.currentMenu != 19 && ui.currentMenu != 17 && ui.currentMenu != 16)
                    left = -1;
                else
                    left = screenWidth - margin;
                ui.drawMenuScreen(g, 70, left);
                if(ui.currentMenu == 21)
                {
                    setFont(1, 2);
                    drawParagraph(g, screenHeight - (lineHeight * lineCounts[0] + coordTable[1][2]), 0, 17);
                }
                // Without a popup, the right corner sprite is hidden when the fourth value of the
                // current cell's entry in ui.cellData is 1.
                if(!MainGame.paintPopup(g))
                {
                    int right;
                    if(ui.cellData[ui.getSlotIndex(ui.currentMenu, ui.currentRow) * 4 + 3] == 1)
                        right = -1;
                    else
                        right = 1;
                    drawPortraits(g, right, 2);
                }
                break;
            }

        case 5:
            {
                drawStats(g);
                int left;
                // The left corner sprite is hidden during a replay.
                if(replayMode)
                    left = -1;
                else
                    left = 2;
                drawPortraits(g, 1, left);
                break;
            }

        case 6:
            drawGame(g);
            MainGame.drawRoundTitle(g);
            MainGame.drawBackdrop(g, animDelay);
            break;

        case 7:
            drawGame(g);
            MainGame.drawRoundResult(g);
            MainGame.drawBackdrop(g, animDelay);
            break;

        case 8:
            drawGame(g);
            ui.drawMenu(g, centerX, 50);
            drawPortraits(g, 1, 2);
            if(nextState == 60)
                setFont(1, 2);
            break;

        case 15:
            // Results for modes 0 and 2: rows slide in 32 pixels per tick until they reach 81% of
            // the width, and their texts appear from tick 17 on, two ticks apart.
            if(subMode == 0 || subMode == 2)
            {
                fillScreen(g, 10539263);
                g.setColor(14216447);
                MainGame.drawPinwheel(g, centerX, centerY, 60, tick);
                int y = -30 + tick * 8;
                if(y > 16)
                    y = 16;
                clipScreen(g);
                drawPanel(g, y, 15);
                setFont(0, 8);
                drawText(g, strings[matchWinner != 0 ? 288 : 289], centerX, y + 1, 17);
                setFont(0, 2);
                int rows = MainGame.resultRowPercents.length;
                for(int i = 0; i < rows; i++)
                {
                    int barX = -((i + 2) << 6) + (tick << 5);
                    if(barX > screenWidth * 81 / 100)
                        barX = screenWidth * 81 / 100;
                    MainGame.drawResultStripe(g, barX, MainGame.resultRowPercents[i] * screenHeight / 100, 0, true);
                }

                if(tick > 16 && subMode != 5)
                {
                    // The streak row uses penalty in mode 2 and misses in modes 0 and 3, showing
                    // its absolute value with the first char of string 356 when positive or 357
                    // when negative.
                    char sign = ' ';
                    int streak = 0;
                    if(subMode == 2)
                        streak = penalty;
                    else
                    if(subMode == 0 || subMode == 3)
                        streak = misses;
                    if(streak > 0)
                    {
                        sign = strings[356][0];
                    } else
                    if(streak < 0)
                    {
                        streak *= -1;
                        sign = strings[357][0];
                    }
                    drawThreeLines(g, MainGame.resultRowPercents[0] * screenHeight / 100, strings[305], null, (new StringBuffer()).append(" ").append(streak).append("").append(sign).toString().toCharArray());
                }
                // Accuracy is hits over tries in percent, 0 with no tries: 15 hits in 20 tries
                // gives 75.
                int tries = roundTries1 + roundTries2 + roundTries3;
                int accuracy = 0;
                if(tries > 0)
                    accuracy = ((roundHits1 + roundHits2 + roundHits3) * 100) / tries;
                if(tick > 18)
                {
                    int rowY = MainGame.resultRowPercents[1] * screenHeight / 100;
                    char label[] = strings[160];
                    char value[] = (new StringBuffer()).append("").append(accuracy).append("%").toString().toCharArray();
                    // Points are the value times a weight (10 for accuracy, health and time, 5 for
                    // each of the first two hit kinds, 100 for the third) and 0 when the round
                    // earned no bonus, so 75% accuracy shows 750.
                    char points[] = (new StringBuffer()).append("").append(accuracy * (roundBonus != 0 ? 10 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 20)
                {
                    int rowY = MainGame.resultRowPercents[2] * screenHeight / 100;
                    char label[] = strings[161];
                    char value[] = (new StringBuffer()).append("").append(roundHits1).toString().toCharArray();
                    char points[] = (new StringBuffer()).append("").append(roundHits1 * (roundBonus != 0 ? 5 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 22)
                {
                    int rowY = MainGame.resultRowPercents[3] * screenHeight / 100;
                    char label[] = strings[162];
                    char value[] = (new StringBuffer()).append("").append(roundHits2).toString().toCharArray();
                    char points[] = (new StringBuffer()).append("").append(roundHits2 * (roundBonus != 0 ? 5 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 24)
                {
                    int rowY = MainGame.resultRowPercents[4] * screenHeight / 100;
                    char label[] = strings[163];
                    char value[] = (new StringBuffer()).append("").append(roundHits3).toString().toCharArray();
                    char points[] = (new StringBuffer()).append("").append(roundHits3 * (roundBonus != 0 ? 100 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 24 && subMode != 5)
                {
                    // The average health percentage over the samples taken during the round.
                    int rate = (healthSum * 100) / (player.maxHealth * healthSamples);
                    int rowY = MainGame.resultRowPercents[5] * screenHeight / 100;
                    char label[] = strings[164];
                    char value[] = (new StringBuffer()).append("").append(rate).toString().toCharArray();
                    char points[] = (new StringBuffer()).append("").append(rate * (roundBonus != 0 ? 10 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 26 && subMode != 5)
                {
                    // Time is shown as roundTicks / 12.
                    int time = roundTicks / 12;
                    int rowY = MainGame.resultRowPercents[6] * screenHeight / 100;
                    char label[] = strings[166];
                    char value[] = (new StringBuffer()).append("").append(time).toString().toCharArray();
                    char points[] = (new StringBuffer()).append("").append(time * (roundBonus != 0 ? 10 : 0)).toString().toCharArray();
                    drawThreeLines(g, rowY, label, value, points);
                }
                if(tick > 28)
                    drawThreeLines(g, MainGame.resultRowPercents[7] * screenHeight / 100, strings[168], null, (new StringBuffer()).append(" ").append(roundBonus).toString().toCharArray());
            } else
            if(subMode == 3)
                MainGame.drawStatsScreen(g);
            else
            if(subMode == 5)
                MainGame.drawTitleScreen(g);
            drawPortraits(g, 1, -1);
            break;

        case 16:
            fillScreen(g, 0);
            ui.drawMenuScreen(g, 70, -1);
            drawPortraits(g, 1, -1);
            break;

        case 18:
            MainGame.drawBonusScreen(g);
            drawPortraits(g, 1, -1);
            break;

        case 20:
            {
                fillScreen(g, 10539263);
                // Loading bar at 95% of the height and menuX wide. Its inner fill is split into
                // progressSteps steps and grows one step per loadStep; menuX 140 gives 136 inner
                // pixels and 6 per step with 22 steps, and loadStep -1 leaves the bar full.
                int y = screenHeight * 19 / 20;
                int width = menuX;
                int inner = width - 2 - 2;
                int outer = width;
                int height = screenHeight * 1 / 25;
                int x = screenWidth - outer >> 1;
                g.setColor(15631909);
                g.fillRect(x, y, outer, height);
                int step = inner / progressSteps;
                int base = progressBase * step;
                height -= 2;
                y++;
                x++;
                if(loadStep != -1)
                    inner = base + loadStep * step;
                g.setColor(16770360);
                g.fillRect(x, y, inner, height);
                break;
            }

        case 21:
        case 24:
        case 105:
        case 110:
            {
                fillScreen(g, 10539263);
                // A panel with string 355 centred at mid-height, flanked by frames 37 and 38 of
                // image 62 at the title's measured ends.
                int y = screenHeight - 30 >> 1;
                drawPanel(g, y, 30);
                setFont(0, 2);
                int titleWidth = drawText(g, strings[355], centerX, y, 17);
                Image image = GameWorld.images[62];
                if(image != null)
                {
                    int left = centerX - (titleWidth >> 1);
                    int right = centerX + (titleWidth >> 1);
                    drawSprite(g, image, left, y, coordTable[37], 24);
                    drawSprite(g, image, right, y, coordTable[38], 20);
                }
                clipScreen(g);
                int width = menuX;
                int height = screenHeight * 1 / 25;
                int x = screenWidth - width >> 1;
                int innerX = x + 1;
                g.setColor(238, 134, 37);
                int barY = y + 15;
                int innerY = barY + 1;
                g.fillRect(x, barY, width, height);
                height -= 2;
                int inner = width - 2 - 2;
                int step = inner / progressSteps;
                // The fill is progressBase plus phase steps; phase -1, state 110 or a fill wider
                // than the bar draws it full.
                int filled = progressBase * step + phase * step;
                if(filled <= inner && phase != -1 && state != 110)
                    inner = filled;
                g.setColor(255, 229, 56);
                g.fillRect(innerX, innerY, inner, height);
                if(state == 110)
                {
                    setFont(0, 8);
                    drawParagraph(g, screenHeight - (lineCounts[0] + 1) * lineHeight, 0, 17);
                }
                break;
            }

        case 23:
            {
                fillScreen(g, 10539263);
                int y = 51;
                drawPanel(g, 16, 15);
                setFont(0, 2);
                drawText(g, titleText, centerX, 16, 17);
                // The flags of the lines scrolled off the top are replayed first, starting from
                // font 1, style 2, x 9 and LEFT, so the first visible line gets the font, style
                // and alignment it would have when scrolling from the start.
                int line = scrollPos;
                int anchor = 4;
                int i = 0;
                textStyle = 2;
                textFont = 1;
                setFont(1, 8);
                int x = 9;
                for(; i < scrollPos; i++)
                {
                    byte flags = textFlags[i];
                    int align = flagAnchor(flags);
                    if(align != -1)
                    {
                        x = anchorX(align);
                        anchor = align;
                    }
                    int font = flagFont(flags);
                    if(font != -1)
                        textFont = font;
                    int style = flagStyle(flags);
                    if(style != -1)
                        textStyle = style;
                }

                setFont(textFont, textStyle);
                // Lines are drawn from y 51 until 10 + lineHeight above the bottom. A line with
                // flags changes font, style or alignment for itself and for the lines after it.
                for(; y < screenHeight - (10 + lineHeight) && line < lineCount; y += lineHeight, line++)
                {
                    if(textFlags[line] != 0)
                    {
                        int style = flagStyle(textFlags[line]);
                        int font = flagFont(textFlags[line]);
                        if(font != -1 || style != -1)
                            setFont(font, style);
                        int align = flagAnchor(textFlags[line]);
                        if(align != -1)
                        {
                            x = anchorX(align);
                            anchor = align;
                        }
                    }
                    // TOP (0x10) is combined with the current horizontal anchor.
                    drawText(g, menuLines[line], x, y, 0x10 | anchor);
                }

                // The scroll markers show whether lines remain above or below the visible part.
                boolean up = scrollPos > 0;
                boolean down = scrollPos < lineCount - visibleLines;
                MainGame.drawBlinkers(g, screenWidth - 5 - 3, 66, screenHeight * 8 / 10 - 51 - 7, tick, up, down);
                drawPortraits(g, -1, 2);
                break;
            }

        case 26:
            break;

        case 60:
            drawGame(g);
            drawPortraits(g, -1, 0);
            break;

        case 107:
            {
                fillScreen(g, 10539263);
                drawPanel(g, 16, 15);
                setFont(0, 2);
                drawText(g, strings[24], centerX, 16, 17);
                boolean highlighted = false;
                int y = 60;
                int style;
                // With a row highlighted, the other rows use style 8 and the highlighted one style
                // 2; with none, every row uses style 2.
                if(selectedItem == -1)
                    style = 2;
                else
                    style = 8;
                setFont(1, style);
                int i = 0;
                while(i < 5)
                {
                    if(i != selectedItem)
                    {
                        if(highlighted)
                        {
                            setFont(1, style);
                            highlighted = false;
                        }
                    } else
                    {
                        highlighted = true;
                        setFont(1, 2);
                    }
                    // Each row shows its rank (chars '1' to '5'), the name string 367 + name
                    // index, and the score right-aligned with only as many digits as it has.
                    drawChar(g, (char)(49 + i), 5, y, 20);
                    drawText(g, strings[367 + highScores[i * 2 + 0]], centerX, y, 17);
                    int score = highScores[i * 2 + 1];
                    i++;
                    int digits = digitCount(score);
                    formatNumber(numBuf, 0, score, digits, true);
                    drawString(g, numBuf, digits, screenWidth - 5, y, 24);
                    y += lineHeight;
                }
                drawPortraits(g, -1, 2);
                break;
            }

        case 122:
            fillScreen(g, 10539263);
            setFont(0, 2);
            drawParagraph(g, centerY, 0, 17);
            drawPortraits(g, 1, -1);
            break;

        default:
            MainGame.drawState(g, state);
            break;
        }
        if(showDebug)
        {
            // The frame rate from the MIDlet is written into fpsText from index 5 and drawn in the
            // bottom-right corner.
            formatNumber(fpsText, 5, Pillowfight.fps, 4, false);
            setFont(1, 2);
            drawText(g, fpsText, screenWidth, screenHeight, 40);
        }
    }

    /**
     * Draws the arena backdrop: color bands, then MainGame.tileRowCounts[0] rows of 30-pixel tiles
     * from image 59 scrolling with scrollOffset plus the player's drawOffsetX, then the band from
     * y 68 drawn over them.
     */
    public final void drawGameBackground(Graphics g)
    {
        g.setColor(2758681);
        g.fillRect(0, 0, screenWidth, 8);
        g.setColor(3152401);
        g.fillRect(0, screenHeight - 8 - 20, screenWidth, screenHeight - 8 - 20);
        g.setColor(6368808);
        g.fillRect(0, 188, screenWidth, (screenHeight - 188) - 8 - 20);
        Image image = GameWorld.getImage(59);
        int y = 8;
        for(int row = 0; row < MainGame.tileRowCounts[0]; row++)
        {
            // Each row's int holds one 4-bit tile number per column, lowest nibble first, and the
            // tile's source x is (nibble - 1) * 30.
            int color;
            switch(row)
            {
            case 0:
                color = 1511793;
                break;

            case 1:
                color = 2302514;
                break;

            case 2:
                // The third row is pushed 60 pixels further down.
                y += 60;
                color = 4473924;
                break;

            default:
                color = 6645093;
                break;
            }
            // Six tiles make a 180-pixel repeat, so the offset is taken modulo 180, and a negative
            // offset starts one repeat further right.
            int offset = (scrollOffset + player.drawOffsetX) % 180;
            boolean looped = false;
            int x = 0;
            if(0 + offset < 0)
                x = 0 + 180;
            for(int col = 0; col < 6; col++)
            {
                drawImageClipped(g, image, x + offset, y, ((color >> (col << 2) & 0xf) - 1) * 30, 0, 30, 30, 0);
                x += 30;
                // When a tile lands past the right edge, x steps back 210 (the 30 just added plus
                // 180) and the same column is drawn again once, filling the gap at the left.
                // Example: offset 45 on a 176-pixel screen draws column 4 at 165, then again at
                // -15, then column 5 at 15.
                if(x + offset > screenWidth && !looped)
                {
                    x -= 210;
                    looped = true;
                    col--;
                }
            }

            y += 30;
        }

        // The full clip is restored before the plain fills because the tile draws leave a cell
        // clip behind.
        clipScreen(g);
        g.setColor(7224379);
        g.fillRect(0, 68, screenWidth, 60);
        g.setColor(5846071);
        g.fillRect(0, 68, screenWidth, 4);
    }

    /**
     * Same scrolling scheme with image 58 and MainGame.midTileRows, starting at y 0 and using each
     * nibble itself as the tile number.
     */
    public static void drawBackgroundMid(Graphics g)
    {
        int y = 0;
        Image image = GameWorld.getImage(58);
        for(int row = 0; row < MainGame.tileRowCounts[1]; row++)
        {
            boolean looped = false;
            int offset = (scrollOffset + instance.player.drawOffsetX) % 180;
            int x = 0;
            if(0 + offset < 0)
                x = 0 + 180;
            int bits = MainGame.midTileRows[row];
            for(int col = 0; col < 6; col++)
            {
                drawImageClipped(g, image, x + offset, y, (bits >> (col << 2) & 0xf) * 30, 0, 30, 30, 20);
                x += 30;
                if(x + offset > screenWidth && !looped)
                {
                    col--;
                    looped = true;
                    x -= 210;
                }
            }

            y += 30;
        }

    }

    /**
     * Same scheme with image 72 and MainGame.trackTileRows, starting 5 pixels above the top; its
     * row count also comes from tileRowCounts[1].
     */
    public static void drawTrack(Graphics g)
    {
        Image image = GameWorld.getImage(72);
        int y = -5;
        for(int row = 0; row < MainGame.tileRowCounts[1]; row++)
        {
            boolean looped = false;
            int offset = (scrollOffset + instance.player.drawOffsetX) % 180;
            int x = 0;
            if(0 + offset < 0)
                x = 0 + 180;
            int bits = MainGame.trackTileRows[row];
            for(int col = 0; col < 6; col++)
            {
                drawImageClipped(g, image, x + offset, y, ((bits >> (col << 2) & 0xf) - 0) * 30, 0, 30, 30, 0);
                x += 30;
                if(x + offset > screenWidth && !looped)
                {
                    looped = true;
                    x -= 210;
                    col--;
                }
            }

            y += 30;
        }

    }

    public static final int digitKeys[];
    /**
     * Per font and glyph row, the width of each glyph in pixels; setFont points curWidths at the
     * current font's rows.
     */
    public static byte glyphWidths[][][];
    /**
     * Per font and glyph row, each glyph's x position in the font image.
     */
    public static short glyphOffsets[][][];
    public static byte curWidths[][];
    public static Image fontImage;
    /**
     * Sprite frames loaded in state 20, one row of source x, source y, width and height per frame.
     */
    public static short coordTable[][];
    /**
     * One flag byte per line parsed by parseMessage, decoded by flagFont, flagStyle and flagAnchor
     * in state 23.
     */
    public static byte textFlags[];
    /**
     * 64 unlock bits, saved low byte first and tested with hasFlag.
     */
    public static long unlockFlags;
    public static int leftSoftKey;
    public static boolean hasPendingMessage = false;
    public static GameCanvas instance;
    public static char strings[][];
    public static short curOffsets[][];
    public static char titleText[];
    /**
     * Demo mode, set in state 20 from the demo application property.
     */
    public static boolean restricted;
    public static int rightSoftKey;
    /**
     * Pending reward bits, shown one at a time from the lowest in states 15 and 18.
     */
    public static long itemMask;
    public static char menuStrings[][];
    public static char charTable[];
    public static char menuLines[][];
    public static int attackBonus[];
    public static char fontCharSets[][];
    public static int defenseBonus[];
    public static int speedBonus[];
    public static int loadStep;
    /**
     * Five rows of a name index and a score, best first.
     */
    public static int highScores[];
    /**
     * When true, handleKeys skips the device-key mapping and the 5 key no longer counts as select.
     */
    public static boolean showPortraits;
    public static int screenWidth;
    public static boolean paused;
    public static int centerX;
    public static int menuX;
    public static int rightX;
    public static int margin;
    public static int screenHeight;
    public static int centerY;
    public static boolean localeSet;
    /**
     * Ticks left in the round; once it drops below 0, state 60 decides the round on health.
     */
    public static int roundTime;
    /**
     * Rounds started in this match; 0 makes startTurn show the intro.
     */
    public static int attempts;
    public static int selectedChar;
    public static int textStyle;
    public static int textFont;
    public static int lineHeight;
    public static int lineHeightBox;
    public static int baseline;
    public static int fontIndex;
    public static int presetArena;
    public static int arenaIndex;
    public static int roundWins;
    public static int matchWinner;
    public static int roundWinner;
    public static int scrollOffset;
    public static int soundId;
    public static int selectedItem;
    public static int progressBase;
    public static int progressSteps;
    /**
     * Number of lines parseMessage produced; scrollPos is the first line shown in state 23 and
     * visibleLines the number that fit.
     */
    public static int lineCount;
    public static int scrollPos;
    public static int visibleLines;
    private char fpsText[];
    private boolean keyHeld;
    private int lastKey;
    private int lastKeyCode;
    public int roundCounter;
    public int animDelay;
    public int effectId;
    public int coins;
    public int totalScore;
    public int survivalScore;
    public int savedLosses;
    public int totalGain;
    public int roundBonus;
    public int winCount;
    public int continuesUsed;
    public int koStreak;
    public int penalty;
    public int misses;
    public int koStreakFree;
    public int losses;
    public int bestScore;
    public int comboCount;
    public int rating;
    public int totalTries1;
    public int totalHits1;
    public int totalTries2;
    public int totalHits2;
    public int totalTries3;
    public int totalHits3;
    public int bonusScore;
    public byte levelsWon;
    public GameWorld players[];
    public char letters[];
    public char wrapped[][][];
    public String catalogUrl;
    public Pillowfight midlet;
    public GameWorld ui;
    public byte flagB;
    public GameWorld opponent;
    public int lineCounts[];
    public byte saveBuf[];
    public byte consecutiveLosses;
    public GameWorld player;
    public int wrapWidths[];
    public boolean replayMode;
    /**
     * The state handled and drawn this tick; handlers write nextState, which handleKeys copies
     * here at the start of each tick.
     */
    public int state;
    public char numBuf[];
    public byte levelLosses;
    public GameWorld splash;
    public boolean showDebug;
    public int nextState;
    public byte flagE;
    public boolean autoPlay;
    /**
     * Per-state counter: progress steps while loading, intro sub-steps, countdown ticks in menu 1,
     * splash steps, and the flag passed to the high-score screen.
     */
    public int phase;
    public byte flagF;
    public boolean cheatMode;
    public boolean muted;
    public int bestStreak;
    public int subMode;
    public boolean flawlessStreak;
    public int returnState;
    public boolean hitFlag;
    public int returnTick;
    public boolean missFlag;
    /**
     * Ticks since the last changeState that reset it; most animations and timeouts count from it.
     */
    public int tick;
    public boolean running;
    /**
     * At least 1; passed to MainGame.updateEffects every fight tick.
     */
    public int turn;
    public boolean resumeNeeded;
    /**
     * Ticks left before tickTurn starts changing turn.
     */
    public int turnDelay;
    public boolean showTip;
    public int keyHeldCount;
    public boolean actionPending;
    public boolean powerHintShown;
    public boolean penaltyFlag;
    public boolean storeFull;
    /**
     * 0 when idle, 1 to 3 while matching digitKeys, 4 while waiting for the action digit.
     */
    public int cheatStep;
    /**
     * Ticks left in the freeze that starts with an action passing isLineBreak.
     */
    public int freezeTicks;
    public int textBufSize;
    /**
     * The mode passed to startGameMode, which decides what follows the loading in state 21.
     */
    public int lastMode;
    public int tutorialStep;
    public int tutorialTurns;
    public int tutorialHits;
    public int chargeRate;
    public int statOne;
    public int statTwo;
    public int statThree;
    public int roundTries1;
    public int roundHits1;
    public int roundTries2;
    public int roundHits2;
    public int roundTries3;
    public int roundHits3;
    public int healthSum;
    public int roundTicks;
    public int healthSamples;
    public int itemA;
    public int itemB;
    public int itemC;
    public int itemD;
    public int itemE;
    public int scoreLevel;
    public int survivalRounds;
    public int survivalBonus;
    public int survivalRoundTicks;
    public int survivalTotalTicks;
    public int fastestTicks;
    /**
     * The player action chosen in the current tick of state 60, applied when actionPending is set.
     */
    public int actionId;

}
