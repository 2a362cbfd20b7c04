package com.jalvedex.xml.plist;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a PList from the SAX events of a plist document.
 */
public class PListXMLHandler extends DefaultHandler {
	private PList plist;
	/** The open dicts and arrays, innermost last; a dict's pending key is kept beside it. */
	private final LinkedList<PListObject> containers = new LinkedList<PListObject>();
	/**
	 * Runs parallel to containers, one entry per open container. The entry is null for an array,
	 * and for a dict before its first key.
	 */
	private final LinkedList<String> keys = new LinkedList<String>();
	/**
	 * Cleared at every start and end tag, so it holds only the text of the innermost simple
	 * element.
	 */
	private final StringBuilder text = new StringBuilder();

	public PList getPlist() {
		return plist;
	}

	@Override
	public void startDocument() {
		plist = new PList();
		containers.clear();
		keys.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// localName is empty unless the parser is namespace-aware, which SAXParserFactory is not
		// by default, hence qName.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		text.setLength(0);
		if ("dict".equals(name)) {
			open(new PDict());
		} else if ("array".equals(name)) {
			open(new PListObject("array", new ArrayList<PListObject>()));
		}
	}

	private void open(PListObject container) {
		// Added to its parent before being pushed, so it lands in the enclosing container or
		// becomes the root.
		add(container);
		containers.addLast(container);
		keys.addLast(null);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text run across several calls; appending joins them.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		String value = text.toString();
		text.setLength(0);
		if ("dict".equals(name) || "array".equals(name)) {
			containers.removeLast();
			keys.removeLast();
		} else if ("key".equals(name)) {
			// The key stays set after its value is added, until the dict's next key element
			// replaces it.
			keys.set(keys.size() - 1, value);
		} else if ("string".equals(name)) {
			add(new PString(value));
		} else if ("integer".equals(name)) {
			// trim allows whitespace around the number; malformed text throws
			// NumberFormatException out of the parse.
			add(new PListObject(name, Long.valueOf(value.trim())));
		} else if ("real".equals(name)) {
			add(new PListObject(name, Double.valueOf(value.trim())));
		} else if ("true".equals(name) || "false".equals(name)) {
			// The value comes from the element name, since true and false are empty elements.
			add(new PListObject(name, Boolean.valueOf(name)));
		} else if ("date".equals(name) || "data".equals(name)) {
			// Kept as trimmed text; dates and data are not decoded.
			add(new PListObject(name, value.trim()));
		}
	}

	@SuppressWarnings("unchecked")
	private void add(PListObject o) {
		// With no open container the value becomes the root; a later top-level value would replace
		// it.
		if (containers.isEmpty()) {
			plist.setRootElement(o);
		} else if (containers.getLast() instanceof PDict) {
			((PDict) containers.getLast()).getConfigMap().put(keys.getLast(), o);
		} else {
			((List<PListObject>) containers.getLast().getObjectValue()).add(o);
		}
	}
}
