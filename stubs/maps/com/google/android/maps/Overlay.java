/*
 * Stand-in for the device's Google Maps add-on library, which no registry serves. It keeps what
 * MoovMapActivity gives it and draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
