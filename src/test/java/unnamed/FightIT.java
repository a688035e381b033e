package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick fight, pause, the mode-5 gauge match and survival, in this order, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightIT
{
    /** Presses '5' until the game is in this state. */
    static void selectTo(int to) throws Exception
    {
        // After at most 30 presses, it still fails unless the state arrives within 5 s.
        for(int i = 0; i < 30 && state() != to; i++)
            press('5');
        waitFor(() -> state() == to, 5000);
    }

    /** Moves the cursor of the open menu down to this row. */
    static void row(int n) throws Exception
    {
        // It stops after 20 presses and does not fail when the row is never reached.
        for(int i = 0; i < 20 && (Integer) field(field(canvas(), "ui"), "currentRow") != n; i++)
            press('8');
    }

    /** The game's cheat: '#', '2', '0', '0', then this digit. */
    static void cheat(char digit) throws Exception
    {
        for(char c : new char[] { '#', '2', '0', '0', digit })
            press(c);
    }

    static int get(Object obj, String name) throws Exception
    {
        return (Integer) field(obj, name);
    }

    static Object fighter(String name) throws Exception
    {
        return field(canvas(), name);
    }

    /**
     * In a fight, presses this key (autoPlay '7' or '9' for a KO; mode 5 takes three, one a
     * second) and waits for the round's end.
     */
    static int round(char key) throws Exception
    {
        waitFor(() -> state() == 60, 10000);
        // It presses at most five times, a second apart, and only while the round is on.
        for(int i = 0; i < 5 && state() == 60; i++)
        {
            press(key);
            Thread.sleep(1000);
        }
        // This returns the first state that is neither 60 nor 7.
        waitFor(() -> state() != 60 && state() != 7, 10000);
        return state();
    }

    @Test
    public void a_quickFightKeysHitPauseAndClock() throws Exception
    {
        start();
        toMainMenu();
        press('5');
        waitMenu(9, 3);
        selectTo(60);
        Object opponent = fighter("opponent");
        // '6' and '2' alternate until a hit lowers the opponent's health, for at most 30 presses.
        for(int i = 0; i < 30 && get(opponent, "health") == 100; i++)
            press(i % 2 == 0 ? '6' : '2');
        assertTrue(get(opponent, "health") < 100);
        // Key -21 opens the pause menu (state 8, menu 5) and closes it again.
        press(-21);
        waitMenu(8, 5);
        press(-21);
        waitFor(() -> state() == 60, 2000);
        // hideNotify pauses into menu 5, and showNotify leaves the game paused until '5' is
        // pressed.
        canvas().getClass().getMethod("hideNotify").invoke(canvas());
        waitMenu(8, 5);
        canvas().getClass().getMethod("showNotify").invoke(canvas());
        press('5');
        waitFor(() -> state() == 60, 2000);
        cheat('1'); // the clock runs out: the higher health share takes the round
        waitFor(() -> state() == 7, 2000);
        Object player = fighter("player");
        // The health shares use integer division, and a tie gives the round to 1. For example,
        // 50/100 and 60/120 are both 50, so the winner is 1.
        int winner = get(player, "health") * 100 / get(player, "maxHealth") > get(opponent, "health") * 100 / get(opponent, "maxHealth") ? 0 : 1;
        assertEquals(winner, get(canvas(), "roundWinner"));
    }

    @Test
    public void b_quickFightWinThenNextOpponentLossThenRetryAndQuit() throws Exception
    {
        cheat('7');
        // Rounds are played until state 15 ends the match.
        while(round('7') != 15)
            ;
        assertEquals(2, get(canvas(), "roundWins") & 0x22);
        selectTo(9);
        assertEquals(3, menu());
        selectTo(60);
        round('9');
        // The next opponent is met with the losing key '9', so the second round ends the match as
        // a loss.
        assertEquals(15, round('9'));
        press('5');
        waitMenu(16, 12);
        press('5');
        selectTo(60);
        press(-21);
        waitMenu(8, 5);
        row(2);
        press('5');
        waitMenu(8, 7);
        row(0);
        press('5');
        waitMenu(4, 2);
    }

    @Test
    public void c_gaugeMatchHitsFillTheGaugeOneRoundDecides() throws Exception
    {
        cheat('6'); // unlock all
        row(3);
        press('5');
        waitMenu(9, 3);
        assertEquals(5, get(canvas(), "subMode"));
        selectTo(60);
        Object opponent = fighter("opponent");
        // In mode 5 a hit sets landingTimer but leaves health at 100.
        for(int i = 0; i < 30 && get(opponent, "landingTimer") == 0; i++)
            press('6');
        assertTrue(get(opponent, "landingTimer") > 0);
        assertEquals(100, get(opponent, "health"));
        assertEquals(15, round('7'));
        assertEquals(2, get(canvas(), "roundWins"));
        selectTo(9);
        press(-21);
        waitMenu(4, 2);
    }

    @Test
    public void d_survivalNewOpponentAfterAWinResultsAfterALoss() throws Exception
    {
        row(5);
        press('5');
        selectTo(60);
        assertEquals(3, get(canvas(), "subMode"));
        assertEquals(24, round('7'));
        waitFor(() -> state() == 110, 5000);
        assertEquals(1, get(canvas(), "survivalRounds"));
        press('5');
        assertEquals(15, round('9'));
        selectTo(4);
        assertEquals(2, menu());
        row(5);
        press('5'); // a new run: no opponent of the lost one counts as beaten
        // slotFilled is all -1 once a new survival run starts.
        assertArrayEquals(new int[] { -1, -1, -1, -1, -1 }, (int[]) field(game("MainGame"), "slotFilled"));
    }
}
