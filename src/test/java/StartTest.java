import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoTitleMenuAndANewGameReachTheFarm() {
		FarmCanvas c = Game.start();
		Game.waitFor(() -> c.scene == 25 && c.sceneTimer >= 6, "the title");
		assertEquals("the shop's labels are read at the start", "1.Items", c.storeNames[0]);
		assertNotNull("the sound players are made", c.assets.audio.players);
		Game.press(-5);
		Game.waitForScene(1);
		Game.press(-5);
		Game.waitForScene(23);
		Game.press(-5);
		Game.waitFor(() -> c.scene == 2 && c.sceneTimer > 0, "the story");
		assertEquals("three pages of four lines", 12, c.assets.lineCount);
		Game.press(35);
		Game.waitForScene(4);
		int cows = 0;
		for (int i = 0; i < 9; i++) {
			if (c.plots[i].state == 0) {
				cows++;
			}
		}
		assertEquals(6, cows);
		assertEquals(300, c.farmState.timeLimit);
		assertEquals(2005, c.farmState.startYear);
		assertEquals(8, c.farmState.limit);
	}
}
