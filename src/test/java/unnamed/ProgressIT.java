package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.StartIT.pick;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Once per class, from a first start: the first adventure group (levels 0-2) is won with the
 * autoPlay cheat ('7' knocks the opponent out), its bonus stage skipped, then the MIDlet restarts.
 */
public class ProgressIT
{
    static int score;

    @BeforeClass
    public static void winTheFirstGroupThenRestart() throws Exception
    {
        restart(true);
        toMainMenu();
        for(char c : "#20078".toCharArray()) // '2' and '8' also move the cursor: back on row 0
            press(c);
        pick(1);
        waitMenu(11, 9);
        // Each pass presses at most one key for the current state and then checks for 101; the 150
        // s limit covers the whole group.
        waitFor(() -> {
            int s = state();
            if(s == 60)
                press('7');
            else if(s != 7 && s != 6 && s != 105 && s != 21)
                press('5'); // hub: fight; profile, tip, result and unlocked screens: on
            return state() == 101;
        }, 150000);
        press(-21); // no bonus stage: sure? yes; a note; the hub
        press('5');
        press('5');
        waitFor(() -> state() == 11, 10000);
        score = (Integer) field(canvas(), "totalScore");
        // false keeps the stored progress, so the test below checks what survived the restart.
        restart(false);
        toMainMenu();
    }

    @Test
    public void wonGroupsOpenModesOpponentsAndRewardsAndTheyStayOpenAfterARestart() throws Exception
    {
        assertEquals(1L, (Long) field(game("GameCanvas"), "unlockFlags") & 1);
        assertEquals(0, kind(11)); // mode 5
        assertEquals(1, kind(12)); // bonus games: group 2
        assertEquals(3, field(game("MainGame"), "maxLevel"));
        // Three cells open for the three won levels, matching maxLevel 3.
        for(int cell = 16; cell < 34; cell++) // opponents up to the level reached
            assertEquals(cell < 19 ? 0 : 1, kind(cell));
        assertEquals(0, kind(87)); // its reward
    }

    @Test
    public void anAdventuresScoreEntersTheTableWhichOpensFromTheMainMenu() throws Exception
    {
        pick(1);
        waitMenu(4, 8);
        pick(0); // continue the saved run
        waitMenu(11, 9);
        assertEquals(score, field(canvas(), "totalScore"));
        press(-21); // leaving the run enters its score
        waitFor(() -> state() == 107, 5000);
        int row = (Integer) field(game("GameCanvas"), "selectedItem");
        // Two ints per row with the score second, so row 2 reads index 5.
        assertEquals(score, ((int[]) field(game("GameCanvas"), "highScores"))[row * 2 + 1]);
        press(-21);
        waitMenu(4, 2);
        pick(6);
        waitFor(() -> state() == 107, 5000);
        // Opened from the main menu, no row is marked as a new entry.
        assertEquals(-1, field(game("GameCanvas"), "selectedItem"));
        press(-21);
        waitMenu(4, 2);
    }
}
