/*
 * Base activity for picking an image and showing an estimated upload progress bar.
 * onActivityResult takes the picked content URI, looks up its display name through MediaStore, and
 * reveals the name label, image text and upload button. Those view fields and progressbar are
 * never assigned in this class, so they must be set before a result arrives or the animation
 * starts. UploadAnimation is a thread that moves progressbar toward 100, stalls at 90 until
 * finishAnimation is called, then wakes threads waiting on _uploadLock.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BasePhotoUploadActivity extends Activity  {
	public static final int DIALOG_UPLOAD=1;
    
	Object _uploadLock=new Object();
	
	Dialog _dialog;
	
	UploadAnimation uploadAnimation;
	ProgressBar progressbar;
	String fileName;	
	TextView imageName;
	Button chooseButton,uploadButton;
	TextView imageText;
	String displayName;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Constants.APP_NAME);        
        
    }
    @Override
	protected void onResume() {
		super.onResume();
		System.gc();
		
	}
    
    /**
     * Only DIALOG_UPLOAD yields a dialog, which is kept in _dialog; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        switch (id) {
        case DIALOG_UPLOAD:
            dialog = new ProgressDialog(this);
            dialog.setMessage("Uploading picture ...");            
            dialog.setIndeterminate(true);            
            dialog.setCancelable(true);            
            _dialog=dialog;
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }	
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if(data!=null){		
			fileName=data.getDataString();
			if(fileName!=null){				
				Logger.log("photo selected:"+fileName, 1);
				Uri ur = Uri.parse(fileName) ; 
				
				// Only the DISPLAY_NAME column is fetched; if the cursor is null or empty, the
				// label keeps its old text but the views below are still shown.
				Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), ur,  new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, MediaStore.Images.Media.DISPLAY_NAME);
				
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					
					displayName = cursor.getString(0);					
					imageName.setText(displayName);		
				
				}
				imageName.setVisibility(View.VISIBLE);
				imageText.setVisibility(View.VISIBLE);
				uploadButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
		
	class UploadAnimation extends Thread{
		/**
		 * Volatile so the loop sees the write made by finishAnimation from another thread.
		 */
		volatile boolean finish;
		/**
		 * Assumed throughput of 25600 bytes per second.
		 */
		int uploadRate=1024*25; //25kb/sec
		int fileSize=0;
		public UploadAnimation(int fileSize){
			this.fileSize=fileSize;
		}
		public void run()
		{
			// Integer division truncates first: a 100000-byte file gives 100000/25600=3, then
			// 3*2*1000=6000 ms, while any file under 25600 bytes gives 0, so every sleep is 0 ms.
			int uploadTime=fileSize/uploadRate*2*1000; //double the estimated upload time, in ms
			
			// The first step delay is one hundredth of the estimate, so 6000 ms gives 60 ms.
			int uploadRefresh=uploadTime/100;
			int uploadProgress=0;
			synchronized (this) {
				while (true) {
					try {
						// hold at 90% until the upload has finished
						if(uploadProgress!=90||finish){
							uploadProgress++;
						}
						
						progressbar.setProgress(uploadProgress);					
						
						if(uploadProgress==100){
							break;
						}else if(!finish){
							// Each step grows the delay by 1% and truncates to int, so a delay
							// under 100 ms never grows (60*1.01=60.6 gives 60), while 100 becomes
							// 101.
							uploadRefresh=(int)(1.01*uploadRefresh);
							Thread.sleep(uploadRefresh);
						}else{
							// Once finish is set, the bar runs from 90 to 100 in 30 ms steps.
							Thread.sleep(30);
						}
					}catch (InterruptedException e) {
						
					}
					
				}
				// Signals waiters only after the bar has reached 100.
				synchronized (_uploadLock) {
					_uploadLock.notifyAll();	
				}			
			}
		}
		public void finishAnimation()
		{
			this.finish=true;
		}
	}
}
