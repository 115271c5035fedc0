import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GameGraphicsTest {

	@Test
	public void aPackHoldsItsFramesBetweenItsOffsets() {
		GameGraphics assets = new GameGraphics(false, null, 176, 220);
		assets.openPack("cow1");
		assertEquals(13, assets.frameCount);
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		for (int i = 0; i < 13; i++) {
			int start = assets.frameOffsets[i];
			assertArrayEquals(png, Arrays.copyOfRange(assets.resourceBytes, start, start + 4));
		}
		assets.closePack();
		assertEquals(null, assets.resourceBytes);
	}

	@Test
	public void textSplitsIntoLinesAtCrLfAndDropsAnUnendedTail() {
		GameGraphics assets = new GameGraphics(false, null, 176, 220);
		byte[] text = "ab\r\n\r\ncd\r\nef".getBytes();
		assets.textLength = text.length;
		assets.splitLines(text);
		assertArrayEquals(new String[] { "ab", "", "cd" }, assets.lines);

		assets.loadText("explain");
		assertEquals(28, assets.lineCount);
		assertEquals("Mansion", assets.lines[26]);
	}
}
