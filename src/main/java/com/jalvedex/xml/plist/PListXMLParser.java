package com.jalvedex.xml.plist;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a plist document with the handler it is given.
 */
public class PListXMLParser {
	private DefaultHandler handler;

	public void setHandler(DefaultHandler handler) {
		this.handler = handler;
	}

	public DefaultHandler getHandler() {
		return handler;
	}

	public void parse(InputStream in) throws Exception {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Not validating: the document is not checked against any DTD it names.
			factory.setValidating(false);
			factory.newSAXParser().parse(new InputSource(in), handler);
		} finally {
			// The stream is closed even when parsing throws, so the caller cannot read it
			// afterwards.
			in.close();
		}
	}
}
