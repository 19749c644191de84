/*
 * Drives the menus and the paid SMS screens through Game's key presses and checks state codes,
 * menu texts and the saved record. Every test shares VillageGame's statics and the emulated SMS
 * connection. Some tests call SmsMenuScreen.commandAction directly on the current Form to pick a
 * form's command as a user would. After each test the paid flag and the random source are put
 * back, so the next test starts unpaid with ordinary randomness.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    /**
     * Runs after every test. Connection.paid and VillageGame.random are statics, so a test that
     * sets paid or fixes random would otherwise carry that into the tests after it.
     */
    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.paid = false;
        VillageGame.random = new Random();
    }

    /**
     * Either the game canvas itself (assertSame(game, current())) or a Form the game has put up.
     */
    static Displayable current() {
        return GameMidlet.display.getCurrent();
    }

    static String title() {
        return ((Form) current()).getTitle();
    }

    /**
     * The && keeps title() from casting a screen that is not yet a Form. The wait then holds until
     * both the type and the title match.
     */
    static void waitForForm(String title) {
        Game.waitFor("the form " + title, () -> current() instanceof Form && title.equals(title()));
    }

    /**
     * Record 1 of store "STPM" holds the save bytes as the tests read them: [0] the sound flag,
     * [1] the unlocked stage, and [5] and [6] the score as a big-endian short. Passing false to
     * openRecordStore means the store must already exist.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("STPM", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void soundToggleIsSaved() throws Exception {
        // Down once moves from 开始游戏 (0) to 音效 (1), and fire turns sound off. The menu text,
        // saveData[0] and the stored record all read 0 straight away.
        VillageGame game = Game.start();
        Game.press(2);
        Game.press(5);
        assertEquals("音效：关", game.mainMenu.items[1]);
        assertEquals(0, VillageGame.saveData[0]);
        assertEquals(0, record()[0]);
        // A second fire turns sound back on, and the record shows 1 at once, so the flag is stored
        // on each toggle.
        Game.press(5);
        assertEquals("音效：开", game.mainMenu.items[1]);
        assertEquals(1, record()[0]);
    }

    @Test
    public void helpScrollsAndAboutShowsAndBothGoBack() {
        VillageGame game = Game.start();
        // Up three times from index 0 of the six items wraps 0 → 5 → 4 → 3, which is 游戏帮助, giving
        // state 102.
        Game.press(1);
        Game.press(1);
        Game.press(1);
        Game.press(5);
        assertEquals(102, VillageGame.gameState);
        // Waiting for scrollRow > 0 without pressing any key shows the help text scrolls by
        // itself.
        Game.waitFor("the help scrolling", () -> game.helpMenu.scrollRow > 0);
        Game.press(7);
        assertEquals(101, VillageGame.gameState);
        // The main menu keeps its selection after help. One step down from 3 lands on 游戏关于 (4),
        // which is state 104.
        Game.press(2);
        Game.press(5);
        assertEquals(104, VillageGame.gameState);
        Game.press(7);
        assertEquals(101, VillageGame.gameState);
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.start();
        // Up once from 0 wraps to the last item, 退出游戏. Choosing it sets state -1 and clears
        // GameMidlet.instance.
        Game.press(1);
        Game.press(5);
        assertEquals(-1, VillageGame.gameState);
        assertNull(GameMidlet.instance);
    }

    @Test
    public void stageMenuListsUnlockedStagesAndGoesBack() {
        VillageGame game = Game.start();
        // The stage menu lists one entry per unlocked stage in saveData[1], so 3 gives three
        // names.
        VillageGame.saveData[1] = 3;
        Game.press(5);
        assertEquals(103, VillageGame.gameState);
        assertArrayEquals(new String[] {"关卡一", "关卡二", "关卡三"}, game.stageMenu.items);
        Game.press(7);
        assertEquals(101, VillageGame.gameState);
        // Going back leaves the stage menu null.
        assertNull(game.stageMenu);
    }

    @Test
    public void pauseMenuItems() {
        VillageGame game = Game.playStage(1);
        // The left soft key (6) during play opens the pause menu, state 18. Its selection starts
        // on 购买道具.
        Game.press(6);
        assertEquals(18, VillageGame.gameState);
        assertArrayEquals(new String[] {"购买道具", "音效：开", "游戏帮助", "退出游戏"}, game.dialogMenu.items);
        // 音效 is one step down, and fire turns it off here just as in the main menu, writing
        // saveData[0].
        Game.press(2);
        Game.press(5);
        assertEquals("音效：关", game.dialogMenu.items[1]);
        assertEquals(0, VillageGame.saveData[0]);
        // One more step reaches 游戏帮助. Help opened from pause goes back to pause (18), not to the
        // main menu (101).
        Game.press(2);
        Game.press(5);
        assertEquals(102, VillageGame.gameState);
        Game.press(7);
        assertEquals("help goes back to the pause menu", 18, VillageGame.gameState);
        // Up twice from 游戏帮助 (2) reaches 购买道具 (0). The shop opens as state 14, showing the task
        // hint dialog, and its menu lists weaponNames.
        Game.press(1);
        Game.press(1);
        Game.press(5);
        assertEquals(14, VillageGame.gameState);
        assertEquals("任务提示：村庄的北部都被怪兽占领了,快去看看！", String.join("", game.taskDialog.items));
        assertArrayEquals(VillageGame.weaponNames, VillageGame.shopMenu.items);
        // Back from the shop goes to play. Pressing 6 then 7 opens and closes the pause menu, also
        // ending in play.
        Game.press(7);
        assertEquals(11, VillageGame.gameState);
        Game.press(6);
        Game.press(7);
        assertEquals(11, VillageGame.gameState);
    }

    @Test
    public void quitGoesThroughTheRankingAndSaveFormsToTheMainMenu() throws Exception {
        // With score 7, up once from 购买道具 wraps to 退出游戏 (3). The ranking form's title shows the
        // score times 100: 7 → 700.
        VillageGame game = Game.playStage(2);
        game.score = 7;
        Game.press(6);
        Game.press(1);
        Game.press(5);
        waitForForm("排行,我的得分:700");
        SmsMenuScreen forms = game.scoreBoard;
        // By the time rankCommand reaches the save question, the record already holds stage 2 and
        // score 7 (0 << 8 | 7).
        forms.commandAction(forms.rankCommand, current());
        waitForForm("是否保存游戏？");
        byte[] record = record();
        assertEquals("progress kept", 2, record[1]);
        assertEquals("score kept", 7, record[5] << 8 | record[6]);
        // Unpaid, saveCommand leaves the save Form up. cancelCommand returns to the main menu and
        // shows the game canvas again.
        forms.commandAction(forms.saveCommand, current());
        assertTrue("saving unpaid does nothing", current() instanceof Form);
        forms.commandAction(forms.cancelCommand, current());
        Game.waitFor("the main menu", () -> VillageGame.gameState == 101);
        assertSame(game, current());
    }

    @Test
    public void shopBuysOnlyWhenPaid() {
        // The right soft key (7) during play opens the shop at state 14. While unpaid, fire leaves
        // the 必杀符 count in saveData[2] at 2.
        Game.playStage(1);
        Game.press(7);
        assertEquals(14, VillageGame.gameState);
        Game.press(5);
        assertEquals("unpaid", 2, VillageGame.saveData[2]);
        // Once paid, each purchase adds one: 必杀符 in [2] goes 2 → 3, 生命符 (lives) in [4] goes 3 → 4,
        // and moving down again, 变身符 in [3] goes 2 → 3.
        org.microemu.cldc.sms.Connection.paid = true;
        Game.press(5);
        assertEquals("必杀符", 3, VillageGame.saveData[2]);
        Game.press(2);
        Game.press(5);
        assertEquals("生命符", 4, VillageGame.saveData[4]);
        Game.press(2);
        Game.press(5);
        assertEquals("变身符", 3, VillageGame.saveData[3]);
    }

    @Test
    public void reviveOnlyWhenPaid() {
        VillageGame game = Game.playStage(1);
        // With one life left, the death in killPlayer ends the game (state 14), and 7 leads to the
        // 战斗失败 form.
        VillageGame.saveData[4] = 1;
        Game.killPlayer(1);
        Game.waitFor("game over", () -> VillageGame.gameState == 14);
        Game.press(7);
        waitForForm("战斗失败");
        SmsMenuScreen forms = game.scoreBoard;
        // Unpaid, reviveCommand leaves the player's hit points at or below 0 and the Form on
        // screen. Paid, it restores full hit points while lives stay at 1.
        forms.commandAction(forms.reviveCommand, current());
        assertTrue("unpaid", VillageGame.player.hitPoints <= 0);
        assertTrue(current() instanceof Form);
        org.microemu.cldc.sms.Connection.paid = true;
        forms.commandAction(forms.reviveCommand, current());
        assertEquals(VillageGame.player.maxHitPoints, VillageGame.player.hitPoints);
        assertEquals(1, VillageGame.saveData[4]);
        Game.waitFor("the game", () -> current() == game);
        // Three frames later the hit points are still full, so the revived player is not hurt
        // again at once.
        Game.frames(3);
        assertEquals(VillageGame.player.maxHitPoints, VillageGame.player.hitPoints);
    }

    @Test
    public void rankingRewardOnlyWhenPaid() {
        VillageGame game = Game.start();
        // nextInt always returns 3, so whatever the share draws is the same on every run.
        VillageGame.random = new Random() {
            public int nextInt() {
                return 3;
            }
        };
        SmsMenuScreen forms = game.scoreBoard;
        // Down twice from 0 picks 全球排行, whose form shows a score of 0.
        Game.press(2);
        Game.press(2);
        Game.press(5);
        waitForForm("排行,我的得分:0");
        // Sharing while unpaid sets no pending bonus. After paying, showShareForm puts the form
        // back and sharing again sets bonusPending and pauses the game (state 23).
        forms.commandAction(forms.shareCommand, current());
        assertFalse("unpaid wins nothing", SmsMenuScreen.bonusPending);
        org.microemu.cldc.sms.Connection.paid = true;
        game.scoreBoard.showShareForm("排行");
        forms.commandAction(forms.shareCommand, current());
        assertTrue(SmsMenuScreen.bonusPending);
        Game.waitFor("the pause screen", () -> VillageGame.gameState == 23);
        // The keys after this lead from the pause screen to the pending reward dialog, which adds
        // one 必杀符: saveData[2] goes 2 → 3.
        Game.press(7);
        Game.press(1);
        Game.press(1);
        Game.press(5);
        Game.press(5);
        Game.waitFor("the reward", () -> VillageGame.gameState == 14);
        assertEquals("通过排行得到以下奖品：1个必杀符", String.join("", game.taskDialog.items));
        assertEquals(3, VillageGame.saveData[2]);
    }

    @Test
    public void hidingPausesAndTheRightSoftKeyGoesBack() {
        VillageGame game = Game.playStage(1);
        // Showing another Displayable hides the canvas. The game drops into state 23, and actor 1
        // does not move for five frames.
        GameMidlet.display.setCurrent(new Form("来电"));
        Game.waitFor("the pause screen", () -> VillageGame.gameState == 23);
        int x = VillageGame.actors[1].posX;
        Game.frames(5);
        assertEquals("nothing moves", x, VillageGame.actors[1].posX);
        GameMidlet.display.setCurrent(game);
        // Back on the canvas, the right soft key resumes play (11).
        Game.press(7);
        assertEquals(11, VillageGame.gameState);
    }
}
