/*
 * Holds the element and attribute names shared by the SAX handlers, plus static fields that
 * HandlerFactory and SimpleHandlerFactory fill with root and tab attributes so other code can read
 * them without a MagicTable. clear() resets those fields, and isHigher compares version strings
 * numerically.
 */
package com.prisatix.webcuts.parser;

public class ParseTabsXmlUtil {
	public final static String TAB = "tab";
	public final static String WEBVIEW = "webview";
	public final static String PAGE = "page";

	public final static String EVENT_MAP = "eventmap";
	public static final String EVENT = "event";

	public final static String HTML = "html";
	public final static String HREF = "href";
	public final static String ONCLICK = "onclick";
	public final static String JS_INJECT_URL = "js_inject_url";
	public final static String TITLE = "title";
	public final static String ID = "id";

	public final static String VERSION = "version";
	public final static String ACTION = "action";
	public final static String IS_SMARTLIST = "issmartlist";
	public final static String INTENT = "intent";
	public final static String ICON = "icon";
	public final static String NAME = "name";
	public final static String TARGET = "target";
	public final static String URL = "url";

	public final static String ITEM = "item";
	public final static String ITEMS = "items";
	public final static String LOCATION = "location";
	public final static String LAT = "lat";
	public final static String LNG = "lng";
	public final static String LINK = "link";
	public final static String MAP = "map";
	public final static String IMAGE = "image";
	public final static String DESCRIPTION = "description";
	public static final String INFO = "info";

	public final static String BROWSER = "browser";

	public final static String AUTORELOAD = "snapToRoot";
	public final static String MOOV_CMD_RESET_TAB = "reset_tabs_and_cache";
	public final static String SMARTLIST_ID = "smartlist_id";
	public final static String SMARTLIST_CACHE_TYPE = "smartlist_cache_type";
	public final static String SMARTLIST_ACTION_URL = "smartlist_action_url_format";
	public final static String SMARTLIST_DEFAULT_ACTION = "smartlist_default_action_url_format";
	public final static String SEND_LOC = "send_loc";
	public final static String ADD_CONTACT = "add_contact";
	public final static String HAS_ICON = "has_icon";

	public final static String REGISTER_MOOV = "register_moov";

	/**
	 * Process-wide values written during parsing; they persist across parses until clear() runs.
	 */
	public static String	version;
	/**
	 * HandlerFactory copies tab smart-list values only while this is 0.
	 */
	public static int		smartlistid;
	public static String	title;
	public static int		smartlisttype;
	public static String	smartlisturl;
	public static String	dufaultaction;
	public static String	icon;
	public static String	intentaction;
	public static int		issmartlist;
	public static int		sendloc;
	public static boolean	enabledAddContact;
	public static boolean		hasIcon;

	// Reset the parsed values
	public static void clear() {
		// Strings become empty rather than null and numbers zero; resetting smartlistid lets
		// HandlerFactory copy a tab's smart-list values again.
		title = "";
		version = "";
		smartlistid = 0;
		smartlisturl = "";
		smartlisttype = 0;
		dufaultaction = "";
		icon = "";
		intentaction = "";
		issmartlist = 0;
		sendloc = 0;
		enabledAddContact = false;
		hasIcon = false;
	}

	// True if the current version is numerically higher than the old one
	public static boolean isHigher(String current, String old) {
		// A null current never counts as higher, while a null old is beaten by any non-null
		// current, even one that is not a number.
		if (current == null)
			return false;
		if (old == null)
			return true;
		// Both strings parse as doubles, so "2.1" beats "2.05"; equal values or an unparseable
		// string give false.
		try {
			double cur = Double.parseDouble(current);
			double last = Double.parseDouble(old);

			if (cur > last) {
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}

}
