package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameWorld {

    public static final byte[] pathCodes;

    private static Player musicPlayer;
    private static int[][] animFrames;
    private static int[] effectType;
    private static int[] effectAux;
    private static int[] effectY;
    private static int[] effectDX;
    private static int[] effectX;
    private static int[] effectDY;
    private static int[] effectAge;
    private static int[] effectPhase;
    private static int[] effectFrame;
    private static int[] effectLife;
    private static int frameCounter;
    public static Image[] images;
    public static MIDlet midlet;
    public static String appTag = "";
    public static boolean soundOn;
    public static int dragAmount;
    public static int currentMusic;
    public static int roundCount;
    public static int spawnCounter;
    public static int currentSound = -1;

    private short tileCount;
    private short[] tileIndex;
    public String[] labels;
    public byte[][] offsetsX;
    public char[] letters;
    public Image sprite;
    public short[][] partIndex;
    public int[] segmentLength;
    public int totalTime;
    public boolean wrapAround;
    public long[] packedData;
    public short[] parentIndex;
    public short selectedIndex;
    public GameWorld rival;
    public short[][] shapes;
    public byte[][] offsetsY;
    public int[] commandQueue;
    public boolean returningHome;
    public int timerLimit;
    public String[] extras;
    public short[] nodeData;
    public short stackDepth;
    public byte[] delays;
    public byte[][] effectKinds;
    public byte[] childCounts;
    public boolean jumping;
    public int currentRow;
    public short[] cellData;
    public int itemNumber;
    public int upgradeLevel;
    public int[] widths;
    public int posX;
    public int speed;
    public int[] thresholds;
    public int[] patternCounts;
    public int action;
    public int delayCounter;
    public int radius;
    public int health;
    public int regenTimer;
    public int blinkTimer;
    public int comboCount;
    public int drawOffsetX;
    public int repeatCount;
    public int queuedAttack;
    public int moveSpeed;
    public int energy;
    public int direction;
    public int facing;
    public int spareState;
    public int queueIndex;
    public int minLength;
    public int maxLength;
    public int lastSegment;
    public int segmentOffset;
    public int landingTimer;
    public byte[] flags;
    public boolean hitRegistered;
    public int targetIndex;
    public short[] stackValues;
    public boolean finished;
    public int target;
    public boolean isPlayer;
    public int helpOffset;
    public int scrollStep;
    public int bonus;
    public int[] durations;
    public int baseY;
    public int[] counts;
    public int[] unitIds;
    public int nodeIndex;
    public int frameIndex;
    public int power;
    public int roundScore;
    public int recovery;
    public int powerStep;
    public int variant;
    public int maxSpeed;
    public int minTimer;
    public int powerGain;
    public int launchTimer;
    public int maxHealth;
    public int gravity;
    public int homeX;
    public int currentMenu;
    public int currentAction;

    static {
        currentMusic = -1;
        images = new Image[74];
        // the first character holds the length, values above 127 stand for negative bytes
        char length = "\u004a\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020\u0021\"\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031\u0032\u0033\u0034\u0035\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e\u003f\u0040\u0041\u0042\u0043\u0044\u0045\u0046\u0047\u0048\u0049"
                .charAt(0);
        byte[] codes = new byte[length];
        int pos = 1;
        for (int i = 0; i < length; i++) {
            int value = "\u004a\u0000\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a\u001b\u001c\u001d\u001e\u001f\u0020\u0021\"\u0023\u0024\u0025\u0026\u0027\u0028\u0029\u002a\u002b\u002c\u002d\u002e\u002f\u0030\u0031\u0032\u0033\u0034\u0035\u0036\u0037\u0038\u0039\u003a\u003b\u003c\u003d\u003e\u003f\u0040\u0041\u0042\u0043\u0044\u0045\u0046\u0047\u0048\u0049"
                    .charAt(pos++);
            if (value > 127) {
                value = 127 - value;
            }
            codes[i] = (byte) value;
        }
        pathCodes = codes;
        spawnCounter = 2;
        animFrames = new int[2][8];
        effectType = new int[40];
        effectX = new int[40];
        effectY = new int[40];
        effectDX = new int[40];
        effectDY = new int[40];
        effectAux = new int[40];
        effectFrame = new int[40];
        effectLife = new int[40];
        effectAge = new int[40];
        effectPhase = new int[40];
    }

    public static HttpConnection openConnection() {
        try {
            return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean setCell(int row, int index, int key, int hidden, int kind) {
        int slot = row * 4;
        cellData[slot + 0] = (short) index;
        cellData[slot + 1] = (short) key;
        cellData[slot + 2] = (short) hidden;
        cellData[slot + 3] = (short) kind;
        return true;
    }

    public static void resetEffectAge(int index) {
        effectAge[index] = effectLife[index];
    }

    private void resetState() {
        helpOffset = 0;
        target = 0;
        currentRow = 0;
    }

    public static void setup(MIDlet main, String tag) {
        midlet = main;
        appTag = tag;
    }

    public void startCharge(int amount) {
        energy = amount;
        moveSpeed = energy << 1;
        setAction(61);
    }

    public void setToggle(int row) {
        this.currentRow = row;
        target = row;
    }

    public boolean setCellWithDefault(int row, int index, int key, int hidden) {
        return setCell(row, index, key, hidden, 0);
    }

    public boolean setCellFlag(int row, int index, int key) {
        return setCellWithDefault(row, index, key, -1);
    }

    public void drawMenu(Graphics g, int x, int y) {
        drawMenu(g, x, y, -1, true);
    }

    private void drawMenuTitle(Graphics g, int x, int y) {
        short title = nodeData[currentMenu * 4 + 0];
        GameCanvas.setFont(0, 8);
        GameCanvas.drawText(g, MainGame.getText(title), x, y + 0, 17);
    }

    public void setCellText(int row, int text) {
        cellData[row * 4 + 0] = (short) text;
    }

    public void setCellKind(int row, int kind) {
        cellData[row * 4 + 3] = (short) kind;
    }

    private int getSlotKind(int menu, int row) {
        return cellData[getSlotIndex(menu, row) * 4 + 3];
    }

    public int getSlotIndex(int menu, int row) {
        return tileIndex[nodeData[menu * 4 + 1] + row];
    }

    public boolean initNode(int menu, int title) {
        int base = menu * 4;
        nodeData[base] = (short) title;
        nodeData[base + 1] = tileCount;
        nodeData[base + 2] = 0;
        nodeData[base + 3] = 6;
        selectedIndex = (short) menu;
        return true;
    }

    public GameWorld(boolean withMenus, boolean unused1, boolean unused2) {
        wrapAround = true;
        stackValues = new short[8];
        parentIndex = new short[8];
        nodeData = new short[656];
        cellData = new short[656];
        tileIndex = new short[328];
    }

    public GameWorld(boolean unused1, boolean unused2) {
    }

    public GameWorld() {
    }

    public static String gamePrefix(int index) {
        switch (index) {
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            default:
                return "";
        }
    }

    public static DataInputStream openResponse(HttpConnection conn) {
        try {
            int responseCode;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                responseCode = 0;
            }
            if (responseCode == HttpConnection.HTTP_OK) {
                DataInputStream in = conn.openDataInputStream();
                // skip the response header
                in.readLong();
                in.readInt();
                in.readUTF();
                in.readInt();
                return in;
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Image loadImage(int id) {
        String path = imagePath(id);
        MainGame.collectGarbage();
        Image img;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            img = null;
        }
        MainGame.collectGarbage();
        return img;
    }

    public static void stopMusic() {
        try {
            if ((musicPlayer != null) && (musicPlayer.getState() != Player.CLOSED)) {
                musicPlayer.close();
            }
        } catch (Exception e) {
        }
        musicPlayer = null;
        currentMusic = -1;
        MainGame.collectGarbage();
    }

    public static void playMusic(int idx) {
        if ((idx < 0) || (idx > 8)) {
            return;
        }
        if (musicPlayer != null) {
            if (musicPlayer.getState() == Player.STARTED) {
                return;
            }
        } else {
            playSound(idx);
        }
        startMusic(idx);
    }

    public void openMenu(int menu, int row, boolean reset) {
        if (reset) {
            while (popState() > 0) {
            }
        }
        pushEntry(menu, row);
        int top = stackDepth - 1;
        if (top >= 0) {
            targetIndex = stackValues[top];
            target = parentIndex[top];
        }
        handleInput(-1000, 0);
    }

    private int pushEntry(int menu, int row) {
        stackValues[stackDepth] = (short) menu;
        parentIndex[stackDepth] = (short) row;
        if (++stackDepth >= 8) {
            stackDepth = 7;
        }
        resetState();
        return stackDepth;
    }

    public int popState() {
        if (--stackDepth < 0) {
            stackDepth = 0;
        }
        targetIndex = stackValues[stackDepth];
        target = parentIndex[stackDepth];
        if (targetIndex == 2) {
            startMusic(18);
        }
        resetState();
        return stackDepth;
    }

    public static boolean isIdle(GameWorld f) {
        return ((f.isPlayer) ? (f.action == 0) : (f.currentAction == 0));
    }

    public static boolean isAttacking(GameWorld f) {
        return ((f.isPlayer) ? ((isLeftKey(f.currentAction))
                || (isStrideButton(f.currentAction))
                || (isLineBreak(f.currentAction))) : ((isUpKey(f.currentAction))
                || (isRightKey(f.currentAction))
                || (isFireKey(f.currentAction))));
    }

    public boolean canControl() {
        if ((isPlayer)
                && (rival.action != 65)
                && (!rival.wrapAround)
                && (currentRow <= 0)
                && ((action == 0)
                || (action == 22)
                || (action == 23)
                || (action == 15)
                || (((isStrideButton(currentAction))
                || (isLeftKey(currentAction)))
                && (parentIndex[parentIndex[parentIndex[nodeIndex]]]
                == parentIndex[parentIndex[nodeIndex]])))) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return !(action == 65);
    }

    public boolean isQueueEmpty() {
        return ((queueIndex == commandQueue.length)
                || (commandQueue[queueIndex] == -1));
    }

    public static boolean isLineBreak(int i) {
        return (i == 9) || (i == 10);
    }

    public static boolean isSpecialKey(int i) {
        return (i >= 44) && (i <= 48);
    }

    public static boolean isFireKey(int i) {
        return i == 34;
    }

    public static boolean isUpKey(int i) {
        return i == 19;
    }

    public static boolean isLeftKey(int i) {
        return i == 5;
    }

    public static boolean isRightKey(int i) {
        return i == 4;
    }

    public static boolean isStrideButton(int i) {
        return i == 1;
    }

    public static Image getImage(int i) {
        return images[i];
    }

    public static int cycleIndex(int i) {
        return 2 + (i + 1 - 2) % 4;
    }

    private static String imagePath(int id) {
        return "/" + pathCodes[id] + "p.png";
    }

    public static String getLevelPath(int index, boolean withSuffix) {
        String path = "/" + gamePrefix(index) + "text";
        if (GameCanvas.localeSet) {
            path = "";
        }
        if (withSuffix) {
            return path + "";
        }
        return path;
    }

    public static void playSound(int i) {
        if (musicPlayer != null) {
            stopMusic();
        }
        MainGame.collectGarbage();
        if ((i < 0) || (i > 8)) {
            return;
        }
        String musicFile = "/" + i + ".mid";
        try {
            musicPlayer = Manager.createPlayer(musicFile.getClass().getResourceAsStream(musicFile), "audio/midi");
            if (musicPlayer != null) {
                currentSound = i;
            }
        } catch (Exception e) {
            currentMusic = -1;
        }
        MainGame.collectGarbage();
    }

    public static void startMusic(int i) {
        if ((i < 0) || (i > 8)) {
            return;
        }
        currentSound = i;
        if ((!soundOn)
                || (currentSound == currentMusic)
                || (currentSound == -1)) {
            return;
        }
        if (i != currentMusic) {
            stopMusic();
            playSound(i);
        }
        if (musicPlayer != null) {
            try {
                currentMusic = i;
                // tracks 1, 7 and 8 play once, the others loop
                musicPlayer.setLoopCount((i != 8 && i != 7 && i != 1) ? -1 : 1);
                MainGame.collectGarbage();
                musicPlayer.start();
            } catch (MediaException e) {
            }
            MainGame.collectGarbage();
        }
    }

    public static void setSound(boolean on, boolean repeat, boolean newSound) {
        if (!repeat) {
            soundOn = on;
        }
        if (on) {
            if (!newSound) {
                startMusic(currentSound);
            } else {
                try {
                    Manager.playTone(60, 95, 100);
                    Manager.playTone(64, 150, 100);
                } catch (Exception e) {
                }
            }
        } else {
            stopMusic();
        }
        GameCanvas.instance.saveProgress();
    }

    private static void advanceFrame() {
        GameCanvas.instance.phase++;
        GameCanvas.instance.flush();
    }

    public static void reloadImage(int i) {
        images[i] = null;
        MainGame.collectGarbage();
        images[i] = loadImage(i);
    }

    public static void releaseHighImages() {
        for (int i = 28; i <= 57; i++) {
            images[i] = null;
        }
        images[9] = null;
        MainGame.collectGarbage();
    }

    public static void releaseLowImages() {
        for (int i = 10; i <= 27; i++) {
            images[i] = null;
        }
        images[8] = null;
        MainGame.collectGarbage();
    }

    public GameWorld(boolean clearImages) {
        for (int i = 0; i < 74; i++) {
            images[i] = null;
        }
    }

    public void resetEffects() {
        for (int i = 0; i < 40; i++) {
            resetEffectAge(i);
        }
    }

    public void playHurt(int value) {
        direction = (value == 0) ? 0 : 1;
    }

    public void showMenu(int menu) {
        pushEntry(currentMenu, currentRow);
        targetIndex = menu;
        target = 0;
        currentMenu = targetIndex;
        if (currentMenu == 4) {
            target = 1;
        }
        currentRow = target;
    }

    public void setAction(int newAction) {
        int group;
        if (!isPlayer) {
            if (newAction >= 4 && newAction <= 18) {
                group = 4;
            } else if (newAction >= 19 && newAction <= 33) {
                group = 19;
            } else if (newAction >= 34 && newAction <= 43) {
                group = 34;
            } else if (newAction >= 61 && newAction <= 64) {
                group = 61;
            } else if (newAction >= 56 && newAction <= 57) {
                int remaining;
                if (this.action != 70 && energy <= 0) {
                    energy = 0;
                    remaining = 0;
                } else if (moveSpeed > currentMenu * 75 / 100) {
                    energy += currentMenu * 75 / 100;
                    remaining = moveSpeed - currentMenu * 75 / 100;
                } else {
                    energy = energy + moveSpeed;
                    remaining = 0;
                }
                group = 56;
                moveSpeed = remaining;
            } else if (newAction >= 44 && newAction <= 48) {
                group = 44;
            } else {
                group = newAction;
            }
            currentAction = group;
        } else if (newAction >= 1 && newAction <= 4) {
            currentAction = 1;
            GameCanvas.instance.roundTries1++;
        } else if (newAction >= 5 && newAction <= 8) {
            currentAction = 5;
            GameCanvas.instance.roundTries2++;
        } else if (newAction >= 9 && newAction <= 13) {
            currentAction = 9;
            GameCanvas.instance.roundTries3++;
        } else {
            currentAction = newAction;
        }
        this.action = newAction;
        int frames;
        if (!isPlayer && this.action == 70) {
            frames = currentMenu;
        } else {
            nodeIndex = stackValues[newAction];
            frames = delays[nodeIndex];
        }
        frameIndex = frames;
    }

    public void drawMenuScreen(Graphics g, int y, int width) {
        GameCanvas canvas = GameCanvas.instance;
        GameCanvas.fillScreen(g, 10539263);
        int top = -30 + canvas.tick * 8;
        if (top > 16) {
            top = 16;
        }
        g.setColor(188, 213, 255);
        canvas.drawPanel(g, top, 15);
        drawMenuTitle(g, GameCanvas.centerX, top);
        drawMenu(g, GameCanvas.centerX, y, width, false);
    }

    public void resetTurn() {
        hitRegistered = false;
        queueIndex = 0;
        totalTime = 0;
        int avail = maxLength - minLength;
        if (avail < 1) {
            avail = 2;
        }
        timerLimit = minLength + MainGame.randomInt(avail);
        powerGain = 100 / timerLimit;
        for (int j = 0; j < commandQueue.length; j++) {
            commandQueue[j] = -1;
        }
    }

    public void loadQueueFor(int unitType) {
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i] = -1;
        }
        queueIndex = 0;
        finished = false;
        power = 100;
        switch (unitType) {
            case 0:
                commandQueue[0] = 119;
                break;
            case 1:
                commandQueue[0] = 152;
                commandQueue[1] = 104;
                commandQueue[2] = 120;
                break;
            default:
                break;
        }
        moveSpeed = 5;
        direction = -1;
    }

    public boolean insertNode(int value) {
        int base = selectedIndex * 4;
        int offs = nodeData[base + 1] + nodeData[base + 2];
        for (int i = tileCount - 1; i > offs; i--) {
            tileIndex[i + 1] = tileIndex[i];
        }
        tileIndex[offs] = (short) value;
        nodeData[base + 2]++;
        if (++tileCount >= 328) {
            tileCount = 327;
        }
        // move the start of every later node along
        for (int i = 0; i < 164; i++) {
            int slot = i * 4;
            if (nodeData[slot + 1] > offs) {
                nodeData[slot + 1]++;
            }
        }
        return true;
    }

    private int findNextOpen(int menu, int start) {
        boolean flag = wrapAround;
        short rows = nodeData[menu * 4 + 2];
        int l = start;
        for (int i1 = 0; i1 < rows; i1++) {
            l = start + i1 + 1;
            if (flag && l > rows - 1) {
                l -= rows;
            }
            if (!flag && l > rows - 1) {
                return start;
            }
            short kind = cellData[getSlotIndex(menu, l) * 4 + 3];
            if (kind == 2) {
                continue;
            }
            if ((kind == 0) || (kind == 1)) {
                break;
            }
        }
        return l;
    }

    public int spawnEffectAt(GameWorld fighter, int kind, int type) {
        int part = 0;
        while (part < fighter.childCounts[fighter.nodeIndex]
                && fighter.effectKinds[fighter.nodeIndex][part] != kind) {
            part++;
        }
        if (part >= fighter.childCounts[fighter.nodeIndex]) {
            part = 0;
        }
        return spawnEffect(fighter.posX + fighter.offsetsX[fighter.nodeIndex][part]
                        + (fighter.shapes[fighter.partIndex[fighter.nodeIndex][part]][2] >> 1),
                fighter.baseY + fighter.offsetsY[fighter.nodeIndex][part]
                        + (fighter.shapes[fighter.partIndex[fighter.nodeIndex][part]][3] >> 1), 0, 0, type);
    }

    public void spawnSparks(GameWorld fighter, int kind, int amount) {
        int part = 0;
        while (true) {
            if (part >= fighter.childCounts[fighter.nodeIndex]) {
                part = 0;
                break;
            }
            if (fighter.effectKinds[fighter.nodeIndex][part] == kind) {
                break;
            }
            part++;
        }
        int x = fighter.posX + fighter.offsetsX[fighter.nodeIndex][part]
                + (fighter.shapes[fighter.partIndex[fighter.nodeIndex][part]][2] >> 1);
        int y = fighter.baseY + fighter.offsetsY[fighter.nodeIndex][part]
                + (fighter.shapes[fighter.partIndex[fighter.nodeIndex][part]][3] >> 1);
        for (int i = 0; i < amount; i++) {
            spawnEffect(x + MainGame.randomInt(10) - 5, y + MainGame.randomInt(10) - 5,
                    MainGame.randomInt(16) - 8, MainGame.randomInt(16) - 8, 0);
        }
    }

    public final int readEntries(DataInputStream dataInputStream) {
        int count;
        try {
            dataInputStream.readUTF();
            dataInputStream.readInt();
            totalTime = dataInputStream.readInt();
            dataInputStream.readInt();
            count = dataInputStream.readInt();
            if (count > timerLimit) {
                commandQueue = new int[count];
                labels = new String[count];
                segmentLength = new int[count];
                extras = new String[count];
            }
            timerLimit = count;
            for (int i = 0; i < timerLimit; i++) {
                commandQueue[i] = dataInputStream.readInt();
                labels[i] = dataInputStream.readUTF();
                segmentLength[i] = dataInputStream.readInt();
                extras[i] = null;
                extras[i] = dataInputStream.readUTF();
            }
        } catch (IOException e) {
            count = -1;
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    public static void closeAll(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }

    public static char[][] loadText(String path) {
        char[][] lines = new char[393][];
        InputStreamReader reader = null;
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            reader = new InputStreamReader(in);
            int line = 0;
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int ch = reader.read();
                if (ch == -1 && buffer.length() == 0) {
                    break;
                }
                if (ch == 13) {
                    continue;
                }
                if (ch != 10 && ch != -1) {
                    // byte 255 escapes a typographic character
                    if (ch == 255) {
                        ch = reader.read();
                        switch (ch) {
                            case 1:
                                ch = 8220;
                                break;
                            case 2:
                                ch = 8222;
                                break;
                            case 3:
                                ch = 8364;
                                break;
                            default:
                                break;
                        }
                    }
                    buffer.append((char) ch);
                    continue;
                }
                lines[line] = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), lines[line], 0);
                buffer.delete(0, buffer.length());
                if (++line >= 393) {
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            try {
                reader.close();
            } catch (Exception e2) {
            }
        }
        MainGame.collectGarbage();
        return lines;
    }

    public static short[][] loadTable(String path, int columns) {
        short[][] table = null;
        InputStream in = null;
        try {
            InputStream resource = path.getClass().getResourceAsStream(path);
            if (resource != null) {
                in = resource;
                int rows = (resource.read() << 8) + resource.read();
                byte bias = (byte) resource.read();
                short[][] result = new short[rows][columns];
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        int value = resource.read();
                        // values with the high bit set take a second byte
                        if ((value & 0x80) == 128) {
                            value = (value - 128 << 8) + resource.read();
                        }
                        result[row][column] = (short) (value + bias);
                    }
                }
                table = result;
                resource.close();
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
        MainGame.collectGarbage();
        return table;
    }

    public void drawFighter(Graphics g) {
        GameWorld owner;
        if (!isPlayer) {
            owner = this.rival;
        } else {
            owner = this;
        }
        int x = owner.drawOffsetX + posX;
        int y = this.baseY;
        for (int part = childCounts[nodeIndex] - 1; part >= 0; part--) {
            short shape = partIndex[nodeIndex][part];
            short[] region = this.shapes[shape];
            int px = x + offsetsX[nodeIndex][part];
            int py = y + offsetsY[nodeIndex][part];
            byte kind = effectKinds[nodeIndex][part];
            int imageOffset;
            switch (kind) {
                case 10:
                case 13:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    imageOffset = 6 * variant;
                    break;
                case 11:
                case 12:
                    imageOffset = 6 * 0;
                    break;
                case 14:
                    imageOffset = 0;
                    break;
                case 33:
                    imageOffset = 6 * 0;
                    break;
                default:
                    imageOffset = 0;
                    break;
            }
            GameCanvas.drawSprite(g, images[imageOffset + kind], px, py, region, 0);
        }
    }

    public void drawMenu(Graphics g, int x, int y, int width, boolean withTitle) {
        int anim = GameCanvas.instance.tick;
        if (width == -1) {
            width = 140;
        }
        int base = currentMenu * 4;
        short rows = nodeData[base + 2];
        short visible = nodeData[base + 3];
        int left = x - (width >> 1);
        short shown = rows < visible ? rows : visible;
        short shownRows = rows < shown ? rows : shown;
        int height = (shownRows + (withTitle ? 1 : 0)) * 15;
        MainGame.drawFramedBar(g, left, y, width, height, width >> 1, anim);
        if (rows > shown && findNextOpen(currentMenu, currentRow) != currentRow) {
            MainGame.drawBlinkers(g, left + (width >> 1), y, height, anim, true, true);
        }
        if (withTitle) {
            drawMenuTitle(g, x, y);
            y += 15;
        }
        GameCanvas.setFont(0, 2);
        GameCanvas.clipScreen(g);
        int rowY = y + 15 * (currentRow - this.helpOffset);
        int barY = (rowY >= y ? rowY : y) - 1;
        short kind = cellData[getSlotIndex(currentMenu, currentRow) * 4 + 3];
        g.setColor(kind == 1 ? 3827430 : 16777215);
        g.fillRect(left, barY, width, 15);
        g.setColor(kind != 1 ? 2723831 : 2665457);
        g.drawLine(left, barY, left + width, barY);
        g.setColor(kind != 1 ? 9545 : 2665457);
        g.drawLine(left, barY + 15, left + width, barY + 15);
        g.setColor(MainGame.fireColors[3]);
        int lastFont = -1;
        for (int row = this.helpOffset; row < this.helpOffset + shown; row++) {
            if (getSlotKind(currentMenu, row) != 2) {
                int font = (getSlotKind(currentMenu, row) != 1) ? 2 : 4;
                if (font != lastFont) {
                    lastFont = font;
                    GameCanvas.setFont(0, font);
                }
                int cell = getSlotIndex(currentMenu, row) * 4 + 0;
                GameCanvas.drawText(g, MainGame.getText(cellData[cell]), x, y, 17);
                y += 15;
            }
        }
    }

    public int handleInput(int key, int pressed) {
        short result = -1;
        if (pressed != 1) {
            key = -1000;
        }
        short rows = nodeData[this.currentMenu * 4 + 2];
        short visible = nodeData[this.currentMenu * 4 + 3];
        boolean scrollable = rows > visible;
        // 50, 56 and 53 are the key codes of 2, 8 and 5
        switch (key) {
            case 50: {
                int menu = this.currentMenu;
                int row = this.currentRow;
                int index = row;
                boolean wrap = this.wrapAround;
                short count = nodeData[menu * 4 + 2];
                for (int i = 0; i < count; i++) {
                    index = row - (i + 1);
                    if (wrap && index < 0) {
                        index += count;
                    }
                    if (!wrap && index < 0) {
                        index = row;
                        break;
                    }
                    short kind = cellData[getSlotIndex(menu, index) * 4 + 3];
                    if (kind != 2 && (kind == 0 || kind == 1)) {
                        break;
                    }
                }
                target = index;
                if (scrollable) {
                    if (target - helpOffset < 1) {
                        helpOffset = target - 1;
                    }
                    if (target > this.currentRow) {
                        helpOffset = target - (visible - 1);
                    }
                    if (helpOffset < 0) {
                        helpOffset = 0;
                    }
                }
                break;
            }
            case 56:
                target = findNextOpen(this.currentMenu, this.currentRow);
                if (scrollable) {
                    int maxOffset = rows - visible;
                    if (helpOffset + (visible - 1) - target < 1) {
                        helpOffset = target - (visible - 1) + 1;
                    }
                    if (target < this.currentRow) {
                        helpOffset = target;
                    }
                    if (helpOffset > maxOffset) {
                        helpOffset = maxOffset;
                    }
                }
                break;
            default: {
                short kind = cellData[getSlotIndex(this.currentMenu, this.currentRow) * 4 + 3];
                if ((key != 53 && key != GameCanvas.leftSoftKey) || kind == 1) {
                    break;
                }
                short next = cellData[getSlotIndex(this.currentMenu, this.currentRow) * 4 + 1];
                result = cellData[getSlotIndex(this.currentMenu, this.currentRow) * 4 + 2];
                if (next != -1) {
                    if (next != -2) {
                        pushEntry(this.currentMenu, this.currentRow);
                        targetIndex = next;
                        if (targetIndex != 4 && targetIndex != 7 && targetIndex != 21) {
                            target = 0;
                        } else {
                            target = 1;
                        }
                        break;
                    }
                    popState();
                }
                break;
            }
        }
        if (targetIndex == this.currentMenu) {
            if (target != this.currentRow) {
                boolean down = target > this.currentRow;
                int from = down ? this.currentRow : target;
                int to = down ? target : this.currentRow;
                int moved = 0;
                for (; from < to; from++) {
                    if (getSlotKind(this.currentMenu, from) != 2) {
                        moved++;
                    }
                }
                scrollStep = moved * 15 >> 1;
            }
        } else {
            scrollStep = 0;
        }
        if (scrollStep != 0) {
            scrollStep >>= 1;
        }
        this.currentMenu = targetIndex;
        this.currentRow = target;
        return result;
    }

    private int spawnEffect(int x, int y, int dx, int dy, int type) {
        int slot = 0;
        int oldest = 0;
        while (true) {
            if (slot >= 40) {
                slot = -1;
                break;
            }
            if (effectAge[slot] >= effectLife[slot]) {
                break;
            }
            if (effectAge[slot] > effectAge[oldest]) {
                oldest = slot;
            }
            slot++;
        }
        // no free slot: reuse the oldest effect
        if (slot == -1) {
            slot = oldest;
            resetEffectAge(oldest);
        }
        effectX[slot] = x;
        effectY[slot] = y;
        effectDX[slot] = dx;
        effectDY[slot] = dy;
        effectType[slot] = type;
        effectAge[slot] = 0;
        switch (type) {
            case 0:
                effectFrame[slot] = 7;
                effectAux[slot] = MainGame.randomInt(2);
                effectLife[slot] = 24;
                break;
            case 30:
                effectLife[slot] = 4;
                break;
            case 31:
                effectLife[slot] = 4;
                break;
            case 32:
                effectLife[slot] = 8;
                break;
            case 33:
                effectFrame[slot] = MainGame.randomInt(MainGame.fireColors.length);
                effectAux[slot] = MainGame.randomInt(90);
                effectLife[slot] = 16;
                break;
            case 34:
                effectLife[slot] = 100;
                effectAux[slot] = 0;
                break;
            case 35:
                effectAux[slot] = MainGame.randomInt(15) + 10;
                effectLife[slot] = 3;
                break;
            case 36:
                effectAux[slot] = MainGame.randomInt(8) + 2;
                effectLife[slot] = 6;
                break;
            case 38:
                effectLife[slot] = 4;
                break;
            default:
                break;
        }
        if (type == 4 || type == 5) {
            effectLife[slot] = 3;
            for (int i = 0; i < 5; i++) {
                int vx = MainGame.randomInt(8) + 4;
                int vy = MainGame.randomInt(16) - 8;
                if (type == 5) {
                    vx *= -1;
                }
                spawnEffect(x + vx * 2, y + vy * 2, vx, vy, 32);
                spawnEffect(x, y, i * 360 / 5 + MainGame.randomInt(40) - 20, MainGame.randomInt(40) + 10, 35);
            }
        } else if (type == 7) {
            effectLife[slot] = 3;
            for (int i = 0; i < 6; i++) {
                int vx = MainGame.randomInt(8) + 4;
                int vy = MainGame.randomInt(16) - 8;
                int sx = MainGame.randomInt(16) - 8;
                int sy = MainGame.randomInt(16) - 8;
                spawnEffect(x + vx * 2, y + vy * 2, vx, vy, 32);
                spawnEffect(x + sx, y + sy, sx, sy, 33);
                if (i < 6) {
                    spawnEffect(x, y, i * 360 / 6 + MainGame.randomInt(40) - 20, MainGame.randomInt(30) + 10, 35);
                }
            }
        } else if (type == 6) {
            effectLife[slot] = 20;
            for (int i = 0; i < 12; i++) {
                int ax = MainGame.randomInt(40) - 20;
                int ay = MainGame.randomInt(20) - 10;
                int bx = MainGame.randomInt(30) - 15;
                int by = MainGame.randomInt(20) - 10;
                spawnEffect(x - ax * 5, y - ay * 5, ax, ay, 30);
                spawnEffect(x, y, MainGame.randomInt(360), MainGame.randomInt(50) - 60, 37);
                if (i % 2 == 0) {
                    spawnEffect(x - bx * 6, y - by * 6, bx, by, 36);
                }
            }
        } else if (type == 8) {
            effectLife[slot] = 6;
            for (int i = 0; i < 5; i++) {
                spawnEffect(x, y, MainGame.randomInt(16) + 8, MainGame.randomInt(16) - 8, 36);
            }
        } else if (type == 9 || type == 10) {
            effectLife[slot] = 4;
            effectDX[slot] = (type != 9) ? -2 : 2;
            effectDY[slot] = 0;
            for (int i = 0; i < 4; i++) {
                int angle = 100 + i * 360 / 8 + MainGame.randomInt(10);
                if (type == 10) {
                    angle += 180;
                }
                int ox = (MainGame.randomInt(4) + 4) * MainGame.cos(angle) / 100;
                int oy = (MainGame.randomInt(4) + 4) * MainGame.sin(angle) / 100;
                spawnEffect(x + ox, y + oy, ox, oy, 38);
                spawnEffect(x + ox * 2, y + oy * 2, ox, oy, 32);
            }
        } else if (type == 12) {
            for (int i = 0; i < 20; i++) {
                spawnEffect(x + MainGame.randomInt(10) - 5, y - MainGame.randomInt(30), MainGame.randomInt(6) - 3, 2, 0);
            }
        }
        return slot;
    }

    public void drawEffects(Graphics g) {
        GameCanvas.clipScreen(g);
        for (int n = 0; n < 40; n++) {
            if (effectAge[n] < effectLife[n]) {
                int x1;
                int y1;
                int x2;
                int y2;
                switch (effectType[n]) {
                    case 0: {
                        int frame = 49 + animFrames[effectAux[n]][effectAge[n] % 8];
                        GameCanvas.drawSprite(g, images[effectFrame[n]], effectX[n], effectY[n], GameCanvas.coordTable[frame], 0);
                        GameCanvas.clipScreen(g);
                        continue;
                    }
                    case 9:
                    case 10: {
                        int color = effectAge[n];
                        if (color >= MainGame.fireColors.length) {
                            color = MainGame.fireColors.length - 1;
                        }
                        if (color < 0) {
                            color = 0;
                        }
                        g.setColor(MainGame.fireColors[color]);
                        g.drawArc(effectX[n] - 5, effectY[n] - 15, 10, 30, effectAge[n] * 30, 80);
                        g.drawArc(effectX[n] - 5, effectY[n] - 15, 10, 30, 180 + effectAge[n] * 30, 80);
                        continue;
                    }
                    case 30:
                        if (effectY[n] < 50 || effectY[n] > 0 - 20) {
                            MainGame.redrawAll = true;
                        }
                        if (effectAge[n] >= 0) {
                            int green = 229 + effectAge[n] * 10;
                            int blue = 56 + effectAge[n] * 50;
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            g.setColor(255, green, blue);
                            x1 = effectX[n];
                            y1 = effectY[n];
                            x2 = effectX[n] + effectDX[n];
                            y2 = effectY[n] + effectDY[n];
                            break;
                        }
                        continue;
                    case 31:
                        if (effectAge[n] >= 0) {
                            int green = 229 + effectAge[n] * 10;
                            int blue = 56 + effectAge[n] * 50;
                            if (green > 255) {
                                green = 255;
                            }
                            if (blue > 255) {
                                blue = 255;
                            }
                            g.setColor(255, green, blue);
                            int w = MainGame.absolute(effectDX[n]);
                            int h = MainGame.absolute(effectDY[n]);
                            g.drawArc(effectX[n] - w / 2, effectY[n] - h / 2, w, h, 0, 360);
                        }
                        continue;
                    case 32:
                        if (effectY[n] >= 50 && effectY[n] <= GameCanvas.screenHeight - 20) {
                            g.setColor(MainGame.fireColors[MainGame.randomInt(MainGame.fireColors.length)]);
                            g.fillRect(effectX[n], effectY[n], 1, 1);
                        }
                        continue;
                    case 33:
                        if (effectY[n] < 50 || effectY[n] > 0 - 20) {
                            MainGame.redrawAll = true;
                        }
                        g.setColor(MainGame.pinkPalette[effectFrame[n]]);
                        MainGame.drawPinwheel(g, effectX[n], effectY[n], 8, effectAux[n] % 360);
                        GameCanvas.clipScreen(g);
                        continue;
                    case 34: {
                        for (int k = 0; k < 3; k++) {
                            int angle = 120 * k + effectAux[n] * 24;
                            int px = effectX[n] + 16 * MainGame.cos(angle) / 100;
                            int py = effectY[n] - 20 + 8 * MainGame.sin(angle) / 100;
                            int shade = 3 - 3 * MainGame.cos(angle + 90) / 100 - 2;
                            if (shade < 0) {
                                shade = 0;
                            }
                            g.setColor(MainGame.bluePalette[shade]);
                            MainGame.drawPinwheel(g, px, py, 6, -20);
                        }
                        GameCanvas.clipScreen(g);
                        continue;
                    }
                    case 35: {
                        int arc = effectAux[n];
                        int len = effectDY[n];
                        int ox = effectX[n] - len * MainGame.cos(effectDX[n] + 180) / 100 - len;
                        int oy = effectY[n] - len * MainGame.sin(effectDX[n] + 180) / 100 - len;
                        g.setColor(MainGame.bluePalette[1]);
                        int size = (len + 1) * 2;
                        g.fillArc(ox, oy, size, size, effectDX[n] - arc / 2, arc);
                        len -= 2;
                        int ix = effectX[n] - len * MainGame.cos(effectDX[n] + 180) / 100 - len;
                        int iy = effectY[n] - len * MainGame.sin(effectDX[n] + 180) / 100 - len;
                        g.setColor(16777215);
                        int innerSize = (len + 1) * 2;
                        g.fillArc(ix, iy, innerSize, innerSize, effectDX[n] - arc / 2, arc);
                        continue;
                    }
                    case 36:
                        if (effectY[n] < 50 || effectY[n] > 0 - 20) {
                            MainGame.redrawAll = true;
                        }
                        if (effectAge[n] >= 0) {
                            int size = effectAux[n];
                            g.setColor(MainGame.bluePalette[1]);
                            int inner = size - 2;
                            g.fillArc(effectX[n] - size / 2, effectY[n] - size / 2, size, size, 0, 360);
                            g.setColor(16777215);
                            g.fillArc(effectX[n] - inner / 2, effectY[n] - inner / 2, inner, inner, 0, 360);
                        }
                        continue;
                    case 37:
                        if (effectAge[n] >= 0) {
                            int len = MainGame.absolute(effectDY[n]);
                            int angle = effectDX[n];
                            int spread = effectAux[n];
                            x1 = effectX[n] + len * MainGame.cos(angle) / 100;
                            y1 = effectY[n] + len * MainGame.sin(angle) / 100;
                            x2 = effectX[n] + len * MainGame.cos(angle + spread / 2) / 100;
                            y2 = effectY[n] + len * MainGame.sin(angle + spread / 2) / 100;
                            if (y1 < 50 || y1 > 0 - 20) {
                                MainGame.redrawAll = true;
                            }
                            g.setColor(MainGame.fireColors[0]);
                            break;
                        }
                        continue;
                    case 38:
                        if (effectY[n] < 50 || effectY[n] > 0 - 20) {
                            MainGame.redrawAll = true;
                        }
                        if (effectAge[n] >= 0) {
                            int px = effectDY[n];
                            int py = -effectDX[n];
                            int color = effectAge[n];
                            if (color >= MainGame.fireColors.length) {
                                color = MainGame.fireColors.length - 1;
                            }
                            if (color < 0) {
                                color = 0;
                            }
                            g.setColor(MainGame.fireColors[color]);
                            g.drawLine(effectX[n] + effectDX[n] / 1, effectY[n] + effectDY[n] / 1,
                                    effectX[n] + effectDX[n] * 2 + effectDX[n] / 1,
                                    effectY[n] + effectDY[n] * 2 + effectDY[n] / 1);
                            g.drawLine(effectX[n] + px / 2, effectY[n] + py / 2, effectX[n] + px / 2 + effectDX[n] * 2,
                                    effectY[n] + py / 2 + effectDY[n] * 2);
                            x1 = effectX[n] - px / 2;
                            y1 = effectY[n] - py / 2;
                            x2 = effectX[n] - px / 2 + effectDX[n] * 2;
                            y2 = effectY[n] - py / 2 + effectDY[n] * 2;
                            break;
                        }
                        continue;
                    default:
                        continue;
                }
                g.drawLine(x1, y1, x2, y2);
            }
        }
        frameCounter++;
    }

    public void updateEffects(int divisor) {
        if (divisor <= 0) {
            divisor = 1;
        }
        for (int n = 0; n < 40; n++) {
            if (effectAge[n] >= effectLife[n]) {
                continue;
            }
            if (frameCounter % divisor == 0) {
                effectAge[n]++;
            }
            effectX[n] += effectDX[n] / divisor;
            effectY[n] += effectDY[n] / divisor;
            switch (effectType[n]) {
                case 0:
                    if (effectDY[n] / divisor == 0) {
                        effectY[n]++;
                    }
                    if (effectAge[n] < 4) {
                        // slow down until the effect comes to rest
                        if (effectDX[n] <= 0) {
                            if (effectDX[n] < 0 && frameCounter % divisor == 0) {
                                effectDX[n]++;
                            }
                        } else if (frameCounter % divisor == 0) {
                            effectDX[n]--;
                        }
                        if (effectDY[n] <= 0) {
                            if (effectDY[n] < 0 && frameCounter % divisor == 0) {
                                effectDY[n]++;
                            }
                        } else if (frameCounter % divisor == 0) {
                            effectDY[n]--;
                        }
                        if (effectDX[n] == 0 && effectDY[n] == 0) {
                            effectDY[n] = 2;
                            effectPhase[n] = MainGame.randomInt(2);
                            effectDX[n] = (effectPhase[n] == 1) ? 1 : -1;
                        }
                        continue;
                    }
                    if (effectDY[n] < 2) {
                        effectDY[n]++;
                    }
                    if (MainGame.absolute(effectDX[n]) < 4 + MainGame.randomInt(10)) {
                        if (effectPhase[n] != 1) {
                            effectDX[n] = effectDX[n] - 1;
                        } else {
                            effectDX[n] = effectDX[n] + 1;
                        }
                    } else {
                        effectDX[n] = -1 * (effectDX[n] / 4);
                        effectPhase[n] = (effectPhase[n] + 1) % 2;
                    }
                    continue;
                case 30:
                case 36:
                case 38:
                    if (effectAge[n] < 0) {
                        effectX[n] -= effectDX[n] / divisor;
                        effectY[n] = effectY[n] - effectDY[n] / divisor;
                    }
                    continue;
                case 31:
                    effectX[n] -= effectDX[n] / divisor;
                    effectY[n] -= effectDY[n] / divisor;
                    if (effectAge[n] >= 0) {
                        int absDX = (effectDX[n] <= 0) ? -effectDX[n] : effectDX[n];
                        effectDX[n] = effectDX[n] + absDX / (4 * divisor);
                        int absDY = (effectDY[n] > 0) ? effectDY[n] : -effectDY[n];
                        effectDY[n] = effectDY[n] + absDY / (4 * divisor);
                    }
                    continue;
                case 32:
                    if (frameCounter % divisor == 0) {
                        effectDY[n] = effectDY[n] + 1;
                    }
                    continue;
                case 33: {
                    int half = divisor;
                    if (half >= 2) {
                        half /= 2;
                    }
                    if (frameCounter % half == 0) {
                        effectDY[n]++;
                    }
                    effectAux[n] = effectAux[n] + effectDX[n] * 10 / half;
                    continue;
                }
                case 34:
                    effectX[n] -= effectDX[n] / divisor;
                    effectY[n] -= effectDY[n] / divisor;
                    effectAux[n] = effectAux[n] + 1;
                    continue;
                case 35: {
                    effectX[n] -= effectDX[n] / divisor;
                    effectY[n] -= effectDY[n] / divisor;
                    int quarter = divisor;
                    if (quarter >= 4) {
                        quarter /= 4;
                    }
                    int step = (effectDY[n] / (4 * quarter) != 0) ? effectDY[n] / (4 * quarter) : 1;
                    effectDY[n] = effectDY[n] - step;
                    continue;
                }
                case 37:
                    if (effectDY[n] <= 4 && effectDY[n] >= -4) {
                        resetEffectAge(n);
                        continue;
                    }
                    effectX[n] -= effectDX[n] / divisor;
                    effectY[n] -= effectDY[n] / divisor;
                    if (effectAge[n] >= 0) {
                        if (effectDY[n] <= 0) {
                            effectAux[n] = 360 - -effectDY[n] >> 3;
                            effectDY[n] = effectDY[n] - (effectDY[n] >> 2) / divisor;
                        } else {
                            effectAux[n] = 360 - effectDY[n] >> 3;
                            effectDY[n] = effectDY[n] + (effectDY[n] >> 2) / divisor;
                        }
                        effectDX[n] = effectDX[n] + effectAux[n] / divisor;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    public void resetPosition(boolean full) {
        if (!isPlayer) {
            String firstPalette = "";
            String secondPalette = "";
            String thirdPalette = "";
            if (itemNumber != 0) {
                switch (this.variant) {
                    case 0:
                        secondPalette = "";
                        firstPalette = "";
                        thirdPalette = "";
                        break;
                    case 1:
                        thirdPalette = "";
                        firstPalette = "";
                        secondPalette = "";
                        break;
                    case 2:
                        secondPalette = "";
                        firstPalette = "";
                        break;
                    default:
                        break;
                }
            }
            int base;
            if (!firstPalette.equals("")) {
                if (full) {
                    loadSpriteSheet(28 + 6 * this.variant, firstPalette + "" + itemNumber);
                } else if ((firstPalette.equals("") || firstPalette.equals("")) && itemNumber == 1) {
                    loadSpriteSheet(31 + 6 * this.variant, firstPalette + "");
                } else {
                    base = 31;
                    reloadImage(base + 6 * this.variant);
                }
            } else {
                if (!full) {
                    base = 31;
                } else {
                    base = 28;
                }
                reloadImage(base + 6 * this.variant);
            }
            advanceFrame();
            if (full) {
                if (!secondPalette.equals("")) {
                    loadSpriteSheet(29 + 6 * this.variant, secondPalette + "" + itemNumber);
                    advanceFrame();
                    if (!secondPalette.equals("")) {
                        loadSpriteSheet(30 + 6 * this.variant, secondPalette + "" + itemNumber);
                    } else {
                        reloadImage(30 + 6 * this.variant);
                    }
                } else {
                    reloadImage(29 + 6 * this.variant);
                    advanceFrame();
                    reloadImage(30 + 6 * this.variant);
                }
                advanceFrame();
                if (!thirdPalette.equals("")) {
                    loadSpriteSheet(32 + 6 * this.variant, thirdPalette + "");
                } else {
                    reloadImage(32 + 6 * this.variant);
                }
                advanceFrame();
            }
            if (!full) {
                reloadImage(9);
                advanceFrame();
            }
        } else {
            String firstPalette = "";
            String secondPalette = "";
            if (itemNumber != 0) {
                switch (this.variant) {
                    case 0:
                        secondPalette = "";
                        break;
                    case 1:
                        secondPalette = "";
                        break;
                    case 2:
                        secondPalette = "";
                        break;
                    default:
                        break;
                }
            }
            if (upgradeLevel != 0) {
                switch (0) {
                    case 0:
                        firstPalette = "";
                        break;
                    case 1:
                        firstPalette = "";
                        break;
                    case 2:
                        firstPalette = "";
                        break;
                    default:
                        break;
                }
            }
            if (full) {
                if (!firstPalette.equals("")) {
                    loadSpriteSheet(11 + 6 * 0, firstPalette + "" + upgradeLevel);
                    if (!firstPalette.equals("")) {
                        loadSpriteSheet(12 + 6 * 0, firstPalette + "" + upgradeLevel);
                    } else {
                        reloadImage(12 + 6 * 0);
                    }
                } else {
                    reloadImage(11 + 6 * 0);
                    advanceFrame();
                    reloadImage(12 + 6 * 0);
                }
                advanceFrame();
                if (bonus != 0) {
                    loadSpriteSheet(14, "pp" + bonus);
                } else {
                    reloadImage(14);
                }
                advanceFrame();
            }
            int base;
            if (!secondPalette.equals("")) {
                if (full) {
                    loadSpriteSheet(10 + 6 * this.variant, secondPalette + "" + itemNumber);
                } else if (!secondPalette.equals("")) {
                    loadSpriteSheet(13 + 6 * this.variant, secondPalette + "" + itemNumber);
                } else {
                    base = 13;
                    reloadImage(base + 6 * this.variant);
                }
            } else {
                if (!full) {
                    base = 13;
                } else {
                    base = 10;
                }
                reloadImage(base + 6 * this.variant);
            }
            advanceFrame();
            if (!full) {
                reloadImage(8);
            }
        }
    }

    public static DataOutputStream openRequest(HttpConnection conn, int op) {
        try {
            conn.setRequestMethod(HttpConnection.POST);
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType != null) {
                contentType = contentType.trim();
                if ("NONE".equals(contentType)) {
                    contentType = null;
                }
            } else {
                contentType = "*/*";
            }
            if (contentType != null) {
                conn.setRequestProperty("content-type", contentType);
            }
            conn.setRequestProperty("accept", "*/*");
            DataOutputStream out = new DataOutputStream(conn.openOutputStream());
            String unityUserTag;
            if (midlet.getAppProperty("UNITYUSERTAG") != null) {
                unityUserTag = midlet.getAppProperty("UNITYUSERTAG").trim();
            } else {
                unityUserTag = "UNITYUSERID";
            }
            int unityGameId = -1;
            out.writeInt(90001);
            out.writeUTF(midlet.getAppProperty(unityUserTag).trim());
            out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            try {
                String uid = midlet.getAppProperty("UNITYGAMEID");
                if (uid != null) {
                    unityGameId = Integer.parseInt(uid.trim());
                }
            } catch (Exception e) {
                unityGameId = -1;
            }
            out.writeInt(unityGameId);
            out.writeUTF(appTag);
            out.writeInt(0);
            out.writeInt(op);
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int lookupUserProp(String key, StringBuffer value) {
        int size = 0;
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("LookupUserProp");
            out.writeUTF(key);
            in = openResponse(conn);
            size = in.readInt();
            value.append(in.readUTF());
        } catch (Exception e) {
        } finally {
            closeAll(in, out, conn);
        }
        return size;
    }

    public static int setUserProp(String key, String value) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        int result = 0;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("SetUserProp");
            out.writeUTF(key);
            out.writeUTF(value);
            in = openResponse(conn);
            result = in.readInt();
        } catch (Exception e) {
        } finally {
            closeAll(in, out, conn);
        }
        return result;
    }

    public static int rateGame(int rating, String comment) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        int result = 0;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("RATEGAME");
            out.writeInt(rating);
            if (comment != null) {
                out.writeUTF(comment);
            }
            in = openResponse(conn);
            result = in.readInt();
        } catch (Exception e) {
        } finally {
            closeAll(in, out, conn);
        }
        return result;
    }

    public static DataInputStream getHighScore(int type, int subType, String filter) {
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("getHighScore");
            out.writeInt(type);
            out.writeInt(subType);
            if (filter == null) {
                filter = "";
            }
            out.writeUTF(filter);
            in = openResponse(conn);
            if (in.readInt() < 0) {
                in.close();
                in = null;
            }
        } catch (Exception e) {
            closeAll(in, out, conn);
            return null;
        } catch (Error e) {
            closeAll(null, out, conn);
            throw e;
        }
        // the response stream stays open for the caller, and so does its connection: closing it ends the stream on the host
        closeAll(null, out, null);
        return in;
    }

    public static int addHighScore(int score, String name, String extra, StringBuffer reply) {
        int nn = -1;
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("addHighScore");
            out.writeInt(score);
            if (name == null) {
                name = "";
            }
            out.writeUTF(name);
            if (extra == null) {
                extra = "";
            }
            out.writeUTF(extra);
            in = openResponse(conn);
            nn = in.readInt();
            reply.append(in.readUTF());
        } catch (Exception e) {
        } finally {
            closeAll(in, out, conn);
        }
        return nn;
    }

    public static int registerUser(String name, String extra, StringBuffer reply) {
        int nn = 0;
        HttpConnection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            conn = openConnection();
            out = openRequest(conn, 1);
            out.writeUTF("REGISTERUSER");
            out.writeUTF(name);
            if (extra != null) {
                out.writeUTF(extra);
            }
            in = openResponse(conn);
            nn = in.readInt();
            reply.append(in.readUTF());
        } catch (Exception e) {
        } finally {
            closeAll(in, out, conn);
        }
        return nn;
    }

    public static void loadSpriteSheet(int index, String filename) {
        DataInputStream paletteIn = null;
        DataInputStream imageIn = null;
        MainGame.collectGarbage();
        String path = imagePath(index);
        try {
            int imageSize = 0;
            int paletteSize = 0;
            imageIn = new DataInputStream(path.getClass().getResourceAsStream(path));
            while (imageIn.read() != -1) {
                imageSize++;
            }
            imageIn.close();
            imageIn = null;
            paletteIn = new DataInputStream(path.getClass().getResourceAsStream("/" + filename));
            while (paletteIn.read() != -1) {
                paletteSize++;
            }
            paletteIn.close();
            paletteIn = null;
            MainGame.collectGarbage();
            byte[] data = new byte[imageSize];
            byte[] palette = new byte[paletteSize];
            imageIn = new DataInputStream(path.getClass().getResourceAsStream(path));
            imageIn.readFully(data);
            imageIn.close();
            imageIn = null;
            paletteIn = new DataInputStream(path.getClass().getResourceAsStream("/" + filename));
            paletteIn.readFully(palette);
            paletteIn.close();
            paletteIn = null;
            // overwrite the PLTE chunk of the image with the palette file
            int dt = 0;
            while (true) {
                if (dt >= imageSize) {
                    dt = 0;
                    break;
                }
                if ((data[dt] == 80)
                        && (data[dt + 1] == 76)
                        && (data[dt + 2] == 84)
                        && (data[dt + 3] == 69)) {
                    break;
                }
                dt++;
            }
            System.arraycopy(palette, 0, data, dt, paletteSize);
            data[dt] = data[dt];
            images[index] = Image.createImage(data, 0, imageSize);
        } catch (Exception e) {
            images[index] = Image.createImage(1, 1);
            try {
                imageIn.close();
            } catch (Exception e2) {
            }
            try {
                paletteIn.close();
            } catch (Exception e2) {
            }
        }
        System.gc();
    }

    public static void loadFontTables() {
        GameCanvas.glyphOffsets = new short[3][][];
        GameCanvas.glyphWidths = new byte[3][][];
        InputStream inputStream = null;
        try {
            for (int i = 0; i < 3; i++) {
                int fontChars = GameCanvas.fontCharSets[i].length;
                GameCanvas.glyphOffsets[i] = new short[fontChars][];
                GameCanvas.glyphWidths[i] = new byte[fontChars][];
                GameCanvas.charTable = GameCanvas.fontCharSets[i];
                inputStream = GameCanvas.instance.getClass().getResourceAsStream("/" + i);
                if (inputStream != null) {
                    int numGlyphs = 0;
                    DataInputStream data = new DataInputStream(inputStream);
                    data.readUnsignedShort();
                    data.readUnsignedShort();
                    int glyphCount = data.readUnsignedShort();
                    char prevChar = GameCanvas.fontCharSets[i][0];
                    int nn = 1;
                    while (nn < fontChars) {
                        prevChar = GameCanvas.fontCharSets[i][nn];
                        int range = prevChar - GameCanvas.fontCharSets[i][nn - 1];
                        nn++;
                        GameCanvas.glyphWidths[i][numGlyphs] = new byte[range + 1];
                        GameCanvas.glyphOffsets[i][numGlyphs] = new short[range + 1];
                        numGlyphs++;
                    }
                    int range = glyphCount - prevChar + 1;
                    GameCanvas.glyphWidths[i][numGlyphs] = new byte[range + GameCanvas.fontCharSets[i][0]];
                    GameCanvas.glyphOffsets[i][numGlyphs] = new short[range + GameCanvas.fontCharSets[i][0]];
                    for (int j = 0; j < fontChars; j++) {
                        GameCanvas.glyphOffsets[i][j][0] = 0;
                        GameCanvas.glyphWidths[i][j][0] = 0;
                    }
                    byte width = 0;
                    inputStream.read();
                    int lastGroup = -1;
                    short offset = 0;
                    for (int j = 0; j < glyphCount; j++) {
                        int group = GameCanvas.charIndex((char) (j + 33));
                        int pos = j - (GameCanvas.fontCharSets[i][group] - GameCanvas.fontCharSets[i][0]);
                        if (group != lastGroup) {
                            lastGroup = group;
                            width = 0;
                            offset = 0;
                        }
                        GameCanvas.glyphWidths[i][group][pos] = (byte) inputStream.read();
                        if (GameCanvas.glyphWidths[i][group][pos] != 0) {
                            GameCanvas.glyphOffsets[i][group][pos] = (short) (offset + width);
                            offset = GameCanvas.glyphOffsets[i][group][pos];
                            width = GameCanvas.glyphWidths[i][group][pos];
                        } else {
                            GameCanvas.glyphOffsets[i][group][pos] = 0;
                            GameCanvas.glyphWidths[i][group][pos] = 0;
                        }
                    }
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            try {
                inputStream.close();
            } catch (Exception e2) {
            }
        }
        MainGame.collectGarbage();
    }

    public void loadLevel(String s) {
        DataInputStream dis = null;
        try {
            int k = 0;
            dis = new DataInputStream(getClass().getResourceAsStream("/lv"));
            int wanted = s.charAt(1) - 97;
            // skip to the entry of the wanted level
            for (int i = dis.readUnsignedByte() - 1; i >= 0; i--) {
                int id = dis.readUnsignedByte();
                k += dis.readShort();
                if (wanted == id) {
                    dis.skip(k);
                    break;
                }
            }
            letters = new char[1];
            letters[0] = (char) dis.readByte();
            health = dis.readShort();
            maxHealth = health;
            variant = dis.readByte();
            itemNumber = dis.readByte();
            speed = dis.readByte();
            radius = dis.readByte() & 0xFF;
            gravity = dis.readByte();
            scrollStep = dis.readByte();
            helpOffset = dis.readByte();
            currentMenu = dis.readByte();
            targetIndex = dis.readByte();
            target = dis.readByte();
            byte num = dis.readByte();
            segmentLength = new int[num];
            thresholds = new int[num];
            counts = new int[num];
            widths = new int[num];
            unitIds = new int[num];
            patternCounts = new int[num];
            for (int i = 0; i < num; i++) {
                segmentLength[i] = dis.readByte();
                thresholds[i] = dis.readByte();
                counts[i] = dis.readByte();
                widths[i] = dis.readByte();
                unitIds[i] = dis.readByte();
                patternCounts[i] = dis.readByte();
            }
            byte num2 = dis.readByte();
            packedData = new long[num2];
            durations = new int[num2];
            for (int i = 0; i < num2; i++) {
                packedData[i] = dis.readLong();
                long ls;
                for (ls = packedData[i]; ls > 10000; ls /= 1000) {
                }
                durations[i] = (byte) (ls / 10 % 10);
                if (durations[i] == 0) {
                    durations[i] = 10;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public void loadLevelInto(String levelID, GameWorld fighter) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(levelID));
        try {
            byte n = dis.readByte();
            if ((fighter.stackValues == null)
                    || (fighter.stackValues.length < n)) {
                fighter.stackValues = new short[n];
            }
            for (int i = 0; i < n; i++) {
                fighter.stackValues[i] = (short) (dis.readByte() & 0xFF);
            }
            short nodes = dis.readShort();
            if ((fighter.parentIndex == null)
                    || (fighter.parentIndex.length < nodes)) {
                fighter.parentIndex = null;
                fighter.delays = null;
                fighter.flags = null;
                fighter.childCounts = null;
                fighter.partIndex = null;
                fighter.offsetsX = null;
                fighter.offsetsY = null;
                fighter.effectKinds = null;
                MainGame.collectGarbage();
                fighter.parentIndex = new short[nodes];
                fighter.delays = new byte[nodes];
                fighter.flags = new byte[nodes];
                fighter.childCounts = new byte[nodes];
                fighter.partIndex = new short[nodes][];
                fighter.offsetsX = new byte[nodes][];
                fighter.offsetsY = new byte[nodes][];
                fighter.effectKinds = new byte[nodes][];
            }
            for (int i = 0; i < nodes; i++) {
                fighter.parentIndex[i] = (short) (dis.readByte() & 0xff);
                fighter.delays[i] = dis.readByte();
                fighter.flags[i] = dis.readByte();
                byte children = dis.readByte();
                fighter.childCounts[i] = children;
                if ((fighter.partIndex[i] == null)
                        || (fighter.partIndex[i].length < children)) {
                    fighter.partIndex[i] = new short[children];
                }
                if ((fighter.offsetsX[i] == null)
                        || (fighter.offsetsX[i].length < children)) {
                    fighter.offsetsX[i] = new byte[children];
                }
                if ((fighter.offsetsY[i] == null)
                        || (fighter.offsetsY[i].length < children)) {
                    fighter.offsetsY[i] = new byte[children];
                }
                if ((fighter.effectKinds[i] == null)
                        || (fighter.effectKinds[i].length < children)) {
                    fighter.effectKinds[i] = new byte[children];
                }
                for (int j = 0; j < fighter.childCounts[i]; j++) {
                    fighter.partIndex[i][j] = dis.readShort();
                    fighter.offsetsX[i][j] = dis.readByte();
                    fighter.offsetsY[i][j] = dis.readByte();
                    fighter.effectKinds[i][j] = dis.readByte();
                }
            }
            short shapeCount = dis.readShort();
            if ((fighter.shapes == null)
                    || (fighter.shapes.length < shapeCount)) {
                fighter.shapes = new short[shapeCount][4];
            }
            for (int i = 0; i < shapeCount; i++) {
                fighter.shapes[i][0] = dis.readShort();
                fighter.shapes[i][1] = dis.readShort();
                fighter.shapes[i][2] = dis.readByte();
                fighter.shapes[i][3] = dis.readByte();
            }
            dis.close();
        } catch (Exception e) {
            try {
                dis.close();
            } catch (Exception f) {
            }
        }
        MainGame.collectGarbage();
    }

    public boolean shouldAct(int input) {
        if (!isLineBreak(input)) {
            if (isIdle(this)) {
                return MainGame.randomInt(100) > targetIndex;
            }
            if (action == 70) {
                return true;
            }
            if (isStrideButton(input)) {
                if ((action != 61)
                        && (action != 63)
                        && (action != 56)
                        && (action != 57)) {
                    if ((facing != 0)
                            && (facing != -1)) {
                        return false;
                    }
                    return true;
                }
                if ((direction != 0) && (direction != -1)) {
                    return false;
                }
                return true;
            }
            if (isLeftKey(input)) {
                if ((action != 61)
                        && (action != 62)
                        && (action != 56)
                        && (action != 57)) {
                    if ((facing != 1)
                            && (facing != -1)) {
                        return false;
                    }
                    return true;
                }
                if ((direction == 1)
                        || (direction == -1)) {
                    return true;
                }
            }
        } else if ((action == 70)
                || (action == 61)
                || (action == 63)
                || (action == 56)
                || (action == 57)
                || (isSpecialKey(currentAction))
                || (targetIndex == 0)) {
            return true;
        }
        return false;
    }

    public int nextCommand() {
        int j = 0;
        if ((queueIndex < commandQueue.length)
                && (commandQueue[queueIndex] != -1)) {
            // a command holds the facing in its hundreds and the action below
            int value = commandQueue[queueIndex] % 100;
            if (value > 0) {
                facing = commandQueue[queueIndex] / 100 - 1;
                j = value;
            }
            queueIndex++;
            if (queueIndex > commandQueue.length) {
                resetTurn();
                return j;
            }
        } else {
            if (!finished) {
                if ((rival.scrollStep <= 0) && (hitRegistered) && (action != 18)) {
                    finished = true;
                    j = 70;
                } else {
                    moveSpeed = 0;
                    energy = 0;
                }
            } else if ((action != 70) && (energy > 0)) {
                switch (direction) {
                    case -1:
                        j = 61;
                        break;
                    case 0:
                        j = 63;
                        break;
                    case 1:
                        j = 62;
                        break;
                    default:
                        break;
                }
            }
            resetTurn();
        }
        return j;
    }

    public int update() {
        int frameSkip = GameCanvas.instance.turn;
        if (frameSkip != 1) {
            delayCounter--;
            if (delayCounter < 0) {
                frameIndex--;
                if (wrapAround) {
                    currentRow--;
                }
                delayCounter = frameSkip;
            }
        } else {
            frameIndex--;
            if (wrapAround) {
                currentRow--;
            }
        }
        int offset;
        if (isPlayer && action == 14) {
            int factor = 1;
            switch (repeatCount) {
                case 1:
                case 2:
                    factor = 2;
                    break;
                default:
                    break;
            }
            offset = factor * 3;
        } else {
            offset = 0;
            repeatCount = 0;
        }
        drawOffsetX = offset;
        if (launchTimer > 0) {
            if (!isPlayer) {
                if (dragAmount > 2) {
                    this.posX += launchTimer / frameSkip;
                } else {
                    rival.posX -= launchTimer / frameSkip;
                    GameCanvas.scrollOffset = GameCanvas.scrollOffset - launchTimer / frameSkip;
                }
            } else if (dragAmount < -2) {
                this.posX -= launchTimer / frameSkip;
            } else {
                rival.posX += launchTimer / frameSkip;
                GameCanvas.scrollOffset = GameCanvas.scrollOffset + launchTimer / frameSkip;
            }
            launchTimer -= 12 / (frameSkip << 1);
            if (launchTimer <= 0) {
                landingTimer = 0;
            }
        } else if (returningHome && (isPlayer && action == 24 || !isPlayer && action == 65)) {
            if (isPlayer) {
                this.posX += 16;
                if (this.posX <= homeX) {
                    if (this.posX >= 0) {
                        nodeIndex = parentIndex[nodeIndex];
                        frameIndex = delays[nodeIndex];
                    }
                    if (this.posX - 16 >= 0) {
                        if (nodeIndex == parentIndex[nodeIndex]) {
                            MainGame.spawnEffectAt(this, 11, 14);
                            return 0;
                        }
                        MainGame.spawnEffectAt(this, 11, 13);
                        return 0;
                    }
                    return 0;
                }
                returningHome = false;
                wrapAround = false;
                this.posX = homeX;
                return 1;
            }
            this.posX -= 16;
            if (this.posX >= homeX) {
                if (this.posX <= GameCanvas.screenWidth) {
                    nodeIndex = parentIndex[nodeIndex];
                    frameIndex = delays[nodeIndex];
                }
                if (this.posX + 16 <= GameCanvas.screenWidth) {
                    if (nodeIndex != parentIndex[nodeIndex]) {
                        MainGame.spawnEffectAt(this, 29, 16);
                        return 0;
                    }
                    MainGame.spawnEffectAt(this, 29, 15);
                }
                return 0;
            }
            returningHome = false;
            wrapAround = false;
            this.posX = homeX;
            return 1;
        }
        if (flags[nodeIndex] == 1 && frameIndex == 0 && delayCounter == 0) {
            return 2;
        }
        if ((health <= 0 && isPlayer && action != 21 || health <= 0 && !isPlayer && action != 60)
                && GameCanvas.instance.subMode != 5 || isPlayer && dragAmount < -2 && action != 21
                || !isPlayer && dragAmount > 2 && action != 60) {
            return 5;
        }
        if (isPlayer && power <= 0 && action != 22 && action != 14 && action != 15 && action != 18 && action != 19) {
            if (power < 0) {
                power = 0;
            }
            return 3;
        }
        if (isPlayer && power >= 20 && action == 22) {
            return 4;
        }
        if (!isPlayer && GameCanvas.instance.state == 60) {
            if (!isIdle(this)) {
                boolean charging = !isPlayer && currentAction == 61;
                if (charging) {
                    energy--;
                    if (energy < 0) {
                        finished = false;
                        return 1;
                    }
                }
            } else {
                timerLimit--;
                power += powerGain;
                if (power > 100) {
                    power = 100;
                }
                if (timerLimit < 0) {
                    timerLimit = -1;
                    return 6;
                }
            }
        }
        if (frameIndex >= 0) {
            return 0;
        }
        if (nodeIndex != parentIndex[nodeIndex] || (!isPlayer || action == 15) && isPlayer) {
            if (isPlayer && action == 14 && comboCount > 0 && nodeIndex != stackValues[14]) {
                return 0;
            }
            nodeIndex = parentIndex[nodeIndex];
            frameIndex = delays[nodeIndex];
            if (action == 14) {
                repeatCount++;
                return 0;
            }
            return 0;
        }
        return 1;
    }

    public void setOutcome(int damage) {
        if (damage > 0) {
            GameCanvas.instance.setTimer(damage, 1);
            rival.frameIndex--;
        }
        finished = false;
        launchTimer = 36;
        rival.wrapAround = true;
        if (!isPlayer) {
            rival.queuedAttack = 0;
            rival.totalTime = 0;
        }
        rival.currentRow = 6;
        if (GameCanvas.instance.subMode == 5) {
            dragAmount = isPlayer ? (dragAmount - 1) : (dragAmount + 1);
            int interval;
            if (MainGame.absolute(dragAmount) <= 2) {
                if (MainGame.absolute(dragAmount) > 1) {
                    interval = 4;
                    MainGame.spinnerDelayReset = 4;
                } else {
                    MainGame.spinnerDelayReset = 8;
                    interval = 8;
                }
            } else {
                interval = 0;
                MainGame.spinnerDelayReset = 0;
            }
            MainGame.bounceDelay = interval;
        }
    }

    public GameWorld(int side) {
        radius = 7;
        speed = 4;
        gravity = 12;
        isPlayer = true;
        action = -1;
        currentAction = -1;
        nodeIndex = -1;
        frameIndex = -1;
        maxHealth = 100;
        health = 100;
        power = 100;
        queuedAttack = -1;
        timerLimit = -1;
        scrollStep = -1;
        helpOffset = -1;
        currentMenu = -1;
        targetIndex = -1;
        target = -1;
        moveSpeed = -1;
        energy = -1;
        direction = -2;
        facing = -2;
        commandQueue = new int[]{-1, -1, -1, -1, -1};
        spareState = -1;
        queueIndex = -1;
        minLength = -1;
        maxLength = -1;
        lastSegment = -1;
        maxSpeed = 25;
        minTimer = 12;
        nodeIndex = 0;
        baseY = GameCanvas.centerY;
        action = 0;
        currentAction = 0;
        boolean leftSide;
        if (side == 0) {
            posX = GameCanvas.centerX - 38;
            leftSide = true;
        } else {
            posX = GameCanvas.centerX + 38;
            leftSide = false;
        }
        isPlayer = leftSide;
        homeX = posX;
    }

    public void resetFighter() {
        baseY = 167;
        if (!isPlayer) {
            posX = GameCanvas.centerX + 38;
        } else {
            posX = GameCanvas.centerX - 38;
        }
        action = 0;
        currentAction = 0;
        nodeIndex = stackValues[action];
        frameIndex = delays[nodeIndex];
        if (isPlayer && GameCanvas.instance.subMode == 3) {
            if (MainGame.currentSlot == 0) {
                health = maxHealth;
                recovery = 15;
            } else {
                health += recovery;
                if (recovery > 0) {
                    recovery--;
                }
                if (health > maxHealth) {
                    health = maxHealth;
                }
            }
        } else {
            health = maxHealth;
        }
        landingTimer = 0;
        maxSpeed = maxHealth >> 2;
        dragAmount = 0;
        minTimer = 12;
        MainGame.needleX = GameCanvas.centerX;
        if (GameCanvas.instance.subMode != 1) {
            maxLength = 24;
            minLength = 12;
        } else {
            maxLength = 90;
            minLength = 1;
        }
        power = 100;
        lastSegment = 0;
        hitRegistered = false;
        finished = false;
        queueIndex = 0;
        totalTime = 0;
        energy = 0;
        moveSpeed = 0;
        launchTimer = 0;
        currentRow = 0;
        jumping = false;
        blinkTimer = 0;
        if (!isPlayer || GameCanvas.instance.subMode != 3 || MainGame.currentSlot == 0) {
            roundScore = 0;
        }
        queuedAttack = 0;
        wrapAround = false;
        returningHome = false;
        powerGain = 0;
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i] = -1;
        }
    }

    public void resetPlayerTurn() {
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i] = -1;
        }
        queueIndex = 0;
        finished = false;
        power = 100;
        int current = 1080 * GameCanvas.attempts + GameCanvas.roundTime;
        int remaining = 1080 * (GameCanvas.attempts + 1);
        int j = 0;
        int elapsed = 0;
        while (elapsed < 1080 * GameCanvas.attempts) {
            elapsed += segmentLength[j] * 12;
            j++;
        }
        while (remaining > current) {
            remaining -= segmentLength[j] * 12;
            if (remaining > current) {
                j++;
            }
        }
        for (; health < thresholds[j]; j++) {
            remaining -= segmentLength[j] * 12;
        }
        if (j <= lastSegment && segmentOffset < 0) {
            segmentOffset = -1;
            for (int i = 0; i < lastSegment - j; i++) {
                remaining -= segmentLength[j + i] * 12;
            }
            if (lastSegment + 1 < segmentLength.length && remaining - segmentLength[lastSegment + 1] * 12 >= 0) {
                lastSegment++;
                segmentOffset = segmentLength[lastSegment] * 12;
            }
        } else if (j > lastSegment) {
            lastSegment = j;
            segmentOffset = segmentLength[j] * 12;
        }
        maxLength = widths[lastSegment];
        minLength = counts[lastSegment];
        int start = unitIds[lastSegment];
        int patterns = patternCounts[lastSegment];
        int weightAccum = 0;
        int l = start;
        int roll = MainGame.randomInt(100);
        int pattern;
        // pick a pattern by its weight
        while (true) {
            if (l >= start + patterns) {
                pattern = roll;
                break;
            }
            weightAccum += durations[l] * 10;
            if (roll < weightAccum) {
                pattern = l;
                break;
            }
            l++;
        }
        long ordinal = packedData[pattern];
        int i = 0;
        while (i < commandQueue.length) {
            long part = ordinal % 1000;
            if (ordinal <= 10000) {
                break;
            }
            commandQueue[i] = (short) part;
            i++;
            ordinal /= 1000;
        }
        moveSpeed = (int) ((ordinal / 1000 - 1L) * 12);
        direction = (byte) (ordinal / 100 % 10 - 1L);
        int val;
        if (moveSpeed <= 24) {
            val = moveSpeed / 7;
        } else {
            val = 3;
        }
        if (val < 1) {
            val = 1;
        }
        powerStep = power / val;
    }

    public void loadRandomTurn() {
        for (int i = 0; i < commandQueue.length; i++) {
            commandQueue[i] = -1;
        }
        queueIndex = 0;
        finished = false;
        power = 100;
        int total = segmentLength.length;
        for (int i = MainGame.randomInt(3240); i >= 0; i -= segmentLength[total] * 12) {
            total--;
        }
        maxLength = widths[total];
        minLength = counts[total];
        int startIndex = unitIds[total];
        int i = startIndex;
        int count = patternCounts[total];
        int roll = MainGame.randomInt(100);
        int weightAccum = 0;
        while (true) {
            if (i >= startIndex + count) {
                i = roll;
                break;
            }
            weightAccum += durations[i] * 10;
            if (roll < weightAccum) {
                break;
            }
            i++;
        }
        int j = 0;
        long ordinal = packedData[i];
        while (j < commandQueue.length) {
            long part = ordinal % 1000;
            if (ordinal <= 10000) {
                moveSpeed = (int) ((ordinal / 1000 - 1L) * 12);
                direction = (byte) (ordinal / 100 % 10 - 1L);
                break;
            }
            commandQueue[j] = (short) part;
            j++;
            ordinal /= 1000;
        }
        int val;
        if (moveSpeed <= 24) {
            val = moveSpeed / 7;
        } else {
            val = 3;
        }
        if (val < 1) {
            val = 1;
        }
        powerStep = power / val;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
