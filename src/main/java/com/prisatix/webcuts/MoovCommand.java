/*
 * Splits a command URL into a command name and the rest of the URL, its target, then runs that
 * command against an activity. The map command fetches points on a worker thread and opens the map
 * screen on the UI thread, the browser command opens the target in an outside viewer, and the
 * reset-tab command removes the cache files and restarts the tab activity. parseCommand assumes
 * the marker is present, so callers check isMoovCommand first.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prisatix.webcuts.parser.ParseTabsXmlUtil;

/**
 * A command URL: MOOV_CMD=name picks the command, and the URL without that parameter is its
 * target.
 */
public class MoovCommand {
	String name;
	String target;

	public static boolean isMoovCommand(String url) {
		return url != null && url.indexOf(Constants.MOOV_CMD) >= 0;
	}

	public static MoovCommand parseCommand(String url) {
		MoovCommand mc = new MoovCommand();
		int start = url.indexOf(Constants.MOOV_CMD);
		int nameStart = start + Constants.MOOV_CMD.length();
		int end = url.indexOf('&', nameStart);
		// For "h?a=1&" + marker + "map&b=2", the name is "map" and the target "h?a=1&b=2": the &
		// after the name is dropped and the one before it kept.
		mc.name = end < 0 ? url.substring(nameStart) : url.substring(nameStart, end);
		String before = url.substring(0, start);
		// When the command comes last, the ? or & that introduced it is trimmed, so "h?" + marker
		// + "map" gives the target "h".
		if (end < 0 && (before.endsWith("?") || before.endsWith("&")))
			before = before.substring(0, before.length() - 1);
		mc.target = end < 0 ? before : before + url.substring(end + 1);
		return mc;
	}

	public void runCommand(final Activity activity) {
		if (ParseTabsXmlUtil.MAP.equals(name)) {
			new Thread() {
				public void run() {
					final MapPoint[] points = MoovMapActivity.getMapPoints(activity, target);
					// Without points the map screen is not opened.
					if (points == null || points.length == 0)
						return;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(activity, MoovMapActivity.class);
							intent.putExtra(MoovMapActivity.MAP_POINTS, points);
							activity.startActivity(intent);
						}
					});
				}
			}.start();
		} else if (ParseTabsXmlUtil.BROWSER.equals(name)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
		} else if (ParseTabsXmlUtil.MOOV_CMD_RESET_TAB.equals(name)) {
			MagicTableActivity.removeAllCacheFiles(activity);
			MagicTableActivity tabs = TabHistoryManager.getInstance().getMagicTableActivity();
			if (tabs != null) {
				Intent intent = tabs.getIntent();
				// The tab activity finishes and starts again with its own intent, so it is rebuilt
				// after the cache files are gone.
				tabs.finish();
				tabs.startActivity(intent);
			}
		}
	}
}
