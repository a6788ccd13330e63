/*
 * Builds an android.sax ContentHandler that turns a "magictable" XML document into a MagicTable
 * object held in the static magicTable field. Listeners registered on fixed element paths share
 * this instance's fields: a tab start creates the current Tab, its webview, photo_upload and
 * settings children fill it in, and nested page elements up to four levels deep are collected
 * bottom-up into child lists. Events from the eventmap are gathered into a list, and the root's
 * end listener attaches the events and tabs to the MagicTable. Root and tab attributes are also
 * copied into the static fields of ParseTabsXmlUtil.
 */
package com.prisatix.webcuts.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.prisatix.webcuts.magictable.Event;
import com.prisatix.webcuts.magictable.MagicTable;
import com.prisatix.webcuts.magictable.Page;
import com.prisatix.webcuts.magictable.Tab;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class HandlerFactory {
	String		TAG				= "HandlerFactory";

	/**
	 * Tab currently being built; created by the tab start listener and filled in by the listeners
	 * of its child elements before the tab end listener stores it.
	 */
	Tab			webcuttab		= null;
	Vector		tabArray		= null;	// all tab
	Vector		events			= null;	// all event
	// magic table
	public static MagicTable	magicTable		= null;
	/**
	 * Each list collects the pages of one nesting depth; the list for depth n+1 is created afresh
	 * when a depth-n page starts, so siblings of different parents never share a list.
	 */
	Vector		pages_v1		= null;	// Hierarchy one
	Vector		pages_v2		= null;
	Vector		pages_v3		= null;
	Vector		pages_v4		= null;

	/**
	 * Page currently open at each depth, kept from its start listener until its end listener files
	 * it into the list one level up.
	 */
	Page		page_v1			= null;
	Page		page_v2			= null;
	Page		page_v3			= null;
	Page		page_v4			= null;

	public							HandlerFactory() {
	}

	/**
	 * Every call replaces the static magicTable and this instance's event and tab lists, so the
	 * result of one parse must be read before another handler is created.
	 */
	public ContentHandler newContentHandler() {
		RootElement root = new RootElement("magictable");
		magicTable = new MagicTable();
		events = new Vector<Event>();
		tabArray = new Vector<Tab>();
		// level 1
		Element tab = root.getChild(ParseTabsXmlUtil.TAB);
		Element service_tab = root.getChild("service_tab");
		// level 2 - tab
		Element webview = tab.getChild(ParseTabsXmlUtil.WEBVIEW);
		Element upload = tab.getChild("photo_upload");
		Element setting = tab.getChild("settings");
		Element page_lv1 = tab.getChild(ParseTabsXmlUtil.PAGE);
		// level 3 - page
		Element page_lv2 = page_lv1.getChild(ParseTabsXmlUtil.PAGE);
		Element page_lv3 = page_lv2.getChild(ParseTabsXmlUtil.PAGE);
		Element page_lv4 = page_lv3.getChild(ParseTabsXmlUtil.PAGE);
		// event map - level 1
		Element event_map = root.getChild(ParseTabsXmlUtil.EVENT_MAP);
		Element event = event_map.getChild(ParseTabsXmlUtil.EVENT);

		// color map - level 1, not handled yet
		root.getChild("colormap");

		// actions on tab
		tab.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A new Tab and a new top-level page list for each tab keep one tab's pages out of
				// the next.
				webcuttab = new Tab();
				pages_v1 = new Vector<Page>();

				webcuttab.setIcon(attributes.getValue("", ParseTabsXmlUtil.ICON));
				webcuttab.setTitle(attributes.getValue("", ParseTabsXmlUtil.TITLE));
				webcuttab.setId(attributes.getValue("", ParseTabsXmlUtil.ID));

				String autoreload = attributes.getValue("", ParseTabsXmlUtil.AUTORELOAD);
				// Matching is case-insensitive; a missing attribute or any other value leaves the
				// Tab's default.
				if (autoreload != null && autoreload.equalsIgnoreCase("true")) {
					webcuttab.setAutoReload(true);
				}
				// A malformed number is ignored; the tab's other attributes are still read.
				try {
					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ID) != null) {
						try {
							webcuttab.setSmartlistId(Integer.parseInt(attributes.getValue("",
									ParseTabsXmlUtil.SMARTLIST_ID)));
							// The tab counts as a smart list only when smartlist_id parsed as an
							// integer.
							webcuttab.setSmartList(true);
						} catch (NumberFormatException e) {
						}
					}

					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_CACHE_TYPE) != null) {
						try {
							webcuttab.setSmartListCacheType(Integer.parseInt(attributes.getValue("",
									ParseTabsXmlUtil.SMARTLIST_CACHE_TYPE)));
						} catch (NumberFormatException e) {
						}
					}

					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ACTION_URL) != null) {
						webcuttab.setSmartListURL(attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_ACTION_URL));
					}

					if (attributes.getValue("", ParseTabsXmlUtil.SMARTLIST_DEFAULT_ACTION) != null) {
						webcuttab.setSmartListActionUrl(attributes.getValue("",
								ParseTabsXmlUtil.SMARTLIST_DEFAULT_ACTION));
					}

					if (attributes.getValue("", ParseTabsXmlUtil.SEND_LOC) != null
							&& attributes.getValue("", ParseTabsXmlUtil.SEND_LOC).equalsIgnoreCase("true")) {
						webcuttab.setSmartListSendLoc(true);
					}
					if (attributes.getValue("", ParseTabsXmlUtil.ADD_CONTACT) != null
							&& attributes.getValue("", ParseTabsXmlUtil.ADD_CONTACT).equalsIgnoreCase("true")) {
						webcuttab.setEnabledAddContact(true);
					}
					if (attributes.getValue("", ParseTabsXmlUtil.HAS_ICON) != null
							&& attributes.getValue("", ParseTabsXmlUtil.HAS_ICON).equalsIgnoreCase("true")) {
						webcuttab.setHasIcon(true);
					}
				}
				catch (NumberFormatException e) {
				}

				try {
					// The static smart-list fields are copied only while
					// ParseTabsXmlUtil.smartlistid is 0, so once a tab supplies a nonzero id,
					// later tabs leave them alone until clear() resets it.
					if (ParseTabsXmlUtil.smartlistid == 0) {
						ParseTabsXmlUtil.smartlistid = webcuttab.getSmartlistId();

						// Parse Smart List data
						ParseTabsXmlUtil.smartlisttype = webcuttab.getSmartListCacheType();
						ParseTabsXmlUtil.smartlisturl = webcuttab.getSmartListURL();
						ParseTabsXmlUtil.dufaultaction = webcuttab.getSmartListActionUrl();
						// The boolean is stored as 1 or 0 because the static field is an int.
						ParseTabsXmlUtil.sendloc = webcuttab.isSmartListSendLoc() ? 1 : 0;
						ParseTabsXmlUtil.enabledAddContact = webcuttab.isEnabledAddContact();
						ParseTabsXmlUtil.hasIcon = webcuttab.isHasIcon();
					}
				}
				catch (Exception e) {
				}
			}
		});
		tab.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Runs after all of the tab's pages have ended, so pages_v1 is complete; the list
				// is attached even when empty.
				if (webcuttab != null) {
					tabArray.addElement(webcuttab);
					webcuttab.setChildren(pages_v1);
				}
			}
		});

		// actions on webview
		webview.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// webview is a child of tab, so the tab start listener has already created
				// webcuttab.
				webcuttab.setWebViewId(attributes.getValue("", ParseTabsXmlUtil.ID));
				webcuttab.setWebViewUrl(attributes.getValue("", ParseTabsXmlUtil.HREF));
				webcuttab.setWebView(true);
				webcuttab.setJs_inject_url(attributes.getValue("", ParseTabsXmlUtil.JS_INJECT_URL));
			}

		});
		
		// actions on service tab 
				service_tab.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// The mere presence of service_tab sets the flag; its attributes are not
						// read.
						magicTable.setServiceTab(true);
					}

				});

		// actions on photo upload
		upload.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {

				webcuttab.setCaption_title(attributes.getValue("", "caption_title"));
				webcuttab.setType(attributes.getValue("", "type"));
				webcuttab.setUploadUrl(attributes.getValue("", ParseTabsXmlUtil.HREF));
				webcuttab.setUpload(true);

			}

		});

		// actions on settings
		setting.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {

				// Attributes that are absent are passed on as null.
				webcuttab.setSettingid(attributes.getValue("", ParseTabsXmlUtil.ID));
				webcuttab.setSettingname(attributes.getValue("", "app_name"));
				webcuttab.setClose_url(attributes.getValue("", "close_url"));
				webcuttab.setSetting_url(attributes.getValue("", "setting_url"));
				webcuttab.setPost_url(attributes.getValue("", "post_url"));

				webcuttab.setVersion(attributes.getValue("", ParseTabsXmlUtil.VERSION));

				webcuttab.setServer_url(attributes.getValue("", "server_url"));

				webcuttab.setLogin_url(attributes.getValue("", "login_url"));
				webcuttab.setSetting(true);

			}

		});

		// start on page_lv1
		page_lv1.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The child list is created before any level-2 page inside this one starts, since
				// those append to pages_v2.
				pages_v2 = new Vector<Page>();
				page_v1 = new Page();

				page_v1.setId(attributes.getValue("", ParseTabsXmlUtil.ID));
				page_v1.setName(attributes.getValue("", ParseTabsXmlUtil.TITLE));
				page_v1.setOnClick(attributes.getValue("", ParseTabsXmlUtil.ONCLICK));
			}
		});

		page_lv1.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (page_v1 != null) {
					// Children are attached only if some were found, so a leaf page keeps whatever
					// default Page has.
					if (pages_v2.size() != 0) {
						page_v1.setChildren(pages_v2);
					}
					pages_v1.addElement(page_v1);
				}
			}
		});

		// start on page_lv2
		page_lv2.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				pages_v3 = new Vector<Page>();
				page_v2 = new Page();

				page_v2.setId(attributes.getValue("", ParseTabsXmlUtil.ID));
				page_v2.setName(attributes.getValue("", ParseTabsXmlUtil.TITLE));
				page_v2.setOnClick(attributes.getValue("", ParseTabsXmlUtil.ONCLICK));

			}
		});

		page_lv2.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (page_v2 != null) {
					if (pages_v3.size() != 0) {
						page_v2.setChildren(pages_v3);
					}
					pages_v2.addElement(page_v2);
				}
			}
		});

		// start on page_lv3
		page_lv3.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				pages_v4 = new Vector<Page>();
				page_v3 = new Page();

				page_v3.setId(attributes.getValue("", ParseTabsXmlUtil.ID));
				page_v3.setName(attributes.getValue("", ParseTabsXmlUtil.TITLE));
				page_v3.setOnClick(attributes.getValue("", ParseTabsXmlUtil.ONCLICK));

			}
		});

		page_lv3.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (page_v3 != null) {
					if (pages_v4.size() != 0) {
						page_v3.setChildren(pages_v4);
					}
					pages_v3.addElement(page_v3);
				}
			}
		});

		// start on page_lv4
		page_lv4.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Deepest level handled, so no child list is created.
				page_v4 = new Page();

				page_v4.setId(attributes.getValue("", ParseTabsXmlUtil.ID));
				page_v4.setName(attributes.getValue("", ParseTabsXmlUtil.TITLE));
				page_v4.setOnClick(attributes.getValue("", ParseTabsXmlUtil.ONCLICK));
			}
		});

		page_lv4.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (page_v4 != null) {
					pages_v4.addElement(page_v4);
				}
			}
		});

		// actions on event
		event.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				Event e = new Event();
				e.setAction(attributes.getValue("", ParseTabsXmlUtil.ACTION));
				e.setName(attributes.getValue("", ParseTabsXmlUtil.NAME));
				e.setTarget(attributes.getValue("", ParseTabsXmlUtil.TARGET));

				// Events are kept in document order; they reach the MagicTable only at the root's
				// end.
				events.addElement(e);

			}
		});

		// start on root
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String version = attributes.getValue("", ParseTabsXmlUtil.VERSION);
				String title = attributes.getValue("", ParseTabsXmlUtil.TITLE);
				String id = attributes.getValue("", ParseTabsXmlUtil.ID);
				String smartlist = attributes.getValue("", ParseTabsXmlUtil.IS_SMARTLIST);
				String intent = attributes.getValue("", ParseTabsXmlUtil.INTENT);
				String icon = attributes.getValue("", ParseTabsXmlUtil.ICON);
				String reg_moov = attributes.getValue("", ParseTabsXmlUtil.REGISTER_MOOV);
				
				// The version string becomes an int a hundred times larger, truncated toward zero:
				// "1.5" gives 150, "2" gives 200.
				magicTable.setVersion((int) (Float.parseFloat(version) * 100));
				magicTable.setTitle(title);
				magicTable.setId(id);
				magicTable.setIcon(icon);
				if ("true".equalsIgnoreCase(reg_moov))
				magicTable.setRegisterMoov(true);

				// Also keep the values in ParseTabsXmlUtil
				ParseTabsXmlUtil.version = version;
				ParseTabsXmlUtil.title = title;

				try {
					// Integer.parseInt throws NumberFormatException for a missing or non-numeric
					// issmartlist, which leaves the previous static value in place.
					ParseTabsXmlUtil.issmartlist = Integer.parseInt(smartlist);
				}
				catch (NumberFormatException e) {
				}
				ParseTabsXmlUtil.intentaction = intent;
				ParseTabsXmlUtil.icon = icon;
			}

		});

		// end on root
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Tabs and events are attached only here, after the whole document has been read.
				magicTable.setEvents(events);
				magicTable.setTabs(tabArray);
			}

		});

		return root.getContentHandler();
	}

}
