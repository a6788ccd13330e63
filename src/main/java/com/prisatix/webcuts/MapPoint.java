/*
 * Data for one map marker that can travel inside an Intent as a Parcelable; writeToParcel and
 * CREATOR must use the same field order, latitude, then longitude, then html.
 */
package com.prisatix.webcuts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of the map command: where it is and the html shown when it is tapped.
 */
public class MapPoint implements Parcelable {

	private float latitude;
	private float longitude;
	private String html;

	public MapPoint() {
	}

	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * No file descriptors are written, so no content flags are set.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeString(html);
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them; changing one order without the
	 * other swaps the coordinates or misreads the html.
	 */
	public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {
		public MapPoint createFromParcel(Parcel in) {
			MapPoint mp = new MapPoint();
			mp.latitude = in.readFloat();
			mp.longitude = in.readFloat();
			mp.html = in.readString();
			return mp;
		}

		public MapPoint[] newArray(int size) {
			return new MapPoint[size];
		}
	};
}
