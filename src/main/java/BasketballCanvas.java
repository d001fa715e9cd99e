/*
 * Runs the whole front end of the game on one full-screen canvas. A single byte state decides what
 * keyPressed does with a key and what paint draws, and changeState switches that state and resets
 * the menu cursor. Menus are drawn straight with drawList. The play and result states instead let
 * GameScreen and the typewriter queue entries in RenderQueue, which drawQueue sorts by layer and
 * flushes once per paint. Career progress is written by saveGame and read back by loadGame in the
 * same field order, as record 1 of the "save" record store. An exhibition parks the career by
 * saving it when the match starts and reloading it in leaveResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: menus, loading, the play loop that draws the RenderQueue, result screens and
 * the saved progress. GameMIDlet repaints it every frameDelay milliseconds.
 */
public class BasketballCanvas extends Canvas {
    /**
     * The single live canvas, set first thing in the constructor. changeState reaches menuIndex
     * through it, so changeState only works after a canvas has been built.
     */
    static BasketballCanvas instance;
    /**
     * 0 main menu, 1 career, 2 team look, 3 exhibition teams, 4 loading, 7 play, 10 match result,
     * 14 pause, 15 training finished, 32 item choice.
     */
    static byte currentState;
    /**
     * Counts every paint call, whatever the state.
     */
    static int paintCount;
    static boolean isFlashing;
    static boolean isExhibition;    // both teams come from team.dat
    static boolean isCareer;        // players 0 and 1 are the career's own
    /**
     * Stock of each of the nine items, indexed like ITEM_NAMES. It is saved with writeShort, so
     * only the low 16 bits of each count survive a save.
     */
    static int[] itemCounts = new int[9];
    static Font defaultFont = Font.getDefaultFont();
    static final String[] ITEM_NAMES = { "乌龟", "加速", "香蕉", "投篮加成", "炸药", "电击", "减速", "画像", "超级投篮" };
    GameScreen game;
    /**
     * When true, the next play-state paint clears it and moves to state 15, whose paint then calls
     * leaveResult.
     */
    boolean confirmPressed;
    /**
     * Used in state 3: false while picking the own team, true while picking the opponent.
     */
    boolean isOpponentSelect;
    /**
     * One flag per ladder opponent, set nonzero once that opponent is beaten. nextOpponent takes
     * the first zero, so opponents fall in index order, and all eight nonzero means the ladder is
     * done.
     */
    byte[] lineupFlags = new byte[8];
    /**
     * Cursor in the item-choice state, 0 to 8 with wrap-around. It is kept between visits.
     */
    int selectedItemIndex;
    /**
     * Chosen team look, 0 to 5, taken from state 2. It is saved with the career and used as the
     * starting cursor row when the look menu is reopened.
     */
    int selectedNameIndex;
    int menuIndex;
    /**
     * Step number that each loading paint passes to game.handleMessage, counting up from 0 as set
     * by startLoading.
     */
    int loadStep;
    String resultText = "";
    /**
     * How many characters of resultText are revealed so far.
     */
    int typewriterLength;

    /**
     * Order matters: instance is set first, and the game, its roles and the teams are built before
     * loadGame, because loadGame writes into game.scene and GameScene.players.
     */
    public BasketballCanvas() {
        instance = this;
        setFullScreenMode(true);
        game = new GameScreen();
        new MidiMusic();
        game.loadRoles();
        GameScene.loadTeams();
        if (!loadGame()) {
            // a new career starts with three of each item
            for (int i = 0; i < itemCounts.length; ++i) {
                itemCounts[i] = 3;
            }
        }
        MidiMusic.play(0);
    }

    /**
     * Every state change puts the cursor back on row 0. A caller that needs another starting row
     * sets menuIndex after calling this, as selectMenu does for the look menu.
     */
    public static void changeState(byte state) {
        currentState = state;
        instance.menuIndex = 0;
    }

