/*
 * Tests GameLogic directly with an EventQueue and no canvas, each test from a fresh level 0. play
 * drives 50 ms frames, calling update, moveObjects and endFrame in that order. Helpers put the
 * player on a column's ground, find a coin by state away from pits, and crouch by holding DOWN for
 * two frames and then releasing it, so search runs once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The game's rules, on GameLogic alone. */
public class GameLogicTest {

    private GameLogic logic;
    private EventQueue keys;

    @Before
    public void level() {
        logic = new GameLogic();
        keys = new EventQueue();
        logic.clear();
        logic.setup(0, false);
    }

    private void play(int millis) {
        for (; millis > 0; millis -= 50) {
            logic.update(50, keys);
            logic.moveObjects(50);
            keys.endFrame();
        }
    }

    private void standAt(int column) {
        // One pixel into the column, feet on its ground top, in 1/256 pixel. The 50 ms frame
        // settles the player and collects what he touches.
        logic.playerX = column * 8 + 1 << 8;
        logic.playerY = (16 - logic.ground[column]) * 8 << 8;
        play(50);
    }

    private int find(int state) {
        int i = 0;
        // Coins over pits are skipped, since the player cannot stand there.
        while (logic.coinState[i] != state || logic.ground[logic.coinX[i] / 8] == 0) {
            i++;
        }
        return i;
    }

    private void crouch() {
        keys.keyDown(Canvas.DOWN, 0);
        play(100);
        keys.keyUp(Canvas.DOWN, 0);
        play(50);
    }

    @Test
    public void coinsStayCollectedOnARetryAfterAPit() {
        // State 1 is shown, 0 is taken and 2 is hidden.
        int coin = find(1);
        standAt(logic.coinX[coin] / 8);
        assertEquals(0, logic.coinState[coin]);
        assertEquals(1, logic.levelScore);

        int pit = 0;
        while (logic.ground[pit] > 0) {
            pit++;
        }
        logic.playerX = pit * 8 + 1 << 8;
        // One second is enough to fall below the world and die.
        play(1000);
        assertTrue(logic.isPlayerDead());

        // A retry keeps the taken coin and its score; a fresh setup restores both.
        logic.setup(0, true);
        assertFalse(logic.isPlayerDead());
        assertEquals(1, logic.levelScore);
        assertEquals(0, logic.coinState[coin]);

        logic.setup(0, false);
        assertEquals(0, logic.levelScore);
        assertEquals(1, logic.coinState[coin]);
    }

    @Test
    public void hiddenThingsShowOnlyWhenCrouchingThere() {
        int hidden = find(2);
        standAt(logic.coinX[hidden] / 8);
        assertEquals(2, logic.coinState[hidden]);
        crouch();
        assertEquals(1, logic.levelScore);

        standAt(logic.treasureColumn);
        assertFalse(logic.treasureFound);
        crouch();
        assertTrue(logic.treasureFound);
        assertEquals(1, logic.levelTreasures);
    }

    @Test
    public void anEnemyCostsAHitPointWithAMomentOfSafetyAndTheLastKills() {
        for (int hit = 1; hit <= 3; hit++) {
            logic.playerX = logic.enemyX[0];
            // enemyY is in pixels, so it is shifted into 1/256 pixel.
            logic.playerY = logic.enemyY[0] << 8;
            logic.moveObjects(1);
            // The second touch must not cost a point, because safeTime is running.
            logic.moveObjects(1);
            assertEquals(3 - hit, logic.hitPoints);
            // Updates without moveObjects run safeTime out with no further hits.
            for (int time = 0; time < 1500; time += 50) {
                logic.update(50, keys);
            }
        }
        assertTrue(logic.isPlayerDead());
    }

    @Test
    public void theSlotMachineTakesACoinAndPaysOnThreeOfAKind() {
        logic.setup(1, false);
        standAt(logic.slotColumn);
        crouch();
        assertTrue(logic.slotFound);
        boolean won = false;
        boolean lost = false;
        for (int seed = 1; seed < 200 && !(won && lost); seed++) {
            logic.levelScore = 5;
            // Each round sets Main.nextSeed2 to a different value, so the symbols vary; rounds
            // stop once both a win and a loss are seen.
            Main.nextSeed2 = seed;
            // One second lets the 800 ms slotTimer run out before the next spin.
            play(1000);
            crouch();
            int[] s = logic.slotSymbols;
            boolean three = s[0] == s[1] && s[1] == s[2];
            // 5 less the 1-coin stake is 4; a win adds 10, making 14.
            assertEquals(three ? 14 : 4, logic.levelScore);
            won |= three;
            lost |= !three;
        }
        assertTrue(won && lost);

        logic.levelScore = 0;
        // With no coins left, crouching there does not spin.
        crouch();
        assertEquals(0, logic.levelScore);
    }

    @Test
    public void aTapWithinOneFrameJumpsOnce() {
        int ground = logic.playerY >> 8;
        keys.keyDown(Canvas.UP, 0);
        // Down and up before any update: held is cleared but pressed keeps the tap, so only the
        // first update sees UP.
        keys.keyUp(Canvas.UP, 0);
        logic.update(30, keys);
        keys.endFrame();
        logic.update(30, keys);
        assertTrue(logic.playerY >> 8 < ground);
        play(2000);
        assertEquals(ground, logic.playerY >> 8);
        assertTrue(logic.onGround);
    }

    @Test
    public void levelsAreTheSameEveryTimeWithPitsNarrowerThanAJump() {
        // setup builds new arrays, so this keeps level 0's first layout to compare.
        int[] ground = logic.ground;
        for (int level = 0; level < 3; level++) {
            logic.setup(level, false);
            int pit = 0;
            for (int c = 0; c < logic.columns; c++) {
                pit = logic.ground[c] == 0 ? pit + 1 : 0;
                // No run of pit columns is longer than three.
                assertTrue("level " + level + " column " + c, pit <= 3);
            }
        }
        assertFalse(logic.hasNextLevel);
        logic.setup(0, false);
        assertTrue(logic.hasNextLevel);
        assertArrayEquals(ground, logic.ground);
    }
}
