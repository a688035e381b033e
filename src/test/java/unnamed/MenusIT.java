/*
 * Checks the main-menu jobs with an unmodified JAD: options, pause sound, help and about
 * scrolling, locked rewards, progress reset, cheats and the default menu contents. Before each
 * test the game restarts with its record stores kept and goes to the main menu. Tests read game
 * state through Emulator's reflection helpers. The static has helper is also used by DemoIT.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.StartIT.pick;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs from the main menu, without JAD extras: each test restarts at the main menu. */
public class MenusIT
{
    /**
     * Because restart(false) keeps the stores, options or unlocks saved by one test are still
     * present in the tests that run after it.
     */
    @Before
    public void mainMenu() throws Exception
    {
        restart(false);
        toMainMenu();
    }

    /** Whether menu lists cell. */
    static boolean has(int menu, int cell) throws Exception
    {
        // Each menu takes four shorts in nodeData: [menu*4+1] is its first index into tileIndex
        // and [menu*4+2] is its row count. For example, a start of 10 and a count of 5 checks
        // tileIndex[10] to tileIndex[14].
        Object ui = field(canvas(), "ui");
        short[] nodes = (short[]) field(ui, "nodeData");
        short[] tiles = (short[]) field(ui, "tileIndex");
        for(int row = 0; row < nodes[menu * 4 + 2]; row++)
            if(tiles[nodes[menu * 4 + 1] + row] == cell)
                return true;
        return false;
    }

    static Object stat(String cls, String name) throws Exception
    {
        return field(game(cls), name);
    }

    @Test
    public void optionsSetLanguageAndSoundAndARestartLoadsThemFromTheRecord() throws Exception
    {
        pick(7);
        waitMenu(4, 13);
        pick(1);
        waitMenu(4, 0);
        pick(2);
        waitMenu(4, 13);
        pick(0);
        waitMenu(4, 6);
        pick(0);
        waitMenu(4, 13);
        assertEquals((byte) 2, stat("MainGame", "saveSlot"));
        assertEquals(true, stat("GameWorld", "soundOn"));
        // Record 1 of PF_STATUS mirrors these settings: byte 0 is saveSlot (2) and byte 1 is
        // soundOn, with 1 meaning true.
        byte[] record = MIDletBridge.getRecordStoreManager().openRecordStore("PF_STATUS", false).getRecord(1);
        assertEquals(2, record[0]);
        assertEquals(1, record[1]);
        restart(false);
        waitMenu(1, 1); // no language menu: the record was found
        assertEquals((byte) 2, stat("MainGame", "saveSlot"));
        assertEquals(true, stat("GameWorld", "soundOn"));
        assertEquals(0, field(field(canvas(), "ui"), "currentRow")); // the prompt shows "on"
        // Row 1 of the sound prompt turns the sound off, as the assertion that follows shows.
        pick(1);
        waitFor(() -> state() == 3, 5000);
        assertEquals(false, stat("GameWorld", "soundOn"));
    }

    @Test
    public void thePauseMenuSetsTheSound() throws Exception
    {
        // The current setting decides the row: row 0 turns the sound on and row 1 turns it off, so
        // pick(on ? 1 : 0) always flips the setting.
        boolean on = (Boolean) stat("GameWorld", "soundOn");
        toQuickFight();
        press(-21);
        waitMenu(8, 5);
        pick(1);
        waitMenu(8, 6);
        pick(on ? 1 : 0);
        waitMenu(8, 5);
        assertEquals(!on, stat("GameWorld", "soundOn"));
    }

