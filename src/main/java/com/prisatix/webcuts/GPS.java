/*
 * Provides the device location through a lazily created singleton. startGPS registers a listener
 * on the best enabled provider, and the listener keeps the newest fix in _location.
 * getLastKnownLocation instead scans every provider for a fix less than a minute old.
 * getLastLocation tries that scan first and otherwise returns _location, optionally starting
 * updates briefly on a dedicated handler thread.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;

public class GPS {
	private static GPS _instance = null;

	LocationManager _locManager = null;
	
	Location _location;
	
	String _locationProvider;
	
	boolean _started = false;
	
	private GPS() {
		
	}
	
	public static GPS getInstance()
	{
		if (_instance == null)
			_instance = new GPS();
		return _instance;
	}
	
	public void startGPS(Context context)
	{
		Logger.log("startGPS", 1);
		_started = true;
		Criteria criteria = new Criteria();
		_locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (_locManager != null)
		{
			// With enabledOnly true this is null when no provider is on; no listener is then
			// registered, though _started is already true.
			String locString = _locManager.getBestProvider(criteria, true);
			if (locString != null)
			{
				// Requests updates with a 1000 ms minimum interval and a 100 m minimum distance.
				_locManager.requestLocationUpdates(locString, 1000, 100, _locationListener);
			}
		}
	}
	
	public void stopGPS()
	{
		Logger.log("stopGPS", 1);
		_started = false;
		if (_locManager != null)
		{
			_locManager.removeUpdates(_locationListener);
		}
	}
	
	public Location getLastKnownLocation(Context context)
	{
		Location retValue = null;
		if (_locManager == null)
			_locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = _locManager.getAllProviders();
		for (int i = 0; i < providers.size(); i++)
		{
			String provider = providers.get(i);
			retValue = _locManager.getLastKnownLocation(provider);
			long curTime = System.currentTimeMillis();
			// The first provider in list order with a fix under 60000 ms old wins; a fix 45 s old
			// is returned, while one 90 s old is dropped and the next provider tried.
			if (retValue != null && (curTime - retValue.getTime() < 60000))
			{
				break;
			}
			else
				retValue = null;
		}
		return retValue;
	}
	
	public Location getLastLocation(boolean keepupdated, final Context context)
	{
		Location rtvalue = getLastKnownLocation(context);
		if(rtvalue == null)
		{
			// Taken before startGPS sets _started, so updates are stopped again only when this
			// call started them.
			boolean needToStop = (keepupdated && !_started);
			Handler gpsHandler = null;
			if(keepupdated && !_started)
			{
				//need to start the GPS
				// Its Looper delivers the location updates registered from this thread.
				HandlerThread gpsThread = new HandlerThread("GPS");
				gpsThread.start();
				gpsHandler = new Handler(gpsThread.getLooper());
				gpsHandler.post(new Runnable()
		        {
		            public void run()
		            {
		            	startGPS(context);
		            }
		        });
		        try
		        {
		        	// Waits only 15 ms, so the value read below may still be null or an older fix
		        	// stored by the listener.
		        	Thread.sleep(15);
		        }
		        catch (InterruptedException ex)
		        {
		        }
			}
			if(needToStop)
			{
				// on the same thread, so the updates are removed after they were requested
				gpsHandler.post(new Runnable()
				{
					public void run()
					{
						stopGPS();
						// myLooper here is the GPS handler thread's looper, so quitting ends that
						// thread.
						Looper.myLooper().quit();
					}
				});
			}
			rtvalue = _location;
		}
		return rtvalue;
	}
	
	LocationListener _locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
        	_location = location;
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
	};
}
