package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MultiPartFormOutputStreamTest {

	@Test
	public void bodyParsesAsMultipartWithItsFieldAndFile() throws Exception {
		String boundary = MultiPartFormOutputStream.createBoundary();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MultiPartFormOutputStream out = new MultiPartFormOutputStream(bytes, boundary);
		out.writeField("name", "value 1");
		out.writeFile("photo", "image/png", "p.png", new byte[] { 'P', 'N', 'G' });
		out.close();
		assertEquals("multipart/form-data; boundary=" + boundary, MultiPartFormOutputStream.getContentType(boundary));
		String body = bytes.toString("UTF-8");
		// The body ends with the closing delimiter: the boundary, two dashes and CRLF.
		assertTrue(body.endsWith("--" + boundary + "--\r\n"));
		// Splitting on each delimiter gives an empty preamble, then the field part, then the file
		// part.
		String[] parts = body.split("--" + boundary + "(--)?\r\n");
		assertEquals(3, parts.length);
		assertEquals("Content-Disposition: form-data; name=\"name\"\r\n\r\nvalue 1\r\n", parts[1]);
		// Each part holds its headers, a blank line, the content, and a CRLF before the next
		// delimiter.
		assertTrue(parts[2].startsWith("Content-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNG\r\n"));
	}
}
