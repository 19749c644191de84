/*
 * Checks the pieces beneath play by calling them directly instead of pressing keys. It covers
 * archive lookup and unpacking, the script interpreter and its argument parsing, ListMenu
 * navigation, text wrapping, tile and actor collision, and scrolled map drawing. Setup plays stage
 * 1 and stops its thread, so between calls only the tests change the game. It also loads t.pak and
 * makes it the level pack. All tests share that one game and pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through a loaded stage whose game thread is stopped, and the test pack t.pak. */
public class RulesTest {
    /**
     * Shared by every test. With its thread stopped, nothing moves between the calls the tests
     * make.
     */
    static VillageGame game;
    static ResourceArchive pack;

    @BeforeClass
    public static void stageWithItsThreadStopped() {
        game = Game.playStage(1);
        Game.stop();
        pack = new ResourceArchive("/t.pak", true);
        VillageGame.levelPack = pack;
    }

    @Test
    public void archiveFindsNamesWithTheLeadingSlashAndDropsTheFirstCharacterOfText() {
        // Entry numbers follow the pack's order: /lz is entry 0 and /tmap is entry 4.
        assertEquals(0, pack.indexOf("/lz"));
        assertEquals(4, pack.indexOf("/tmap"));
        // A name without its leading '/', a missing name and null all give -1, and getImage gives
        // null for a missing name.
        assertEquals("names are asked for with a leading '/'", -1, pack.indexOf("lz"));
        assertEquals(-1, pack.indexOf("/missing"));
        assertEquals(-1, pack.indexOf(null));
        assertNull(pack.getImage("/missing"));
        // getString returns the text without its first character, so the stored text carries one
        // extra leading character. The CR LF line ends stay.
        assertEquals("卡奇|kaqi.png||\r\n", pack.getString("/names.bss"));
    }

    @Test
    public void archiveReturnsPlainEntriesAsTheyAreAndUnpacksLzss() {
        // An entry that is not LZSS-packed comes back as stored. /lz unpacks to the nine bytes
        // ABCABCABC.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, pack.readDecompressed("/plain"));
        assertEquals("ABCABCABC", new String(pack.readDecompressed("/lz")));
    }

    @Test
    public void scriptDeclaresAssignsSkipsFailedConditionsAndEnds() throws Exception {
        // loadScript is private, so reflection is needed to reach it. The loop steps the script
        // one line at a time for as long as loopMode stays 3.
        Method loadScript = VillageGame.class.getDeclaredMethod("loadScript", ResourceArchive.class, String.class);
        loadScript.setAccessible(true);
        loadScript.invoke(game, pack, "/rules.s");
        while (VillageGame.loopMode == 3)
            game.stepScript();
        // Each variable holds what the script assigned it. 'no' stays 0 because a failed condition
        // skipped ahead to the label 'a'.
        assertEquals(10, game.varValue("sum"));
        assertEquals(2, game.varValue("dif"));
        assertEquals(24, game.varValue("pro"));
        assertEquals(1, game.varValue("quo"));
        assertEquals(2, game.varValue("rem"));
        assertEquals("from another variable", 4, game.varValue("cpy"));
        assertEquals("';' ends the script", 42, game.varValue("LIT"));
        assertEquals(1, game.varValue("yes"));
        assertEquals("skipped to 'a'", 0, game.varValue("no"));
        // When the script ends, loopMode is 5 and taskIndex is 4, and the ms command has raised
        // saveData[1] to 4.
        assertEquals(5, VillageGame.loopMode);
        assertEquals(4, game.taskIndex);
        assertEquals("ms unlocks stages", 4, VillageGame.saveData[1]);
        // argInt counts arguments from 1 after the command and reads a variable in place of a
        // number: a is 6 and 7 is literal. A space after the comma is ignored.
        assertEquals("a variable in place of a number", 6, game.argInt("h a,7", 1));
        assertEquals(7, game.argInt("h a,7", 2));
        assertEquals("a space after the comma", 7, game.argInt("h a, 7", 2));
        // argIsTrue reads the word true, and fieldOf counts fields from 1, so field 2 of
        // 卡奇|kaqi.png|| is kaqi.png.
        assertTrue(game.argIsTrue("4 x, 0, true", 3));
        assertEquals("kaqi.png", VillageGame.fieldOf("卡奇|kaqi.png||", 2, "|"));
    }

    @Test
    public void listMenuMovesWrapsAndScrolls() {
        // Five items in one column with three rows shown. Down twice, once by key 2 and once by
        // key 56, selects c without scrolling.
        ListMenu menu = new ListMenu(null, new String[] {"a", "b", "c", "d", "e"}, 0, 0, 3, 1, 40);
        menu.handleKey(2);
        menu.handleKey(56);
        assertEquals(2, menu.getSelectedIndex());
        assertEquals(0, menu.scrollRow);
        // Selecting d, the fourth item, scrolls one row. Moving past e wraps to a with scrollRow
        // 0. Up from a wraps to e with scrollRow 2, which is 5 items minus 3 rows.
        menu.handleKey(2);
        assertEquals(3, menu.getSelectedIndex());
        assertEquals("scrolls", 1, menu.scrollRow);
        menu.handleKey(2);
        menu.handleKey(2);
        assertEquals("wraps at the end", 0, menu.getSelectedIndex());
        assertEquals(0, menu.scrollRow);
        menu.handleKey(1);
        assertEquals("wraps at the start", 4, menu.getSelectedIndex());
        assertEquals(2, menu.scrollRow);
        // With highlightOn false the menu is a text list, and key 50 leaves its selection alone.
        // An empty menu reports -1.
        menu.highlightOn = false;
        menu.handleKey(50);
        assertEquals("a text list does not select", 4, menu.getSelectedIndex());
        assertEquals(-1, new ListMenu(null, new String[0], 0, 0, 3, 1, 40).getSelectedIndex());

        // Four items in two columns make two rows, fewer than the three shown, so scrollRow stays
        // 0. Left from a wraps to d, and up twice from d ends on c.
        ListMenu grid = new ListMenu(null, new String[] {"a", "b", "c", "d"}, 0, 0, 3, 2, 40);
        grid.handleKey(3);
        assertEquals("left wraps to the last item", 3, grid.getSelectedIndex());
        assertEquals("all rows shown: no scrolling", 0, grid.scrollRow);
        grid.handleKey(1);
        grid.handleKey(1);
        assertEquals("up wraps to the last row", 2, grid.getSelectedIndex());
        assertEquals(0, grid.scrollRow);
    }

