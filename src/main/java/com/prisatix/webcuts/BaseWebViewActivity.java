/*
 * Base activity hosting one WebView with JavaScript and automatic image loading on, plus an
 * options menu and Back key that move through its history. The menu is rebuilt each time it is
 * prepared and offers Home only when the page history allows going back. onDestroy removes this
 * activity from the TabHistoryManager singleton before destroying the WebView.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.prisatix.quickpedia.R;

public class BaseWebViewActivity extends Activity  {
	WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.webview);
       
        webView=(WebView)findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        
        setTitle(Constants.APP_NAME);       
    }
    //callback when user touches the menu key
    public boolean onPrepareOptionsMenu(Menu menu){
    	// Clearing first stops items from piling up, since this runs each time the menu is
    	// prepared.
    	menu.clear();
    	super.onPrepareOptionsMenu(menu);
    	
        if(webView.canGoBack()){        	
             menu.add(0,Constants.kHomeMenu,0,"Home").setIcon(R.drawable.ic_menu_home);
        }
        menu.add(0,Constants.kReloadMenu,0,"Reload").setIcon(R.drawable.ic_menu_refresh);
     
        return true;
    }   
    //handle the menu item
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    		case Constants.kHomeMenu:
    			// Home goes back to the first page in one step; goBack is asynchronous, so no loop
    			// on canGoBack.
    			webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
    			break;    		
    		case Constants.kReloadMenu:
    			webView.reload();
    			break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    protected void onDestroy(){    	
    	TabHistoryManager.getInstance().removeElement(this);    	
    	webView.destroy();    	    	
    	super.onDestroy();
    	Logger.log("onResume", 1);    	
    }
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the page history first, and only when there is none left does the default
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
