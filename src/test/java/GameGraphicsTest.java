/*
 * Checks GameGraphics' pack and text loading against the resources on the class path, each test
 * with its own instance. A pack loads into resourceBytes with one offset per frame, and text is
 * split at CR LF into lines. One test loads GameGraphics in a separate class loader whose streams
 * hand out at most 100 bytes a read, to show the pack is still read whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class GameGraphicsTest {

	@Test
	public void aPackHoldsItsFramesBetweenItsOffsets() {
		GameGraphics assets = new GameGraphics(false, null, 176, 220);
		assets.openPack("cow1");
		assertEquals(13, assets.frameCount);
		// Every frame in the pack starts with the PNG signature, so each offset must land on one.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		for (int i = 0; i < 13; i++) {
			int start = assets.frameOffsets[i];
			assertArrayEquals(png, Arrays.copyOfRange(assets.resourceBytes, start, start + 4));
		}
		assets.closePack();
		// closePack drops the byte array.
		assertEquals(null, assets.resourceBytes);
	}

	@Test
	public void aPackIsReadWholeFromAStreamThatGivesAFewBytesARead() throws Exception {
		// Classes with no package are defined again in this loader from the parent's class bytes,
		// so GameGraphics' resource lookups go through the getResourceAsStream below; all other
		// classes come from the parent.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.indexOf('.') >= 0) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
							byte[] b = in.readAllBytes();
							c = defineClass(name, b, 0, b.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c;
				}
			}

			// Each stream is wrapped so a bulk read returns at most 100 bytes, a short read the
			// loading loop must repeat.
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		// The class from this loader is a different type from the test's GameGraphics, so it is
		// built and queried by reflection.
		Object assets = loader.loadClass("GameGraphics").getConstructors()[0].newInstance(false, null, 176, 220);
		assets.getClass().getMethod("openPack", String.class).invoke(assets, "cow1");
		assertEquals(13, assets.getClass().getField("frameCount").get(assets));
		byte[] pack = (byte[]) assets.getClass().getField("resourceBytes").get(assets);
		byte[] file = getClass().getResourceAsStream("/img/cow1.dat").readAllBytes();
		// Only the file's length is compared, so the array may be longer than the file.
		assertArrayEquals(file, Arrays.copyOf(pack, file.length));
	}

	@Test
	public void textSplitsIntoLinesAtCrLfAndDropsAnUnendedTail() {
		GameGraphics assets = new GameGraphics(false, null, 176, 220);
		byte[] text = "ab\r\n\r\ncd\r\nef".getBytes();
		// textLength is set because splitLines reads the text only up to it.
		assets.textLength = text.length;
		assets.splitLines(text);
		// "ef" has no CR LF after it and is dropped, while the blank line between two CR LFs stays
		// as an empty string.
		assertArrayEquals(new String[] { "ab", "", "cd" }, assets.lines);

		assets.loadText("explain");
		assertEquals(28, assets.lineCount);
		assertEquals("Mansion", assets.lines[26]);
	}
}
