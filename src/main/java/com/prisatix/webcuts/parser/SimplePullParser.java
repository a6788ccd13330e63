/*
 * Declares a pull-style XML reader: next() advances and returns one of the event-type constants
 * below, getType reports the current type, and the getters read the name, attributes or text of
 * the current event.
 */
package com.prisatix.webcuts.parser;

import java.io.IOException;

public interface SimplePullParser {
	public final static int	START_DOCUMENT	= 0;
	public final static int	END_DOCUMENT	= 1;
	public final static int	START_TAG		= 2;
	public final static int	END_TAG			= 3;
	public final static int	TEXT			= 4;
	public final static int	CDSECT			= 5;
	public final static int	ENTITY_REF		= 6;
	public final static int	LEGACY			= 999;
	
	public int  next() throws IOException;
	public int getType();
	
	public String getName();
	public int getAttributeCount();
	public String getAttributeName(int index);
	public String getAttributeValue(String name);
	public String getAttributeValue(int index);
	public String getText();
}
