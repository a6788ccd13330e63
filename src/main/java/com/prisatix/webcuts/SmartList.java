/*
 * Keeps a list of entries as three parallel vectors, so strings, values and urls at the same index
 * form one entry. addEntry appends to all three together and bumps _size, skipping an exact
 * string-value duplicate. setStrings and setValues replace one vector without touching the others
 * or _size. Version, cache type, date and ids are plain stored attributes.
 */
package com.prisatix.webcuts;

import java.util.Vector;

public class SmartList {
	public static int CACHABLE_SMARTLIST 				=1;
	public static int NON_CACHABLE_SMARTLIST 			=0;
	public static int NON_CACHABLE_NO_FILTER_SMARTLIST 	=2;

	private String _version="1.0";
	private int    _cacheType;
	private int    _size;
	private long   _date;
	private int    _recordId;
	int            _smartListId;
   
	protected Vector _strings=new Vector();
	protected Vector _values=new Vector();
	protected Vector _urls=new Vector();

	public int getSmartListId() {
		return _smartListId;
	}
	public void setSmartListId(int _smartListId) {
		this._smartListId = _smartListId;
	}
	public void setDate(long date) {
		this._date = date;
	}
	public long getDate() {
		return _date;
	}
	public void setSize(int size) {
		this._size = size;
	}
	public int getSize() {
		return _size;
	}
	public void setVersion(String version) {
		this._version = version;
	}
	public String getVersion() {
		return _version;
	}
	
	public void setCacheType(int cacheType) {
		this._cacheType = cacheType;
	}
	public int getCacheType() {
		return _cacheType;
	}
	
	public void addEntry(String s, String v, String url) {

		// An entry is skipped only if an entry with the same s and v is already there.
		// Example: after ("a","1") and ("b","2"), adding ("a","2") adds a third entry.
		if (! contains(s, v) ){
			_strings.addElement(s) ;
			_values.addElement(v);
			if (url != null) {
				_urls.addElement(url);
			} else {
				// A null url is stored as "" so the three vectors keep the same length and stay
				// aligned.
				_urls.addElement("");
			}
		
			_size++;
		}
		
	}
	
	/**
	 * Whether one entry holds both s and v.
	 */
	public boolean contains(String s, String v) {
		// Visits each index where s occurs, using equals, so a null s matches null strings, and
		// checks the value at that same index.
		for (int i = _strings.indexOf(s); i >= 0; i = _strings.indexOf(s, i + 1)) {
			if (v == null ? _values.elementAt(i) == null : v.equals(_values.elementAt(i)))
				return true;
		}
		return false;
	}
	
	public String getString(int i) {
		return (String) _strings.elementAt(i);
	}
	
	public String getValue(int i) {
		return (String) _values.elementAt(i);
	}
	
	public String getUrl(int i) {
		// Unlike getString and getValue, an index past the end returns null instead of throwing.
		if (_urls == null || _urls.size() <= i) {
			return null;
		} else 
			return (String) _urls.elementAt(i);
	}
	
	public Vector getStrings() {
		return _strings;
	}
	public String[] getStringArray() {
		return (String[]) _strings.toArray(new String[_strings.size()]);
	}
	public void setStrings(Vector strings) {
		this._strings = strings;
	}
	
	public Vector getValues() {
		return _values;
	}
	
	public String[] getValueArray() {
		return (String[]) _values.toArray(new String[_values.size()]);
	}

	public Vector getUrls() {
		return _urls;
	}
	
	public void setValues(Vector values) {
		this._values = values;
	}
	public void clear() {
        // free up memory but still keep the Vector reference
        _strings.setSize(0);
        _values.setSize(0);
        if (_urls != null) 
        	_urls.setSize(0);
        
		// Resets the counter too; version, cache type, date and ids are left as they were.
		setSize(0);
    }

}
