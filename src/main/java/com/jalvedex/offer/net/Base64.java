/*
 * Standard Base64 codec over the A–Z, a–z, 0–9, '+', '/' alphabet with '=' padding. A static block
 * builds the 64-character encode alphabet and a 128-entry reverse table. encode turns each group
 * of up to 3 bytes into 4 characters. decode strips trailing '=' and reverses the mapping,
 * throwing IllegalArgumentException when the length is not a multiple of 4 or a character is
 * outside the alphabet.
 */
package com.jalvedex.offer.net;

public final class Base64 {

	private static char[] alphabet = new char[64];

	private static byte[] decodeTable = new byte[128];

	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			alphabet[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			alphabet[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			alphabet[i++] = c;
		}
		alphabet[i++] = '+';
		alphabet[i++] = '/';

		// Entries left at -1 mark characters outside the alphabet, which decode rejects.
		for (i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (i = 0; i < 64; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	private Base64() {
	}

	public static String encode(byte[] input) {
		return new String(encodeBlock(input, 0, input.length));
	}

	public static byte[] decode(String encoded) {
		char[] base64ByteArray = encoded.toCharArray();
		int offset = 0;
		int len = encoded.length();
		if (len % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Only data characters are counted from here on, so "QQ==" leaves len at 2.
		while (len > 0) {
			if (base64ByteArray[len - 1 + offset] == '=') {
				len--;
			} else {
				break;
			}
		}
		int sndx = offset;
		// Three bytes per four characters, rounded down: len 2 gives 1 byte, len 3 gives 2.
		byte[] decodedBytes = new byte[len * 3 / 4];
		int dndx = 0;
		int endx = offset + len;
		char c0, c1, c2, c3;
		byte b0, b1, b2, b3;
		int i0, i1, i2;
		while (sndx < endx) {
			c0 = base64ByteArray[sndx++];
			c1 = base64ByteArray[sndx++];
			// A last group shortened by stripped padding is filled with 'A' (value 0); the length
			// checks below drop the bytes those zero bits would produce.
			c2 = sndx < endx ? base64ByteArray[sndx++] : 'A';
			c3 = sndx < endx ? base64ByteArray[sndx++] : 'A';
			// Characters above 127 would index past the 128-entry table, so they are rejected
			// before the lookup.
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			b0 = decodeTable[c0];
			b1 = decodeTable[c1];
			b2 = decodeTable[c2];
			b3 = decodeTable[c3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			i0 = b0 << 2 | b1 >>> 4;
			i1 = (b1 & 0xF) << 4 | b2 >>> 2;
			i2 = (b2 & 3) << 6 | b3;
			decodedBytes[dndx++] = (byte) i0;
			// The last group may yield only 1 or 2 real bytes, so writes stop at the length
			// computed from the unpadded count.
			if (dndx < decodedBytes.length) {
				decodedBytes[dndx++] = (byte) i1;
			}
			if (dndx < decodedBytes.length) {
				decodedBytes[dndx++] = (byte) i2;
			}
		}
		return decodedBytes;
	}

	private static char[] encodeBlock(byte[] input, int offset, int len) {
		// olen is the character count without padding and elen the padded length; for 1 input byte
		// olen is 2 and elen 4, so slots 2 and 3 become '='; for 2 bytes olen is 3, giving one
		// '='.
		int olen = (len * 4 + 2) / 3;
		int elen = (len + 2) / 3 * 4;
		char[] out_array = new char[elen];
		int endx = offset + len;
		int sndx = offset;
		int dndx = 0;
		int i0;
		int i1;
		int i2;
		int o0;
		int o1;
		int o2;
		int o3;
		while (sndx < endx) {
			i0 = input[sndx++] & 0xFF;
			i1 = sndx < endx ? input[sndx++] & 0xFF : 0;
			i2 = sndx < endx ? input[sndx++] & 0xFF : 0;
			o0 = i0 >>> 2;
			o1 = (i0 & 3) << 4 | i1 >>> 4;
			o2 = (i1 & 0x0F) << 2 | i2 >>> 6;
			o3 = i2 & 0x3F;
			out_array[dndx++] = alphabet[o0];
			out_array[dndx++] = alphabet[o1];
			// Slots at or past olen belong to the padding of a short final group.
			out_array[dndx] = dndx < olen ? alphabet[o2] : '=';
			dndx++;
			out_array[dndx] = dndx < olen ? alphabet[o3] : '=';
			dndx++;
		}
		return out_array;
	}

}
