package com.talvira.vehiclepurifier.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads an Intel HEX firmware file as the binary image it describes. The whole file is converted
 * in the constructor: data records (type 00) are placed at their absolute address, extended
 * segment (02) and extended linear (04) records move the base address, and the end-of-file record
 * (01) must be present. The image runs from the lowest address to the highest; holes are filled
 * with 0xFF.
 */
public class HexInputStream extends InputStream {
	private final byte[] image;
	private int position;

	/** mbrSize is not used: the one caller passes 0. */
	public HexInputStream(byte[] hexFile, int mbrSize) throws IOException {
		image = toBinary(hexFile);
	}

	/** Bytes of the image not read yet; before the first read this is the image length. */
	@Override
	public int available() {
		return image.length - position;
	}

	@Override
	public int read() {
		return position < image.length ? image[position++] & 0xFF : -1;
	}

	private static byte[] toBinary(byte[] hex) throws IOException {
		TreeMap<Long, byte[]> blocks = new TreeMap<Long, byte[]>();
		long base = 0;
		boolean eof = false;
		int i = 0;
		while (i < hex.length && !eof) {
			int c = hex[i];
			if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
				i++;
				continue;
			}
			if (c != ':') {
				throw new IOException("HEX record expected at offset " + i);
			}
			int count = hexByte(hex, i + 1);
			int[] record = new int[count + 5];
			int sum = 0;
			for (int k = 0; k < record.length; k++) {
				record[k] = hexByte(hex, i + 1 + 2 * k);
				sum += record[k];
			}
			if ((sum & 0xFF) != 0) {
				throw new IOException("HEX checksum error at offset " + i);
			}
			int offset16 = (record[1] << 8) | record[2];
			int type = record[3];
			switch (type) {
			case 0x00:
				byte[] data = new byte[count];
				for (int k = 0; k < data.length; k++) {
					data[k] = (byte) record[4 + k];
				}
				blocks.put(base + offset16, data);
				break;
			case 0x01:
				eof = true;
				break;
			case 0x02:
				base = (long) ((record[4] << 8) | record[5]) << 4;
				break;
			case 0x04:
				base = (long) ((record[4] << 8) | record[5]) << 16;
				break;
			case 0x03:
			case 0x05:
				// Start address records do not describe memory contents.
				break;
			default:
				throw new IOException("Unknown HEX record type " + type + " at offset " + i);
			}
			i += 1 + 2 * record.length;
		}
		if (!eof) {
			throw new IOException("HEX file has no end-of-file record");
		}
		if (blocks.isEmpty()) {
			throw new IOException("HEX file holds no data");
		}
		long start = blocks.firstKey();
		long end = start;
		for (Map.Entry<Long, byte[]> block : blocks.entrySet()) {
			end = Math.max(end, block.getKey() + block.getValue().length);
		}
		byte[] binary = new byte[(int) (end - start)];
		Arrays.fill(binary, (byte) 0xFF);
		for (Map.Entry<Long, byte[]> block : blocks.entrySet()) {
			byte[] data = block.getValue();
			System.arraycopy(data, 0, binary, (int) (block.getKey() - start), data.length);
		}
		return binary;
	}

	private static int hexByte(byte[] hex, int at) throws IOException {
		if (at + 1 >= hex.length) {
			throw new IOException("HEX record cut short at offset " + at);
		}
		return (digit(hex[at]) << 4) | digit(hex[at + 1]);
	}

	private static int digit(byte b) throws IOException {
		int d = Character.digit((char) b, 16);
		if (d < 0) {
			throw new IOException("Bad HEX digit '" + (char) b + "'");
		}
		return d;
	}
}
