/*
 * Runs the game as one canvas whose thread calls tick and then repaint about ten times a second
 * while the canvas is shown. tick applies a scene change queued in nextScene and nextStage, resets
 * per-scene state whenever the scene differs from the last tick, leaves the loading scene after 20
 * ticks and deals at table stage 0. paint first decides whether a dialog has become due, then
 * draws the scene, the dialog and any task popup on top. keyPressed changes the scene, the list
 * cursor, phase and RomanceScene's flags, which the next tick and paint act on. tick, paint and
 * keyPressed are synchronized on the canvas, so none of them runs while another is part-way
 * through.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas, laid out for a 240x320 screen. Holds the state shared with RomanceScene, runs
 * the loop and draws and steers each scene: 9 card table, 11 map, 12 loading, 13 home, 14 shop,
 * 15 a girl's place, 16 gift list.
 */
public class Game extends Canvas implements Runnable {
    public static Font font;
    public static int money;
    public static int turnScore;
    public static int chanceScale;
    public static boolean bonusDraw;
    /**
     * 0 deals to three seats and anything else to four; talkOrPlay sets 0 for girls 0 and 3 and 1
     * for the rest.
     */
    public static int mode;
    /**
     * Seat 0 is the player's own hand; deal replaces the whole array at the start of each hand.
     */
    public static Player[] players;
    /** One Message per item, in item order; count 0 when the item is not held. */
    public static Vector messages;
    /**
     * Starts with task 0 only; task 1 is appended on the first money pick-up on the map.
     */
    public static Vector tasks;
    public static Task currentTask;
    public static Vector discardPile = new Vector();
    public static int roundsLeft;
    public static int pendingBid;
    public static Button leftButton = new Button();
    public static Button rightButton = new Button();
    /**
     * -1 means no change is queued; tick applies it together with nextStage. Assigning scene
     * directly, as the key handlers do, leaves the stage as it is.
     */
    public static int nextScene = -1;
    public static int nextStage;
    /**
     * At the table, stage 0 makes the next tick deal, and deal moves it to 1, so each hand is
     * dealt once.
     */
    public static int stage;
    /**
     * Counts ticks since the last setStage or scene change; the loading scene leaves once it
     * passes 20.
     */
    public static int phaseTick;
    public static int turnCount;
    public static boolean canAct;
    public static boolean turnOver;
    public static boolean eventStarted;
    public static byte eventPlayer;
    /**
     * While set, table keys other than 1 to 3, back, and item opening are all ignored, and the
     * table draws the effect animations.
     */
    public static boolean actionBusy;
    public static boolean showingItemDialog;
    public static Image cardFrame;
    public static Image cardSheet;
    public static Image suitSheet;
    public static Image rankSheet;
    public static Image pageArrow;
    /**
     * Only entries 3 and 4 hold an image, both the same icon.
     */
    public static Image[] icons;
    public static Animation effectOne;
    public static Animation effectTwo;
    public static Animation effectFour;
    public static Animation effectFive;
    public static Animation effectSix;
    public static Image effectOneImage;
    public static Image effectTwoImage;
    public static Image effectFourImage;
    public static Image effectFiveImage;
    public static Image effectSixImage;
    public static int scene;
    /**
     * At a girl's place, the highlighted option row 0 to 2 that talkOrPlay acts on.
     */
    public static int phase;
    /**
     * Map cursor 0 to 5; FIRE on it opens the shop for 1, home for 2 and the girl's place for the
     * others.
     */
    public static int girlIndex;
    /**
     * Home tab 0 items, 1 skills, 2 pictures, 3 tasks; tab 2 draws no rows but can still show its
     * intro dialog.
     */
    public static int romanceTab;
    /**
     * Scene the loading screen switches to after its 20 ticks.
     */
    public static int returnScene;
    /**
     * Random index into GameData.hintTexts, picked again on each scene change.
     */
    public static int hintIndex;
    public static boolean giftMode;
    /**
     * Set when backing out to the map; the next map paint clears it and resets the romance talk
     * state once.
     */
    public static boolean refresh;
    /**
     * Recomputed on each map paint for the girl under the cursor.
     */
    public static boolean locked;
    /**
     * True only while the girl's place is painted.
     */
    public static boolean hasMessage;

