/*
 * Lets the user pick an image through an ACTION_GET_CONTENT chooser and posts it as a multipart
 * form to the upload url from the intent, with device id and version parameters appended. The
 * upload button starts a background thread running uploadPictureNew. That method builds the whole
 * body in memory with getPostDataString, writes it and reads the response. It then waits for the
 * progress animation to reach 100 and replaces this activity with a WebViewActivity showing the
 * response text. uploadInProgress blocks a second upload until a failure handler clears it.
 */
package com.prisatix.webcuts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prisatix.webcuts.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoUploadActivity extends BasePhotoUploadActivity{

	public static final int DIALOG_UPLOAD = 1;
	
	/**
	 * Intent extra key for the upload url. onCreate appends parameters that begin with '&', so the
	 * value should already contain a query part.
	 */
	public static final String UPLOAD_URL = "uploadurl";
	String uploadFileName;
	String uploadUrl;
	/**
	 * Set on the UI thread when an upload starts and cleared only by the failure handlers; always
	 * read and written while holding the activity's lock.
	 */
	boolean uploadInProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("onCreate: PhotoUploadActivity", 1);
		setContentView(R.layout.photoupload);
		imageName =(TextView) findViewById(R.id.imageName);
		imageText =(TextView) findViewById(R.id.imageText);
		progressbar = (ProgressBar)findViewById(R.id.progress_horizontal);
		uploadButton = (Button) findViewById(R.id.uploadPhoto);
		chooseButton = (Button) findViewById(R.id.choosePhoto);
		uploadUrl = getIntent().getStringExtra(UPLOAD_URL)+"&nmw_uid="+Constants.getDeviceId(this)+"&nmw_ver="+Constants.VERSION;
		// Paired with popHistory in onDestroy.
		TabHistoryManager.getInstance().addHistory(this);
		
		chooseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the previous selection's name, text and upload button while the picker is
				// open; request code 1 marks the picker's result.
				imageName.setVisibility(View.INVISIBLE);
				imageText.setVisibility(View.INVISIBLE);
				uploadButton.setVisibility(View.INVISIBLE);
				System.gc();
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent,1);
			}
			
		});
		
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns early while an upload is running. The buttons are also disabled below.
				synchronized(PhotoUploadActivity.this){
					if(uploadInProgress)
						return;
				}
					
				Logger.log("uploadPhoto",1);
				showDialog(DIALOG_UPLOAD);
				uploadButton.setEnabled(false);
				chooseButton.setEnabled(false);
				synchronized(PhotoUploadActivity.this){
					uploadInProgress = true;
				}
				// Network work runs off the UI thread, which is why uploadPictureNew posts its UI
				// changes back through runOnUiThread.
				new Thread(){
					public void run(){
						uploadPictureNew();
					}
				}.start();
				progressbar.setVisibility(View.VISIBLE);
				uploadAnimation = new UploadAnimation(500000);
				// uploadPictureNew waits on _uploadLock until progressbar reaches 100 before it
				// finishes this screen.
				uploadAnimation.start();
			}
		});
		imageName.setVisibility(View.INVISIBLE);
		imageText.setVisibility(View.INVISIBLE);
		uploadButton.setVisibility(View.INVISIBLE);
		progressbar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onDestroy(){
    	TabHistoryManager.getInstance().popHistory();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread. Any Exception or OutOfMemoryError lands in a handler that
	 * re-enables the buttons, hides progress and clears uploadInProgress, so the user can retry.
	 */
	private void uploadPictureNew(){
		 String urlString =uploadUrl;
		 try
		 {
			 URL url = new URL(urlString);
			 HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		     connection.setRequestProperty("Accept", "text/html;application/x-javascript,text/vnd.wap.wml,application/xhtml+xml,application/xml");
		     connection.setRequestProperty("User-Agent", Constants.USER_AGENT);
		     CookieUtil.setCookiesToConnection(connection);
		     // The delimiter lines written in getPostDataString must equal "--" followed by this
		     // boundary, so both strings have to change together.
		     connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------129505976113226407821020392977");
	        // Allow Inputs & Outputs
		     connection.setRequestMethod("POST");
	         connection.setDoOutput(true);
	         connection.setDoInput(true);
	         DataOutputStream out;
	         // A null body means getPostDataString has already shown a toast; the IOException
	         // below then sends control to the shared failure handler.
	         String ocontent = getPostDataString();
	         if(ocontent!=null){
	        	 connection.connect();
		         out = new DataOutputStream(connection.getOutputStream());
		         out.writeBytes(ocontent);
		         out.close();
		         // Reads the whole response before any UI change.
		         StringBuilder sb = HttpUtil.getStringBuilder(connection.getInputStream());
		         if(_dialog!=null)
						_dialog.dismiss();
				 if(uploadAnimation!=null){
					 uploadAnimation.finishAnimation();
					 // Wait until the upload animation has finished
					 synchronized (_uploadLock) {
						// The loop rechecks progress after each wakeup, so a wakeup before 100
						// just waits again.
						while(progressbar.getProgress()<100)
							_uploadLock.wait();
					}
				 }
				 String content = sb.toString();
				 // Cookies are saved from the response before the connection is closed.
				 CookieUtil.saveCookieFromConnection(connection);
				 connection.disconnect();
				 Intent intent = new Intent();
				 // finish() comes before the new activity starts, so going back from the web view
				 // does not return to this screen.
				 finish();
				 intent.setClass(PhotoUploadActivity.this, WebViewActivity.class);
				 // Passes the response text itself rather than an address; IS_URL is set to false
				 // alongside it.
				 intent.putExtra(WebViewActivity.URL_STRING, content);
				 intent.putExtra(WebViewActivity.IS_URL, false);
				 startActivity(intent);
	         } else {
	        	 throw new IOException("the image could not be read: " + fileName);
	         }
		 } catch (Exception ex){
			 Logger.log(ex, 3);
			 ex.printStackTrace();
			 runOnUiThread(new Runnable() {
				 
				 public void run() {
					 uploadButton.setEnabled(true);
						chooseButton.setEnabled(true);
						progressbar.setVisibility(View.INVISIBLE);
						_dialog.dismiss();
						uploadAnimation.finishAnimation();
						synchronized(PhotoUploadActivity.this){
							uploadInProgress = false;
						}
					 Toast.makeText(PhotoUploadActivity.this, "Problem uploading the picture. Please try again", Toast.LENGTH_SHORT).show();
				 }
			 });
				
		 } catch (OutOfMemoryError ex){
			 Logger.log(ex, 3);
			 ex.printStackTrace();
			 runOnUiThread(new Runnable() {
				 
				 public void run() {
					 uploadButton.setEnabled(true);
						chooseButton.setEnabled(true);
						progressbar.setVisibility(View.INVISIBLE);
						_dialog.dismiss();
						uploadAnimation.finishAnimation();
						synchronized(PhotoUploadActivity.this){
							uploadInProgress = false;
						}
					 Toast.makeText(PhotoUploadActivity.this, "Problem uploading the picture. Please try again", Toast.LENGTH_SHORT).show();
				 }
			 });
				System.gc();
		 }
	}
	
	/**
	 * Builds the whole multipart body as one String. It contains a fixed caption field, then the
	 * image part named image_file[uploaded_data] with displayName as its file name and type
	 * image/jpeg, then a commit field. The body ends with the boundary followed by "--". Returns
	 * null after showing a toast when the uri can't be opened or reading fails.
	 */
	private String getPostDataString(){
		try {
		ContentResolver cR = getContentResolver();
		 // fileName is parsed as a uri and opened through the ContentResolver, not as a file path.
		 Uri uri = Uri.parse(fileName);
		StringBuffer str = new StringBuffer();
		str.append("-----------------------------129505976113226407821020392977");
		str.append("\r\n");
		str.append("Content-Disposition: form-data; name=\"caption\"");
		str.append("\r\n");
		str.append("\r\n");
		str.append("aa");
		str.append("\r\n");
		str.append("-----------------------------129505976113226407821020392977");
		str.append("\r\n");
		str.append("Content-Disposition: form-data; name=\"image_file[uploaded_data]\"; filename=\"" + displayName + "\"");
		str.append("\r\n");
		str.append("Content-Type: image/jpeg");
		str.append("\r\n");
		str.append("\r\n");
		
		 InputStream in=null;
		 try {
			in= cR.openInputStream(uri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			_dialog.dismiss();
			runOnUiThread(new Runnable() {
				 
				 public void run() {
					 
					 Toast.makeText(PhotoUploadActivity.this, "Problem uploading the picture. Please select the picture again", Toast.LENGTH_SHORT).show();
				 }
			 });
			return null;
		}
		BufferedInputStream bis = new BufferedInputStream(in);
		StringBuilder sb = new StringBuilder();
			int byteRead;
			
			// Each byte is kept as one char so writeBytes sends it back unchanged
			while ((byteRead = bis.read()) != -1) {
				sb.append((char)byteRead);
			}
			
			// The stream is closed only after a full read; an exception during the read goes to
			// the outer catch instead.
			in.close();
			String content = sb.toString();
			str.append(content);
			str.append("\r\n");
			str.append("-----------------------------129505976113226407821020392977");
			str.append("\r\n");
			str.append("Content-Disposition: form-data; name=\"commit\"");
			str.append("\r\n");
			str.append("\r\n");
			str.append("Upload");
			str.append("\r\n");
			str.append("-----------------------------129505976113226407821020392977--");
			str.append("\r\n");
			str.append("\r\n");
		
		return str.toString();
		}catch(Exception e){
			_dialog.dismiss();
			runOnUiThread(new Runnable() {
				 
				 public void run() {
					 Toast.makeText(PhotoUploadActivity.this, "Problem uploading the picture. Please select the picture again", Toast.LENGTH_SHORT).show();
				 }
			 });
			return null;
		}
		
	}
	
	
	
}
