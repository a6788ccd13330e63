/*
 * Holds fixed app-wide values together with mutable static settings. A twelve-slot string array
 * stores key values set through setKeyvalue and read back with a fallback default. isDebug and
 * getServerUrl are derived from two of those slots, so the server URL can be overridden only in
 * debug mode. A static flag records whether a content provider was found, and helper methods turn
 * a drawable resource into a byte array.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.telephony.TelephonyManager;

import com.prisatix.webcuts.sql.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Constants 
{
	public static final String VERSION = "1.03";
	public static final int MAX_BROWSER_CACHE_SIZE = 200000;
	public static final String DATABASE_NAME = "magictable.db";
	public static final String BASE_URL = "/NMW_TRANS/";
	public static final String CLOSE_URL = "$NMW_TRANS$=close";
	//control to open photo upload dialogue
	public static final String UPLOAD_URL = "$NMW_TRANS$=photo";
	
	public static final boolean SHOULD_CACHE = false;
	
	public static final String MOOV_CMD = "MOOV_CMD=";
	
	public static String FACEBOOK_PHOTO_PATH = "/sdcard/moov/";

    public static String PKG_NAME;
    public static String APP_NAME;
    public static String MOOV_APP_NAME = "Moov";
    public static String MOOV_PROVIDER = "com.prisatix.DataProvider";						// change this to your app's data provider
    public static String FBOOKAPPNAME = "Facebook";
    public static String TAB_CONTENT;
    public static String SERVER_URL = "http://prisatix.com";
    public static boolean clearCacheOnExit = false;
    public static boolean HAS_CONTENT_PROVIDER = false;
    public static String APP_NAME_LINK;
    public static String CHECK_TABLE_UPDATE_URL;
    public static final String MAPS_URL = "http://maps.google.com";
    public final static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3 -Java";
    static final int kHomeMenu = 51;
    static final int kNotificationMenu = 52;
    public static final int kHelpMenu = 53;
    static final int kReloadMenu = 54;
    public static final int kSettingMenu = 55;
    static final int kImportContactsMenu = 56;
    static final int kImportOneContactMenu = 57;
    public static final int kRemoveTabMenu = 58;
    
    // Http related headers
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String STATUS = "status";
    public static final String ETAG = "etag";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    
    /**
     * Indexed by the DatabaseHelper key constants; a key outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException in both accessors.
     */
    public static String [] keyvalues = new String[12];
	/**
	 * A null or empty slot counts as unset and yields dft, so storing an empty string cannot
	 * override a default.
	 */
	public static String getKeyvalue(int key, String dft) 
	{
		if ( keyvalues[key] != null && keyvalues[key].length() > 0)
			return keyvalues[key];
		return dft;
	}
	
	public static void setKeyvalue(int key, String v)
	{
		keyvalues[key] = v;
	}
	
	public static String getServerUrl()
	{
		// Only in debug mode does a stored server URL replace SERVER_URL; with no stored value the
		// default is still used.
		if (isDebug())
    		return getKeyvalue(DatabaseHelper.SERVERURL_KEY, SERVER_URL);
    	else
    		return SERVER_URL;
	}
	
	public static boolean isDebug()
	{
		// Case-insensitive match on "true"; an unset slot falls back to "false", so debug is off
		// by default.
		return "true".equalsIgnoreCase(getKeyvalue(DatabaseHelper.LOG_KEY, "false"));
	}
	
	public static String getDeviceId(Context context)
	{
		// Returns null when the telephony service is unavailable; CacheManager then appends the
		// text "null" as the id.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			return tm.getDeviceId();
		}
		return null;
	}
	
    private Constants()
    {}
    
    public static Map<String, String> XML_CHECKED = new HashMap<String, String>();
    static
    {
    	XML_CHECKED.put("craigsphone", "/craigslist?full=t");
    	XML_CHECKED.put("dial zero", "/dialzeros?full=t");
    	XML_CHECKED.put("facebook", "/facebook?full=t");
    	XML_CHECKED.put("phoneflix", "/netflix?full=t");
    	XML_CHECKED.put("quickpedia", "/wikipedia?full=t");
    	XML_CHECKED.put("local", "/yelp?full=t");
    }
    
    static public boolean hasContentProvider()
    {
    	return HAS_CONTENT_PROVIDER;
    }
    
    static public void setContentProvider(String provider, Context ct)
    {
    	PackageManager pm = ct.getPackageManager();
    	// The flag is true only when the package manager resolves the given authority to an
    	// installed provider; the no-argument overload below sets it true without checking.
    	ProviderInfo provInfo = pm.resolveContentProvider(provider, 0);
    	HAS_CONTENT_PROVIDER = (provInfo != null);
    }
    
    static public void setContentProvider()
    {
    	HAS_CONTENT_PROVIDER = true;
    }
    
    public static byte[] getBytesFromImage(final Context context, final String iconname, final String packagename)
    {
    	int resourceId = 0;
         try
         {
        	 // Uses the lower-cased text before the first dot, so "Icon.PNG" looks up drawable
        	 // "icon" in the given package; an empty name makes nextToken throw, which is caught
        	 // and leaves the id at 0.
        	 final StringTokenizer token = new StringTokenizer(iconname.toLowerCase(), ".");
             final String name = token.nextToken();
             resourceId = context.getResources().getIdentifier(name, "drawable", packagename);
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }
         // An id of 0, from a failed lookup or a caught exception, makes the overload return null.
         return getBytesFromImage(context, resourceId);
    }
    
    public static byte[] getBytesFromImage(final Context context, int resourceid)
    {
    	byte[] bytes = null; 
    	if (resourceid != 0)
        {
       	 try
       	 {
    		 final InputStream is = context.getResources().openRawResource(resourceid);
    		 // Any read failure is printed and leaves bytes null.
    		 bytes = Constants.inputStreamToBytes(is);
       	 }
       	 catch (Exception e)
       	 {
       		 e.printStackTrace();
       	 }
        }
        return bytes;
    }
    
    public static byte[] inputStreamToBytes(final InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1, then closes both streams.
        while((len = in.read(buffer)) >= 0) 
        {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
        return out.toByteArray();
    }
}
