package com.prisatix.webcuts;

import android.content.Context;
import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Utilities {
	
	public static char[][] keysUnAlted;
	public static boolean isBlackberry = false;
    static final String safeURLCharacters = 
    	"=:&?@*-./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

	private static final char SPACE_SEPERATOR = ' ';

	
	private Utilities() {

	}
	
	/**
	 * Replaces only the first occurrence. Nothing changes when toFind is absent.
	 */
	public static void findAndReplace(StringBuffer buf, String toFind, String replacement) {
    	String bufString = buf.toString();
    	int loc = bufString.indexOf(toFind);
    	if (loc!= -1) {
    		buf.delete(loc, loc+toFind.length());
    		buf.insert(loc, replacement.toCharArray());
    	}
	}

	/**
	 * The count is written as a short and each element with writeUTF. Elements must be non-null
	 * Strings. readStringVector reads this layout back.
	 */
	public static void writeStringVector(Vector vector, DataOutputStream out) throws IOException {
		if(vector == null) 
			out.writeShort(0);
		else {		
			out.writeShort(vector.size());
			int size = vector.size();
			for (int i = 0; i < size; i++) {
				out.writeUTF((String) vector.elementAt(i));
			}
		}
	}

	public static Vector readStringVector(DataInputStream in) throws IOException {
		// readShort is signed, so a count above 32767 reads as negative and gives an empty vector.
		int size = in.readShort();
		Vector vector = new Vector();
		for (int i = 0; i < size; i++) {
			vector.addElement(in.readUTF());
		}
		return vector;
	}

	/**
	 * Splits on spaces. Runs of spaces give no empty pieces: "ab  cd" gives "ab" and "cd". An
	 * empty string gives an empty vector.
	 */
	public static Vector getComponents(String string) {
		Vector items = new Vector();
		int start = 0;
		for(int i = 0; i < string.length(); i++) {
			if(string.charAt(i) == SPACE_SEPERATOR || i == string.length() - 1) {
				if(start == i && i != 0 && string.charAt(i) == SPACE_SEPERATOR) {
					start = i + 1;
				}
				else {
					if(i == string.length() - 1)
						items.addElement(string.substring(start, i + 1));
					else
						items.addElement(string.substring(start, i));
					start = i + 1;
				}
			}
		}
		return items;
	}


	/**
	 * Prefix test, one character at a time. A filter longer than the item gives false, and an
	 * empty filter gives true. getCharsOnSameKey returns only the character itself, so the
	 * comparison is exact and case-sensitive; matches lowercases both sides before calling it.
	 */
	public static  boolean startsWith(String listItem, String filter) {

		if( filter.length() <= listItem.length()) {
			for (int i = 0; i < filter.length(); i++) {
				char fChar = filter.charAt(i);
				// stop if the list item is shorter
				if(listItem.length() <= i)
					break;
				char tChar = listItem.charAt(i);
				char[] sameFilterChars = getCharsOnSameKey(fChar);
				boolean match = false;
				for (int j = 0; j < sameFilterChars.length; j++) {
					if (sameFilterChars[j] == tChar)
						match = true;
				}
				if(!match)
					return false;
			}
			return true;
		}
		else {
			return false;
		}

	}

	private static char[] getCharsOnSameKey(char character) {
		return new char[]{character};
	}
	
 
	/**
	 * Every filter word must be a prefix of some word in temp. For example, "new york pizza"
	 * matches "yo pi" but not "ork". temp and the filter words are lowercased, so case does not
	 * matter. With no filter words, any non-blank temp matches.
	 */
	public static boolean matches(String temp, Vector filterComponents) {
		if(temp == null)
			return false;
		temp = temp.trim().toLowerCase();
		if(temp.equals("")) {
			return false;
		}
		
		for(int i = filterComponents.size() - 1 ; i >= 0; i--) {
			String currentComponent = (String) filterComponents.elementAt(i);
			if(currentComponent == null || currentComponent.equals("")) {
				continue;
			}
			
			boolean componentMatched = false;
			Vector tempComponents = getComponents(temp);
			for (int y = 0; y < tempComponents.size(); y++) {
				String tempComponent = (String) tempComponents.elementAt(y);
				if(tempComponent != null && !tempComponent.equals("")) {
					if(startsWith(tempComponent, currentComponent.trim().toLowerCase())) {
						componentMatched =  true;
					}
				}
			}
			if (!componentMatched) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The placeholder counts only when it is past index 0, and only its first occurrence is
	 * replaced. With latitude 1.5, longitude 2.5 and accuracy 10.0, "u?$NMW_LOC$q=1" becomes
	 * "u?nmw_lat=1.5&nmw_lng=2.5&nmw_hacc=10.0&q=1". Without a location it becomes
	 * "u?&nmw_noloc=t&q=1".
	 */
	public static  String addLocationToURL(String name, Context c, boolean wait) {
		String LOC_URL = null;
		String resultURL = name;
		// if URL is not encoded
		if (name.indexOf("$NMW_LOC$") > 0) {
			LOC_URL = "$NMW_LOC$";
		} 
		// if URL is properly encoded
		else if (name.indexOf("%24NMW_LOC%24") > 0 ) {
			LOC_URL = "%24NMW_LOC%24";
		}
		
		// doesn't have location
		if (LOC_URL == null) {
			resultURL = name;
	
		}
		// has location in url
		else if (name.indexOf(LOC_URL) > 0)
		{
			// add location to URL
			Location loc = GPS.getInstance().getLastLocation(wait, c);  
			// found a location
			if (loc != null) {
				int locLoc = name.indexOf(LOC_URL);
				String gotLocURL = name.substring(0, locLoc);
				String afterLoc = name.substring(locLoc + LOC_URL.length());
				StringBuffer url = new StringBuffer();
				url.append(gotLocURL);
				url.append("nmw_lat=");
				url.append(loc.getLatitude());
				url.append("&nmw_lng=");
				url.append(loc.getLongitude());
				url.append("&nmw_hacc=");
				url.append(loc.getAccuracy());
				url.append("&");
				url.append(afterLoc);
	
				resultURL = url.toString();	
			}
			// did not find a location, remove stuff
			else 
			{
				int locLoc = name.indexOf(LOC_URL);
				String gotLocURL = name.substring(0, locLoc); 
				String afterLoc = name.substring(locLoc + LOC_URL.length());
				StringBuffer url = new StringBuffer();
				url.append(gotLocURL);
				url.append("&nmw_noloc=t");
				url.append("&");
				url.append(afterLoc);
				resultURL = url.toString();	
				
			}
	
		}
		
		return resultURL;
	}
		
		
	// encode a string to put in a url
	public static final String encode(String input) {
	        StringBuffer result = new StringBuffer(input.length());
	 
	        for (int i = 0; i < input.length(); i++) {
	            char character = input.charAt(i);
	 
	            if (safeURLCharacters.indexOf(character) >= 0) {
	                result.append(character);
	            } else {
	                // Only the low 8 bits of the char are kept, so a char above 0xFF loses its
	                // high byte. A space gives "%20" and a tab gives "%09", with lowercase hex
	                // digits.
	                int c = character & 0xff;
	 
	                if (c < 16)     // Hex format needs to have 2 characters each
	                    result.append("%0");
	                else
	                    result.append("%");
	 
	                result.append(Integer.toHexString(c));
	            }
	        }
	 
	        return result.toString();
	}


	/**
	 * Reads one byte at a time, growing the buffer by 512 bytes. For example, 1000 bytes grow it
	 * from 512 to 1024 and return an array of exactly 1000. Returns null on any Throwable. The
	 * stream is left open.
	 */
	public static byte[] getByteArray(InputStream is) {
		try {
		byte[] responseData = new byte[512];
        int count = 0;
        int byteinput = 0;
        
        while (true) {
            byteinput = is.read();

            if (byteinput == -1)
                break;

            if (count >= responseData.length) { //dynamically increase the array size
                byte[] tmp = new byte[responseData.length + 512];
                System.arraycopy(responseData, 0, tmp, 0, responseData.length);
                responseData = tmp;
            }
            responseData[count] = (byte) byteinput;
            count++;
        }

        byte[] responseDataFinal = new byte[count];
        System.arraycopy(responseData, 0, responseDataFinal, 0, responseDataFinal.length);
        return responseDataFinal;
		}
		catch (Throwable cause) {
			cause.printStackTrace();
		}
		
		return null;
	}
}
