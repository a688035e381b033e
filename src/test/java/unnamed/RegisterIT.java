package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.OnlineIT.*;

import org.junit.AfterClass;
import org.junit.Test;

/** A first online start with no stored name and a user the stand-in server does not know. */
public class RegisterIT
{
    static Process server;

    @AfterClass
    public static void tearDown()
    {
        server.destroy();
    }

    @Test
    public void registersTheTypedNameAndGoesOnline() throws Exception
    {
        // The same port goes to register and to the jad, so both reach this process.
        server = server(18232);
        register(18232, "u2", "Bob");
        start(jad(18232));
        waitMenu(1, 1);
        press('5');
        waitMenu(73, 14);
        press('5');
        waitFor(() -> state() == 77, 5000);
        // Multi-tap: '2' twice is B, '6' three times O.
        for(char c : "2266622".toCharArray())
            press(c);
        press(-22);
        // Bob is taken: the server's reason (state 76), then the name entry again, where the
        // pending letter is committed after 20 ticks and '2' adds an A.
        waitFor(() -> state() == 76, 5000);
        press('5');
        waitFor(() -> state() == 77, 5000);
        // The wait lets the 20-tick commit pass; a '2' pressed sooner would cycle the pending
        // letter rather than add A.
        Thread.sleep(2500);
        press('2');
        press(-22);
        waitFor(() -> state() == 79, 5000);
        assertEquals("BOBA", mainGame("playerName"));
        toOnlineMenu();
    }
}
