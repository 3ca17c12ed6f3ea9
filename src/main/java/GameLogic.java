/*
 * Runs one side-scrolling platform level. setup builds a level from a seed fixed per level: ground
 * columns, pits, platforms, coins, a treasure, a slot machine and patrolling enemies. Each frame,
 * update reads the EventQueue, moves the player against solid tiles, runs the crouch search and
 * collects coins, and moveObjects walks the enemies and takes hit points on contact. The player's
 * x and y and the enemies' x are in 1/256 pixel; tiles, coins and enemy y are in pixels, with y
 * growing downwards from the top of the ROWS-high world. init must run before drawScene, which
 * draws with the icons it builds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLogic {

    // the world: columns of TILE-pixel tiles, ROWS high, drawn against the bottom of the screen
    private static final int TILE = 8;
    private static final int ROWS = 16;
    /**
     * setup sets hasNextLevel only for levels 0 to LEVELS - 2.
     */
    private static final int LEVELS = 3;

    private static final int PLAYER_WIDTH = 6;
    private static final int PLAYER_HEIGHT = 12;
    private static final int CROUCH_HEIGHT = 7;
    private static final int ENEMY_WIDTH = 8;
    private static final int ENEMY_HEIGHT = 6;
    private static final int COIN_SIZE = 6;

    // speeds in 1/256 pixel per second
    private static final int WALK_SPEED = 60 << 8;
    private static final int CROUCH_SPEED = 25 << 8;
    /**
     * Against GRAVITY a jump peaks after 220/600 s, about 40 pixels up (220 * 220 / 1200), and
     * lasts about 0.73 s, which at WALK_SPEED covers about 44 pixels, well over a three-column pit
     * of 24.
     */
    private static final int JUMP_SPEED = 220 << 8;
    private static final int GRAVITY = 600 << 8;
    private static final int MAX_FALL = 300 << 8;
    private static final int ENEMY_SPEED = 20 << 8;

    /**
     * In milliseconds: after a hit, enemies cannot take another hit point for this long.
     */
    private static final int SAFE_TIME = 1500;
    /**
     * Milliseconds without input after which drawScene shows the resting pose.
     */
    private static final int REST_TIME = 3000;
    private static final int END_TIME = 2500;
    /**
     * Paid when a treasure is found, and again for each treasure by applyBonus.
     */
    private static final int TREASURE_POINTS = 10;
    private static final int SLOT_WIN = 10;

    // coin states
    private static final int COIN_TAKEN = 0;
    private static final int COIN_SHOWN = 1;
    /**
     * A hidden coin becomes shown only through search, while crouching over it.
     */
    private static final int COIN_HIDDEN = 2;

    // icons: player standing, crouching, resting, enemy, treasure, slot machine, hit point,
    // exit, ground tile, slot symbols 9-11, and the coin (also the slot machine's fourth symbol)
    public Image[] icons;

    /**
     * Coins taken this level, less slot stakes, plus slot wins. A retry keeps it; a fresh setup
     * zeroes it.
     */
    public int levelScore;
    public int levelTreasures;
    public int hitPoints;
    public boolean hasNextLevel;
    public int idleTime;
    public long lastInput;

    int level;
    int columns;
    /**
     * Per column, the number of ground tiles counted up from the bottom row; 0 is a pit.
     */
    int[] ground;
    /**
     * Per column, the row of a one-tile platform, or 0 for none, which is why solid ignores
     * platforms in row 0.
     */
    int[] platformRow;

    int coinCount;
    /**
     * The coin arrays hold 2 * columns entries because buildLevel adds at most two coins per
     * column.
     */
    int[] coinX;
    int[] coinY;
    int[] coinState;

    int treasureColumn;
    boolean treasureFound;
    /**
     * Counts treasures across levels until clear; applyBonus pays for it.
     */
    private int treasures;

    int slotColumn;
    boolean slotFound;
    /**
     * Each entry is 0 to 3, drawn as icons 9 + symbol.
     */
    int[] slotSymbols = new int[3];
    /**
     * Milliseconds left of a spin's rolling animation; search will not spin again until it runs
     * out.
     */
    private int slotTimer;

    int enemyCount;
    /**
     * enemyX is in 1/256 pixel and enemyY is the pixel y of the enemy's feet; the min and max
     * bounds keep each enemy on its run of level ground.
     */
    int[] enemyX;
    int[] enemyY;
    int[] enemyDir;
    private int[] enemyStartX;
    private int[] enemyMinX;
    private int[] enemyMaxX;

    // the player: x of his left side, y of his feet, both in 1/256 pixel
    int playerX;
    int playerY;
    private int speedY;
    boolean onGround;
    boolean crouching;
    /**
     * Whether DOWN was already held while crouching on the last update, so search runs once per
     * press rather than every frame.
     */
    private boolean downBefore;
    private int safeTime;
    private int endTime;

    public void init() {
        icons = new Image[13];
        // Each makeIcon call passes its pixel count to Main.updateProgress, so the reported
        // progress grows with the icons' total area.
        icons[0] = makeIcon(PLAYER_WIDTH, PLAYER_HEIGHT, 0xf22f, false);
        icons[1] = makeIcon(PLAYER_WIDTH, CROUCH_HEIGHT, 0xf22f, false);
        icons[2] = makeIcon(PLAYER_HEIGHT, CROUCH_HEIGHT - 2, 0xf22f, true);
        icons[3] = makeIcon(ENEMY_WIDTH, ENEMY_HEIGHT, 0xfd22, true);
        icons[4] = makeIcon(TILE, 6, 0xfa50, false);
        icons[5] = makeIcon(TILE, PLAYER_HEIGHT, 0xf888, false);
        icons[6] = makeIcon(5, 5, 0xff24, true);
        icons[7] = makeIcon(TILE, 2 * TILE, 0xf630, false);
        icons[8] = makeIcon(TILE, TILE, 0xf852, false);
        icons[9] = makeIcon(COIN_SIZE, COIN_SIZE, 0xfe00, true);
        icons[10] = makeIcon(COIN_SIZE, COIN_SIZE, 0xf0c0, true);
        icons[11] = makeIcon(COIN_SIZE, COIN_SIZE, 0xf0cf, true);
        icons[12] = makeIcon(COIN_SIZE, COIN_SIZE + 1, 0xffd0, true);
    }

    // a one-colour rectangle or ellipse, built as an ARGB4444 PNG
    private Image makeIcon(int width, int height, int color, boolean round) {
        short[] pixels = new short[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // dx and dy are doubled offsets from the pixel's centre to the box's centre, so
                // the ellipse test (dx/width)² + (dy/height)² <= 1 stays in integers once
                // multiplied by width²·height². In a 5x5 icon, pixel (0,0) gives 16*25 + 16*25 =
                // 800 > 625 and is left out, and pixel (0,2) gives 400 <= 625 and is kept.
                int dx = 2 * x + 1 - width;
                int dy = 2 * y + 1 - height;
                if (!round || dx * dx * height * height + dy * dy * width * width <= width * width * height * height) {
                    // Pixels left out stay 0, whose top nibble, the alpha, is 0, so rounded icons
                    // are transparent outside the ellipse.
                    pixels[y * width + x] = (short) color;
                }
            }
        }
        byte[] png = GameMidlet.encodePng(pixels, width, height);
        Main.updateProgress(width * height);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Resets the totals that outlive one level; the first level needs it before setup.
     */
    public void clear() {
        treasures = 0;
        levelScore = 0;
        levelTreasures = 0;
    }

    private static int random(int n) {
        return Main.nextSeedA() % n;
    }

    /**
     * With retry false it takes the level, zeroes its score and rebuilds the layout. With retry
     * true the layout, the coins taken, the treasure and the found slot all stay, and only the
     * player, hit points, timers and enemy positions restart.
     */
    public void setup(int level, boolean retry) {
        if (!retry) {
            this.level = level;
            hasNextLevel = level < LEVELS - 1;
            levelScore = 0;
            levelTreasures = 0;
            // Seeds 17, 1026 and 2035 for levels 0 to 2. Rebuilding a level from the same seed
            // gives the same layout, which the level test checks.
            Main.nextSeed = level * 1009 + 17;
            buildLevel();
        }
        hitPoints = 3;
        // The start is column 2 (16 pixels). buildLevel makes the first six columns height 3, so
        // the feet start at (16 - 3) * 8 = 104 pixels.
        playerX = 2 * TILE << 8;
        playerY = surface(2) << 8;
        speedY = 0;
        onGround = true;
        crouching = false;
        downBefore = false;
        safeTime = 0;
        endTime = 0;
        slotTimer = 0;
        resetIdle();
        // Enemies go back to their start columns, facing left.
        for (int i = 0; i < enemyCount; i++) {
            enemyX[i] = enemyStartX[i];
            enemyDir[i] = -1;
        }
    }

    private void buildLevel() {
        // 48, 72 or 96 columns for levels 0 to 2.
        columns = 48 + level * 24;
        ground = new int[columns];
        platformRow = new int[columns];
        int column = 0;
        boolean pit = false;
        while (column < columns) {
            // a pit is two or three columns wide, never two pits in a row: each can be jumped
            if (!pit && column > 8 && column < columns - 10 && random(10) < 3 + level) {
                column += 2 + random(2);
                pit = true;
                continue;
            }
            pit = false;
            // A segment is 4 to 8 columns of one height, 2 to 4 tiles. Only segments of 6 or more
            // can carry a platform, which leaves out their end columns.
            int length = 4 + random(5);
            int height = 2 + random(3);
            boolean platform = length >= 6 && random(3) == 0;
            for (int i = 0; i < length && column < columns; i++, column++) {
                ground[column] = height;
                if (platform && i > 0 && i < length - 1) {
                    // The platform sits four rows above the segment's top ground row. At height 3
                    // the ground starts at row 13 and the platform is row 9, leaving rows 10 to 12
                    // (24 pixels) free for the 12-pixel player.
                    platformRow[column] = ROWS - height - 4;
                }
            }
        }
        // The first and last six columns are forced flat at height 3 with no platforms, for the
        // start and the exit.
        for (int i = 0; i < 6; i++) {
            ground[i] = 3;
            ground[columns - 1 - i] = 3;
            platformRow[i] = 0;
            platformRow[columns - 1 - i] = 0;
        }

        coinCount = 0;
        coinX = new int[2 * columns];
        coinY = new int[2 * columns];
        coinState = new int[2 * columns];
        for (int c = 6; c < columns - 6; c++) {
            // coinX is a pixel x, one pixel into the column, which centres a 6-pixel coin in an
            // 8-pixel tile; coinY is the coin's top.
            int x = c * TILE + 1;
            if (ground[c] == 0) {
                // Over a pit, a shown coin hangs at row 10, reachable only mid-jump.
                addCoin(x, (ROWS - 6) * TILE, COIN_SHOWN);
            } else if (random(4) == 0) {
                addCoin(x, surface(c) - 2 * TILE, COIN_SHOWN);
            } else if (random(7) == 0) {
                // A hidden coin rests on the ground, its top COIN_SIZE above the surface.
                addCoin(x, surface(c) - COIN_SIZE, COIN_HIDDEN);
            }
            if (platformRow[c] > 0 && random(2) == 0) {
                // A platform coin floats with its top one tile above the platform's top.
                addCoin(x, platformRow[c] * TILE - TILE, COIN_SHOWN);
            }
        }

        treasureFound = false;
        treasureColumn = -1;
        // Both are set to -1 before groundAfter runs, so columns from the previous level are not
        // skipped.
        slotColumn = -1;
        // The treasure goes in the second half, from columns / 2 onward, moved forward past pits.
        treasureColumn = groundAfter(columns / 2 + random(columns / 3));
        slotFound = false;
        // Only from level 1 on; groundAfter skips the treasure column, so the slot never shares
        // it.
        slotColumn = level > 0 ? groundAfter(8 + random(columns / 3)) : -1;

        // 2, 4 or 6 enemies.
        enemyCount = 2 + level * 2;
        enemyX = new int[enemyCount];
        enemyY = new int[enemyCount];
        enemyDir = new int[enemyCount];
        enemyStartX = new int[enemyCount];
        enemyMinX = new int[enemyCount];
        enemyMaxX = new int[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            // The start column is drawn from 12 to columns - 13, then moved forward to ground.
            int c = groundAfter(12 + random(columns - 24));
            int left = c;
            int right = c;
            // The patrol run extends left and right over neighbouring columns of the same height.
            while (left > 0 && ground[left - 1] == ground[c]) {
                left--;
            }
            while (right < columns - 1 && ground[right + 1] == ground[c]) {
                right++;
            }
            enemyStartX[i] = c * TILE << 8;
            enemyMinX[i] = left * TILE << 8;
            // The right bound is the run's right edge less the enemy's width. A run of columns 18
            // to 23 gives bounds of 144 and 184 pixels.
            enemyMaxX[i] = (right + 1) * TILE - ENEMY_WIDTH << 8;
            enemyY[i] = surface(c);
        }
    }

    private void addCoin(int x, int y, int state) {
        coinX[coinCount] = x;
        coinY[coinCount] = y;
        coinState[coinCount++] = state;
    }

    // the first column from the given one with ground under it, away from a slot or treasure
    private int groundAfter(int column) {
        while (ground[column] == 0 || column == treasureColumn || column == slotColumn) {
            column++;
        }
        return column;
    }

    // the y of the top of the ground in a column
    private int surface(int column) {
        // A column of height 3 has its surface at (16 - 3) * 8 = 104.
        return (ROWS - ground[column]) * TILE;
    }

    /**
     * Left of column 0 is a wall, so the player cannot leave on the left. Past the right end, and
     * above or below the world, is open, so a fall below ROWS never lands and isPlayerDead notices
     * it.
     */
    private boolean solid(int column, int row) {
        if (column < 0) {
            return true;
        }
        if (column >= columns || row < 0 || row >= ROWS) {
            return false;
        }
        return row >= ROWS - ground[column] || row == platformRow[column] && row > 0;
    }

    // whether a box (x of the left side, y of the bottom, in pixels) overlaps a solid tile
    private boolean blocked(int x, int bottom, int width, int height) {
        int top = bottom - height;
        for (int column = floorDiv(x, TILE); column <= floorDiv(x + width - 1, TILE); column++) {
            for (int row = floorDiv(top, TILE); row <= floorDiv(bottom - 1, TILE); row++) {
                if (solid(column, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rounds towards minus infinity: -1 / 8 gives (-1 - 8 + 1) / 8 = -1 rather than 0, so a box
     * one pixel left of the world reads column -1, the wall.
     */
    private static int floorDiv(int value, int divisor) {
        return value >= 0 ? value / divisor : (value - divisor + 1) / divisor;
    }

    private int playerHeight() {
        return crouching ? CROUCH_HEIGHT : PLAYER_HEIGHT;
    }

    /**
     * A frame runs in this order: input and idle time, timers, crouch and jump, horizontal move,
     * gravity and vertical move, the search on a fresh crouch, then coins.
     */
    public void update(int elapsed, EventQueue queue) {
        boolean left = queue.isDown(Canvas.LEFT);
        boolean right = queue.isDown(Canvas.RIGHT);
        boolean jump = queue.isDown(Canvas.UP) || queue.isDown(Canvas.FIRE);
        boolean down = queue.isDown(Canvas.DOWN);

        if (left || right || jump || down) {
            idleTime = 0;
            lastInput = System.currentTimeMillis();
        } else {
            idleTime += elapsed;
        }
        if (safeTime > 0) {
            safeTime -= elapsed;
        }
        if (slotTimer > 0) {
            slotTimer -= elapsed;
        }

        int x = playerX >> 8;
        int y = playerY >> 8;
        // Crouching starts only on the ground, and it stays while standing up would hit a tile,
        // even with DOWN released or while falling.
        crouching = down && onGround || crouching && blocked(x, y, PLAYER_WIDTH, PLAYER_HEIGHT);
        if (jump && onGround && !crouching) {
            speedY = -JUMP_SPEED;
        }

        int speed = crouching ? CROUCH_SPEED : WALK_SPEED;
        int moveX = 0;
        if (left) {
            // At 50 ms, WALK_SPEED gives 15360 * 50 / 1000 = 768, which is 3 pixels.
            moveX -= speed * elapsed / 1000;
        }
        if (right) {
            moveX += speed * elapsed / 1000;
        }
        playerX = move(playerX, moveX, true);

        speedY += GRAVITY * elapsed / 1000;
        if (speedY > MAX_FALL) {
            speedY = MAX_FALL;
        }
        // Any vertical step clears onGround, and move sets it again on meeting a floor. Standing
        // at 50 ms, gravity brings speedY to 7680 and the step to 384 (1.5 pixels), which lands at
        // once.
        if (speedY * elapsed / 1000 != 0) {
            onGround = false;
        }
        playerY = move(playerY, speedY * elapsed / 1000, false);

        if (crouching && down && !downBefore) {
            search();
        }
        // Cleared when DOWN is released or the crouch ends, so the next press searches again.
        downBefore = down && crouching;

        collectCoins();
    }

    // moves the player pixel by pixel until he meets a wall, a floor or a ceiling
    private int move(int position, int distance, boolean horizontal) {
        int target = position + distance;
        int step = distance > 0 ? 1 : -1;
        for (int p = position >> 8; p != target >> 8; p += step) {
            int x = horizontal ? p + step : playerX >> 8;
            int y = horizontal ? playerY >> 8 : p + step;
            if (blocked(x, y, PLAYER_WIDTH, playerHeight())) {
                if (!horizontal) {
                    onGround = step > 0;
                    speedY = 0;
                }
                return (p << 8) + (step > 0 ? 255 : 0);
            }
        }
        return target;
    }

    // crouching uncovers what is hidden where the player is, or plays the found slot machine
    private void search() {
        int x = playerX >> 8;
        for (int i = 0; i < coinCount; i++) {
            if (coinState[i] == COIN_HIDDEN && x < coinX[i] + COIN_SIZE && coinX[i] < x + PLAYER_WIDTH) {
                coinState[i] = COIN_SHOWN;
            }
        }
        if (atColumn(treasureColumn) && !treasureFound) {
            treasureFound = true;
            treasures++;
            levelTreasures++;
            Main.addScore(TREASURE_POINTS);
        }
        if (atColumn(slotColumn)) {
            if (!slotFound) {
                slotFound = true;
            } else if (slotTimer <= 0 && levelScore > 0) {
                spin();
            }
        }
    }

    // stakes one coin on three symbols; three of a kind pays SLOT_WIN coins
    private void spin() {
        // The coin is taken from both levelScore and the game's score. A win returns SLOT_WIN, a
        // net gain of 9.
        levelScore--;
        Main.addScore(-1);
        for (int i = 0; i < 3; i++) {
            slotSymbols[i] = Main.nextSeedB() % 4;
        }
        if (slotSymbols[0] == slotSymbols[1] && slotSymbols[1] == slotSymbols[2]) {
            levelScore += SLOT_WIN;
            Main.addScore(SLOT_WIN);
        }
        // 800 ms of rolling symbols in drawScene.
        slotTimer = 800;
    }

    private boolean atColumn(int column) {
        int x = playerX >> 8;
        // The player's box overlaps the column's pixels; -1 never matches. Column 5 spans 40 to
        // 47, so x 35 overlaps, since 35 < 48 and 40 < 41.
        return column >= 0 && x < (column + 1) * TILE && column * TILE < x + PLAYER_WIDTH;
    }

    private void collectCoins() {
        int x = playerX >> 8;
        int y = playerY >> 8;
        for (int i = 0; i < coinCount; i++) {
            // coinY is the coin's top, so its bottom for touches is coinY + COIN_SIZE.
            if (coinState[i] == COIN_SHOWN && touches(x, y, PLAYER_WIDTH, playerHeight(), coinX[i], coinY[i] + COIN_SIZE, COIN_SIZE, COIN_SIZE)) {
                coinState[i] = COIN_TAKEN;
                levelScore++;
                Main.addScore(1);
            }
        }
    }

    private static boolean touches(int x1, int bottom1, int width1, int height1, int x2, int bottom2, int width2, int height2) {
        // The strict comparisons mean boxes that only share an edge do not touch.
        return x1 < x2 + width2 && x2 < x1 + width1 && bottom1 - height1 < bottom2 && bottom2 - height2 < bottom1;
    }

    public void moveObjects(int elapsed) {
        int x = playerX >> 8;
        int y = playerY >> 8;
        for (int i = 0; i < enemyCount; i++) {
            // 20 pixels per second; enemyDir is +1 or -1.
            enemyX[i] += enemyDir[i] * ENEMY_SPEED * elapsed / 1000;
            // On reaching or passing a bound, the enemy is clamped back into its run and turns.
            if (enemyX[i] <= enemyMinX[i] || enemyX[i] >= enemyMaxX[i]) {
                enemyX[i] = Math.max(enemyMinX[i], Math.min(enemyMaxX[i], enemyX[i]));
                enemyDir[i] = -enemyDir[i];
            }
            // Both boxes are given by their feet: the player's y and enemyY.
            if (safeTime <= 0 && hitPoints > 0 && touches(x, y, PLAYER_WIDTH, playerHeight(), enemyX[i] >> 8, enemyY[i], ENEMY_WIDTH, ENEMY_HEIGHT)) {
                hitPoints--;
                safeTime = SAFE_TIME;
            }
        }
    }

    public boolean isPlayerDead() {
        // Dead once the top of a standing box is below the world: feet below 128 + 12 = 140
        // pixels, even when crouching. Also dead at 0 hit points.
        return (playerY >> 8) - PLAYER_HEIGHT > ROWS * TILE || hitPoints <= 0;
    }

    public boolean isLevelDone() {
        // Done at the exit column, columns - 2; for 48 columns, at x 368 pixels.
        return (playerX >> 8) >= (columns - 2) * TILE;
    }

    public void applyBonus() {
        // Pays every treasure found since clear a second time.
        Main.addScore(treasures * TREASURE_POINTS);
    }

    // the closing animation: the player walks out through the exit
    public void updateEnd(int elapsed) {
        endTime += elapsed;
        crouching = false;
        playerX += WALK_SPEED * elapsed / 1000;
    }

    public boolean isFinished() {
        return endTime >= END_TIME;
    }

    public void resetIdle() {
        idleTime = 0;
        lastInput = 0;
    }

    public void drawScene(Graphics g) {
        int width = Main.instance.screenWidth;
        int height = Main.instance.screenHeight;
        int top = height - ROWS * TILE;
        int x = playerX >> 8;
        // The camera keeps the player a third of the screen in from the left, clamped to the
        // world. Width 176 with x 200 gives left 142. If the screen is wider than the world, the
        // min goes negative and max makes it 0.
        int left = Math.max(0, Math.min(columns * TILE - width, x - width / 3));

        g.setClip(0, 0, width, height);
        g.setColor(0x66bbff);
        g.fillRect(0, 0, width, height);
        // Only columns in view are drawn.
        for (int c = left / TILE; c < columns && c * TILE < left + width; c++) {
            int cx = c * TILE - left;
            for (int row = ROWS - ground[c]; row < ROWS; row++) {
                g.drawImage(icons[8], cx, top + row * TILE, Graphics.TOP | Graphics.LEFT);
            }
            if (platformRow[c] > 0) {
                g.drawImage(icons[8], cx, top + platformRow[c] * TILE, Graphics.TOP | Graphics.LEFT);
            }
        }
        int anchor = Graphics.BOTTOM | Graphics.LEFT;
        // The exit stands on column columns - 2, its bottom on that column's surface.
        g.drawImage(icons[7], (columns - 2) * TILE - left, top + surface(columns - 2), anchor);
        for (int i = 0; i < coinCount; i++) {
            if (coinState[i] == COIN_SHOWN) {
                g.drawImage(icons[12], coinX[i] - left, top + coinY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (treasureFound) {
            g.drawImage(icons[4], treasureColumn * TILE - left, top + surface(treasureColumn), anchor);
        }
        if (slotFound) {
            g.drawImage(icons[5], slotColumn * TILE - left, top + surface(slotColumn), anchor);
        }
        for (int i = 0; i < enemyCount; i++) {
            g.drawImage(icons[3], (enemyX[i] >> 8) - left, top + enemyY[i], anchor);
        }
        // While safe, the player blinks by bit 7 of safeTime: drawn for 128 ms, hidden for 128 ms.
        if (safeTime <= 0 || (safeTime >> 7 & 1) == 0) {
            // Crouching wins over resting, and resting over standing.
            Image pose = crouching ? icons[1] : idleTime > REST_TIME ? icons[2] : icons[0];
            g.drawImage(pose, x - left, top + (playerY >> 8), anchor);
        }
        for (int i = 0; i < hitPoints; i++) {
            // Hit points are drawn from the right edge leftwards, 7 pixels apart.
            g.drawImage(icons[6], width - 7 * (i + 1), 2, Graphics.TOP | Graphics.LEFT);
        }
        // The slot panel shows only while the player stands at the found slot.
        if (slotFound && atColumn(slotColumn)) {
            int panelX = (width - 3 * (COIN_SIZE + 4)) / 2;
            Main.drawFrame(g, panelX, 16, 3 * (COIN_SIZE + 4), COIN_SIZE);
            for (int i = 0; i < 3; i++) {
                // While rolling, the symbols change every 100 ms and each reel is one ahead of the
                // last: slotTimer 750 gives 3, 0, 1, drawn as icons 12, 9 and 10.
                int symbol = slotTimer > 0 ? (slotTimer / 100 + i) % 4 : slotSymbols[i];
                g.drawImage(icons[9 + symbol], panelX + 2 + i * (COIN_SIZE + 4), 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
