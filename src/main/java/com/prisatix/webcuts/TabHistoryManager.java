/*
 * Holds a single shared last-in, first-out stack of history objects, plus a MagicTableActivity
 * reference that callers set and read.
 */
package com.prisatix.webcuts;

import java.util.Vector;

public class TabHistoryManager {
	
	/**
	 * Newest entry last; popHistory and getLastHistory both read the end and give null when empty.
	 */
	Vector _history = new Vector();	
	
	private static TabHistoryManager _instance;
	
	private TabHistoryManager() {
	}
	
	public static TabHistoryManager getInstance() {
		if (_instance == null) _instance = new TabHistoryManager();
		return _instance;
	}
	
	/**
	 * Adds an entry to the history
	 */
	public void addHistory(Object history) {
		_history.addElement(history);
	}
	
	public Object popHistory() {
		if (_history.size() < 1) return null;
		return _history.remove(_history.size() - 1);
	}
	
	public boolean removeElement(Object obj) {
		if (_history.size() < 1) return false;
		// Removes the first element equal to obj, which is not necessarily the newest.
		return _history.remove(obj);
	}
	
	public Object getLastHistory() {
		if (_history.size() == 0) return null;
		return _history.elementAt(_history.size()-1);
	} 

	MagicTableActivity mtactivity;
	public MagicTableActivity getMagicTableActivity() {
		return mtactivity;
	}
	
	public void setMagicTableActivity(MagicTableActivity ma) {
		mtactivity = ma;
	}
	
	
}
