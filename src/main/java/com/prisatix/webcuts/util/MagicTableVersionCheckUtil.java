/*
 * Refreshes a locally cached copy of a remote XML document for the current app with a conditional
 * HTTP request built from the cached date and etag. It then either stores the new body or only
 * renews the cache row's metadata. upgradeMagicTable does the network and database work
 * synchronously, and upgradeXMLContent runs it on a new background thread. Both rely on the shared
 * DBUtil.db handle and on the lookup table and server URL in Constants.
 */
package com.prisatix.webcuts.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prisatix.webcuts.Constants;
import com.prisatix.webcuts.sql.DBUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MagicTableVersionCheckUtil {
    public MagicTableVersionCheckUtil() {
        
    }
    
    public static void upgradeMagicTable(Context context)
    {
        Cursor cursor = null;
        // Apps with no entry keyed by their lower-cased name in XML_CHECKED skip the whole update
        // silently.
        if(Constants.XML_CHECKED.containsKey(Constants.APP_NAME.toLowerCase()))
        {
            String localUrl = Constants.XML_CHECKED.get(Constants.APP_NAME.toLowerCase());
            // The full URL, server prefix included, is the cache key, so the same string is used
            // for the query, the insert and the update.
            String url = Constants.getServerUrl() + localUrl;
            try{
                URL contentUrl = new URL(url);                                      
                URLConnection urlConn = contentUrl.openConnection();
                String etag = null;
                cursor = DBUtil.db.queryCache(null, "url='" + url + "'", null, null);                                            
                
                // Conditional request based on the cached date and etag
                if(cursor != null && cursor.moveToFirst())
                {
                    // Column 2 is read as epoch milliseconds and formatted as an HTTP date, e.g. 0
                    // becomes "Thu, 01 Jan 1970 00:00:00 GMT"; Locale.US and GMT keep the names
                    // and offset valid whatever the device settings.
                    Date date = new Date(cursor.getLong(2));
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    urlConn.setRequestProperty("If-Modified-Since", dateFormatter.format(date));                                                               
                    etag = cursor.getString(4);
                    urlConn.setRequestProperty("If-None-Match", etag);
                }

                // Non-HTTP connections are skipped without any request being made.
                if (urlConn instanceof HttpURLConnection)
                {
                    ((HttpURLConnection)urlConn).connect();
                    int respCode = ((HttpURLConnection)urlConn).getResponseCode();
                    // A "status" header is also checked, so a response whose header starts with
                    // 200 or 304 is handled even if the numeric code differs.
                    String status = urlConn.getHeaderField("status"); 
                                                
                    if(respCode == HttpURLConnection.HTTP_OK || (status != null && status.startsWith("" + HttpURLConnection.HTTP_OK)))
                    {   
                        StringBuilder xml = HttpUtil.getStringBuilder(urlConn.getInputStream());   
                        // On 200 the whole body is read into memory and stored with the current
                        // time, the new etag and the expiry.
                        DBUtil.db.insertCache(url, System.currentTimeMillis(), urlConn.getHeaderField("etag"), urlConn.getExpiration(), xml.toString());                            
                    }
                    else if(respCode == HttpURLConnection.HTTP_NOT_MODIFIED || (status != null && status.startsWith("" + HttpURLConnection.HTTP_NOT_MODIFIED)))
                    {
                        // On 304 the cached body is kept and only access time, expiry and etag are
                        // refreshed; any other code changes nothing.
                        ContentValues values = new ContentValues();
                        values.put("lastAccessed", System.currentTimeMillis());
                        values.put("validUntil", urlConn.getExpiration());
                        values.put("etag", urlConn.getHeaderField("etag"));
                        DBUtil.db.updateCache(values, "url='" + url + "'", null);
                    }
                    
                }   
            }
            catch(Exception e)
            {
                // Any network or database failure is only printed, so the caller never sees it and
                // the method returns normally.
                e.printStackTrace(); 
            }
            finally{

                // Runs on every path, including after an exception, so the cursor is always
                // released.
                if(cursor != null)
                {
                    DBUtil.closeCursor(cursor);
                    cursor = null;
                }

            }
        }
    }
    
    
    /**
     * Returns at once; the caller gets no signal when the update finishes or fails.
     */
    public static void upgradeXMLContent(final Context context)
    {

        Thread thread = new Thread(){
            public void run()
            {
                upgradeMagicTable(context);
            }        
        };
        thread.start();
        

    }
    
    
}
