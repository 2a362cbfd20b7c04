package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void utilRoundTripsEveryTypeNested() {
		HashMap<String, Integer> inner = new HashMap<String, Integer>();
		inner.put("zh_CN", 3);
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(7, inner);
		// A null value must come back under a key that is present, not a missing key.
		map.put(8, null);
		// Covers int and long kept apart, non-ASCII text, arrays holding a null, a nested map and
		// a List.
		Vector<Object> v = new Vector<Object>(Arrays.<Object>asList(0, 123456789012L, "héllo", new byte[] { 1, 2 },
				null, map, new int[] { 4, -5 }, new String[] { "a", null }, Arrays.asList(1, "x")));
		Vector<?> back = (Vector<?>) util.loads(util.dumps(v));
		assertEquals(Integer.valueOf(0), back.get(0));
		assertEquals(Long.valueOf(123456789012L), back.get(1));
		assertEquals("héllo", back.get(2));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) back.get(3));
		assertNull(back.get(4));
		HashMap<?, ?> m = (HashMap<?, ?>) back.get(5);
		assertEquals(3, ((HashMap<?, ?>) m.get(7)).get("zh_CN"));
		assertTrue(m.containsKey(8));
		assertArrayEquals(new int[] { 4, -5 }, (int[]) back.get(6));
		assertArrayEquals(new String[] { "a", null }, (String[]) back.get(7));
		// A List comes back as a Vector with the same elements.
		assertEquals(new Vector<Object>(Arrays.<Object>asList(1, "x")), back.get(8));
		assertTrue(back.get(8) instanceof Vector);
	}

	@Test
	public void webTextDecryptsWhatWasEncryptedAndGivesEmptyTextForAnythingElse() {
		assertEquals("héllo", WebUtils.decrypt(WebUtils.encrypt("héllo")));
		// Input that is not a cipher gives empty text, not an exception.
		assertEquals("", WebUtils.decrypt("not a cipher"));
	}

	@Test
	public void utilReadsValuesOneByOneFromAStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(util.dumps("first"));
		out.write(util.dumps(Arrays.asList(2, 3)));
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		// Each loads(stream) call reads exactly one value. The two values return in order and
		// nothing is left over.
		assertEquals("first", util.loads(in));
		assertEquals(Arrays.asList(2, 3), util.loads(in));
		assertEquals(-1, in.read());
		// Empty input gives null, not an error.
		assertNull(util.loads(new byte[0]));
	}

	@Test(expected = IllegalArgumentException.class)
	public void utilRejectsATruncatedValue() {
		byte[] data = util.dumps("truncated");
		// Cutting two bytes off the end must throw, never return a partial value.
		util.loads(Arrays.copyOf(data, data.length - 2));
	}

	@Test
	public void recordSurvivesAFreshRead() {
		util.write("papayatest", util.dumps(Arrays.asList("13800000000", new byte[] { 9 })));
		assertTrue(util.exist("papayatest"));
		// Records written by util are read back by IOUtils.loadPotpStorage. After del the load
		// gives null.
		List<?> account = (List<?>) IOUtils.loadPotpStorage("papayatest");
		assertEquals("13800000000", account.get(0));
		util.del("papayatest");
		assertNull(IOUtils.loadPotpStorage("papayatest"));
	}

	@Test
	public void langUtilsOnBadInput() {
		// Non-numeric text gives 0 from intValue but -1 from parseInt. A null takes the given
		// default.
		assertEquals(0, LangUtils.intValue("del"));
		assertEquals(42, LangUtils.intValue("42"));
		assertEquals(7, LangUtils.intValue(null, 7));
		assertEquals(-1, LangUtils.parseInt("full"));
		List<Object> l = Arrays.<Object>asList("a", 5);
		// sget gives null past the end or for a null list, and the default only when out of range.
		// sgetInt gives 0 out of range, and sgetLong widens the Integer 5.
		assertNull(LangUtils.sget(l, 2));
		assertNull(LangUtils.sget(null, 0));
		assertEquals("def", LangUtils.sget(l, 1, "def"));
		assertEquals("a", LangUtils.sget(l, 0, "def"));
		assertEquals(0, LangUtils.sgetInt(l, 9));
		assertEquals(5L, LangUtils.sgetLong(l, 1, -1));
	}

	@Test
	public void ioUtilsMd5AndKeyValueMaps() {
		// The MD5 of "abc" in lowercase hex. getmd5 returns those hex digits as bytes, not the raw
		// 16-byte digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", IOUtils.md5("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new String(util.getmd5("abc".getBytes())));
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("source", "market");
		map.put("url", "http://x/?a=b");
		HashMap<String, String> back = new HashMap<String, String>();
		// A value containing ?, = and / must come back unchanged.
		IOUtils.mapFromStream(new ByteArrayInputStream(IOUtils.outFromMap(map).getBytes()), back);
		assertEquals(map, back);
	}

	@Test
	public void weakArrayListDropsCollectedEntries() throws Exception {
		WeakArrayList<Object> list = new WeakArrayList<Object>();
		Object kept = new Object();
		list.add(kept);
		list.add(new Object());
		// One System.gc call may not collect, so it is retried up to 10 times. kept stays strongly
		// referenced throughout.
		for (int i = 0; i < 10 && list.get(1) != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(list.get(1));
		// trimGarbage removes cleared entries, so the size drops from 2 to 1.
		list.trimGarbage();
		assertEquals(1, list.size());
		assertTrue(list.contains(kept));
	}
}
