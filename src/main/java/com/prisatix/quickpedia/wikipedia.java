/*
 * Launcher activity that fills the shared static Constants fields with this app's name, link,
 * update path and package, and sets cache clearing on exit, then hands control to the parent's
 * onCreate with the tab content.
 */
package com.prisatix.quickpedia;

import android.os.Bundle;

import com.prisatix.webcuts.Constants;
import com.prisatix.webcuts.MagicTableActivity;

public class wikipedia extends MagicTableActivity  {	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Constants.APP_NAME="Quickpedia";
        Constants.APP_NAME_LINK="wikipedia";        
        Constants.CHECK_TABLE_UPDATE_URL="/wikipedia?full=t";
        Constants.PKG_NAME="com.prisatix.quickpedia";
        Constants.clearCacheOnExit=true;

        // The assignments come first so they are already set when the parent's onCreate runs.
        super.onCreate(savedInstanceState,getTabsContent());
    }
}
