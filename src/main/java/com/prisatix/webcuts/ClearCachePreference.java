package com.prisatix.webcuts;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * "Clear cache": removes the cached pages and files once the dialog is confirmed.
 */
public class ClearCachePreference extends DialogPreference {

	public ClearCachePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(null))
			MagicTableActivity.removeAllCacheFiles(getContext());
	}
}
