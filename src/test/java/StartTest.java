/*
 * Launches the MIDlet directly rather than through Game.start and watches the splash (state 100,
 * with its image loaded) give way to the six-item main menu. There, down moves the selection from
 * 0 to 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMainMenu() {
        Game.launch();
        Game.waitFor("the splash", () -> VillageGame.gameState == 100);
        assertNotNull("splash picture", VillageGame.splashImage);
        Game.waitFor("the main menu", () -> VillageGame.gameState == 101);
        assertArrayEquals(new String[] {"开始游戏", "音效：开", "全球排行", "游戏帮助", "游戏关于", "退出游戏"},
                Game.screen.mainMenu.items);
        Game.press(2);
        assertEquals(1, Game.screen.mainMenu.getSelectedIndex());
    }
}
