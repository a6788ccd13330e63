/*
 * Shows each row's label from the labels list and an icon from a photo file named after the value
 * at the same position. The two lists must be parallel, because values is indexed by the label's
 * position.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Smart list rows with the photo that SmartListManager downloaded for each row's value.
 */
public class SmartListAdapter<T> extends ArrayAdapter<T> {
	private List values;

	public SmartListAdapter(Context context, int resource, List<T> labels, List values) {
		super(context, resource, R.id.smart_text, labels);
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		ImageView icon = (ImageView) row.findViewById(R.id.favicon);
		// Example: value 42 reads FACEBOOK_PHOTO_PATH + "42.jpg".
		File photo = new File(Constants.FACEBOOK_PHOTO_PATH + values.get(position) + ".jpg");
		// A missing file, or one BitmapFactory cannot decode, falls back to the placeholder; the
		// else branch also resets the icon of a recycled row.
		Bitmap bitmap = photo.exists() ? BitmapFactory.decodeFile(photo.getPath()) : null;
		if (bitmap != null)
			icon.setImageBitmap(bitmap);
		else
			icon.setImageResource(R.drawable.no_photo);
		return row;
	}
}
