/*
 * Plays the whole MIDlet through the Phone helpers, which start it, press, hold and release keys,
 * issue commands and wait for conditions. The tests also read and set Main and GameLogic fields
 * directly, to place the player and check scores, phases and stored records. The tests cover the
 * title and loading screen, coins, pits and lives, the treasure and bonus, the last level with the
 * best score, pausing, redefined keys, the menu forms, and exiting to the title.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet on a plain MIDP 2.0 phone (no vendor stand-in), played through the emulator. */
public class MidletTest {

    private Main game;
    private GameLogic logic;

    @Before
    public void title() throws Exception {
        game = Phone.start();
        logic = Phone.logic();
    }

    // keeps the player at a column until the condition holds
    private void teleport(final int column, String what, final Phone.Condition until) throws InterruptedException {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                boolean there = logic.playerX >> 11 == column;
                logic.playerX = column * 8 + 1 << 8;
                return there && until.holds();
            }
        });
    }

    // crouching at the level's treasure
    private void findTreasure() throws InterruptedException {
        teleport(logic.treasureColumn, "at the treasure", new Phone.Condition() {
            public boolean holds() {
                return true;
            }
        });
        Phone.holdUntil('8', "the treasure and its points", new Phone.Condition() {
            public boolean holds() {
                // The treasure adds its 10 points to the game's score but not to levelScore.
                return logic.levelTreasures == 1 && Main.instance.score == logic.levelScore + 10;
            }
        });
    }

    private int summaryScore;

    // from the exit through the summary and the bonus, each left with a key; the score after the bonus
    private int finishLevel() throws InterruptedException {
        // Clearing timeText first means the later wait sees it set again during the bonus.
        game.timeText = null;
        // The last column lies past isLevelDone's threshold; phase 3 is what this wait calls the
        // summary.
        teleport(logic.columns - 1, "summary", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.phase == 3;
            }
        });
        summaryScore = game.score;
        Phone.press('5');
        Phone.waitFor("the bonus", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.phase == 4 && Main.instance.timeText != null;
            }
        });
        // The score once the bonus text is shown, after the bonus.
        int score = game.score;
        // After releasing, a second short press leaves the bonus screen.
        Phone.release('5');
        Thread.sleep(100);
        Phone.hold('5', 100);
        return score;
    }

    private void skipWellDone() throws InterruptedException {
        Phone.waitForState(4);
        // Waits until the state has run 600 ms before firing.
        Phone.waitFor("well done shown", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.stateTime > 600;
            }
        });
        Phone.fire();
    }

    private void standardKeys() throws InterruptedException {
        Phone.command(game.redefineCommand);
        Phone.shown(Form.class);
        Phone.command(game.standardCommand);
        Phone.shown(game.canvas.getClass());
    }

    static Phone.Condition walksRight() throws Exception {
        final GameLogic logic = Phone.logic();
        // The condition holds once the player is more than one tile (8 pixels) right of where he
        // was when it was made.
        final int x = logic.playerX;
        return new Phone.Condition() {
            public boolean holds() {
                return logic.playerX > x + (8 << 8);
            }
        };
    }

    private String text(String field) throws Exception {
        // lastText and bestText are read through reflection.
        Field f = Main.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(game);
    }

    @Test
    public void startsToTheTitleOnThePlainCanvas() throws Exception {
        assertTrue(game.canvas instanceof GameCanvas2);
        assertSame(game.canvas, Phone.shown(Main.instance.canvas.getClass()));
        assertTrue(game.loaded);

        // the loading screen: its progress bar, and no logo from the placeholder table
        int w = game.screenWidth;
        int h = game.screenHeight;
        Image frame = Image.createImage(w, h);
        // Draws the loading screen into an offscreen image. No pixel may have the first dither
        // colour, and some must have the bar colour 0xaaff22.
        game.drawDither(frame.getGraphics(), 0, 0, w);
        game.drawLoading(100, frame.getGraphics());
        int[] pixels = new int[w * h];
        frame.getRGB(pixels, 0, w, 0, 0, w, h);
        int bar = 0;
        for (int i = 0; i < pixels.length; i++) {
            assertNotEquals(GameMidlet.ditherColors[0], pixels[i] & 0xffffff);
            bar += (pixels[i] & 0xffffff) == 0xaaff22 ? 1 : 0;
        }
        assertTrue(bar > 0);
    }

    @Test
    public void fireStartsLevelOne() throws Exception {
        Phone.waitFor("title shown", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.stateTime > 600;
            }
        });
        Phone.fire();
        Phone.waitForState(3);
        assertEquals(3, game.lives);
        Phone.playIntro();
        assertEquals(0, game.levelIndex);
        assertEquals(1, game.phase);
    }

    @Test
    public void jumpingRightCollectsCoinsIntoTheScore() throws Exception {
        Phone.newGame();
        Phone.holdUntil('3', "a coin in the score", new Phone.Condition() {
            public boolean holds() {
                return logic.levelScore > 0 && Main.instance.score == logic.levelScore;
            }
        });
    }

    @Test
    public void aPitCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Phone.newGame();
        // The first pit column from the left.
        int pit = 0;
        while (logic.ground[pit] > 0) {
            pit++;
        }
        // Each fall must leave 2, 1, then 0 lives. The wait ends when the requested state is no
        // longer 1, and after the last fall the game goes to state 2.
        for (int lives = 2; lives >= 0; lives--) {
            teleport(pit, "falling", new Phone.Condition() {
                public boolean holds() {
                    return Main.instance.requestedState != 1;
                }
            });
            assertEquals(lives, game.lives);
            if (lives > 0) {
                Phone.waitForState(3);
                assertTrue(game.transitionPending);
                Phone.playIntro();
            }
        }
        Phone.waitForState(2);
    }

    @Test
    public void hiddenCoinTreasureAndExitGiveTheBonusThenLevelTwo() throws Exception {
        Phone.newGame();
        int hidden = 0;
        while (logic.coinState[hidden] != 2) {
            hidden++;
        }
        teleport(logic.coinX[hidden] / 8, "at the hidden coin", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.phase == 1;
            }
        });
        final int coin = hidden;
        Phone.holdUntil('8', "the hidden coin", new Phone.Condition() {
            public boolean holds() {
                return logic.coinState[coin] == 0;
            }
        });
        findTreasure();
        int score = finishLevel();
        // The bonus adds four times the level's coins to the summary score.
        assertEquals(summaryScore + 4 * logic.levelScore, score);
        skipWellDone();
        Phone.playIntro();
        assertEquals(1, game.levelIndex);
        assertEquals(1, logic.level);
    }

    @Test
    public void theLastLevelEndsTheGameAndStoresTheBest() throws Exception {
        Phone.newGame();
        findTreasure();
        for (int level = 0; level < 2; level++) {
            finishLevel();
            skipWellDone();
            Phone.playIntro();
        }
        assertFalse(logic.hasNextLevel);
        // The final bonus is expected to add 10 more, the value of the one treasure found on level
        // one.
        final int score = finishLevel() + 10;
        Phone.waitFor("the final bonus", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.phase == 5 && Main.instance.score == score;
            }
        });
        skipWellDone();
        Phone.waitFor("the best stored", new Phone.Condition() {
            public boolean holds() {
                // The stored best is the score followed by a NUL character.
                return (score + "\0").equals(Main.instance.loadString("ars", null));
            }
        });
        assertTrue(game.newHighScore);
        Phone.waitForState(0);
        assertEquals("Last: " + score, text("lastText"));

        // Reloading resources shows the stored best on the title.
        game.loadResources();
        assertEquals("Best: " + score, text("bestText"));
    }

    @Test
    public void pauseAndTheHiddenScreenPauseWaitForTheGame() throws Exception {
        Phone.newGame();
        Phone.command(game.pauseCommand);
        assertTrue(game.suspended && game.pausedByUser);
        final int time = game.stateTime;
        Thread.sleep(200);
        // stateTime must not advance while paused.
        assertEquals(time, game.stateTime);
        Phone.command(game.continueCommand);
        assertFalse(game.suspended);

        // After a pause and restart from outside, the game comes back paused by the user, and
        // holding a key lets it go on.
        Phone.access().pauseApp();
        Phone.access().startApp();
        assertTrue(game.suspended && game.pausedByUser);
        Phone.holdUntil('5', "the game going on", new Phone.Condition() {
            public boolean holds() {
                return !Main.instance.suspended && Main.instance.stateTime > time;
            }
        });
    }

    @Test
    public void redefinedKeysAreStoredAndPlayed() throws Exception {
        Phone.command(game.redefineCommand);
        assertEquals("Redefine keys", ((Form) Phone.shown(Form.class)).getTitle());
        Phone.command(game.userdefCommand);
        assertSame(game.canvas, Phone.shown(Main.instance.canvas.getClass()));
        // Nine keys, given in this order.
        int[] keys = {'1', '2', '3', '0', '4', '5', '6', '7', '#'};
        for (int i = 0; i < keys.length; i++) {
            Phone.hold(keys[i], 20);
            if (i == 1) {
                Phone.hold(keys[i], 20); // the key just given is refused for the next one
            }
        }
        Phone.waitFor("nine keys", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.keyIndex == 9;
            }
        });
        assertEquals(0, game.phase);
        byte[] stored = game.loadRecord("ark", null);
        // Index 15 of the stored record holds '0' with these keys and '6' with the standard ones.
        assertEquals('0', stored[15]);

        standardKeys();
        assertEquals('6', game.loadRecord("ark", null)[15]);

        // the next start reads the user's keys back, and the game plays with them
        game.saveRecord("ark", stored);
        game.loadResources();
        Phone.newGame();
        Phone.holdUntil('0', "walking right", walksRight());
        Phone.toTitle();
        // Play ends on the standard keys again.
        standardKeys();
    }

    @Test
    public void instructionsAndAboutOpenAndBackReturns() throws Exception {
        Phone.command(game.instructionsCommand);
        assertEquals("Instructions", ((Form) Phone.shown(Form.class)).getTitle());
        Phone.command(game.backCommand);
        assertSame(game.canvas, Phone.shown(Main.instance.canvas.getClass()));
        Phone.command(game.aboutCommand);
        assertEquals("About", ((Form) Phone.shown(Form.class)).getTitle());
        Phone.command(game.backCommand);
        assertSame(game.canvas, Phone.shown(Main.instance.canvas.getClass()));
    }

    @Test
    public void exitDuringAGameReturnsToTheTitle() throws Exception {
        Phone.newGame();
        Phone.toTitle();
        // Exiting from a game returns to the title with gameStarted cleared.
        assertFalse(game.gameStarted);
    }
}