    /**
     * A category below the scene's rewardMessages length shows that message. Any other category
     * shows the win text for 24 and the loss text otherwise. For example, category 24 in a career
     * where all eight lineupFlags are set also gets the "all beaten" phrase. Resetting
     * typewriterLength makes the new text reveal from its first character.
     */
    public void setResultCategory(int category) {
        if (category < game.scene.rewardMessages.length) {
            resultText = game.scene.rewardMessages[category];
        } else {
            resultText = (category == 24) ? "比赛胜利" : "比赛失败";
            if (category == 24 && isCareer && nextOpponent() == -1) {
                resultText += ",你已经击败了所有对手";
            }
        }
        typewriterLength = 0;
    }

    /**
     * Queues one more character of the result text each call, ten characters a line, above the
     * scoreboard's layer 1001.
     */
    public void paintTypewriterText(Graphics g, int x, int y) {
        if (typewriterLength < resultText.length()) {
            ++typewriterLength;
        }
        // Row i shows characters i*10 up to the revealed length. For example, with 13 characters
        // shown, row 0 holds characters 0 to 9 and row 1 holds 10 to 12, drawn 18 pixels lower.
        for (int i = 0; i * 10 < typewriterLength; ++i) {
            RenderQueue.addText((byte)4, resultText.substring(i * 10, Math.min(typewriterLength, i * 10 + 10)), x, y + i * 18, 20, 0xffffff, 1002);
        }
    }

    /**
     * The rectangle starts at the scroll offset, so it covers the 176 by 208 screen only while the
     * Graphics is translated by minus that offset.
     */
    public void fillBackground(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(ScrollView.scrollX, ScrollView.scrollY, 176, 208);
    }

    /**
     * Queues a filled 176 by 208 panel in the panel colour at the given layer. The result screen
     * puts it at layer 800, below its text at 1002.
     */
    public void paintPanelBackground(int x, int y, int layer) {
        RenderQueue.addFillableRect((byte)1, x, y, 176, 208, true, 20, 0x20348D, layer);
    }

