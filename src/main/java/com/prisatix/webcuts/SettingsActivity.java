/*
 * Lets the user edit the server URL. The field is filled from Constants.getServerUrl each time the
 * activity resumes, and whatever text it holds is written to the database under SERVERURL_KEY each
 * time it pauses.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;

public class SettingsActivity extends Activity {
	 EditText serverUrlText;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  Logger.log("Settings: onCreate", 1);

	  setContentView(R.layout.setting);

	  serverUrlText		= (EditText) findViewById(R.id.serverEntry);
	  
	  setTitle(Constants.APP_NAME);
	 }

	 @Override
	 protected void onResume() {

	  super.onResume();
	  Logger.log("Settings: onResume", 1);

	  // show the current server url
	  String serverUrl		= Constants.getServerUrl();

	  serverUrlText.setText(serverUrl);
	 }

	 @Override
	 protected void onPause() {
	  super.onPause();

	  Logger.log("Settings: onPause", 1);

	  // Saved on every pause, even when unchanged or empty.
	  String serverUrl		= serverUrlText.getText().toString();

	  DBUtil.db.insertKeyValue(DatabaseHelper.SERVERURL_KEY, serverUrl);
	 }

	}
