/*
 * Runs the in-game screen: a thread repaints every frameDelay milliseconds, and each paint in
 * state 0 first calls update to page dialogue, tutorial and boss text and to repeat held keys,
 * then draws the scene, HUD, letterbox bars, menu panels and fade wipes. keyPressed routes input
 * by priority: the ending screen, then the overlay dialog, then the menu page (chosen by screen
 * and by the action byte that MenuPanel reports through onEvent), then tutorial or field keys. A
 * paid offer records pendingAction and starts SmsSender on its own thread; state 1 blocks input
 * while it runs, setSmsResult moves to state 2, and the next paint applies or skips the reward and
 * returns to state 0. The load and release methods cut sub-images from packed resources using
 * region arrays read from clip.bin and the other .bin tables, so loadClipData must run before the
 * loaders that read its regions. Many fields are static and are shared with GameProgress, Assets
 * and Game.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable, GameConstants, StateListener {
    /**
     * Sender run on a fresh thread by startEngine; this canvas is registered as its listener again
     * before each start.
     */
    private SmsSender engine = null;
    /**
     * 0 for normal play, 1 while a message send runs (keyPressed ignores keys and paint draws only
     * the sending notice), 2 once setSmsResult has reported, until the next paint settles
     * pendingAction and sets it back to 0.
     */
    private int state = 0;
    /**
     * Outcome of the latest send, cleared by startEngine and read only by paint in state 2 to
     * decide whether the pending offer's reward is granted.
     */
    private boolean smsSuccess;

    /**
     * Current chapter and sub-stage, shared statically with the loaders and GameProgress. subStage
     * 0 is the scene driven by updateShip, with NPC talk and the plane.bin tables; nonzero values
     * are level stages, and chapter 1 with subStage 1 is the tutorial stage.
     */
    public static int chapter = 1;
    public static int subStage = 0;

    /**
     * Scene state for the current play; released and set to null by returnToTitle, so no method
     * here may run after that.
     */
    protected GameProgress player;
    protected MenuPanel menu;
    /**
     * menu holds the page opened by showDialog; dialog is the overlay opened by showAltDialog,
     * drawn above menu and given every key while it is visible.
     */
    protected MenuPanel dialog;

    private Thread thread;
    /**
     * Loop flag for run; stopLoop clears it and the loop exits after its current frame.
     */
    private boolean running = false;
    /**
     * Set by update while any page is open and by hideNotify; it stops the HUD sparkle animation
     * from advancing.
     */
    public static boolean paused = false;
    /**
     * Target frame period for run in milliseconds; 44 ms gives roughly 22 frames per second.
     */
    public static int frameDelay = 44;
    /**
     * Key code of the latest press or repeat, set to 0 by keyReleased. update and handleMove read
     * it to repeat movement, attacks and upgrade spending while keyHeld is true.
     */
    public static int lastKey;

    /**
     * NPC whose lines update is paging, using the npcType numbers 1 to 6 seen in keyPressed; the
     * upgrade entry of the feature menu sets it to 0 so no paging runs.
     */
    public static byte talkingNpc;
    /**
     * Byte that the panels report through onEvent. Values from 2 index the rows of the open page,
     * as the many action - 2 lookups show, while 100, 101 and 103 are the other outcomes the
     * handlers test; handlers reset it to 0 once it is used.
     */
    public static byte action;
    /**
     * Chooses the menu handler in keyPressed: 10 system menu, 11 feature menu, 12 shop, 13 and 16
     * the pages around a failed stage, 14 after a paid revive, 15 upgrade, 17 stage list, 18 help
     * pages, 19 items, 20 gems, 21 forge, 22 synthesis, 23 extra stages, and 0 when no page is
     * active.
     */
    public static byte screen;
    /**
     * Which paid offer the overlay is confirming: 2 to 6 the shop rows, 7 to 10 the level cap
     * extension for slot pendingAction - 7, 11 to 14 the cap removal for slot pendingAction - 11,
     * 15 opening all stages, 16 the revive. It is read by the dialog branch of keyPressed and by
     * paint in state 2.
     */
    private static byte pendingAction;
    /**
     * Set while a press should keep acting every frame; update repeats movement, attacks or
     * upgrade spending until keyReleased, or a completed level in tryUpgrade, clears it.
     */
    public static boolean keyHeld;
    /**
     * Line cursor shared by every paged text: NPC talk, boss lines, defeat lines and tutorial
     * lessons. Each pager resets it to 0 when its table ends, so only one pager may be active at a
     * time.
     */
    public static byte textIndex = 0;
    /**
     * textActive pages bossLines and textQueued pages bossDefeatLines; both advance one line per
     * action 100 in update.
     */
    public static boolean textActive;
    public static boolean textQueued;
    /**
     * Toggled by update every 150 ms; drives the low hp, full rage and notice flashes in drawHud.
     */
    public static boolean blink;
    /**
     * Time of the last blink toggle.
     */
    public static long blinkTime;

    /**
     * While true, update does nothing after the blink toggle, paint draws drawEnding once
     * endingStart is set, and keyPressed handles only key -7.
     */
    private boolean ending;
    private Image endingBackground;
    /**
     * Set when the ending starts; drawEnding switches to its second row 6000 ms later, and 0 keeps
     * paint from drawing the ending before its data is loaded.
     */
    private long endingStart;
    /**
     * Rows of ending text from gameover.bin; row 0 is shown first and row 1 after 6000 ms.
     */
    private String[][] endingText;
    /**
     * Per-portrait x and y for the ending, indexed like Game.portraits; drawEnding adds 8 to each
     * y.
     */
    private int[][] endingPos;

    /**
     * While set, paint moves the banner up one pixel per frame from bossY and clears it 5500 ms
     * after bossArrivalTime.
     */
    public static boolean bossArrival;
    public static int bossY;
    public static long bossArrivalTime = 0;
    /**
     * Colour used to clear the screen when player.fillBackground is set.
     */
    public static int bgColor;
    /**
     * Experience moved per tryUpgrade call. keyReleased resets it to 1 and each held frame on the
     * upgrade page grows it to c + c/2 + 1, giving 1, 2, 4, 7, 11, 17, 26; tryUpgrade clamps it to
     * what is available and needed.
     */
    private int chargeAmount;
    /**
     * Set when a key is handled on a menu page; update repeats upgrade spending only while it is
     * set, and tryUpgrade clears it when a level completes so the repeat stops there.
     */
    private boolean menuOpen;

    /**
     * Per-NPC talk read from plane.bin, indexed [chapter][line]; loaded for subStage 0 only and
     * null elsewhere, so NPC paging must not run in a stage.
     */
    private static String[][] guideTalk;
    private static String[][] synthTalk;
    private static String[][] extraTalk;
    private static String[][] gemTalk;
    private static String[][] stageTalk;
    private static String[][] forgeTalk;
    /**
     * Boss intro lines from boss.bin, [chapter][line], loaded only on a boss sub-stage by
     * loadBossText.
     */
    private static String[][] bossLines;
    /**
     * Lines paged after the boss is beaten; after the last line of chapter 5 the ending starts.
     */
    private static String[][] bossDefeatLines;

    /**
     * HUD icons and digit strips cut from ui.bin block 15 by loadHudImages.
     */
    public static Image hudIconA;
    public static Image hudIconB;
    public static Image hudIconC;
    public static Image[] buttonFrames;
    public static Image[] digitImages;
    public static Image[] numberImages;
    public static Image[] statImages;
    /**
     * Images cut from ui.bin block 13 by loadStatImages.
     */
    public static Image titleImage;
    public static Image subtitleImage;
    public static Image menuImage;
    /**
     * One tile per gem slot, sized by Assets.ownedGems.length.
     */
    public static Image[] bgTiles;

    /**
     * Ten frames cut by loadBattleImages on subStage 0, the first half along regionA and the
     * second half along regionB.
     */
    public static Image[] battleFrames;
    /**
     * Strip regions read from clip.bin; index 0 is advanced by the width at index 2 while cutting
     * and restored from index 4 afterwards, so the strip can be cut again.
     */
    private int[] regionA;
    private int[] regionB;
    /**
     * Digit and gauge images cut from ui.bin block 16 by loadPanelImages.
     */
    public static Image[] digitFrames;
    public static Image gaugeBack;
    private static Image gaugeFill;
    public static Image gaugeFrame;
    public static Image gaugeCap;
    private static Image noticeImage;
    /**
     * Portrait sheet held only while portraits are being cut; set to null once loadMonsterImages
     * finishes.
     */
    private Image tempImage;
    /**
     * Twelve slots created by initObjects and filled by loadMonsterImages according to the scene.
     */
    public static Image[] monsterSprites;
    /**
     * Panel images cut from ui.bin block 7 by loadMonsterImages.
     */
    public static Image panelLeft;
    public static Image panelRight;
    /**
     * Six icons cut down a column on subStage 0, null in stages.
     */
    public static Image[] pressedIcons;
    /**
     * Two-frame cursor, arrow and selection animations, kept only on subStage 0 and in the
     * tutorial stage.
     */
    public static Image[] cursorFrames;
    public static Image[] cursorFramesAlt;
    public static Image[] arrowFrames;
    public static Image[] arrowFramesAlt;
    public static Image[] selectFrames;
    /**
     * load.bin sheet held only while loadPageImages cuts its frames.
     */
    private Image loadImage;
    /**
     * HUD bar and panel images from ui.bin block 12, drawn by drawHud at the positions in their
     * regions.
     */
    private Image hudBarLeft;
    private Image hudBarRight;
    private Image hudBarEnd;
    private Image hudPanel;
    private Image hudPanelAlt;
    /**
     * Five HUD animation frames and their alternates; drawHud shows the alternates for one frame
     * every animDelay ms.
     */
    private Image[] animFrames;
    private Image[] animFramesAlt;
    /**
     * Boss bar images, loaded only when textActive is set.
     */
    private Image bossEffect;
    private Image bossEffectAlt;
    /**
     * Banner parts for the arrival banner; paint sets them to null once the banner has finished.
     */
    private Image bannerA;
    private Image bannerB;
    private Image bannerC;
    private Image bannerD;
    private Image bannerE;
    private Image[] arrowIcons;
    private Image[] gameIcons;
    /**
     * Frame index of the effect drawn over the hp item slot; item use sets it to 32, it advances
     * every 300 ms while not paused and stops drawing at 37, about 1.5 s later. sparkleFrameB does
     * the same for the second slot.
     */
    protected byte sparkleFrameA;
    protected byte sparkleFrameB;
    private long sparkleTimeA;
    private long sparkleTimeB;
    /**
     * Left x of the hp item slot; it moves to 130 when the count passes 99 so a third digit fits
     * and back to 138 once the count drops below 100. mpBarX does the same between 193 and 185.
     */
    public static int hpBarX = 138;
    public static int mpBarX = 193;
    /**
     * Number of HUD animation frames drawn; at 5 the notice image also blinks.
     */
    public static int animCount;
    /**
     * Period in milliseconds between the alternate HUD frames.
     */
    public static int animDelay = 1000;
    private long animTime;
    /**
     * Height of each letterbox bar; drawLetterbox grows it toward 32 during cutscenes and shrinks
     * it to 0 otherwise.
     */
    protected int fadeHeight;
    /**
     * Progress of the diagonal wipe. setTransition starts it at 1 or 49, drawTransition moves it
     * by 4 per frame, and update ends a fade-out above 49 and a fade-in below 1.
     */
    private byte fadeLevel;
    /**
     * Set while the tutorial battle runs; lesson 3's last line clears it.
     */
    public static boolean inBattle;
    /**
     * Attacks made during the first lesson; the third one completes it.
     */
    protected byte tutorialStep;
    /**
     * Lesson pages from teach.bin, [lesson][line]; lesson 4 supplies a single closing page. Null
     * outside the tutorial stage.
     */
    private String[][] tutorialText;

    /**
     * Both outcomes move to state 2; the next paint draws the result notice and grants or skips
     * the reward for pendingAction according to smsSuccess.
     */
    public final void setSmsResult(boolean success) {
        if (success) {
            state = 2;
            smsSuccess = true;
        } else {
            state = 2;
            smsSuccess = false;
        }
    }

    /**
     * Clears the previous result, registers this canvas and enters state 1 before the thread
     * starts, so neither keys nor frame logic run until a result arrives.
     */
    private void startEngine() {
        smsSuccess = false;
        engine.setListener(this);
        state = 1;
        new Thread(engine).start();
    }

    /**
     * Takes the whole screen and creates the sender; the game objects come later from initObjects.
     */
    public GameCanvas2() {
        super.setFullScreenMode(true);
        engine = new SmsSender();
    }

    /**
     * Creates the five tutorial flags, the twelve sprite slots, both panels and the GameProgress.
     * It must run before startLoop, because every paint dereferences player, menu and dialog.
     */
    protected final void initObjects() {
        Assets.tutorialFlags = new byte[5];
        monsterSprites = new Image[12];
        menu = new MenuPanel();
        dialog = new MenuPanel();
        player = new GameProgress();
    }

    /**
     * A new thread runs run until stopLoop clears running.
     */
    protected final void startLoop() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The thread is not interrupted; it leaves the loop after the frame it is in.
     */
    protected final void stopLoop() {
        running = false;
        thread = null;
    }

    /**
     * On return to view, music restarts when sound is on. During plain field play (screen 0, no
     * cutscene, not in battle) the system menu is opened so play stays halted until the player
     * leaves it; while the arrival banner runs, paused is simply cleared.
     */
    protected final void showNotify() {
        if (Game.soundOn) {
            SoundPlayer.startPlayer(Game.bgm);
        }
        if (!bossArrival) {
            if (screen == 0 && !player.cutscene && !inBattle) {
                menu.select((byte) 2);
                showSystemMenu();
                return;
            }
        } else if (paused) {
            paused = false;
            return;
        }
    }

    /**
     * Marks play paused. Music stops only if something other than Game.instance is current, so it
     * keeps playing while that displayable is shown.
     */
    protected final void hideNotify() {
        paused = true;
        if (DragonCraft.display != null && Game.soundOn && DragonCraft.display.getCurrent() != Game.instance) {
            SoundPlayer.stopPlayer(Game.bgm);
        }
    }

    /**
     * Lets outside code replay the return-to-view handling of showNotify.
     */
    public final void resume() {
        showNotify();
    }

    /**
     * Lets outside code replay the hide handling of hideNotify.
     */
    public final void pause() {
        hideNotify();
    }

    /**
     * Progress is saved only from subStage 0, settings always. The loop is stopped and player
     * released before the title state is rebuilt; with sound on the title music is loaded into
     * Game.bgm and titleState becomes 2, otherwise 3, and finally Game.instance is made current.
     */
    private void returnToTitle() {
        if (subStage == 0) {
            DragonCraft.saveProgress();
        }
        DragonCraft.saveSettings();
        stopLoop();
        SoundPlayer.stopPlayer(Game.bgm);
        player.release();
        player = null;
        Game.gameCanvas = null;
        Game.titleMenu = new MenuPanel();
        Game.instance.lastTick = 0L;
        Game.instance.resetTitle();
        Game.instance.loadTitleImages();
        Game.instance.loadTitleMenu();
        if (Game.soundOn) {
            Game.instance.titleState = 2;
            SoundPlayer.startPlayer(Game.bgm = Game.sounds.load("/mid/title.mid"));
        } else {
            Game.instance.titleState = 3;
        }
        Game.instance.begin();
        System.gc();
        DragonCraft.display.setCurrent(Game.instance);
    }

    /**
     * Each frame requests a repaint, whose paint calls update and draws, then sleeps the rest of
     * frameDelay.
     */
    public final void run() {
        if (paused) {
            try {
                wait();
            } catch (Exception exception) {}
        }
        while (running) {
            long currentTimeMillis = System.currentTimeMillis();
            super.repaint();
            long elapsed;
            // With frameDelay 44 and 6 ms spent the loop sleeps 38 ms; at 44 ms or more it
            // continues at once.
            if ((elapsed = System.currentTimeMillis() - currentTimeMillis) - frameDelay < 0L) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Input is handled in fixed priority: nothing while a send runs, then the ending, the overlay
     * dialog, the menu page, the tutorial battle and finally field keys; each branch returns so
     * one key acts at one level only.
     */
    protected final void keyPressed(int keyCode) {
        if (state != 0) {
            return;
        }
        // Only key -7 leaves the ending: it banks the stage experience, may unlock a stage, saves
        // and returns to the title.
        if (ending) {
            if (keyCode - -7 == 0) {
                GameCanvas2 self = this;
                // Double experience doubles stageExp by a one-bit left shift before it is added.
                if (Assets.doubleExp) {
                    self.player.stageExp = self.player.stageExp << 1;
                }
                GameProgress.experience += self.player.stageExp;
                // A stage is unlocked only when unlockedStage sits at the end of the last opened
                // chapter: with openedChapters 2 and unlockedStage 10, 10 / 5 is 2 and 10 % 5 is
                // 0, so it becomes 11. The total is then capped at 25.
                if (Game.openedChapters == GameProgress.unlockedStage / 5 && GameProgress.unlockedStage % 5 == 0) {
                    GameProgress.unlockedStage++;
                }
                if (GameProgress.unlockedStage - 25 > 0) {
                    GameProgress.unlockedStage = 25;
                }
                DragonCraft.saveProgress();
                DragonCraft.saveSettings();
                ending = false;
                // The ending data is dropped before leaving, and ending is already false, so
                // update and paint stop touching it.
                self.endingBackground = null;
                self.endingStart = 0L;
                self.endingText = null;
                self.endingPos = null;
                self.returnToTitle();
            }
            return;
        }
        // The overlay gets every key while visible. After handleKey, the reported action decides
        // whether the pending offer is sent: action 100 for offers 2 to 6 and 15, action 103 for
        // offers 7 to 14.
        if (dialog.isVisible()) {
            action = 0;
            dialog.handleKey(keyCode);
            GameCanvas2 self = this;
            switch (pendingAction) {
                case 2:
                    if (action - 100 == 0) {
                        // Offers 2 to 4 and 15 send only when dialog.kind is not 4, the kind this
                        // class passes for notices with empty labels.
                        if (self.dialog.kind != 4) {
                            self.startEngine();
                            return;
                        }
                    }
                    break;
                case 3:
                    if (action - 100 == 0) {
                        if (self.dialog.kind != 4) {
                            self.startEngine();
                            return;
                        }
                    }
                    break;
                case 4:
                    if (action - 100 == 0) {
                        if (self.dialog.kind != 4) {
                            self.startEngine();
                            return;
                        }
                    }
                    break;
                case 5:
                    // Offers 5 and 6 also refuse to send once doubleExp or fullVersion is already
                    // set.
                    if (action - 100 == 0 && !Assets.doubleExp) {
                        self.startEngine();
                        return;
                    }
                    break;
                case 6:
                    if (action - 100 == 0 && !Assets.fullVersion) {
                        self.startEngine();
                        return;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Cap extension and removal offers send on action 103.
                    if (action - 103 == 0) {
                        self.startEngine();
                        return;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    if (action - 103 == 0) {
                        self.startEngine();
                    }
                    break;
                case 15:
                    if (action - 100 == 0) {
                        if (self.dialog.kind != 4) {
                            self.startEngine();
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Menu keys clear action and pendingAction before handleKey, so both hold only what this
        // key produced; the page handler is then chosen by screen.
        if (menu.isVisible()) {
            lastKey = keyCode;
            action = 0;
            pendingAction = 0;
            menu.handleKey(keyCode);
            menuOpen = true;
            GameCanvas2 self = this;
            switch (screen) {
                case 10:
                    switch (action) {
                        // Rebuilds the system menu beneath, then overlays either the full version
                        // offer (pendingAction 6, text chosen by offerSteps[4]) or a notice when
                        // fullVersion is already set.
                        case 2:
                            self.showSystemMenu();
                            if (!Assets.fullVersion) {
                                pendingAction = 6;
                                char[] text = new StringBuffer(String.valueOf(Assets.smsOffers[4])).append(
                                        Assets.smsPrompts[Assets.offerSteps[4]]).toString().toCharArray();
                                self.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                                return;
                            }
                            {
                                char[] text = "\u6b64\u529f\u80fd\u5df2\u5f00\u542f\uff0c\u65e0\u9700\u518d\u6b21\u4ed8\u8d39".toCharArray();
                                self.showAltDialog(text, "", "", (byte) 4, 0);
                                return;
                            }
                        // Same pattern for double experience: pendingAction 5 and offerSteps[3],
                        // or a notice when doubleExp is set.
                        case 3:
                            self.showSystemMenu();
                            if (!Assets.doubleExp) {
                                pendingAction = 5;
                                char[] text = new StringBuffer(String.valueOf(Assets.smsOffers[3])).append(
                                        Assets.smsPrompts[Assets.offerSteps[3]]).toString().toCharArray();
                                self.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                                return;
                            }
                            {
                                char[] text = "\u6b64\u529f\u80fd\u5df2\u5f00\u542f\uff0c\u65e0\u9700\u518d\u6b21\u4ed8\u8d39".toCharArray();
                                self.showAltDialog(text, "", "", (byte) 4, 0);
                                return;
                            }
                        case 4:
                            // Restarts music through playMusicIfOn when it is not already playing.
                            self.playMusicIfOn();
                            return;
                        case 5:
                            // Saves and leaves for the title; this canvas is not used afterwards.
                            self.returnToTitle();
                            return;
                        case 6:
                            // Flips the sound setting: turning on prepares and starts bgm, turning
                            // off stops it, and the menu is rebuilt so its sound line matches the
                            // new setting.
                            if (Game.soundOn = !Game.soundOn) {
                                self.player.prepareMusic();
                                SoundPlayer.startPlayer(Game.bgm);
                            } else {
                                SoundPlayer.stopPlayer(Game.bgm);
                            }
                            self.showSystemMenu();
                            return;
                        case 7:
                            // Help text is assembled from helpTexts 0, 1, 2 and 4 after
                            // Game.instance.prepareHelp has run, over a freshly rebuilt system
                            // menu.
                            self.showSystemMenu();
                            Game.instance.prepareHelp();
                            char[] text = new StringBuffer(String.valueOf(Assets.helpTexts[0])).append(
                                    Assets.helpTexts[1]).append(Assets.helpTexts[2]).append(Assets.helpTexts[4])
                                    .toString().toCharArray();
                            self.showAltDialog(text, "", "\u8fd4\u56de", (byte) 2, 0);
                            return;
                        case 8:
                            GameCanvas.instance.exit();
                            return;
                        default:
                            return;
                    }
                case 11:
                    // Rows 2 to 5 only move the highlight and redraw the page with
                    // featureTexts[action - 2]; action 100 opens the highlighted feature.
                    if (action - 2 >= 0 && action - 5 <= 0) {
                        char[] text = new StringBuffer(
                                "\u529f\u80fd\u83dc\u5355\n\n\u5347\u7ea7\n\u7bb1\u795e\n\u9053\u5177\n\u77ed\u4fe1\u5546\u57ce\n\n")
                                .append(Assets.featureTexts[action - 2]).toString().toCharArray();
                        self.showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 4);
                        return;
                    } else if (action - 100 == 0) {
                        switch (self.menu.getSelection()) {
                            case 2:
                                // The upgrade page opens on slot 0's preview, with talkingNpc
                                // cleared so update pages no NPC text.
                                talkingNpc = 0;
                                Assets.upgradeInfo = new StringBuffer("\u5f53\u524d").append(Assets.levels[0]).append(
                                        "\u7ea7\u751f\u547d").append(Assets.statValues[0]).append("\n")
                                        .append("\u4e0b\u4e00\u7ea7\u751f\u547d").append(
                                                Assets.statValues[0] + Assets.levelGains[0]).toString();
                                self.menuOpen = false;
                                screen = 15;
                                self.showUpgradeMenu();
                                return;
                            case 3:
                                screen = 20;
                                // The gem page highlights the equipped gem when its index is
                                // within ownedGems, otherwise row 2.
                                if (Assets.equippedGem - Assets.ownedGems.length < 0) {
                                    self.menu.select((byte) (Assets.equippedGem + 2));
                                    char[] text = new StringBuffer(String.valueOf(Assets.gemHeader())).append("\n\n\n")
                                            .append(Assets.gemTexts[Assets.equippedGem]).toString().toCharArray();
                                    self.showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                                    return;
                                } else {
                                    self.menu.select((byte) 2);
                                    char[] text = new StringBuffer(String.valueOf(Assets.gemHeader())).append("\n\n\n")
                                            .append(Assets.gemTexts[0]).toString().toCharArray();
                                    self.showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                                    return;
                                }
                            case 4: {
                                screen = 19;
                                self.menu.select((byte) 2);
                                char[] text = new StringBuffer(String.valueOf(Assets.itemHeader())).append("\n")
                                        .append(Assets.itemTexts[0]).toString().toCharArray();
                                self.showDialog(text, "\u4f7f\u7528", "\u8fd4\u56de", (byte) 3, 7);
                                return;
                            }
                            case 5: {
                                screen = 12;
                                self.menu.select((byte) 2);
                                char[] text = new StringBuffer(
                                        "\u77ed\u4fe1\u5546\u57ce\n\n\u6d69\u5929\u77f3\u5927\u5b9d\u7bb1\n\u73cd\u7a00\u5b9d\u73e0\u7bb1\n\u6700\u7231\u9e21\u7fc5\u8180\n\u53cc\u500d\u7ecf\u9a8c\n\u6b63\u7248\u6fc0\u6d3b\n\n")
                                        .append(Assets.shopTexts[0]).toString().toCharArray();
                                self.showDialog(text, "\u67e5\u770b\u8be6\u60c5", "\u8fd4\u56de",
                                        (byte) 3, 5);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    break;
                case 12:
                    // Rows 2 to 6 map to shopTexts[action - 2]; on action 100 the same row index
                    // picks the offer text and its step counter.
                    if (action - 2 >= 0 && action - 6 <= 0) {
                        char[] text = new StringBuffer(
                                "\u77ed\u4fe1\u5546\u57ce\n\n\u6d69\u5929\u77f3\u5927\u5b9d\u7bb1\n\u73cd\u7a00\u5b9d\u73e0\u7bb1\n\u6700\u7231\u9e21\u7fc5\u8180\n\u53cc\u500d\u7ecf\u9a8c\n\u6b63\u7248\u6fc0\u6d3b\n\n")
                                .append(Assets.shopTexts[action - 2]).toString().toCharArray();
                        self.showDialog(text, "\u67e5\u770b\u8be6\u60c5", "\u8fd4\u56de", (byte) 3, 5);
                        return;
                    } else if (action - 100 == 0) {
                        char[] text = new StringBuffer(
                                "\u77ed\u4fe1\u5546\u57ce\n\n\u6d69\u5929\u77f3\u5927\u5b9d\u7bb1\n\u73cd\u7a00\u5b9d\u73e0\u7bb1\n\u6700\u7231\u9e21\u7fc5\u8180\n\u53cc\u500d\u7ecf\u9a8c\n\u6b63\u7248\u6fc0\u6d3b\n\n")
                                .append(Assets.shopTexts[self.menu.getSelection() - 2]).toString().toCharArray();
                        self.showDialog(text, "\u67e5\u770b\u8be6\u60c5", "\u8fd4\u56de", (byte) 3, 5);
                        // Row 6 with fullVersion or row 5 with doubleExp only gets a notice.
                        // Otherwise the offer text is picked by offerSteps for that row, which
                        // counts how many confirmations have already gone through.
                        if (self.menu.getSelection() - 6 == 0 && Assets.fullVersion || self.menu.getSelection() - 5 == 0
                                && Assets.doubleExp) {
                            char[] text1 = "\u6b64\u529f\u80fd\u5df2\u5f00\u542f\uff0c\u65e0\u9700\u518d\u6b21\u4ed8\u8d39".toCharArray();
                            self.showAltDialog(text1, "", "", (byte) 4, 0);
                            return;
                        } else if (!self.dialog.isVisible()) {
                            // The offer replaces nothing already overlaid; pendingAction takes the
                            // row number 2 to 6 used by the dialog branch and by paint.
                            pendingAction = self.menu.getSelection();
                            char[] text1 = new StringBuffer(String.valueOf(Assets.smsOffers[self.menu.getSelection() - 2]))
                                    .append(Assets.smsPrompts[Assets.offerSteps[self.menu.getSelection() - 2]]).toString()
                                    .toCharArray();
                            self.showAltDialog(text1, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0,
                                    0);
                            return;
                        }
                    }
                    break;
                case 13:
                    // Action 100 sends the revive offer at once with pendingAction 16; action 101
                    // saves settings and moves to the retry page, screen 16.
                    if (action - 100 == 0) {
                        pendingAction = 16;
                        self.startEngine();
                        return;
                    } else if (action - 101 == 0) {
                        DragonCraft.saveSettings();
                        screen = 16;
                        char[] text = "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7\uff01".toCharArray();
                        self.showDialog(text, "\u518d\u6218\u672c\u5173", "\u56de\u98de\u7a7a\u8247", (byte) 0,
                                0);
                        return;
                    }
                    break;
                case 14:
                    // Shown after a paid revive. Confirming returns to play with invincible set,
                    // invincibleUntil at the current time, and the hero's run and climb speeds set
                    // to 9 and 6.
                    if (action - 100 == 0) {
                        screen = 0;
                        action = 0;
                        self.player.invincible = true;
                        self.player.invincibleUntil = System.currentTimeMillis();
                        self.player.hero.runSpeed = 9;
                        self.player.hero.climbSpeed = 6;
                        return;
                    }
                    break;
                case 15:
                    // Rows 2 to 4 preview the next level of slots 0 to 2, and row 5 the next level
                    // of slot 3 shown with a percent sign; each preview goes into upgradeInfo and
                    // the page is rebuilt from it.
                    switch (action) {
                        case 2:
                        case 3:
                        case 4:
                            Assets.upgradeInfo = new StringBuffer("\u5f53\u524d").append(Assets.levels[action - 2]).append(
                                    "\u7ea7").append(Assets.statNames[action - 2]).append(
                                    Assets.statValues[action - 2]).append("\n").append("\u4e0b\u4e00\u7ea7")
                                    .append(Assets.statNames[action - 2]).append(
                                            Assets.statValues[action - 2] + Assets.levelGains[action - 2])
                                    .append("\n").toString();
                            self.showUpgradeMenu();
                            return;
                        case 5:
                            Assets.upgradeInfo = new StringBuffer("\u5f53\u524d").append(Assets.levels[3]).append(
                                    "\u7ea7\u66b4\u51fb").append(Assets.statValues[3]).append("%").append(
                                    "\n").append("\u4e0b\u4e00\u7ea7\u66b4\u51fb").append(
                                    Assets.statValues[3] + Assets.levelGains[3]).append("%").append("\n")
                                    .toString();
                            self.showUpgradeMenu();
                            return;
                        case 103:
                            // Action 103 spends experience on the highlighted slot through
                            // tryUpgrade, then refreshes that slot's line and its preview.
                            switch (self.menu.getSelection()) {
                                case 5:
                                    // Slot 3 stops at 99; from there only a notice is shown, over
                                    // the rebuilt page.
                                    if (Assets.statValues[3] - 99 < 0) {
                                        self.tryUpgrade(3);
                                        Assets.upgradeLines[3] = new StringBuffer(String.valueOf(Assets.statNames[3]))
                                                .append("\n\n").toString();
                                        Assets.upgradeInfo = new StringBuffer("\u5f53\u524d")
                                                .append(Assets.levels[3]).append("\u7ea7\u66b4\u51fb")
                                                .append(Assets.statValues[3]).append("%").append("\n")
                                                .append("\u4e0b\u4e00\u7ea7\u66b4\u51fb").append(
                                                        Assets.statValues[3] + Assets.levelGains[3]).append("%")
                                                .toString();
                                        self.showUpgradeMenu();
                                        return;
                                    } else {
                                        self.showUpgradeMenu();
                                        char[] text = "\u66b4\u51fb\u7387\u5df2\u8fbe\u4e0a\u9650\n\u65e0\u6cd5\u518d\u8fdb\u884c\u5347\u7ea7"
                                                .toCharArray();
                                        self.showAltDialog(text, "", "", (byte) 4, 0);
                                        return;
                                    }
                                case 2:
                                case 3:
                                case 4:
                                    int slot = self.menu.getSelection() - 2;
                                    self.tryUpgrade(slot);
                                    Assets.upgradeLines[slot] = new StringBuffer(String.valueOf(Assets.statNames[slot])).append(
                                            "\n").toString();
                                    Assets.upgradeInfo = new StringBuffer("\u5f53\u524d").append(Assets.levels[slot])
                                            .append("\u7ea7").append(Assets.statNames[slot]).append(
                                                    Assets.statValues[slot]).append("\n")
                                            .append("\u4e0b\u4e00\u7ea7").append(Assets.statNames[slot])
                                            .append(Assets.statValues[slot] + Assets.levelGains[slot]).toString();
                                    self.showUpgradeMenu();
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                case 16:
                    // Action 100 restarts the stage with hp at statValues[0] and rage 250. Action
                    // 101 reloads the saved game when that record exists, returns chapter 6 to
                    // player.lastChapter, sets subStage 0 and starts a fade-out with music
                    // stopped.
                    if (action - 100 == 0) {
                        LoadingScreen.ready = false;
                        screen = 0;
                        action = 0;
                        GameProgress.hp = Assets.statValues[0];
                        GameProgress.rage = 250;
                        self.player.hero.facingLeft = false;
                        self.player.hero.state = 0;
                        self.player.restartStage();
                        return;
                    } else if (action - 101 == 0) {
                        LoadingScreen.ready = false;
                        RecordStorage records;
                        if ((records = new RecordStorage()).hasRecords("dcRms_sms_sms_1"))
                            records.loadGame();
                        if (chapter - 6 == 0) {
                            chapter = self.player.lastChapter;
                        }
                        subStage = 0;
                        self.player.fadingOut = true;
                        SoundPlayer.stopPlayer(Game.bgm);
                        Game.gameCanvas.setTransition(false);
                        return;
                    }
                    break;
                case 18:
                    // The intro stays as the page while the overlay shows planeEntries[action - 2]
                    // joined with helpTexts[action - 1]; the highlight is moved to the chosen row.
                    if (action - 2 >= 0 && action - 6 <= 0) {
                        Game.instance.prepareHelp();
                        char[] text = Assets.planeIntro.toCharArray();
                        self.showDialog(text, "\u67e5\u770b", "\u8fd4\u56de", (byte) 3, 5);
                        self.menu.select(action);
                        char[] text1 = new StringBuffer(String.valueOf(Assets.planeEntries[action - 2]))
                                .append(Assets.helpTexts[action - 1]).toString().toCharArray();
                        self.showAltDialog(text1, "", "", (byte) 4, 0);
                        return;
                    }
                    break;
                case 19:
                    // Rows 2 to 8 only redraw. Action 100 first uses the highlighted entry and
                    // shows the outcome in the overlay, then both paths redraw the page for the
                    // highlighted row.
                    if (action - 2 >= 0 && action - 8 <= 0 || action - 100 == 0) {
                        if (action - 100 == 0) {
                            StringBuffer buffer = new StringBuffer();
                            switch (self.menu.getSelection() - 2) {
                                case 0:
                                    // Items 0 and 1 cannot be used on subStage 0, and item 1 also
                                    // not while already invincible; a missing item shows the
                                    // shortage text instead.
                                    if (subStage != 0) {
                                        if (Assets.itemCounts[0] > 0) {
                                            self.useHealingItem();
                                            buffer
                                                    .append(new StringBuffer("\u98df\u7528").append(
                                                            Assets.itemNames[0]).append("1\u4e2a\n\u751f\u547d\u6062\u590d25%")
                                                            .toString());
                                        } else {
                                            buffer.append(Assets.itemShortage((byte) 0));
                                        }
                                    } else {
                                        buffer
                                                .append(new StringBuffer("\u98de\u7a7a\u8247\u4e0a\u65e0\u6cd5\u98df\u7528")
                                                        .append(Assets.itemNames[0]).toString());
                                    }
                                    break;
                                case 1:
                                    if (subStage != 0) {
                                        if (!self.player.invincible) {
                                            if (Assets.itemCounts[1] > 0) {
                                                self.useBuffItem();
                                                buffer
                                                        .append(new StringBuffer("\u4f7f\u7528").append(
                                                                Assets.itemNames[1]).append("1\u672c\n\u65e0\u654c\u65f6\u95f4\u5f00\u542f")
                                                                .toString());
                                            } else {
                                                buffer.append(Assets.itemShortage((byte) 1));
                                            }
                                        } else {
                                            buffer.append("\u6f5c\u884c\u671f\u95f4\u4e0d\u80fd\u91cd\u590d\u4f7f\u7528");
                                        }
                                    } else {
                                        buffer
                                                .append(new StringBuffer("\u98de\u7a7a\u8247\u4e0a\u65e0\u6cd5\u4f7f\u7528")
                                                        .append(Assets.itemNames[1]).toString());
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Entries 2 to 5 are materials, each use costing 6 of
                                    // materials[index - itemCounts.length]. Entry 5 raises
                                    // statValues[3] by 1 and is refused at 99; the others add 3 to
                                    // statBonus. With itemCounts of length 2, entry 2 would use
                                    // materials[0].
                                    if (self.menu.getSelection() - 2 - 5 == 0 && Assets.statValues[3] - 99 >= 0) {
                                        buffer.append("\u66b4\u51fb\u7387\u5df2\u8fbe\u4e0a\u9650\n\u65e0\u6cd5\u518d\u8fdb\u884c\u6fc0\u5316");
                                        break;
                                    }
                                    if (Assets.materials[self.menu.getSelection() - 2 - Assets.itemCounts.length] - 6 >= 0) {
                                        Assets.materials[self.menu.getSelection() - 2 - Assets.itemCounts.length] -= 6;
                                        int gain;
                                        if (self.menu.getSelection() - 2 - 5 == 0) {
                                            Assets.statValues[3]++;
                                            gain = 1;
                                        } else {
                                            Assets.statBonus[self.menu.getSelection() - 2 - Assets.itemCounts.length] += 3;
                                            gain = 3;
                                        }
                                        // Derived values are recomputed after every change to a
                                        // stat source.
                                        Assets.recalculate();
                                        buffer
                                                .append(new StringBuffer("\u6d88\u80176\u5f20").append(
                                                        Assets.materialNames[self.menu.getSelection() - 2 - Assets.itemCounts.length]).append(
                                                        "\n\u6fc0\u5316").append(gain).append("\u70b9")
                                                        .append(
                                                                Assets.statNames[self.menu.getSelection() - 2 - Assets.itemCounts.length])
                                                        .toString());
                                    } else {
                                        buffer.append(Assets.itemShortage((byte) (self.menu.getSelection() - 2)));
                                    }
                                    break;
                                case 6:
                                    buffer.append(
                                                    "\u6d69\u5929\u77f3\u4e0d\u80fd\u968f\u8eab\u4f7f\u7528\uff01\u627e\u98de\u7a7a\u8247\u7684\u64ce\u5929\u67f1\u4e0e\u5251\u5723\uff0c\u4ed6\u4eec\u4f1a\u544a\u8bc9\u4f60\u7528\u6cd5");
                                    break;
                                default:
                                    break;
                            }
                            char[] text = buffer.toString().toCharArray();
                            self.showAltDialog(text, "", "", (byte) 4, 0);
                        }
                        // Entries below itemCounts.length use itemTexts; later ones use
                        // materialTexts at the shifted index.
                        if (self.menu.getSelection() - Assets.itemCounts.length - 2 < 0) {
                            char[] text = new StringBuffer(String.valueOf(Assets.itemHeader())).append("\n")
                                    .append(Assets.itemTexts[self.menu.getSelection() - 2]).toString().toCharArray();
                            self.showDialog(text, "\u4f7f\u7528", "\u8fd4\u56de", (byte) 3, 7);
                            return;
                        } else {
                            char[] text = new StringBuffer(String.valueOf(Assets.itemHeader())).append("\n")
                                    .append(
                                            Assets.materialTexts[self.menu.getSelection() - 2 - Assets.itemCounts.length])
                                    .toString().toCharArray();
                            self.showDialog(text, "\u4f7f\u7528", "\u8fd4\u56de", (byte) 3, 7);
                            return;
                        }
                    }
                    break;
                case 20:
                    // Rows 2 to 7 preview gems. Action 100 equips the highlighted gem only when
                    // ownedGems holds 1 for it, otherwise a notice overlays; the page is redrawn
                    // either way.
                    if (action - 2 >= 0 && action - 7 <= 0) {
                        char[] text = new StringBuffer(String.valueOf(Assets.gemHeader())).append("\n\n\n")
                                .append(Assets.gemTexts[action - 2]).toString().toCharArray();
                        self.showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                        return;
                    } else if (action - 100 == 0) {
                        char[] text;
                        if (Assets.ownedGems[self.menu.getSelection() - 2] - 1 == 0) {
                            Assets.equippedGem = (byte) (self.menu.getSelection() - 2);
                            Assets.recalculate();
                        } else {
                            text = "\u627e\u98de\u7a7a\u8247\u7684\u64ce\u5929\u67f1\u5408\u6210\u6b64\u5b9d\u73e0\uff0c\u624d\u53ef\u4f69\u5e26"
                                    .toCharArray();
                            self.showAltDialog(text, "", "", (byte) 4, 0);
                        }
                        text = new StringBuffer(String.valueOf(Assets.gemHeader())).append("\n\n\n")
                                .append(Assets.gemTexts[self.menu.getSelection() - 2]).toString().toCharArray();
                        self.showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                        return;
                    }
                    break;
                case 21:
                    // One forge step costs 3 of materials[6 - itemCounts.length]. Forging stays
                    // offered while weaponLevel is below weaponNames.length - 1; with 4 names,
                    // level 3 shows the top-level page.
                    if (action - 100 == 0) {
                        if (Assets.materials[6 - Assets.itemCounts.length] - 3 >= 0) {
                            Assets.materials[6 - Assets.itemCounts.length] -= 3;
                            // The level is raised before the page is rebuilt, so the page and the
                            // forgeResult overlay both show the new level.
                            if (++Assets.weaponLevel - Assets.weaponNames.length + 1 < 0) {
                                char[] text = new StringBuffer(String.valueOf(Assets.forgeHeader())).append(
                                        Assets.forgeCost()).toString().toCharArray();
                                self.showDialog(text, "\u8fdb\u884c\u953b\u9020", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                char[] text = new StringBuffer(String.valueOf(Assets.forgeHeader())).append(
                                        "\u6b66\u5668\u5df2\u8fbe\u9876\u7ea7\uff01\u65e0\u6cd5\u518d\u953b\u9020").toString().toCharArray();
                                self.showDialog(text, "", "\u8fd4\u56de", (byte) 2, 0);
                            }
                            char[] text = Assets.forgeResult().toCharArray();
                            self.showAltDialog(text, "", "", (byte) 4, 0);
                            return;
                        } else {
                            // Without 3 materials the page is redrawn unchanged and a shortage
                            // notice overlays it.
                            char[] text = new StringBuffer(String.valueOf(Assets.forgeHeader())).append(
                                    Assets.forgeCost()).toString().toCharArray();
                            self.showDialog(text, "\u8fdb\u884c\u953b\u9020", "\u8fd4\u56de", (byte) 0, 0);
                            char[] text1 = "\u4f60\u62e5\u6709\u7684\u539f\u6599\u4e0d\u8db3\n\u8bf7\u518d\u641c\u96c6".toCharArray();
                            self.showAltDialog(text1, "", "", (byte) 4, 0);
                            return;
                        }
                    }
                    break;
                case 22:
                    // Rows 2 to 9 preview recipes through synthText; action 100 performs recipe
                    // selection - 2, then the page is redrawn.
                    if (action - 2 >= 0 && action - 9 <= 0) {
                        char[] text = new StringBuffer(String.valueOf(Assets.synthHeader())).append(
                                Assets.synthText((byte) (action - 2))).toString().toCharArray();
                        self.showDialog(text, "\u8fdb\u884c\u5408\u6210", "\u8fd4\u56de", (byte) 3, 8);
                        return;
                    } else if (action - 100 == 0) {
                        char[] text1;
                        switch (self.menu.getSelection() - 2) {
                            // Recipe 0 turns synthCosts[0] of materials[6 - itemCounts.length]
                            // into synthCosts[1] of item 0; recipe 1 spends synthCosts[2] for
                            // synthCosts[3] of item 1. A count above 99 moves the slot left so a
                            // third digit fits.
                            case 0:
                                if (Assets.materials[6 - Assets.itemCounts.length]
                                                - Assets.synthCosts[0] >= 0) {
                                    Assets.materials[6 - Assets.itemCounts.length] -= Assets.synthCosts[0];
                                    Assets.itemCounts[0] += Assets.synthCosts[1];
                                    char[] text = Assets.synthResult(
                                            (byte) (self.menu.getSelection() - 2), Assets.synthCosts[1]).toCharArray();
                                    self.showAltDialog(text, "", "", (byte) 4, 0);
                                    if (Assets.itemCounts[0] - 99 > 0) {
                                        hpBarX = 130;
                                    }
                                    break;
                                } else {
                                    text1 = "\u4f60\u62e5\u6709\u7684\u539f\u6599\u4e0d\u8db3\n\u8bf7\u518d\u641c\u96c6"
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                }
                            case 1:
                                if (Assets.materials[6 - Assets.itemCounts.length]
                                                - Assets.synthCosts[2] >= 0) {
                                    Assets.materials[6 - Assets.itemCounts.length] -= Assets.synthCosts[2];
                                    Assets.itemCounts[1] += Assets.synthCosts[3];
                                    char[] text = Assets.synthResult(
                                            (byte) (self.menu.getSelection() - 2), Assets.synthCosts[3]).toCharArray();
                                    self.showAltDialog(text, "", "", (byte) 4, 0);
                                    if (Assets.itemCounts[1] - 99 > 0) {
                                        mpBarX = 185;
                                    }
                                    break;
                                } else {
                                    text1 = "\u4f60\u62e5\u6709\u7684\u539f\u6599\u4e0d\u8db3\n\u8bf7\u518d\u641c\u96c6"
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                }
                            // Recipes 2 to 5 make gem index - itemCounts.length from that gem's
                            // own material slot at synthCosts[4]; recipes 6 and 7 take
                            // synthCosts[5] from materials[6 - itemCounts.length]. A gem already
                            // owned is refused before any material is spent.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                if (Assets.ownedGems[self.menu.getSelection() - 2
                                        - Assets.itemCounts.length] - 1 == 0) {
                                    text1 = "\u4f60\u5df2\u62e5\u6709\u6b64\u5b9d\u73e0\uff01\n\u65e0\u9700\u518d\u5408\u6210".toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                } else if (Assets.materials[self.menu.getSelection() - 2
                                                - Assets.itemCounts.length]
                                        - Assets.synthCosts[4] >= 0) {
                                    Assets.materials[self.menu.getSelection() - 2 - Assets.itemCounts.length] -= Assets.synthCosts[4];
                                    Assets.ownedGems[self.menu.getSelection() - 2 - Assets.itemCounts.length] = 1;
                                    text1 = Assets.gemResult((byte) (self.menu.getSelection()
                                            - 2 -
                                            Assets.itemCounts.length))
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                } else {
                                    text1 = "\u4f60\u62e5\u6709\u7684\u539f\u6599\u4e0d\u8db3\n\u8bf7\u518d\u641c\u96c6"
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                }
                            case 6:
                            case 7:
                                if (Assets.ownedGems[self.menu.getSelection() - 2
                                        - Assets.itemCounts.length] - 1 == 0) {
                                    text1 = "\u4f60\u5df2\u62e5\u6709\u6b64\u5b9d\u73e0\uff01\n\u65e0\u9700\u518d\u5408\u6210".toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                } else if (Assets.materials[6 - Assets.itemCounts.length]
                                        - Assets.synthCosts[5] >= 0) {
                                    Assets.materials[6 - Assets.itemCounts.length] -= Assets.synthCosts[5];
                                    Assets.ownedGems[self.menu.getSelection() - 2
                                            - Assets.itemCounts.length] = 1;
                                    text1 = Assets.gemResult((byte) (self.menu.getSelection()
                                            - 2 -
                                            Assets.itemCounts.length))
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                } else {
                                    text1 = "\u4f60\u62e5\u6709\u7684\u539f\u6599\u4e0d\u8db3\n\u8bf7\u518d\u641c\u96c6"
                                            .toCharArray();
                                    self.showAltDialog(text1, "", "", (byte) 4, 0);
                                    break;
                                }
                            default:
                                break;
                        }
                        char[] text = new StringBuffer(String.valueOf(Assets.synthHeader())).append(
                                Assets.synthText((byte) (self.menu.getSelection() - 2))).toString().toCharArray();
                        self.showDialog(text, "\u8fdb\u884c\u5408\u6210", "\u8fd4\u56de", (byte) 3, 8);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // In the chapter 1, subStage 1 battle only the key taught by the current lesson works.
        // Each lesson flag goes 1 (text pending), 2 (waiting for the key), 3 (done), and setting
        // action to 100 lets update show the next lesson's text on the next frame.
        if (chapter - 1 == 0 && subStage - 1 == 0 && inBattle) {
            GameCanvas2 self = this;
            // Lesson 0 counts attacks made with key -5 or KEY_NUM5 (53) while the hero is not in
            // state 2; the third ends the lesson and arms lesson 1.
            if (Assets.tutorialFlags[0] - 2 == 0 && self.player.hero.state - 2 != 0
                    && (keyCode - -5 == 0 || keyCode - 53 == 0)) {
                self.player.attack(self.player.heroId, 1);
                self.tutorialStep++;
                if (self.tutorialStep - 3 == 0) {
                    action = 100;
                    Assets.tutorialFlags[0] = 3;
                    Assets.tutorialFlags[1] = 1;
                    return;
                }
            } else {
                // Lesson 1 accepts KEY_NUM7 (55) for the skill, and lesson 2 accepts KEY_NUM9 (57)
                // for the ultimate only at full rage 250.
                if (Assets.tutorialFlags[1] - 2 == 0 && self.player.hero.state - 25 != 0
                        && keyCode - 55 == 0) {
                    self.player.castSkill();
                    action = 100;
                    Assets.tutorialFlags[1] = 3;
                    Assets.tutorialFlags[2] = 1;
                    return;
                } else if (Assets.tutorialFlags[2] - 2 == 0 && GameProgress.rage - 250 == 0
                        && self.player.hero.state - 24 != 0 && keyCode - 57 == 0) {
                    self.player.castUltimate();
                    action = 100;
                    Assets.tutorialFlags[2] = 3;
                    Assets.tutorialFlags[3] = 1;
                    return;
                }
            }
        } else if (!player.cutscene) {
            // Outside cutscenes, key -7 opens the feature menu on row 2, key -6 the system menu,
            // and any other key clears pendingAction and the page state.
            lastKey = keyCode;
            switch (keyCode) {
                case -7:
                    screen = 11;
                    menu.select((byte) 2);
                    char[] text = new StringBuffer(
                            "\u529f\u80fd\u83dc\u5355\n\n\u5347\u7ea7\n\u7bb1\u795e\n\u9053\u5177\n\u77ed\u4fe1\u5546\u57ce\n\n")
                            .append(Assets.featureTexts[0]).toString().toCharArray();
                    showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 4);
                    break;
                case -6:
                    menu.select((byte) 2);
                    showSystemMenu();
                    break;
                default:
                    pendingAction = 0;
                    screen = 0;
                    break;
            }
            // In a stage every key then goes to handleMove.
            if (subStage != 0) {
                handleMove();
                return;
            }
            if (menu.isVisible() || dialog.isVisible()) {
                return;
            }
            GameCanvas2 self = this;
            // On subStage 0 a non-fire key starts held movement unless the hero is in state 4; key
            // -5 or KEY_NUM5 starts talk with the NPC given by player.npcType.
            if (lastKey - -5 != 0 && lastKey - 53 != 0) {
                if (self.player.hero.state - 4 != 0) {
                    keyHeld = true;
                }
            } else {
                // talkingNpc keeps the NPC so update can page the rest of the conversation. Line 0
                // is shown here and update continues from 1.
                switch (talkingNpc = self.player.npcType) {
                    case 1:
                        char[] text;
                        text = stageTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    case 2:
                        text = extraTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    case 3:
                        text = guideTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    case 4:
                        text = gemTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    case 5:
                        text = synthTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    case 6:
                        text = forgeTalk[chapter][0].toCharArray();
                        self.showDialog(text, "", "", (byte) 4, 0);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Repeats only refresh lastKey; the repeated action itself comes from update while keyHeld is
     * set.
     */
    protected final void keyRepeated(int keyCode) {
        lastKey = keyCode;
    }

    /**
     * Any release ends all held actions and resets the spending rate to 1, whichever key was
     * released.
     */
    protected final void keyReleased(int keyCode) {
        lastKey = 0;
        chargeAmount = 1;
        menuOpen = false;
        keyHeld = false;
    }

    /**
     * Frame logic, called from paint before drawing. After the blink and fade checks it runs one
     * of boss intro paging, boss defeat paging, the stage or tutorial update, or the subStage 0
     * update with NPC paging, then held-key repeats unless a cutscene runs.
     */
    private void update() {
        // Toggles blink once more than 150 ms have passed since the last toggle.
        if (System.currentTimeMillis() - blinkTime - 150L > 0L) {
            blink = !blink;
            blinkTime = System.currentTimeMillis();
        }
        if (ending) {
            return;
        }
        // A fade-out ends once fadeLevel passes 49: from 1 in steps of 4 that is 53, after 13
        // frames, and then onFadedOut runs. A fade-in ends below 1, thirteen frames down from 49,
        // and that frame skips the rest of update.
        if (player.fadingOut && fadeLevel - 49 > 0) {
            player.fadingOut = false;
            player.onFadedOut();
        }
        if (player.fadingIn && fadeLevel - 1 < 0) {
            player.fadingIn = false;
            return;
        }
        // Any open page pauses play; paused is cleared once both panels are closed.
        if (menu.isVisible() || dialog.isVisible()) {
            paused = true;
        } else if (paused) {
            paused = false;
        }
        // Until action 100 arrives, the boss event is started every frame while fadeHeight is
        // below 128. Each action 100 shows the next of bossLines[chapter]; after the last one the
        // cutscene ends and the hero returns to state 0.
        if (textActive) {
            if (action - 100 != 0) {
                if (fadeHeight - 160 + 32 < 0) {
                    player.startEvent(Assets.bossEvents[chapter], chapter);
                }
            } else {
                paused = true;
                action = 0;
                if (textIndex - bossLines[chapter].length < 0) {
                    char[] text = bossLines[chapter][textIndex].toCharArray();
                    showDialog(text, "", "", (byte) 4, 0);
                    textIndex++;
                } else {
                    textIndex = 0;
                    paused = false;
                    textActive = false;
                    player.cutscene = false;
                    player.hero.state = 0;
                }
            }
        } else if (textQueued && action - 100 == 0) {
            // Defeat lines page the same way. After the last line of chapter 5 the ending begins:
            // the background is loaded, portraits 1, 2, 5 and 6 are cut again, and gameover.bin
            // supplies the text rows and portrait positions drawEnding reads.
            paused = true;
            action = 0;
            if (textIndex - bossDefeatLines[chapter].length < 0) {
                char[] text = bossDefeatLines[chapter][textIndex].toCharArray();
                showDialog(text, "", "", (byte) 4, 0);
                textIndex++;
            } else {
                textIndex = 0;
                paused = false;
                textQueued = false;
                if (chapter - 5 == 0) {
                    ending = true;
                    endingStart = System.currentTimeMillis();
                    GameCanvas2 self2 = this;
                    endingBackground = Game.instance.loadImage("ui.bin", Assets.uiBlocks[19]);
                    self2.tempImage = Game.instance.loadImage("ui.bin", Assets.uiBlocks[8]);
                    for (byte idx = 1; idx - 6 <= 0; idx++) {
                        if (idx - 3 != 0 && idx - 4 != 0) {
                            Game.portraits[idx] = createRegionImage(Assets.portraitRegions[idx],
                                    self2.tempImage);
                        }
                    }
                    try {
                        // gameover.bin holds a string table followed by an int table, read in that
                        // order.
                        InputStream resourceAsStream = self2.getClass()
                                .getResourceAsStream("/gameover.bin");
                        DataInputStream stream = new DataInputStream(resourceAsStream);
                        self2.endingText = readStringTable(stream);
                        self2.endingPos = readIntTable(stream);
                        stream.close();
                        resourceAsStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (subStage != 0) {
            // Stage frames advance the level; the tutorial stage adds its lesson handling.
            player.updateLevel();
            if (chapter - 1 == 0 && subStage - 1 == 0) {
                // Outside battle, lesson 4 waits until the last key is -1 or KEY_NUM5, then shows
                // its single page and moves to 3.
                if (!inBattle) {
                    player.updateTutorial();
                    switch (Assets.tutorialFlags[4]) {
                        case 1:
                            if (lastKey - -1 != 0 && lastKey - 53 != 0) {
                                break;
                            }
                            Assets.tutorialFlags[4] = 2;
                            break;
                        case 2: {
                            char[] text = tutorialText[4][0].toCharArray();
                            showDialog(text, "", "", (byte) 4, 0);
                            Assets.tutorialFlags[4] = 3;
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // During lesson 2 rage climbs 5 per frame while the hero stands in state 0,
                    // capped at 250; from 0 it fills in 50 frames, about 2.2 s.
                    if ((Assets.tutorialFlags[2] - 1 == 0 || Assets.tutorialFlags[2] - 2 == 0) && player.hero.state == 0) {
                        if (GameProgress.rage - 250 < 0) {
                            GameProgress.rage += 5;
                        }
                        GameProgress.rage = Math.min(GameProgress.rage, 250);
                    }
                    // Lesson 0's event starts while its flag is 1, fadeLevel is below 36 and no
                    // action 100 is waiting.
                    if (action - 100 != 0 && Assets.tutorialFlags[0] - 1 == 0 && fadeLevel - 36 < 0) {
                        player.startEvent((byte) 9, chapter);
                    } else if (action - 100 == 0) {
                        // Each action 100 shows the next line of the first lesson whose flag is 1;
                        // lessons 1 to 3 also wait for hero state 0. After the last line the flag
                        // moves to 2, except lesson 3, which ends the battle part, arms lesson 4
                        // and clears inBattle.
                        char[] text;
                        if (Assets.tutorialFlags[0] - 1 == 0) {
                            action = 0;
                            if (textIndex - tutorialText[0].length < 0) {
                                text = tutorialText[0][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                textIndex++;
                            } else if (textIndex - tutorialText[0].length + 1 > 0) {
                                textIndex = 0;
                                action = 0;
                                player.cutscene = false;
                                Assets.tutorialFlags[0] = 2;
                            }
                        } else if (Assets.tutorialFlags[1] - 1 == 0 && player.hero.state == 0) {
                            action = 0;
                            if (textIndex - tutorialText[1].length < 0) {
                                text = tutorialText[1][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                textIndex++;
                            } else if (textIndex - tutorialText[1].length + 1 > 0) {
                                textIndex = 0;
                                action = 0;
                                player.cutscene = false;
                                Assets.tutorialFlags[1] = 2;
                            }
                        } else if (Assets.tutorialFlags[2] - 1 == 0 && player.hero.state == 0) {
                            action = 0;
                            if (textIndex - tutorialText[2].length < 0) {
                                text = tutorialText[2][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                textIndex++;
                            } else if (textIndex - tutorialText[2].length + 1 > 0) {
                                textIndex = 0;
                                action = 0;
                                player.cutscene = false;
                                Assets.tutorialFlags[2] = 2;
                            }
                        } else if (Assets.tutorialFlags[3] - 1 == 0 && player.hero.state == 0) {
                            action = 0;
                            if (textIndex - tutorialText[3].length < 0) {
                                text = tutorialText[3][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                textIndex++;
                            } else if (textIndex - tutorialText[3].length + 1 > 0) {
                                textIndex = 0;
                                action = 0;
                                player.cutscene = false;
                                Assets.tutorialFlags[3] = 3;
                                Assets.tutorialFlags[4] = 1;
                                inBattle = false;
                            }
                        }
                    }
                }
            }
        } else if (!menu.isVisible() && !dialog.isVisible()) {
            // On subStage 0 with no page open, updateShip runs and the talking NPC's table is
            // paged, except while the item, gem or shop page is the current screen.
            player.updateShip();
            if (screen - 20 != 0 && screen - 19 != 0 && screen - 12 != 0) {
                char[] text;
                switch (talkingNpc) {
                    case 1:
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            // Each action 100 shows the next line until the table ends; the screen
                            // check stops paging once the stage list is already open.
                            if (textIndex - stageTalk[chapter].length < 0 && screen - 17 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = stageTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                } else {
                                    text = stageTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                }
                            } else if (textIndex - stageTalk[chapter].length == 0) {
                                // When the talk ends the stage list opens. The default row comes
                                // from unlockedStage % 5 with 0 read as 5, or 5 when unlockedStage
                                // is past the opened chapters: unlockedStage 7 with openedChapters
                                // 2 gives 2, unlockedStage 11 gives 5.
                                textIndex = 0;
                                screen = 17;
                                int stage;
                                if ((stage = GameProgress.unlockedStage % 5) == 0) {
                                    stage = 5;
                                }
                                if (GameProgress.unlockedStage > Game.openedChapters * 5) {
                                    stage = 5;
                                }
                                text = Assets.stageList((byte) (stage + 1))
                                        .toCharArray();
                                showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3,
                                        stage);
                                menu.select((byte) (chapter + 1));
                            }
                        } else if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        // Rows 2 to 6 start stage action - 1 of the current chapter. Row 3 with
                        // unlockedStage 2 and neither fullVersion nor allStagesOpen instead opens
                        // the all-stages offer (pendingAction 15) over the rebuilt list.
                        if (screen - 17 == 0 && action - 2 >= 0 && action - 6 <= 0) {
                            if (action == 3 && GameProgress.unlockedStage == 2 && !Assets.fullVersion
                                    && !Assets.allStagesOpen) {
                                textIndex = 0;
                                action = 0;
                                pendingAction = 15;
                                text = new StringBuffer(
                                        "\u5f00\u542f\u6240\u6709\u7684\u5173\u5361\uff0c\u518d\u8d60\u90012\u4e2a\u6d69\u5929\u77f3\u3002")
                                        .append(Assets.smsPrompts[Assets.unlockStep]).toString().toCharArray();
                                showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                                screen = 17;
                                text = Assets.stageList((byte) 3).toCharArray();
                                showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 2);
                                menu.select((byte) 3);
                                break;
                            }
                            player.startEvent((byte) (GameProgress.currentChapter - 1),
                                    action - 1);
                        }
                        break;
                    case 2:
                        // After its talk the extra list (screen 23) opens only when unlockedStage
                        // is above 2; row 2 of it starts event 6 of the current chapter.
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            if (textIndex - extraTalk[chapter].length < 0 && screen - 23 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = extraTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                } else {
                                    text = extraTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                }
                            } else {
                                textIndex = 0;
                                screen = 23;
                                menu.select((byte) 6);
                                if (GameProgress.unlockedStage - 2 > 0) {
                                    text = Assets.extraStageList().toCharArray();
                                    showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 0);
                                }
                            }
                        } else if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        if (screen - 23 == 0 && action - 2 == 0) {
                            player.startEvent((byte) (GameProgress.currentChapter - 1), 6);
                        }
                        break;
                    case 3:
                        // Guide talk ends on the help intro page, screen 18.
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            if (textIndex - guideTalk[chapter].length < 0 && screen - 18 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = guideTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                    break;
                                }
                                text = guideTalk[chapter][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                break;
                            }
                            textIndex = 0;
                            screen = 18;
                            text = Assets.planeIntro.toCharArray();
                            showDialog(text, "\u67e5\u770b", "\u8fd4\u56de", (byte) 3, 5);
                            break;
                        }
                        if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        break;
                    case 4:
                        // Gem talk ends on the gem page, highlighting the equipped gem as the
                        // feature menu does.
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            if (textIndex - gemTalk[chapter].length < 0 && screen - 20 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = gemTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                    break;
                                }
                                text = gemTalk[chapter][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                break;
                            }
                            textIndex = 0;
                            screen = 20;
                            if (Assets.equippedGem - Assets.ownedGems.length < 0) {
                                menu.select((byte) (Assets.equippedGem + 2));
                                text = new StringBuffer(String.valueOf(Assets.gemHeader()))
                                        .append("\n\n\n").append(Assets.gemTexts[Assets.equippedGem])
                                        .toString().toCharArray();
                                showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                                break;
                            }
                            menu.select((byte) 2);
                            text = new StringBuffer(String.valueOf(Assets.gemHeader()))
                                    .append("\n\n\n").append(Assets.gemTexts[0]).toString()
                                    .toCharArray();
                            showDialog(text, "\u4f69\u5e26", "\u8fd4\u56de", (byte) 3, 6);
                            break;
                        }
                        if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        break;
                    case 5:
                        // Synthesis talk ends on recipe 0 of the synthesis page, screen 22.
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            if (textIndex - synthTalk[chapter].length < 0 && screen - 22 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = synthTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                    break;
                                }
                                text = synthTalk[chapter][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                break;
                            }
                            textIndex = 0;
                            screen = 22;
                            text = new StringBuffer(String.valueOf(Assets.synthHeader()))
                                    .append(Assets.synthText((byte) 0)).toString().toCharArray();
                            showDialog(text, "\u8fdb\u884c\u5408\u6210", "\u8fd4\u56de", (byte) 3, 8);
                            break;
                        }
                        if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        break;
                    case 6:
                        // Forge talk ends on the forge page, using the same top-level test as the
                        // forge handler.
                        if (action - 100 == 0) {
                            textIndex++;
                            action = 0;
                            if (textIndex - forgeTalk[chapter].length < 0 && screen - 21 != 0) {
                                if (textIndex % 2 == 0) {
                                    text = forgeTalk[chapter][textIndex].toCharArray();
                                    showDialog(text, "", "", (byte) 4, 0);
                                    break;
                                }
                                text = forgeTalk[chapter][textIndex].toCharArray();
                                showDialog(text, "", "", (byte) 4, 0);
                                break;
                            }
                            textIndex = 0;
                            screen = 21;
                            if (Assets.weaponLevel - Assets.weaponNames.length + 1 < 0) {
                                text = new StringBuffer(String.valueOf(Assets.forgeHeader()))
                                        .append(Assets.forgeCost()).toString().toCharArray();
                                showDialog(text, "\u8fdb\u884c\u953b\u9020", "\u8fd4\u56de", (byte) 0,
                                        0);
                                break;
                            }
                            text = new StringBuffer(String.valueOf(Assets.forgeHeader()))
                                    .append("\u6b66\u5668\u5df2\u8fbe\u9876\u7ea7\uff01\u65e0\u6cd5\u518d\u953b\u9020").toString()
                                    .toCharArray();
                            showDialog(text, "", "\u8fd4\u56de", (byte) 2, 0);
                            break;
                        }
                        if (action - 101 == 0) {
                            textIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Cutscenes get no held-key repeats.
        if (player.cutscene) {
            return;
        }
        // While a key is held, the overlay blocks repeats, the upgrade page repeats spending, and
        // the field repeats movement or fire.
        if (keyHeld) {
            if (dialog.isVisible()) {
                return;
            } else if (menu.isVisible()) {
                // holding a key on the upgrade screen keeps spending experience faster
                if (screen - 15 == 0 && menuOpen
                        && (lastKey - -6 == 0 || lastKey - -5 == 0 || lastKey - 53 == 0)) {
                    chargeAmount = chargeAmount + (chargeAmount >> 1) + 1;
                    keyPressed(lastKey);
                    return;
                }
            } else if (lastKey - -5 != 0 && lastKey - 53 != 0) {
                // On the field a held non-fire key moves the hero each frame unless its state is
                // 4, 7, 9, 10 or 54.
                if (player.hero.state - 4 != 0 && player.hero.state - 7 != 0
                        && player.hero.state - 54 != 0
                        && player.hero.state - 10 != 0
                        && player.hero.state - 9 != 0) {
                    player.move(player.heroId, lastKey);
                    return;
                }
            } else if (subStage != 0) {
                // A held fire key in a stage goes back through handleMove, so attacks repeat every
                // frame.
                handleMove();
                return;
            }
        }
    }

    /**
     * Clears the screen, draws the background 8 px down and Game's backdrop, then portraits and
     * one text row. For the first 6000 ms only portrait 0 and row 0 show; afterwards portraits 1
     * to 6 join and row 1 replaces row 0.
     */
    private void drawEnding(Graphics graphics) {
        if (graphics.getFont() != Assets.font) {
            graphics.setFont(Assets.font);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(endingBackground, 0, 8, 0);
        Game.drawBackdrop(graphics);
        int row = 0;
        if (System.currentTimeMillis() - endingStart - 6000L > 0L) {
            row = 1;
            for (byte idx = 2; idx - 6 <= 0; idx++) {
                graphics.drawImage(Game.portraits[idx], endingPos[idx][0],
                        endingPos[idx][1] + 8, 36);
            }
            graphics.drawImage(Game.portraits[1], endingPos[1][0], endingPos[1][1] + 8,
                    36);
        }
        graphics.drawImage(Game.portraits[0], endingPos[0][0], endingPos[0][1] + 8, 36);
        for (byte idx = 0; idx - endingText[row].length < 0; idx++) {
            Game.drawText(graphics, 16777073, 12600624, endingText[row][idx],
                    120,
                    160 +
                            Assets.font.getHeight() * (idx + 2) - 1,
                    33);
        }
    }

    protected final void paint(Graphics graphics) {
        // State 0 runs update and draws the scene; states 1 and 2 draw only a black band around y
        // 160, and state 2 also settles the pending offer.
        switch (state) {
            case 0:
                update();
                // endingStart is set together with the ending data in update, so drawEnding never
                // runs on missing data.
                if (ending && endingStart != 0L) {
                    drawEnding(graphics);
                    return;
                }
                // During a fade-out the wipe replaces the whole scene.
                if (player.fadingOut) {
                    drawTransition(graphics, false);
                    return;
                }
                if (graphics.getFont() != Assets.font) {
                    graphics.setFont(Assets.font);
                }
                if (player.fillBackground) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, 0, 240, 320);
                }
                player.paint(graphics);
                // The HUD is drawn only in stages outside cutscenes.
                if (subStage != 0 && !player.cutscene) {
                    drawHud(graphics);
                }
                graphics.setClip(0, 0, 240, 320);
                // Soft-key images sit at the bottom corners (anchor 36 is BOTTOM | LEFT, 40 BOTTOM
                // | RIGHT) and are hidden while a page is open or during the tutorial battle.
                if (!menu.isVisible() && !dialog.isVisible()
                        && (chapter - 1 != 0 || subStage - 1 != 0 || !inBattle)) {
                    graphics.drawImage(Game.uiImages[15], 0, 320, 36);
                    graphics.drawImage(Game.uiImages[16], 240, 320, 40);
                }
                if (player.cutscene) {
                    drawLetterbox(graphics, true);
                } else {
                    drawLetterbox(graphics, false);
                }
                if (menu.isVisible()) {
                    menu.paint(graphics);
                }
                // menu.covered and dialog.overlaid tell the panels the overlay is stacked on the
                // page; both are cleared once the overlay closes.
                if (dialog.isVisible()) {
                    menu.covered = true;
                    dialog.overlaid = true;
                    dialog.paint(graphics);
                } else {
                    if (menu.covered) {
                        menu.covered = false;
                    }
                    if (dialog.overlaid) {
                        dialog.overlaid = false;
                    }
                }
                // The banner climbs 1 px per frame. Its title line is bannerD on a boss sub-stage
                // (subStage 4 in chapter 6, 3 elsewhere), bannerC on subStage 0, otherwise
                // bannerA, the sub-stage icon and bannerB; chapter 6 adds bannerE above.
                if (bossArrival) {
                    bossY--;
                    if (chapter - 6 == 0) {
                        graphics.drawImage(bannerE, 120, bossY - 24, 33);
                    }
                    graphics.drawImage(gameIcons[chapter - 1], 120, bossY, 33);
                    if (chapter - 6 == 0 && subStage - 4 == 0
                            || chapter - 6 != 0 && subStage - 3 == 0) {
                        graphics.drawImage(bannerD, 120, bossY + 24, 33);
                    } else if (subStage == 0) {
                        graphics.drawImage(bannerC, 120, bossY + 24, 33);
                    } else {
                        graphics.drawImage(bannerA, 96, bossY + 24, 33);
                        graphics.drawImage(arrowIcons[subStage - 1], 120, bossY + 21, 33);
                        graphics.drawImage(bannerB, 144, bossY + 24, 33);
                    }
                    // After 5500 ms the banner images are dropped and music restarts when sound is
                    // on.
                    if (System.currentTimeMillis() - bossArrivalTime - 5500L > 0L) {
                        bossArrival = false;
                        GameCanvas2 self = this;
                        self.arrowIcons = null;
                        self.gameIcons = null;
                        self.bannerE = null;
                        self.bannerD = null;
                        self.bannerC = null;
                        self.bannerB = null;
                        self.bannerA = null;
                        System.gc();
                        if (Game.soundOn) {
                            SoundPlayer.startPlayer(Game.bgm);
                        }
                    }
                }
                if (player.fadingIn) {
                    drawTransition(graphics, true);
                    return;
                }
                break;
            case 1:
                // The band is 6 font heights tall, centred on y 160, with the sending notice
                // bottom-centred half a line below the centre.
                graphics.setColor(0);
                graphics.fillRect(0, 160 - Assets.font.getHeight() * 3, 240,
                        Assets.font.getHeight() * 6);
                Game.drawText(graphics, 16777073, 12600624, "\u77ed\u4fe1\u53d1\u9001\u4e2d", 120,
                        160 + Assets.font.getHeight() / 2, 33);
                return;
            case 2:
                // Each offer needs two successful sends: the first raises its step counter to 1
                // and shows the follow-up prompt built with smsPrompts[1]; the second grants the
                // reward and resets the counter to 0. A failed send grants nothing.
                graphics.setColor(0);
                graphics.fillRect(0, 160 - Assets.font.getHeight() * 3, 240,
                        Assets.font.getHeight() * 6);
                if (smsSuccess) {
                    Game.drawText(graphics, 16777073, 12600624, "\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff01", 120,
                            160 + Assets.font.getHeight() / 2, 33);
                    System.out.println("\u6210\u529f\uff01");
                } else {
                    Game.drawText(graphics, 16777073, 12600624, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\u2026\u2026", 120,
                            160 + Assets.font.getHeight() / 2, 33);
                    System.out.println("\u5931\u8d25\u2026\u2026");
                }
                GameCanvas2 self2 = this;
                switch (pendingAction) {
                    case 2:
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            Assets.offerSteps[0]++;
                            if (Assets.offerSteps[0] == 1) {
                                text = new StringBuffer(String.valueOf(Assets.smsOffers[0])).append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                // Offer 2 adds 5 to materials[6 - itemCounts.length].
                                Assets.materials[6 - Assets.itemCounts.length] += 5;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u83b7\u5f973\u4e2a\u6d69\u5929\u77f3\uff0c\u53ef\u7528\u6765\u5347\u7ea7\u6b66\u5668\uff0c\u518d\u8d60\u90012\u4e2a\u6d69\u5929\u77f3".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.offerSteps[0] = 0;
                            }
                        }
                        break;
                    case 3:
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            Assets.offerSteps[1]++;
                            if (Assets.offerSteps[1] == 1) {
                                text = new StringBuffer(String.valueOf(Assets.smsOffers[1])).append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                // Offer 3 marks gems 0 to 2 owned and adds 2 to materials[6 -
                                // itemCounts.length].
                                for (byte idx = 0; idx - 3 < 0; idx++) {
                                    Assets.ownedGems[idx] = 1;
                                }
                                Assets.materials[6 - Assets.itemCounts.length] += 2;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u83b7\u5f97\u70ed\u8840\u3001\u6218\u795e\u3001\u91d1\u521a\u51713\u79cd\u5b9d\u73e0\uff01\u5df2\u8d60\u90012\u4e2a\u6d69\u5929\u77f3".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.offerSteps[1] = 0;
                            }
                        }
                        break;
                    case 4:
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            Assets.offerSteps[2]++;
                            if (Assets.offerSteps[2] == 1) {
                                text = new StringBuffer(String.valueOf(Assets.smsOffers[2])).append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                // Offer 4 adds 10 of item 0.
                                Assets.itemCounts[0] += 10;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u83b7\u5f978\u4e2a\u9e21\u7fc5\u8180\uff0c\u53ef\u7528\u6765\u56de\u590d\u751f\u547d\uff0c\u518d\u8d60\u90012\u4e2a\u9e21\u7fc5\u8180".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.offerSteps[2] = 0;
                            }
                        }
                        break;
                    case 5:
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            Assets.offerSteps[3]++;
                            if (Assets.offerSteps[3] == 1) {
                                text = new StringBuffer(String.valueOf(Assets.smsOffers[3])).append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                // Offer 5 sets doubleExp, which the ending uses to double
                                // stageExp, and adds 2 shared materials.
                                Assets.doubleExp = true;
                                Assets.materials[6 - Assets.itemCounts.length] += 2;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u53cc\u500d\u7ecf\u9a8c\u5df2\u6fc0\u6d3b\uff0c\u6d88\u706d\u654c\u4eba\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u7ffb\u500d\uff0c\u5df2\u8d60\u90012\u4e2a\u6d69\u5929\u77f3".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.offerSteps[3] = 0;
                            }
                        }
                        break;
                    case 6:
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            Assets.offerSteps[4]++;
                            if (Assets.offerSteps[4] == 1) {
                                text = new StringBuffer(String.valueOf(Assets.smsOffers[4])).append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                // Offer 6 sets fullVersion, which lifts the level 5 and 15 caps in
                                // tryUpgrade and skips the all-stages offer on the stage list.
                                Assets.fullVersion = true;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u300a\u9b54\u9f99\u4e89\u9738\u300b\u6b63\u7248\u5df2\u6fc0\u6d3b\uff0c\u5f00\u542f\u6240\u6709\u5173\u5361\u4e0e\u7b49\u7ea7\u4e0a\u9650\uff0c\u611f\u8c22\u60a8\u652f\u6301\u56fd\u4ea7\u6b63\u7248\u6e38\u620f\uff01".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.offerSteps[4] = 0;
                            }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Cap extension offers index extendSteps, extended, statNames and
                        // statSuffixes by pendingAction - 7; the second success also adds 3 of
                        // item 0.
                        if (self2.smsSuccess) {
                            char[] text;
                            self2.dialog.close();
                            action = 0;
                            Assets.extendSteps[pendingAction - 7]++;
                            if (Assets.extendSteps[pendingAction - 7] == 1) {
                                text = new StringBuffer("\u8d2d\u4e70").append(Assets.statNames[pendingAction - 7])
                                        .append(Assets.statSuffixes[pendingAction - 7])
                                        .append("\u5347\u7ea7\u4e0a\u9650\u6269\u5c55\uff0c\u75315\u7ea7\u6269\u5c55\u81f315\u7ea7\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002").append(
                                                Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                Assets.extended[pendingAction - 7] = true;
                                Assets.itemCounts[0] += 3;
                                text = new StringBuffer("\u53d1\u9001\u6210\u529f\uff01").append(Assets.statNames[pendingAction - 7]).append(
                                        "\u5347\u7ea7\u4e0a\u9650\u6269\u5c55\u81f315\u7ea7\uff01").append(
                                        "\u5df2\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180").toString().toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.extendSteps[pendingAction - 7] = 0;
                            }
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        // Cap removal works the same way through unlimitSteps and unlimited,
                        // indexed by pendingAction - 11.
                        if (self2.smsSuccess) {
                            char[] text;
                            self2.dialog.close();
                            action = 0;
                            Assets.unlimitSteps[pendingAction - 11]++;
                            if (Assets.unlimitSteps[pendingAction - 11] == 1) {
                                text = new StringBuffer("\u8d2d\u4e70\u89e3\u9664").append(Assets.statNames[pendingAction - 11])
                                        .append(Assets.statSuffixes[pendingAction - 11])
                                        .append("\u5347\u7ea7\u4e0a\u9650\uff0c\u89e3\u9664\u540e\u53ef\u65e0\u9650\u63d0\u5347\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002")
                                        .append(Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                Assets.unlimited[pendingAction - 11] = true;
                                Assets.itemCounts[0] += 3;
                                text = new StringBuffer("\u53d1\u9001\u6210\u529f\uff01").append(Assets.statNames[pendingAction - 11]).append(
                                        "\u5347\u7ea7\u4e0a\u9650\u89e3\u9664\uff01").append("\u5df2\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180").toString().toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.unlimitSteps[pendingAction - 11] = 0;
                            }
                        }
                        break;
                    case 15:
                        // The all-stages offer uses the single counter unlockStep; after either
                        // step the stage list is reopened with row 3 highlighted.
                        if (self2.smsSuccess) {
                            char[] text;
                            action = 0;
                            if (++Assets.unlockStep == 1) {
                                text = new StringBuffer("\u5f00\u542f\u6240\u6709\u7684\u5173\u5361\uff0c\u518d\u8d60\u90012\u4e2a\u6d69\u5929\u77f3\u3002").append(
                                        Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                Assets.allStagesOpen = true;
                                Assets.materials[6 - Assets.itemCounts.length] += 2;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u5f00\u542f\u6240\u6709\u7684\u5173\u5361\uff01\u5df2\u8d60\u90012\u4e2a\u6d69\u5929\u77f3".toCharArray();
                                self2.showAltDialog(text, "", "", (byte) 4, 0);
                                Assets.unlockStep = 0;
                            }
                            screen = 17;
                            text = Assets.stageList((byte) 3).toCharArray();
                            self2.showDialog(text, "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 2);
                            self2.menu.select((byte) 3);
                        }
                        break;
                    case 16:
                        // Revive: the second success sets screen 14, adds 3 of item 0, restores hp
                        // to statValues[0] and rage to 250 and resets the hero. A failed send
                        // shows the revive offer again.
                        if (self2.smsSuccess) {
                            char[] text;
                            self2.dialog.close();
                            action = 0;
                            if (++Assets.reviveStep == 1) {
                                text = new StringBuffer("\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u6ee1\u8840\u6ee1\u6012\u6c14\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002")
                                        .append(Assets.smsPrompts[1]).toString().toCharArray();
                                self2.showDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
                            } else {
                                screen = 14;
                                text = "\u53d1\u9001\u6210\u529f\uff01\u4f60\u6ee1\u72b6\u6001\u539f\u5730\u590d\u6d3b\u4e86\uff01\u5df2\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180".toCharArray();
                                self2.showDialog(text, "", "", (byte) 4, 0);
                                Assets.itemCounts[0] += 3;
                                GameProgress.hp = Assets.statValues[0];
                                GameProgress.rage = 250;
                                self2.player.hero.facingLeft = false;
                                self2.player.hero.state = 0;
                                Assets.reviveStep = 0;
                            }
                        } else {
                            self2.showReviveDialog();
                        }
                        break;
                    default:
                        break;
                }
                // Settings are saved after every result, then normal frames resume.
                DragonCraft.saveSettings();
                state = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Opens text on the main panel, closing any page already there, with this canvas as listener;
     * kind and option are passed on to MenuPanel.open.
     */
    private void showDialog(char[] text, String left, String right, byte kind, int option) {
        if (menu.isVisible()) {
            menu.close();
        }
        menu.open(text, left, right, kind, option, this);
    }

    /**
     * Opens the overlay, replacing any overlay already shown; keyPressed gives it input before the
     * page beneath.
     */
    private void showAltDialog(char[] text, String left, String right, byte kind, int option) {
        if (dialog.isVisible()) {
            dialog.close();
        }
        dialog.open(text, left, right, kind, 0, this);
    }

    /**
     * Panels report their outcome here; keyPressed reads the value right after handleKey returns,
     * and update reads it on later frames.
     */
    public final void onEvent(byte value) {
        action = value;
    }

    /**
     * Rebuilds the upgrade page from the four slot lines in upgradeLines, current experience and
     * the preview in upgradeInfo, so callers set those first.
     */
    private void showUpgradeMenu() {
        char[] text = new StringBuffer()
                .append("\u5347\u7ea7\n\n").append(Assets.upgradeLines[0]).append(Assets.upgradeLines[1])
                .append(Assets.upgradeLines[2]).append(Assets.upgradeLines[3]).append("\u7ecf\u9a8c\uff1a")
                .append(GameProgress.experience).append("\n\n")
                .append(Assets.upgradeInfo).toString().toCharArray();
        showDialog(text, "\u5347\u7ea7", "\u8fd4\u56de", (byte) 3, 4);
    }

    private void showSystemMenu() {
        // Sets screen 10 and shows the system menu; the two texts differ only in the sound line,
        // so the page matches Game.soundOn.
        screen = 10;
        if (Game.soundOn) {
            char[] text = "\u7cfb\u7edf\u83dc\u5355\n\n\u6b63\u7248\u6fc0\u6d3b\n\u53cc\u500d\u7ecf\u9a8c\n\u8fd4\u56de\u6e38\u620f\n\u8fd4\u56de\u4e3b\u83dc\u5355\n\u6e38\u620f\u58f0\u97f3\uff1a\u6253\u5f00\n\u6e38\u620f\u5e2e\u52a9\n\u9000\u51fa\u6e38\u620f\n"
                    .toCharArray();
            showDialog(text, "\u9009\u62e9", "\u8fd4\u56de", (byte) 3, 7);
        } else {
            char[] text = "\u7cfb\u7edf\u83dc\u5355\n\n\u6b63\u7248\u6fc0\u6d3b\n\u53cc\u500d\u7ecf\u9a8c\n\u8fd4\u56de\u6e38\u620f\n\u8fd4\u56de\u4e3b\u83dc\u5355\n\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed\n\u6e38\u620f\u5e2e\u52a9\n\u9000\u51fa\u6e38\u620f\n"
                    .toCharArray();
            showDialog(text, "\u9009\u62e9", "\u8fd4\u56de", (byte) 3, 7);
        }
    }

    /**
     * Spends chargeAmount experience on one slot, or opens a cap offer when the slot sits at a
     * cap.
     */
    private void tryUpgrade(int slot) {
        // Without fullVersion, level 5 needs the extension and level 15 the removal; reaching
        // either shows that offer with pendingAction slot + 7 or slot + 11 and spends nothing.
        if (Assets.levels[slot] - 5 == 0 && !Assets.extended[slot] && !Assets.fullVersion) {
            pendingAction = (byte) (slot + 7);
            char[] text = new StringBuffer("\u8d2d\u4e70").append(Assets.statNames[slot]).append(
                    Assets.statSuffixes[slot]).append(
                    "\u5347\u7ea7\u4e0a\u9650\u6269\u5c55\uff0c\u75315\u7ea7\u6269\u5c55\u81f315\u7ea7\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002")
                    .append(Assets.smsPrompts[Assets.extendSteps[slot]]).toString().toCharArray();
            showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
            return;
        } else if (Assets.levels[slot] - 15 == 0 && !Assets.unlimited[slot]
                && !Assets.fullVersion) {
            pendingAction = (byte) (slot + 11);
            char[] text = new StringBuffer("\u8d2d\u4e70\u89e3\u9664").append(Assets.statNames[slot]).append(
                    Assets.statSuffixes[slot]).append(
                    "\u5347\u7ea7\u4e0a\u9650\uff0c\u89e3\u9664\u540e\u53ef\u65e0\u9650\u63d0\u5347\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002")
                    .append(Assets.smsPrompts[Assets.unlimitSteps[slot]]).toString().toCharArray();
            showAltDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
            return;
        }
        // The amount is clamped to the experience left and to what the level still needs: with 50
        // experience, chargeAmount 17, requiredExp 200 and progress 190, it becomes 10, progress
        // reaches 200 and experience drops to 40.
        if (GameProgress.experience - chargeAmount < 0) {
            chargeAmount = GameProgress.experience;
        }
        if (Assets.requiredExp[slot] - Assets.progress[slot] - chargeAmount < 0) {
            chargeAmount = Assets.requiredExp[slot] - Assets.progress[slot];
        }
        Assets.progress[slot] += chargeAmount;
        GameProgress.experience -= chargeAmount;
        // Keeps spending going through update's upgrade repeat while the key stays down.
        keyHeld = true;
        // On completion the next level needs level * 100, so level 3 needs 300. Slots 0 to 2
        // recompute their value as baseStats + level * levelGains; slot 3 gains 1.
        if (Assets.progress[slot] - Assets.requiredExp[slot] == 0) {
            menuOpen = false;
            keyHeld = false;
            Assets.levels[slot]++;
            Assets.progress[slot] = 0;
            Assets.requiredExp[slot] = Assets.levels[slot] * 100;
            if (slot - 3 != 0) {
                Assets.statValues[slot] = Assets.baseStats[slot] + Assets.levels[slot] * Assets.levelGains[slot];
            } else {
                Assets.statValues[3]++;
            }
            Assets.recalculate();
            char[] text = new StringBuffer("\u5347\u7ea7\u6210\u529f\uff01\n").append(Assets.statNames[slot]).append("\u5347\u81f3").append(
                    Assets.levels[slot]).append("\u7ea7\uff0c").append(Assets.statNames[slot]).append("\u52a0")
                    .append(Assets.levelGains[slot]).append("\u70b9").toString()
                    .toCharArray();
            showAltDialog(text, "", "", (byte) 4, 0);
            // A level-up also refills hp and rage before the stats and HUD are refreshed.
            GameProgress.hp = Assets.statValues[0];
            GameProgress.rage = 250;
            player.refreshStats();
        }
        player.refreshHud();
    }

    /**
     * Revive offer on the main panel; the prompt follows reviveStep, so a second attempt shows the
     * follow-up prompt.
     */
    protected final void showReviveDialog() {
        char[] text = new StringBuffer().append("\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u6ee1\u8840\u6ee1\u6012\u6c14\uff0c\u518d\u8d60\u90013\u4e2a\u9e21\u7fc5\u8180\u3002").append(
                Assets.smsPrompts[Assets.reviveStep]).toString().toCharArray();
        showDialog(text, "\u786e\u5b9a", "\u8fd4\u56de", (byte) 0, 0);
    }

    /**
     * Not restarted while bgm is playing.
     */
    protected final void playMusicIfOn() {
        if (Game.soundOn && Game.bgm.getState() != Player.STARTED) {
            player.prepareMusic();
            SoundPlayer.startPlayer(Game.bgm);
        }
    }

    /**
     * Reads region arrays from /clip.bin in a fixed order that must match the file; each array is
     * an int count followed by its values. numberWidth, statWidth and menuHeight copy the width
     * (index 2) or height (index 3) of their regions.
     */
    protected final void loadClipData() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(
                    "/clip.bin");
            DataInputStream stream;
            Assets.digitRegion = readIntArray(stream = new DataInputStream(
                    resourceAsStream));
            Assets.numberWidth = (Assets.numberRegion = readIntArray(stream))[2];
            Assets.statWidth = (Assets.statRegion = readIntArray(stream))[2];
            Assets.iconRegionA = readIntArray(stream);
            Assets.iconRegionB = readIntArray(stream);
            Assets.iconRegionC = readIntArray(stream);
            Assets.buttonRegionA = readIntArray(stream);
            Assets.buttonRegionB = readIntArray(stream);
            Assets.titleRegion = readIntArray(stream);
            Assets.subtitleRegion = readIntArray(stream);
            Assets.menuHeight = (Assets.menuRegion = readIntArray(stream))[3];
            regionA = readIntArray(stream);
            regionB = readIntArray(stream);
            Assets.bannerRegionA = readIntArray(stream);
            Assets.bannerRegionB = readIntArray(stream);
            Assets.bannerRegionC = readIntArray(stream);
            Assets.bannerRegionD = readIntArray(stream);
            Assets.bannerRegionE = readIntArray(stream);
            Assets.panelLeftRegion = readIntArray(stream);
            Assets.panelRightRegion = readIntArray(stream);
            Assets.spriteRegions = readIntTable(stream);
            Assets.arrowIconRegions = readIntTable(stream);
            Assets.gameIconRegions = readIntTable(stream);
            Assets.cursorRegionA = readIntArray(stream);
            Assets.cursorRegionB = readIntArray(stream);
            Assets.cursorAltRegionA = readIntArray(stream);
            Assets.cursorAltRegionB = readIntArray(stream);
            Assets.arrowRegionA = readIntArray(stream);
            Assets.arrowRegionB = readIntArray(stream);
            Assets.arrowAltRegionA = readIntArray(stream);
            Assets.arrowAltRegionB = readIntArray(stream);
            Assets.selectRegionA = readIntArray(stream);
            Assets.selectRegionB = readIntArray(stream);
            stream.close();
            resourceAsStream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Drops every region loadClipData set; the loaders that cut with them must not run again until
     * loadClipData has.
     */
    protected final void releaseClipData() {
        Assets.selectRegionB = null;
        Assets.selectRegionA = null;
        Assets.arrowAltRegionB = null;
        Assets.arrowAltRegionA = null;
        Assets.arrowRegionB = null;
        Assets.arrowRegionA = null;
        Assets.cursorAltRegionB = null;
        Assets.cursorAltRegionA = null;
        Assets.cursorRegionB = null;
        Assets.cursorRegionA = null;
        Assets.panelRightRegion = null;
        Assets.panelLeftRegion = null;
        Assets.bannerRegionE = null;
        Assets.bannerRegionD = null;
        Assets.bannerRegionC = null;
        Assets.bannerRegionB = null;
        Assets.bannerRegionA = null;
        regionB = null;
        regionA = null;
        Assets.menuRegion = null;
        Assets.subtitleRegion = null;
        Assets.titleRegion = null;
        Assets.buttonRegionB = null;
        Assets.buttonRegionA = null;
        Assets.iconRegionC = null;
        Assets.iconRegionB = null;
        Assets.iconRegionA = null;
        Assets.statRegion = null;
        Assets.numberRegion = null;
        Assets.digitRegion = null;
        Assets.gameIconRegions = null;
        Assets.arrowIconRegions = null;
        Assets.spriteRegions = null;
    }

    /**
     * Cuts HUD icons, two button frames and three ten-image digit strips from ui.bin block 15.
     * Each strip moves the region's x by its width per digit and then restores x from index 4:
     * with x 0 and width 7 the cuts start at 0, 7, and so on up to 63.
     */
    protected static void loadHudImages() {
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[15]);
        hudIconA = createRegionImage(Assets.iconRegionA, image);
        hudIconB = createRegionImage(Assets.iconRegionB, image);
        hudIconC = createRegionImage(Assets.iconRegionC, image);
        (buttonFrames = new Image[2])[0] = createRegionImage(Assets.buttonRegionA, image);
        buttonFrames[1] = createRegionImage(Assets.buttonRegionB, image);
        digitImages = new Image[10];
        for (byte idx = 0; idx - 10 < 0; idx++) {
            digitImages[idx] = createRegionImage(Assets.digitRegion, image);
            Assets.digitRegion[0] = Assets.digitRegion[0] + Assets.digitRegion[2];
        }
        Assets.digitRegion[0] = Assets.digitRegion[4];
        numberImages = new Image[10];
        for (byte idx = 0; idx - 10 < 0; idx++) {
            numberImages[idx] = createRegionImage(Assets.numberRegion, image);
            Assets.numberRegion[0] = Assets.numberRegion[0] + Assets.numberRegion[2];
        }
        Assets.numberRegion[0] = Assets.numberRegion[4];
        statImages = new Image[10];
        for (byte idx = 0; idx - 10 < 0; idx++) {
            statImages[idx] = createRegionImage(Assets.statRegion, image);
            Assets.statRegion[0] = Assets.statRegion[0] + Assets.statRegion[2];
        }
        Assets.statRegion[0] = Assets.statRegion[4];
    }

    /**
     * Cuts the title, subtitle and menu images and one tile per gem slot from ui.bin block 13;
     * tileRegions needs at least ownedGems.length entries.
     */
    protected static void loadStatImages() {
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[13]);
        titleImage = createRegionImage(Assets.titleRegion, image);
        subtitleImage = createRegionImage(Assets.subtitleRegion, image);
        menuImage = createRegionImage(Assets.menuRegion, image);
        bgTiles = new Image[Assets.ownedGems.length];
        for (byte idx = 0; idx - Assets.ownedGems.length < 0; idx++) {
            bgTiles[idx] = createRegionImage(Assets.tileRegions[idx], image);
        }
    }

    /**
     * On subStage 0 cuts ten frames from ui.bin block 11, frames 0 to 4 along regionA and 5 to 9
     * along regionB, then restores both start x values; in a stage it releases them.
     */
    protected final void loadBattleImages() {
        if (subStage == 0) {
            Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[11]);
            battleFrames = new Image[10];
            for (byte idx = 0; idx - battleFrames.length < 0; idx++) {
                if (idx - (battleFrames.length >> 1) < 0) {
                    battleFrames[idx] = createRegionImage(regionA, image);
                    regionA[0] = regionA[0] + regionA[2];
                } else {
                    battleFrames[idx] = createRegionImage(regionB, image);
                    regionB[0] = regionB[0] + regionB[2];
                }
            }
            regionA[0] = regionA[4];
            regionB[0] = regionB[4];
        } else if (battleFrames != null) {
            for (byte idx = 0; idx - battleFrames.length < 0; idx++) {
                battleFrames[idx] = null;
            }
            battleFrames = null;
            System.gc();
            return;
        }
    }

    /**
     * Cuts a ten-digit strip the same way as loadHudImages, plus the gauge and notice images, from
     * ui.bin block 16.
     */
    protected static void loadPanelImages() {
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[16]);
        digitFrames = new Image[10];
        for (byte idx = 0; idx - 10 < 0; idx++) {
            digitFrames[idx] = createRegionImage(Assets.digitFrameRegion, image);
            Assets.digitFrameRegion[0] = Assets.digitFrameRegion[0] + Assets.digitFrameRegion[2];
        }
        Assets.digitFrameRegion[0] = Assets.digitFrameRegion[4];
        gaugeBack = createRegionImage(Assets.gaugeBackRegion, image);
        gaugeFill = createRegionImage(Assets.gaugeFillRegion, image);
        gaugeFrame = createRegionImage(Assets.gaugeFrameRegion, image);
        gaugeCap = createRegionImage(Assets.gaugeCapRegion, image);
        noticeImage = createRegionImage(Assets.noticeRegion, image);
    }

    /**
     * Portrait 4 and sprites 0, 3 and 4 are always cut. Then subStage 0 cuts portraits 1 to 11 and
     * sprites 1 to 6, skipping 3 and 4; with textActive it cuts index chapter + 6, or 8 in chapter
     * 6; the tutorial stage cuts index 1; other stages clear all but 0, 3 and 4.
     */
    protected final void loadMonsterImages() {
        tempImage = Game.instance.loadImage("ui.bin", Assets.uiBlocks[8]);
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[7]);
        panelLeft = createRegionImage(Assets.panelLeftRegion, image);
        panelRight = createRegionImage(Assets.panelRightRegion, image);
        monsterSprites[0] = createRegionImage(Assets.spriteRegions[0], image);
        monsterSprites[3] = createRegionImage(Assets.spriteRegions[3], image);
        monsterSprites[4] = createRegionImage(Assets.spriteRegions[4], image);
        Game.portraits[4] = createRegionImage(Assets.portraitRegions[4], tempImage);
        if (subStage == 0) {
            for (byte idx = 1; idx - 11 <= 0; idx++) {
                if (idx - 3 != 0 && idx - 4 != 0) {
                    Game.portraits[idx] = createRegionImage(Assets.portraitRegions[idx],
                            tempImage);
                    if (idx - 7 < 0) {
                        monsterSprites[idx] = createRegionImage(
                                Assets.spriteRegions[idx], image);
                    }
                }
            }
        } else if (textActive) {
            if (chapter - 6 == 0) {
                Game.portraits[8] = createRegionImage(Assets.portraitRegions[8], tempImage);
                monsterSprites[8] = createRegionImage(Assets.spriteRegions[8], image);
            } else {
                Game.portraits[chapter + 7 - 1] = createRegionImage(
                        Assets.portraitRegions[chapter + 7 - 1], tempImage);
                monsterSprites[chapter + 7 - 1] = createRegionImage(
                        Assets.spriteRegions[chapter + 7 - 1], image);
            }
        } else if (chapter - 1 != 0 || subStage - 1 != 0) {
            for (byte idx = 0; idx - Game.portraits.length < 0; idx++) {
                if (idx != 0 && idx - 3 != 0 && idx - 4 != 0) {
                    Game.portraits[idx] = null;
                    monsterSprites[idx] = null;
                }
            }
        } else {
            Game.portraits[1] = createRegionImage(Assets.portraitRegions[1], tempImage);
            monsterSprites[1] = createRegionImage(Assets.spriteRegions[1], image);
        }
        // The portrait sheet is released once cutting is done.
        tempImage = null;
    }

    /**
     * On subStage 0 cuts six icons down a column: y moves by the height at index 3 and is restored
     * from index 4. Stages release them.
     */
    protected static void loadPressedImages() {
        if (subStage == 0) {
            Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[6]);
            pressedIcons = new Image[6];
            for (byte idx = 0; idx - pressedIcons.length < 0; idx++) {
                pressedIcons[idx] = createRegionImage(Assets.pressedRegion, image);
                Assets.pressedRegion[1] = Assets.pressedRegion[1] + Assets.pressedRegion[3];
            }
            Assets.pressedRegion[1] = Assets.pressedRegion[4];
        } else if (pressedIcons != null) {
            pressedIcons = null;
        }
    }

    /**
     * Cursor, arrow and selection frames are kept only on subStage 0 and in the tutorial stage;
     * other stages drop them and return early.
     */
    protected static void loadCursorImages() {
        if (subStage != 0
                && (chapter - 1 != 0 || subStage - 1 != 0)) {
            selectFrames = null;
            arrowFramesAlt = null;
            arrowFrames = null;
            cursorFramesAlt = null;
            cursorFrames = null;
            return;
        }
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[14]);
        (cursorFrames = new Image[2])[0] = createRegionImage(Assets.cursorRegionA, image);
        cursorFrames[1] = createRegionImage(Assets.cursorRegionB, image);
        (cursorFramesAlt = new Image[2])[0] = createRegionImage(Assets.cursorAltRegionA, image);
        cursorFramesAlt[1] = createRegionImage(Assets.cursorAltRegionB, image);
        (arrowFrames = new Image[2])[0] = createRegionImage(Assets.arrowRegionA, image);
        arrowFrames[1] = createRegionImage(Assets.arrowRegionB, image);
        (arrowFramesAlt = new Image[2])[0] = createRegionImage(Assets.arrowAltRegionA, image);
        arrowFramesAlt[1] = createRegionImage(Assets.arrowAltRegionB, image);
        (selectFrames = new Image[2])[0] = createRegionImage(Assets.selectRegionA, image);
        selectFrames[1] = createRegionImage(Assets.selectRegionB, image);
    }

    /**
     * Cuts HUD bar and panel images from ui.bin block 12, then five frames and five alternate
     * frames from load.bin, releasing that sheet afterwards.
     */
    protected final void loadPageImages() {
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[12]);
        hudBarLeft = createRegionImage(Assets.hudBarLeftRegion, image);
        hudBarRight = createRegionImage(Assets.hudBarRightRegion, image);
        hudBarEnd = createRegionImage(Assets.hudBarEndRegion, image);
        hudPanel = createRegionImage(Assets.hudPanelRegion, image);
        hudPanelAlt = createRegionImage(Assets.hudPanelAltRegion, image);
        loadImage = Game.instance.loadImage("load.bin", 0);
        animFrames = new Image[5];
        for (byte idx = 0; idx - animFrames.length < 0; idx++) {
            animFrames[idx] = createRegionImage(Assets.animRegions[idx], loadImage);
        }
        animFramesAlt = new Image[5];
        for (byte idx = 0; idx - animFrames.length < 0; idx++) {
            animFramesAlt[idx] = createRegionImage(Assets.animAltRegions[idx], loadImage);
        }
        loadImage = null;
    }

    /**
     * Boss bar images are loaded only when textActive is set; drawHud uses them while a boss is
     * active and not defeated.
     */
    protected final void loadBossEffects() {
        if (textActive) {
            Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[17]);
            bossEffect = createRegionImage(Assets.bossEffectRegion, image);
            bossEffectAlt = createRegionImage(Assets.bossEffectAltRegion, image);
        } else {
            bossEffectAlt = null;
            bossEffect = null;
        }
    }

    /**
     * Cuts the arrival banner parts and icon lists from ui.bin block 5; paint releases them when
     * the banner ends.
     */
    protected final void loadBannerImages() {
        Image image = Game.instance.loadImage("ui.bin", Assets.uiBlocks[5]);
        bannerA = createRegionImage(Assets.bannerRegionA, image);
        bannerB = createRegionImage(Assets.bannerRegionB, image);
        bannerC = createRegionImage(Assets.bannerRegionC, image);
        bannerD = createRegionImage(Assets.bannerRegionD, image);
        bannerE = createRegionImage(Assets.bannerRegionE, image);
        arrowIcons = new Image[Assets.arrowIconRegions.length];
        for (byte idx = 0; idx - arrowIcons.length < 0; idx++) {
            arrowIcons[idx] = createRegionImage(Assets.arrowIconRegions[idx], image);
        }
        gameIcons = new Image[Assets.gameIconRegions.length];
        for (byte idx = 0; idx - gameIcons.length < 0; idx++) {
            gameIcons[idx] = createRegionImage(Assets.gameIconRegions[idx], image);
        }
    }

    /**
     * Draws bars, counters and icons over the stage, resetting the clip after each clipped bar so
     * later images are not cut off.
     */
    private void drawHud(Graphics graphics) {
        drawImageAt(graphics, hudBarLeft, Assets.hudBarLeftRegion);
        // Once every animDelay ms a single frame shows the alternate images, and the timer
        // restarts.
        if (System.currentTimeMillis() - animTime - animDelay > 0L) {
            animTime = System.currentTimeMillis();
            for (byte idx = 0; idx - animCount < 0; idx++) {
                drawImageAt(graphics, animFramesAlt[idx],
                        Assets.animAltRegions[idx]);
            }
        } else {
            for (byte idx = 0; idx - animCount < 0; idx++) {
                drawImageAt(graphics, animFrames[idx], Assets.animRegions[idx]);
            }
        }
        // The hp bar is clipped to hp over max of its width: 30 of 120 hp on an 80 px bar shows 20
        // px.
        drawClippedImage(graphics, hudBarRight, Assets.hudBarRightRegion,
                GameProgress.hp, Assets.statValues[0]);
        // At or below a fifth of max hp the overlay blinks, scaled by 5 so it spans that last
        // fifth: 10 of 100 hp shows half of it.
        if (GameProgress.hp - Assets.statValues[0] / 5 <= 0 && blink) {
            drawClippedImage(graphics, hudBarEnd, Assets.hudBarEndRegion,
                    GameProgress.hp * 5, Assets.statValues[0]);
        }
        // Rage is drawn out of 250, and full rage blinks its alternate panel.
        drawClippedImage(graphics, hudPanel, Assets.hudPanelRegion,
                GameProgress.rage, 250);
        if (GameProgress.rage - 250 == 0 && blink) {
            drawImageAt(graphics, hudPanelAlt, Assets.hudPanelAltRegion);
        }
        if (player.bossActive && !player.bossDefeated) {
            graphics.setClip(0, 0, 240, 320);
            drawImageAt(graphics, bossEffect, Assets.bossEffectRegion);
            drawClippedImage(graphics, bossEffectAlt, Assets.bossEffectAltRegion,
                    player.bossHp, player.bossMaxHp);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(Game.uiImages[11], 120, 319, 33);
        // Status text is bottom-centred on y 319, raised by half the difference between the bar
        // and font heights.
        Game.drawText(graphics, 16777073, 12600624,
                GameProgress.statusText.toString(), 120,
                319 -
                        (Math.abs(Assets.barHeight -
                                Assets.font.getHeight()) >> 1),
                33);
        if (animCount - 5 == 0 && blink) {
            graphics.drawImage(noticeImage, 53, 31, 0);
        }
        // Image 20 replaces 19 at 125 rage or more, the amount handleMove needs for the skill, and
        // 22 replaces 21 at 250, the amount the ultimate needs.
        if (GameProgress.rage - 125 >= 0) {
            graphics.drawImage(Game.uiImages[20], (240 - Assets.centerWidth >> 1) -
                    1, 319, 40);
        } else {
            graphics.drawImage(Game.uiImages[19], (240 - Assets.centerWidth >> 1) -
                    1, 319, 40);
        }
        if (GameProgress.rage - 250 == 0) {
            graphics.drawImage(Game.uiImages[22], (240 + Assets.centerWidth >> 1) +
                    1, 319, 36);
        } else {
            graphics.drawImage(Game.uiImages[21], (240 + Assets.centerWidth >> 1) +
                    1, 319, 36);
        }
        graphics.drawImage(Game.uiImages[17], hpBarX, 1, 0);
        // Each item slot shows its gauge and count; hpBarX and mpBarX shift the whole slot when
        // the count needs three digits.
        graphics.drawImage(gaugeFill, hpBarX + Assets.hpSlotWidth + 1,
                1 + Assets.hpSlotHeight, 33);
        GameProgress.drawNumber(graphics, digitFrames, Assets.itemCounts[0],
                hpBarX + Assets.hpSlotWidth + (Assets.gaugeFillRegion[2] >> 1) +
                        1, Assets.digitFrameRegion[2] - 1,
                1 + Assets.hpSlotHeight - Assets.digitFrameRegion[3], 0);
        graphics.drawImage(Game.uiImages[18], mpBarX, 1, 0);
        graphics.drawImage(gaugeFill, mpBarX + Assets.mpSlotWidth + 1,
                1 + Assets.mpSlotHeight, 33);
        GameProgress.drawNumber(graphics, digitFrames, Assets.itemCounts[1],
                mpBarX + Assets.mpSlotWidth + (Assets.gaugeFillRegion[2] >> 1) +
                        1, Assets.digitFrameRegion[2] - 1,
                1 + Assets.mpSlotHeight - Assets.digitFrameRegion[3], 0);
        graphics.setClip(0, 0, 240, 320);
        // Sparkle frames 32 to 36 of the hero's frame set 26 play over a slot after an item is
        // used; they do not advance while paused.
        if (sparkleFrameA - 37 < 0) {
            player.hero.frames[26].cells[sparkleFrameA].draw(graphics,
                    hpBarX +
                            (Assets.hpSlotWidth >> 1),
                    Assets.hpSlotHeight + 16, 0);
            if (System.currentTimeMillis() - sparkleTimeA - 300L > 0L && !paused) {
                sparkleTimeA = System.currentTimeMillis();
                sparkleFrameA++;
            }
        }
        if (sparkleFrameB - 37 < 0) {
            player.hero.frames[26].cells[sparkleFrameB].draw(graphics,
                    mpBarX +
                            (Assets.mpSlotWidth >> 1),
                    Assets.mpSlotHeight + 16, 0);
            if (System.currentTimeMillis() - sparkleTimeB - 300L > 0L && !paused) {
                sparkleTimeB = System.currentTimeMillis();
                sparkleFrameB++;
            }
        }
    }

    /**
     * Region arrays hold x, y, width and height at indices 0 to 3; transform 0 is
     * Sprite.TRANS_NONE.
     */
    public static Image createRegionImage(int[] ints, Image image) {
        return Image.createImage(image, ints[0], ints[1], ints[2],
                ints[3], 0);
    }

    /**
     * Clip width is ints[2] * num / den with integer division, starting at the drawn position; den
     * must not be 0.
     */
    private void drawClippedImage(Graphics graphics, Image image, int[] ints, int num, int den) {
        graphics.setClip(ints[4], ints[5], ints[2] * num / den,
                ints[3]);
        drawImageAt(graphics, image, ints);
    }

    /**
     * Indices 4 and 5 of the region give the screen position; anchor 0 places the image's top-left
     * corner there.
     */
    private static void drawImageAt(Graphics graphics, Image image, int[] ints) {
        graphics.drawImage(image, ints[4], ints[5], 0);
    }

    /**
     * With grow set the bars rise 2 px per frame to 32, which takes 16 frames from 0, and a larger
     * height drops by 8; without it they shrink 2 px per frame to 0.
     */
    private void drawLetterbox(Graphics graphics, boolean grow) {
        if (grow) {
            if (fadeHeight - 32 < 0) {
                fadeHeight += 2;
            } else if (fadeHeight - 32 > 0) {
                fadeHeight -= 8;
            }
        } else if (fadeHeight > 0) {
            fadeHeight -= 2;
        }
        if (fadeHeight != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, fadeHeight);
            graphics.fillRect(0, 320 - fadeHeight, 240,
                    fadeHeight);
        }
    }

    /**
     * Starting points for drawTransition: 49 for a fade-in that counts down, 1 for a fade-out that
     * counts up.
     */
    protected final void setTransition(boolean fadeIn) {
        if (fadeIn) {
            fadeLevel = 49;
            return;
        }
        fadeLevel = 1;
    }

    /**
     * Draws black squares over a 16 px grid of 16 by 21 cells. Each frame first steps fadeLevel by
     * 4, down for a fade-in and up for a fade-out.
     */
    private void drawTransition(Graphics graphics, boolean fadeIn) {
        if (fadeIn) {
            fadeLevel -= 4;
        } else {
            fadeLevel += 4;
        }
        graphics.setColor(0);
        for (int row = 0; row - 15 <= 0; row++) {
            for (int col = 0; col - 20 <= 0; col++) {
                // diag is 15 - row + col, and every step s from 0 to 16 with diag + s below
                // fadeLevel draws a square of side s at offset s. x comes from row and y from col,
                // so low diag cells at the top right fill first: with fadeLevel 20, row 15 and col
                // 0 gets every step, while diag 35 gets none.
                int diag = 15 - row + col;
                for (byte step = 0; step - 16 <= 0; step++) {
                    if (diag - fadeLevel + step < 0) {
                        graphics.fillRect((row - 1 << 4) + step,
                                (col - 1 << 4) +
                                        step,
                                step, step);
                    }
                }
            }
        }
    }

    /**
     * Turns a key into a hero state change, attack, item use or skill in a stage.
     */
    private void handleMove() {
        // No input is taken while the hero is in state 7 or 54.
        if (player.hero.state - 7 != 0 && player.hero.state - 54 != 0) {
            // Near a ladder, key -1 or KEY_NUM2 (50) sets state 11 before anything else.
            if (player.nearLadder && (lastKey - -1 == 0 || lastKey - 50 == 0)) {
                player.hero.state = 11;
                return;
            }
            // States 3, 4, 8, 11, 12, 13, 24, 25, 56 and 57 ignore input until they end.
            if (player.hero.state - 3 != 0 && player.hero.state - 56 != 0
                    && player.hero.state - 4 != 0
                    && player.hero.state - 11 != 0
                    && player.hero.state - 12 != 0
                    && player.hero.state - 13 != 0
                    && player.hero.state - 24 != 0
                    && player.hero.state - 25 != 0
                    && player.hero.state - 8 != 0
                    && player.hero.state - 57 != 0) {
                exit: switch (player.hero.state) {
                    // In states 2, 9 and 10 only key -2 or KEY_NUM8 (56) acts, setting state 12.
                    case 2:
                    case 9:
                    case 10:
                        if (lastKey - -2 != 0 && lastKey - 56 != 0) {
                            break;
                        }
                        player.hero.state = 12;
                        return;
                    // In state 5, key -1 or KEY_NUM2 sets state 13 with attackStep and its frame
                    // reset to 0; key -2 or KEY_NUM8 sets state 4.
                    case 5:
                        if (lastKey - -1 != 0 && lastKey - 50 != 0) {
                            if (lastKey - -2 != 0 && lastKey - 56 != 0) {
                                break;
                            }
                            player.hero.state = 4;
                            return;
                        }
                        player.attackStep = 0;
                        player.hero.state = 13;
                        player.hero.frames[13].cellIndex = 0;
                        return;
                    // In states 6 and 55, key -1 or KEY_NUM2 sets state 3 and starts the effect 16
                    // px above the hero at frame 37, timed from now.
                    case 6:
                    case 55:
                        if (lastKey - -1 != 0 && lastKey - 50 != 0) {
                            break;
                        }
                        player.effectStep = 0;
                        player.hero.state = 3;
                        player.effectX = player.hero.x;
                        player.effectY = player.hero.y - 16;
                        player.effectFrame = 37;
                        player.effectTime = System.currentTimeMillis();
                        return;
                    // Other states: fire attacks, -2/KEY_NUM8 sets 12, -1/KEY_NUM2 sets 6,
                    // KEY_NUM1 uses item 0, KEY_NUM3 item 1 when not invincible, KEY_NUM7 the
                    // skill at 125 rage and KEY_NUM9 the ultimate at 250.
                    default:
                        switch (lastKey) {
                            case -5:
                            case 53:
                                player.attack(player.heroId, -1);
                                break;
                            case -2:
                            case 56:
                                player.hero.state = 12;
                                return;
                            case -1:
                            case 50:
                                player.hero.state = 6;
                                return;
                            case 49:
                                if (Assets.itemCounts[0] > 0) {
                                    useHealingItem();
                                    return;
                                }
                                // break exit leaves without setting keyHeld, so an unavailable
                                // item or skill is not retried every frame.
                                break exit;
                            case 51:
                                if (!player.invincible && Assets.itemCounts[1] > 0) {
                                    useBuffItem();
                                    return;
                                }
                                break exit;
                            case 55:
                                if (GameProgress.rage - 125 >= 0) {
                                    player.castSkill();
                                    return;
                                }
                                break exit;
                            case 57:
                                if (GameProgress.rage - 250 == 0) {
                                    player.castUltimate();
                                    return;
                                }
                                break exit;
                            default:
                                break;
                        }
                        // Fire and unlisted keys reach this, so update keeps repeating them while
                        // held.
                        keyHeld = true;
                        break;
                }
            }
        }
    }

    /**
     * Item 1 gives 14000 ms of invincibility with gem 5 equipped and 4000 ms otherwise, then
     * starts the sparkle over the second slot.
     */
    private void useBuffItem() {
        Assets.itemCounts[1]--;
        player.invincible = true;
        if (Assets.equippedGem - 5 == 0) {
            player.invincibleUntil = System.currentTimeMillis() + 14000L;
        } else {
            player.invincibleUntil = System.currentTimeMillis() + 4000L;
        }
        sparkleFrameB = 32;
        // Below 100 the count fits again and the slot returns to 193.
        if (Assets.itemCounts[1] - 100 < 0) {
            mpBarX = 193;
        }
    }

    /**
     * Item 0 heals a quarter of max hp, capped at max: with max 400 and hp 300, hp becomes 400,
     * and at full hp the item is still used up.
     */
    private void useHealingItem() {
        Assets.itemCounts[0]--;
        if (GameProgress.hp - Assets.statValues[0] < 0) {
            GameProgress.hp = Math.min(Assets.statValues[0],
                    GameProgress.hp + (Assets.statValues[0] >> 2));
        }
        sparkleFrameA = 32;
        if (Assets.itemCounts[0] - 100 < 0) {
            hpBarX = 138;
        }
    }

    /**
     * Loads lesson text only for chapter 1, subStage 1 and releases it elsewhere.
     */
    protected final void loadTutorial() {
        if (chapter - 1 == 0 && subStage - 1 == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream(
                        "/teach.bin");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                tutorialText = readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            tutorialText = null;
        }
    }

    /**
     * boss.bin holds the bossLines table, then the bossDefeatLines table.
     */
    protected final void loadBossText() {
        // Loads boss text only on the boss sub-stage, subStage 4 in chapter 6 and 3 elsewhere, the
        // same test paint uses for bannerD.
        if (chapter - 6 == 0 && subStage - 4 == 0
                || chapter - 6 != 0 && subStage - 3 == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream(
                        "/boss.bin");
                DataInputStream stream;
                bossLines = readStringTable(stream = new DataInputStream(
                        resourceAsStream));
                bossDefeatLines = readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bossDefeatLines = null;
            bossLines = null;
        }
    }

    /**
     * plane.bin order is the intro, four string arrays, then the six characters' talk tables: guide,
     * synthesis, extra chapter, gems, stage list, forge. This differs from the npcType order (1 stage
     * list, 2 extra chapter, 3 guide, 4 gems, 5 synthesis, 6 forge) used in update.
     */
    protected final void loadPlaneData() {
        if (subStage == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream(
                        "/plane.bin");
                DataInputStream stream;
                Assets.planeIntro = (stream = new DataInputStream(
                        resourceAsStream)).readUTF();
                Assets.planeTitles = readStringArray(stream);
                Assets.planeEntries = readStringArray(stream);
                Assets.weaponNames = readStringArray(stream);
                Assets.weaponDescriptions = readStringArray(stream);
                guideTalk = readStringTable(stream);
                synthTalk = readStringTable(stream);
                extraTalk = readStringTable(stream);
                gemTalk = readStringTable(stream);
                stageTalk = readStringTable(stream);
                forgeTalk = readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Outside subStage 0 all plane data is dropped, so NPC talk and the help pages must
            // not be reached there.
            Assets.planeIntro = null;
            Assets.weaponDescriptions = null;
            Assets.weaponNames = null;
            Assets.planeEntries = null;
            Assets.planeTitles = null;
            forgeTalk = null;
            stageTalk = null;
            gemTalk = null;
            extraTalk = null;
            synthTalk = null;
            guideTalk = null;
        }
    }

    /**
     * Format: row count, then every row's length, then all strings row by row in modified UTF-8 as
     * read by readUTF. Two rows of lengths 3 and 1 read as 2, 3, 1 and then four strings.
     */
    public static String[][] readStringTable(DataInputStream stream) throws IOException {
        String[][] strings = new String[stream.readInt()][];
        for (byte idx = 0; idx - strings.length < 0; idx++) {
            strings[idx] = new String[stream.readInt()];
        }
        for (byte idx = 0; idx - strings.length < 0; idx++) {
            for (byte sub = 0; sub - strings[idx].length < 0; sub++) {
                strings[idx][sub] = stream.readUTF();
            }
        }
        return strings;
    }

    /**
     * Format: count, then that many readUTF strings.
     */
    public static String[] readStringArray(DataInputStream stream) throws IOException {
        String[] strings = new String[stream.readInt()];
        for (byte idx = 0; idx - strings.length < 0; idx++) {
            strings[idx] = stream.readUTF();
        }
        return strings;
    }

    /**
     * Same layout as readStringTable with readInt values: row count, every row's length, then all
     * values row by row.
     */
    public static int[][] readIntTable(DataInputStream stream) throws IOException {
        int[][] table = new int[stream.readInt()][];
        for (byte idx = 0; idx - table.length < 0; idx++) {
            table[idx] = new int[stream.readInt()];
        }
        for (byte idx = 0; idx - table.length < 0; idx++) {
            for (byte sub = 0; sub - table[idx].length < 0; sub++) {
                table[idx][sub] = stream.readInt();
            }
        }
        return table;
    }

    /**
     * Format: count, then that many ints; used for every region array in clip.bin.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] ints = new int[stream.readInt()];
        for (byte idx = 0; idx - ints.length < 0; idx++) {
            ints[idx] = stream.readInt();
        }
        return ints;
    }
}
