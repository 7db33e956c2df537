/*
 * Runs a racing game as one state machine. A static state integer decides what update, paint and
 * key handling do on each tick, and setState is the single entry point: it records where it came
 * from, enters the menu screen for states 0..16 and runs the entry logic for the state's range.
 * The host calls handleEvent(2) to start, which loads saved data and enters the staged loader
 * (120), and after that calls update and paint every frame. keyEvent queues raw key events and
 * sets bit flags in keyState, which update consumes. Dialogs are queued as text and built on the
 * next update tick, and their soft-key commands come back through handleResult, which passes them
 * down three command switches. Track unlocks, wins and scores are saved in records through
 * MainCanvas.save and MainCanvas.load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChallenge extends GameMidlet
{
    /**
     * The option index last applied through command 105 from screen 6. Choosing the same index
     * again goes straight to state 4 without a reload, and state 131 reloads with this index.
     */
    private int selectedOption;
    /**
     * Created by MainCanvas.createPortal on startup event 2. Its notifyPoint answers decide
     * whether a flow detours through state 113, so it must exist before any of those commands run.
     */
    private static Portal portal;
    /**
     * Set when the portal is entered from the startup path (command 104 or the end of loader state
     * 120), so that a finished portal goes on to state 2 and not to the main menu. State 113
     * clears it when it ends.
     */
    private static boolean portalFromStart;
    /**
     * True while the portal reports status 4. A change seen in state 113 rebuilds every screen,
     * because row 0 of the main menu and the text on screen 7 depend on it.
     */
    private static boolean portalActive;
    /**
     * Shared by two loaders. The staged loader in states 120, 121 and 130 counts 0..27, and state
     * 123 stores the step returned by game.load(). Either loader sets it to -1 when done, update
     * leaves the state on the next tick, and paint turns the value into a percentage.
     */
    private int loadStep;
    /**
     * The screen 1 cursor last passed to MainCanvas.setSetting(0, ...). Comparing against it means
     * the setting is only written again when the cursor moves.
     */
    private int previewSelection;
    private String[][] previewEntries;
    /**
     * Mirrors the sound toggle. setSound changes it together with the music and effect levels, and
     * updateMusic plays nothing while it is false.
     */
    private boolean soundEnabled;
    /**
     * Set by every keyEvent. While loading, update consumes it to drop that tick's queued keys and
     * skip one paint.
     */
    private boolean keyPressed;
    /**
     * One-shot flag: the next paint call returns without drawing and clears it.
     */
    private boolean skipPaint;
    /**
     * Keeps state 132 alive for one update tick, and so for one paint of its placeholder bar,
     * before it moves on to state 28.
     */
    private boolean waitFrameDone;
    /**
     * True only inside reloadResources. While it is set, paint draws nothing but the progress bar,
     * and the bar stays pending until it reaches 100.
     */
    private boolean reloading;
    /**
     * The current state. 0..16 are menu screens indexed into screens, 20 and 21 are splashes,
     * 22..40 the race flow, 41..107 the mini-game flow and 108..132 system states, matching the
     * ranges setState dispatches on.
     */
    private static int state;
    /**
     * The state saved by pause. Command 102 resumes into it.
     */
    private static int pausedState;
    /**
     * The back target for each menu state 0..16. setState writes it when called with remember, and
     * commands 109, 195, 203 and result kind 5 read it. Its 17 slots cover only those menu states.
     */
    private int[] returnStates = new int[17];
    /**
     * The state restored when the cheat dialog (state 115) is dismissed with command 185 or 191.
     */
    private static int cheatReturnState;
    /**
     * The state entered when loader states 121 or 130 finish.
     */
    private static int afterLoadState;
    /**
     * The state entered when game loader state 123 finishes: 33 after a normal race load (state
     * 28) and 100 after the tutorial load (state 128).
     */
    private static int afterGameLoadState;
    /**
     * Once set, it stays set for the session. saveProgress stops writing, key # adds flag 0x1000
     * (which ends a race), and # also triggers the shortcut in processKeys.
     */
    private boolean cheatEnabled = false;
    /**
     * Each press shifts in the low four bits of its key code, so the int holds the last eight
     * presses with the newest in the lowest nibble.
     */
    private int keyHistory;
    /**
     * A key sequence checked against the last CHEAT_CODE.length key presses on state 3. The values
     * are in the same form as the result of MainCanvas.digitKey and are compared directly against
     * it.
     */
    private static final int[] CHEAT_CODE = new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM7 };
    /**
     * Ring buffer of the last CHEAT_CODE.length digit keys typed on the main menu, allocated on
     * first use.
     */
    private int[] cheatBuffer;
    /**
     * Number of keys written to cheatBuffer. Taken modulo the code length, it gives the slot that
     * receives the newest key.
     */
    private int cheatIndex;
    /**
     * Slots used here: [0] is the music id now playing (-1 for none), [1] the simulation clock in
     * ms, [2] the league that picks the gameplay music, and [4] a state to enter after the portal
     * (-1 for none).
     */
    public static int[] globals = new int[5];
    /**
     * Bit flags of held keys. keyEvent sets and clears them only in play and splash states, and
     * they are passed to game.update. setState and the loaders reset it to 0, so a key held across
     * a transition does not count as still pressed.
     */
    private static int keyState;
    /**
     * A copy of keyState taken at the start of each update tick, plus any bits pressed since then.
     */
    private static int keyLatch;
    /**
     * Screen size, refreshed on every update tick; the height is also refreshed on event 4. The
     * paint helpers lay out against these values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Milliseconds left on the current splash, counted down by update.
     */
    private int splashTime;
    public static int screenIndex;
    /**
     * Menu screens indexed by state for 0..16, plus slot 17, which state 21 paints. createScreens
     * rebuilds the whole array.
     */
    private MenuScreen[] screens;
    /**
     * Set after a resource reload. The next update tick without a key press goes to state 4.
     */
    private boolean reloadPending;
    /**
     * 127 slots, allocated once at loader step 1 and filled by the loaders. Other code reads them
     * at fixed indices.
     */
    public static Image[] images;
    /**
     * The dialog now shown, rebuilt by createDialog from the queued text. Dialog states read its
     * result on each tick.
     */
    private MenuScreen dialog;
    /**
     * Dialog geometry set by createDialog. Event 4 recomputes the height and y.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Milliseconds of the opening animation, 350 when the dialog is created. While it is above
     * zero, update ignores dialog input and paintDialog draws only a growing frame.
     */
    private int dialogOpenTime;
    /**
     * Counts down from 2000 by the elapsed ms while the dialog takes input.
     */
    private int dialogTimer;
    /**
     * The full-screen screen behind score states 32, 35, 38 and 114, built by createScoreScreen.
     */
    private MenuScreen scoreScreen;
    // Resource id per track; the high bit marks a mirrored track
    private static final int[] TRACK_DATA = new int[] { 131080, 131081, 131082, 131083, 131084, 131085, 131086, 131087, 131088, 131089, 131090, 131091, 131092, 131093, 131094, 131095, 131096, 131097, 131098, 131099, 131100, 131101, 131102, 131103, 131104, 131105, 131106, 131107, 131108, 131109, 131110, 131111, 131112, 131113, 131114, 131115, 131116, 131117, 131118, 131119, 131120, 131121, 131122, 131123, 131124, 131125, 131126, 131127, 131128, 131129, -2147352568, -2147352567, -2147352566, -2147352565, -2147352564, -2147352563, -2147352562, -2147352561, -2147352560, -2147352559, -2147352558, -2147352557, -2147352556, -2147352555, -2147352554, -2147352553, -2147352552, -2147352551, -2147352550, -2147352549, -2147352548, -2147352547, -2147352546, -2147352545, -2147352544, -2147352543, -2147352542, -2147352541, -2147352540, -2147352539, -2147352538, -2147352537, -2147352536, -2147352535, -2147352534, -2147352533, -2147352532, -2147352531, -2147352530, -2147352529, -2147352528, -2147352527, -2147352526, -2147352525, -2147352524, -2147352523, -2147352522, -2147352521, -2147352520 };
    /**
     * One entry per track, 0 or 1, saved with progress.
     */
    private short[] trackWins = new short[DCChallenge.TRACK_DATA.length];
    /**
     * For each track, the Race.stats[48] value of the last cup-mode race there, narrowed to a
     * short. A value above zero is what marks a league as played on the league list.
     */
    private short[] trackScores = new short[DCChallenge.TRACK_DATA.length];
    /**
     * Count of tracks reached. A league or cup can be selected when this count is at least the
     * index of its first track. The track at this index is the frontier that updateUnlocks
     * advances.
     */
    private int unlockedTracks;
    /**
     * True when the last cup-mode race advanced unlockedTracks. It puts the cursor on the newest
     * unlocked row and selects the league-end path, and it is cleared once screen 10 or 11 has
     * been filled.
     */
    private boolean newUnlock;
    /**
     * Saved with progress. Command 112 sets it to the first track of the chosen cup, and
     * updateUnlocks advances it while it is below 99.
     */
    private int progressTrack;
    /**
     * Set by commands: 1 by 107 and 113, 4 by 112 and 199, 5 by 200 and 6 by 201. The race flow
     * branches on it in nextRace, state 33, state 40 and command 122.
     */
    private int gameMode;
    /**
     * Number of players. Above 1, choosing a league loads a race directly instead of opening the
     * cup list.
     */
    private int playerCount;
    /**
     * Shown counted from 1 in screen 12's title. Command 114 also uses it to pick which playerCars
     * slot the screen 12 cursor fills.
     */
    private int setupIndex;
    /**
     * The car for each player, passed to game.setup for currentPlayer.
     */
    private int[] playerCars = new int[3];
    /**
     * Race.stats[30] of the latest race, per player.
     */
    private int[] roundScores = new int[3];
    /**
     * Sum of roundScores per player across rounds, compared to pick the leader.
     */
    private int[] totalScores = new int[3];
    /**
     * The cup cursor remembered for each league, restored when screen 11 opens.
     */
    private int[] cupSelection = new int[4];
    private int selectedLeague;
    private int currentPlayer;
    /**
     * league, cup and race together address one track through trackIndex.
     */
    private int league;
    private int cup;
    private int race;
    /**
     * 1 or 2, whichever player has the higher total; a tie goes to player 1.
     */
    private int leader = 1;
    /**
     * A copy of leader, taken after the first race and at the start of each round.
     */
    private int roundLeader = 1;
    /**
     * Stored as 0 when true. It is true on a first run or when the record cannot be read.
     */
    private boolean settingsDefault;
    /**
     * While true, command 118 loads the tutorial (state 128) before the race, and command 174
     * clears it. Stored as 0 when true.
     */
    private boolean tutorialPending;
    /**
     * The race engine, created at loader step 24 and reused for every race and mini game.
     */
    private static Race game;
    /**
     * Running total of elapsed ms from update. The simulation clock is kept near it, and it drives
     * the icon blinking.
     */
    private int elapsedTime;
    /**
     * One-shot flag: updateMusic skips a single track change and then clears it.
     */
    private boolean keepMusic = false;
    /**
     * Key events queued by keyEvent for the next update tick, at most 16. Further events in the
     * same tick are dropped.
     */
    private int[] keyCodes = new int[16];
    private int[] keyActions = new int[16];
    private int keyCount;
    /**
     * Text ids indexed by league (0..3) and, for cupTextIds, also by cup (0..4).
     */
    public final int[] leagueTextIds = new int[] { 111, 112, 113, 114 };
    public final int[] leagueIntroTextIds = new int[] { 160, 161, 162, 163 };
    public final int[][] cupTextIds = new int[][] { { 167, 168, 169, 170, 171 }, { 172, 173, 174, 175, 176 }, { 177, 178, 179, 180, 181 }, { 182, 183, 184, 185, 186 } };
    private String[] characterNames;
    private String[] playerNames;
    /**
     * Seeded from the clock at startup and replaced by each random() call.
     */
    private int randomSeed;
    /**
     * 0 when idle, 1 while the watched mini-game key is held, and 2 on the first tick after it is
     * released.
     */
    private int inputPhase;
    /**
     * Milliseconds before state 106 moves to 107. Zero or less means no countdown is running.
     */
    private int finishDelay;
    /**
     * Music ids by slot: [0] for menus and [1]..[4] for gameplay groups picked by league. -1 means
     * silence.
     */
    private int[] musicIds;
    public static final Font font;
    public static final Font titleFont;
    /**
     * Negative values delay the reload in state 131 by one tick per unit.
     */
    private int reloadDelay = 0;
    /**
     * Loading percentage for paint. Any value above zero makes the next paint draw the bar, and
     * outside a reload that paint then resets it to 0.
     */
    public static int progress;
    /**
     * Set by paintDialog while a dialog opens over state 33 or 100.
     */
    public static boolean dialogOverRace;
    public static boolean c_5;
    public static boolean d_4;
    /**
     * When set, loader step 22 writes progress once and clears it.
     */
    public static boolean saveProgressPending;
    /**
     * Non-null from queueDialog until the next update tick, which builds the dialog and clears it.
     */
    public String dialogText;
    public int[] dialogCommands;
    private Image logo;
    /**
     * Set by key code 9 with action 3 in play states and by host event 0. The next update tick
     * either pauses or just clears it.
     */
    public boolean pauseRequested;
    
    static {
        // Both menu fonts are the same small plain system font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        DCChallenge.dialogOverRace = false;
        DCChallenge.c_5 = false;
        DCChallenge.d_4 = false;
        DCChallenge.saveProgressPending = false;
    }
    
    /**
     * Stores a loading-bar percentage clamped to 1..100 in progress and always returns true. Zero
     * becomes 1 so that the paint code, which treats progress > 0 as "show the bar", still shows
     * it. Example: 0 becomes 1 and 250 becomes 100.
     */
    public static boolean showProgress(final int progress) {
        int value = progress;
        if (value == 0) {
            value = 1;
        }
        if (value > 100) {
            value = 100;
        }
        DCChallenge.progress = value;
        // Paints at once, so the bar shows during work that blocks the update loop, such as
        // reloadResources.
        MainCanvas.paintNow();
        return true;
    }
    
    /**
     * Freezes the current state into pausedState and shows screen 0 (state 0) by hand, without
     * setState, so no return state is recorded and enterMenuState does not run. Music is then
     * updated, which stops it when the call comes from a pause request.
     */
    private void pause() {
        // Clearing held keys keeps them from acting when the race resumes.
        DCChallenge.keyState = 0;
        DCChallenge.pausedState = DCChallenge.state;
        screenIndex = 0;
        this.screens[screenIndex].enter();
        DCChallenge.state = 0;
        // Row 2 of screen 0 shows the current sound setting.
        if (this.soundEnabled) {
            this.screens[0].setToggle(2, 1);
        }
        else {
            this.screens[0].setToggle(2, 0);
        }
        this.updateMusic();
    }
    
    /**
     * Goes to the main menu (state 3). If portal.notifyPoint(5) is true, it shows the portal (113)
     * first and stores 3 in globals[4] so that state 113 can forward to 3 once the portal finishes.
     */
    private void openMainMenu() {
        int next = 3;
        if (DCChallenge.portal != null && DCChallenge.portal.notifyPoint(5)) {
            DCChallenge.globals[4] = 3;
            next = 113;
        }
        this.setState(next, false);
    }
    
    /**
     * Chooses what follows a finished race. In modes 4 and 5 the race counter advances, and the
     * next track loads (28) until five races are done or the track index reaches 99; after that
     * the cup list (11) opens. Mode 6 does the same but in effect checks only the race count, and
     * any other mode returns to state 4. Example: race 4 becomes 5, so state 11 follows.
     */
    private void nextRace() {
        int next = 4;
        if (this.gameMode == 4 || this.gameMode == 5) {
            ++this.race;
            if (this.race < 5 && this.trackIndex() < 99) {
                next = 28;
            }
            else {
                next = 11;
            }
        }
        if (this.gameMode == 6) {
            ++this.race;
            if (this.race < 5 && this.race < 99) {
                next = 28;
            }
            else {
                next = 11;
            }
        }
        this.setState(next, false);
    }
    
    /**
     * Opens the DCGSet record but reads no fields from it. Only MainCanvas.setting(7) has an
     * effect.
     */
    private void loadSettings() {
        final byte[] data;
        if ((data = MainCanvas.load("DCGSet")) != null) {
            try {
                final ByteArrayInputStream in = new ByteArrayInputStream(data);
                new DataInputStream(in);
            }
            catch (Exception ex) {}
        }
        MainCanvas.setting(7);
    }
    
    private static void saveSettings() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out);
        MainCanvas.save("DCGSet", out.toByteArray(), 1);
    }
    
    /**
     * Reads the DCGGmS record in the order saveProgress writes it: two flag ints, unlockedTracks,
     * one short per track for wins and then for scores, and progressTrack. Both flags start as
     * true, so a missing record, or one that fails while being read, leaves first-run values.
     * Fields read before a failure keep what was read.
     */
    private void loadProgress() {
        this.settingsDefault = true;
        this.tutorialPending = true;
        try {
            final byte[] data;
            if ((data = MainCanvas.load("DCGGmS")) != null) {
                final ByteArrayInputStream in = new ByteArrayInputStream(data);
                final DataInputStream dataInputStream = new DataInputStream(in);
                final int settingsFlag = dataInputStream.readInt();
                final int tutorialFlag = dataInputStream.readInt();
                // A stored 0 means true.
                this.settingsDefault = (settingsFlag == 0);
                this.tutorialPending = (tutorialFlag == 0);
                this.unlockedTracks = dataInputStream.readInt();
                for (int i = 0; i < this.trackWins.length; ++i) {
                    this.trackWins[i] = dataInputStream.readShort();
                }
                for (int j = 0; j < this.trackScores.length; ++j) {
                    this.trackScores[j] = dataInputStream.readShort();
                }
                this.progressTrack = dataInputStream.readInt();
                // Puts the league and cup cursors on the frontier track. With 99 or more unlocked,
                // every TRACK_DATA entry has been reached and the cursors stay where they are.
                if (this.unlockedTracks < 99) {
                    this.selectedLeague = this.unlockedTracks / 25;
                    // Example: with 27 unlocked, league = 1 and the cup is 27/5%5 = 0.
                    this.cupSelection[this.selectedLeague] = this.unlockedTracks / 5 % 5;
                }
            }
        }
        catch (Exception ex) {
            this.settingsDefault = true;
            this.tutorialPending = true;
        }
    }
    
    /**
     * Writes progress as DCGGmS in the order loadProgress reads it. Nothing is written once the
     * cheat is on, and any stream failure discards the write.
     */
    private void saveProgress() {
        if (!this.cheatEnabled) {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeInt(this.settingsDefault ? 0 : 1);
                dataOutputStream.writeInt(this.tutorialPending ? 0 : 1);
                dataOutputStream.writeInt(this.unlockedTracks);
                for (int i = 0; i < this.trackWins.length; ++i) {
                    dataOutputStream.writeShort(this.trackWins[i]);
                }
                for (int j = 0; j < this.trackScores.length; ++j) {
                    dataOutputStream.writeShort(this.trackScores[j]);
                }
                dataOutputStream.writeInt(this.progressTrack);
                // The bytes are taken before the streams are closed.
                final byte[] byteArray = out.toByteArray();
                dataOutputStream.close();
                out.close();
                MainCanvas.save("DCGGmS", byteArray);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Queues a dialog. The text and commands are stored and the next update tick builds it through
     * createDialog. The flag argument is not used. While dialogText is non-null, painting and
     * dialog painting are suppressed.
     */
    public final void queueDialog(final String text, final int[] commands, final boolean flag) {
        this.dialogText = text;
        this.dialogCommands = commands;
    }
    
    /**
     * Sizes the dialog from the screen. It uses 5% side margins and half the screen height, at
     * least four text lines of font height plus 4 (plus 6 more), and at most the area above the
     * soft-key bar. The dialog sits directly on top of that bar. Example on 240x320 with font
     * height 14 and a bar of 20: margin 12, width 216, height 160 and y 140.
     */
    private void createDialog(final String text, final int[] commands) {
        final int width = MainCanvas.width();
        final int height = MainCanvas.height();
        final int margin = width * 5 / 100;
        final int minHeight = (DCChallenge.font.getHeight() + 4 << 2) + 6;
        this.dialogWidth = width - margin * 2;
        this.dialogHeight = height >> 1;
        if (this.dialogHeight < minHeight) {
            this.dialogHeight = minHeight;
        }
        if (this.dialogHeight > height - MainCanvas.softKeyBarHeight()) {
            this.dialogHeight = height - MainCanvas.softKeyBarHeight();
        }
        this.dialogX = margin;
        this.dialogY = height - this.dialogHeight - MainCanvas.softKeyBarHeight();
        (this.dialog = new MenuScreen()).setup(2, 1, 1);
        this.dialog.setRow(0, 1, text, null, -1);
        this.dialog.setColors(16777215, 16777215);
        this.dialog.rowGap = 0;
        this.dialog.setSize(this.dialogWidth, this.dialogHeight);
        // Two commands give a pair of soft keys (2 and 7). Otherwise one soft key is bound to
        // commands[0], so commands must have at least one entry.
        if (commands.length == 2) {
            this.dialog.setSoftKey(2, 0);
            this.dialog.setSoftKey(7, 1);
            this.dialog.bindSoftKey(2, commands[0]);
            this.dialog.bindSoftKey(7, commands[1]);
        }
        else {
            this.dialog.setSoftKey(1, 0);
            this.dialog.bindSoftKey(1, commands[0]);
        }
        this.dialog.enter();
        // Starts the 350 ms opening animation, which update counts down.
        this.dialogOpenTime = 350;
        this.dialogTimer = 2000;
    }
    
    /**
     * Example: league 2, cup 1 and race 3 give (2*5+1)*5+3 = 58.
     */
    private int trackIndex() {
        return (this.league * 5 + this.cup) * 5 + this.race;
    }
    
    /**
     * Called after a cup-mode race. Only a race on the frontier track or beyond moves the
     * frontier, and only by one. Example: with 12 unlocked, finishing track 12 makes it 13 and
     * sets newUnlock; replaying track 5 leaves it at 12 and clears newUnlock.
     */
    private void updateUnlocks() {
        if (this.trackIndex() >= this.unlockedTracks) {
            ++this.unlockedTracks;
            if (this.progressTrack < 99) {
                ++this.progressTrack;
            }
            this.newUnlock = true;
        }
        else {
            this.newUnlock = false;
        }
    }
    
    /**
     * Builds a full-screen result screen with the given title. A non-negative command is bound to
     * soft key 1 at position 0. Otherwise that position is set to -1, as position 1 always is.
     */
    private void createScoreScreen(final String title, final int command) {
        (this.scoreScreen = new MenuScreen()).setup(1, 0, 1);
        this.scoreScreen.setTitle(title, null);
        this.scoreScreen.setSize(MainCanvas.width(), MainCanvas.height());
        this.scoreScreen.setSoftKey(-1, 1);
        if (command >= 0) {
            this.scoreScreen.setSoftKey(1, 0);
            this.scoreScreen.bindSoftKey(1, command);
        }
        else {
            this.scoreScreen.setSoftKey(-1, 0);
        }
        this.scoreScreen.enter();
    }
    
    /**
     * Runs from setState for states up to 21 and refreshes the screens whose content depends on
     * progress or settings. The screen's own enter() has already run by then.
     */
    private void enterMenuState() {
        switch (DCChallenge.state) {
            case 3: {
                return;
            }
            case 4: {
                this.screens[4].setToggle(3, this.soundEnabled ? 1 : 0);
                this.screens[4].layout();
                return;
            }
            case 8: {
                return;
            }
            case 10: {
                // League i starts at track i*25. Rows are filled for all four leagues.
                for (int i = 0; i < 4; ++i) {
                    final int firstTrack = i * 5 * 5;
                    int scoreSum = 0;
                    for (int j = 0; j < 5; ++j) {
                        // The first track of each of league i's cups, as the cup list reads them.
                        scoreSum += this.trackScores[firstTrack + j * 5];
                    }
                    // Icon 122 instead of 121 marks a league where any cup's first track has a
                    // score above zero.
                    int iconOffset = 0;
                    if (scoreSum > 0) {
                        ++iconOffset;
                    }
                    // Every unlocked row calls setCursor, so the last unlocked league wins. After
                    // a new unlock the cursor lands on the newest league, and otherwise on
                    // selectedLeague. Example: 27 unlocked opens leagues 0 and 1, and with
                    // newUnlock the cursor ends on 1.
                    if (this.unlockedTracks >= firstTrack) {
                        final Image[] icons = { DCChallenge.images[121 + iconOffset], DCChallenge.images[121 + iconOffset], DCChallenge.images[15] };
                        this.screens[10].setRow(i, 0, MainCanvas.text(this.leagueTextIds[i]), icons, 111);
                        this.screens[10].setLocked(i, 0);
                        if (this.newUnlock) {
                            this.screens[10].setCursor(i);
                        }
                        else {
                            this.screens[10].setCursor(this.selectedLeague);
                        }
                    }
                    else {
                        // Locked rows show text 21 with no icons and are flagged as locked.
                        this.screens[10].setRow(i, 0, MainCanvas.text(21), null, 111);
                        this.screens[10].setLocked(i, 1);
                    }
                }
                this.screens[10].layout();
                // newUnlock affects only the first screen built after the unlock.
                this.newUnlock = false;
                return;
            }
            case 11: {
                for (int k = 0; k < 5; ++k) {
                    // Cup k of the current league starts at track (league*5+k)*5.
                    final int firstTrack = (this.league * 5 + k) * 5;
                    int rating = 0;
                    // A 0..5 rating shown as an icon offset from images[3]. Integer division
                    // truncates, and a zero score skips the division so nothing divides by zero.
                    // Example: 3 wins and a score of 4 gives 5*3/4 = 3.
                    if (this.trackScores[firstTrack] > 0 && (rating = 5 * this.trackWins[firstTrack] / this.trackScores[firstTrack]) > 5) {
                        rating = 5;
                    }
                    // The same rule as for leagues: after a new unlock the last unlocked cup gets
                    // the cursor, and otherwise the cup remembered for this league does.
                    if (this.unlockedTracks >= firstTrack) {
                        final Image[] icons = { DCChallenge.images[3 + rating], DCChallenge.images[3 + rating], DCChallenge.images[15] };
                        this.screens[11].setRow(k, 0, MainCanvas.text(this.cupTextIds[this.league][k]), icons, 112);
                        this.screens[11].setLocked(k, 0);
                        if (this.newUnlock) {
                            this.screens[11].setCursor(k);
                        }
                        else {
                            this.screens[11].setCursor(this.cupSelection[this.league]);
                        }
                    }
                    else {
                        this.screens[11].setRow(k, 0, MainCanvas.text(21), null, 112);
                        this.screens[11].setLocked(k, 1);
                    }
                }
                this.screens[11].setTitle(MainCanvas.text(this.leagueTextIds[this.league]), null);
                this.screens[11].layout();
                this.newUnlock = false;
                return;
            }
            case 12: {
                // Title text 36 formatted with setupIndex+1. Example: setupIndex 2 shows 3.
                final String title = MainCanvas.format(MainCanvas.text(36), new String[] { new StringBuffer().append("").append(this.setupIndex + 1).toString() });
                this.screens[12].setTitle(title, null);
                this.screens[12].layout();
                return;
            }
            case 20:
            case 21: {
                // Splash 20 lasts 3000 ms and splash 21 lasts 5000 ms. Keys are cleared so a press
                // made before the splash does not skip it.
                this.splashTime = ((DCChallenge.state == 20) ? 3000 : 5000);
                DCChallenge.keyState = 0;
                MainCanvas.clearBar();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs from setState for states 22..40 and queues the dialog or load each race step needs.
     * Several cases move on at once through setState or nextRace.
     */
    private void enterGameState() {
        switch (DCChallenge.state) {
            case 28: {
                final int track = this.trackIndex();
                MainCanvas.clearBar();
                // The high bit of a TRACK_DATA entry becomes game.mirrored. It is masked off before
                // the value is passed on as the resource id. State 128 passes the raw value
                // instead.
                DCChallenge.game.mirrored = ((DCChallenge.TRACK_DATA[track] & Integer.MIN_VALUE) != 0x0);
                DCChallenge.game.setup(track, this.playerCars[this.currentPlayer], 0, DCChallenge.TRACK_DATA[track] & Integer.MAX_VALUE, 0);
                // progress 1 makes the next paint show the bar at once.
                DCChallenge.progress = 1;
                // Round scores are cleared for every race loaded; totals keep running.
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                Race.stats[30] = 0;
                // globals[2] picks the gameplay music in updateMusic.
                DCChallenge.globals[2] = this.league;
                // Loading goes through state 123, which polls game.load() and then enters
                // afterGameLoadState, here 33 (get ready).
                DCChallenge.afterGameLoadState = 33;
                this.setState(123, false);
                return;
            }
            case 32: {
                return;
            }
            // Every dialog queued here is bound to command 119, which starts the race loop (36).
            // In cup mode the league intro appears only for race 0 of cup 0, and only when that
            // track is the frontier; any other cup race goes straight to 36. Example: the first
            // race of league 1 with 25 unlocked is track 25, which equals unlockedTracks, so the
            // intro for league 1 is shown.
            case 33: {
                if (this.gameMode == 5) {
                    this.queueDialog("hack TID_GETREADY", new int[] { 119 }, false);
                }
                if (this.gameMode == 4) {
                    final int[] commands = new int[1];
                    final int track = this.trackIndex();
                    if (this.race == 0 && this.cup == 0 && track == this.unlockedTracks) {
                        commands[0] = 119;
                        this.queueDialog(MainCanvas.text(this.leagueIntroTextIds[this.league]), commands, false);
                    }
                    else {
                        this.setState(36, false);
                    }
                }
                if (this.gameMode == 1) {
                    this.queueDialog("hack TID_MULTIPLAYER_GET_READY", new int[] { 119 }, false);
                    return;
                }
                break;
            }
            case 34: {
                final int[] commands = new int[1];
                // Race.stats[23] and Race.stats[22] are formatted into the finish text. The retry
                // branch offers 213 (race again) and 214 (back to the cup list).
                final String[] values = { new StringBuffer().append("").append(Race.stats[23]).toString(), new StringBuffer().append("").append(Race.stats[22]).toString() };
                // Race.targetReached decides between text 218 with retry or back, and text 217
                // with command 121 (state 40).
                if (!Race.targetReached()) {
                    final int[] retryCommands = { 213, 214 };
                    this.queueDialog(MainCanvas.format(MainCanvas.text(218), values), retryCommands, false);
                    return;
                }
                commands[0] = 121;
                this.queueDialog(MainCanvas.format(MainCanvas.text(217), values), commands, false);
                return;
            }
            case 35: {
                return;
            }
            case 36: {
                // Copies Race.stats[22] into Race.stats[9] before the race loop starts.
                Race.stats[9] = Race.stats[22];
                MainCanvas.clearBar();
                MainCanvas.setBarEntry(9, 0);
                return;
            }
            // The score screen's soft key sends command 122, which handleOtherCommand turns into
            // the next state.
            case 37: {
                this.createScoreScreen((this.gameMode == 1) ? "hack TID_RESULTS" : "hack TID_SCORECARD", 122);
                break;
            }
            // Picks an end-of-sequence message. Cup mode shows one only after the last race of a
            // league's last cup, and only when that race unlocked a new track: text 92 after
            // league 3, otherwise text 165 with the next league's name. Multiplayer shows a tie
            // text or an end text after the fifth race of currentPlayer 1, and the tutorial shows
            // one after its fifth race. With a message, command 125 later calls nextRace; without
            // one, nextRace runs now.
            case 40: {
                String message = null;
                if (this.gameMode == 4 && (this.race + 1 == 5 || this.trackIndex() + 1 == 99) && this.cup + 1 == 5 && this.newUnlock) {
                    if (this.league == 3) {
                        message = MainCanvas.text(92);
                    }
                    else {
                        message = new StringBuffer().append(MainCanvas.text(165)).append(" ").append(MainCanvas.text(this.leagueTextIds[this.league + 1])).toString();
                    }
                }
                else if (this.gameMode == 1 && this.race + 1 == 5 && this.currentPlayer == 1) {
                    if (this.totalScores[0] == this.totalScores[1]) {
                        message = "hack TID_TRACK_END_TIE";
                    }
                    else {
                        message = "hack TID_MULTIPLAYER_OVER_TEXT";
                    }
                }
                else if (this.gameMode == 6 && this.race + 1 == 5) {
                    message = "hack TID_TUTORIAL_DONE";
                }
                if (message != null) {
                    this.queueDialog(message, new int[] { 125 }, false);
                    return;
                }
                this.nextRace();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs for states 41..107. The three input stages 102, 104 and 106 set bar entry 9 and restart
     * inputPhase; the other states need no setup.
     */
    private void enterMiniGameState() {
        switch (DCChallenge.state) {
            case 101: {
                return;
            }
            case 102:
            case 104:
            case 106: {
                MainCanvas.clearBar();
                MainCanvas.setBarEntry(9, 0);
                this.inputPhase = 0;
                break;
            }
            case 103: {
                return;
            }
            case 105: {
                return;
            }
            case 107: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs for states 108..132.
     */
    private void enterSystemState() {
        switch (DCChallenge.state) {
            // Reset: restores every progress value to its first-run value, saves, and dispatches
            // command 189, so the state moves on to screen 4 within the same call.
            case 114: {
                this.leader = 1;
                this.roundLeader = this.leader;
                this.settingsDefault = true;
                this.tutorialPending = true;
                this.unlockedTracks = 0;
                this.newUnlock = false;
                for (int i = 0; i < this.trackWins.length; ++i) {
                    this.trackWins[i] = 0;
                }
                for (int j = 0; j < this.trackScores.length; ++j) {
                    this.trackScores[j] = 0;
                }
                this.progressTrack = 0;
                this.selectedLeague = 0;
                for (int k = 0; k < this.cupSelection.length; ++k) {
                    this.cupSelection[k] = 0;
                }
                this.saveProgress();
                this.handleResult(new int[] { 1, 189 });
                return;
            }
            case 120:
            case 121:
            case 130: {
                // 120, 121 and 130 reset the loader, 132 only re-arms its one-frame wait, and all
                // of them clear the soft-key bar through MainCanvas.clearBar().
                this.loadStep = 0;
            }
            // falls through
            case 132: {
                this.waitFrameDone = false;
            }
            // falls through
            case 131: {
                MainCanvas.clearBar();
                break;
            }
            case 128: {
                MainCanvas.clearBar();
                final int track = this.trackIndex();
                DCChallenge.game.setup(track, this.playerCars[this.currentPlayer], 0, DCChallenge.TRACK_DATA[track], 0);
                DCChallenge.progress = 1;
                // The tutorial load ends in state 100.
                DCChallenge.afterGameLoadState = 100;
                this.setState(123, false);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Central transition. It clears held keys and queued key events, stores the new state and
     * saves the cursor choices of the state being left. It then records the return state (when
     * remember is set and the target is a menu screen), enters that screen, runs the entry handler
     * for its range and updates music. The state must be stored before the handlers run, because
     * they switch on it. Handlers may call setState again, so one call can pass through several
     * states.
     */
    private void setState(final int newState, final boolean remember) {
        final int previousState = DCChallenge.state;
        DCChallenge.keyState = 0;
        this.keyCount = 0;
        DCChallenge.state = newState;
        // Leaving the reset state puts screen 8's cursor back on the top row.
        if (previousState == 114 && this.screens != null && this.screens[8] != null) {
            this.screens[8].setCursor(0);
        }
        if (previousState == 6) {
            this.screens[6].setCursor(0);
        }
        if (previousState == 10) {
            this.selectedLeague = this.screens[10].cursor;
            // Leaving the league list onto the current frontier league moves the cup cursor to the
            // frontier cup. Example: with 27 unlocked and league 1, the cup is 27/5 - 5 = 0.
            if (this.selectedLeague == this.unlockedTracks / 25) {
                this.cupSelection[this.selectedLeague] = this.unlockedTracks / 5 - this.selectedLeague * 5;
            }
        }
        // Only cup mode stores the cup cursor.
        if (previousState == 11 && this.gameMode == 4) {
            this.cupSelection[this.league] = this.screens[11].cursor;
        }
        // Leaving the main menu points the league and cup cursors at the frontier, with the same
        // guard as loadProgress.
        if (previousState == 3 && this.unlockedTracks < 99) {
            this.selectedLeague = this.unlockedTracks / 25;
            this.cupSelection[this.selectedLeague] = this.unlockedTracks / 5 % 5;
        }
        // Only states 0..16 index screens and returnStates.
        if (DCChallenge.state >= 0 && DCChallenge.state <= 16) {
            if (remember) {
                this.returnStates[DCChallenge.state] = previousState;
            }
            this.screens[DCChallenge.state].enter();
        }
        if (DCChallenge.state <= 21) {
            this.enterMenuState();
        }
        else if (DCChallenge.state >= 22 && DCChallenge.state <= 40) {
            this.enterGameState();
        }
        else if (DCChallenge.state >= 41 && DCChallenge.state <= 107) {
            this.enterMiniGameState();
        }
        else if (DCChallenge.state >= 108 && DCChallenge.state <= 132) {
            this.enterSystemState();
        }
        this.updateMusic();
    }
    
    /**
     * Draws the dialog. While it is opening, only an empty frame is drawn, growing from the
     * centre. Example: after 175 of 350 ms it is half size. Nothing is drawn while a new dialog is
     * still queued in dialogText.
     */
    private void paintDialog(final Graphics graphics) {
        if (this.dialogText != null) {
            return;
        }
        if (this.dialogOpenTime > 0) {
            final int width = this.dialogWidth * (350 - this.dialogOpenTime) / 350;
            final int height = this.dialogHeight * (350 - this.dialogOpenTime) / 350;
            final int x = this.dialogX + (this.dialogWidth >> 1) - (width >> 1);
            final int y = this.dialogY + (this.dialogHeight >> 1) - (height >> 1);
            // dialogOverRace is refreshed only while the frame is growing.
            if (DCChallenge.state == 33 || DCChallenge.state == 100) {
                DCChallenge.dialogOverRace = true;
            }
            else {
                DCChallenge.dialogOverRace = false;
            }
            MenuScreen.paintFrame(graphics, x, y, width, height, false, false);
            return;
        }
        this.dialog.paint(graphics, this.dialogX, this.dialogY);
    }
    
    /**
     * Counts down only while above zero, so it can end slightly below zero.
     */
    private void updateDialogTimer(final int elapsed) {
        if (this.dialogTimer > 0) {
            this.dialogTimer -= elapsed;
        }
    }
    
    /**
     * Draws one of two alternating images for a player, centred above the soft-key bar. images[44
     * + player*2] and the image after it swap every 512 ms through bit 9 of elapsedTime. Example:
     * player 1 shows images 46 and 47 in turn.
     */
    private void paintPlayerIcon(final Graphics graphics, final int player, final boolean visible) {
        if (visible) {
            final int offset = this.screenHeight >> 5;
            final int y = this.screenHeight - MainCanvas.softKeyBarHeight() - 16 - offset;
            final int imageIndex = 44 + player * 2 + (this.elapsedTime >> 9 & 0x1);
            graphics.drawImage(DCChallenge.images[imageIndex], this.screenWidth / 2, y + 7, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    /**
     * Draws a loading bar. plain=true gives a black-on-white bar. Otherwise a framed bar is drawn,
     * optionally under the images[43] image, in which case the bar's y is recalculated to sit below
     * it. Example: 240 wide gives barX 45, width 150 and height 13.
     */
    private void paintProgress(final Graphics graphics, final int percent, final boolean plain) {
        final int barX = (this.screenWidth >> 3) + (this.screenWidth >> 4);
        int barY = (this.screenHeight >> 1) + (this.screenHeight >> 6) + 3 + 2;
        final int barWidth = this.screenWidth - (barX << 1);
        final int barHeight = (barWidth >> 4) + (barWidth >> 5);
        // Example: 50% of a 150-wide bar fills 75 px.
        final int filled = percent * barWidth / 100;
        if (!plain) {
            MenuScreen.paintBackground(graphics);
            if (DCChallenge.images[43] != null && !this.reloading) {
                final int gap = this.screenHeight >> 4;
                final int blockHeight = DCChallenge.images[43].getHeight() + barHeight + gap;
                final int imageY = (this.screenHeight >> 1) - (blockHeight >> 1);
                barY = (this.screenHeight >> 1) + (blockHeight >> 1) - barHeight;
                graphics.drawImage(DCChallenge.images[43], this.screenWidth >> 1, imageY, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(1313804);
            // A dark backing one pixel inside the frame, then the fill in two tones, with the
            // second band starting 2 px down.
            graphics.fillRect(barX - 3 + 1, barY - 3 + 1, barWidth + 6, barHeight + 6);
            graphics.setColor(16735813);
            graphics.fillRect(barX, barY, filled, barHeight);
            graphics.setColor(15408896);
            graphics.fillRect(barX, barY + 2, filled, barHeight - 3);
            graphics.setColor(2892378);
            // Three nested outlines, each inset by one more pixel.
            graphics.drawRect(barX - 3, barY - 3, barWidth + 6 - 1, barHeight + 6 - 1);
            graphics.setColor(13338879);
            graphics.drawRect(barX - 3 + 1, barY - 3 + 1, barWidth + 6 - 3, barHeight + 6 - 3);
            graphics.setColor(8389636);
            graphics.drawRect(barX - 3 + 2, barY - 3 + 2, barWidth + 6 - 5, barHeight + 6 - 5);
        }
        else {
            // Plain form: a white screen, a black outline 2 px outside the bar and a black fill.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.drawRect(barX - 2, barY - 2, barWidth + 4 - 1, barHeight + 4 - 1);
            graphics.fillRect(barX, barY, filled, barHeight);
        }
    }
    
    /**
     * Main paint. Priority order: a frame skip on request, the state-132 placeholder bar, a
     * pending progress bar, then nothing while reloading or loading (123) or while a dialog is
     * queued. After that comes per-state drawing.
     */
    public final void paint(final Graphics graphics) {
        if (this.skipPaint) {
            this.skipPaint = false;
            return;
        }
        if (DCChallenge.state == 132) {
            this.paintProgress(graphics, 1, false);
            return;
        }
        if (DCChallenge.progress > 0) {
            if (DCChallenge.state == 1) {
                this.paintProgress(graphics, DCChallenge.progress, true);
            }
            else {
                this.paintProgress(graphics, DCChallenge.progress, false);
            }
            // During a reload the bar stays pending, so later paints redraw it until it reaches
            // 100. Otherwise it is shown once.
            if (!this.reloading || DCChallenge.progress == 100) {
                DCChallenge.progress = 0;
            }
            return;
        }
        if (this.reloading) {
            return;
        }
        if (DCChallenge.state == 123) {
            return;
        }
        if (this.dialogText != null) {
            return;
        }
        switch (DCChallenge.state) {
            case 20: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(DCChallenge.images[0], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            case 21: {
                this.screens[17].paint(graphics, 0, 0);
                return;
            }
            // Score states paint the result screen under the dialog.
            case 32:
            case 35:
            case 38:
            case 114: {
                this.scoreScreen.paint(graphics, 0, 0);
                this.paintDialog(graphics);
                return;
            }
            // Race and mini-game dialog states draw the game and then fall through to draw the
            // dialog.
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107: {
                DCChallenge.game.paint(graphics);
            }
            // falls through
            case 115: {
                this.paintDialog(graphics);
                return;
            }
            // Play states draw only the game. Their entry handlers set the soft-key bar.
            case 36:
            case 102:
            case 104:
            case 106: {
                DCChallenge.game.paint(graphics);
                if (DCChallenge.state == 102) {
                    return;
                }
                if (DCChallenge.state == 104) {
                    return;
                }
                if (DCChallenge.state == 106) {
                    return;
                }
                break;
            }
            case 37: {
                return;
            }
            case 110: {
                return;
            }
            case 111: {
                if (MainCanvas.setting(5) != null) {
                    MenuScreen.fillGradient(graphics, 0, 0, MainCanvas.width(), MainCanvas.height(), 6534708, 6534708, 4);
                    Extra.paint(graphics);
                    return;
                }
                break;
            }
            case 112: {
                return;
            }
            case 113: {
                DCChallenge.portal.paint(graphics);
                break;
            }
            case 120: {
                // Staged loader of 28 steps: step 14 gives 50%, and -1 means done and shows 100%.
                int percent = this.loadStep * 100 / 28;
                if (this.loadStep == -1) {
                    percent = 100;
                }
                this.paintProgress(graphics, percent, true);
                return;
            }
            case 121:
            case 130: {
                int percent = this.loadStep * 100 / 28;
                if (this.loadStep == -1) {
                    percent = 100;
                }
                this.paintProgress(graphics, percent, false);
                return;
            }
            case 123: {
                // Game loader at ten per step: step 7 gives 70%.
                int percent = this.loadStep * 10;
                if (this.loadStep == -1) {
                    percent = 100;
                }
                this.paintProgress(graphics, percent, false);
                return;
            }
            default: {
                if (DCChallenge.state < 0 || DCChallenge.state > 16) {
                    break;
                }
                this.screens[DCChallenge.state].paint(graphics, 0, 0);
                // Screen 12 adds the icon of the player under the cursor, counted from 1.
                if (DCChallenge.state == 12) {
                    this.paintPlayerIcon(graphics, this.screens[12].cursor + 1, true);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Replays the events queued by keyEvent, in order, into whichever handler owns the state.
     * Dialog states send them to the dialog, play states check for pause, state 111 sends them to
     * Extra and 113 to the portal, and menu states 0..16 send them to their screen. Other states
     * drop them.
     */
    private void processKeys() {
        for (int i = 0; i < this.keyCount; ++i) {
            final int keyCode = this.keyCodes[i];
            final int action = this.keyActions[i];
            switch (DCChallenge.state) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 38:
                case 40:
                case 100:
                case 101:
                case 103:
                case 105:
                case 107:
                case 114:
                case 115: {
                    this.dialog.key(keyCode, action);
                    break;
                }
                case 36:
                case 102:
                case 104:
                case 106: {
                    // Action 3 with key code 9 in a playing state sets pauseRequested, which the
                    // next tick treats as a pause request.
                    if (action == 3 && keyCode == 9) {
                        this.pauseRequested = true;
                    }
                    break;
                }
                // States 37, 110 and 112 take no keys.
                case 37:
                case 110:
                case 112: {
                    break;
                }
                case 111: {
                    if (MainCanvas.setting(5) != null) {
                        Extra.key(keyCode, action);
                    }
                    break;
                }
                case 113: {
                    DCChallenge.portal.key(keyCode, action);
                    break;
                }
                default: {
                    if (DCChallenge.state < 0 || DCChallenge.state > 16) {
                        break;
                    }
                    this.screens[DCChallenge.state].key(keyCode, action);
                    break;
                }
            }
            // Cheat-only shortcut. Pressing # during a race sets Race.stats[30] to 1000
            // and calls Race.setPhase(10).
            if (action == 0 && keyCode == Canvas.KEY_POUND && this.cheatEnabled && DCChallenge.game != null) {
                Race.stats[30] = 1000;
                Race.setPhase(10);
            }
        }
    }
    
    /**
     * Sets the music and effect levels to 3 when on or 0 when off, then lets updateMusic start or
     * stop the music.
     */
    private void setSound(final boolean enabled) {
        this.soundEnabled = enabled;
        if (enabled) {
            MainCanvas.setMusicLevel(3);
            MainCanvas.setEffectLevel(3);
        }
        else {
            MainCanvas.setMusicLevel(0);
            MainCanvas.setEffectLevel(0);
        }
        this.updateMusic();
    }
    
    /**
     * Handles results of kind command[0] == 1, where command[1] is the id. Ids not matched here go
     * on to handleGameCommand and then handleOtherCommand, so an id is handled only by the first
     * switch that lists it.
     */
    private void handleCommand(final int[] command) {
        switch (command[1]) {
            // Applies screen 1's choice, then goes to the portal if it wants to show at point 2,
            // else to the sound prompt (2).
            case 104: {
                this.reloadResources(this.screens[1].cursor);
                saveSettings();
                if (DCChallenge.portal.notifyPoint(2)) {
                    this.setState(113, false);
                    // portalFromStart is set after setState. State 113 reads it only on a later
                    // update tick.
                    DCChallenge.portalFromStart = true;
                    return;
                }
                this.setState(2, false);
                return;
            }
            // Choosing the option already applied only returns to options (4). A new option
            // reloads resources; reloadPending moves to state 4 on the next tick without a key
            // press, and skipPaint drops one frame.
            case 105: {
                final int selection = this.screens[6].cursor;
                if (this.selectedOption == selection) {
                    this.setState(4, false);
                    return;
                }
                this.selectedOption = selection;
                this.reloadResources(this.selectedOption);
                saveSettings();
                this.reloadPending = true;
                this.skipPaint = true;
                return;
            }
            case 108: {
                this.setState(16, true);
                return;
            }
            case 180: {
                // Sound toggle on screen 4. Switching it on also plays effect 65545 once.
                if (this.screens[4].getToggle(3) != 0) {
                    this.setSound(true);
                    MainCanvas.playEffect(65545, 1);
                    return;
                }
                this.setSound(false);
                return;
            }
            case 181: {
                // Commands 181 and 182 answer the startup sound prompt and then go to the first
                // splash (20).
                this.setSound(true);
                this.setState(20, false);
                saveSettings();
                return;
            }
            case 182: {
                this.setSound(false);
                this.setState(20, false);
                saveSettings();
                return;
            }
            case 187: {
                this.setState(114, false);
                return;
            }
            case 189: {
                this.setState(4, false);
                return;
            }
            case 198: {
                this.setState(14, true);
                return;
            }
            case 203: {
                // Back to the state this screen was entered from.
                this.setState(this.returnStates[DCChallenge.state], false);
                return;
            }
            default: {
                this.handleGameCommand(command);
                return;
            }
        }
    }
    
    /**
     * Second dispatch stage: pause menu, mode setup and race flow commands.
     */
    private void handleGameCommand(final int[] command) {
        switch (command[1]) {
            // Resume from pause. The portal is told point 7 and the bar is cleared.
            case 102: {
                DCChallenge.portal.notifyPoint(7);
                MainCanvas.clearBar();
                switch (DCChallenge.pausedState) {
                    // A paused race resumes by setting the state directly, so enterGameState does
                    // not run again. The clock clamp in update limits the time skipped.
                    // Race.stats[4] is reset from 1 to 0.
                    case 36: {
                        MainCanvas.setBarEntry(9, 0);
                        DCChallenge.state = DCChallenge.pausedState;
                        if (Race.stats[4] == 1) {
                            Race.stats[4] = 0;
                        }
                        break;
                    }
                    // States 100 and 115 re-enter the dialog before setState, which then runs
                    // their entry handler.
                    case 100:
                    case 115: {
                        this.dialog.enter();
                    }
                    // falls through
                    default: {
                        this.setState(DCChallenge.pausedState, false);
                        break;
                    }
                }
                this.updateMusic();
                return;
            }
            case 103: {
                this.openMainMenu();
                return;
            }
            // Two-player setup: cars 1 and 2, scores cleared and mode 1, then the league list.
            case 107: {
                this.playerCars[0] = 1;
                this.playerCars[1] = 2;
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                this.totalScores[0] = 0;
                this.totalScores[1] = 0;
                this.totalScores[2] = 0;
                this.playerCount = 2;
                this.setupIndex = 2;
                this.gameMode = 1;
                this.race = 0;
                this.currentPlayer = 0;
                this.setState(10, true);
                return;
            }
            case 111: {
                // With more than one player the cup list is skipped, and cup keeps its previous
                // value.
                this.league = this.screens[10].cursor;
                if (this.playerCount > 1) {
                    this.setState(28, false);
                    return;
                }
                this.setState(11, true);
                return;
            }
            // Starts the cursor's cup from race 0, and progressTrack is set to the cup's first
            // track.
            case 112: {
                this.playerCars[0] = 1;
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                this.totalScores[0] = 0;
                this.totalScores[1] = 0;
                this.totalScores[2] = 0;
                this.playerCount = 1;
                this.setupIndex = 0;
                this.currentPlayer = 0;
                this.gameMode = 4;
                this.cup = this.screens[11].cursor;
                this.race = 0;
                this.progressTrack = (this.league * 5 + this.cup) * 5 + this.race;
                this.setState(28, false);
                return;
            }
            case 113: {
                // Player count from screen 9's cursor, counted from 1.
                this.playerCount = this.screens[9].cursor + 1;
                this.setupIndex = 0;
                this.gameMode = 1;
                this.setState(12, true);
                return;
            }
            // Stores the car chosen on screen 12 in slot setupIndex-1 (here 0), then opens the
            // league list with league preset to 1.
            case 114: {
                this.setupIndex = 1;
                this.playerCount = 1;
                this.league = 1;
                this.race = 0;
                this.currentPlayer = 0;
                this.playerCars[this.setupIndex - 1] = this.screens[12].cursor + 1;
                this.setState(10, true);
                return;
            }
            case 117: {
                this.openMainMenu();
                return;
            }
            // A pending tutorial goes first, through state 128.
            case 118: {
                if (this.tutorialPending) {
                    this.setState(128, false);
                    return;
                }
                this.setState(28, false);
                return;
            }
            case 119: {
                this.setState(36, false);
                return;
            }
            case 120: {
                this.setState(132, false);
                return;
            }
            case 121: {
                this.setState(40, false);
                return;
            }
            case 123: {
                this.openMainMenu();
                return;
            }
            case 125: {
                this.nextRace();
                return;
            }
            case 197: {
                this.setState(12, true);
                return;
            }
            // Resets to cup mode, then opens car screen 12.
            case 199: {
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                this.totalScores[0] = 0;
                this.totalScores[1] = 0;
                this.totalScores[2] = 0;
                this.playerCount = 1;
                this.setupIndex = 0;
                this.race = 0;
                this.currentPlayer = 0;
                this.gameMode = 4;
                this.setState(12, true);
                return;
            }
            case 200: {
                // random() % 1 is always 0, so the car is always 1.
                this.playerCars[0] = this.random() % 1 + 1;
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                this.totalScores[0] = 0;
                this.totalScores[1] = 0;
                this.totalScores[2] = 0;
                this.playerCount = 1;
                this.setupIndex = 0;
                this.currentPlayer = 0;
                // Picks a random reachable track in 0..unlockedTracks, at most the last of
                // TRACK_DATA, and splits it into league/cup/race. Example: 38 gives league 1,
                // cup 2, race 3.
                final int randomTrack = this.random() % Math.min(this.unlockedTracks + 1, DCChallenge.TRACK_DATA.length);
                this.league = randomTrack / 25;
                this.cup = randomTrack / 5 % 5;
                this.race = randomTrack % 5;
                this.gameMode = 5;
                this.setState(28, false);
                return;
            }
            // Tutorial setup: league 0, race 0 and mode 6.
            case 201: {
                this.playerCars[0] = this.random() % 1 + 1;
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                this.totalScores[0] = 0;
                this.totalScores[1] = 0;
                this.totalScores[2] = 0;
                this.playerCount = 1;
                this.setupIndex = 0;
                this.race = 0;
                this.league = 0;
                this.currentPlayer = 0;
                this.gameMode = 6;
                // If the portal wants to show first, the tutorial load (128) runs after it through
                // globals[4].
                if (DCChallenge.portal.notifyPoint(3)) {
                    DCChallenge.globals[4] = 128;
                    this.setState(113, false);
                    return;
                }
                this.setState(128, false);
                return;
            }
            // 213 retries the track, and 214 returns to the cup list.
            case 213: {
                this.setState(28, false);
                return;
            }
            case 214: {
                this.setState(11, false);
                return;
            }
            default: {
                this.handleOtherCommand(command);
                return;
            }
        }
    }
    
    /**
     * Last dispatch stage. Any other id in 0..16 opens that menu screen and remembers the return.
     */
    private void handleOtherCommand(final int[] command) {
        switch (command[1]) {
            case 109: {
                this.setState(this.returnStates[DCChallenge.state], false);
                return;
            }
            // After the score screen, cup mode returns to the league list when the cup's last race
            // unlocked something, and to the cup list otherwise. Mode 5 goes to screen 8.
            // Multiplayer moves to the next race starting with player 0, or to screen 8 after five
            // races. Other modes leave next at -1, so the state does not change.
            case 122: {
                int next = -1;
                if (this.gameMode == 4) {
                    if (this.race + 1 == 5) {
                        if (this.newUnlock) {
                            next = 10;
                        }
                        else {
                            next = 11;
                        }
                    }
                    else {
                        next = 11;
                    }
                }
                else if (this.gameMode == 5) {
                    next = 8;
                }
                else if (this.gameMode == 1) {
                    this.currentPlayer = 0;
                    ++this.race;
                    this.roundLeader = this.leader;
                    if (this.race >= 5) {
                        next = 8;
                    }
                    else {
                        // Loads the next multiplayer race directly, so next stays at -1.
                        this.setState(28, false);
                    }
                }
                if (next != -1) {
                    this.setState(next, false);
                    return;
                }
                break;
            }
            case 170: {
                this.setState(101, false);
                return;
            }
            case 171: {
                this.setState(102, false);
                return;
            }
            case 172: {
                this.setState(104, false);
                return;
            }
            case 173: {
                this.setState(106, false);
                return;
            }
            case 174: {
                this.tutorialPending = false;
                this.setState(28, false);
                return;
            }
            case 183: {
                return;
            }
            case 184: {
                // Only when setting 5 is present: suspends the canvas, starts Extra and remembers
                // the return.
                if (MainCanvas.setting(5) != null) {
                    MainCanvas.suspendForExtra();
                    startExtra();
                    this.setState(111, true);
                    return;
                }
                break;
            }
            case 185:
            // Returns from the cheat dialog straight to the saved state without setState, so no
            // return state or cursor changes, and re-enters screen 3.
            case 191: {
                DCChallenge.keyState = 0;
                DCChallenge.state = DCChallenge.cheatReturnState;
                MainCanvas.clearBar();
                this.screens[3].enter();
                return;
            }
            case 194: {
                // Asks the midlet to exit through exitRequested.
                GameMidlet.getInstance().exitRequested = true;
                return;
            }
            case 195: {
                this.setState(this.returnStates[DCChallenge.state], false);
                return;
            }
            case 196: {
                // Sound toggle on the pause screen, working like command 180 on screen 4.
                if (this.screens[0].getToggle(2) != 0) {
                    this.setSound(true);
                    MainCanvas.playEffect(65545, 1);
                    return;
                }
                this.setSound(false);
                break;
            }
            case 202: {
                this.setState(10, true);
                return;
            }
            case 212: {
                // The portal is told point 4 and opened with a remembered return.
                DCChallenge.portal.notifyPoint(4);
                this.setState(113, true);
                return;
            }
            default: {
                if (command[1] >= 0 && command[1] <= 16) {
                    this.setState(command[1], true);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Routes a screen or dialog result. null means nothing happened this tick, and kind 1 is a
     * command. For other kinds, command[1] 5 goes back (after resetting the cursor) and 6 opens
     * screen 15.
     */
    private void handleResult(final int[] command) {
        if (command == null) {
            return;
        }
        if (command[0] == 1) {
            this.handleCommand(command);
            return;
        }
        switch (command[1]) {
            case 5: {
                final int screen = DCChallenge.state;
                this.screens[screen].setCursor(0);
                this.setState(this.returnStates[screen], false);
                break;
            }
            case 6: {
                this.setState(15, true);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Per-frame tick, in this order: exit check in menus, the state 132 wait, and loading work,
     * which ends the tick while loading. Next comes building a queued dialog, which also ends the
     * tick. Then key processing, pause handling and the per-state logic run.
     */
    public final void update(final int elapsed) {
        if (DCChallenge.state <= 16) {
            this.exitIfRequested();
        }
        // The first tick here only sets waitFrameDone; the second moves to state 28.
        if (DCChallenge.state == 132) {
            if (this.waitFrameDone) {
                this.setState(28, false);
            }
            this.waitFrameDone = true;
        }
        if (DCChallenge.state == 123 || DCChallenge.state == 120 || DCChallenge.state == 121 || DCChallenge.state == 130 || this.reloadPending) {
            // A key press while loading skips this tick's loading work, drops the queued keys and
            // skips one paint.
            if (this.keyPressed) {
                DCChallenge.keyState = 0;
                this.keyCount = 0;
                this.keyPressed = false;
                this.skipPaint = true;
                return;
            }
            if (this.reloadPending) {
                this.reloadPending = false;
                this.setState(4, false);
                return;
            }
            // -1 means the loader finished on the last tick, so this leaves for the target state
            // and replaces the marker. State 120 goes on through the portal or to the sound
            // prompt.
            if (this.loadStep == -1) {
                switch (DCChallenge.state) {
                    case 120: {
                        if (DCChallenge.portal.notifyPoint(2)) {
                            this.setState(113, false);
                            DCChallenge.portalFromStart = true;
                        }
                        else {
                            this.setState(2, false);
                        }
                        this.loadStep = 28;
                        break;
                    }
                    case 121:
                    case 130: {
                        this.setState(DCChallenge.afterLoadState, false);
                        this.loadStep = 28;
                        break;
                    }
                    case 123: {
                        this.updateMusic();
                        this.setState(DCChallenge.afterGameLoadState, false);
                        this.loadStep = 11;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // game.load() is polled in every race, mini-game and load state. While it returns a step
        // below 11, the tick does nothing but loading.
        switch (DCChallenge.state) {
            case 33:
            case 34:
            case 36:
            case 40:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 123: {
                this.loadStep = DCChallenge.game.load();
                // game.load() returns load steps below 11 until the game is ready. Example: step 4
                // shows 41%. At step 10 loadStep becomes -1, so the next tick leaves state 123.
                if (this.loadStep < 11) {
                    // Step 1 stops the music and forgets its id, so updateMusic starts the
                    // gameplay track once loading ends.
                    if (this.loadStep == 1) {
                        MainCanvas.stopMusic();
                        DCChallenge.globals[0] = -1;
                    }
                    DCChallenge.progress = this.loadStep * 10 + 1;
                    DCChallenge.keyState = 0;
                    if (this.loadStep == 10) {
                        this.loadStep = -1;
                    }
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Building the dialog takes the whole tick, and its input is read from the next tick on.
        if (this.dialogText != null) {
            this.createDialog(this.dialogText, this.dialogCommands);
            this.dialogText = null;
            return;
        }
        this.elapsedTime += elapsed;
        DCChallenge.keyLatch = DCChallenge.keyState;
        this.screenWidth = MainCanvas.width();
        this.screenHeight = MainCanvas.height();
        // Queued keys are handled once per tick and then discarded.
        if (this.keyCount > 0) {
            this.processKeys();
            this.keyCount = 0;
        }
        // Splash states ignore the request. Only race and mini-game style states above 16 actually
        // pause and notify the portal at point 6; menus, loaders, the reset, Extra and portal
        // states just clear the request.
        if (this.pauseRequested && DCChallenge.state != 20 && DCChallenge.state != 21) {
            this.updateMusic();
            if (DCChallenge.state > 16 && DCChallenge.state != 110 && DCChallenge.state != 112 && DCChallenge.state != 114 && DCChallenge.state != 120 && DCChallenge.state != 121 && DCChallenge.state != 130 && DCChallenge.state != 20 && DCChallenge.state != 21 && DCChallenge.state != 111 && DCChallenge.state != 113) {
                DCChallenge.portal.notifyPoint(6);
                this.pause();
            }
            this.pauseRequested = false;
        }
        switch (DCChallenge.state) {
            case 20:
            case 21: {
                // Bit 0x400 (key 5 held) ends the splash early. Splash 20 is followed by 21, and
                // 21 by the main menu.
                if (this.splashTime > 0 && (DCChallenge.keyState & 0x400) == 0x0) {
                    this.splashTime -= elapsed;
                    return;
                }
                this.setState((DCChallenge.state == 20) ? 21 : 3, false);
                return;
            }
            case 32:
            case 35:
            case 38:
            case 114: {
                // The score screen ticks, but its result is discarded; input comes from the dialog
                // drawn over it.
                this.scoreScreen.takeResult(elapsed);
            }
            // falls through
            case 115: {
                // Dialog input is ignored until the opening animation ends.
                if (this.dialogOpenTime > 0) {
                    this.dialogOpenTime -= elapsed;
                    return;
                }
                final int[] result = this.dialog.takeResult(elapsed);
                this.updateDialogTimer(elapsed);
                this.handleResult(result);
                return;
            }
            case 33:
            case 34:
            case 40:
            case 100:
            case 101:
            case 103:
            case 105:
            case 107: {
                // Keeps the game animating, with no keys and no time step, while the dialog is up.
                DCChallenge.game.update(0, 0);
                if (this.dialogOpenTime > 0) {
                    this.dialogOpenTime -= elapsed;
                    return;
                }
                final int[] result = this.dialog.takeResult(elapsed);
                this.updateDialogTimer(elapsed);
                this.handleResult(result);
                return;
            }
            case 36: {
                // The simulation clock globals[1] is clamped to between 140 ms behind and 20 ms
                // ahead of real time, so a stall costs at most 7 catch-up steps and cannot speed
                // the game up.
                if (DCChallenge.globals[1] < this.elapsedTime - 140) {
                    DCChallenge.globals[1] = this.elapsedTime - 140;
                }
                if (DCChallenge.globals[1] > this.elapsedTime + 20) {
                    DCChallenge.globals[1] = this.elapsedTime + 20;
                }
                // Advance the race in fixed 20 ms steps
                while (DCChallenge.globals[1] < this.elapsedTime) {
                    DCChallenge.globals[1] += 20;
                    // Stepping continues until game.update returns 11 or the 0x1000 flag (cheat #)
                    // is set; either one ends the race.
                    if (DCChallenge.game.update(DCChallenge.keyState, 20) != 11 && (DCChallenge.keyState & 0x1000) == 0x0) {
                        continue;
                    }
                    DCChallenge.keyState = 0;
                    // Once the race ends, cup mode stores the track's score and win and may unlock
                    // a track. Every mode records Race.stats[30] into the round and total score,
                    // progress is saved, and finish state 34 follows.
                    if (DCChallenge.state == 36) {
                        final int track = this.trackIndex();
                        if (this.gameMode == 4) {
                            this.trackScores[track] = (short)Race.stats[48];
                            // A race counts as won when Race.stats[23] <= Race.stats[22]. trackWins
                            // only ever goes from 0 to 1.
                            if (Race.stats[23] <= Race.stats[22] && this.trackWins[track] < 1) {
                                this.trackWins[track] = 1;
                            }
                            if (this.gameMode == 4) {
                                this.updateUnlocks();
                            }
                        }
                        this.roundScores[this.currentPlayer] = Race.stats[30];
                        this.totalScores[this.currentPlayer] += this.roundScores[this.currentPlayer];
                        if (this.gameMode == 1) {
                            // Example: totals of 300 and 300 give leader 1.
                            this.leader = ((this.totalScores[0] >= this.totalScores[1]) ? 1 : 2);
                            if (this.race == 0) {
                                this.roundLeader = this.leader;
                            }
                        }
                        this.saveProgress();
                        this.setState(34, false);
                        return;
                    }
                }
                break;
            }
            case 37: {
                return;
            }
            case 102:
            case 104:
            case 106: {
                // Each input stage keeps only its own key bits. Stage 102 watches 0x40 (key 4) and
                // 104 watches 0x80 (key 6). Stage 106 keeps 0x40, 0x80 and 0x400 but watches only
                // 0x400 (key 5).
                int mask;
                if (DCChallenge.state == 102) {
                    DCChallenge.keyState &= 0x40;
                    mask = 64;
                }
                else if (DCChallenge.state == 104) {
                    DCChallenge.keyState &= 0x80;
                    mask = 128;
                }
                else {
                    DCChallenge.keyState &= 0x4C0;
                    mask = 1024;
                }
                // The stage ends on release. Holding the key gives phase 1, and the first tick
                // after release gives phase 2.
                if ((DCChallenge.keyState & mask) != 0x0) {
                    this.inputPhase = 1;
                }
                else if (this.inputPhase == 1) {
                    this.inputPhase = 2;
                }
                else {
                    this.inputPhase = 0;
                }
                // The same clock clamp and 20 ms steps as the race loop.
                if (DCChallenge.globals[1] < this.elapsedTime - 140) {
                    DCChallenge.globals[1] = this.elapsedTime - 140;
                }
                if (DCChallenge.globals[1] > this.elapsedTime + 20) {
                    DCChallenge.globals[1] = this.elapsedTime + 20;
                }
                while (DCChallenge.globals[1] < this.elapsedTime) {
                    DCChallenge.globals[1] += 20;
                    DCChallenge.game.update(DCChallenge.keyState, 20);
                }
                if (this.inputPhase > 1) {
                    if (DCChallenge.state == 102) {
                        this.setState(103, false);
                    }
                    else if (DCChallenge.state == 104) {
                        this.setState(105, false);
                    }
                    else {
                        // Stage 106 starts a 1 ms delay. With a nonzero elapsed it runs out in
                        // this same tick and moves to 107.
                        this.inputPhase = 0;
                        this.finishDelay = 1;
                    }
                }
                if (this.finishDelay > 0) {
                    this.finishDelay -= elapsed;
                    if (this.finishDelay <= 0) {
                        this.setState(107, false);
                        return;
                    }
                }
                break;
            }
            case 110: {
                return;
            }
            case 111: {
                final int result;
                // Extra returns 0 while running. Any other result resumes the canvas and returns
                // to the main menu, and a result of 1 also keeps the current music through that
                // change.
                if (MainCanvas.setting(5) != null && (result = Extra.update(elapsed)) != 0) {
                    if (result == 1) {
                        this.keepMusic = true;
                    }
                    MainCanvas.resumeFromExtra();
                    this.setState(3, false);
                    return;
                }
                break;
            }
            case 112: {
                return;
            }
            case 113: {
                final int result;
                // Results 0 and 3 keep the portal running, and 4 means it is active.
                if ((result = DCChallenge.portal.update(elapsed)) != 0 && result != 3) {
                    final boolean wasActive = DCChallenge.portalActive;
                    DCChallenge.portalActive = (result == 4);
                    if (DCChallenge.portalActive != wasActive) {
                        this.createScreens();
                    }
                    // A destination queued in globals[4] takes priority. If it is the screen-8
                    // path, its back target is forced to the main menu.
                    if (DCChallenge.globals[4] != -1) {
                        this.setState(DCChallenge.globals[4], false);
                        if (DCChallenge.globals[4] == 8) {
                            this.returnStates[DCChallenge.globals[4] - 0] = 3;
                        }
                        DCChallenge.globals[4] = -1;
                    }
                    else if (DCChallenge.portalFromStart) {
                        this.setState(2, false);
                    }
                    else {
                        this.setState(3, false);
                    }
                    DCChallenge.portalFromStart = false;
                    return;
                }
                break;
            }
            case 120:
            case 121:
            case 130: {
                // One loader step per tick, so the bar can repaint between steps.
                this.loadNextStep();
                break;
            }
            case 131: {
                // A reloadDelay below zero waits one tick per unit before the reload.
                if (this.reloadDelay < 0) {
                    ++this.reloadDelay;
                    return;
                }
                this.reloadResources(this.selectedOption);
                this.reloadDelay = 0;
                saveSettings();
                this.reloadPending = true;
                this.skipPaint = true;
                return;
            }
            default: {
                // Menu screens: each tick reads the screen's result and dispatches it.
                if (DCChallenge.state >= 0 && DCChallenge.state <= 16) {
                    this.handleResult(this.screens[DCChallenge.state].takeResult(elapsed));
                    if (DCChallenge.state == 1) {
                        final int selection = this.screens[1].cursor;
                        // A changed selection on screen 1 calls MainCanvas.setSetting(0, ...) with
                        // the matching previewEntries value. previewEntries must have an entry for
                        // each selectable row.
                        if (this.previewSelection != selection) {
                            this.previewSelection = selection;
                            MainCanvas.setSetting(0, this.previewEntries[this.previewSelection][1]);
                            return;
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Receives each raw key event. It checks the cheat sequence on the main menu, maps digit keys
     * to flag bits that it applies to keyState in play and splash states, queues the event for
     * update and records it in keyHistory. Action 0 is a press and action 1 a release.
     */
    public final void keyEvent(final int keyCode, final int action) {
        this.keyPressed = true;
        final int key = MainCanvas.digitKey(keyCode);
        if (MainCanvas.setting(16) != null && DCChallenge.state == 3 && action == 0) {
            // Ring match: the newest key goes to slot cheatIndex mod L, and slots cheatIndex+1
            // through cheatIndex+L (mod L) are read from oldest to newest against CHEAT_CODE.
            // Example with L 11 and cheatIndex 13: the key is written to slot 2, and slots 3..10,
            // 0, 1 and 2 are compared in that order.
            if (this.cheatBuffer == null) {
                this.cheatBuffer = new int[DCChallenge.CHEAT_CODE.length];
            }
            this.cheatBuffer[this.cheatIndex % DCChallenge.CHEAT_CODE.length] = key;
            boolean mismatch = false;
            for (int i = 0; i < DCChallenge.CHEAT_CODE.length; ++i) {
                if (this.cheatBuffer[(this.cheatIndex + i + 1) % DCChallenge.CHEAT_CODE.length] != DCChallenge.CHEAT_CODE[i]) {
                    mismatch = true;
                }
            }
            if (!mismatch) {
                if (!this.cheatEnabled) {
                    this.cheatEnabled = true;
                }
                // A match opens the state 115 dialog directly, without setState, and command 191
                // later restores the saved state.
                DCChallenge.cheatReturnState = DCChallenge.state;
                DCChallenge.state = 115;
                this.queueDialog(MainCanvas.text(22), new int[] { 191 }, false);
            }
            ++this.cheatIndex;
        }
        // Keys 1, 3, 7 and 9 map to the single bits 1, 2, 4 and 8. Keys 2 and 8 each set two bits,
        // and keys 4 and 6 each set one low bit and one high bit. Key 5 gives 0x400, 0 gives
        // 0x800, and # gives 0x1000 only with the cheat on.
        int flags = 0;
        switch (key) {
            case Canvas.KEY_POUND: {
                if (this.cheatEnabled) {
                    flags = 4096;
                }
                break;
            }
            case Canvas.KEY_NUM0: {
                flags = 2048;
                break;
            }
            case Canvas.KEY_NUM1: {
                flags = 1;
                break;
            }
            case Canvas.KEY_NUM2: {
                flags = 272;
                break;
            }
            case Canvas.KEY_NUM3: {
                flags = 2;
                break;
            }
            case Canvas.KEY_NUM4: {
                flags = (0x40 | 0x400000);
                break;
            }
            case Canvas.KEY_NUM5: {
                flags = 1024;
                break;
            }
            case Canvas.KEY_NUM6: {
                flags = (0x80 | 0x800000);
                break;
            }
            case Canvas.KEY_NUM7: {
                flags = 4;
                break;
            }
            case Canvas.KEY_NUM8: {
                flags = 544;
                break;
            }
            case Canvas.KEY_NUM9: {
                flags = 8;
                break;
            }
            default: {
                break;
            }
        }
        switch (key) {
            case Canvas.KEY_NUM2: {
                flags |= 0x10;
                flags |= 0x100;
                break;
            }
            case Canvas.KEY_NUM4: {
                flags |= 0x40;
                flags |= 0x400000;
                break;
            }
            case Canvas.KEY_NUM5: {
                flags |= 0x400;
                break;
            }
            case Canvas.KEY_NUM6: {
                flags |= 0x80;
                flags |= 0x800000;
                break;
            }
            case Canvas.KEY_NUM8: {
                flags |= 0x20;
                flags |= 0x200;
                break;
            }
            default: {
                break;
            }
        }
        // Flags change keyState only in the race, the input stages and the splashes. A press also
        // reaches keyLatch for this tick, and a release clears the bits from keyState.
        if (DCChallenge.state == 36 || DCChallenge.state == 102 || DCChallenge.state == 104 || DCChallenge.state == 106 || DCChallenge.state == 20 || DCChallenge.state == 21) {
            switch (action) {
                case 0: {
                    DCChallenge.keyState |= flags;
                    DCChallenge.keyLatch |= flags;
                    break;
                }
                case 1: {
                    DCChallenge.keyState &= ~flags;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // At most 16 events wait per tick; further ones are dropped.
        if (this.keyCount < 16) {
            this.keyCodes[this.keyCount] = keyCode;
            this.keyActions[this.keyCount] = action;
            ++this.keyCount;
        }
        if (action == 0) {
            this.keyHistory <<= 4;
            this.keyHistory |= (keyCode & 0xF);
        }
    }
    
    /**
     * Linear congruential step. The seed is replaced by itself shifted right arithmetically by 16,
     * and its low 16 bits are returned, so results range 0..65535. Example: seed 0 becomes
     * 1013904223, is shifted to 15470 and 15470 is returned.
     */
    public final int random() {
        this.randomSeed = this.randomSeed * 1664525 + 1013904223;
        this.randomSeed >>= 16;
        return this.randomSeed & 0xFFFF;
    }
    
    /**
     * Registers MainCanvas entries 0..16 with their values. Runs at loader step 0 and after every
     * resource reload.
     */
    private static void registerEntries() {
        MainCanvas.registerEntry(0, 3, null, 0);
        MainCanvas.registerEntry(1, 2, null, 0);
        MainCanvas.registerEntry(2, 7, null, 0);
        MainCanvas.registerEntry(3, -2, null, 1);
        MainCanvas.registerEntry(4, 11, null, 1);
        MainCanvas.registerEntry(5, 5, null, 2);
        MainCanvas.registerEntry(6, 4, null, 3);
        MainCanvas.registerEntry(7, 8, null, 2);
        MainCanvas.registerEntry(8, -2, null, 4);
        MainCanvas.registerEntry(9, 13, MainCanvas.image(65536), 2);
        MainCanvas.registerEntry(10, 12, null, 0);
        MainCanvas.registerEntry(11, 9, null, 2);
        MainCanvas.registerEntry(12, 10, null, 0);
        MainCanvas.registerEntry(13, 6, null, 2);
        MainCanvas.registerEntry(14, 15, null, 0);
        MainCanvas.registerEntry(15, 14, null, 0);
        MainCanvas.registerEntry(16, 16, null, 0);
    }
    
    /**
     * MenuScreen keeps the fonts statically, so they must be set before createScreens lays out.
     */
    private void setFonts() {
        MenuScreen.setFont(DCChallenge.font);
        MenuScreen.setTitleFont(DCChallenge.titleFont);
    }
    
    /**
     * Rebuilds the fonts, screens, portal and registered entries, reporting progress through
     * showProgress. Sound is turned off during the rebuild and restored afterwards if the toggle
     * was on.
     */
    private void reloadResources(final int selection) {
        final int soundValue;
        if ((soundValue = this.screens[4].getToggle(3)) != 0) {
            this.setSound(false);
        }
        this.reloading = true;
        MainCanvas.text(29);
        MainCanvas.clearBar();
        // Each showProgress call repaints at once.
        showProgress(10);
        showProgress(20);
        showProgress(30);
        this.setFonts();
        showProgress(40);
        showProgress(60);
        this.createScreens();
        showProgress(70);
        if (DCChallenge.portal != null) {
            DCChallenge.portal.reload();
        }
        showProgress(80);
        registerEntries();
        showProgress(100);
        if (soundValue != 0) {
            this.setSound(true);
        }
        this.reloading = false;
    }
    
    /**
     * Builds all 18 screens. It must run after images and fonts are loaded. Slot 17 is the second
     * splash, and slots 1, 6, 8, 9, 12 and 13 are not created here.
     */
    private void createScreens() {
        final Image[] images = { DCChallenge.images[1] };
        // Labels for the two-state toggle rows on screens 0 and 4.
        final String[] onOff = { MainCanvas.text(36), MainCanvas.text(35) };
        this.screens = null;
        this.screens = new MenuScreen[18];
        (this.screens[2] = new MenuScreen()).setup(1, 2, 3);
        this.screens[2].setRow(0, 1, null, images, -1);
        this.screens[2].setRow(1, 1, MainCanvas.text(46), null, -1);
        this.screens[2].setColors(16777215, 16777215);
        this.screens[2].rowGap = 0;
        this.screens[2].showBackground = false;
        this.screens[2].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[2].setSoftKey(2, 0);
        this.screens[2].setSoftKey(7, 1);
        this.screens[2].bindSoftKey(2, 181);
        this.screens[2].bindSoftKey(7, 182);
        (this.screens[3] = new MenuScreen()).setup(0, 10, 0);
        String portalLabel;
        if (DCChallenge.portalActive && (portalLabel = DCChallenge.portal.label()) != null) {
            this.screens[3].setRow(0, 0, portalLabel, null, 212);
        }
        this.screens[3].setRow(1, 0, MainCanvas.text(26), null, 202);
        this.screens[3].setRow(3, 0, MainCanvas.text(28), null, 4);
        if (MainCanvas.setting(5) != null) {
            this.screens[3].setRow(4, 0, MainCanvas.text(55), null, 184);
        }
        this.screens[3].setRow(7, 0, MainCanvas.text(40), null, 5);
        this.screens[3].setRow(8, 0, MainCanvas.text(44), null, 7);
        if (DCChallenge.images[43] != null) {
            this.screens[3].setTitle(null, DCChallenge.images[43]);
        }
        else {
            this.screens[3].setTitle(MainCanvas.text(59), null);
        }
        this.screens[3].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[3].setSoftKey(0, 0);
        this.screens[3].setSoftKey(6, 1);
        (this.screens[4] = new MenuScreen()).setup(0, 5, 0);
        this.screens[4].setToggleRow(3, MainCanvas.text(31), null, onOff, null, 180);
        this.screens[4].setRow(4, 0, MainCanvas.text(38), null, 14);
        this.screens[4].setTitle(MainCanvas.text(28), null);
        this.screens[4].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[4].setSoftKey(0, 0);
        this.screens[4].setSoftKey(5, 1);
        (this.screens[14] = new MenuScreen()).setup(1, 1, 3);
        this.screens[14].setRow(0, 1, MainCanvas.text(39), null, -1);
        this.screens[14].setTitle(MainCanvas.text(23), null);
        this.screens[14].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[14].setSoftKey(2, 0);
        this.screens[14].setSoftKey(7, 1);
        this.screens[14].bindSoftKey(2, 187);
        this.screens[14].bindSoftKey(7, 203);
        this.screens[14].rowGap = 0;
        (this.screens[5] = new MenuScreen()).setup(1, 4, 0);
        this.screens[5].setRow(0, 1, MainCanvas.text(74), null, -1);
        this.screens[5].setTitle(MainCanvas.text(40), null);
        this.screens[5].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[5].setSoftKey(5, 1);
        (this.screens[7] = new MenuScreen()).setup(1, 4, 0);
        if (!DCChallenge.portalActive) {
            this.screens[7].setRow(0, 1, MainCanvas.text(18), null, -1);
        }
        else {
            this.screens[7].setRow(0, 1, MainCanvas.text(19), null, -1);
        }
        this.screens[7].setRow(2, 1, MainCanvas.text(24), null, -1);
        this.screens[7].setTitle(MainCanvas.text(44), null);
        this.screens[7].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[7].setSoftKey(5, 1);
        this.screens[7].rowGap = 0;
        (this.screens[10] = new MenuScreen()).setup(0, 4, 0);
        this.screens[10].setRow(0, 0, MainCanvas.text(111), null, 111);
        this.screens[10].setRow(1, 0, MainCanvas.text(112), null, 111);
        this.screens[10].setRow(2, 0, MainCanvas.text(113), null, 111);
        this.screens[10].setRow(3, 0, MainCanvas.text(114), null, 111);
        this.screens[10].setTitle(MainCanvas.text(219), null);
        this.screens[10].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[10].setSoftKey(0, 0);
        this.screens[10].setSoftKey(5, 1);
        (this.screens[11] = new MenuScreen()).setup(0, 11, 0);
        this.screens[11].setRow(0, 0, MainCanvas.text(167), null, 112);
        this.screens[11].setRow(1, 0, MainCanvas.text(168), null, 112);
        this.screens[11].setRow(2, 0, MainCanvas.text(169), null, 112);
        this.screens[11].setRow(3, 0, MainCanvas.text(170), null, 112);
        this.screens[11].setRow(4, 0, MainCanvas.text(171), null, 112);
        this.screens[11].setTitle(MainCanvas.text(219), null);
        this.screens[11].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[11].setSoftKey(0, 0);
        this.screens[11].setSoftKey(5, 1);
        (this.screens[15] = new MenuScreen()).setup(1, 1, 3);
        this.screens[15].setRow(0, 1, MainCanvas.text(17), null, -1);
        this.screens[15].setTitle(MainCanvas.text(23), null);
        this.screens[15].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[15].setSoftKey(2, 0);
        this.screens[15].setSoftKey(7, 1);
        this.screens[15].bindSoftKey(2, 194);
        this.screens[15].bindSoftKey(7, 195);
        this.screens[15].rowGap = 0;
        (this.screens[16] = new MenuScreen()).setup(1, 1, 3);
        this.screens[16].setRow(0, 1, MainCanvas.text(48), null, -1);
        this.screens[16].setTitle(MainCanvas.text(23), null);
        this.screens[16].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[16].setSoftKey(2, 0);
        this.screens[16].setSoftKey(7, 1);
        this.screens[16].bindSoftKey(2, 103);
        this.screens[16].bindSoftKey(7, 109);
        this.screens[16].rowGap = 0;
        (this.screens[17] = new MenuScreen()).setup(1, 1, 3);
        this.screens[17].setRow(0, 1, MainCanvas.text(59), null, -1);
        this.screens[17].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[17].rowGap = 0;
        (this.screens[0] = new MenuScreen()).setup(0, 4, 0);
        this.screens[0].setRow(0, 0, MainCanvas.text(27), null, 102);
        this.screens[0].setToggleRow(2, MainCanvas.text(31), null, onOff, null, 196);
        this.screens[0].setTitle(MainCanvas.text(45), null);
        this.screens[0].setSize(MainCanvas.width(), MainCanvas.height());
        this.screens[0].setSoftKey(0, 0);
        this.screens[0].setSoftKey(13, 1);
        this.screens[0].bindSoftKey(13, 108);
        (this.characterNames = new String[3])[1] = "hack boy";
        this.characterNames[2] = "hack gril";
        this.playerNames = new String[2];
        for (int i = 0; i < 2; ++i) {
            final String[] numbers = { new StringBuffer().append("").append(i + 1).toString() };
            this.playerNames[i] = new StringBuffer().append("hack").append(numbers).toString();
        }
    }
    
    /**
     * Runs one load step per tick for states 120, 121 and 130. There are 28 steps (0..27), after
     * which loadStep becomes -1 for update to finish. State 130 skips the image, race and screen
     * creation, so it reuses what an earlier load built.
     */
    private void loadNextStep() {
        switch (this.loadStep) {
            case 0: {
                registerEntries();
                this.setFonts();
                break;
            }
            case 1: {
                Race.buildPerspective();
                // The images array and the logo are created only on the first load.
                if (DCChallenge.images == null) {
                    DCChallenge.images = new Image[127];
                    if (this.logo == null) {
                        this.logo = MainCanvas.image(-1);
                    }
                    MainCanvas.text(29);
                }
                if (DCChallenge.state != 130) {
                    DCChallenge.images[0] = MainCanvas.image(65538);
                    DCChallenge.images[1] = MainCanvas.image(65539);
                }
                break;
            }
            case 2: {
                if (DCChallenge.state != 130) {}
                break;
            }
            case 4: {
                if (DCChallenge.c_5) {
                    DCChallenge.c_5 = false;
                }
                if (DCChallenge.state != 130) {}
                break;
            }
            case 5: {
                if (DCChallenge.state != 130) {}
                break;
            }
            case 6: {
                if (DCChallenge.state != 130) {}
                break;
            }
            case 7: {
                if (DCChallenge.state != 130) {}
                break;
            }
            case 8: {
                if (DCChallenge.state != 130) {}
                break;
            }
            case 9: {
                if (DCChallenge.d_4) {
                    DCChallenge.d_4 = false;
                }
                if (DCChallenge.state != 130) {}
                break;
            }
            case 10: {
                // Images 46..49 are the ones paintPlayerIcon alternates between.
                if (DCChallenge.state != 130) {
                    DCChallenge.images[46] = Race.image(65558, 0);
                    DCChallenge.images[47] = Race.image(65561, 0);
                }
                break;
            }
            case 11: {
                if (DCChallenge.state != 130) {
                    DCChallenge.images[48] = Race.image(65559, 0);
                    DCChallenge.images[49] = Race.image(65562, 0);
                }
                break;
            }
            case 22: {
                if (DCChallenge.saveProgressPending) {
                    this.saveProgress();
                    DCChallenge.saveProgressPending = false;
                }
                if (DCChallenge.state != 130) {}
                break;
            }
            case 24: {
                if (DCChallenge.state != 130) {
                    // The race must exist before the screens are built at step 27 and before any
                    // race state runs.
                    DCChallenge.game = new Race(0, 0, MainCanvas.width(), MainCanvas.height());
                }
                break;
            }
            case 27: {
                if (DCChallenge.state != 130) {
                    this.createScreens();
                }
                break;
            }
            default: {
                break;
            }
        }
        ++this.loadStep;
        if (this.loadStep >= 28) {
            this.loadStep = -1;
        }
    }
    
    /**
     * Slot 0 is menu music and slots 1..4 are gameplay music per league group. -1 entries mean no
     * music.
     */
    private void initMusicIds() {
        this.musicIds = new int[12];
        this.musicIds[0] = 65544;
        this.musicIds[1] = -1;
        this.musicIds[2] = -1;
        this.musicIds[3] = -1;
        this.musicIds[4] = -1;
        this.musicIds[5] = 65551;
        this.musicIds[6] = 65545;
        this.musicIds[7] = 65546;
        this.musicIds[8] = 65547;
        this.musicIds[9] = 65548;
        this.musicIds[10] = 65549;
        this.musicIds[11] = 65550;
    }
    
    /**
     * Host events: 4 re-reads the screen height and resizes all screens and the dialog, 2 starts
     * the game, 0 requests a pause, 1 clears held keys and 5 opens the portal.
     */
    public final void handleEvent(final int event) {
        if (event == 4) {
            this.screenHeight = MainCanvas.height();
            if (this.screens != null) {
                for (int i = 0; i <= 16; ++i) {
                    if (this.screens[i] != null) {
                        this.screens[i].setSize(MainCanvas.width(), this.screenHeight);
                    }
                }
            }
            if (this.scoreScreen != null) {
                this.scoreScreen.setSize(MainCanvas.width(), this.screenHeight);
            }
            if (this.dialog != null) {
                // The dialog takes half the new height and sits again on the soft-key bar.
                this.dialog.setSize(this.dialogWidth, this.dialogHeight = this.screenHeight >> 1);
                this.dialogY = this.screenHeight - this.dialogHeight - MainCanvas.softKeyBarHeight();
            }
            // In race and similar states, the game reloads and is paused; menu screens are
            // re-entered so they lay out again.
            if (DCChallenge.state > 16 && DCChallenge.state != 110 && DCChallenge.state != 112 && DCChallenge.state != 114 && DCChallenge.state != 120 && DCChallenge.state != 121 && DCChallenge.state != 130 && DCChallenge.state != 20 && DCChallenge.state != 21 && DCChallenge.state != 111) {
                DCChallenge.game.load();
                this.pause();
            }
            else if (DCChallenge.state <= 16) {
                this.screens[DCChallenge.state].enter();
            }
        }
        // Startup order: music ids, settings and progress first, then the random seed and the
        // portal, and last the staged loader (120), which later moves on to the portal or the
        // sound prompt.
        if (event == 2) {
            DCChallenge.globals[4] = -1;
            this.initMusicIds();
            this.loadSettings();
            this.loadProgress();
            this.randomSeed = (int)System.currentTimeMillis();
            DCChallenge.portal = MainCanvas.createPortal();
            DCChallenge.portalActive = (DCChallenge.portal.status() == 4);
            this.setState(120, false);
        }
        if (event == 0) {
            DCChallenge.keyState = 0;
            // Pause requests are ignored while loading and in the race dialog states 33, 34 and
            // 40.
            if (DCChallenge.state == 120 || DCChallenge.state == 121 || DCChallenge.state == 130 || DCChallenge.state == 123 || DCChallenge.state == 34 || DCChallenge.state == 40 || DCChallenge.state == 33) {
                return;
            }
            this.pauseRequested = true;
        }
        if (event == 1) {
            DCChallenge.keyState = 0;
            return;
        }
        if (event == 5) {
            this.setState(113, true);
        }
    }
    
    /**
     * Picks the music for the current state and starts it only when the track changes. Gameplay
     * music is chosen from the league stored in globals[2]. keepMusic skips one change and is then
     * cleared.
     */
    public final void updateMusic() {
        int music = -1;
        // With sound off or a pause pending, music stays at -1, which stops playback.
        if (this.soundEnabled && !this.pauseRequested) {
            switch (DCChallenge.state) {
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    music = this.musicIds[0];
                    break;
                }
                case 28:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 38:
                case 40:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107: {
                    // Leagues 0..3, stored by state 28, pick slots 2, 1, 3 and 2. The larger
                    // values map onto the same four slots.
                    switch (DCChallenge.globals[2]) {
                        case 0:
                        case 3:
                        case 7: {
                            music = this.musicIds[2];
                            break;
                        }
                        case 1:
                        case 5:
                        case 9: {
                            music = this.musicIds[1];
                            break;
                        }
                        case 2:
                        case 6:
                        case 10: {
                            music = this.musicIds[3];
                            break;
                        }
                        case 4:
                        case 8: {
                            music = this.musicIds[4];
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Music restarts only when the chosen id differs from the one recorded in globals[0].
        // playMusic gets -1 as its second argument on each start.
        if (music != DCChallenge.globals[0] && !this.keepMusic) {
            if (music == -1) {
                MainCanvas.stopMusic();
                DCChallenge.globals[0] = -1;
            }
            else {
                MainCanvas.stopMusic();
                MainCanvas.stopMusic();
                MainCanvas.playMusic(music, -1);
                DCChallenge.globals[0] = music;
            }
        }
        this.keepMusic = false;
    }
    
    private static final void startExtra() {
        Extra.start();
    }
}