    @Test
    public void helpAndAboutScrollAndAboutShowsTheJadsNameVersionAndVendor() throws Exception
    {
        pick(9);
        waitFor(() -> state() == 23, 5000);
        // The help text has to be longer than the screen, or the scroll assertions below would
        // have nothing to move.
        assertTrue((Integer) stat("GameCanvas", "lineCount") > (Integer) stat("GameCanvas", "visibleLines"));
        press('8'); // one line a tick while held
        int down = (Integer) stat("GameCanvas", "scrollPos");
        assertTrue(down > 0);
        press('2');
        assertTrue((Integer) stat("GameCanvas", "scrollPos") < down);
        press(-21);
        waitMenu(4, 2);
        pick(10);
        waitFor(() -> state() == 23, 5000);
        char[][] lines = (char[][]) stat("GameCanvas", "menuLines");
        Object midlet = MIDletBridge.getCurrentMIDlet();
        String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor" };
        // getAppProperty is called by reflection because the MIDlet's class comes from
        // MicroEmulator's loader. The first three lines of the about text must equal the name,
        // version and vendor.
        for(int i = 0; i < 3; i++)
            assertEquals(midlet.getClass().getMethod("getAppProperty", String.class).invoke(midlet, keys[i]), new String(lines[i]));
        press('8'); // shorter than the screen: stays at the top
        assertEquals(0, stat("GameCanvas", "scrollPos"));
    }

    @Test
    public void aLockedRewardCannotBePickedAnUnlockedOneOpensItsScreen() throws Exception
    {
        pick(8);
        waitMenu(4, 19);
        pick(1);
        // Picking a locked cell leaves the game in state 4, so no screen opens.
        assertEquals(4, state());
        assertEquals(1, kind(87));
        pick(9); // '#' '2' '0' '0' '6' below: the cheat that opens every reward
        for(char c : "#2006".toCharArray())
            press(c);
        assertEquals(0, kind(87));
        pick(1);
        waitFor(() -> state() == 18, 5000);
        press('5');
        waitMenu(4, 19);
    }

    @Test
    public void resetProgressAsksThenLocksAgainWhatWasOpen() throws Exception
    {
        for(char c : "#2002#2008".toCharArray()) // cheats: mode 5 and every opponent
            press(c);
        assertEquals(0, kind(11));
        assertEquals(0, kind(33));
        pick(7);
        waitMenu(4, 13);
        pick(2);
        waitMenu(4, 21);
        assertEquals(1, field(field(canvas(), "ui"), "currentRow")); // "no" first
        // '2' moves from row 1 up to row 0 before selecting. The reset that follows shows that row
        // 0 confirms it.
        press('2');
        press('5');
        waitMenu(4, 2);
        assertEquals(1, kind(11));
        assertEquals(1, kind(33));
        // The reset clears every unlock bit, not only those of the two cells checked above.
        assertEquals(0L, stat("GameCanvas", "unlockFlags"));
    }

    @Test
    public void cheatDigitsEachDoTheirJob() throws Exception
    {
        pick(9); // help: '2', '8' and '5' only scroll here
        waitFor(() -> state() == 23, 5000);
        for(char c : "#2000#2001#2002#2004#2005#2006#2007#2008#2009".toCharArray())
            press(c);
        assertEquals(true, field(canvas(), "muted"));
        assertEquals(0, stat("GameCanvas", "roundTime"));
        assertEquals(0, kind(11)); // mode 5
        assertEquals(0, kind(10)); // survival
        assertEquals(true, field(canvas(), "showDebug"));
        for(int cell : new int[] { 12, 87, 124, 53, 56, 58, 61 }) // bonus mode, rewards, fighters, items
            assertEquals(0, kind(cell));
        assertEquals(true, field(canvas(), "autoPlay"));
        for(int cell = 16; cell < 34; cell++) // all 18 opponents
            assertEquals(0, kind(cell));
        assertEquals(true, field(canvas(), "cheatMode"));
        // autoPlay was turned on by #2007 above. Entering that cheat again turns it off, even with
        // a stray '1' in the middle.
        press('#');
        press('2');
        press('0');
        press('1'); // a wrong key: the sequence waits
        press('0');
        press('7');
        assertEquals(false, field(canvas(), "autoPlay"));
    }

    @Test
    public void withoutDemoModeNothingIsHeldBackAndNoCatalogIsShown() throws Exception
    {
        // The row count of menu 3 is 18 here; DemoIT expects 3 for the same entry under demo mode.
        assertEquals(18, ((short[]) field(field(canvas(), "ui"), "nodeData"))[3 * 4 + 2]);
        assertEquals(0, kind(9)); // adventure
        assertTrue(has(2, 131)); // high scores
        assertEquals(0, kind(128)); // reset
        assertFalse(has(2, 86)); // catalog
    }
}
