/*
 * Plays stages through Game's key presses while the game thread runs, checking walls and camera
 * scrolling, shots, the special attack, possession, deaths and lives, stage exits, bosses and
 * monster bullets. Tests read and set VillageGame's statics (player, actors, the bullet arrays,
 * saveData) as the game runs. Often a monster is moved next to the player to bring an event about
 * quickly. A tile cell is 16 px, so the player starts at cell (2, 13) = (32, 208).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StageTest {
    static Sprite player() {
        return VillageGame.player;
    }

    /** Bullets in flight of a kind, the player's (type 0) or the monsters' (type 1). */
    static int bullets(int kind, int type) {
        // Scans all maxBullets slots and counts a slot only when it is in use and both its kind
        // and type match.
        int count = 0;
        for (int i = 0; i < VillageGame.maxBullets; i++)
            if (VillageGame.bulletUsed[i] && VillageGame.bulletKind[i] == kind && VillageGame.bulletType[i] == type)
                count++;
        return count;
    }

    @Test
    public void stageLoadsAndPlays() {
        // Stage 1 has a map 22 tiles wide and three actors, all alive, and unlocks stage 1.
        VillageGame game = Game.playStage(1);
        assertEquals(22, game.mapWidth);
        assertEquals(3, game.actorCount);
        assertEquals("every monster counts", 3, game.countLiveActors());
        assertEquals(2 * 16, player().posX);
        assertEquals(13 * 16, player().posY);
        assertEquals("stage 1 is unlocked", 1, VillageGame.saveData[1]);
    }

    @Test
    public void movingStopsAtWallsAndScrollsPastTheMiddle() {
        Game.playStage(1);
        // Holding left for 15 frames walks into the wall: the player stops at x ≥ 12, and the
        // camera stays at 0.
        Game.press(3);
        Game.frames(15);
        Game.release(3);
        int stopped = player().posX;
        assertTrue("stopped by the wall at " + stopped, stopped >= 12);
        assertEquals(0, VillageGame.cameraX);
        // Walking right until cameraX first goes negative shows the camera only starts scrolling
        // once the player's screen x plus 11 reaches 88.
        Game.hold(4, "the camera", () -> VillageGame.cameraX < 0);
        assertTrue("scrolls only past the middle", player().screenX + 11 >= 88);
    }

    @Test
    public void shotsIntoAWallThenAShotKillsMonsterAndScores() {
        VillageGame game = Game.playStage(1);
        // The player fires left into the wall for 12 frames, then turns up (direction 3) and fires
        // again. Kind-1 shots still appear afterwards.
        Game.hold(3, "the wall on the left", () -> player().posX < 24);
        Game.press(5);
        Game.frames(12);
        Game.release(5);
        Game.hold(1, "turning up", () -> player().direction == 3);
        Game.press(5);
        Game.frames(2);
        assertTrue("still fires after its shots hit the wall", bullets(1, 0) > 0);
        // Monster 1 is put 56 px straight above, in the line of fire. Holding fire kills it,
        // scoring 1 and leaving two live actors.
        Sprite monster = VillageGame.actors[1];
        monster.posX = player().posX;
        monster.posY = player().posY - 56;
        Game.hold(5, "the shot", () -> VillageGame.actors[1] == null);
        assertEquals(1, game.score);
        assertEquals(2, game.countLiveActors());
    }

    @Test
    public void specialAttackStrikesMonstersOnScreen() {
        VillageGame game = Game.playStage(1);
        // Key 50 spends a 必杀符 (saveData[2] 2 → 1). Monster 1, 40 px above, dies, while monster 2,
        // off screen, survives.
        VillageGame.actors[1].posY = player().posY - 40;
        Game.press(50);
        assertEquals("uses a charm", 1, VillageGame.saveData[2]);
        Game.waitFor("the special attack", () -> VillageGame.actors[1] == null);
        Game.waitFor("its end", () -> !game.specialActive);
        assertEquals(1, game.score);
        assertNotNull("off screen", VillageGame.actors[2]);
    }

    @Test
    public void transformIntoAMonsterButNotTheDragon() {
        VillageGame game = Game.playStage(4);
        // On stage 4 the elf is placed 28 px to the right. Key 35 spends a 变身符 (2 → 1), walking
        // into the elf possesses it and removes it from actors, and fire then shoots kind-4 ice.
        Sprite elf = VillageGame.actors[1];
        elf.posX = player().posX + 28;
        elf.posY = player().posY;
        Game.press(35);
        assertEquals("uses a transform charm", 1, VillageGame.saveData[3]);
        Game.hold(4, "the transform", () -> VillageGame.possessing);
        assertNull("the possessed elf is gone", VillageGame.actors[1]);
        Game.waitFor("play", () -> VillageGame.gameState == 11);
        Game.press(5);
        assertTrue("shoots the elf's ice", bullets(4, 0) > 0);
        // Setting possessTicks one short of maxPossessTicks ends possession after a tick. Key 35
        // then gives ghostForm, and key 42 ends it.
        game.possessTicks = game.maxPossessTicks - 1;
        Game.waitFor("the timer's end", () -> !VillageGame.possessing);
        Game.press(35);
        assertTrue(VillageGame.ghostForm);
        Game.press(42);
        assertFalse("* ends it", VillageGame.ghostForm);

        // Stage 5's actor 1, the dragon, is placed 44 px above. After key 35, walking into it
        // hurts both, and possession never starts.
        Game.playStage(5);
        Sprite dragon = VillageGame.actors[1];
        dragon.posX = player().posX;
        dragon.posY = player().posY - 44;
        // aliveTicks up to 20 is the blinking after a spawn, so the wait lets it pass first, just
        // as killPlayer does.
        Game.waitFor("the blinking", () -> player().aliveTicks > 20);
        Game.press(35);
        Game.hold(1, "the touch", () -> player().hitPoints < player().maxHitPoints);
        assertFalse("the dragon cannot be possessed", VillageGame.possessing);
        assertTrue("touching it hurts it too", dragon.hitPoints < dragon.maxHitPoints);
    }

    @Test
    public void deathCostsALifeAndTheLastEndsTheGame() {
        // The first death takes lives from 3 to 2 and returns to play with full hit points,
        // blinking again.
        Game.playStage(1);
        Game.killPlayer(1);
        Game.waitFor("the respawn", () -> VillageGame.gameState == 11);
        assertEquals(2, VillageGame.saveData[4]);
        assertEquals(player().maxHitPoints, player().hitPoints);
        assertTrue("blinks", player().aliveTicks <= 20);

        // With one life left, the next death shows the failure dialog, and 7 leads to the 战斗失败
        // form.
        VillageGame.saveData[4] = 1;
        Game.killPlayer(2);
        Game.waitFor("game over", () -> VillageGame.gameState == 14);
        assertEquals("任务失败,退出游戏", String.join("", Game.screen.taskDialog.items));
        Game.press(7);
        Game.waitFor("the ranking form", () -> GameMidlet.display.getCurrent() instanceof Form);
        assertEquals("战斗失败", ((Form) GameMidlet.display.getCurrent()).getTitle());
    }

    @Test
    public void exitLinkRefusedWhileMonstersLive() {
        VillageGame game = Game.playStage(1);
        // The player walks to row 5, then column 11, then up into the exit. While monsters live,
        // the exit refuses with a dialog.
        Game.hold(1, "row 5", () -> player().posY <= 5 * 16);
        Game.hold(4, "column 11", () -> player().posX >= 11 * 16 - 11);
        Game.hold(1, "the exit", () -> VillageGame.gameState == 14);
        assertEquals("消灭所有怪物才能离开此地！", String.join("", game.taskDialog.items));
        Game.press(7);
        // With actors 1 to 3 removed and one step back down, the same exit goes through state 21
        // to stage 2 and sets saveData[1] to 2.
        for (int i = 1; i <= 3; i++)
            game.removeActor(i);
        Game.hold(2, "a step back", () -> player().posY > 40);
        Game.hold(1, "the exit", () -> VillageGame.gameState == 21);
        Game.waitFor("stage 2", () -> game.taskIndex == 2 && VillageGame.gameState == 11);
        assertEquals(2, VillageGame.saveData[1]);
    }

    @Test
    public void bossDeathCompletesItsStage() {
        // Stage 3's eagle (actor 1) patrols and fires at least three kind-3 and two kind-5 monster
        // shots. Its death by special attack completes the stage, and stage 4 follows and is
        // unlocked.
        VillageGame game = Game.playStage(3);
        Sprite eagle = VillageGame.actors[1];
        int start = eagle.posX;
        Game.waitFor("the eagle's three-way and side shots", () -> bullets(3, 1) >= 3 && bullets(5, 1) >= 2);
        assertTrue("patrols", eagle.posX != start);
        Game.press(50);
        Game.waitFor("the eagle's death", () -> VillageGame.actors[1] == null);
        Game.waitFor("任务完成", () -> VillageGame.gameState == 21);
        Game.waitFor("stage 4", () -> game.taskIndex == 4 && VillageGame.gameState == 11);
        assertEquals("stage 4 is unlocked", 4, VillageGame.saveData[1]);
    }

    @Test
    public void lastStageEndsWithTheRankingForm() {
        // On stage 6, the two 7 presses close the task hint and then the next dialog.
        VillageGame game = Game.playStage(6);
        Game.press(7);
        assertEquals("任务提示：拿回水晶石", String.join("", game.taskDialog.items));
        Game.press(7);
        // With every other actor removed, the special attack kills the demon. That opens cell (18,
        // 2) on the 22-wide map, index 2*22 + 18 = 62. The crystal beyond it ends the last task
        // (6) and leads to the ranking form.
        for (int i = 2; i <= game.actorCount; i++)
            game.removeActor(i);
        Game.press(50);
        Game.waitFor("the demon's death", () -> VillageGame.actors[1] == null);
        Game.waitFor("the gate", () -> game.isPassable(2 * 22 + 18));
        Game.hold(1, "row 3", () -> player().posY <= 3 * 16 - 8);
        Game.hold(4, "column 18", () -> player().posX >= 18 * 16 - 11);
        Game.hold(1, "the crystal", () -> VillageGame.gameState == 14);
        Game.waitFor("任务全部完成！", () -> VillageGame.gameState == 21);
        assertEquals(6, game.taskIndex);
        Game.waitFor("the ranking form", () -> GameMidlet.display.getCurrent() instanceof Form);
    }

    @Test
    public void iceFreezesThePlayerForAWhile() {
        // The elf placed 40 px below hits the player with ice, which sets playerFrozen. For 10
        // frames the up key leaves posY unchanged, and after the thaw the same key moves the
        // player again.
        Game.playStage(4);
        Sprite elf = VillageGame.actors[1];
        Game.waitFor("the blinking", () -> player().aliveTicks > 20);
        elf.posX = player().posX;
        elf.posY = player().posY + 40;
        Game.waitFor("an ice hit", () -> VillageGame.playerFrozen);
        int y = player().posY;
        Game.press(1);
        Game.frames(10);
        assertEquals("frozen", y, player().posY);
        Game.waitFor("the thaw", () -> !VillageGame.playerFrozen);
        Game.hold(1, "moving again", () -> player().posY < y);
    }

    @Test
    public void homingShotTurnsTowardsThePlayer() {
        // With actors 1 and 2 removed, a shot using shotImages[2] is spawned 100 px to the right
        // of the player. The wait ends once a kind-2 bullet has turned to direction 2.
        VillageGame game = Game.playStage(2);
        game.removeActor(1);
        game.removeActor(2);
        game.spawnBullet(1, player().posX + 100, player().posY, game.shotImages[2], 4, 3, 60, 8, true, 2);
        Game.waitFor("the turn back", () -> {
            for (int i = 0; i < VillageGame.maxBullets; i++)
                if (VillageGame.bulletUsed[i] && VillageGame.bulletKind[i] == 2 && VillageGame.bulletDir[i] == 2)
                    return true;
            return false;
        });
    }
}
