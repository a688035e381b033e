package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.FightIT.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An adventure level, the three bonus games and the tutorial, in this order, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesIT
{
    /**
     * Each test goes on from where the one before it left the game, so their order matters.
     */
    @Test
    public void a_adventureLevelWonBackToTheHub() throws Exception
    {
        start();
        toMainMenu();
        // Both cheats stay on for the rest of the run.
        cheat('9'); // cheatMode: '1' fills the special meter
        cheat('7'); // autoPlay: '7' KOs the opponent
        row(1);
        press('5');
        waitMenu(11, 9);
        press('5');
        waitFor(() -> state() == 14, 10000);
        selectTo(60);
        assertEquals(2, get(canvas(), "subMode"));
        // Rounds are played until state 15 ends the match.
        while(round('7') != 15)
            ;
        selectTo(11);
        assertEquals(1, field(loader.loadClass("unnamed.MainGame"), "currentLevel"));
        press(-21);
        // At most five backs are pressed, because a score first shows the high scores on the way
        // out.
        for(int i = 0; i < 5 && state() != 4; i++)
            press(-21); // leaving with a score shows the high scores first
        waitMenu(4, 2);
    }

    @Test
    public void b_bonusGamesSixSevenEightThenTheMainMenu() throws Exception
    {
        cheat('6'); // unlock all
        row(4);
        press('5');
        for(int mode = 6; mode <= 8; mode++)
        {
            selectTo(60);
            assertEquals(mode, get(canvas(), "subMode"));
            if(mode == 8)
            {
                Object player = fighter("player");
                press('1'); // fills the meter; '5' fires the special, which empties it
                // The special is fired with '5' until the meter empties, for at most 10 presses.
                for(int i = 0; i < 10 && get(player, "roundScore") == 100; i++)
                    press('5');
                assertEquals(0, get(player, "roundScore"));
            }
            assertEquals(103, round('7'));
            assertEquals(0, field(canvas(), "matchWinner"));
            press('5');
        }
        waitMenu(4, 2);
    }

    @Test
    public void c_tutorialStepsToItsEnd() throws Exception
    {
        row(2);
        press('5');
        waitFor(() -> state() == 17, 10000);
        assertEquals(1, get(canvas(), "subMode"));
        // The loop gives up after two minutes, and waitMenu then fails unless the main menu was
        // reached.
        long end = System.currentTimeMillis() + 120000;
        while(state() != 4 && System.currentTimeMillis() < end)
        {
            // Step and opponent action are read again on every pass, since each press can change
            // them.
            int step = get(canvas(), "tutorialStep"), attack = get(fighter("opponent"), "action");
            if(state() == 17)
                press('5');
            else
            if(step < 2 || attack == 4 || attack == 19 || attack == 34)
                press('4'); // guard: a guarded attack leaves the opponent open
            else
            if(step == 3 && get(fighter("player"), "roundScore") < 100)
                press('1'); // cheatMode fills the meter
            else
            if(attack == 61 || attack == 62 || attack == 63 || attack == 70)
                press(step == 3 ? '5' : '6'); // hits land only while the opponent is open
            else
                Thread.sleep(20);
        }
        waitMenu(4, 2);
    }
}
