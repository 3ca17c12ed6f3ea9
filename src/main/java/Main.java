import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends GameMidlet {

    public static int nextSeed = (int) System.currentTimeMillis();
    public static int nextSeed2 = (int) System.currentTimeMillis();

    public static void updateProgress(int units) {
        int max = 90;
        totalWork += units;

        if (lastProgressTime == 0 || (int) System.currentTimeMillis() - lastProgressTime > 3500) {
            int percent = max * totalWork / 43352;
            if (percent > 100) {
                percent = 100;
            }
            Main.instance.setLoadProgress(percent);
            lastProgressTime = (int) System.currentTimeMillis();
        }
    }

    public static int nextSeedA() {
            Main.nextSeed = Main.nextSeed * 171 % 30269 + 1;

        return (Main.nextSeed) & 0x7FFFFFFF;
    }

    public static int nextSeedB() {
        Main.nextSeed2 = Main.nextSeed2 * 171 % 30269 + 1;

        return (Main.nextSeed2) & 0x7FFFFFFF;
    }

    public static void addScore(int points) {
        if (Main.instance != null) {
            Main.instance.score += points;
        }
    }


    // instance of the MIDlet class
    public static Main instance;

    public Main() {
        Main.instance = this;
    }

    private GameLogic logic = new GameLogic();

    // states
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_GAMEOVER = 2;
    private static final int STATE_NEWLEVEL = 3;
    private static final int STATE_WIN = 4;
    private static final int STATE_SCORES = 5;

    // title image
    private Image titleImage;
    private Image bannerImage;
    private Image hudImage;

    private String bestText;
    private String lastText;

    private static int lastProgressTime;

    private static int totalWork;

    private int best;

    // commands
    public Command redefineCommand = new Command("Redefine keys", Command.SCREEN, 5);
    public Command userdefCommand = new Command("Userdef", Command.OK, 0);
    public Command standardCommand = new Command("Standard", Command.CANCEL, 1);

    public byte keyIndex;

    private EventQueue keyState = new EventQueue();

    // initial key mapping
    private int keyUp = '2';
    private int keyDown = '8';
    private int keyLeft = '4';
    private int keyRight = '6';
    private int keyUpLeft = '1';
    private int keyUpRight = '3';
    private int keyDownLeft = '7';
    private int keyDownRight = '9';
    private int keyFire = '5';

    private boolean hasDirectGraphics;
    private boolean isGage;

    // loads the wide title image, falling back to the second one if it does not fit the screen
    private void loadTitleImage() {
        bannerImage = null;
        try {
            titleImage = loadImage("/t1.png");
            if (titleImage.getWidth() > super.screenWidth + 8) {
                InputStream fallback = getClass().getResourceAsStream("/t2.png");
                if (fallback != null) {
                    fallback.close();
                    throw new RuntimeException();
                }
            }
        } catch (Throwable e) {
            titleImage = null;
            titleImage = loadImage("/t2.png");
        }
    }

    public  void pauseOnHide() {
        super.pauseOnHide();
        logic.resetIdle();
    }

    public void onShow() {
        super.onShow();
        if (keyState != null) {
            keyState.clear();
        }
    }

    public void startApp() {
        super.startApp();
        keyState.clear();
        logic.idleTime = 0;
        logic.lastInput = System.currentTimeMillis();
    }

    public void loadResources() {
        loadResources2();
        Main.instance.setLoadProgress(90);

        best = 0;

        String values = loadString("ars", null);
        byte[] persistentData = loadRecord("ark", null);

        if (persistentData != null) {
            keyUp = readInt(persistentData, 0);
            keyDown = readInt(persistentData, 4);
            keyLeft = readInt(persistentData, 8);
            keyRight = readInt(persistentData, 12);
            keyUpLeft = readInt(persistentData, 16);
            keyUpRight = readInt(persistentData, 20);
            keyDownLeft = readInt(persistentData, 24);
            keyDownRight = readInt(persistentData, 28);
            keyFire = readInt(persistentData, 32);
        }

        if (values != null) {
            try {
                best = Integer.parseInt(values.substring(0, values.indexOf(0)));
            } catch (Exception e) {
            }
        }

        bestText = "Best: " + best;

        try {
            String platform;

            try {
                platform = System.getProperty("microedition.platform").toLowerCase();
            } catch (Exception e) {
                platform = "";
            }

            hasDirectGraphics = (Class.forName("com.nokia.mid.ui.DirectGraphics") != null) && (platform.indexOf("nokia") != -1 || platform.indexOf("sx1") != -1 || platform.indexOf("k700") != -1 || platform.indexOf("k500") != -1 || platform.indexOf("z1010") != -1 || platform.indexOf("j2me") != -1);

            if (hasDirectGraphics && platform.indexOf("-gage") != -1) {
                isGage = true;
            }
        } catch (Exception e) {
        }
    }

    private void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeInt(bos, keyUp);
        writeInt(bos, keyDown);
        writeInt(bos, keyLeft);
        writeInt(bos, keyRight);
        writeInt(bos, keyUpLeft);
        writeInt(bos, keyUpRight);
        writeInt(bos, keyDownLeft);
        writeInt(bos, keyDownRight);
        writeInt(bos, keyFire);
        saveRecord("ark", bos.toByteArray());

        StringBuffer buf = new StringBuffer();
        buf.append(best);
        buf.append('\u0000');

        saveText("ars", buf.toString());
    }

    private void writeInt(ByteArrayOutputStream bos, int i) {
        bos.write(i >>> 24 & 255);
        bos.write(i >>> 16 & 255);
        bos.write(i >>> 8 & 255);
        bos.write(i & 255);
    }

    private int readInt(byte[] data, int offs) {
        return ((data[offs++] & 255) << 24) + ((data[offs++] & 255) << 16) + ((data[offs++] & 255) << 8) + (data[offs++] & 255);
    }

    public void update() {


        if (super.frameCount == 0) {
            switch (super.state) {
                case STATE_NORMAL:
                    setBackgroundColor();
                    break;
                case STATE_PLAYING:
                    releaseResources();
                    break;
                case STATE_GAMEOVER:
                    startGameOver();
                    break;
                case STATE_NEWLEVEL:
                    startLevelIntro();
                    break;
                case STATE_WIN:
                    startWinScreen();
                    break;
            }
        }

        switch (super.state) {
            case STATE_NORMAL:
                advanceTimer();
                return;
            case STATE_PLAYING:
                updatePlaying();
                return;
            case STATE_GAMEOVER:
                updateGameOver();
                return;
            case STATE_NEWLEVEL:
                updateLevelStart();
                return;
            case STATE_WIN:
                updateWinScreen();
        }
    }

    public void render(Graphics g) {
        switch (super.state) {
            case STATE_NORMAL:
                drawTitle(g);
                break;
            case STATE_PLAYING:
                drawPlaying(g);
                break;
            case STATE_GAMEOVER:
                drawGameOver(g);
                break;
            case STATE_NEWLEVEL:
                drawLevelIntro(g);
                break;
            case STATE_WIN:
                drawWinScreen(g);
        }

        if (super.suspended && super.state != STATE_NORMAL) {
            int textY = (super.screenHeight >> 1) - (g.getFont().getHeight() >> 1);
            drawOutlinedText(g, 16777215, "Paused", super.screenWidth >> 1, textY, 33);
            textY += g.getFont().getHeight();
            drawOutlinedText(g, 16777215, "Press a key", super.screenWidth >> 1, textY, 33);
        }

        g.setColor(16711935);

        if (hasDirectGraphics && (((System.currentTimeMillis() >> 10) & 1L) == 0L || super.suspended)) {
            g.setColor(0);
            for (int i = 8; i >= 0; i--) {
                if (i < 8) {
                    g.setColor(16777215);
                }

                if (isGage) {
                    g.fillRect(i, super.screenHeight - 6 - (i / 2), 1, i);
                    g.setColor(0);
                    g.fillRect(i, super.screenHeight - 6 - (i / 2), 1, 1);
                    g.fillRect(i, super.screenHeight - 6 - (i / 2) + i, 1, 1);
                } else {
                    g.fillRect((9 - i) / 2, super.screenHeight - i, i, 1);
                    g.setColor(0);
                    g.fillRect((9 - i) / 2, super.screenHeight - i, 1, 1);
                    g.fillRect((9 - i) / 2 + i - 1, super.screenHeight - i, 1, 1);
                }
            }
        }
    }

    public void setBackgroundColor() {
        super.backgroundColor = 11476920;
    }

    public void handleKeyRelease(int key) {
        if (keyFire == 0 && super.canvas != null && super.canvas.getGameAction(key) == 0) {
            switch (key) {
                case '2':
                    key = super.canvas.getKeyCode(Canvas.UP);
                    break;
                case '4':
                    key = super.canvas.getKeyCode(Canvas.LEFT);
                    break;
                case '5':
                    key = super.canvas.getKeyCode(Canvas.FIRE);
                    break;
                case '6':
                    key = super.canvas.getKeyCode(Canvas.RIGHT);
                    break;
                case '8':
                    key = super.canvas.getKeyCode(Canvas.DOWN);
            }
        }

        super.handleKeyRelease(key);

        if (key == keyUp) {
            keyState.release(1, 0);
        } else if (key == keyDown) {
            keyState.release(6, 0);
        } else if (key == keyLeft) {
            keyState.release(2, 0);
        } else if (key == keyRight) {
            keyState.release(5, 0);
        } else if (key == keyDownLeft) {
            keyState.release(6, 0);
            keyState.release(2, 0);
        } else if (key == keyDownRight) {
            keyState.release(6, 0);
            keyState.release(5, 0);
        } else if (key == keyUpLeft) {
            keyState.release(1, 0);
            keyState.release(2, 0);
        } else if (key == keyUpRight) {
            keyState.release(1, 0);
            keyState.release(5, 0);
        } else if (key == keyFire) {
            keyState.release(8, 0);
        }
    }

    public void handleKeyPress(int key) {
        if (super.suspended) {
            logic.idleTime = 0;
            logic.lastInput = System.currentTimeMillis();
        }

        if (phase == 31) {
            switch (keyIndex) {
                case 0:
                    keyUp = key;
                    break;
                case 1:
                    if (key == keyUp) {
                        return;
                    }

                    keyDown = key;
                    break;
                case 2:
                    if (key == keyDown) {
                        return;
                    }

                    keyLeft = key;
                    break;
                case 3:
                    if (key == keyLeft) {
                        return;
                    }

                    keyRight = key;
                    break;
                case 4:
                    if (key == keyRight) {
                        return;
                    }

                    keyUpLeft = key;
                    break;
                case 5:
                    if (key == keyUpLeft) {
                        return;
                    }

                    keyUpRight = key;
                    break;
                case 6:
                    if (key == keyUpRight) {
                        return;
                    }

                    keyDownLeft = key;
                    break;
                case 7:
                    if (key == keyDownLeft) {
                        return;
                    }

                    keyDownRight = key;
                    break;
                case 8:
                    if (key == keyDownRight) {
                        return;
                    }

                    keyFire = key;
                    phase = 0;
                    saveSettings();
            }

            keyIndex++;
            return;
        } else if (keyFire == 0 && super.canvas != null && super.canvas.getGameAction(key) == 0) {
            switch (key) {
                case '2':
                    key = super.canvas.getKeyCode(Canvas.UP);
                    break;
                case '4':
                    key = super.canvas.getKeyCode(Canvas.LEFT);
                    break;
                case '5':
                    key = super.canvas.getKeyCode(Canvas.FIRE);
                    break;
                case '6':
                    key = super.canvas.getKeyCode(Canvas.RIGHT);
                    break;
                case '8':
                    key = super.canvas.getKeyCode(Canvas.DOWN);
            }
        }

        if (!super.suspended) {
            if (key == keyUp) {
                keyState.press(1, 0);
            } else if (key == keyDown) {
                keyState.press(6, 0);
            } else if (key == keyLeft) {
                keyState.press(2, 0);
            } else if (key == keyRight) {
                keyState.press(5, 0);
            } else if (key == keyDownLeft) {
                keyState.press(6, 0);
                keyState.press(2, 0);
            } else if (key == keyDownRight) {
                keyState.press(6, 0);
                keyState.press(5, 0);
            } else if (key == keyUpLeft) {
                keyState.press(1, 0);
                keyState.press(2, 0);
            } else if (key == keyUpRight) {
                keyState.press(1, 0);
                keyState.press(5, 0);
            } else if (key == keyFire) {
                keyState.press(8, 0);
            }
        }

        super.handleKeyPress(key);
    }

    public void enterState(int state) {
        switch (state) {
            case STATE_NORMAL:
                super.canvas.removeCommand(redefineCommand);
                super.canvas.addCommand(redefineCommand);
                break;
            case STATE_NEWLEVEL:
                super.canvas.removeCommand(redefineCommand);
        }

        super.enterState(state);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == redefineCommand) {
            Form form = new Form("Redefine keys");
            form.append("Userdefined-(with diagonal controls) or Standard-keys?");
            form.addCommand(userdefCommand);
            form.addCommand(standardCommand);
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
            phase = 0;
        } else if (c == userdefCommand) {
            keyIndex = 0;
            phase = 31;
            Display.getDisplay(this).setCurrent(super.canvas);
        } else if (c == standardCommand) {
            keyUp = '2';
            keyDown = '8';
            keyLeft = '4';
            keyRight = '6';
            keyUpLeft = '1';
            keyUpRight = '3';
            keyDownLeft = '7';
            keyDownRight = '9';
            keyFire = '5';
            saveSettings();
            Display.getDisplay(this).setCurrent(super.canvas);
        } else {
            super.commandAction(c, d);
        }
    }

    public void advanceTimer() {
        stateTimer += super.frameMillis;
    }

    public void drawTitle(Graphics g) {
        if (titleImage == null) {
            loadTitleImage();
        }

        drawBackground(g);

        if (phase == 31) {
            int tempY = g.getFont().getHeight();
            String tempStr = "Jump";
            switch (keyIndex) {
                case 1:
                    tempStr = "Crouch";
                    break;
                case 2:
                    tempStr = "Left";
                    break;
                case 3:
                    tempStr = "Right";
                    break;
                case 4:
                    tempStr = "Jump+Left";
                    break;
                case 5:
                    tempStr = "Jump+Right";
                    break;
                case 6:
                    tempStr = "Crouch+Left";
                    break;
                case 7:
                    tempStr = "Crouch+Right";
                    break;
                case 8:
                    tempStr = "Jump/Select";
            }

            drawOutlinedText(g, 16777215, tempStr, super.screenWidth / 2, super.screenHeight - tempY >> 1, 17);
        } else {
            Image tempImg = titleImage;
            if (tempImg != null) {
                g.drawImage(tempImg, super.screenWidth - tempImg.getWidth() >> 1, 0, 20);
                int x = super.screenWidth >> 1;
                int textY = super.screenHeight - (g.getFont().getHeight() * 3 / 2);
                if (best > 0) {
                    if (lastText == null || best == super.score || best > super.score && ((stateTimer >> 12) & 1) == 0) {
                        drawOutlinedText(g, 16777215, bestText, x, textY, 17);
                    } else {
                        drawOutlinedText(g, 16777215, lastText, x, textY, 17);
                    }
                }
            }
        }
    }


    public void drawBackground(Graphics g) {
        g.setClip(0, 0, super.screenWidth, super.screenHeight);
        super.drawBackground(g);
    }

    public void startGame() {
        logic.clear();
        super.lives = 3;
        lastText = null;
        super.levelIndex = 0;
    }

    public void startLevelIntro() {
        clearBackground();
        super.skipEnabled = false;

        if (super.transitionPending) {
            loadBannerImage(0);
        } else {
            loadBannerImage(1);
        }
    }

    public void updateLevelStart() {
        if (super.frameCount == 2) {
            setLevel(super.levelIndex);
            super.skipEnabled = true;
        } else if (super.frameCount > 2 && super.stateTime > 3000) {
            updateState();
        }
    }

    public void drawLevelIntro(Graphics g) {
        if (bannerImage == null) {
            return;
        }

        drawBackground(g);

        int fontHeight = g.getFont().getHeight();
        int showHudBar = super.screenHeight - fontHeight * 2 <= bannerImage.getHeight() ? 0 : 1;
        drawCenteredImage(g);

        if (showHudBar != 0) {
            int textX = super.screenWidth / 2;
            int textY = hudImage.getHeight() + 4 + 4;
            drawOutlinedText(g, 16777215, "Level " + (super.levelIndex + 1), textX, textY, 17);
            drawHudBar(g);
        } else {
            drawOutlinedText(g, 16777215, "Level " + (super.levelIndex + 1), super.screenWidth / 2, fontHeight, 33);
        }

        if (super.stateTime < 1500) {
            drawOutlinedText(g, 16777215, super.transitionPending ? "Try again." : "Get Ready!", super.screenWidth / 2, super.screenHeight - 5, 33);
        } else {
            drawOutlinedText(g, 16777215, "Lives left: " + super.lives, super.screenWidth / 2, super.screenHeight - 5, 33);
        }
    }

    private void drawHudBar(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, super.screenWidth, hudImage.getHeight() + 1);

        for (int i = 0; i < 4; i++) {
            int gray = 255 * (4 - i) / 4;
            g.setColor(gray, gray, gray);
            g.drawLine(0, hudImage.getHeight() + i + 1, super.screenWidth, hudImage.getHeight() + i + 1);
        }

        g.drawImage(hudImage, super.screenWidth / 2, 2, 17);
    }

    private void drawOutlinedText(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void releaseResources() {
        titleImage = null;
        bannerImage = null;
        System.gc();
    }

    public void updatePlaying() {
        int framesToUpdate = super.frameMillis;
        int frameTime = 50;
        EventQueue eventQueue = super.updateQueue;
        if (keyFire != 0) {
            eventQueue = keyState;
        }

        for (; framesToUpdate > frameTime; framesToUpdate -= frameTime) {
            update(frameTime, eventQueue);
        }

        update(framesToUpdate, eventQueue);
        keyState.flush();
    }

    public void drawPlaying(Graphics g) {
        drawWorld(g);
    }

    public void startWinScreen() {
        clearBackground();
        loadBannerImage(2);
    }

    public void updateWinScreen() {
        if (super.stateTime > 3000) {
            updateState();
        }
    }

    private void drawCenteredImage(Graphics g) {
        int x = super.screenWidth - bannerImage.getWidth() >> 1;
        int y = super.screenHeight - bannerImage.getHeight() >> 1;
        g.drawImage(bannerImage, x, y, 20);
    }

    public void drawWinScreen(Graphics g) {
        if (bannerImage == null) {
            return;
        }

        drawBackground(g);
        drawCenteredImage(g);
        int fontHeight = g.getFont().getHeight();
        int showHudBar = super.screenHeight - fontHeight * 2 <= bannerImage.getHeight() ? 0 : 1;
        int textY = ((super.screenHeight - bannerImage.getHeight()) >> 1) + bannerImage.getHeight() + g.getFont().getHeight();

        if (showHudBar != 0) {
            textY += hudImage.getHeight();
        }

        if (textY > super.screenHeight - 5) {
            textY = super.screenHeight - 5;
        }

        g.setColor(8454016);

        if (((super.stateTime >> 9) & 1) == 0) {
            drawOutlinedText(g, 8454016, "WELL DONE!", super.screenWidth / 2, textY, 33);
        }

        if (showHudBar != 0) {
            drawHudBar(g);
        }
    }

    public void startGameOver() {
        level = -1;
        lastText = new StringBuffer().append("Last: ").append(super.score).toString();
        newHighScore = super.score > best;

        if (newHighScore) {
            best = super.score;
            bestText = "Best: " + best;
            saveSettings();
        }

        loadBannerImage(2);
    }

    private synchronized void loadBannerImage(int kind) {
        String path = "/de.png";

        if (kind == 1) {
            path = "/nl.png";
        } else if (kind == 2) {
            path = "/fl.png";
        }

        titleImage = null;
        bannerImage = loadImage(path);
        if (super.screenHeight >= bannerImage.getHeight() * 2 && super.screenWidth >= bannerImage.getWidth() * 3 / 2) {
            bannerImage = Main.scaleImage(bannerImage, bannerImage.getWidth() * 2, bannerImage.getHeight() * 2, false);
        }
    }

    public void updateGameOver() {
        if (super.stateTime > 3000) {
            updateState();
        }
    }

    public void drawGameOver(Graphics g) {
        if (bannerImage == null) {
            return;
        }

        drawBackground(g);

        if (newHighScore) {
            drawCenteredImage(g);
        }

        if (newHighScore) {
            int textY = ((super.screenHeight - bannerImage.getHeight()) >> 1) + bannerImage.getHeight() + g.getFont().getHeight();
            if (textY > super.screenHeight - 5) {
                textY = super.screenHeight - 5;
            }

            if (super.stateTime < 1500) {
                drawOutlinedText(g, 16777215, "Congratulations!", super.screenWidth / 2, textY, 33);
            } else {
                drawOutlinedText(g, 16777215, "New hi-score: " + super.score, super.screenWidth / 2, textY, 33);
            }
        } else {
            drawOutlinedText(g, 16777215, "Score:" + super.score, super.screenWidth / 2, super.screenHeight - g.getFont().getHeight() * 3 / 2, 17);
        }


        if (super.screenHeight - g.getFont().getHeight() * 2 > bannerImage.getHeight()) {
            drawOutlinedText(g, 16777215, "GAME OVER", super.screenWidth / 2, newHighScore ? hudImage.getHeight() + 4 + 4 : super.screenHeight / 2, 17);
            drawHudBar(g);
        } else {
            drawOutlinedText(g, 16777215, "GAME OVER", super.screenWidth / 2, newHighScore ? 2 : super.screenHeight / 2, 17);
        }
    }

    public void loadResources2() {
        level = -1;
        tilesImage = loadImage("/n.png");
        livesImage = loadImage("/l.png");
        tileWidth = tilesImage.getWidth();
        livesWidth = livesImage.getWidth();
        hudImage = loadImage("/lg.png");


        updateProgress(tilesImage.getHeight() * tilesImage.getWidth() + livesImage.getHeight() * livesImage.getWidth() + hudImage.getHeight() * hudImage.getWidth() / 5);

        logic.init();

        margin = super.screenWidth / 40;
        walkLeft = margin;
        walkRight = super.screenWidth - margin;
        startX = margin;
    }

    public int level;
    private int startX;

    private int walkLeft;
    private int walkRight;
    private int margin;

    // strip of 6x7 digit glyphs
    private Image tilesImage;

    // the width of the digit strip
    private int tileWidth;

    private Image livesImage;
    private int livesWidth;

    public int phase;
    // timer
    public int stateTimer;

    public int elapsedInState;

    private int scoreScaled;

    private int bonusTimer;

    private boolean keyWasDown;


    public boolean isLevelComplete() {
        return logic.isLevelDone();
    }

    public boolean isPlayerDead() {
        return logic.isPlayerDead();
    }

    public void setLevel(int level) {
        if (level < 0) {
            level = 0;
        }

        this.level = level;
        resetLevel();
    }

    public void resetLevel() {
        phase = 0;
        stateTimer = 0;
        bonusTimer = 0;
        scoreScaled = super.score << 8;
        keyState.clear();
        logic.setup(level, super.transitionPending);
    }

    // the state of the scene
    private void updateState(EventQueue eventQueue) {
        int previousPhase = phase;
        switch (phase) {
            case 0:
                phase = 1;
                break;
            case 1:
                if (isLevelComplete()) {
                    if (!logic.hasNextLevel) {
                        super.lives = 0;
                    }
                    phase = 3;
                } else if (super.state == 1 && super.requestedState == 1) {
                    if (isPlayerDead()) {
                        loseLife();
                    }
                }
                break;
            case 3:
                if (stateTimer <= 2500 && (eventQueue.pending <= 0 || keyWasDown)) {
                    break;
                }

                phase = 4;
                break;
            case 4:
                if (stateTimer <= 2500 && (eventQueue.pending <= 0 || keyWasDown)) {
                    break;
                }

                if (logic.hasNextLevel) {
                    updateState();
                } else {
                    phase = STATE_SCORES;
                }
                break;
            case 5:
                if (logic.isFinished()) {
                    updateState();
                }
                break;
        }

        if (keyWasDown) {
            if (eventQueue.pending <= 0) {
                keyWasDown = false;
            }
        } else {
            if (eventQueue.pending > 0) {
                keyWasDown = true;
            }
        }

        if (phase != previousPhase) {
            // transition
            stateTimer = 0;
            int tempScore = 0;
            switch (phase) {
                case 4:
                    if (logic.levelTreasures > 0) {
                        logic.hitPoints = 0;

                        tempScore = logic.levelScore * 4;
                        addScore(tempScore);
                    }

                    timeText = Integer.toString(tempScore);
                    break;
                case STATE_SCORES:
                    logic.applyBonus();
            }
        }
    }

    // called in steps of at most 50 milliseconds
    public void update(int elapsed, EventQueue eventQueue) {
        stateTimer += elapsed;



        if (phase == 1) {
            elapsedInState += elapsed;
        }
        updateState(eventQueue);

        int newScoreScaled = super.score << 8;

        if (newScoreScaled > scoreScaled) {
            bonusTimer = 1500;
            scoreScaled += max(1, elapsed * 200 / 3);
            if (scoreScaled > newScoreScaled) {
                scoreScaled = newScoreScaled;
            }
        } else if (bonusTimer > 0) {
            bonusTimer -= elapsed;
        }

        if (phase == 1) {
            logic.update(elapsed, eventQueue);
            logic.moveObjects(elapsed);
        } else if (phase == STATE_SCORES) {
            logic.updateEnd(elapsed);
        }
    }

    public void drawWorld(Graphics g) {
        // draw scene objects

        logic.drawScene(g);

        if (bonusTimer > 0 && logic.hitPoints <= 0) {
            int displayScore = scoreScaled >> 8;
            int scoreDigits;

            if (displayScore < 10) {
                scoreDigits = 1;
            } else if (displayScore < 100) {
                scoreDigits = 2;
            } else if (displayScore < 1000) {
                scoreDigits = 3;
            } else if (displayScore < 10000) {
                scoreDigits = 4;
            } else if (displayScore < 100000) {
                scoreDigits = 5;
            } else {
                scoreDigits = 6;
            }

            drawNumber(g, displayScore, super.screenWidth - 6 * scoreDigits - scoreDigits, 1);
        }

        if (phase == 3) {
            Image livesImg = logic.icons[12];

            int totalScore = logic.levelScore;
            int totalLives = logic.levelTreasures;
            int finalScoreDigits;
            int finalLivesDigits;

            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            if (totalScore < 10) {
                finalScoreDigits = 1;
            } else if (totalScore < 100) {
                finalScoreDigits = 2;
            } else if (totalScore < 1000) {
                finalScoreDigits = 3;
            } else {
                finalScoreDigits = 4;
            }

            if (totalLives < 10) {
                finalLivesDigits = 1;
            } else if (totalLives < 100) {
                finalLivesDigits = 2;
            } else if (totalLives < 1000) {
                finalLivesDigits = 3;
            } else {
                finalLivesDigits = 4;
            }

            int totalWidth = livesImg.getWidth() + 3 + 6 * (finalScoreDigits + finalLivesDigits + 3) + finalScoreDigits + finalLivesDigits;
            int x = (super.screenWidth >> 1) - (totalWidth >> 1);
            int y = (super.screenHeight - livesImg.getHeight()) >> 1;
            drawFrame(g, x, y, totalWidth, livesImg.getHeight());
            g.drawImage(livesImg, x, y, 20);
            x += livesImg.getWidth();
            x += 3;
            y += (livesImg.getHeight() - 7) >> 1;
            drawDigit(g, 12, x, y);
            x += 12;

            drawNumber(g, totalScore, x, y);

            x += 6 * finalScoreDigits + finalScoreDigits;
            drawDigit(g, 10, x, y);
            x += 6;

            drawNumber(g, totalLives, x, y);
        } else if (phase == 4) {
            int y = super.screenHeight - 7 >> 1;
            if (timeText != null) {
                drawTimeText(g, timeText, y);
            }
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        int off = 6;
        g.setColor(0);
        x -= off;
        y -= off;
        width += off * 2;
        height += off * 2;
        g.setClip(x + 2, y + 2, width - 4, height - 4);

        for (int i = 0; i < width * 2; i += 2) {
            g.drawLine(x + i, y, x + i - height, y + height);
        }

        g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }


    public String timeText;
    public boolean newHighScore;

    private void drawTimeText(Graphics g, String text, int y) {
        int textLen = text.length();
        int x = walkLeft + walkRight - 33 - ((textLen * 7) - 1) >> 1;
        int h = 7;

        if (h < 7) {
            h = 7;
        }

        drawFrame(g, x, y, 33 + 7 * textLen, h);
        drawLifeIcon(g, 0, x, y);
        x += 33;
        y += (7 - 7) >> 1;
        g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);

        for (int i = 0; i < textLen; i++) {
            drawDigit(g, text.charAt(i) - '0', x, y);
            x += 7;
        }
    }

    public void drawNumber(Graphics g, int value, int x, int y) {
        boolean hasVisibleDigit = false;

        for (int place = 10000000; place > 0; place /= 10) {
            if (place <= value || hasVisibleDigit) {
                int digit = value / place;
                value -= digit * place;
                drawDigit(g, min(digit, 9), x, y);
                x += 7;
                hasVisibleDigit = true;
            }
        }

        if (!hasVisibleDigit) {
            drawDigit(g, min(value, 9), x, y);
        }
    }

    private static final int min(int val, int max) {
        if (val < max) {
            return val;
        }

        return max;
    }

    private static final int max(int val1, int val2) {
        return val1 > val2 ? val1 : val2;
    }

    public void drawDigit(Graphics g, int digit, int x, int y) {
        digit *= 6;
        int offX = digit % tileWidth;
        int offY = digit / tileWidth * 7;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, 6, 7);
        g.drawImage(tilesImage, x - offX, y - offY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawLifeIcon(Graphics g, int type, int x, int y) {
        int offX = 0;
        int offY = type * 7;
        g.setClip(x, y, livesWidth, 7);
        g.drawImage(livesImage, x - offX, y - offY, 20);
    }


    public static final Image loadImage(String s) {
        return GameMidlet.platform.loadImage(s);
    }


    public static Image scaleImage(Image source, int targetWidth, int targetHeight, boolean clipFit) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int targetImageHeight = Math.max(sourceHeight, targetHeight);
        Image targetImage = Image.createImage(targetWidth, targetImageHeight);
        int widthScale = targetWidth <= sourceWidth ? ((sourceWidth + 1 << 12) - 1) / targetWidth : (sourceWidth << 12) / targetWidth;

        Graphics targetGraphics = targetImage.getGraphics();
        int scaleX = targetImageHeight - sourceHeight;

        for (int x = 0; x < targetWidth; x++) {
            int sourceOffsetX = x * widthScale >> 12;
            targetGraphics.setClip(x, 0, 1, targetImageHeight);
            targetGraphics.drawImage(source, x - sourceOffsetX, scaleX, 20);
        }

        int heightScale = targetHeight <= sourceHeight ? ((sourceHeight + 1 << 12) - 1) / targetHeight : (sourceHeight << 12) / targetHeight;

        for (int y = 0; y < targetHeight; y++) {
            int j = (y * heightScale >> 12) + scaleX;
            targetGraphics.setClip(0, y, targetWidth, 1);
            targetGraphics.drawImage(targetImage, 0, y - j, 20);
        }

        if (clipFit && (targetImage.getWidth() != targetWidth || targetImage.getHeight() != targetHeight)) {
            Image newTargetImage = Image.createImage(targetWidth, targetHeight);
            newTargetImage.getGraphics().drawImage(targetImage, 0, 0, 20);
            targetImage = newTargetImage;
        }

        return targetImage;
    }
}
