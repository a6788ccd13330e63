/*
 * Stand-in for the device's Google Maps add-on library, which no registry serves. It keeps what
 * MoovMapActivity gives it and draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public static void setState(Drawable drawable, int stateBitset) {
		drawable.setState(new int[] { stateBitset });
	}
}
