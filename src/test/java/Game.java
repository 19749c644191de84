import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator without a window (in-memory record store) and drives it
 * through its own key handling, one frame (80 ms) at a time.
 */
public class Game {
    /**
     * This is the screen of the running game. start uses it to tell whether a game must be stopped
     * first.
     */
    static VillageGame screen;

    /** Starts a fresh game (after stopping the last one) and waits for its main menu. */
    static VillageGame start() {
        if (screen != null) {
            stop();
            // a phone starts each game in a new VM: clear the script and play state the last game left in statics
            VillageGame.loopMode = 0;
            VillageGame.keyPending = false;
            VillageGame.ghostForm = VillageGame.possessing = VillageGame.playerFrozen = false;
        }
        launch();
        // The splash is state 100 and the main menu is state 101.
        waitFor("the main menu", () -> VillageGame.gameState == 101);
        return screen;
    }

    /** Ends the game thread; the game's objects stay for a test to call. */
    static void stop() {
        // -1 is the state the exit item leaves. join gives the thread up to 3 s and returns
        // without error if it still runs.
        VillageGame.gameState = -1;
        try {
            java.lang.reflect.Field thread = VillageGame.class.getDeclaredField("gameThread");
            thread.setAccessible(true);
            ((Thread) thread.get(screen)).join(3000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void launch() {
        // The tests read VillageGame's statics directly, so the MIDlet is loaded by the system
        // class loader.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                "--propertiesjad", "src/main/MANIFEST.MF", "GameMidlet"});
        screen = GameMidlet.screen;
    }

    /** Presses a key (after mapKey: 1 up, 2 down, 3 left, 4 right, 5 fire, 6/7 soft keys) and waits till it is handled. */
    static void press(int keyCode) {
        // Waiting for the earlier key first keeps two presses from being taken as one. The last
        // frame lets the result be drawn.
        waitFor("the key before", () -> !VillageGame.keyPending);
        screen.keyPressed(keyCode);
        waitFor("key " + keyCode, () -> !VillageGame.keyPending);
        frames(1);
    }

    /** From the main menu: 开始游戏, then stage n of the stage menu; waits till it plays. */
    static VillageGame playStage(int n) {
        start();
        // This raises the unlocked stage count so stage n is listed. It never lowers it.
        if (VillageGame.saveData[1] < n)
            VillageGame.saveData[1] = (byte) n;
        press(5);
        for (int i = 1; i < n; i++)
            press(2);
        press(5);
        waitFor("stage " + n, () -> VillageGame.gameState == 11 && screen.taskIndex == n);
        return screen;
    }

    /** Walks the player, who has one hit point left, into a monster that hurts on touch; waits till that costs a life. */
    static void killPlayer(int actor) {
        Sprite player = VillageGame.player;
        // The player blinks while aliveTicks is 20 or less, so the touch waits until that is over.
        waitFor("the blinking", () -> player.aliveTicks > 20);
        Sprite monster = VillageGame.actors[actor];
        monster.posX = player.posX;
        // The monster goes 30 px straight above, so holding up walks into it.
        monster.posY = player.posY - 30;
        player.hitPoints = 1;
        int lives = VillageGame.saveData[4];
        hold(1, "the lost life", () -> VillageGame.saveData[4] < lives);
    }

    /** Holds a key down until the condition holds. */
    static void hold(int keyCode, String what, BooleanSupplier condition) {
        press(keyCode);
        waitFor(what, condition);
        release(keyCode);
        frames(1);
    }

    static void release(int keyCode) {
        screen.keyReleased(keyCode);
    }

    static void frames(int count) {
        // Each frame is 80 ms plus 20 ms of margin, so frames(3) sleeps 260 ms.
        pause(count * 80L + 20);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 20 ms. After 15 s the test fails, naming what it waited
        // for.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
