package com.jalvedex.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streams, files, digests and the text cipher.
 */
public class IOUtils {

	/**
	 * A symmetric text cipher: DES/CBC with the first 8 bytes of the key, Base64 text.
	 */
	public static final class Crypto {
		private final SecretKeySpec key;
		private final IvParameterSpec iv;

		public Crypto(String key, byte[] iv, int mode) {
			// The UTF-8 key is resized to 8 bytes, the DES key size. The iv must also be 8 bytes,
			// or cipher init throws.
			this.key = new SecretKeySpec(util.resize(LangUtils.utf8_encode(key), 8), "DES");
			this.iv = new IvParameterSpec(iv);
		}

		@CheckForNull
		public String encrypt(String s) {
			try {
				return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(LangUtils.utf8_encode(s)), Base64.NO_WRAP);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to encrypt");
				return null;
			}
		}

		public String decrypt(String s) {
			try {
				// Any failure gives "" here, while encrypt gives null.
				return LangUtils.utf8String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(s, Base64.DEFAULT)), "");
			} catch (Exception e) {
				LogUtils.w(e, "Failed to decrypt");
				return "";
			}
		}

		private Cipher cipher(int mode) throws Exception {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher;
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@CheckForNull
	public static byte[] dataFromFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// dataFromStream closes the FileInputStream, including on failure.
			return dataFromStream(new FileInputStream(file));
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read %s", file);
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	@CheckForNull
	public static byte[] dataFromStream(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read stream");
			return null;
		} finally {
			// The stream is closed even when reading fails, so callers must not reuse it.
			close(in);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		// The pooled buffer may be larger than 4096 bytes. It goes back to the pool in finally, so
		// a read error does not lose it.
		byte[] buf = LangUtils.acquireBytes(4096);
		try {
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			LangUtils.releaseBytes(buf);
		}
	}

	public static boolean writeBytesToFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to write %s", file);
			return false;
		} finally {
			close(out);
		}
	}

	public static boolean deleteFile(File file) {
		// Returns false for null and whenever delete fails, including when the file is absent.
		return file != null && file.delete();
	}

	/**
	 * Deletes everything below dir, leaving dir itself.
	 */
	public static void clearDir(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Children are emptied first because File.delete fails on a directory that is
					// not empty.
					clearDir(f);
				}
				f.delete();
			}
		}
	}

	public static boolean exist(File file) {
		return file != null && file.exists();
	}

	/**
	 * Reads "key=value" lines into map; lines without '=' and lines starting with '#' are skipped.
	 */
	public static void mapFromStream(InputStream in, Map<String, String> map) {
		String text = stringFromStream(in);
		if (text == null) {
			return;
		}
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			// eq > 0 also skips lines that start with '='. Only the first '=' splits the line, so
			// " a = b=c " gives "a" -> "b=c". A later duplicate key overwrites the earlier one.
			if (eq > 0 && !line.startsWith("#")) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	public static String outFromMap(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Nothing is escaped, so a key holding '=' or a value holding a newline will not read
			// back the same through mapFromStream.
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	public static void linesFromStream(InputStream in, Collection<String> lines) {
		try {
			// Lines are decoded as UTF-8. A read error stops the loop but keeps the lines read so
			// far, and the stream is always closed.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read lines");
		} finally {
			close(in);
		}
	}

	@CheckForNull
	public static String stringFromStream(InputStream in) {
		return decodeData(dataFromStream(in), "UTF-8");
	}

	@CheckForNull
	public static String decodeData(byte[] data, String charset) {
		if (data == null) {
			return null;
		}
		try {
			return new String(data, charset);
		} catch (Exception e) {
			// An unknown charset name falls back to the platform default charset.
			return new String(data);
		}
	}

	public static String md5(String s) {
		return md5(LangUtils.utf8_encode(s));
	}

	/**
	 * Lower-case hex md5.
	 */
	public static String md5(byte[] data) {
		byte[] digest = util.md5Digest().digest(data);
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			// The & 0xf drops sign extension: byte 0xab gives digits 'a' then 'b'. Each byte gives
			// two digits, so 16 bytes become 32 characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * util.loads of the named record, or null when it is absent or can't be read.
	 */
	@CheckForNull
	public static Object loadPotpStorage(String name) {
		try {
			return util.exist(name) ? util.loads(util.read(name)) : null;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to load record %s", name);
			return null;
		}
	}

	@CheckForNull
	public static byte[] decompressZlib(InputStream in) {
		// This reads zlib-wrapped data, not gzip. Closing the inflater stream also closes in.
		return dataFromStream(new InflaterInputStream(in));
	}

	public static boolean decompressGZipToFile(InputStream in, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// GZIPInputStream reads the gzip header in its constructor, so non-gzip input fails
			// here and returns false. Both streams are closed either way.
			copy(new GZIPInputStream(in), out);
			return true;
		} catch (Exception e) {
			LogUtils.w(e, "Failed to decompress to %s", file);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Returns compress's own result. Quality runs 0 to 100 and is ignored for PNG.
			return bitmap.compress(format, quality, out);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to save bitmap %s", file);
			return false;
		} finally {
			close(out);
		}
	}
}
