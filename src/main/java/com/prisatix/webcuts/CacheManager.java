package com.prisatix.webcuts;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.database.Cursor;
import android.widget.TabHost;

import com.prisatix.webcuts.magictable.Event;
import com.prisatix.webcuts.magictable.MagicTableManager;
import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.util.HttpUtil;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CacheManager 
{
	/**
	 * Fetches a page without reading or writing the cache table. The device id and app version are
	 * appended as query parameters. Returns null on any exception or on a 401.
	 */
	public static String getPageNoCache(String urlString, Context context)
	{
		String content = null;
		try
		{
			String nmwid = Constants.getDeviceId(context);
			// A '?' at index 0 counts as no query, so "?nmw_uid=" is appended after it.
			if(urlString.indexOf('?') > 0)
				urlString += "&nmw_uid=" + nmwid + "&nmw_ver=" + Constants.VERSION;
			else
				urlString += "?nmw_uid=" + nmwid + "&nmw_ver=" + Constants.VERSION;
			HttpURLConnection conn = HttpUtil.getConnection(urlString);
			conn.connect();
			String status = conn.getHeaderField("status");
			// The 401 check reads a response header named "status", not the HTTP response code.
			boolean authenticationFailed = (status != null && status.startsWith("401"));
			if(authenticationFailed)
			{
				TabHistoryManager thm = TabHistoryManager.getInstance();
				// Unwinds the tab history from the top. Plain activities are finished and popped.
				// A tab activity switches to the target tab of the "authenticationFailure" event.
				// The loop ends at a tab activity, or when the history returns null.
				while(true)
				{
					Object obj = thm.getLastHistory();
					if(obj instanceof TabActivity)
					{
						TabActivity tAct = (TabActivity)obj;
						MagicTableManager mtb = MagicTableManager.getInstance();
						Event[] events = mtb.getMagicTable().getEvents();
						for(int i = 0; i < events.length; i++)
						{
							Event event = events[i];
							if(event.getName().equals("authenticationFailure"))
							{
								TabHost tHost = tAct.getTabHost();
								tHost.setCurrentTabByTag(event.getTarget());
								return null;
							}
						}
						break;
					}
					else if(obj instanceof Activity)
					{
						Activity act = (Activity)obj;
						act.finish();
						thm.popHistory();
					}
					if(obj == null)
						break;
				}
			}
			else
			{
				StringBuilder body = HttpUtil.getStringBuilder(conn.getInputStream());
				content = body.toString();
				//save cookie
				CookieUtil.saveCookieFromConnection(conn);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		return content;
	}
	
	/*
	 * Cache algorithm based on Last-Modified and Etag:
	 * Step 1: Check if we have cache, if we don't HTTP get and return;
	 *         if we do go to Step 2.
	 * Step 2: Check if the cache is expired,
	 *         if not, update access time and return the cached content;
	 *         if yes, go to Step3;
	 * Step 3: Send If-Modified-Since and If-None-Match header,
	 *         if the server answers 304, update Etag, expiration and access time and return the cached content;
	 *         if not, download content and store it with its Expiration and Etag.
	 */
	public static String getPage(String urlString, Context context)
	{
		String content = null;
		
		if(urlString == null || urlString.length() == 0)
			return content;
			
		Cursor cursor = null;
		try
		{
			DBUtil dbutil = DBUtil.db;
			// Single quotes are doubled so the URL can sit inside the SQL string literal.
			cursor = dbutil.queryCache(null, "url='" + urlString.replace("'", "''") + "'", 
					null, null);
			long lastmodified = 0;
			String etag = null;
			
			// Column indexes 2 to 5 follow the column order of the cache table.
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// column 2: last-modified time
				lastmodified = cursor.getLong(2);
				// column 3: expiration time
				long expires = cursor.getLong(3);
				// column 4: etag
				etag = cursor.getString(4);
				// column 5: page content
				content = cursor.getString(5);
				// still fresh: renew access time and return the cached page
				if(expires > System.currentTimeMillis())
				{
					dbutil.updateCache(System.currentTimeMillis(), null, 0, null, 
						"url='" + urlString.replace("'", "''") + "'", null);
					return content;
				}
			}
			
			try 
			{
				HttpURLConnection conn = HttpUtil.getConnection(urlString);
				
				// conditional request when a cached copy exists
				if(content != null && lastmodified != 0)
				{
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String lmdStr = sdf.format(
						new Date(lastmodified));
					conn.setRequestProperty( Constants.IF_MODIFIED_SINCE, lmdStr );
					
					if(etag != null)
					{
						conn.setRequestProperty( Constants.IF_NONE_MATCH, etag );
					}
				}
				
				conn.connect();
				
				String status = conn.getHeaderField(Constants.STATUS);
				boolean authenticationFailed = (status != null && status.startsWith("401"));
				// Same history unwinding as getPageNoCache. This path always returns null.
				if(authenticationFailed)
				{
					TabHistoryManager thm = TabHistoryManager.getInstance();
					while(true)
					{
						Object obj = thm.getLastHistory();
						if(obj instanceof TabActivity)
						{
							TabActivity tAct = (TabActivity)obj;
							MagicTableManager mtb = MagicTableManager.getInstance();
							Event[] events = mtb.getMagicTable().getEvents();
							for(int i = 0; i < events.length; i++)
							{
								Event event = events[i];
								if(event.getName().equals("authenticationFailure"))
								{
									TabHost tHost = tAct.getTabHost();
									tHost.setCurrentTabByTag(event.getTarget());
									return null;
								}
							}
							break;
						}
						else if(obj instanceof Activity)
						{
							Activity act = (Activity)obj;
							act.finish();
							thm.popHistory();
						}
						if(obj == null)
							break;
					}
					return null;
				}
						
				int rcode = conn.getResponseCode();
				// A 304 is recognised either from the response code or from the "status" header.
				if((rcode == HttpURLConnection.HTTP_NOT_MODIFIED) || 
					(status != null && status.trim().startsWith("304")))
				{
					long expires = conn.getExpiration();
					lastmodified = conn.getLastModified();
					etag = conn.getHeaderField(Constants.ETAG);
					// A 304 without cached content falls through to reading the body.
					if(content != null)
					{
						// we don't download again, just update the cache entry
						dbutil.updateCache(System.currentTimeMillis(), 
								etag, 
								expires, 
								content, 
								"url='" + urlString.replace("'", "''") + "'", null);
						return content;
					}
				}
						
				StringBuilder body = HttpUtil.getStringBuilder(conn.getInputStream());
				
				content = body.toString();
				long expires = conn.getExpiration();
				lastmodified = conn.getLastModified();
				etag = conn.getHeaderField(Constants.ETAG);
				// getExpiration() is 0 when no Expires header is sent. Such responses are returned
				// but not cached.
				if(expires > System.currentTimeMillis())
				{
					dbutil.insertCache(urlString, System.currentTimeMillis(), 
						etag, expires, content);
				}
				
				//save cookie
				CookieUtil.saveCookieFromConnection(conn);
			}
			catch (Exception e) 
			{
				Logger.i("CacheManager", e.getMessage());
				e.printStackTrace();
				return null;
			}
		}
		catch (Exception e) 
		{
			Logger.i("CacheManager", e.getMessage());
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs on every exit, including the early returns above.
			if(cursor != null)
				cursor.close();
		}
		
		return content;
	}
}
