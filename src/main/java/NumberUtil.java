/*
 * Static helpers for thousands separators, big-endian int and byte conversion, and random ranges.
 */
import java.util.Random;

class NumberUtil {

	/**
	 * Groups digits from the right and appends a space: "1234567" becomes "1,234,567 ".
	 */
	public static String formatWithCommas(String text) {
		String s = " ";
		while (text.length() > 3) {
			s = "," + text.substring(text.length() - 3, text.length()) + s;
			text = text.substring(0, text.length() - 3);
		}
		return text + s.substring(0, s.length());
	}

	public static byte[] intToBytes(int i) {
		byte[] b = new byte[4];
		b[0] = (byte) (i >> 24);
		b[1] = (byte) (i >> 16);
		b[2] = (byte) (i >> 8);
		b[3] = (byte) (i >> 0);
		return b;
	}

	public static int bytesToInt(byte[] b) {
		// The masks drop sign extension, so byte 0xFF shifted by 16 adds 0x00FF0000, not
		// 0xFFFF0000.
		int i = b[0] << 24 & 0xff000000;
		i |= b[1] << 16 & 0x00ff0000;
		i |= b[2] << 8 & 0x0000ff00;
		i |= b[3] << 0 & 0x000000ff;
		return i;
	}

	public static int randomRange(int min, int max) {
		Random r = new Random();
		return (Math.abs(r.nextInt()) % (max - min)) + min;
	}
}