    @Test
    public void wrapTextSplitsOnWidthAndNewLines() {
        // A '\n' breaks the line even when the width would allow more. Otherwise the text is cut
        // so the first line is narrower than 60. Joining the lines gives the text back with
        // nothing lost or added.
        assertArrayEquals(new String[] {"ab", "cd"}, VillageGame.wrapText("ab\ncd", 1000));
        String text = "卡奇为了恢复村庄往常的平静同凶残的怪兽军团开始了大乱斗";
        String[] lines = VillageGame.wrapText(text, 60);
        assertTrue(lines.length > 3);
        assertTrue(VillageGame.font.stringWidth(lines[0]) < 60);
        assertEquals(text, String.join("", lines));
    }

    @Test
    public void tilesBlockUntilEnabledAndActorsBlockEachOther() {
        // Script command 3 loads map /tmap with tiles /tiles.png. The map is 8 tiles wide, so cell
        // (x, y) is index y*8 + x.
        game.runScriptLine("3 /tmap,/tiles.png");
        assertEquals(8, game.mapWidth);
        assertTrue(game.isPassable(1 * 8 + 1));
        // A wall, a ground tile not above 0, and a cell with a negative overlay each block.
        assertFalse("a wall", game.isPassable(0));
        assertFalse("ground not above 0", game.isPassable(1 * 8 + 6));
        assertFalse("a negative overlay", game.isPassable(3 * 8 + 5));
        // Command 7 sets gx to 5 and gy to 3, then command h opens the overlay at (5, 3).
        // enableTile opens (6, 1) directly.
        game.runScriptLine("7 gx,5");
        game.runScriptLine("7 gy,3");
        game.runScriptLine("h gx,gy");
        assertTrue("opened", game.isPassable(3 * 8 + 5));
        game.enableTile(6, 1);
        assertTrue(game.isPassable(1 * 8 + 6));

        Sprite player = VillageGame.player;
        // At (16, 16), moving in direction 2 runs into the wall and sets blocked, while direction
        // 4 is free.
        player.posX = 16;
        player.posY = 16;
        player.setDirection(2);
        assertFalse("stops at the wall", game.checkCollision(player));
        assertTrue(game.blocked);
        player.setDirection(4);
        assertTrue(game.checkCollision(player));
        // An actor spawned in the way stops the player but leaves blocked false. On layer 1 the
        // player passes under it.
        Sprite elf = game.spawnActor(4, 1, 2, 1);
        assertFalse("stops at another actor", game.checkCollision(player));
        assertFalse(game.blocked);
        elf.layer = 1;
        assertTrue("passes under a flying one", game.checkCollision(player));
    }

    /** A frame of the map as drawMapLayer puts it on the screen. */
    static int[] mapOnScreen() {
        // Draws the map layer into an off-screen image of the screen's width and padded height and
        // returns its pixels, so two draws can be compared pixel by pixel.
        int w = GameCanvas.screenWidth, h = GameCanvas.paddedHeight;
        Image screen = Image.createImage(w, h);
        game.drawMapLayer(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void aDiagonalScrollDrawsTheMapAsAFullRedrawDoes() {
        // A 20×20 map whose rows cycle through tiles 1 to 4, painted as four different solid
        // colours 16 px wide, so any strip drawn in the wrong place shows as a wrong colour.
        game.mapWidth = game.mapHeight = 20;
        game.layerA = new byte[20][20];
        game.layerB = new byte[20][20];
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++)
                game.layerA[x][y] = (byte) (1 + y % 4);
        Image tiles = Image.createImage(64, 16);
        Graphics g = tiles.getGraphics();
        for (int t = 0; t < 4; t++) {
            g.setColor(0x3F << (t * 6));
            g.fillRect(t * 16, 0, 16, 16);
        }
        game.tileImage = tiles;
        game.tilesPerRow = 4;
        VillageGame.cameraX = VillageGame.cameraY = 0;
        // A full draw at camera (0, 0) comes first. Each camera is then reached by scrolling on
        // both axes at once: -20 (down and right), then back to -4. Each result must equal a
        // forced full redraw at the same camera.
        game.needRedraw = true;
        game.scrollMap();
        for (int camera : new int[] {-20, -4}) {
            VillageGame.cameraX = VillageGame.cameraY = camera;
            game.scrollMap();
            int[] scrolled = mapOnScreen();
            game.needRedraw = true;
            game.scrollMap();
            assertArrayEquals("down and right, then back", mapOnScreen(), scrolled);
        }
    }
}
