package com.jalvedex.utils;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * The wire and storage format of the POTP protocol and of the stored records (RMS).
 * <p>
 * Each value is one tag byte followed by its body; lengths and counts are 4-byte big-endian:
 * null; Integer (4 bytes); Long (8); String (length + UTF-8); byte[] (length + bytes);
 * any List (count + values, read back as Vector); any Map (count + key/value pairs, read back
 * as HashMap); int[]; String[]; Boolean; Double. The format is self-delimiting, so
 * {@link #loads(InputStream)} reads exactly one value.
 * <p>
 * Records are files named after the record in the application's private folder "rms".
 */
public class util {
	/**
	 * The tag values are part of the stored and sent format; changing one makes existing data
	 * unreadable.
	 */
	private static final int T_NULL = 0;
	private static final int T_INT = 1;
	private static final int T_LONG = 2;
	private static final int T_STRING = 3;
	private static final int T_BYTES = 4;
	private static final int T_LIST = 5;
	private static final int T_MAP = 6;
	private static final int T_INTS = 7;
	private static final int T_STRINGS = 8;
	private static final int T_BOOL = 9;
	private static final int T_DOUBLE = 10;

	/**
	 * Throws IllegalArgumentException for a type outside the format; writing to a byte array
	 * stream raises no IOException.
	 */
	public static byte[] dumps(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes), o);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	@CheckForNull
	public static Object loads(byte[] data) {
		// Null and empty input give null, the same as an encoded null.
		if (data == null || data.length == 0) {
			return null;
		}
		return loads(new ByteArrayInputStream(data));
	}

	/**
	 * Reads one value; throws IllegalArgumentException on a broken or truncated stream.
	 */
	@CheckForNull
	public static Object loads(InputStream in) {
		try {
			// Reads no further than one value, so a stream of several values is read with repeated
			// calls.
			return read(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));
		} catch (IOException e) {
			throw new IllegalArgumentException("bad data", e);
		}
	}

	private static void write(DataOutputStream out, Object o) throws IOException {
		// JSONObject.NULL is written as a plain null and reads back as null.
		if (o == null || o == org.json.JSONObject.NULL) {
			out.writeByte(T_NULL);
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			out.writeByte(T_INT);
			out.writeInt(((Number) o).intValue());
		} else if (o instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) o);
		} else if (o instanceof Double || o instanceof Float) {
			out.writeByte(T_DOUBLE);
			out.writeDouble(((Number) o).doubleValue());
		} else if (o instanceof Boolean) {
			out.writeByte(T_BOOL);
			// On reading, any non-zero byte counts as true.
			out.writeByte((Boolean) o ? 1 : 0);
		} else if (o instanceof String) {
			out.writeByte(T_STRING);
			writeBytes(out, utf8_encode((String) o));
		} else if (o instanceof byte[]) {
			out.writeByte(T_BYTES);
			writeBytes(out, (byte[]) o);
		} else if (o instanceof List) {
			List<?> list = (List<?>) o;
			out.writeByte(T_LIST);
			out.writeInt(list.size());
			for (Object item : list) {
				write(out, item);
			}
		} else if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			out.writeByte(T_MAP);
			out.writeInt(map.size());
			// Entries go in the map's iteration order; HashMap on reading keeps no order.
			for (Map.Entry<?, ?> e : map.entrySet()) {
				write(out, e.getKey());
				write(out, e.getValue());
			}
		} else if (o instanceof int[]) {
			int[] ints = (int[]) o;
			out.writeByte(T_INTS);
			out.writeInt(ints.length);
			for (int i : ints) {
				out.writeInt(i);
			}
		} else if (o instanceof String[]) {
			String[] strings = (String[]) o;
			out.writeByte(T_STRINGS);
			out.writeInt(strings.length);
			for (String s : strings) {
				// Each element goes with its own tag, so null elements come back as null.
				write(out, s);
			}
		} else {
			throw new IllegalArgumentException("can't dump " + o.getClass().getName());
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Negative lengths are rejected; a length beyond the end of the data fails in readFully
		// with EOFException.
		if (n < 0) {
			throw new IOException("negative length");
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static Object read(DataInputStream in) throws IOException {
		// read gives 0 to 255, or -1 at the end, which is turned into EOFException so a truncated
		// stream counts as broken.
		int tag = in.read();
		int n;
		switch (tag) {
		case -1:
			throw new EOFException();
		case T_NULL:
			return null;
		case T_INT:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_DOUBLE:
			return in.readDouble();
		case T_BOOL:
			return in.readByte() != 0;
		case T_STRING:
			return utf8_decode(readBytes(in));
		case T_BYTES:
			return readBytes(in);
		case T_LIST:
			// A negative count gives an empty Vector.
			n = in.readInt();
			Vector<Object> v = new Vector<Object>();
			for (int i = 0; i < n; i++) {
				v.add(read(in));
			}
			return v;
		case T_MAP:
			n = in.readInt();
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			for (int i = 0; i < n; i++) {
				// The key is read before its value, in the order write uses.
				Object key = read(in);
				map.put(key, read(in));
			}
			return map;
		case T_INTS:
			int[] ints = new int[in.readInt()];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
			return ints;
		case T_STRINGS:
			String[] strings = new String[in.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = (String) read(in);
			}
			return strings;
		default:
			throw new IOException("unknown tag " + tag);
		}
	}

	// ---- records ----

	private static File recordFile(String name) {
		File dir = new File(Papaya.getApplicationContext().getFilesDir(), "rms");
		// Created on every access, so a record can be written with no setup.
		dir.mkdirs();
		return new File(dir, name);
	}

	public static boolean exist(String name) {
		return recordFile(name).isFile();
	}

	@CheckForNull
	public static byte[] read(String name) {
		return IOUtils.dataFromFile(recordFile(name));
	}

	public static void write(String name, byte[] data) {
		// A failed write is only logged; the caller isn't told.
		if (!IOUtils.writeBytesToFile(recordFile(name), data)) {
			LogUtils.e("Failed to write record %s", name);
		}
	}

	public static void del(String name) {
		IOUtils.deleteFile(recordFile(name));
	}

	// ---- text, hashes, arrays ----

	public static byte[] utf8_encode(String s) {
		return LangUtils.utf8_encode(s);
	}

	public static String utf8_decode(Object o) {
		return LangUtils.utf8_decode(o);
	}

	/**
	 * The bytes of the lower-case hex md5 of data, so a stored password matches the md5 text
	 * that a login page hands over.
	 */
	public static byte[] getmd5(byte[] data) {
		return utf8_encode(IOUtils.md5(data));
	}

	/**
	 * The CRC-32 of len bytes from off, as 4 big-endian bytes (a PNG chunk's CRC).
	 */
	public static byte[] crc32(byte[] data, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, off, len);
		byte[] out = new byte[4];
		// The checksum fills the low 32 bits of the long, which the cast keeps: 0xCBF43926 gives
		// the bytes CB F4 39 26.
		writeInt((int) crc.getValue(), out, 0);
		return out;
	}

	public static int readInt(byte[] b, int off) {
		// Big-endian: bytes 12 34 56 78 give 0x12345678; & 0xff keeps bytes from 0x80 up from
		// spreading their sign.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}

	public static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public static int[] resize(int[] a, int size) {
		// Always a new array: extra places are zero, a smaller size cuts off the end.
		int[] r = new int[size];
		System.arraycopy(a, 0, r, 0, Math.min(a.length, size));
		return r;
	}

	public static byte[] resize(byte[] a, int size) {
		byte[] r = new byte[size];
		System.arraycopy(a, 0, r, 0, Math.min(a.length, size));
		return r;
	}

	/**
	 * Value equality, byte arrays by content; with emptyIsNull, null and an empty string or
	 * array count as the same.
	 */
	public static boolean same(Object a, Object b, boolean emptyIsNull) {
		// With emptyIsNull, same("", null, true) and same(new byte[0], null, true) are true.
		if (emptyIsNull) {
			a = isEmpty(a) ? null : a;
			b = isEmpty(b) ? null : b;
		}
		// Only two byte arrays compare by content; other arrays go to LangUtils.equal.
		if (a instanceof byte[] && b instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		}
		return LangUtils.equal(a, b);
	}

	private static boolean isEmpty(Object o) {
		return o == null || (o instanceof String && ((String) o).length() == 0)
				|| (o instanceof byte[] && ((byte[]) o).length == 0);
	}

	static MessageDigest md5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			// Unchecked, since every Java platform has to provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