    private static final Random random = new Random();

    RomanceScene romance;
    /** A drawDialog box is showing; it ends when the call leaves romance.animTick at 0. */
    boolean dialogOn;
    /** Cursor of the list the scene shows: home tabs 0, 1 and 3, shop, gift list. */
    int selection;
    /**
     * Item 2, 4 or 5 picked at the table by keys 1, 2 or 3.
     */
    int itemInUse;
    /**
     * Frames left to show the item dialog as a notice when the item cannot be used; each table
     * paint takes one.
     */
    int noticeTick;
    /**
     * Frames the skill log box stays on the table after a deal rolled a skill; reaching 0 moves
     * the table hint to messageIndex 1.
     */
    int logTick;
    /**
     * -1 so that the very first tick counts as a scene change and runs the reset block.
     */
    private int lastScene = -1;

    public Game() {
        setFullScreenMode(true);
        // RomanceScene's static fields read the font when the class loads.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Any missing image stops the constructor with a RuntimeException carrying the resource
        // name.
        cardFrame = load("/card.png");
        cardSheet = load("/jokers.png");
        suitSheet = load("/values.png");
        rankSheet = load("/suits.png");
        pageArrow = load("/arrow.png");
        Image icon = load("/icon.png");
        icons = new Image[] { null, null, null, icon, icon };
        // All five effects draw from the same strip, each with its own three-frame Animation so
        // their frames advance separately.
        effectOneImage = effectTwoImage = effectFourImage = effectFiveImage = effectSixImage = load("/effect.png");
        effectOne = new Animation(3);
        effectTwo = new Animation(3);
        effectFour = new Animation(3);
        effectFive = new Animation(3);
        effectSix = new Animation(3);

        chanceScale = 5;
        bonusDraw = true;
        mode = 0;
        // Three seats exist only until the first deal, which builds them again for the mode.
        players = seats(3);
        messages = new Vector();
        // One entry per item with count 0, so messages.elementAt(i) is item i; grantReward, buy
        // and paintShop index it that way.
        for (int i = 0; i < GameData.itemNames.length; ++i) {
            messages.addElement(new Message(i, GameData.itemDescriptions[i]));
        }
        tasks = new Vector();
        tasks.addElement(new Task(0, GameData.taskTitles[0], GameData.taskDescriptions[0]));
        currentTask = null;
        showingItemDialog = false;
        actionBusy = false;
        giftMode = false;
        girlIndex = 0;
        romanceTab = 0;
        // Only one RomanceScene: creating it zeroes the money.
        this.romance = new RomanceScene();
        // The thread starts last because its first step calls tick on the state set above.
        scene = 11;
        new Thread(this).start();
    }

    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    private static Player[] seats(int count) {
        Player[] seats = new Player[count];
        for (int i = 0; i < count; ++i) {
            seats[i] = new Player();
            seats[i].seat = i;
        }
        return seats;
    }

