package com.jalvedex.utils;

import android.content.Context;
import android.provider.Settings;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.Reference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Null-safe conversions, safe list access, text helpers and small object pools.
 */
public class LangUtils {
	public static final Random RANDOM = new Random();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final ArrayList<StringBuilder> BUILDERS = new ArrayList<StringBuilder>();
	private static final ArrayList<byte[]> BYTES = new ArrayList<byte[]>();
	/**
	 * Each pool keeps at most 8 items; further releases are left to the garbage collector.
	 */
	private static final int POOL_SIZE = 8;

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	/**
	 * The element at index, or null when the list is null or the index is out of range.
	 */
	@CheckForNull
	public static Object sget(List<?> list, int index) {
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * The element at index, or def when it is absent or not of def's class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T sget(List<?> list, int index, T def) {
		Object o = sget(list, index);
		// The element's type is checked against def's runtime class: an Integer element with def
		// "" gives "". With a null def, any element is returned unchecked.
		if (o == null || (def != null && !def.getClass().isInstance(o))) {
			return def;
		}
		return (T) o;
	}

	public static int sgetInt(List<?> list, int index) {
		return sgetInt(list, index, 0);
	}

	public static int sgetInt(List<?> list, int index, int def) {
		return intValue(sget(list, index), def);
	}

	public static long sgetLong(List<?> list, int index, long def) {
		return longValue(sget(list, index), def);
	}

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	/**
	 * A Number's int value, a numeric string parsed, otherwise def.
	 */
	public static int intValue(Object o, int def) {
		if (o instanceof Number) {
			// intValue truncates and wraps: 3.9 gives 3, and a Long of 2^32 + 1 gives 1.
			return ((Number) o).intValue();
		}
		if (o instanceof String) {
			try {
				// The text is trimmed first. "12.5" or "2147483648" gives def.
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static long longValue(Object o, long def) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof String) {
			try {
				return Long.parseLong(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	@CheckForNull
	public static String stringValue(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * -1 when s is not a number.
	 */
	public static int parseInt(String s) {
		return parseInt(s, -1);
	}

	public static int parseInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@CheckForNull
	public static String utf8_decode(Object o) {
		if (o instanceof byte[]) {
			// A byte[] is decoded as UTF-8; anything else uses toString, so a Number gives its
			// decimal text.
			return new String((byte[]) o, UTF8);
		}
		return o == null ? null : o.toString();
	}

	@CheckForNull
	public static byte[] utf8_encode(String s) {
		return s == null ? null : s.getBytes(UTF8);
	}

	public static String utf8String(byte[] bytes, String def) {
		return bytes == null ? def : new String(bytes, UTF8);
	}

	@CheckForNull
	public static String emptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String nullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String toString(Object[] array) {
		return Arrays.toString(array);
	}

	public static String concatStrings(String separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * value with bit set when on is 1, cleared otherwise.
	 */
	public static int bitSet(int value, int bit, int on) {
		// Java masks the shift to 5 bits, so bit 32 acts on bit 0. bitSet(5, 1, 1) is 7; bitSet(5,
		// 0, 0) is 4; any on other than 1 clears the bit.
		return on == 1 ? value | (1 << bit) : value & ~(1 << bit);
	}

	public static boolean existClass(String name) {
		try {
			// Throwable is caught because loading can fail with Errors such as
			// NoClassDefFoundError. forName also runs the class's static initializers.
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@CheckForNull
	public static Object newInstance(String className) {
		try {
			// This needs an accessible no-argument constructor; any failure, including a throwing
			// constructor, gives null.
			return Class.forName(className).newInstance();
		} catch (Throwable e) {
			LogUtils.w("Failed to create %s: %s", className, e);
			return null;
		}
	}

	public static String getDeviceID(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void safeSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignored
		}
	}

	public static StringBuilder acquireStringBuilder(int capacity) {
		synchronized (BUILDERS) {
			if (!BUILDERS.isEmpty()) {
				// Takes the most recently released builder. ensureCapacity can grow it but never
				// shrinks it.
				StringBuilder sb = BUILDERS.remove(BUILDERS.size() - 1);
				sb.ensureCapacity(capacity);
				return sb;
			}
		}
		// The new builder is allocated outside the lock.
		return new StringBuilder(capacity);
	}

	public static String releaseStringBuilder(StringBuilder sb) {
		// The text is taken before the builder is reset and pooled, so the caller must not touch
		// sb afterwards.
		String s = sb.toString();
		releaseOnly(sb);
		return s;
	}

	public static void releaseOnly(StringBuilder sb) {
		if (sb == null) {
			return;
		}
		sb.setLength(0);
		synchronized (BUILDERS) {
			// StringBuilder keeps identity equals, so contains blocks a double release that would
			// hand one builder to two callers.
			if (BUILDERS.size() < POOL_SIZE && !BUILDERS.contains(sb)) {
				BUILDERS.add(sb);
			}
		}
	}

	public static byte[] acquireBytes(int size) {
		synchronized (BYTES) {
			for (int i = 0; i < BYTES.size(); i++) {
				// First fit: the buffer may be longer than size and holds stale bytes.
				if (BYTES.get(i).length >= size) {
					return BYTES.remove(i);
				}
			}
		}
		return new byte[size];
	}

	public static void releaseBytes(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		synchronized (BYTES) {
			// Arrays compare by identity, so this only stops the same array from being pooled
			// twice.
			if (BYTES.size() < POOL_SIZE && !BYTES.contains(bytes)) {
				BYTES.add(bytes);
			}
		}
	}

	/**
	 * Drops the entries whose reference has been cleared.
	 */
	public static void clearReferences(Map<?, ? extends Reference<?>> map) {
		Iterator<? extends Map.Entry<?, ? extends Reference<?>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Reference<?> ref = it.next().getValue();
			// A null reference counts as cleared.
			if (ref == null || ref.get() == null) {
				it.remove();
			}
		}
	}

	public static void clear() {
		synchronized (BUILDERS) {
			BUILDERS.clear();
		}
		synchronized (BYTES) {
			BYTES.clear();
		}
	}
}
