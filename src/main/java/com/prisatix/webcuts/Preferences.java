/*
 * Shows the settings screen from R.xml.preferences and registers this activity as change listener
 * on the cache, log and debug entries. Only a change to the debug checkbox has an effect here: the
 * new flag is stored both in Constants and in the database under DatabaseHelper.LOG_KEY.
 */
package com.prisatix.webcuts;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	public static final String CLEAR_CACHE_PREF = "dialog_preference_cache";
	public static final String SEND_LOG_PREF = "dialog_preference_log";
	public static final String IS_DEBUG_PREF = "is_debug_key";
	CheckBoxPreference isDebug;
	DialogPreference clearCache;
	DialogPreference sendLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		clearCache = ((DialogPreference)getPreferenceScreen().findPreference(CLEAR_CACHE_PREF));
		clearCache.setOnPreferenceChangeListener(this);
		sendLog = ((DialogPreference)getPreferenceScreen().findPreference(SEND_LOG_PREF));
		sendLog.setOnPreferenceChangeListener(this);
		isDebug = ((CheckBoxPreference)getPreferenceScreen().findPreference(IS_DEBUG_PREF));
		isDebug.setOnPreferenceChangeListener(this);
		// Starts the checkbox from the current value in Constants, not only from the stored
		// preference.
		isDebug.setChecked(Constants.isDebug());
	}

	public boolean onPreferenceChange(Preference pref, Object objValue) {
		if(IS_DEBUG_PREF.equals(pref.getKey())){
			// The checkbox still holds the old state here, so the new value is its negation
			Constants.setKeyvalue(DatabaseHelper.LOG_KEY,String.valueOf(!isDebug.isChecked()));
			DBUtil.db.insertKeyValue(DatabaseHelper.LOG_KEY,String.valueOf(!isDebug.isChecked()));
		}
		// Returning true for every key lets each preference keep its new value.
		return true;
	}

}
