package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

/** An online start with no server answering: the login ends in its failure message, not a hang. */
public class LoginFailsIT
{
    @Test
    public void loginFailsAndSelectPlaysOffline() throws Exception
    {
        // Nothing listens on 18233, and it differs from OnlineIT's port so a stray server there
        // cannot answer. State 72 shows the failure, and '5' goes on to the splash.
        start(OnlineIT.jad(18233));
        waitMenu(1, 1);
        press('5');
        waitFor(() -> state() == 72, 5000);
        press('5');
        waitFor(() -> state() == 3, 5000);
    }
}
