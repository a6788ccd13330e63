/*
 * Shows a long toast explaining HTTP error codes 400, 403 and 404; any other code shows nothing.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.widget.Toast;

public class NotificationUtil {
	
	public static void notify(Context context, int errorCode) {
		String toastText = "";
		
		if (errorCode == 400) {
			toastText = "The request could not be understood by the server due to malformed syntax.";
		} else if (errorCode == 403) {
			toastText = "The server understood the request, but is refusing to fulfill it.";
		} else if (errorCode == 404) {
			toastText = "The server has not found anything matching the Request-URI. ";
		}
		
		// Empty text means the code matched none of the three cases, so no toast appears.
		if (toastText.length() != 0) {
			Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
