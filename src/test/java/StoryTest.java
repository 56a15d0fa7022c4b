/*
 * Story mode tests, played through Emulator.fight or with scripted keys. Emulator.startWithSave
 * sets speed, level, life, stage or learned skills so that each case is reached within its
 * timeout. Several tests keep the live arrays that Emulator.getInts returns and watch them change
 * as the game ticks. clearStage and fightToContinue are shared with ModesTest, and grabAnEnemy and
 * runLeftAndAttack set up a move before a check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Story mode played from the title: briefings, a stage, stage clear, game over, the ending. */
public class StoryTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    // Save slots (../shared/RESOURCES.md section 5).
    static final int LIFE = 0, LEVEL = 2, STAGE = 3, SPEED = 9, MAX_LIFE_UP = 12, EXP = 21, COMPLETIONS = 26;

    @Test
    public void newStoryScrollsThePrologueAndPagesTheBriefingIntoPlay() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // From a new save, Story opens the prologue, state 15.
        Emulator.press(RIGHT_SOFT, SELECT);
        assertEquals(15, Emulator.getInt(canvas, "state"));
        // One 5 must move animValues[1] down by at least 20.
        int top = Emulator.getInts(canvas, "animValues")[1];
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue("a key moves the prologue on", Emulator.getInts(canvas, "animValues")[1] <= top - 20);
        // Up to 20 more presses for the rest of the prologue.
        for (int i = 0; i < 20 && Emulator.getInt(canvas, "state") == 15; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        Emulator.waitForState(canvas, 16, 5000);
        assertEquals(0, Emulator.getInt(canvas, "stage"));
        // Four pages show Next (label 9) and go on with 5. The fifth shows Start (label 8), and
        // the right soft key starts play.
        for (int page = 1; page <= 4; page++) {
            assertEquals("Next", 9, Emulator.getInt(canvas, "rightLabel"));
            Emulator.press(Canvas.KEY_NUM5);
            assertEquals(page, Emulator.getInt(canvas, "storyPage"));
            StartTest.assertPaintedThrough();
        }
        assertEquals("Start on the last page", 8, Emulator.getInt(canvas, "rightLabel"));
        Emulator.press(RIGHT_SOFT);
        Emulator.waitForState(canvas, 18, 5000);
        int[] types = Emulator.getInts(canvas, "unitTypes");
        // Slot 0 is the player, so slots 1 to unitCount - 1 are checked.
        for (int i = 1; i < Emulator.getInt(canvas, "unitCount"); i++) {
            assertTrue("the first stage's skeletons", types[i] >= 31 && types[i] <= 33);
        }
    }

    @Test
    public void playMovesAttacksAndEveryKillCountsWithExpScoreAndLevel() throws Exception {
        // Exp starts at 9, just under the goal of 10 named below, so gaining exp in the fight that
        // follows passes it.
        final GameCanvas canvas = Emulator.startWithSave(SPEED, 3, EXP, 9);
        Emulator.playStory(canvas);
        int[] x = Emulator.getInts(canvas, "unitX"), y = Emulator.getInts(canvas, "unitY");
        int startX = x[0];
        // Two presses move the player even when the first one only turns it, as runLeftAndAttack
        // shows.
        Emulator.press(Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        // These 300 ms give the game ticks to move the player, read through the live arrays.
        Thread.sleep(300);
        assertTrue("6 walks right", x[0] > startX);
        startX = x[0];
        Emulator.press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        Thread.sleep(300);
        assertTrue("4 walks left", x[0] < startX);
        int startY = y[0];
        Emulator.press(Canvas.KEY_NUM8);
        Thread.sleep(300);
        assertTrue("8 walks down", y[0] > startY);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals("5 attacks", 51, Emulator.getInts(canvas, "unitState")[0]);

        // The stage starts with 20 enemies left, so the fight stops after the first kill.
        Emulator.fight(canvas, 60000, () -> Emulator.getInts(canvas, "enemiesLeft")[0] < 20);
        Emulator.press(LEFT_SOFT);
        assertEquals("the pause menu holds the game still", 21, Emulator.getInt(canvas, "state"));
        int kills = 20 - Emulator.getInts(canvas, "enemiesLeft")[0];
        assertTrue(kills > 0);
        assertEquals("the kill counter", kills, Emulator.getInts(canvas, "kills")[2]);
        int[] levels = Emulator.getInts(canvas, "levelStats");
        // Level 1 becomes 2 and gives one point, and the next goal is 30.
        assertEquals("exp past the goal of 10 raises the level", 2, levels[0]);
        assertEquals("and gives a skill point", 1, levels[3]);
        assertEquals("the next goal", 30, levels[2]);
        Emulator.press(RIGHT_SOFT);
        // After the right soft key resumes play, the bot keeps going until an item it picked up
        // gives a score.
        Emulator.fight(canvas, 60000, () -> Emulator.getInt(canvas, "score") > 0);
        assertTrue("a dropped item picked up scores", Emulator.getInt(canvas, "score") > 0);
        StartTest.assertPaintedThrough();
    }

    @Test
    public void skillsTriggerTheirMovesOnlyOnceLearned() throws Exception {
        GameCanvas canvas = Emulator.startWithSave(SPEED, 0);
        Emulator.playStory(canvas);
        runLeftAndAttack(canvas);
        // Without the dash skill, 5 while running leaves the player in running state 20.
        assertEquals("no dash attack before it is learned", 20, Emulator.getInts(canvas, "unitState")[0]);
        Thread.sleep(2000);
        Emulator.press(Canvas.KEY_NUM1);
        assertEquals("the ground slam", 70, Emulator.getInts(canvas, "unitState")[0]);
        // Spirit goes from 1000 to 600.
        assertEquals("costs 400 spirit", 600, Emulator.getInts(canvas, "playerStats")[1]);

        // Slots 14 to 18 at 1 mark those skills as learned, slot 17 being the dash skill. start()
        // ends the earlier game thread before this one runs.
        canvas = Emulator.startWithSave(SPEED, 0, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1);
        Emulator.playStory(canvas);
        runLeftAndAttack(canvas);
        assertEquals("4, 4, 5 dash-attacks", 21, Emulator.getInts(canvas, "unitState")[0]);
    }

    /** Faces left, walks, runs with a second 4 and attacks while running. */
    static void runLeftAndAttack(GameCanvas canvas) throws Exception {
        // facing 2 is left here, so a player facing another way is turned first, and the next 4
        // then walks.
        if (Emulator.getInts(canvas, "facing")[0] != 2) {
            Emulator.press(Canvas.KEY_NUM4);
        }
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(12, Emulator.getInts(canvas, "unitState")[0]);
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals("4, 4 runs", 20, Emulator.getInts(canvas, "unitState")[0]);
        Emulator.press(Canvas.KEY_NUM5);
    }

    @Test
    public void aStunnedEnemyCanBeGrabbedAndThrown() throws Exception {
        GameCanvas canvas = Emulator.startWithSave(SPEED, 3, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1);
        Emulator.playStory(canvas);
        int held = grabAnEnemy(canvas);
        int[] unitState = Emulator.getInts(canvas, "unitState");
        // The held enemy stays in state 31 until the throw. 5 is pressed up to 20 times, 60 ms
        // apart, until that state changes.
        for (int i = 0; i < 20 && unitState[held] == 31; i++) {
            Emulator.press(Canvas.KEY_NUM5);
            Thread.sleep(60);
        }
        assertEquals("and thrown", 45, unitState[held]);
    }

    @Test
    public void anEnemyHurledWithOneHitsTheWallForDoubleDamage() throws Exception {
        GameCanvas canvas = Emulator.startWithSave(SPEED, 3, 14, 1, 15, 1, 16, 1, 17, 1, 18, 1);
        Emulator.playStory(canvas);
        int held = grabAnEnemy(canvas);
        int[] unitState = Emulator.getInts(canvas, "unitState"), health = Emulator.getInts(canvas, "unitHealth");
        for (int i = 0; i < 20 && unitState[held] == 31; i++) {
            // 1 instead of 5 hurls the enemy, state 46.
            Emulator.press(Canvas.KEY_NUM1);
            Thread.sleep(60);
        }
        assertEquals("hurled", 46, unitState[held]);
        // Health is taken once the flight has begun, so only the wall hit is measured.
        int before = health[held];
        // The flight gets up to 600 × 5 ms, and 20 ms more for the hit to land.
        for (int i = 0; i < 600 && unitState[held] == 46; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(20);
        assertEquals("against the wall", 42, unitState[held]);
        // The wall hit costs twice attackDamage[4].
        assertEquals(2 * Emulator.getInts(canvas, "attackDamage")[4], before - health[held]);
    }

    /** Fights until a stunned enemy in reach is grabbed, and returns its slot. */
    static int grabAnEnemy(GameCanvas canvas) throws Exception {
        int[] unitState = Emulator.getInts(canvas, "unitState"), x = Emulator.getInts(canvas, "unitX"), y = Emulator.getInts(canvas, "unitY");
        long end = System.currentTimeMillis() + 60000;
        // heldUnit below 0 means nothing is held. The bot fights in 100 ms steps until something
        // is grabbed or 60 s pass.
        while (Emulator.getInt(canvas, "heldUnit") < 0 && System.currentTimeMillis() < end) {
            Emulator.fight(canvas, 100);
            // An enemy in state 60 within 5 vertically and under 30 horizontally is walked into,
            // toward its side, to grab it.
            for (int i = 1; i < 6; i++) {
                if (unitState[i] == 60 && Math.abs(y[i] - y[0]) <= 5 && Math.abs(x[i] - x[0]) < 30) {
                    Emulator.press(x[i] > x[0] ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
                    Thread.sleep(100);
                    break;
                }
            }
        }
        int held = Emulator.getInt(canvas, "heldUnit");
        // Slot 0 is the player, so a real grab gives a slot of 1 or more.
        assertTrue("an enemy is held", held > 0);
        assertEquals(31, unitState[held]);
        return held;
    }

    @Test
    public void clearingAStageLeadsToTheNextBriefingAndSavesTheStage() throws Exception {
        final GameCanvas canvas = Emulator.startWithSave(SPEED, 3, LEVEL, 50);
        Emulator.playStory(canvas);
        // The fight runs until play ends, which here is the clear banner, state 29.
        Emulator.fight(canvas, 120000);
        Emulator.waitForState(canvas, 29, 10000);
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals("the banner cannot be skipped at once", 29, Emulator.getInt(canvas, "state"));
        StartTest.assertPaintedThrough();
        // After 1.5 s the banner takes 5 and leads to the next briefing.
        Thread.sleep(1500);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitForState(canvas, 16, 2000);
        assertEquals(1, Emulator.getInt(canvas, "stage"));
        Emulator.playStory(canvas);
        // The reached stage is saved once play begins on it.
        assertEquals(1, Emulator.readSave()[STAGE]);
    }

    @Test
    public void theSecondStageOfAWorldEndsWithItsBoss() throws Exception {
        // Life and level are set high so that the fight lasts through the stage, and stage 2 is
        // the one that ends with a boss.
        GameCanvas canvas = Emulator.startWithSave(SPEED, 0, LEVEL, 50, STAGE, 2, LIFE, 3000, MAX_LIFE_UP, 10);
        Emulator.playStory(canvas);
        clearStage(canvas);
        // bossBar[0] holds the boss's unit slot.
        int boss = Emulator.getInts(canvas, "bossBar")[0];
        assertEquals("the quota brought the boss", 20, Emulator.getInts(canvas, "unitTypes")[boss]);
        assertTrue("the stage ended when the boss fell", Emulator.getInts(canvas, "unitHealth")[boss] <= 0);
    }

    @Test
    public void gameOverOffersAContinueFromTheBriefingOrTheTitle() throws Exception {
        // A save at stage 5 with only the speed changed. Both game overs in this test come from
        // fightToContinue.
        GameCanvas canvas = Emulator.startWithSave(SPEED, 5, STAGE, 5);
        Emulator.playStory(canvas);
        fightToContinue(canvas);
        Thread.sleep(500);
        assertEquals("Continue? stays up", 31, Emulator.getInt(canvas, "state"));
        StartTest.assertPaintedThrough();
        // The left soft key, yes, restarts the same stage from its briefing.
        Emulator.press(LEFT_SOFT);
        Emulator.waitForState(canvas, 16, 1000);
        assertEquals(5, Emulator.getInt(canvas, "stage"));

        Emulator.playStory(canvas);
        fightToContinue(canvas);
        // The right soft key, no, returns to the title.
        Emulator.press(RIGHT_SOFT);
        Emulator.waitForState(canvas, 1, 5000);
    }

    /**
     * Fights until the stage is cleared and its banner is up; after a game over the player
     * continues (Yes), as a player would, up to three times.
     */
    static void clearStage(GameCanvas canvas) throws Exception {
        // Up to three attempts, each a fight of up to 300 s followed by up to 10 s for the state
        // to reach 29 or more.
        for (int attempt = 0; attempt < 3; attempt++) {
            Emulator.fight(canvas, 300000);
            for (int i = 0; i < 200 && Emulator.getInt(canvas, "state") < 29; i++) {
                Thread.sleep(50);
            }
            if (Emulator.getInt(canvas, "state") == 29) {
                return;
            }
            // State 30 is the Game Over banner. The right soft key skips it to Continue?, state
            // 31, and the left soft key answers yes.
            if (Emulator.getInt(canvas, "state") == 30) {
                Emulator.press(RIGHT_SOFT);
            }
            Emulator.waitForState(canvas, 31, 1000);
            Emulator.press(LEFT_SOFT);
            Emulator.waitForState(canvas, 16, 1000);
            // Its first two presses, meant for the title, page or start the briefing here.
            Emulator.playStory(canvas);
        }
        // After three failed attempts this wait fails the test unless the stage got cleared
        // anyway.
        Emulator.waitForState(canvas, 29, 1000);
    }

    /** Fights until the player's life is gone, then skips the Game Over banner. */
    static void fightToContinue(GameCanvas canvas) throws Exception {
        // fight returns when play ends, so the wait below is bounded at 100 × 50 ms.
        Emulator.fight(canvas, 120000);
        // The bot's last attack may already have skipped the banner.
        for (int i = 0; i < 100 && Emulator.getInt(canvas, "state") < 30; i++) {
            Thread.sleep(50);
        }
        if (Emulator.getInt(canvas, "state") == 30) {
            StartTest.assertPaintedThrough();
            Emulator.press(RIGHT_SOFT);
        }
        // Both paths end at Continue?, state 31.
        Emulator.waitForState(canvas, 31, 1000);
    }

    @Test
    public void aLaterStoryStartGoesStraightToTheSavedStagesBriefing() throws Exception {
        // startWithSave already restarts over the changed save; this second start must find it
        // again.
        Emulator.startWithSave(STAGE, 3);
        GameCanvas canvas = Emulator.restartAtTitle();
        // With a stage saved, Story goes straight to the briefing, state 16, without the prologue.
        Emulator.press(RIGHT_SOFT, SELECT);
        Emulator.waitForState(canvas, 16, 2000);
        assertEquals(3, Emulator.getInt(canvas, "stage"));
    }

    @Test
    public void finishingTheLastStageShowsTheEndingAndCountsTheCompletion() throws Exception {
        final GameCanvas canvas = Emulator.startWithSave(SPEED, 0, LEVEL, 50, STAGE, 5, LIFE, 3000, MAX_LIFE_UP, 10);
        Emulator.playStory(canvas);
        clearStage(canvas);
        Thread.sleep(1500);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitForState(canvas, 16, 2000);
        // After stage 5, stage 999 shows the ending. The completion is in the save already and the
        // saved stage is back to 0.
        assertEquals(999, Emulator.getInt(canvas, "stage"));
        assertEquals(1, Emulator.getInts(canvas, "progress")[1]);
        assertEquals("saved at once", 1, Emulator.readSave()[COMPLETIONS]);
        assertEquals(0, Emulator.readSave()[STAGE]);
        assertEquals("painted through to the bar, which has no keys here", 16718080, Emulator.paint().getRGB(64, 113) & 0xffffff);
        // 5 is pressed until animValues[6] falls to -357 or below, at most 200 times.
        for (int i = 0; i < 200 && Emulator.getInts(canvas, "animValues")[6] > -357; i++) {
            Emulator.press(Canvas.KEY_NUM5);
            Thread.sleep(50);
        }
        Emulator.waitForState(canvas, 1, 10000);
        // Completions stay at 1 after the ending, so finishing counts only once.
        assertEquals(1, Emulator.readSave()[COMPLETIONS]);
    }

    @Test
    public void everySlotOfTheSaveComesBackAfterAStartAgain() throws Exception {
        int[] save = new int[36];
        for (int i = 0; i < 36; i++) {
            // 100 + i makes every slot distinct, so a slot that is read into the wrong place shows
            // up; the slots below then get fixed values.
            save[i] = 100 + i;
        }
        save[LEVEL] = 7;
        save[STAGE] = 4;
        save[SPEED] = 2;
        save[10] = 1;
        save[11] = 0;
        save[19] = 0;
        // Slots 12 to 18 get 1 to 7, and slot 19 their sum, 28.
        for (int i = 12; i < 19; i++) {
            save[i] = i - 11;
            save[19] += save[i];
        }
        save[20] = 0;
        save[27] = 1;
        save[28] = 0;
        save[29] = 1;
        Emulator.startAtTitle();
        Emulator.writeSave(save);
        GameCanvas canvas = Emulator.restartAtTitle();
        assertEquals(7, Emulator.getInts(canvas, "levelStats")[0]);
        // The settings are opened and left, which writes the save from what the game loaded. Every
        // slot must come back unchanged.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT, RIGHT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        org.junit.Assert.assertArrayEquals(save, Emulator.readSave());
    }
}
