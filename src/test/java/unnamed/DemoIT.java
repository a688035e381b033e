/*
 * Starts the game once, with demo mode, an online deployment and a catalog URL added to the JAD,
 * then restarts it with its record stores kept and goes to the main menu before each test. The
 * tests check the limits that demo mode sets and that the catalog entry leads to a request for the
 * URL.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenusIT.has;
import static unnamed.StartIT.pick;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** A JAD with demo mode, an online deployment and a catalog URL. */
public class DemoIT
{
    static final String URL = "http://localhost/catalog";

    @Before
    public void mainMenu() throws Exception
    {
        start("UNITYDEMOMODE: Y", "UNITYDEPLOYED: IPC", "UNITYGAMECATALOGURL: " + URL);
        restart(false);
        toMainMenu();
    }

    @Test
    public void demoModeKeepsItsLimits() throws Exception
    {
        assertEquals(3, field(game("MainGame"), "maxLevel"));
        assertEquals(3, ((short[]) field(field(canvas(), "ui"), "nodeData"))[3 * 4 + 2]); // opponents
        assertEquals(1, kind(9)); // adventure
        pick(1);
        assertEquals(2, menu());
        assertFalse(has(2, 131)); // high scores
        assertEquals(1, kind(128)); // reset
        assertEquals(0, field(game("MainGame"), "platformMode")); // online
    }

    @Test
    public void theCatalogEntryConfirmsThenRequestsItsUrl() throws Exception
    {
        String[] shown = new String[1];
        // Records the text of the last emulator message; the test passes once a message ending
        // with URL appears.
        Message.addListener((level, title, text, e) -> shown[0] = text);
        pick(6);
        waitFor(() -> state() == 106, 5000);
        // '5' answers the confirmation screen (state 106).
        press('5');
        waitMenu(4, 2);
        waitFor(() -> shown[0] != null && shown[0].endsWith(URL), 5000);
    }
}
