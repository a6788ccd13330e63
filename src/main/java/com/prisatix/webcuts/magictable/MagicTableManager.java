/*
 * Keeps one shared MagicTable in a static field and hands it out through a lazily created
 * singleton. loadMagicTableFromFile parses XML into that field via HandlerFactory. WebViewActivity
 * reads both the table and the static _magicTableActivity.
 */
package com.prisatix.webcuts.magictable;

import android.content.Context;
import android.util.Xml;

import com.prisatix.webcuts.Logger;
import com.prisatix.webcuts.MagicTableActivity;
import com.prisatix.webcuts.parser.HandlerFactory;
import com.prisatix.webcuts.parser.ParseTabsXmlUtil;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * provides singleton pattern to return a loaded MagicTable object
 */
public class MagicTableManager {

	private static MagicTableManager instance;
	private static MagicTable magicTable;
	/**
	 * WebViewActivity reads this to switch tabs after a load error, and skips that step when it is
	 * null.
	 */
	public static MagicTableActivity _magicTableActivity;

	/**
	 * ParseTabsXmlUtil.clear() runs on every call, but parsing happens only when isfirst is true;
	 * otherwise the table from an earlier load is kept. A SAXException is only printed, and the
	 * method throws RuntimeException if no table exists afterwards.
	 */
	public void loadMagicTableFromFile(final Context context, String xml, boolean isfirst) {
		long start = System.currentTimeMillis();
		ParseTabsXmlUtil.clear();
		if(isfirst){
			HandlerFactory factory = new HandlerFactory();
			ContentHandler handler = factory.newContentHandler();		
			try {
				Xml.parse(xml, handler);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Takes the table from the factory's static field, which the handler fills while
			// parsing.
			magicTable = HandlerFactory.magicTable;		
		}
		long elapsed = System.currentTimeMillis() - start;
		Logger.i("MagicTableManager", "Read XML (preloaded): " + elapsed + "ms");
		if (magicTable == null) {
			throw new RuntimeException("load magic table failed");
		}
	}// end loadMagicTableFromFile

	public MagicTable getMagicTable() {
		return magicTable;
	}// end getMagicTable

	/**
	 * singleton pattern
	 */
	public static MagicTableManager getInstance() {
		if (instance == null) {
			instance = new MagicTableManager();
		}
		return instance;
	}// end getInstance

	
	public void checkForMagicTableUpdates(final Context context) {
		Thread checkUpdates = new Thread() {
			@Override
			public void run() {
				// no update check is performed
			}// end run
		};
		checkUpdates.start();
	}// end checkForMagicTableUpdates

} // end MagicTableManager
