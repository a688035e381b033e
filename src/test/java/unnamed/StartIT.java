package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, loads, and keys walk it to the main menu. */
public class StartIT
{
    @Test
    public void startsAndReachesTheMainMenu() throws Exception
    {
        start();
        waitFor(() -> state() != 0, 20000);
        toMainMenu();
    }
}
