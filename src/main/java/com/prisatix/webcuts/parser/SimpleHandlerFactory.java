/*
 * Builds a lighter android.sax handler for the same magictable document that only copies root and
 * tab attributes into ParseTabsXmlUtil's static fields, building no Tab or page objects. The root
 * start listener sets version, title, issmartlist, intent and icon; the tab start listener sets
 * the smart-list fields.
 */
package com.prisatix.webcuts.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.prisatix.webcuts.magictable.MagicTable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class SimpleHandlerFactory {
	String		TAG				= "SimpleHandlerFactory";

	// magic table
	public static MagicTable	magicTable		= null;

	public							SimpleHandlerFactory() {
	}

	public ContentHandler newContentHandler() {
		RootElement root = new RootElement("magictable");
		
		// level 1
		Element tab = root.getChild(ParseTabsXmlUtil.TAB);
		
		// actions on tab
		tab.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				try {
					// A missing attribute leaves the previous static value, which may come from an
					// earlier parse unless clear() ran.
					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ID) != null) {
						// A malformed number is ignored; the tab's other attributes are still read.
						try {
							ParseTabsXmlUtil.smartlistid = Integer.parseInt(attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ID));
						} catch (NumberFormatException e) {
						}
					}

					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_CACHE_TYPE) != null) {
						try {
							ParseTabsXmlUtil.smartlisttype = Integer.parseInt(attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_CACHE_TYPE));
						} catch (NumberFormatException e) {
						}
					}
					
					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ACTION_URL) != null) {
						ParseTabsXmlUtil.smartlisturl = attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ACTION_URL);
					}
					
					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_DEFAULT_ACTION) != null) {
						ParseTabsXmlUtil.dufaultaction = attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_DEFAULT_ACTION);
					}
					
					if (attributes.getValue("", ParseTabsXmlUtil.SEND_LOC) != null
							&& attributes.getValue("", ParseTabsXmlUtil.SEND_LOC).equalsIgnoreCase("true")) {
						// Flags are only ever set here, never cleared, so one tab with "true"
						// keeps them on until clear().
						ParseTabsXmlUtil.sendloc = 1;
					}
					
					if (attributes.getValue("", ParseTabsXmlUtil.ADD_CONTACT) != null
							&& attributes.getValue("", ParseTabsXmlUtil.ADD_CONTACT).equalsIgnoreCase("true")) {
						ParseTabsXmlUtil.enabledAddContact = true;
					}
					
					if (attributes.getValue("", ParseTabsXmlUtil.HAS_ICON) != null
							&& attributes.getValue("", ParseTabsXmlUtil.HAS_ICON).equalsIgnoreCase("true")) {
						ParseTabsXmlUtil.hasIcon = true;
					}
				}
				catch (NumberFormatException e) {
				}
			}
		});
		
		// start on root
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Unlike issmartlist, a missing version, title, intent or icon is written as null.
				ParseTabsXmlUtil.version = attributes.getValue("", ParseTabsXmlUtil.VERSION);
				ParseTabsXmlUtil.title =  attributes.getValue("", ParseTabsXmlUtil.TITLE);
				try {
					// Integer.parseInt throws NumberFormatException for a missing or non-numeric
					// value, which leaves issmartlist unchanged.
					ParseTabsXmlUtil.issmartlist = Integer.parseInt(attributes.getValue("", ParseTabsXmlUtil.IS_SMARTLIST));
				}
				catch (NumberFormatException e) {
				}
				ParseTabsXmlUtil.intentaction = attributes.getValue("", ParseTabsXmlUtil.INTENT);
				ParseTabsXmlUtil.icon = attributes.getValue("", ParseTabsXmlUtil.ICON);
			}

		});
		
		return root.getContentHandler();
	}

}
