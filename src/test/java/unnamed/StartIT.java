package unnamed;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator and its canvas leaves state 0. */
public class StartIT
{
    @Test
    public void leavesStateZero() throws Exception
    {
        Emulator.start();
        Emulator.waitFor(() -> (Integer) Emulator.field(Emulator.canvas(), "state") != 0, 20000);
    }
}