    /**
     * Builds the whole career as one byte array. The write order must match loadGame field for
     * field: the two stepHits rows, nine shorts of item counts, eight lineup flags, five bytes per
     * own player, the power rate, the look index, money as an int and the sound flag.
     */
    public void saveGame() throws Exception {
        // exhibition players stand in slots 0 and 1 until the match ends
        if (isExhibition) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The rows are written raw with no length prefix, so readFully in loadGame depends on the
        // arrays having the same length as when they were saved.
        out.write(game.scene.stepHits[0]);
        out.write(game.scene.stepHits[1]);
        for (int i = 0; i < itemCounts.length; ++i) {
            out.writeShort(itemCounts[i]);
        }
        out.write(lineupFlags);
        for (int i = 0; i < 2; ++i) {
            Callback p = GameScene.players[i];
            out.write(new byte[] { p.speedX, p.threePointChance, p.holdTime, p.twoPointChance, p.phase });
        }
        // writeByte keeps only the low eight bits of its argument, so the power rate, the look
        // index and the sound flag round-trip only within byte range.
        out.writeByte(GameScreen.gameScene.powerRate);
        out.writeByte(selectedNameIndex);
        out.writeInt(game.money);
        out.writeByte(MidiMusic.stopped);
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save", true);
        // In the record store, the first record added to an empty store gets id 1, which is why
        // later saves can overwrite record 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Reads the record in saveGame's order straight into the live scene, the players and the
     * fields. Any failure returns false, including a store that does not exist yet (it is opened
     * with create set to false). Fields read before a failure keep their new values.
     */
    boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // getRecord hands back its own byte array, so the store can be closed before parsing.
            store.closeRecordStore();
            in.readFully(game.scene.stepHits[0]);
            in.readFully(game.scene.stepHits[1]);
            for (int i = 0; i < itemCounts.length; ++i) {
                itemCounts[i] = in.readShort();
            }
            in.readFully(lineupFlags);
            for (int i = 0; i < 2; ++i) {
                Callback p = GameScene.players[i];
                p.speedX = in.readByte();
                p.threePointChance = in.readByte();
                p.holdTime = in.readByte();
                p.twoPointChance = in.readByte();
                p.phase = in.readByte();
            }
            GameScreen.gameScene.powerRate = in.readByte();
            selectedNameIndex = in.readByte();
            game.money = in.readInt();
            MidiMusic.stopped = in.readByte();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first opponent of the ladder not yet beaten, or -1 when all are.
     */
    int nextOpponent() {
        for (int i = 0; i < lineupFlags.length; ++i) {
            if (lineupFlags[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the scene mode, which is 0 for a ladder or exhibition match and the career row number
     * (1 to 6) otherwise. It passes the opponent to the scene and then enters the loading state
     * with loadStep reset to 0.
     */
    void startLoading(int mode, int opponent) {
        GameScreen.state = (byte)mode;
        GameScreen.gameScene.setTouchPoint(GameScene.touchX, opponent);
        loadStep = 0;
        changeState((byte)4);
    }

    /**
     * Builds the rows of the current menu. keyPressed uses their count for wrap-around, and
     * selectMenu reads menuIndex against the same order.
     */
    String[] menuItems() {
        switch (currentState) {
            case 1: {
                int next = nextOpponent();
                String[] names = { "舞步训练", "平衡训练", "格斗训练", "投篮训练", "问答训练", "训练赛" };
                // Eight rows: the ladder match, six training rows labelled with their level from
                // stepHits[0], and back. These match the indexes selectMenu checks: 0, 1 to 5, 6
                // and 7.
                String[] items = new String[8];
                items[0] = (next == -1) ? "已击败所有对手" : "比赛: " + GameScene.teamNames[next];
                for (int i = 0; i < 6; ++i) {
                    items[i + 1] = names[i] + " Lv" + game.scene.stepHits[0][i];
                }
                items[7] = "返回";
                return items;
            }
            case 2:
                return new String[] { "形象1", "形象2", "形象3", "形象4", "形象5", "形象6" };
            case 3:
                // Returns the shared teamNames array itself, so its length sets the wrap range for
                // both team picks.
                return GameScene.teamNames;
            default:
                return new String[] { "生涯模式", "表演赛", (MidiMusic.stopped == 0) ? "声音: 开" : "声音: 关", "退出" };
        }
    }

    /**
     * Acts on the highlighted row of the current menu. It throws only through saveGame, and
     * keyPressed catches that.
     */
    void selectMenu() throws Exception {
        switch (currentState) {
            case 0: {
                if (menuIndex == 0) {
                    changeState((byte)2);
                    // changeState has just reset the cursor, so it is moved to the saved look
                    // afterwards.
                    menuIndex = selectedNameIndex;
                } else if (menuIndex == 1) {
                    isOpponentSelect = false;
                    changeState((byte)3);
                } else if (menuIndex == 2) {
                    // Flips the sound flag between 0 and 1, restarts the menu tune under the new
                    // flag and saves the choice at once.
                    MidiMusic.stopped = 1 - MidiMusic.stopped;
                    MidiMusic.stopAll();
                    MidiMusic.play(0);
                    saveGame();
                } else {
                    GameMIDlet.quit();
                }
                break;
            }
            case 2: {
                selectedNameIndex = menuIndex;
                changeState((byte)1);
                break;
            }
            case 1: {
                isCareer = true;
                isExhibition = false;
                isOpponentSelect = false;
                // Row 0 with every opponent beaten matches no branch and does nothing.
                if (menuIndex == 0 && nextOpponent() != -1) {
                    startLoading(0, nextOpponent());
                } else if (menuIndex == 6) {
                    // The practice match takes its opponent from the sixth training level: level 0
                    // gives 1, and level 2 gives 7.
                    startLoading(6, game.scene.stepHits[0][5] * 3 + 1);
                } else if (menuIndex > 0 && menuIndex < 6) {
                    startLoading(menuIndex, GameScene.touchY);
                } else if (menuIndex == 7) {
                    changeState((byte)0);
                }
                break;
            }
            case 3: {
                if (!isOpponentSelect) {
                    // The first pick in state 3 stores the own team and reopens the same list at
                    // row 0 for the opponent.
                    GameScreen.gameScene.setTouchPoint(menuIndex, GameScene.touchY);
                    isOpponentSelect = true;
                    menuIndex = 0;
                    break;
                }
                // the career is kept as it stands, for leaveResult to load back
                saveGame();
                isCareer = false;
                isExhibition = true;
                startLoading(0, menuIndex);
                break;
            }
        }
    }

    /**
     * Returns from a result to its menu and saves. After an exhibition it replaces
     * GameScreen.gameScene and reloads the career saved at kick-off before saving again, so the
     * career that gets written is the one from before the match. Save failures are only printed.
     */
    void leaveResult() {
        MidiMusic.play(0);
        if (isCareer) {
            changeState((byte)1);
        } else {
            // the career's own players take slots 0 and 1 again
            isExhibition = false;
            // The scene is replaced before loadGame, which then writes the career's power rate
            // into it.
            GameScreen.gameScene = new GameScene(game);
            loadGame();
            changeState((byte)0);
        }
        try {
            saveGame();
        } catch (Exception e) {
            System.out.println("writeDB error");
        }
    }

    /**
     * Routes a key by state. Codes seen here: -1 up, -6 down, -2 left, -5 right, -20 fire, -21 and
     * -22 the soft keys, and 48 to 57 the digits.
     */
    protected void keyPressed(int key) {
        switch (currentState) {
            case 7: {
                // The left soft key pauses. Every other key goes to the game, including its debug
                // keys.
                if (key == -21) {
                    changeState((byte)14);
                    return;
                }
                game.onKey(key);
                game.debugKey(key);
                return;
            }
            case 14: {
                // Any key resumes from pause.
                changeState((byte)7);
                return;
            }
            case 10: {
                // Any key leaves the result screen.
                leaveResult();
                return;
            }
            case 32: {
                switch (key) {
                    case -1: case -2: case 50: case 52:
                        // Adding 8 modulo 9 steps back one place with wrap-around: from 0 it gives
                        // 8.
                        selectedItemIndex = (selectedItemIndex + 8) % 9;
                        break;
                    case -6: case -5: case 56: case 54:
                        selectedItemIndex = (selectedItemIndex + 1) % 9;
                        break;
                    // Fire, either soft key or 5 returns to play with the highlighted item still
                    // selected.
                    case -20: case -21: case -22: case 53:
                        changeState((byte)7);
                        break;
                }
                return;
            }
            case 0: case 1: case 2: case 3: {
                int count = menuItems().length;
                try {
                    switch (key) {
                        case -1: case 50:
                            // Adding count before subtracting keeps the index non-negative: from
                            // row 0 of 4 rows it gives 3.
                            menuIndex = (menuIndex + count - 1) % count;
                            break;
                        case -6: case 56:
                            menuIndex = (menuIndex + 1) % count;
                            break;
                        case -20: case -21: case 53:
                            selectMenu();
                            break;
                        case -22:
                            // The right soft key steps back from the opponent pick to the own-team
                            // pick, and from anywhere else to the main menu.
                            if (currentState == 3 && isOpponentSelect) {
                                isOpponentSelect = false;
                            } else {
                                changeState((byte)0);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Only saveGame, reached through selectMenu, throws here. The error is printed
                    // and the menu stays where it is.
                    System.out.println("writeDB error");
                }
                return;
            }
        }
    }

    /**
     * Any key release during play runs one game.update.
     */
    protected void keyReleased(int key) {
        if (currentState == 7) {
            game.update();
        }
    }

    /**
     * Hiding the canvas mid-match switches to the pause state, whose paint runs no game tick.
     */
    protected void hideNotify() {
        if (currentState == 7) {
            changeState((byte)14);
        }
    }

    /**
     * Draws the queued entries in ascending layer, entries of one layer in the order queued, and
     * empties the queue.
     */
    static void drawQueue(Graphics g) {
        int[] order = RenderQueue.queueOrder;
        // An insertion sort on indexes. The strict > leaves equal layers unswapped, so layers 5,
        // 3, 5 in queue order come out as 3, 5, 5 with the two 5s in their original order.
        for (int i = 1; i < RenderQueue.qIn; ++i) {
            int entry = order[i];
            int j = i - 1;
            while (j >= 0 && RenderQueue.layer[order[j]] > RenderQueue.layer[entry]) {
                order[j + 1] = order[j];
                --j;
            }
            order[j + 1] = entry;
        }
        for (int i = 0; i < RenderQueue.qIn; ++i) {
            RenderQueue.drawEntry(g, order[i]);
        }
        // Resetting both counters empties the queue for the next frame.
        RenderQueue.qIn = 0;
        RenderQueue.outQ = 0;
        // Undoes whatever translation is active, so the next paint starts from the origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Draws a title and a window of at most nine rows that keeps the selection near the fifth
     * visible row. For example, with 12 items and selected at 10, first is max(0, min(6, 3)) = 3,
     * so rows 3 to 11 are shown. A selection of -1 highlights no row.
     */
    void drawList(Graphics g, String title, String[] items, int selected) {
        g.setFont(defaultFont);
        g.setColor(0xffffff);
        g.drawString(title, 88, 4, Graphics.TOP | Graphics.HCENTER);
        int rowHeight = defaultFont.getHeight() + 2;
        int first = Math.max(0, Math.min(selected - 4, items.length - 9));
        for (int i = first; i < items.length && i < first + 9; ++i) {
            int y = 28 + (i - first) * rowHeight;
            if (i == selected) {
                g.setColor(0x20348D);
                g.fillRect(8, y - 1, 160, rowHeight);
            }
            g.setColor(0xffffff);
            g.drawString(items[i], 16, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears the screen to black and then draws the current state. Play runs one game tick per
     * paint, so the repaint delay sets the game's speed.
     */
    protected void paint(Graphics g) {
        ++paintCount;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (currentState) {
            case 7: {
                game.tick();
                game.paint(g);
                drawQueue(g);
                if (confirmPressed) {
                    confirmPressed = false;
                    changeState((byte)15);
                }
                break;
            }
            case 10: {
                // The result screen translates by minus the scroll offset and queues at the scroll
                // position, so it lands on screen whatever the scroll is.
                g.translate(-ScrollView.scrollX, -ScrollView.scrollY);
                paintPanelBackground(ScrollView.scrollX, ScrollView.scrollY, 800);
                paintTypewriterText(g, ScrollView.scrollX + 25, ScrollView.scrollY + 90);
                drawQueue(g);
                break;
            }
            case 4: {
                // Each loading frame runs one more handleMessage step. Once that returns true,
                // play starts with the tune for its mode: 1 for a match, 3 for mode 6 and 2 for a
                // training.
                if (game.handleMessage(loadStep++)) {
                    changeState((byte)7);
                    MidiMusic.play((GameScreen.state == 0) ? 1 : (GameScreen.state == 6) ? 3 : 2);
                }
                drawList(g, "载入中...", new String[0], 0);
                break;
            }
            case 15: {
                // a training scene was confirmed on its result: keep the progress, back to career
                leaveResult();
                break;
            }
            case 14: {
                drawList(g, "暂停", new String[] { "按任意键继续" }, -1);
                break;
            }
            case 32: {
                String[] items = new String[9];
                for (int i = 0; i < 9; ++i) {
                    items[i] = ITEM_NAMES[i] + " x" + itemCounts[i];
                }
                drawList(g, "选择道具", items, selectedItemIndex);
                break;
            }
            case 1: {
                drawList(g, "生涯  金钱 " + game.money, menuItems(), menuIndex);
                break;
            }
            case 2: {
                drawList(g, "选择球队形象", menuItems(), menuIndex);
                break;
            }
            case 3: {
                drawList(g, isOpponentSelect ? "选择对手" : "选择己队", menuItems(), menuIndex);
                break;
            }
            default: {
                drawList(g, "篮球", menuItems(), menuIndex);
                break;
            }
        }
    }
}