    /**
     * repaint only queues a paint; paint runs later and waits on the same lock as tick. An
     * interrupt ends the thread.
     */
    public void run() {
        while (true) {
            if (isShown()) {
                tick();
                repaint();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Inclusive at both ends. */
    public static int randomInt(int min, int max) {
        // nextInt needs a bound above 0, so max must be at least min; for example randomInt(1, 10)
        // is 1 + nextInt(10), giving 1 to 10.
        return min + random.nextInt(max - min + 1);
    }

    /** Highest card first; equal values keep their order. */
    public static void sortCards(Vector cards) {
        // Insertion sort: each card moves left past lower values and stops at the first equal or
        // higher one. For values 5, 9, 9 the second card goes to the front, giving 9, 5, 9, then
        // the third stops behind the first 9, giving 9, 9, 5.
        for (int i = 1; i < cards.size(); ++i) {
            Card card = (Card) cards.elementAt(i);
            int j = i;
            while (j > 0 && ((Card) cards.elementAt(j - 1)).value < card.value) {
                --j;
            }
            cards.removeElementAt(i);
            cards.insertElementAt(card, j);
        }
    }

    public static void drawSprite(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        // Anchor 0 places the region's top-left corner at x, y.
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * No cap here: only buy stops counts at 9.
     */
    public static void grantReward(int item, int count) {
        ((Message) messages.elementAt(item)).count += count;
    }

    public static void setStage(int newStage) {
        stage = newStage;
        // Restarts the tick count so the new stage is timed from zero.
        phaseTick = 0;
    }

    /** Passes the turn from the active seat to the next one. */
    public static void advanceTurn() {
        // Only the first active seat passes the turn, and the last seat wraps to seat 0; with no
        // active seat only turnCount grows.
        for (int i = 0; i < players.length; ++i) {
            if (players[i].active) {
                players[i].active = false;
                players[(i + 1) % players.length].active = true;
                break;
            }
        }
        ++turnCount;
    }

    synchronized void tick() {
        // Applied before the scene-change check, so a queued change also gets the reset below.
        if (nextScene >= 0) {
            scene = nextScene;
            setStage(nextStage);
            nextScene = -1;
        }
        // On any change of scene, however made, the dialog closes with its request flags, the
        // cursor goes back to the top and a new hint is picked.
        if (scene != this.lastScene) {
            this.lastScene = scene;
            closeDialog();
            this.selection = 0;
            phaseTick = 0;
            hintIndex = randomInt(0, GameData.hintTexts.length - 1);
        }
        // Counted after the reset, so the first tick of a new scene sees 1.
        ++phaseTick;
        // Leaves on the 21st tick. lastScene still holds 12, so the reset block runs on the
        // following tick.
        if (scene == 12 && phaseTick > 20) {
            // Only event 1 returns to the shop, which it opens in gift mode.
            if (returnScene == 14) {
                giftMode = true;
            }
            scene = returnScene;
        } else if (scene == 9 && stage == 0) {
            deal();
        }
    }

    private void closeDialog() {
        // Zeroing animTick and the three request flags keeps dialogDue from reopening a box for
        // the same tip or gift request.
        this.dialogOn = false;
        this.romance.animTick = 0;
        this.romance.tipPending = false;
        this.romance.askedForGift = false;
    }

    /** The same conditions under which drawDialog picks a text for the scene. */
    private boolean dialogDue() {
        RomanceScene r = this.romance;
        switch (scene) {
            case 9:
                // hintShown is indexed by messageIndex: 0 after a deal, 1 when the skill log ends,
                // 2 with the item question, 3 after an item is used.
                return !actionBusy && r.hintShown[r.messageIndex];
            case 11:
                // The thresholds 50000 and 250000 are the same ones that unlock places 4 and 5 in
                // isLocked.
                return r.eventPending[0] && !r.unlockFlags[0][1] || r.eventPending[1] && !r.unlockFlags[1][1]
                        || r.eventPending[2] && !r.unlockFlags[1][2] || money > 50000 && r.eventPending[3]
                        || money > 250000 && r.eventPending[4] || r.moneyBonusPending;
            case 13:
                return romanceTab == 0 && r.homeIntroPending || romanceTab == 1 && r.skillIntroPending
                        || romanceTab == 2 && r.photoIntroPending;
            case 14:
                return (giftMode ? r.unlockFlags[1][2] : r.shopIntroPending) || r.itemLimitReached || r.notEnoughMoney;
            case 15:
                return r.roundPlayed && r.tipPending && phase == 1 || !giftMode && phase == 2 && r.talkIntroPending
                        || !r.roundPlayed && phase == 1 && !r.giftIntroPending && r.askedForGift
                        || !giftMode && phase == 1 && r.giftIntroPending || r.showFavor;
            case 16:
                return r.showGiftFavor;
            default:
                return false;
        }
    }

    private boolean isLocked(int place) {
        // Places 0 and 3 are never locked. With money at 60000, place 4 opens but place 5 stays
        // locked.
        return place == 1 && this.romance.unlockFlags[1][0] || place == 2 && this.romance.unlockFlags[2][0]
                || place == 4 && money < 50000 || place == 5 && money < 250000;
    }

    protected synchronized void paint(Graphics g) {
        hasMessage = scene == 15;
        // The box only turns on here, and stays on until drawDialog brings animTick back to 0.
        if (!this.dialogOn && dialogDue()) {
            this.dialogOn = true;
        }
        // The whole 240x320 screen is cleared on each paint before the scene draws.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        if (scene == 9) {
            paintTable(g);
        } else if (scene == 11) {
            paintMap(g);
        } else if (scene == 12) {
            RomanceScene.drawHint(g);
        } else if (scene == 13) {
            paintHome(g);
        } else if (scene == 14) {
            paintShop(g);
        } else if (scene == 15) {
            paintGirl(g);
        } else if (scene == 16) {
            paintGifts(g);
        }
        if (this.dialogOn) {
            this.romance.drawDialog(g);
            if (this.romance.animTick == 0) {
                closeDialog();
            }
        }
        // Drawn last, over both the scene and any dialog.
        if (this.romance.popupShown && currentTask != null) {
            this.romance.drawTaskPopup(g, currentTask);
        }
    }

    private static void drawRow(Graphics g, String text, int x, int y, boolean selected) {
        if (selected) {
            g.setColor(0xFF8C00);
            // The bar always spans x 4 to 236 whatever the text's x, from one pixel above the
            // text.
            g.fillRect(4, y - 1, 232, font.getHeight() + 2);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, 0);
    }

    private static void drawMoney(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer("金钱:").append(money).toString(), 4, 4, 0);
    }

    private void paintMap(Graphics g) {
        locked = isLocked(girlIndex);
        if (refresh) {
            refresh = false;
            this.romance.messageId = 0;
            this.romance.stateLevel = 0;
        }
        drawMoney(g);
        // Six tiles in two rows of three: x = 9 + (i % 3) * 76 and y = 40 + (i / 3) * 80; for
        // example tile 4 sits at 85, 120.
        for (int i = 0; i < 6; ++i) {
            int x = 9 + i % 3 * 76;
            int y = 40 + i / 3 * 80;
            g.setColor(i == girlIndex ? 0xFF8C00 : 0x5A6A7A);
            g.fillRect(x, y, 70, 60);
            g.setColor(0xFFFFFF);
            g.drawString(GameData.girlNames[i], x + 35, y + 22, Graphics.TOP | Graphics.HCENTER);
        }
        this.romance.drawCardTip(g, girlIndex);
    }

    private void paintHome(Graphics g) {
        RomanceScene r = this.romance;
        String[] tabs = { "道具", "技能", "图片", "任务" };
        for (int i = 0; i < tabs.length; ++i) {
            drawRow(g, tabs[i], 8 + i * 60, 4, false);
            if (i == romanceTab) {
                // Underlines the current tab just below its label, as wide as the label.
                g.fillRect(8 + i * 60, 6 + font.getHeight(), font.stringWidth(tabs[i]), 2);
            }
        }
        // Rows start two lines below the top, leaving room for the tab bar.
        int top = 12 + font.getHeight() * 2;
        if (romanceTab == 0) {
            drawItemList(g, heldItems(false), top);
        } else if (romanceTab == 1) {
            String[] skills = { "大王手", "小王手", "炸弹手", "三顺手", "抢叫" };
            int[] levels = { r.bigKingLevel, r.smallKingLevel, r.bombLevel, r.sanshunLevel, r.grabCallLevel };
            for (int i = 0; i < skills.length; ++i) {
                drawRow(g, new StringBuffer(skills[i]).append("  等级").append(levels[i]).toString(), 10,
                        top + i * font.getHeight(), i == this.selection);
            }
            // Written on row 6, leaving row 5 blank after the five skills.
            drawRow(g, new StringBuffer("剩余技能点:").append(r.skillPoints).toString(), 10,
                    top + 6 * font.getHeight(), false);
        } else if (romanceTab == 3) {
            // On this tab the cursor picks a task rather than a row, and FIRE steps it round the
            // list.
            Task task = (Task) tasks.elementAt(this.selection);
            drawRow(g, new StringBuffer(task.title).append(task.done ? "(已完成)" : "(进行中)").toString(), 14, 22,
                    false);
            r.drawTaskText(g, task);
        }
    }

    private void paintShop(Graphics g) {
        drawMoney(g);
        for (int i = 0; i < GameData.itemNames.length; ++i) {
            int y = 24 + i * font.getHeight();
            drawRow(g, GameData.itemNames[i], 10, y, i == this.selection);
            g.drawString(String.valueOf(GameData.itemPrices[i]), 120, y, 0);
            g.drawString(new StringBuffer("x").append(((Message) messages.elementAt(i)).count).toString(), 200, y, 0);
        }
        // The ticker shows the description of the item under the cursor.
        RomanceScene.drawTicker(g, (Message) messages.elementAt(this.selection));
    }

    private void paintGirl(Graphics g) {
        drawRow(g, new StringBuffer(GameData.girlNames[girlIndex]).append("  好感").append(favor(girlIndex, false))
                .append("  等级").append(favor(girlIndex, true)).toString(), 4, 4, false);
        String[] options = { "打牌", "送礼", "对话" };
        for (int i = 0; i < options.length; ++i) {
            // The highlighted row is phase, with rows spaced one line plus 8 pixels apart.
            drawRow(g, options[i], 20, 40 + i * (font.getHeight() + 8), i == phase);
        }
        this.romance.drawCardTip(g, girlIndex);
    }

    private void paintGifts(Graphics g) {
        drawRow(g, "选择要送出的礼物", 4, 4, false);
        drawItemList(g, heldItems(true), 30);
    }

    /** Rows of held items with their counts; the picked one's description scrolls below them. */
    private void drawItemList(Graphics g, Vector items, int top) {
        // Brings the cursor back to the top when the list has shrunk, for example after the last
        // of an item was given away.
        if (this.selection >= items.size()) {
            this.selection = 0;
        }
        for (int i = 0; i < items.size(); ++i) {
            Message m = (Message) items.elementAt(i);
            drawRow(g, new StringBuffer(GameData.itemNames[m.item]).append(" x").append(m.count).toString(), 10,
                    top + i * font.getHeight(), i == this.selection);
        }
        if (items.size() > 0) {
            this.romance.drawScrollText(g, (Message) items.elementAt(this.selection));
        }
    }

    private void paintTable(Graphics g) {
        for (int i = 0; i < players.length; ++i) {
            StringBuffer seat = i == 0 ? new StringBuffer("自己") : new StringBuffer("对手").append(i);
            drawRow(g, seat.append(": ").append(players[i].cards.size()).append("张")
                    .append(players[i].active ? "  出牌" : "").toString(), 4, 4 + i * font.getHeight(), false);
        }
        Vector hand = players[0].cards;
        // Spreads the hand across 232 pixels, at most 26 apart. With 17 cards 40 pixels wide, (232
        // - 40) / 16 = 12, so the last card sits at 196 and ends at 236.
        int step = hand.size() > 1 ? Math.min(26, (232 - cardFrame.getWidth()) / (hand.size() - 1)) : 0;
        for (int i = 0; i < hand.size(); ++i) {
            Card card = (Card) hand.elementAt(i);
            // The selected card is drawn 10 pixels higher.
            RomanceScene.drawCard(g, card, 4 + i * step, card.selected ? 272 : 282);
        }
        // The log counts down only while no dialog hides it.
        if (this.logTick > 0 && !this.dialogOn) {
            this.romance.drawLogBox(g);
            if (--this.logTick == 0) {
                this.romance.messageIndex = 1;
            }
        }
        // The item dialog and its notice wait while a table hint is showing.
        if ((showingItemDialog || this.noticeTick > 0) && !this.dialogOn) {
            RomanceScene.drawItemDialog(g, this.itemInUse, ((Message) messages.elementAt(this.itemInUse)).count);
            if (this.noticeTick > 0) {
                --this.noticeTick;
            }
        }
        if (actionBusy) {
            this.romance.drawEffects(g);
        }
    }

    /** Deals the 54 cards round the seats and rolls the hand skills. */
    private void deal() {
        RomanceScene r = this.romance;
        // The seats are built again, so every hand starts with empty card lists and cursors at 0.
        players = seats(mode == 0 ? 3 : 4);
        Vector deck = new Vector();
        // Values 3 to 15 in four suits make 52 cards; 16 and 17 add one each, making 54.
        for (int value = 3; value <= 17; ++value) {
            for (int suit = 0; suit < (value > 15 ? 1 : 4); ++suit) {
                deck.addElement(new Card(value, suit));
            }
        }
        // Random picks handed out in turn from seat 0: 18 each with three seats, and 14, 14, 13,
        // 13 with four.
        for (int i = 0; deck.size() > 0; ++i) {
            Object card = deck.elementAt(randomInt(0, deck.size() - 1));
            deck.removeElement(card);
            players[i % players.length].cards.addElement(card);
        }
        for (int i = 0; i < players.length; ++i) {
            sortCards(players[i].cards);
        }
        // A random seat starts. The highest card of seat 0 is selected to match its cursor, which
        // starts at 0.
        players[randomInt(0, players.length - 1)].active = true;
        ((Card) players[0].cards.elementAt(0)).selected = true;
        r.handPlays = 0;
        r.bigKingPlayed = false;
        r.smallKingPlayed = false;
        r.bombPlayed = false;
        r.sanshunPlayed = false;
        r.skillLog = "触发了技能：";
        r.rollSkills();
        if (r.handPlays != 0) {
            // Shows the skill log for 20 frames only when rollSkills recorded a play.
            this.logTick = 20;
        }
        r.messageIndex = 0;
        // Stage 1 keeps tick from dealing again.
        setStage(1);
    }

    /** Held items in item order; giftsOnly leaves out the table items 2, 4 and 5. */
    private static Vector heldItems(boolean giftsOnly) {
        // A new list on each call, in item order, so a cursor indexes it directly.
        Vector held = new Vector();
        for (int i = 0; i < messages.size(); ++i) {
            Message m = (Message) messages.elementAt(i);
            if (m.count > 0 && !(giftsOnly && (m.item == 2 || m.item == 4 || m.item == 5))) {
                held.addElement(m);
            }
        }
        return held;
    }

    /** A girl's favour points, or with level her favour level; girls 0, 3, 4, 5 are skill types 0, 3, 4, 5. */
    private int favor(int girl, boolean level) {
        RomanceScene r = this.romance;
        // Only girls 0, 3, 4 and 5 reach the girl's place, since FIRE on the map sends 1 to the
        // shop and 2 home.
        if (girl == 0) {
            return level ? r.skillOneLevel : r.skillOnePoints;
        } else if (girl == 3) {
            return level ? r.skillTwoLevel : r.skillTwoPoints;
        } else if (girl == 4) {
            return level ? r.skillThreeLevel : r.skillThreePoints;
        }
        return level ? r.skillFourLevel : r.skillFourPoints;
    }

    private static int step(int index, boolean back, int size) {
        // Wraps both ways: moving back adds size - 1, so index 0 back in size 6 gives 5; an empty
        // list gives 0.
        return size == 0 ? 0 : (index + (back ? size - 1 : 1)) % size;
    }

    protected synchronized void keyPressed(int keyCode) {
        RomanceScene r = this.romance;
        // The soft key -7 is back in every scene.
        if (keyCode == -7) {
            back();
            return;
        }
        if (scene == 13 && keyCode == KEY_NUM5 && this.dialogOn) {
            // Home intros say that key 5 closes them.
            closeDialog();
            return;
        }
        // At the table, keys 1 to 3 open items 2, 4 and 5 before they are read as game actions.
        if (scene == 9 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3) {
            openItem(new int[] { 2, 4, 5 }[keyCode - KEY_NUM1]);
            return;
        }
        // Key 5 is FIRE whatever the device maps it to.
        int action = keyCode == KEY_NUM5 ? FIRE : getGameAction(keyCode);
        boolean upDown = action == UP || action == DOWN;
        if (scene == 11) {
            if (action == LEFT || action == RIGHT) {
                girlIndex = step(girlIndex, action == LEFT, 6);
                // Moving the cursor drops the talk state kept for the last girl.
                r.messageId = 0;
                r.stateLevel = 0;
                // One chance in ten on each move to raise the money bonus.
                if (randomInt(1, 10) == 1) {
                    r.moneyBonusPending = true;
                    // The first pick-up triggers task 1.
                    if (tasks.size() == 1) {
                        currentTask = new Task(1, GameData.taskTitles[1], GameData.taskDescriptions[1]);
                        tasks.addElement(currentTask);
                    }
                }
            } else if (action == FIRE && !isLocked(girlIndex)) {
                if (girlIndex == 0) {
                    r.unlockFlags[0][1] = false;
                }
                phase = 0;
                // phase goes back to 0 so a girl's place opens on its first option.
                scene = girlIndex == 1 ? 14 : girlIndex == 2 ? 13 : 15;
            }
        } else if (scene == 13) {
            if (action == LEFT || action == RIGHT) {
                romanceTab = step(romanceTab, action == LEFT, 4);
                closeDialog();
                this.selection = 0;
                r.scrollOffset = 0;
            } else if (romanceTab == 0 && upDown) {
                // Stepped over the held list's current size, which can change between presses.
                this.selection = step(this.selection, action == UP, heldItems(false).size());
            } else if (romanceTab == 1 && upDown) {
                this.selection = step(this.selection, action == UP, 5);
            } else if (romanceTab == 1 && action == FIRE) {
                r.addSkillChance(this.selection);
            } else if (romanceTab == 3 && action == UP && r.scrollOffset > 0) {
                r.scrollOffset -= font.getHeight();
            } else if (romanceTab == 3 && action == DOWN && r.textBottomY - r.scrollOffset > 296) {
                r.scrollOffset += font.getHeight();
            } else if (romanceTab == 3 && action == FIRE) {
                this.selection = step(this.selection, false, tasks.size());
                r.scrollOffset = 0;
            }
        } else if (scene == 14) {
            if (upDown) {
                this.selection = step(this.selection, action == UP, GameData.itemNames.length);
            } else if (action == FIRE) {
                buy(this.selection);
            }
        } else if (scene == 15) {
            // stateLevel 10 is the gift-mode follow-up line, now seen.
            if (r.stateLevel == 10) {
                giftMode = false;
            }
            if (upDown) {
                phase = step(phase, action == UP, 3);
            } else if (action == FIRE) {
                talkOrPlay();
            }
        } else if (scene == 16) {
            Vector gifts = heldItems(true);
            if (upDown) {
                this.selection = step(this.selection, action == UP, gifts.size());
            } else if (action == FIRE && gifts.size() > 0) {
                give((Message) gifts.elementAt(this.selection));
            }
        } else if (scene == 9 && !actionBusy) {
            Player self = players[0];
            if (showingItemDialog && action == FIRE && !this.dialogOn) {
                // Confirms the item question. Only items 2 and 4 leave the table busy with
                // effects, and messageIndex 3 picks the after-use hint.
                r.actionType = this.itemInUse;
                r.resolveAction(this.itemInUse);
                showingItemDialog = false;
                actionBusy = this.itemInUse == 2 || this.itemInUse == 4;
                r.messageIndex = 3;
            } else if (!showingItemDialog && (action == LEFT || action == RIGHT)) {
                ((Card) self.cards.elementAt(self.cardIndex)).selected = false;
                self.cardIndex = step(self.cardIndex, action == LEFT, self.cards.size());
                ((Card) self.cards.elementAt(self.cardIndex)).selected = true;
            }
        }
    }

    private void back() {
        // Back is ignored while an action is running.
        if (actionBusy) {
            return;
        }
        // At the table, back first closes the item question and only a second press leaves.
        if (scene == 9 && showingItemDialog) {
            showingItemDialog = false;
        } else if (scene == 9) {
            // Leaving the table ends the hand.
            this.romance.roundPlayed = false;
            this.romance.tipPending = false;
            this.romance.dialogBlocked = false;
            scene = 15;
        } else if (scene == 16) {
            scene = 15;
        } else if (scene >= 13) {
            refresh = true;
            scene = 11;
        }
    }

    /** FIRE at a girl's place: phase 0 play cards, 1 give a gift, 2 talk. */
    private void talkOrPlay() {
        RomanceScene r = this.romance;
        if (phase == 0) {
            // Girls 0 and 3 deal three seats, the others four; stage 0 makes the next tick deal.
            mode = girlIndex == 0 || girlIndex == 3 ? 0 : 1;
            setStage(0);
            scene = 9;
        } else if (phase == 1) {
            // After a round or a gift this visit, a tip shows instead; with no gift items held,
            // the girl asks for one.
            if (r.roundPlayed) {
                r.tipPending = true;
            } else if (heldItems(true).size() == 0) {
                r.askedForGift = true;
            } else {
                scene = 16;
            }
        } else if (r.dialogBlocked) {
            // The refusal is picked only once the talk intro has been shown.
            this.dialogOn = !r.talkIntroPending;
        } else {
            // Only one talk effect per visit: dialogBlocked stays set until the player leaves the
            // table.
            r.applyRandomEffect(girlIndex);
            r.showFavor = true;
            r.dialogBlocked = true;
        }
    }

    private void buy(int item) {
        RomanceScene r = this.romance;
        Message m = (Message) messages.elementAt(item);
        // The cap of 9 is checked first, even for a free gift.
        if (m.count >= 9) {
            r.itemLimitReached = true;
        } else if (giftMode && r.unlockFlags[1][2]) {
            ++m.count;
            r.unlockFlags[1][2] = false;
        } else if (money < GameData.itemPrices[item]) {
            r.notEnoughMoney = true;
        } else {
            money -= GameData.itemPrices[item];
            ++m.count;
            r.unlockFlags[1][1] = false;
        }
    }

    private void give(Message gift) {
        RomanceScene r = this.romance;
        // Items 10 and up are the special gifts; without favour level 3 the gift is kept.
        if (gift.item >= 10) {
            // Special gifts need favour level 3 and give a skill point.
            if (favor(girlIndex, true) < 3) {
                r.showNoGiftHint = true;
            } else {
                --gift.count;
                ++r.skillPoints;
            }
            return;
        }
        --gift.count;
        r.gainSkill(girlIndex, gift.item);
        r.giftFavorGain = GameData.skillGains[gift.item];
        r.showGiftFavor = true;
        // roundPlayed makes a second gift on this visit show the tip instead.
        r.roundPlayed = true;
        // A level-up adds skill 10 after the gift's own skill.
        if (r.canLevelUp(girlIndex)) {
            r.gainSkill(girlIndex, 10);
        }
    }

    /** Keys 1, 2, 3 at the table: the use question for a held item, else a notice for a moment. */
    private void openItem(int item) {
        if (actionBusy) {
            return;
        }
        this.itemInUse = item;
        // Item 4 cannot be used while seat 0 has the turn.
        showingItemDialog = ((Message) messages.elementAt(item)).count > 0 && !(item == 4 && players[0].active);
        if (showingItemDialog) {
            this.romance.messageIndex = 2;
        } else {
            // An item not held, or not usable now, shows the dialog as a notice for 15 frames.
            this.noticeTick = 15;
        }
    }
}
