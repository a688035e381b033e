package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The first start, the walk through the menus and the two ways out. */
public class StartIT
{
    @Test
    public void firstStartPicksLanguageAndTheSoundPromptPicksItself() throws Exception
    {
        restart(true);
        waitMenu(1, 0);
        press('8');
        press('5');
        waitMenu(1, 1);
        assertEquals((byte) 1, field(game("MainGame"), "saveSlot"));
        press('2'); // row 0, sound on; then no key: the 10 s countdown selects it
        waitFor(() -> state() == 3, 15000);
        assertEquals(true, field(game("GameWorld"), "soundOn"));
        // One '0' may not leave state 3, so it repeats; this loop has no time limit of its own.
        while(state() == 3)
            press('0');
        waitMenu(4, 2);
    }

    @Test
    public void aRecordThatFailsToParseGivesNewProgress() throws Exception
    {
        restart(true);
        waitMenu(1, 0);
        // All other bytes stay zero, so the parse reaches the last field before it fails.
        byte[] record = new byte[95];
        record[0] = 1; // the language is picked
        record[94] = -1; // a negative char count: the parse throws at the last field
        // false means the store must already exist, as it does after the first start above;
        // otherwise openRecordStore throws, and setRecord likewise needs record 1 to exist.
        RecordStore store = RecordStore.openRecordStore("PF_STATUS", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        // false keeps the record just written, so the game reads it on the next start.
        restart(false);
        waitMenu(1, 1);
        assertArrayEquals((int[]) field(game("MainGame"), "defaultHighScores"), (int[]) field(game("GameCanvas"), "highScores"));
    }

    /** Selects row of the open menu, stepping down to it with '8'. */
    static void pick(int row) throws Exception
    {
        // There is no bound: if '8' never reaches row, this loops forever.
        while((Integer) field(field(canvas(), "ui"), "currentRow") != row)
            press('8');
        press('5');
    }

    /** Picks row, expects this state and menu, goes back and expects the other pair. */
    static void visit(int row, int state, int menu, int backState, int backMenu) throws Exception
    {
        pick(row);
        waitMenu(state, menu);
        press(-21);
        waitMenu(backState, backMenu);
    }

    @Test
    public void everyMenuOpensAndGoesBack() throws Exception
    {
        restart(false);
        toMainMenu();
        visit(0, 9, 3, 4, 2); // quick fight: opponents
        visit(1, 11, 9, 4, 2); // adventure, first time: straight to the hub, whose back leaves it
        press('2'); // wraps to the last row, exit
        press('5');
        waitMenu(4, 4);
        press(-21);
        waitMenu(4, 2);
        // The adventure entered at row 1 above is now in progress, so the same row gives menu 8
        // instead of the hub.
        visit(1, 4, 8, 4, 2); // adventure in progress: continue or new
        visit(6, 107, 2, 4, 2); // high scores
        visit(8, 4, 19, 4, 2); // rewards
        visit(7, 4, 13, 4, 2); // options
        // Options opens again so each of its entries can be visited and come back to menu 13.
        pick(7);
        visit(0, 4, 6, 4, 13); // options: sound
        visit(1, 4, 0, 4, 13); // language
        visit(2, 4, 21, 4, 13); // reset progress
        press(-21);
        waitMenu(4, 2);
        pick(1);
        waitMenu(4, 8);
        press('5'); // continue: the hub
        visit(1, 12, 10, 11, 9); // characters
        visit(2, 13, 11, 11, 9); // items
        press(-21);
        waitMenu(4, 2);
        toQuickFight(); // its pause menus
        press(-21);
        waitMenu(8, 5);
        visit(1, 8, 6, 8, 5); // sound
        visit(2, 8, 7, 8, 5); // quit the fight?
        press(-21); // resumes
        waitFor(() -> state() == 6 || state() == 60, 5000);
    }

    @Test
    public void exitsFromTheMainMenuAndFromTheSoundPromptsBack() throws Exception
    {
        restart(false);
        toMainMenu();
        press('2');
        press('5');
        waitMenu(4, 4);
        press('2'); // yes
        // Taken before the confirming press, so the wait can see a different MIDlet once the exit
        // is done.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press('5');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        restart(false);
        waitMenu(1, 1);
        press(-21);
        waitMenu(1, 4);
        press('2');
        Object again = MIDletBridge.getCurrentMIDlet();
        press('5');
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != again, 5000);
    }
}
