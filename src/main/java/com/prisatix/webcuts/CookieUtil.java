package com.prisatix.webcuts;

import android.webkit.CookieManager;

import com.prisatix.webcuts.sql.DBUtil;

import java.net.URL;
import java.net.URLConnection;

public class CookieUtil 
{
	static String FBOOKHOST = "facebook.com"; 
	
	/**
	 * Any host containing "facebook.com" is stored under that bare name, so all its subdomains
	 * share one cookie entry. Each Set-Cookie header goes to the cookie manager; when the content
	 * provider exists, the host's cookies are also copied to the database.
	 */
	public static void saveCookieFromConnection(URLConnection con)
	{
		//set-cookie
		URL urlObj = con.getURL();
		String host = urlObj.getHost();
		//TODO now, we just check "facebook.com", if we add more applications like Facebook,
		//TODO we have to change this.
		if(host.indexOf(FBOOKHOST) != -1)
			host = FBOOKHOST;
		CookieManager cookieManager = CookieManager.getInstance();
		boolean saved = false;
		for(int i = 0; con.getHeaderField(i) != null; i++)
		{
			if("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i)))
			{
				cookieManager.setCookie(host, con.getHeaderField(i));
				saved = true;
			}
		}
		
		if(saved && Constants.hasContentProvider())
		{
			DBUtil dbutil = DBUtil.db;
			dbutil.setCookie(host, cookieManager.getCookie(host));
		}
	}
	
	public static void setCookieOnClose()
	{
		if(Constants.hasContentProvider())
		{
			String cookieStr = CookieManager.getInstance().getCookie(Constants.getServerUrl());
			if (cookieStr != null)
				DBUtil.db.setCookie(Constants.getServerUrl(), cookieStr);
			
			// Facebook requires special handling
			if (Constants.APP_NAME == Constants.FBOOKAPPNAME)
			{
				cookieStr = CookieManager.getInstance().getCookie(FBOOKHOST);
				DBUtil.db.setCookie(FBOOKHOST, cookieStr);
			}
		}
	}

	public static void setCookieOnCreate()
	{
		if(Constants.hasContentProvider())
		{
			// DB operation should not be done in UI thread
			Thread setcookie = new Thread()
			{
				public void run()
				{
					String cookieStr = DBUtil.db.getCookie(Constants.getServerUrl());
					if (cookieStr != null)
						CookieManager.getInstance().setCookie(Constants.getServerUrl(), cookieStr);
					
					if (Constants.APP_NAME == Constants.FBOOKAPPNAME)
					{
						cookieStr = DBUtil.db.getCookie(FBOOKHOST);
						if (cookieStr != null)
							CookieManager.getInstance().setCookie(FBOOKHOST, cookieStr);
					}
				}
			};
			setcookie.start();
		}
	}

	/**
	 * The database is consulted only when the cookie manager has nothing for the host.
	 */
	public static void setCookiesToConnection(URLConnection con)
	{
		URL urlObj = con.getURL();
		String host = urlObj.getHost();
		//TODO now, we just check "facebook.com", if we add more applications like Facebook,
		//TODO we have to change this.
		if(host.indexOf(FBOOKHOST) != -1)
			host = FBOOKHOST;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = cookieManager.getCookie(host);
		if(cookieStr != null)
			con.setRequestProperty("cookie", cookieStr);
		else if (Constants.hasContentProvider()) 
		{
			cookieStr = DBUtil.db.getCookie(host);
			if(cookieStr != null)
				con.setRequestProperty("cookie", cookieStr);
		}
	}
}
