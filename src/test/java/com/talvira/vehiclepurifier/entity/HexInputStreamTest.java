package com.talvira.vehiclepurifier.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The Intel HEX firmware file read as the image the purifier is sent.
 */
public class HexInputStreamTest {

	private static byte[] image(String hex, int mbrSize) throws IOException {
		HexInputStream in = new HexInputStream(hex.getBytes("US-ASCII"), mbrSize);
		byte[] image = new byte[in.available()];
		assertEquals(image.length, in.read(image));
		assertEquals(-1, in.read());
		return image;
	}

	@Test
	public void recordsArePlacedAtTheirAddressesAndHolesFilled() throws IOException {
		// 0x0000: 01 02, 0x0004: 03 (a hole of two bytes), then 04 past a 64 KiB base
		String hex = ":020000000102FB\r\n:0100040003F8\r\n:00000001FF\r\n";
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF, (byte) 0xFF, 3 }, image(hex, 0));
		String linear = ":020000040001F9\n:02FFFE000102FE\n:020000040002F8\n:0100000004FB\n:00000001FF\n";
		assertArrayEquals(new byte[] { 1, 2, 4 }, image(linear, 0));
		// the part below mbrSize is left out
		assertArrayEquals(new byte[] { 2, (byte) 0xFF, (byte) 0xFF, 3 }, image(hex, 1));
		// a block beyond 64 KiB of empty space is another memory region and ends the image
		String far = ":020000000102FB\n:020000040002F8\n:0100000004FB\n:00000001FF\n";
		assertArrayEquals(new byte[] { 1, 2 }, image(far, 0));
	}

	@Test
	public void aDamagedFileIsRefused() {
		String[] damaged = { ":020000000102FC\n:00000001FF\n", // checksum
				":020000000102FB\n", // no end-of-file record
				":0200000001\n:00000001FF\n", // cut short
				"020000000102FB\n:00000001FF\n", // no colon
				":00000001FF\n" }; // no data
		for (String hex : damaged) {
			try {
				image(hex, 0);
				fail(hex);
			} catch (IOException expected) {
			}
		}
	}
}
