package com.jalvedex.xml.plist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

public class PListXMLParserTest {

	@Test
	public void readsASpriteSheetWithTheOtherElementTypes() throws Exception {
		// One plist that holds string, false, real, integer, array and data elements, with dicts
		// nested two deep.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>frames</key><dict><key>hero.png</key><dict>"
				+ "<key>frame</key><string>{{2,4},{32,16}}</string><key>rotated</key><false/>"
				+ "<key>offset</key><real>1.5</real></dict></dict>"
				+ "<key>metadata</key><dict><key>format</key><integer>2</integer>"
				+ "<key>textureFileName</key><string>sheet.png</string>"
				+ "<key>sizes</key><array><string>a</string><integer>3</integer></array>"
				+ "<key>blob</key><data>AAE=</data></dict></dict></plist>";
		PListXMLHandler handler = new PListXMLHandler();
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The handler is read back through the parser, so the parser has to keep the handler it
		// was given.
		Map<String, PListObject> root = ((PDict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement()).getConfigMap();
		Map<String, PListObject> meta = ((PDict) root.get("metadata")).getConfigMap();
		assertEquals("sheet.png", ((PString) meta.get("textureFileName")).getValue());
		// An integer element comes back as a Long, so 2L is expected, not 2.
		assertEquals(2L, meta.get("format").getObjectValue());
		// The array holds a string and an integer, which makes a list of 2 items.
		assertEquals(2, ((List<?>) meta.get("sizes").getObjectValue()).size());
		Map<String, PListObject> hero = ((PDict) ((PDict) root.get("frames")).getConfigMap().get("hero.png")).getConfigMap();
		assertEquals("{{2,4},{32,16}}", ((PString) hero.get("frame")).getValue());
		assertEquals(Boolean.FALSE, hero.get("rotated").getObjectValue());
	}
}
