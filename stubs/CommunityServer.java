/*
 * Stand-in for the online community server the game talks to; the real one is not part of this
 * project. Start it with: java stubs/CommunityServer.java <port>
 * It answers the game's HTTP POST requests on 127.0.0.1:<port> (any path) and keeps what it is
 * sent in memory until it stops: registered names, user properties, scores per board with their
 * ranking, and ratings. A user's friends are the other users registered with the same number in
 * the second field.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.*;

public class CommunityServer {
    /** user id -> properties: "name", "second", "<board>.<stat>" and any set by SetUserProp */
    static Map<String, Map<String, String>> users = new HashMap<>();
    /** board -> user id -> scores sent */
    static Map<String, Map<String, List<Integer>>> boards = new HashMap<>();
    /** user id -> rating */
    static Map<String, Integer> ratings = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CommunityServer::handle);
        server.start();
        System.out.println("Community stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] answer = null;
        try {
            answer = answer(new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())));
        } catch (IOException e) {
        }
        if (answer == null) {
            ex.sendResponseHeaders(400, -1);
        } else {
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        }
        ex.close();
    }

    static byte[] answer(DataInputStream in) throws IOException {
        // Request header: int 90001, UTF user id, int device id, int game id, UTF tag, int 0, int 1
        if (in.readInt() != 90001) {
            return null;
        }
        String user = in.readUTF();
        in.readInt();
        in.readInt();
        in.readUTF();
        in.readInt();
        in.readInt();
        String op = in.readUTF();
        Map<String, String> props = users.computeIfAbsent(user, u -> new HashMap<>());
        String name = props.get("name");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Answer header, skipped by the game: long time, int 90001, UTF user id, int 0
        out.writeLong(System.currentTimeMillis());
        out.writeInt(90001);
        out.writeUTF(user);
        out.writeInt(0);
        switch (op) {
            case "LookupUserProp": {
                // 1 and the value; -1 when not set; -40 when the user has not registered
                String value = props.get(in.readUTF());
                out.writeInt(name == null ? -40 : value == null ? -1 : 1);
                out.writeUTF(value == null ? "" : value);
                break;
            }
            case "SetUserProp":
                props.put(in.readUTF(), in.readUTF());
                out.writeInt(1);
                break;
            case "REGISTERUSER": {
                // 1 and a welcome; -1 and the reason when the name is empty or another user's
                String wanted = in.readUTF().trim();
                String second = in.available() > 0 ? in.readUTF() : null;
                String reason = wanted.isEmpty() ? "Please enter a name." : null;
                for (Map.Entry<String, Map<String, String>> e : users.entrySet()) {
                    if (!e.getKey().equals(user) && wanted.equalsIgnoreCase(e.getValue().get("name"))) {
                        reason = "The name " + wanted + " is taken.";
                    }
                }
                if (reason != null) {
                    out.writeInt(-1);
                    out.writeUTF(reason);
                    break;
                }
                props.put("name", wanted);
                if (second != null) {
                    props.put("second", second);
                }
                out.writeInt(1);
                out.writeUTF("Welcome, " + wanted + ".");
                break;
            }
            case "addHighScore": {
                // The player's rank on the board and a message; -1 when the user has not registered
                int score = in.readInt();
                String board = in.readUTF();
                in.readUTF();
                if (name == null) {
                    out.writeInt(-1);
                    out.writeUTF("");
                    break;
                }
                List<Integer> mine = boards.computeIfAbsent(board, b -> new HashMap<>())
                        .computeIfAbsent(user, u -> new ArrayList<>());
                mine.add(score);
                int rank = ranking(board, boards.get(board).keySet()).indexOf(user) + 1;
                String best = props.get(board + ".bestRank");
                props.put(board + ".bestRank", "" + (best == null ? rank : Math.min(rank, Integer.parseInt(best))));
                props.put(board + ".highScore", "" + Collections.max(mine));
                props.put(board + ".lowScore", "" + Collections.min(mine));
                props.put(board + ".avgScore", "" + mine.stream().mapToInt(i -> i).sum() / mine.size());
                props.put(board + ".lastPlay", LocalDate.now().toString());
                out.writeInt(rank);
                out.writeUTF("Score " + score + " saved.");
                break;
            }
            case "getHighScore": {
                // Type 0: the board's ranking from row start; type 1: the user's friends, ranked on
                // the board. Status, UTF board, int rows in all, int own rank, int own best, int
                // count, then count x {int rank, UTF name, int best score, UTF second field}
                int type = in.readInt();
                int start = in.readInt();
                String board = in.readUTF();
                Set<String> scorers = boards.getOrDefault(board, Map.of()).keySet();
                Set<String> who = scorers;
                if (type == 1) {
                    who = new HashSet<>();
                    for (String u : users.keySet()) {
                        if (!u.equals(user) && users.get(u).get("name") != null
                                && Objects.equals(users.get(u).get("second"), props.get("second"))) {
                            who.add(u);
                        }
                    }
                }
                if (type > 1 || type == 1 && name == null) {
                    out.writeInt(-1);
                    break;
                }
                List<String> rows = ranking(board, who);
                int own = ranking(board, scorers).indexOf(user) + 1;
                int count = Math.max(0, Math.min(10, rows.size() - start));
                out.writeInt(0);
                out.writeUTF(board);
                out.writeInt(rows.size());
                out.writeInt(own);
                out.writeInt(best(board, user));
                out.writeInt(count);
                for (int i = start; i < start + count; i++) {
                    String u = rows.get(i);
                    out.writeInt(i + 1);
                    out.writeUTF(users.get(u).get("name"));
                    out.writeInt(best(board, u));
                    out.writeUTF(users.get(u).getOrDefault("second", ""));
                }
                break;
            }
            case "RATEGAME": {
                // The number of users who rated the game, or -1 for a rating out of range
                int rating = in.readInt();
                if (rating < 1) {
                    out.writeInt(-1);
                    break;
                }
                ratings.put(user, rating);
                out.writeInt(ratings.size());
                break;
            }
            default:
                return null;
        }
        return buf.toByteArray();
    }

    /** The users in who by their best score on the board, highest first */
    static List<String> ranking(String board, Set<String> who) {
        List<String> list = new ArrayList<>(who);
        list.sort((a, b) -> best(board, b) - best(board, a));
        return list;
    }

    static int best(String board, String user) {
        List<Integer> s = boards.getOrDefault(board, Map.of()).get(user);
        return s == null ? 0 : Collections.max(s);
    }
}
