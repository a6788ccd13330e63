/*
 * Holds a parsed table of tabs and named events, together with title, icon, id and caching
 * metadata, all filled through setters. The Vector setters copy elements into typed arrays. The
 * lookup methods then search those arrays by tab id or by event name.
 */
package com.prisatix.webcuts.magictable;

import java.util.Vector;

public class MagicTable {

	/**
	 * Event names matched exactly by getFirstLaunchEvent and getLaunchEvent.
	 */
	public final static String FIRST_LAUNCH = "firstLaunch";
	public final static String LAUNCH = "launch";

	private Tab[] tabs;
	private Event[] events;
	private String title;
	private String icon;
	private String id;
	private int version;
	private String etag;
	private long lastModifield;
	private long expires;
	private boolean hasServiceTab;
	private boolean registerMoov;

	public boolean isRegisterMoov() {
		return registerMoov;
	}

	public void setRegisterMoov(boolean registerMoov) {
		this.registerMoov = registerMoov;
	}

	public boolean hasServiceTab() {
		return hasServiceTab;
	}

	public void setServiceTab(boolean hasServiceTab) {
		this.hasServiceTab = hasServiceTab;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Tab[] getTabs() {
		return tabs;
	}

	public void setTabs(Tab[] tabs) {
		this.tabs = tabs;
	}

	/**
	 * Each element must be a Tab or the cast throws ClassCastException; an empty Vector gives an
	 * empty array, not null.
	 */
	public void setTabs(Vector v) {
		tabs = new Tab[v.size()];
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = ((Tab) v.elementAt(i));
		} // end for
	}

	public Event[] getEvents() {
		return events;
	}

	public void setEvents(Event[] events) {
		this.events = events;
	}

	public void setEvents(Vector v) {
		events = new Event[v.size()];
		for (int i = 0; i < events.length; i++) {
			events[i] = ((Event) v.elementAt(i));
		} // end for
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Compares ids ignoring case and returns the first matching Tab, or null if none match; tabs
	 * must be set before calling.
	 */
	public Object getChild(String id) {
		Object obj = null;
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].getId().equalsIgnoreCase(id)) {
				obj = tabs[i];
				break;
			}
		} // end for
		return obj;
	}// end getChild

	public void setEtag(String et) {
		etag = et;
	}// end setEtag

	public String getEtag() {
		return etag;
	}// end getEtag

	public void setExpires(long l) {
		expires = l;
	}// end setExpires

	public long getExpires() {
		return expires;
	}// end getExpires

	public void setIcon(String icon) {
		this.icon = icon;
	}// end setIcon

	public long getLastModifield() {
		return lastModifield;
	}

	public void setLastModifield(long lastModifield) {
		this.lastModifield = lastModifield;
	}

	/**
	 * Skips null events and events with no name, and returns the first whose name equals
	 * FIRST_LAUNCH, or null; events must be set first.
	 */
	public Event getFirstLaunchEvent(){
		Event e;
		for (int i=0;i<events.length;i++){
			e = events[i];
			if (e!=null && e.getName()!=null && e.getName().equals(FIRST_LAUNCH)){
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Same search as getFirstLaunchEvent, matching LAUNCH instead.
	 */
	public Event getLaunchEvent(){
		Event e;
		for (int i=0;i<events.length;i++){
			e = events[i];
			if (e!=null && e.getName()!=null && e.getName().equals(LAUNCH)){
				return e;
			}
		}
		return null;
	}
		
} // end MagicTable
