/*
 * Keeps a filtered view over a smart list by storing, in _filteredEntries, the full-list positions
 * of entries whose string or url matches the filter words. setFilter rebuilds those positions, and
 * get, getV and getU map a filtered position back through them into _strings, _values and _urls,
 * so they show nothing until setFilter or addNonCachableEntry has filled it. update swaps in
 * another list's data and empties the positions. getAdapter turns the current filtered entries
 * into an Android list adapter. The position vector is guarded by locking on itself, and
 * stopSearch ends a running setFilter through a flag that the scan checks after each entry.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Vector;

public class SmartListFilteredListAdapter extends SmartList {

	// Positions in the full lists of the entries that pass the current filter
	private Vector _filteredEntries = new Vector();
	
	/**
	 * Filter text from the last setFilter call; get quotes it in the BlackBerry add prompt.
	 */
	String _currentFilter = null;
	
	/**
	 * Set by stopSearch, possibly from another thread; setFilter clears it on entry and checks it
	 * before the loop and after each entry.
	 */
	private boolean _stopSearch = false;
	
	/**
	 * Picks in getAdapter between the SmartListAdapter row layout with labels and values and a
	 * one-line ArrayAdapter of labels only.
	 */
	private boolean hasIcon = false; 

	public SmartListFilteredListAdapter(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
	
	/**
	 * Takes the other list's string, value and url vectors as its getters return them, plus its
	 * cache type, date, size and version; the filtered positions start empty.
	 */
	public SmartListFilteredListAdapter(SmartList t, boolean hasIcon) {
		super();
		this.setCacheType(t.getCacheType());
		this.setDate(t.getDate());
		this.setSize(t.getSize());
		this.setVersion(t.getVersion());
		this._strings = t.getStrings();
		this._values = t.getValues();
		this._urls = t.getUrls();
		this.hasIcon = hasIcon;

	}
	
	/**
	 * Splits filter on spaces and scans every entry from position 0, recording i when the string
	 * matches all words, or failing that the url does; with type NON_CACHABLE_NO_FILTER_SMARTLIST
	 * every position is recorded. Example: strings "new york" and "boston" with filter "yo" record
	 * only 0. A stopSearch call leaves the positions found so far.
	 */
	public void setFilter(String filter, int type) {
		_stopSearch = false;
		_currentFilter = filter;
		// filter must not be null, since getComponents reads its length.
		Vector filterComponents = Utilities.getComponents(filter);
		
		synchronized (_filteredEntries) {
			// Emptied first so positions from an earlier filter never mix with these.
			_filteredEntries.setSize(0);
		}
		
		// BlackBerry Only
		if (Utilities.isBlackberry && _currentFilter != null && !_currentFilter.trim().equals(""))
			_filteredEntries.addElement(new Integer(-99));
		
		// Read once, so entries appended during the scan are not visited.
		int totalSize = _strings.size();

		// stopSearch() may end the search before or between entries
		synchronized(this) {
			if (_stopSearch)
				return;
		}
		for (int i = 0; i < totalSize; i++) {
			String temp = (String) _strings.elementAt(i);
			boolean addThisEntry = Utilities.matches(temp, filterComponents);
			if (!addThisEntry) {
				// The url is tried only when the string failed, and only when a url vector exists
				// and this entry's url is not null.
				if(_urls != null) {
					
				String url = (String)_urls.elementAt(i);
				if (url != null)
					addThisEntry = Utilities.matches(url, filterComponents);
				}
			}
			if(addThisEntry || type == SmartList.NON_CACHABLE_NO_FILTER_SMARTLIST){
				synchronized (_filteredEntries) {
					_filteredEntries.addElement(new Integer(i));
				}
			}

			synchronized(this) {
				if (_stopSearch)
					break;
				
			}

		}
		
	}
	
	public void stopSearch() {
		_stopSearch = true;
	}
	
	public String getCurrentFilter() {
		return _currentFilter;
	}
	
	/**
	 * Skips the entry when an entry with the same name and value is already there.
	 */
	public void addNonCachableEntry(String name, String value, String url) {
		if( !this.contains(name, value) )
		{
			// The current size of _strings is the position an appended entry takes; it is recorded
			// before addEntry runs and without testing the filter, so the new entry shows under
			// any filter.
			this._filteredEntries.addElement(new Integer(this._strings.size()));
			this.addEntry(name, value, url);
		}
	}
	
	/**
	 * An index at or past the filtered size makes elementAt throw.
	 */
	public int getOriginalIndex(int index) {
		synchronized (_filteredEntries) {
			return ((Integer) _filteredEntries.elementAt(index)).intValue();
		}
	}
	
	public int getFilteredSize() {
		synchronized (_filteredEntries) {
			return _filteredEntries.size();
		}
	}
	
	/**
	 * Gives null for a negative or too-large filtered position or for a stored position outside
	 * _strings; on BlackBerry the marker position yields an "Add" prompt quoting the current
	 * filter.
	 */
	public Object get(int index) {
		if (index < 0) return null;
		
		Object returnValue = null;
		int indexOfElement;
		
		synchronized (_filteredEntries) {
		
			if (_filteredEntries.size() <= index && index != -99)
				return null;
			
			indexOfElement= ((Integer) _filteredEntries
					.elementAt(index)).intValue();
			
			if (Utilities.isBlackberry && indexOfElement == -99)
				returnValue = "Add : \"" + _currentFilter + "\"";
			else if (indexOfElement >= 0 && indexOfElement < _strings.size()) 
				returnValue = _strings.elementAt(indexOfElement);
		}
		
		return returnValue;
	}
	
	/**
	 * Same lookup as get, but the BlackBerry marker gives null and the value comes from _values.
	 */
	public Object getV(int index) {
		if (index < 0) return null;
		
		synchronized (_filteredEntries) {
			if (_filteredEntries.size() <= index && index != -99)
				return null;
			
			int indexOfElement = ((Integer) _filteredEntries
					.elementAt(index)).intValue();
			
			if (Utilities.isBlackberry && indexOfElement == -99)
				return null;
			
			if (indexOfElement >= 0 && indexOfElement < _values.size()) 
				return _values.elementAt(indexOfElement); 
		}
			
		return null;
	}
	
	/**
	 * Gives null when the list has no urls or the position is past the filtered size.
	 */
	public Object getU(int index) {
		if(_urls == null || _urls.size() == 0)
			return null;
		
		synchronized (_filteredEntries) {
			if (_filteredEntries.size() <= index && index != -99)
				return null;
			
			int indexOfElement = ((Integer) _filteredEntries
					.elementAt(index)).intValue();
			
			if (Utilities.isBlackberry && indexOfElement == -99)
				return null;
			return _urls.elementAt(indexOfElement); 
		}
	}
	
	/**
	 * Clears out old entries and updates to the new list
	 */ 
	public void update(int spinnerId, SmartList t) {
		this.setCacheType(t.getCacheType());
		this.setDate(t.getDate());
		this.setSize(t.getSize());
		this.setVersion(t.getVersion());
		// The filtered positions start empty until setFilter runs again.
		this._strings = t.getStrings();
		this._values  = t.getValues();
		this._urls    = t.getUrls();
		synchronized (_filteredEntries) {
			_filteredEntries.setSize(0);
		}
	}
	
	/**
	 * Copies the filtered labels, and values too in icon mode, into new collections under the
	 * lock, so a later setFilter does not alter an adapter already returned. get and getV lock the
	 * same vector again, which Java allows for the thread already holding it.
	 */
	public BaseAdapter getAdapter(Context context) {
		synchronized (_filteredEntries) {
			if(hasIcon) {
				int length = _filteredEntries.size(), i;
				Vector labelsVector = new Vector();
				Vector valuesVector = new Vector();
				for(i = 0; i < length; i++) {
					labelsVector.add((String)this.get(i));
					valuesVector.add((String)this.getV(i));
				}
				return new SmartListAdapter<String>(context,
						R.layout.smartlist_row, labelsVector, valuesVector);
			}
			else {
				String[] strings = new String[_filteredEntries.size()];
				for (int i = 0; i < strings.length; i++) {
					strings[i] = (String) this.get(i);
				}
				return new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, strings);
			}

		}
	}
}
