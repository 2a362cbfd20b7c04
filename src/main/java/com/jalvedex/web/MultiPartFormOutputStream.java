package com.jalvedex.web;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data request body: fields, files, then the closing boundary.
 */
public class MultiPartFormOutputStream {
	private static final String CRLF = "\r\n";
	private final OutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	public static String createBoundary() {
		// Time and a random part keep the boundary from likely appearing in the body; the & clears
		// the sign, so no '-' enters the hex.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16)
				+ Long.toString(LangUtils.RANDOM.nextLong() & Long.MAX_VALUE, 16);
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * A connection set up to POST a body.
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection con = url.openConnection();
		// Other connections keep their default method.
		if (con instanceof HttpURLConnection) {
			((HttpURLConnection) con).setRequestMethod("POST");
		}
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		return con;
	}

	private void write(String s) throws IOException {
		out.write(LangUtils.utf8_encode(s));
	}

	public void writeField(String name, String value) throws IOException {
		// A null value is sent as an empty field; name and value are written exactly as given.
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
				+ (value == null ? "" : value) + CRLF);
	}

	private void writeFileHeader(String name, String mimeType, String fileName) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"" + CRLF + "Content-Type: " + mimeType + CRLF + CRLF);
	}

	public void writeFile(String name, String mimeType, String fileName, InputStream in) throws IOException {
		writeFile(name, mimeType, fileName, IOUtils.dataFromStream(in));
	}

	public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
		writeFileHeader(name, mimeType, fileName);
		// Null data gives a part with a header and no content.
		if (data != null) {
			out.write(data);
		}
		// This CRLF ends the content before the next boundary line.
		write(CRLF);
	}

	public void close() throws IOException {
		// The last boundary ends in "--"; the underlying stream is closed too, so nothing may be
		// written after.
		write("--" + boundary + "--" + CRLF);
		out.flush();
		out.close();
	}
}
