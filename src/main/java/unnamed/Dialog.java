/*
 * Runs each online request on its own thread and reports the result to a MainGame listener. The
 * public constructor only configures GameWorld. Each request method builds a private Dialog that
 * records an op code (0 to 6) and the request's arguments, and starts its thread right away. run
 * waits, makes the GameWorld call for that op, and then calls one success or failure callback. The
 * only state shared between threads is the owner's closed flag. Every request thread checks it
 * before answering, so close drops the answers of all requests started from that owner.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Online service client. Each request runs on a thread of its own through GameWorld's protocol
 * calls and answers through the callbacks of the MainGame listener.
 */
public final class Dialog implements Runnable
{
    /** Keys of the player statistics, read as the user properties "<board>.<key>" */
    private static final String[] statKeys =
    {
        "bestRank", "highScore", "lowScore", "avgScore", "lastPlay"
    };

    /**
     * The Dialog whose closed flag this request reads; it stays null on an instance made by the
     * public constructor.
     */
    private Dialog owner;
    private boolean closed;
    /**
     * Chooses both the GameWorld call in run and the callback: 0 login, 1 register, 2 score, 3
     * ranking, 4 stats, 5 friends. Any other value, such as the 6 that sendChoice uses, falls to
     * the rating branch.
     */
    private int op;
    /**
     * Holds the score for op 2, the first ranking row for op 3, and the chosen value for op 6.
     */
    private int value;
    private String board;
    private String text;
    private MainGame listener;

    public Dialog(MIDlet midlet, String prefix)
    {
        configure(midlet, prefix);
    }

    /**
     * start() is the constructor's last step, so every field is assigned before run can read it.
     */
    private Dialog(Dialog owner, int op, int value, String board, String text, MainGame listener)
    {
        this.owner = owner;
        this.op = op;
        this.value = value;
        this.board = board;
        this.text = text;
        this.listener = listener;
        new Thread(this).start();
    }

    public static void configure(MIDlet midlet, String prefix)
    {
        GameWorld.setup(midlet, prefix);
    }

    public void login(MainGame listener)
    {
        new Dialog(this, 0, 0, null, null, listener);
    }

    /**
     * The name travels in board and the second field in text; run passes them to registerUser in
     * that order.
     */
    public void register(String name, String second, MainGame listener)
    {
        new Dialog(this, 1, 0, name, second, listener);
    }

    public void show(int value, String board, String extra, MainGame listener)
    {
        new Dialog(this, 2, value, board, extra, listener);
    }

    public void requestRanking(String board, int start, MainGame listener)
    {
        new Dialog(this, 3, start, board, null, listener);
    }

    public void requestScores(String board, MainGame listener)
    {
        new Dialog(this, 4, 0, board, null, listener);
    }

    public void requestFriends(MainGame listener)
    {
        new Dialog(this, 5, 0, null, null, listener);
    }

    public void sendChoice(int choice, String comment, MainGame listener)
    {
        new Dialog(this, 6, choice, null, comment, listener);
    }

    /** Drops the answer of the request in progress */
    public void close()
    {
        closed = true;
    }

    public void run()
    {
        // Most callers switch to the wait screen (state 71) just after the request call; the
        // pause keeps that switch from replacing the state the answer sets.
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
        }
        // reply collects the text that a GameWorld call writes, and n keeps its result code; both
        // stay empty or zero for ops 3 and 5.
        StringBuffer reply = new StringBuffer();
        int n = 0;
        GameWorld list = null;
        Hashtable table = null;
        if (op == 0)
        {
            // 1 gives the registered name, -40 an unknown user, 0 a failed request
            n = GameWorld.lookupUserProp("name", reply);
        }
        else if (op == 1)
        {
            n = GameWorld.registerUser(board, text, reply);
        }
        else if (op == 2)
        {
            n = GameWorld.addHighScore(value, board, text, reply);
        }
        else if (op == 3 || op == 5)
        {
            // Type 0 is the board's ranking from row value, type 1 the player's friends
            DataInputStream in = GameWorld.getHighScore(op == 3 ? 0 : 1, value, board);
            list = new GameWorld();
            // A null stream or a negative readEntries result sets list to null, which turns into
            // the ranking or list failure callback.
            if (in == null || list.readEntries(in) < 0)
            {
                list = null;
            }
        }
        else if (op == 4)
        {
            // A result of 0 for any key fails the whole request. A negative result only leaves
            // that key out, so the table can hold fewer than five entries and still count as a
            // success.
            table = new Hashtable();
            for (int i = 0; i < statKeys.length; i++)
            {
                // Each key gets a fresh buffer, so its value doesn't carry the text of the key
                // before it.
                reply = new StringBuffer();
                n = GameWorld.lookupUserProp(board + "." + statKeys[i], reply);
                if (n == 0)
                {
                    table = null;
                    break;
                }
                if (n > 0)
                {
                    table.put(statKeys[i], reply.toString());
                }
            }
        }
        else
        {
            n = GameWorld.rateGame(value, text);
        }
        // This check runs only after the request has finished, so a closed request still reaches
        // the server and only its callback is skipped.
        if (owner.closed)
        {
            return;
        }
        switch (op)
        {
            case 0:
                if (n > 0)
                {
                    listener.onLoggedIn(reply.toString());
                }
                else
                {
                    // The code goes to the listener, which can tell an unknown user (-40) from a
                    // failed request (0).
                    listener.onLoginFailed(n);
                }
                break;
            case 1:
                if (n > 0)
                {
                    listener.onRegistered(board, reply.toString());
                }
                else
                {
                    // The reply text is passed only when the call wrote some; otherwise null.
                    listener.onRegisterFailed(reply.length() > 0 ? reply.toString() : null, n);
                }
                break;
            case 2:
                // Unlike the other ops, a result of 0 counts as success here, and n itself goes to
                // the listener.
                if (n >= 0)
                {
                    listener.onScoreSubmitted(n, reply.toString());
                }
                else
                {
                    listener.onSubmitFailed();
                }
                break;
            case 3:
                if (list != null)
                {
                    listener.onRanking(list, board, list.totalTime);
                }
                else
                {
                    listener.onRankingFailed();
                }
                break;
            case 4:
                if (table != null)
                {
                    listener.onPlayerStats(table, true);
                }
                else
                {
                    // A stats failure uses the same callback as a ranking failure.
                    listener.onRankingFailed();
                }
                break;
            case 5:
                if (list != null)
                {
                    Vector names = new Vector();
                    // labels is copied up to list.timerLimit entries, not up to the array's
                    // length.
                    for (int i = 0; i < list.timerLimit; i++)
                    {
                        names.addElement(list.labels[i]);
                    }
                    listener.onPlayerList(names);
                }
                else
                {
                    listener.onListFailed();
                }
                break;
            default:
                if (n > 0)
                {
                    // The answer repeats the value that was sent, not anything from the server.
                    listener.onSelectionResult(value);
                }
                else
                {
                    listener.onSelectionFailed();
                }
                break;
        }
    }
}
