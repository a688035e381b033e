package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online play under CNG against the stand-in server of stubs/, which this class starts. Its user
 * is registered there before the game starts, so the login finds the name. The tests run in
 * order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineIT
{
    /**
     * This port differs from LoginFailsIT's 18233, where nothing may answer.
     */
    static final int PORT = 18231;
    static Process server;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server and both users must exist before start(), because the login runs as the game
        // starts.
        server = server(PORT);
        register(PORT, "u1", "Ann");
        register(PORT, "u2", "Bob");
        start(jad(PORT));
    }

    @AfterClass
    public static void tearDown()
    {
        server.destroy();
    }

    /** The JAD properties for online play under CNG as user u1, with the server on port. */
    static String[] jad(int port)
    {
        return new String[] { "OPERATORCOMMUNITY: CNG", "UNITYDEPLOYED: 1", "UNITYENTRYPOINT: http://127.0.0.1:" + port + "/",
                "UNITYUSERID: u1", "UNITYDEVICEID: 1", "UNITYGAMEID: 1" };
    }

    /** Starts the stand-in server on port and waits until it answers. */
    static Process server(int port) throws Exception
    {
        // The java launcher runs the stub server straight from its source file and shares this
        // process's output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CommunityServer.java", "" + port)
                .inheritIO().start();
        // A refused connection throws, which waitFor counts as not ready, for up to 30 s.
        waitFor(() -> {
            new Socket("127.0.0.1", port).close();
            return true;
        }, 30000);
        return p;
    }

    /** Registers a user on the server as the game does, with the second field "1" the game sends. */
    static void register(int port, String user, String name) throws Exception
    {
        // The fields go in the order this request is read on the server, with the user name and
        // the "1" last.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeInt(90001);
        out.writeUTF(user);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF("REGISTERUSER");
        out.writeUTF(name);
        out.writeUTF("1");
        // getResponseCode sends the request, and the registration counts only on 200.
        assertEquals(200, c.getResponseCode());
    }

    /** Moves the cursor of the open menu down to this cell and selects it. */
    static void choose(int cell) throws Exception
    {
        Object ui = field(canvas(), "ui");
        for(int i = 0; i < 20; i++)
        {
            int row = (Integer) field(ui, "currentRow");
            // The cell under the cursor is found through nodeData's first index plus the current
            // row.
            if(((short[]) field(ui, "tileIndex"))[((short[]) field(ui, "nodeData"))[menu() * 4 + 1] + row] == cell)
                break;
            press('8');
            // Waiting until the cursor has moved keeps one press from being counted twice when a
            // tick is slow.
            waitFor(() -> (Integer) field(ui, "currentRow") != row, 2000);
        }
        press('5');
    }

    /** The message shown in state 79 or 72, its lines joined by spaces. */
    static String text() throws Exception
    {
        Class<?> gc = loader.loadClass("unnamed.GameCanvas");
        char[][] lines = (char[][]) field(gc, "menuLines");
        StringBuilder s = new StringBuilder();
        // lines is null before any message has been shown.
        for(int i = 0; lines != null && i < (Integer) field(gc, "lineCount"); i++)
            s.append(lines[i]).append(' ');
        return s.toString().replaceAll("\\s+", " ");
    }

    /** Back to the main menu, closing an answer (state 79) first. */
    static void home() throws Exception
    {
        if(state() == 79)
            press('5');
        waitFor(() -> state() == 4, 5000);
        // Back is pressed until the main menu, menu 2, is open.
        while(menu() != 2)
            press(-21);
    }

    /** Chooses the cells from the main menu, waits for the answer (state 79) and returns its text. */
    static String ask(int... cells) throws Exception
    {
        home();
        for(int cell : cells)
            choose(cell);
        waitFor(() -> state() == 79, 5000);
        return text();
    }

    /** Select, the splash, then the main menu's online entry: the online menu 17. */
    static void toOnlineMenu() throws Exception
    {
        press('5');
        waitFor(() -> state() == 3, 5000);
        press('0');
        waitMenu(4, 2);
        choose(71);
        waitMenu(4, 17);
    }

    static Object mainGame(String name) throws Exception
    {
        return field(loader.loadClass("unnamed.MainGame"), name);
    }

    /**
     * An adventure match won with the cheat keys, then back from the hub, or at once when the win
     * opens the next group: the score is offered.
     */
    static int offerScore() throws Exception
    {
        home();
        choose(9);
        if(menu() == 8)
            choose(41);
        waitMenu(11, 9);
        press('5');
        // The condition also drives the game: it presses for each state on the way until state 108
        // offers the score. The limit is 60 s.
        waitFor(() -> {
            int s = state();
            if(s == 6 || s == 60)
                press('7');
            else if(s == 14 || s == 110 || s == 15 || s == 18)
                press('5');
            else if(s == 11)
                press(-21);
            return s == 108;
        }, 60000);
        return (Integer) field(canvas(), "totalScore");
    }

    @Test
    public void a_loginFindsTheNameAndGoesOnline() throws Exception
    {
        waitMenu(1, 1);
        press('5');
        waitMenu(74, 15);
        assertEquals("Ann", mainGame("playerName"));
        toOnlineMenu();
    }

    @Test
    public void b_adventureScoreIsSentAndRanked() throws Exception
    {
        home();
        // '#', '2', '0', '0', '7' turns on autoPlay: '7' knocks the opponent out.
        for(char c : "#2007".toCharArray())
            press(c);
        int score = offerScore();
        press('5');
        waitFor(() -> state() == 79, 5000);
        assertTrue(text(), text().contains("Rank:"));
        ask(71, 72, 127);
        Object ranking = mainGame("lastRanking");
        assertEquals("Ann", ((String[]) field(ranking, "labels"))[0]);
        // segmentLength[0] holds the top row's score, and labels[0] holds its name.
        assertEquals(score, ((int[]) field(ranking, "segmentLength"))[0]);
    }

    @Test
    public void c_ownStatsAndFriends() throws Exception
    {
        // This relies on the ranking that b_ stored in lastRanking.
        int score = ((int[]) field(mainGame("lastRanking"), "segmentLength"))[0];
        assertTrue(ask(71, 73).contains("High score: " + score));
        assertTrue(ask(71, 75).contains("Bob"));
    }

    @Test
    public void d_ratingIsAnswered() throws Exception
    {
        // The list opens on its sixth row, 5 stars.
        assertTrue(ask(71, 74, 80).contains("You rated 5 stars"));
    }

    @Test
    public void e_withTheServerStoppedEachRequestFails() throws Exception
    {
        // Waiting for the process to exit makes sure the port is closed before the next request.
        server.destroy();
        server.waitFor();
        int score = offerScore();
        press('5');
        waitFor(() -> state() == 79, 5000);
        assertTrue(text(), text().contains("could not be sent"));
        // The score that could not be sent stays in statOne.
        assertEquals(score, field(canvas(), "statOne"));
        assertTrue(ask(71, 72, 127).contains("could not"));
        assertTrue(ask(71, 73).contains("could not"));
        assertTrue(ask(71, 75).contains("could not"));
        assertTrue(ask(71, 74, 80).contains("could not"));
    }

    @Test
    public void f_theNextGroupsRewardThatCannotBeSentStaysPending() throws Exception
    {
        offerScore(); // the third level: its group's reward is offered with the score
        press('5');
        waitFor(() -> state() == 79, 5000);
        assertTrue(text(), text().contains("could not be sent"));
        // The reward that could not be sent stays pending in statTwo as the score's level, which
        // is not 0.
        assertEquals(field(canvas(), "scoreLevel"), field(canvas(), "statTwo"));
        assertNotEquals(0, field(canvas(), "statTwo"));
    }
}
