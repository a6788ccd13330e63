/*
 * Tests PhotoUploadActivity from picking an image to the server's reply. pickImage opens an upload
 * tab and answers the ACTION_GET_CONTENT request with a content URI whose 3000 bytes the shadow
 * content resolver serves. It then checks that the upload button appears. The tests send the image
 * to the test server, or to a stopped server to check the failure path.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoUploadTest extends AppTestCase {

	private PhotoUploadActivity pickImage() throws Exception {
		String xml = "<magictable version=\"1.0\" title=\"Social\" id=\"social\" icon=\"star_big_on.png\">"
				+ "<tab id=\"upload\" title=\"Upload\" icon=\"star_big_on.png\"><photo_upload href=\"/upload?app=social\" /></tab>"
				+ "<eventmap /></magictable>";
		SearchTab tabs = startTabs("Social", xml);
		PhotoUploadActivity upload = (PhotoUploadActivity) openTab(tabs, "upload");
		// Drains the intent started when the tab opened, so the next one read is the image picker.
		nextStarted();
		upload.findViewById(R.id.choosePhoto).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		Uri image = Uri.parse("content://media/external/images/media/7");
		// Each byte is i cast to byte, wrapping every 256; only the length matters to the reply
		// check.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		shadowOf(upload.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(upload.findViewById(R.id.uploadPhoto).isShown());
		return upload;
	}

	@Test
	public void uploadSendsTheImageAndShowsTheReply() throws Exception {
		PhotoUploadActivity upload = pickImage();
		upload.findViewById(R.id.uploadPhoto).performClick();
		// A progress dialog shows while the upload runs in the background.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent reply = nextStarted();
		assertEquals(WebViewActivity.class.getName(), reply.getComponent().getClassName());
		// IS_URL false means URL_STRING holds the server's reply as HTML rather than a URL.
		assertFalse(reply.getBooleanExtra(WebViewActivity.IS_URL, true));
		assertTrue(reply.getStringExtra(WebViewActivity.URL_STRING).contains("(3000 bytes), caption: aa"));
		// The request keeps the app parameter from the tab's href and adds an nmw_uid parameter.
		assertTrue(server.requests.toString().contains("/upload?app=social&nmw_uid="));
	}

	@Test
	public void failedUploadGivesTheButtonsBack() throws Exception {
		PhotoUploadActivity upload = pickImage();
		server.stop();
		Button send = (Button) upload.findViewById(R.id.uploadPhoto);
		send.performClick();
		// The button is disabled for the upload and enabled again when it fails, together with the
		// choose button, and the dialog is dismissed and a toast shown.
		assertFalse(send.isEnabled());
		waitFor(() -> send.isEnabled());
		assertTrue(upload.findViewById(R.id.choosePhoto).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Problem uploading the picture. Please try again", ShadowToast.getTextOfLatestToast());

		// it can be tried again; an image that can't be read gives the buttons back as well
		upload.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		// No stream is registered for image 8, so it cannot be read, and the button still comes
		// back enabled.
		send.performClick();
		assertFalse(send.isEnabled());
		waitFor(() -> send.isEnabled());
	}
}
