/*
 * Passes each call through to the platform pull parser. Parser exceptions become an IOException
 * when input is set, and END_DOCUMENT while reading, so callers loop until END_DOCUMENT and treat
 * that as the end of input.
 */
package com.prisatix.webcuts.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

/**
 * SimplePullParser over the platform pull parser, whose event constants it shares. Malformed input
 * ends the document; a read error is thrown.
 */
public class XmlPullParser implements SimplePullParser {
	private final org.xmlpull.v1.XmlPullParser parser;

	public XmlPullParser(Reader reader) throws IOException {
		parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			// Only the message is carried over; the parser exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}

	public int next() throws IOException {
		try {
			return parser.next();
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			// A parse error ends the caller's loop as if the document were done, so anything after
			// the error is not read.
			return END_DOCUMENT;
		}
	}

	public int getType() {
		try {
			return parser.getEventType();
		} catch (Exception e) {
			return END_DOCUMENT;
		}
	}

	public String getName() {
		return parser.getName();
	}

	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(String name) {
		// The null namespace matches attributes by local name alone.
		return parser.getAttributeValue(null, name);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public String getText() {
		return parser.getText();
	}
}
