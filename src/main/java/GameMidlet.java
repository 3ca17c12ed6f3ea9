/*
 * Abstract MIDlet base that runs the game loop on its own thread, drives a numbered state machine,
 * and manages softkey commands, pausing, record-store saves and a drawn loading screen. Subclasses
 * supply update, render, loadResources and startGame, while the canvas picked by createPlatform
 * forwards paint, visibility and key events back here. Key handlers write into inputQueue under
 * its lock on the UI thread, and each unsuspended frame copies that into updateQueue before
 * update() runs and a repaint is requested. State changes are made by writing requestedState;
 * enterState applies them only at the start of the next unsuspended frame. A standalone PNG
 * encoder with CRC-32 and Adler-32 helpers keeps its running checksums in static fields, so
 * encodings must not interleave.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void loadResources();

    public abstract void startGame();

    /**
     * Shared screen returned by createPlatform; the constructor also casts it to the Canvas used
     * for display, size and commands.
     */
    public static GameScreen platform;
    public Thread loopThread;
    /**
     * While true, the loop skips frame counting, state transitions, update and repaint; it is set
     * by pausing, showing a form and hiding the canvas.
     */
    public boolean suspended;
    /**
     * Target milliseconds between loop iterations; 33 gives roughly 30 frames per second.
     */
    public int frameDelay = 33;

    public int screenWidth;
    public int screenHeight;

    public Command backCommand;

    /**
     * Time of the last showForm call; pauseOnHide ignores hides within 500 ms of it, so the form
     * replacing the canvas does not count as a user pause.
     */
    public long formOpenedAt;
    public boolean pauseOnHideEnabled;
    /**
     * Marks an explicit pause with Continue on screen; unlike plain suspension, onShow does not
     * clear it, only Continue, Exit or a resuming key press does.
     */
    public boolean pausedByUser;
    public Command pauseCommand;
    public Command continueCommand;
    public Command exitCommand;
    public Command newGameCommand;
    public Command instructionsCommand;
    public Command aboutCommand;
    /**
     * Filled by key handlers on the UI thread and drained by the loop; every access locks the
     * queue itself.
     */
    public EventQueue inputQueue;

    public boolean loaded;
    /**
     * Set by a FIRE press once the state has lasted over 500 ms; the loop consumes it exactly once
     * by calling updateState.
     */
    private boolean stepRequested;
    public boolean gameStarted;
    public int state;
    /**
     * The loop calls enterState whenever this differs from state, so writing it is how every
     * transition is requested.
     */
    public int requestedState;
    public boolean skipEnabled = true;
    /**
     * Milliseconds accumulated since the last enterState, using the unclamped frame time.
     */
    public int stateTime;
    public Canvas canvas;
    public boolean colorDisplay;

    public Image background;
    public int backgroundColor;

    public int levelIndex;
    /**
     * Set by loseLife while lives remain; updateState clears it whenever the state is not 3.
     */
    public boolean transitionPending;

    public int lives;
    public int score;
    public EventQueue updateQueue = new EventQueue();
    /**
     * Milliseconds since the previous iteration, capped at 200 before update() sees it.
     */
    public int frameMillis;
    public int frameCount;

    /**
     * Allocated only when the canvas is not double buffered; paintFrame then draws here and copies
     * the image to the screen.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;

    public Vector entries;

    public int loadProgress;
    private Font loadingFont;
    /**
     * True between requestRepaint and the start of paintFrame, so at most one repaint is queued at
     * a time.
     */
    private boolean repaintQueued;

    public GameMidlet() {
        // The platform must exist and know this MIDlet before the canvas is read for size, shown
        // or given commands.
        platform = createPlatform();
        platform.setGame(this);
        canvas = (Canvas) platform;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        Display.getDisplay(this).setCurrent(canvas);

        if (!canvas.isDoubleBuffered()) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        // Counts as colour only when the display reports colour and at least 255 colours.
        colorDisplay = Display.getDisplay(this).isColor()
                && Display.getDisplay(this).numColors() >= 255;
        loadProgress = 0;
        entries = new Vector();
        inputQueue = new EventQueue();
        newGameCommand = new Command("New game", Command.SCREEN, 0);
        instructionsCommand = new Command("Instructions", Command.SCREEN, 2);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
        continueCommand = new Command("Continue", Command.SCREEN, 1);
        aboutCommand = new Command("About", Command.SCREEN, 6);
        exitCommand = new Command("Exit", Command.SCREEN, 7);
        backCommand = new Command("", Command.SCREEN, 8);
        canvas.setCommandListener(this);

        // loadString returns null when no record can be read, so splitting only happens for stored
        // text.
        String saved = loadString("", null);
        if (saved != null) {
            split(saved, '|');
        }
    }

    /**
     * On resume, a user pause made in state 1 or 3 keeps the loop suspended until Continue or a
     * key press; any other suspension ends here. On a first start or after a reset (state 0 or
     * below), the game is reset and the loop thread is started once. Both queues are emptied so
     * keys held across the pause are dropped.
     */
    public void startApp() {
        if (suspended) {
            if (!pausedByUser || state != 1 && state != 3) {
                suspended = false;
            }
        } else if (state <= 0) {
            resetGame();
            if (loopThread == null) {
                loopThread = new Thread(this);
                loopThread.start();
            }
        }

        updateQueue.reset();
        inputQueue.reset();
    }

    public void pauseApp() {
        // Always stops the loop; outside state 0 it also becomes a user pause with Continue shown,
        // so returning to the app does not resume play by itself.
        suspended = true;
        if (state != 0) {
            if (pausedByUser) {
                return;
            }
            // Skips the command swap if the canvas or commands are not yet created.
            if (canvas != null && pauseCommand != null && continueCommand != null) {
                canvas.removeCommand(pauseCommand);
                canvas.addCommand(continueCommand);
            }
            pausedByUser = true;
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void clearBackground() {
        setBackground(null);
    }

    public void setBackground(Image image) {
        background = image;
        clearEntries();
    }

    public Form showMessage(String title, String message) {
        return showForm(title, message, true);
    }

    /**
     * Suspends the loop while the form is visible; its back command shows the canvas again, after
     * which onShow lifts the suspension unless the user had paused.
     */
    public Form showForm(String title, String message, boolean withBack) {
        Form form = new Form(title);
        form.append(message);
        if (withBack) {
            form.addCommand(backCommand);
        }
        form.setCommandListener(this);
        formOpenedAt = System.currentTimeMillis();
        suspended = true;
        Display.getDisplay(this).setCurrent(form);
        return form;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == aboutCommand) {
            showMessage("About", "");
        } else if (command == instructionsCommand) {
            showMessage("Instructions",
                    "Collect as many coins as possible throughout the levels. Explore the levels to find hidden coins and treasures.\n\n"
                    + "Controls: 2/8=Jump/Crouch, 4/6=Walk, 1/3=Left/right jump, 7/9=Crouch+walk, 5=Jump/Select.\n\n"
                    + "Find the hidden minigame to satisfy your gambling spirit!\n\nGood luck!");
        } else if (command == exitCommand) {
            // From state 0 Exit quits the MIDlet; from any other state it resets, and the next
            // frame enters state 0 and shows New game.
            if (state == 0) {
                destroyApp(true);
                notifyDestroyed();
            } else {
                resetGame();
            }
            canvas.removeCommand(pauseCommand);
            canvas.removeCommand(continueCommand);
            // Clearing a user pause lets the loop run so the reset can take effect.
            if (pausedByUser) {
                pausedByUser = false;
                suspended = false;
            }
        } else if (command == newGameCommand) {
            // Applied by the loop on its next unsuspended frame.
            requestedState = 3;
        } else if (command == pauseCommand) {
            // Locks the MIDlet, as pauseOnHide and handleKeyPress do, so the command swap and both
            // flags change together.
            synchronized (this) {
                if (!pausedByUser) {
                    canvas.removeCommand(pauseCommand);
                    canvas.addCommand(continueCommand);
                    suspended = true;
                    pausedByUser = true;
                }
                canvas.repaint();
            }
        } else if (command == continueCommand) {
            synchronized (this) {
                if (pausedByUser) {
                    canvas.removeCommand(continueCommand);
                    canvas.addCommand(pauseCommand);
                    suspended = false;
                    pausedByUser = false;
                }
            }
        } else if (command == backCommand) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public boolean saveText(String recordName, String text) {
        return saveRecord(recordName, text.getBytes());
    }

    /**
     * Keeps one record per store at id 1: overwritten when present, added otherwise. Any failure
     * returns false after an attempt to close the store.
     */
    public boolean saveRecord(String recordName, byte[] record) {
        System.gc();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            return false;
        }
    }

    public String loadString(String recordName, String fallback) {
        byte[] record = loadRecord(recordName, null);
        // Decodes with the platform default charset, matching getBytes in saveText.
        return record != null ? new String(record) : fallback;
    }

    /**
     * Opens without creating, so a missing store or record returns the fallback; the store is
     * closed in every case and close errors are ignored.
     */
    public byte[] loadRecord(String recordName, byte[] fallback) {
        byte[] record = fallback;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            record = store.getRecord(1);
        } catch (Exception e1) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return record;
    }

    /**
     * Without an image the screen is filled with backgroundColor; otherwise the image is drawn
     * unscaled at the top-left corner.
     */
    public void drawBackground(Graphics g) {
        if (background == null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void clearEntries() {
        entries.removeAllElements();
    }

    /**
     * Setting state to -1 with requestedState 0 makes the next unsuspended frame call
     * enterState(0); clearing gameStarted lets the following entry to state 3 start a new game.
     */
    public void resetGame() {
        levelIndex = 0;
        lives = 0;
        requestedState = 0;
        state = -1;
        transitionPending = false;
        gameStarted = false;
        clearEntries();
        System.gc();
    }

    /**
     * Example: with 1 life the count drops to 0 and state 2 is requested, which updateState later
     * turns into a reset; with 3 lives it drops to 2 and state 3 is requested with
     * transitionPending set.
     */
    public void loseLife() {
        if (--lives <= 0) {
            requestedState = 2;
            return;
        }
        requestedState = 3;
        transitionPending = true;
    }

    /**
     * Advances the state after a FIRE step: 0 to 3, 1 to 4, 2 resets the game, 3 to 1, and 4 to
     * the next level in state 3, or to 2 when no lives remain.
     */
    public void updateState() {
        if (state != 3) {
            transitionPending = false;
        }
        switch (state) {
            case 0:
                requestedState = 3;
                break;
            case 1:
                requestedState = 4;
                break;
            case 2:
                resetGame();
                break;
            case 3:
                requestedState = 1;
                break;
            case 4:
                if (lives <= 0) {
                    requestedState = 2;
                    return;
                }
                levelIndex++;
                requestedState = 3;
                break;
        }
    }

    public void enterState(int newState) {
        // Every transition restarts the state timer and frame counter and drops queued input.
        stateTime = 0;
        inputQueue.reset();
        frameCount = 0;
        state = newState;
        switch (newState) {
            case 0:
                canvas.removeCommand(pauseCommand);
                canvas.removeCommand(continueCommand);
                // Removing before adding keeps exactly one New game command on the canvas.
                canvas.removeCommand(newGameCommand);
                canvas.addCommand(newGameCommand);
                break;
            case 3:
                canvas.removeCommand(newGameCommand);
                // Only the first entry into state 3 after a reset shows Pause or Continue, zeroes
                // the score and calls startGame; later entries just remove New game.
                if (!gameStarted) {
                    if (suspended) {
                        canvas.addCommand(continueCommand);
                    } else {
                        canvas.addCommand(pauseCommand);
                    }
                    canvas.removeCommand(newGameCommand);
                    score = 0;
                    startGame();
                    gameStarted = true;
                    break;
                }
                break;
        }
    }

    public void setLoadProgress(int progress) {
        loadProgress = progress;
        requestRepaint();
    }

    public void run() {
        // Loading runs once on the loop thread; the menu commands are added only after
        // loadResources returns, and paintFrame shows the loading screen until loaded is set.
        platform.onSizeChanged(0, 100);
        if (!loaded) {
            loadResources();
            setLoadProgress(100);
            canvas.addCommand(instructionsCommand);
            canvas.addCommand(aboutCommand);
            canvas.addCommand(exitCommand);
            loaded = true;
        }

        long nextFrameTime = 0;
        long lastUpdateTime = System.currentTimeMillis();

        while (true) {
            long now = System.currentTimeMillis();

            // Sleeps only when at least 15 ms remain before the next frame, otherwise yields.
            // Example with frameDelay 33: an iteration that took 10 ms leaves 23 ms, so it sleeps
            // 23; one that took 25 ms leaves 8, so it only yields.
            if (nextFrameTime >= now + 15) {
                try {
                    Thread.sleep(nextFrameTime - now);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }

            now = System.currentTimeMillis();
            nextFrameTime = now + frameDelay;

            // A requested step is consumed even while suspended; state 1 is not advanced this way.
            if (stepRequested) {
                switch (state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        updateState();
                        break;
                }
                stepRequested = false;
            }

            if (!suspended) {
                frameCount++;
                if (requestedState != state) {
                    enterState(requestedState);
                    // Resetting the timestamp keeps time spent in enterState, such as startGame,
                    // out of frameMillis.
                    now = System.currentTimeMillis();
                    lastUpdateTime = now;
                }

                // stateTime gets the full elapsed time, but update() sees at most 200. Example: a
                // 500 ms stall adds 500 to stateTime while frameMillis becomes 200.
                frameMillis = (int) (System.currentTimeMillis() - lastUpdateTime);
                stateTime += frameMillis;
                if (frameMillis > 200) {
                    frameMillis = 200;
                }

                // The snapshot and endFrame happen under the same lock the key handlers use, so no
                // key event lands between them.
                synchronized (inputQueue) {
                    updateQueue.copyFrom(inputQueue);
                    inputQueue.endFrame();
                }

                update();
                requestRepaint();
            }

            // Updated on every iteration, including suspended ones, so time spent suspended is
            // never counted as one long frame on resume.
            lastUpdateTime = now;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run; any Throwable from the canvas is
     * ignored.
     */
    public void requestRepaint() {
        if (!repaintQueued) {
            try {
                repaintQueued = true;
                canvas.repaint();
                canvas.serviceRepaints();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Always suspends the loop, but turns the hide into a user pause only when enabled, more than
     * 500 ms after a form opened, outside state 0 and not already paused.
     */
    public void pauseOnHide() {
        System.gc();
        suspended = true;
        synchronized (this) {
            boolean shouldPause = pauseOnHideEnabled
                    && System.currentTimeMillis() - formOpenedAt > 500;
            if (shouldPause && state != 0 && !pausedByUser) {
                if (canvas != null && pauseCommand != null && continueCommand != null) {
                    canvas.removeCommand(pauseCommand);
                    canvas.addCommand(continueCommand);
                }
                pausedByUser = true;
            }
        }
    }

    public void onShow() {
        if (!pausedByUser) {
            suspended = false;
        }
        // Emptying both queues drops keys whose release happened while the canvas was hidden.
        if (updateQueue != null) {
            updateQueue.reset();
        }
        if (inputQueue != null) {
            inputQueue.reset();
        }
    }

    public void drawLoading(int progress, Graphics g) {
        // The logo square is 70% of the smaller screen side but at least 55 px; (screenWidth -
        // size) is shifted as a whole because minus binds tighter than >>. Example on 176x208:
        // size 123, x 26, y 104 - 67 = 37.
        int size = Math.max(55, Math.min(screenWidth, screenHeight) * 7 / 10);
        int x = screenWidth - size >> 1;
        int y = (screenHeight >> 1) - size * 55 / 100;

        // The grid backdrop and logo are drawn only on the first call.
        if (loadingFont == null) {
            loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setColor(0x55aa00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x66bb00);
            for (int px = 0; px < screenWidth; px += 4) {
                g.fillRect(px, 0, 1, screenHeight);
            }
            for (int py = 0; py < screenHeight; py += 4) {
                g.fillRect(0, py, screenWidth, 1);
            }
            drawDither(g, x, y, size);
        }

        // Example with size 123, x 26, y 37: labelY 141, segments 30, barX 25, barY 141; both are
        // snapped to one pixel past a multiple of 4 so the segments sit between grid lines.
        int labelY = y + size * 85 / 100;
        int segments = size / 4;
        int barX = x - x % 4 + 1;
        int barY = labelY - labelY % 4 + 1;

        g.setColor(0xffffff);
        // White end caps one pixel outside each end of the bar.
        g.fillRect(barX - 2, barY - 1, 1, 5);
        g.fillRect(barX + segments * 4 + 1, barY - 1, 1, 5);
        g.setColor(0x66bb00);
        g.fillRect(barX, barY, segments * 4 - 1, 3);
        g.setColor(0xaaff22);

        int filled = 0;
        // Segment i lights when i * 100 / (segments - 1) is at most progress, so progress 100
        // lights all and 0 lights only the first. Since size is at least 55, segments is at least
        // 13 and the divisor is never zero. Example with 30 segments and progress 50: segments 0
        // to 14 light, 15 in all.
        while (filled < segments && filled * 100 / (segments - 1) <= progress) {
            g.fillRect(barX + 4 * filled, barY, 3, 3);
            filled++;
        }

        g.setColor(0xffffff);
        g.setFont(loadingFont);
        g.drawString("Loading...", screenWidth >> 1, labelY - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Draws the logo with 2x2 supersampling; the hit count picks the shade.
    public void drawDither(Graphics g, int x, int y, int size) {
        // The logo lives in a fixed-point space 4096 wide and 2630 tall; y2 scales its height to
        // the screen, for example size 123 gives 78 rows.
        int step = 2630;
        int half = 2048;
        int y2 = size * step >> 12;
        for (int py = 0; py < y2; py++) {
            for (int px = 0; px < size; px++) {
                int hits = 0;
                // The four samples are the pixel's top-left, top-right, bottom-right and
                // bottom-left corners, the right and bottom ones offset by half a pixel through
                // the 2048 term.
                int sx = px * 4096 / size;
                int sy = py * step / y2;
                if (inRegion(sx, sy)) {
                    hits++;
                }
                sx = (px * 4096 + half) / size;
                if (inRegion(sx, sy)) {
                    hits++;
                }
                sy = (py * step + half) / y2;
                if (inRegion(sx, sy)) {
                    hits++;
                }
                sx = px * 4096 / size;
                if (inRegion(sx, sy)) {
                    hits++;
                }
                // Pixels with no hits keep the backdrop; more hits pick a later entry of
                // ditherColors, ending in white.
                if (hits > 0) {
                    g.setColor(ditherColors[hits - 1]);
                    g.fillRect(x + px, y + py, 1, 1);
                }
            }
        }
    }

    // Maps the point through a perspective warp, then tests it against the packed rectangle table.
    private boolean inRegion(int sx, int sy) {
        int ox = sx;
        int oy = sy;
        // The vertical warp pulls sy toward 1315 more strongly as sx grows: at sx 0 nothing
        // changes, while at sx 4096 the divisor is 1144, so sy 0 maps to 1315 - 3023 = -1708 and
        // fails the bounds test below.
        sy = 1315 + (sy - 1315) * 2630 / (2630 - (1486 * sx >> 12));
        sx = (ox * 13509 - (2630 - sy) * (2630 - sy))
                / (13509 - ((2630 - sy) * (2630 - sy) >> 12));

        // Bounds are checked after the warp, so points warped outside the logo space never reach
        // the table.
        if (sx < 0 || sx >= 4096 || sy < 0 || sy >= 2630) {
            return false;
        }

        int idx = 0;
        // Scans regionTable for the first entry not below sx; the entry index then selects a start
        // offset and a rectangle count.
        while (regionTable[idx] < sx) {
            idx++;
        }

        String data = "";
        int rectOffset = "\0\0".charAt(idx++);
        int rectIndex = "\0\0".charAt(idx) - rectOffset;
        while (rectIndex-- > 0) {
            // Each rectangle is four chars x, y, width and height, each multiplied by 16; the
            // first one containing the point returns true.
            int rx = data.charAt(rectOffset << 2) << 4;
            int ry = data.charAt((rectOffset << 2) + 1) << 4;
            int rw = data.charAt((rectOffset << 2) + 2) << 4;
            int rh = data.charAt((rectOffset << 2) + 3) << 4;
            if (sx >= rx && sy >= ry && sx < rx + rw && sy < ry + rh) {
                return true;
            }
            rectOffset++;
        }
        return false;
    }

    public void paintFrame(Graphics displayGraphics) {
        // Cleared before drawing so a repaint requested during render queues a new paint.
        repaintQueued = false;
        Graphics g = offscreenGraphics != null ? offscreenGraphics : displayGraphics;
        if (!loaded) {
            drawLoading(loadProgress, g);
        } else {
            try {
                // Any Throwable from render is ignored and the frame still reaches the screen.
                render(g);
            } catch (Throwable e) {
            }
        }
        if (offscreenImage != null) {
            displayGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void handleKeyPress(int keyCode) {
        // While suspended no key is queued; only digit keys, # and * or keys with a game action
        // end a user pause, and with a plain suspension the key is simply consumed.
        if (suspended) {
            boolean notKeypadKey = (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR;
            if (notKeypadKey && canvas.getGameAction(keyCode) == 0) {
                return;
            }
            synchronized (this) {
                if (pausedByUser) {
                    canvas.removeCommand(continueCommand);
                    canvas.addCommand(pauseCommand);
                    suspended = false;
                    pausedByUser = false;
                }
                return;
            }
        }

        int gameAction = canvas.getGameAction(keyCode);
        // FIRE requests a state step only after 500 ms in the current state and while skipping is
        // enabled; the key is still queued with its game action.
        if (gameAction == Canvas.FIRE && stateTime > 500 && skipEnabled) {
            stepRequested = true;
        }
        synchronized (inputQueue) {
            inputQueue.keyDown(gameAction, keyCode);
        }
    }

    public void handleKeyRelease(int keyCode) {
        synchronized (inputQueue) {
            int gameAction = canvas.getGameAction(keyCode);
            inputQueue.keyUp(gameAction, keyCode);
        }
    }

    /**
     * Keeps empty pieces and always yields at least one. Example: "a||b" gives "a", "" and "b"; an
     * empty text gives one empty string.
     */
    public static String[] split(String text, char delimiter) {
        Vector parts = new Vector();
        int start = 0;
        for (int pos = text.indexOf(delimiter); pos >= 0; pos = text.indexOf(delimiter, start)) {
            parts.addElement(text.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(text.substring(start, text.length()));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    public static byte[] encodePng(short[] pixels, int width, int height) {
        // Encodes from the start of pixels into a newly allocated array.
        return encodePng(pixels, width, height, 0, null);
    }

    // Builds an RGBA PNG from ARGB4444 pixels, using stored (uncompressed) deflate blocks.
    public static byte[] encodePng(short[] pixels, int width, int height, int pixelOffset,
            byte[] output) {
        // Each row is one filter byte followed by width RGBA pixels. maxRows rows go into each
        // stored deflate block, so rowSize must not exceed 49062, or maxRows is 0 and height /
        // maxRows throws. Example with width 16 and height 100: rowSize 65, maxRows 754, a single
        // final block of 6500 bytes, idatSize 6505.
        int rowSize = width * 4 + 1;
        int maxRows = 49062 / rowSize;
        int chunkCount = height / maxRows;
        int chunkSize = maxRows * rowSize;
        int idatSize = chunkCount * (chunkSize + 5);
        int lastChunkSize;
        if (height % maxRows != 0) {
            chunkCount++;
            int remainderRows = height % maxRows;
            lastChunkSize = remainderRows * rowSize;
            idatSize += lastChunkSize + 5;
        } else {
            lastChunkSize = chunkSize;
        }

        // 18 bytes cover the IDAT length and type, the two-byte zlib header, the Adler-32 and the
        // chunk CRC; the total adds the 8-byte signature plus the 25-byte IHDR chunk and the
        // 12-byte IEND chunk. A caller-supplied output must hold that whole size.
        int idatChunkSize = 18 + idatSize;
        if (output == null) {
            output = new byte[33 + idatChunkSize + 12];
        }

        int pos = 0;
        for (int i = 0; i < 8; i++) {
            output[pos++] = (byte) "\u0089PNG\r\n\u001a\n".charAt(i);
        }

        pos = writeInt(13, output, pos);
        int ihdrStart = pos;
        pos = writeAscii("IHDR", output, pos);
        pos = writeInt(width, output, pos);
        pos = writeInt(height, output, pos);
        // Bit depth 8, colour type 6 (RGBA), then default compression, filter and no interlace.
        output[pos++] = 8;
        output[pos++] = 6;
        output[pos++] = 0;
        output[pos++] = 0;
        output[pos++] = 0;
        resetCrc();
        // The chunk CRC covers the type and data but not the length field.
        updateCrc(output, ihdrStart, pos - ihdrStart);
        writeCrc(output, pos);
        pos += 4;

        int idatStart = pos;
        // The IDAT length excludes its 4 length, 4 type and 4 CRC bytes.
        pos = writeInt(idatChunkSize - 12, output, pos);
        pos = writeAscii("IDAT", output, pos);
        // Two-byte zlib stream header preceding the deflate blocks.
        output[pos++] = 120;
        output[pos++] = -38;
        int idatDataStart = pos;

        int remainingChunks = chunkCount;
        while (remainingChunks-- > 0) {
            int sizeInChunk = remainingChunks == 0 ? lastChunkSize : chunkSize;
            // Stored block header: the final flag only on the last block, then LEN little-endian
            // and its one's complement NLEN; the block body is skipped here and filled by the
            // pixel loop.
            output[pos++] = (byte) (remainingChunks == 0 ? 1 : 0);
            output[pos++] = (byte) (sizeInChunk & 255);
            output[pos++] = (byte) (sizeInChunk >> 8 & 255);
            output[pos++] = (byte) ((sizeInChunk & 255) ^ 255);
            output[pos++] = (byte) ((sizeInChunk >> 8 & 255) ^ 255);
			pos += sizeInChunk;
        }

		// Reserves the Adler-32 slot and then the IDAT CRC slot, both written once the pixel data
		// exists.
		pos += 4;
        pos += 4;
        pos = writeInt(0, output, pos);
        int crcDataStart = pos;
        pos = writeAscii("IEND", output, pos);
        resetCrc();
        updateCrc(output, crcDataStart, pos - crcDataStart);
        writeCrc(output, pos);
        pos += 4;

        resetAdler();
        for (int row = 0; row < height; row++) {
            int srcIndex = row * width + pixelOffset;
            int rowOffset = row % maxRows * rowSize;
            // Places each row directly in its block: its offset within the block, plus one header
            // and body per earlier block, plus the first block's 5-byte header. The filter byte at
            // rowStart is not written, so a newly allocated array leaves it 0, meaning no filter.
            int rowStart = rowOffset + (row / maxRows * (chunkSize + 5))
                    + (idatDataStart + 5);
            int rowPos = rowStart + 1;
            for (int col = width; col > 0; col--) {
                // Bits 8-11 become red, 4-7 green, 0-3 blue and 12-15 alpha, each 4-bit value
                // scaled by 255/15; for example 15 gives 255 and 8 gives 136.
                output[rowPos++] = (byte) (255 * (pixels[srcIndex] >> 8 & 15) / 15);
                output[rowPos++] = (byte) (255 * (pixels[srcIndex] >> 4 & 15) / 15);
                output[rowPos++] = (byte) (255 * (pixels[srcIndex] & 15) / 15);
                output[rowPos++] = (byte) (255 * (pixels[srcIndex] >> 12 & 15) / 15);
                srcIndex++;
            }
            // The checksum runs over rows in output order, filter bytes included, as zlib requires
            // for the uncompressed data.
            updateAdler(output, rowStart, rowSize);
        }

        writeAdler(output, idatDataStart + idatSize);
        resetCrc();
        // The CRC covers the IDAT type and its idatSize + 6 data bytes, and lands just after them
        // at idatStart + idatSize + 14.
        updateCrc(output, idatStart + 4, idatSize + 10);
        writeCrc(output, idatStart + idatSize + 14);

        return output;
    }

    /**
     * Writes big-endian, as PNG lengths and dimensions require, and returns the offset past the
     * last byte.
     */
    private static int writeInt(int value, byte[] buffer, int offset) {
        buffer[offset++] = (byte) (value >> 24 & 255);
        buffer[offset++] = (byte) (value >> 16 & 255);
        buffer[offset++] = (byte) (value >> 8 & 255);
        buffer[offset++] = (byte) (value & 255);
        return offset;
    }

    /**
     * Keeps only the low byte of each char.
     */
    private static int writeAscii(String text, byte[] buffer, int offset) {
        int i = 0;
        while (i < text.length()) {
            buffer[offset++] = (byte) text.charAt(i++);
        }
        return offset;
    }	

    /**
     * Running Adler-32 shared by all callers; resetAdler must precede each new stream.
     */
    private static long adlerSum;

    public static void resetAdler() {
        adlerSum = 1L;
    }

    /**
     * Writes the checksum big-endian without advancing any caller offset.
     */
    public static byte[] writeAdler(byte[] buffer, int offset) {
        buffer[offset++] = (byte) (adlerSum >>> 24);
        buffer[offset++] = (byte) (adlerSum >>> 16);
        buffer[offset++] = (byte) (adlerSum >>> 8);
        buffer[offset] = (byte) adlerSum;
        return buffer;
    }

    public static void updateAdler(byte[] buffer, int offset, int length) {
        // The low half holds sum a and the high half holds sum b. Example: from the reset value 1,
        // one byte of 1 gives a 2 and b 2, stored as 0x00020002.
        long a = adlerSum & 65535L;
        long b = adlerSum >> 16 & 65535L;
        while (length > 0) {
            // Reduces both sums modulo 65521 at least every 5552 bytes, the standard Adler-32
            // batch size.
            int run = length < 5552 ? length : 5552;
            length -= run;
            while (run != 0) {
                --run;
                b += a += buffer[offset++] & 255;
            }
            a %= 65521;
            b %= 65521;
        }
        adlerSum = b << 16 | a;
    }

    /**
     * Running CRC-32 shared by all callers; resetCrc must precede each chunk.
     */
    private static long crcValue;

    public static void resetCrc() {
        crcValue = 4294967295L;
    }

    public static byte[] writeCrc(byte[] buffer, int offset) {
        // The final XOR with all ones completes the standard CRC-32 that starts from all ones.
        long checksum = crcValue ^ 4294967295L;
        buffer[offset++] = (byte) (checksum >> 24 & 255);
        buffer[offset++] = (byte) (checksum >> 16 & 255);
        buffer[offset++] = (byte) (checksum >> 8 & 255);
        buffer[offset] = (byte) (checksum & 255);
        return buffer;
    }

    public static void updateCrc(byte[] buffer, int offset, int length) {
        int i = offset;
        while (i < offset + length) {
            // Table-driven, least-significant-bit-first update: the low byte of the running value
            // XOR the input byte picks the table entry.
            crcValue = crcTable[(int) ((crcValue ^ (buffer[i] & 255)) & 255)]
                    ^ crcValue >> 8;
            i++;
        }
    }

    private static final long[] crcTable;

    /**
     * Probes for a vendor-specific graphics class and loads the matching canvas subclass by name,
     * falling back to GameCanvas2 when a class is missing or cannot be created; an existing
     * platform is returned unchanged.
     */
    public static GameScreen createPlatform() {
        if (platform != null) {
            return platform;
        }
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            platform = (GameScreen) Class.forName("CommandCanvas").newInstance();
        } catch (Exception e1) {
            try {
                Class.forName("com.siemens.mp.ui.Image");
                platform = (GameScreen) Class.forName("GameCanvas").newInstance();
            } catch (Exception ise) {
                platform = new GameCanvas2();
            }
        }
        return platform;
    }

    public static final short[] regionTable = {4096};

    /**
     * Indexed by hits - 1 in drawDither, one shade per count of corner hits from 1 to 4.
     */
    public static final int[] ditherColors = {0x7fbf3f, 0xa9d47f, 0xd4e9bf, 0xffffff};

    static {
        // Builds the 256-entry CRC-32 table from the reflected polynomial 0xEDB88320, eight shift
        // steps per byte value.
        crcTable = new long[256];
        int i = 0;
        while (i < 256) {
            long value = i;
            int j = 0;
            while (j < 8) {
                if ((value & 1) == 1) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
                j++;
            }
            crcTable[i] = value;
            i++;
        }
    }
}
