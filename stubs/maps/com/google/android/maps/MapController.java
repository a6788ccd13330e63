/*
 * Stand-in for the device's Google Maps add-on library, which no registry serves. It keeps what
 * MoovMapActivity gives it and draws no map tiles.
 */
package com.google.android.maps;

public class MapController {
	private int latitudeSpan;
	private int longitudeSpan;
	private GeoPoint center;

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		latitudeSpan = latSpanE6;
		longitudeSpan = lonSpanE6;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int getLatitudeSpan() {
		return latitudeSpan;
	}

	public int getLongitudeSpan() {
		return longitudeSpan;
	}

	public GeoPoint getCenter() {
		return center;
	}
}
