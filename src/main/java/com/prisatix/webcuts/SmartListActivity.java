/*
 * Shows a filterable list of name/value/url entries for one smart list, configured either from a
 * row of the apps table or from intent extras. At start the list comes from the manager's cache,
 * or else from a raw resource. After that, each edit of the search text starts a SmartListDownload
 * on its own thread. That thread refills the adapter from the cache or the server, applies the
 * filter, and hands the adapter to the ListView on the UI thread. Tapping an entry, pressing the
 * search button or pressing Enter puts a value into a "%@" template and opens a web view. Menus
 * copy entries into the Contacts provider and record the contact id in the smartlist table.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.util.DBHelperUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * As the TextWatcher, the activity starts a new search after every edit. It is registered as the
 * list's context menu listener only when adding contacts is enabled.
 */
public class SmartListActivity extends Activity implements TextWatcher, View.OnCreateContextMenuListener {

    /**
     * Keys for intent extras, read by initParameter when no ROW_ID is given; APP_NAME, TAB_CONTENT
     * and AUTO_CLICK are also written into the SearchTab intent.
     */
    public  static final String SMARTLIST_ID = "smartlistid";

    public static final String SMARTLIST_URL = "smartlisturl";

    public static final String SMARTLIST_TYPE = "smartlisttype";

    public static final String SMARTLIST_DEFAULT_ACTION = "smartlistdefaultaction";

    public static final String SMARTLIST_LOC_REQ = "smartlistlocreq";

    public static final String SMARTLIST_ADD_PARAMS = "smartlist_add_params";

    public static final String ENABLED_ADD_CONTACT = "enabled_add_contact";

    public  static final String APP_NAME="APP_NAME";

    public static final String TAB_CONTENT="TAB_CONTENT";

    public static final String AUTO_CLICK = "AUTO_CLICK";

    public static final String  HAS_ICON = "has_ICON";

    /**
     * A nonzero value under this key makes initParameter read every setting from that row of the
     * apps table instead of from extras.
     */
    public static final String ROW_ID = "_rowid";

    /**
     * When true, the activity uses the Light theme and getUrl appends _additionalParams to the
     * query.
     */
    public static final String CALLED_BY_JS = "called_by_js";

    private String appname;

    private String content;

    boolean isTabActivity;



    /**
     * Default 11 is also the extra's fallback; it names the raw resource tried on a cache miss,
     * e.g. smartlist_11.
     */
    int _smartListId = 11;

    /**
     * Compared with SmartList.CACHABLE_SMARTLIST, NON_CACHABLE_SMARTLIST and
     * NON_CACHABLE_NO_FILTER_SMARTLIST; the extras path falls back to 2.
     */
    int _smartListType;

    /**
     * Template whose "%@" is replaced by the encoded value of a tapped entry; when null the
     * encoded value itself is used.
     */
    private String _smartListURL;

    /**
     * Template for typed text from the search button and Enter key; being non-empty selects the
     * layout that has a search button.
     */
    String _smartListDefaultAction;

    /**
     * Appended verbatim after an '&' in getUrl, only when isCalledByJS is set.
     */
    String _additionalParams;

    EditText _searchText;

    ListView _listView;

    Button _searchButton;

    /**
     * Set by makeSmartList to 0 when the adapter is reset, or to the adapter size before
     * downloaded entries are added.
     */
    int _moreSelectedIndex;

    /**
     * Trimmed filter text, written on the UI thread by search and read by the worker thread in run
     * and getUrl.
     */
    String _searchString;

    /**
     * Replaced by a downloaded list only when that list's cache type is CACHABLE_SMARTLIST; run
     * uses it to refill the adapter.
     */
    private SmartList _smartList;

    SmartListFilteredListAdapter _smAdapter;

    SmartListManager _smartListManager;

    /**
     * Most recent search; each new search cancels it before replacing it, and onPause cancels and
     * clears it.
     */
    private SmartListDownload mlastdownload;

    /**
     * When true, getUrl and the search button append latitude, longitude and accuracy from the
     * last GPS fix, if there is one.
     */
    boolean isLocationRequired;

    boolean isCalledByJS;

    long _rowid;

    boolean enabledAddContact;

    boolean hasIcon;

    /**
     * Set together with selected_value by onCreateContextMenu, only for an entry with no linked
     * contact; read by onContextItemSelected.
     */
    private String selected_name;

    private String selected_value;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this one enables the
        // indeterminate spinner that searches show and hide.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Logger.log("SmartListActivity: onCreate",1);
        // Must run first because the theme, the layout and every flag below depend on the fields
        // it sets; setTheme also has to precede setContentView.
        initParameter();
        if (isCalledByJS) {
            setTheme(android.R.style.Theme_Light);
        }

        // Only the smartlist layout's search button is looked up; with smartlist1, _searchButton
        // stays null and the button and key listeners at the end are never installed.
        if (_smartListDefaultAction != null && _smartListDefaultAction.length() > 0) {
            setContentView(R.layout.smartlist);
            _searchButton = (Button) findViewById(R.id.searchButton);
        } else {
            setContentView(R.layout.smartlist1);
        }

        _searchText = (EditText) findViewById(R.id.userText);

        _smartListManager = SmartListManager.getInstance(this);


        // An empty adapter is created first so _smAdapter is non-null even when no list can be
        // found.
        _smAdapter = new SmartListFilteredListAdapter(hasIcon);
        _smartList = _smartListManager.getCachedSmartList(_smartListId, this);
        // On a cache miss the raw resource "smartlist_<id>" is tried; getIdentifier returns 0 when
        // it does not exist, and then _smartList stays as it was.
        if (_smartList == null || _smartList.getSize() == 0) {
            int id = getResources().getIdentifier("smartlist_" + _smartListId, "raw", "com.prisatix.webcuts");
            if (id != 0) {
                InputStream is = getResources().openRawResource(id);
                if (is != null) {
                    _smartList = _smartListManager.parseSmartList(is);
                    _smartList.setSmartListId(_smartListId);
                    // Lists of more than 100 entries are stored through the manager on a new
                    // thread, so the UI thread does not wait on them; smaller lists are stored
                    // inline.
                    if (_smartList.getSize() > 100) {
                        new Thread() {
                            @Override
                            public void run() {
                                _smartListManager.addSmartList(_smartList, SmartListActivity.this);
                            }
                        }.start();
                    } else {
                        _smartListManager.addSmartList(_smartList, this);
                    }
                }
            }
        }
        // The adapter is rebuilt around the loaded list so its entries are shown before any search
        // completes.
        if (_smartList != null) {
            _smAdapter = new SmartListFilteredListAdapter(_smartList, hasIcon);
        }
        // Only the extras path can set isTabActivity; the database path forces it to false.
        if(isTabActivity){
            TabHistoryManager.getInstance().addHistory(this);
        }
        // Registered after the adapter exists; every edit then calls afterTextChanged, which
        // starts a search.
        _searchText.addTextChangedListener(this);

        _listView = (ListView) findViewById(R.id.list);
        if(enabledAddContact){
        _listView.setOnCreateContextMenuListener(this);
        }
        // The row id is used as an index into the adapter's value, name and url lists. The static
        // MagicTableActivity.IS_SEARCH_BAR flag chooses between opening a web page directly and
        // going through SearchTab.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView av, View view, int position, long id) {
                Logger.log("SmartListActivity: onItemClick",1);

                if (MagicTableActivity.IS_SEARCH_BAR==false) {
                    String value = (String) _smAdapter.getV( (int) id);
                    String name = (String) _smAdapter.get((int) id);
                    String url = (String) _smAdapter.getU((int) id);


                // An entry without a value does nothing on tap.
                if (value != null) {
                    // For non-cachable lists, the tapped entry is added to the manager's stored
                    // list for this id.
                    if (_smartListType == SmartList.NON_CACHABLE_SMARTLIST) {
                        SmartListManager slm = SmartListManager.getInstance(SmartListActivity.this);
                        slm.addSmartListEntry(_smartListId, name, value, url);
                    }
                    // The value is encoded before it replaces the two characters "%@". For
                    // example, the template "/find?q=%@&x=1" and the value "abc" give
                    // "/find?q=abc&x=1".
                    value = Utilities.encode(value);

                    if (_smartListURL != null) {
                        int index = _smartListURL.indexOf("%@");
                         value = _smartListURL.substring(0, index) + value + _smartListURL.substring(index + 2);
                    }

                    Intent intent = new Intent();
                    // A result that does not begin with "http:" gets location parameters through
                    // addLocationToURL and is then prefixed with the server URL.
                    if (value.startsWith("http:") == false) {
                        value = Utilities.addLocationToURL(value, SmartListActivity.this,true);
                        value = Constants.getServerUrl() + value;
                    }
                        // The global Constants.APP_NAME, which the search button overwrites,
                        // decides whether the Facebook activity or WebViewActivity receives the
                        // URL.
                        if (Constants.APP_NAME.equalsIgnoreCase("facebook")) {
                            intent.setClass(SmartListActivity.this, Facebook.class);
                            intent.putExtra(Facebook.URL_STR, value);
                        } else {
                            intent.setClass(SmartListActivity.this, WebViewActivity.class);
                            intent.putExtra(WebViewActivity.URL_STRING, value);

                        }
                    intent.putExtra("is_tab_activity", true);
                    startActivity(intent);
                }
                } else {
                    // In search-bar mode, SearchTab is opened with this list's app name and
                    // content, plus AUTO_CLICK. The URL is built the same way as above and passed
                    // under WebViewActivity's key.
                    Intent intent = new Intent();
                    intent.setClass(SmartListActivity.this, SearchTab.class);
                    intent.putExtra(APP_NAME, appname);
                    intent.putExtra(TAB_CONTENT, content);
                    intent.putExtra(AUTO_CLICK, true);
                    String value = (String) _smAdapter.getV( (int) id);
                    String name = (String) _smAdapter.get((int) id);
                    String url = (String) _smAdapter.getU((int) id);


                    if (value != null) {
                        if (_smartListType == SmartList.NON_CACHABLE_SMARTLIST) {
                            SmartListManager slm = SmartListManager.getInstance(SmartListActivity.this);
                            slm.addSmartListEntry(_smartListId, name, value, url);
                        }
                        value = Utilities.encode(value);
                        if (_smartListURL != null) {
                            int index = _smartListURL.indexOf("%@");
                            value = _smartListURL.substring(0, index) + value + _smartListURL.substring(index + 2);
                        }
                        if (value.startsWith("http:") == false) {
                            value = Utilities.addLocationToURL(value, SmartListActivity.this,true);
                            value = Constants.getServerUrl()+value;
                        }
                        intent.putExtra(WebViewActivity.URL_STRING, value);
                        Logger.i("Smartlist", value);
                        intent.putExtra("is_tab_activity", true);
                        startActivity(intent);

                    }
                }
        }});

        // Installed only when a default action exists and the layout provided the button.
        if (_smartListDefaultAction != null && _smartListDefaultAction.length() > 0 && _searchButton != null) {
            _searchButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Logger.log("SmartListActivity: searchButton click",1);

                    // The typed text goes into the template unencoded and untrimmed, unlike a
                    // tapped entry's value.
                    String value = _searchText.getText().toString();
                    int index = _smartListDefaultAction.indexOf("%@");
                    value = _smartListDefaultAction.substring(0, index) + value + _smartListDefaultAction.substring(index + 2);

                    // With location required, GPS parameters are appended directly, only if a last
                    // location exists; otherwise addLocationToURL is applied instead.
                    if (isLocationRequired) {
                        GPS gps = GPS.getInstance();
                        Location loc = gps.getLastLocation(true, SmartListActivity.this);
                        if (loc != null) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("&nmw_lat=");
                            buffer.append(loc.getLatitude());
                            buffer.append("&nmw_lng=");
                            buffer.append(loc.getLongitude());
                            buffer.append("&nmw_hacc=");
                            buffer.append(loc.getAccuracy());
                            value += buffer.toString();
                        }

                    } else {
                        value = Utilities.addLocationToURL(value, SmartListActivity.this,true);
                    }

                    Intent intent = new Intent();
                    // Sets the global app name that the item-click handler checks for "facebook".
                    Constants.APP_NAME = appname;
                    intent.setClass(SmartListActivity.this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.URL_STRING, Constants.getServerUrl()+value);
                    intent.putExtra("is_tab_activity", true);
                    startActivity(intent);
                }
            });

            _searchText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down for Enter or D-pad centre is handled; other keys return false
                    // and keep their default behaviour.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            Logger.log("SmartListActivity: search enter keypress",1);

                            String tt = _searchText.getText().toString().trim();
                                // Empty or blank text returns false, so the key is not consumed
                                // and no page opens.
                                if(tt==null||tt.equals("")){
                                    return false;
                                }
                            String value = tt;
                            int index = _smartListDefaultAction.indexOf("%@");
                            value = _smartListDefaultAction.substring(0, index) + value + _smartListDefaultAction.substring(index + 2);
                            // Unlike the button, this path always uses addLocationToURL and never
                            // adds GPS parameters itself; returning true consumes the key.
                            value = Utilities.addLocationToURL(value, SmartListActivity.this,true);
                            Intent intent = new Intent();
                            intent.setClass(SmartListActivity.this, WebViewActivity.class);
                            intent.putExtra(WebViewActivity.URL_STRING, Constants.getServerUrl()+value);
                            intent.putExtra("is_tab_activity", true);
                             startActivity(intent);
                            return true;
                        }
                    }
                    return false;
                }
            });



        }


    }
    /**
     * Fills every configuration field either from the apps table, when ROW_ID is nonzero, or from
     * intent extras. It must run before onCreate chooses a theme or layout.
     */
    private void initParameter(){
        isCalledByJS = getIntent().getBooleanExtra(CALLED_BY_JS, false);
        _rowid = getIntent().getLongExtra(ROW_ID, 0);
        _additionalParams = getIntent().getStringExtra(SMARTLIST_ADD_PARAMS);
        if(_rowid!=0){
            // Columns are read by the fixed indexes in DBHelperUtil from the first row matching
            // the id.
            Cursor cursor = DBUtil.db.queryApps(null, "_id="+_rowid, null, null);
            cursor.moveToNext();
            _smartListId = cursor.getInt(DBHelperUtil.SMARTLISTID_COLUMN_INDEX);
            Logger.i("SmartListActivity initParameter", "_smartListId : "+_smartListId+"");
            _smartListURL = cursor.getString(DBHelperUtil.SMARTLISTURL_COLUMN_INDEX);
            _smartListType = cursor.getInt(DBHelperUtil.SMARTLISTTYPE_COLUMN_INDEX);
            _smartListDefaultAction = cursor.getString(DBHelperUtil.DUFAULTACTION_COLUMN_INDEX);

            appname = cursor.getString(DBHelperUtil.TITLE_COLUMN_INDEX);
            isTabActivity = false;

            int sendloc = cursor.getInt(DBHelperUtil.SENDLOC_COLUMN_INDEX);
            // Only a stored 1 turns location on; any other value leaves the flag at its default
            // false.
            if(sendloc==1){
                isLocationRequired = true;
            }
            content = cursor.getString(DBHelperUtil.CONTENT_COLUMN_INDEX);
            // Both flags are stored as text; only a case-insensitive "true" enables them, and null
            // gives false.
            enabledAddContact = "true".equalsIgnoreCase(cursor.getString(DBHelperUtil.ADD_CONTACT_COLUMN_INDEX));
            hasIcon = "true".equalsIgnoreCase(cursor.getString(DBHelperUtil.HAS_ICON_COLUMN_INDEX));
            Logger.i("SmartListActivity","appname : "+ appname);
            DBUtil.closeCursor(cursor);
          }else{
              // Fallbacks when extras are absent: id 11, type 2, and false for every boolean.
              _smartListDefaultAction = getIntent().getStringExtra(SMARTLIST_DEFAULT_ACTION);
              _smartListId = getIntent().getIntExtra(SMARTLIST_ID, 11);
              _smartListURL = getIntent().getStringExtra(SMARTLIST_URL);
              _smartListType = getIntent().getIntExtra(SMARTLIST_TYPE, 2);
              appname= getIntent().getStringExtra(APP_NAME);
              isTabActivity = getIntent().getBooleanExtra("is_tab_activity", false);
              isLocationRequired = getIntent().getBooleanExtra(SMARTLIST_LOC_REQ, false);
              content = getIntent().getStringExtra(TAB_CONTENT);
              enabledAddContact = getIntent().getBooleanExtra(ENABLED_ADD_CONTACT, false);
              hasIcon = getIntent().getBooleanExtra(HAS_ICON, false);
          }


    }

    /**
     * Restores the shared search text and reruns the search. setText notifies the watcher, which
     * already starts a search, and the explicit call then cancels that one and starts another.
     */
    protected void onResume() {
        super.onResume();
        Logger.log("SmartListActivity: onResume",1);
        _searchText.setText(MagicTableActivity.typeString);
        search(MagicTableActivity.typeString);
    }

    /**
     * Cancels the running search so it does not publish results after the pause. Clearing the
     * field keeps the next search from cancelling it again.
     */
    protected void onPause() {
        super.onPause();
        Logger.log("SmartListActivity: onPause",1);
        if (mlastdownload != null) {
            mlastdownload.stopDownload();
            mlastdownload = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Called even when the activity was never added to the tab history.
        TabHistoryManager.getInstance().removeElement(this);
        Logger.log("SmartListActivity: onDestroy",1);
        super.onDestroy();
    }
    /**
     * The menu is cleared and rebuilt on every display; the import item appears only when adding
     * contacts is enabled.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);

        if(enabledAddContact){
        menu.add(Menu.NONE, Constants.kImportContactsMenu, Menu.NONE, "Import all to contacts")
        .setIcon(R.drawable.ic_menu_refresh);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Constants.kImportContactsMenu:
            // Creates a ContactThread, whose run imports every adapter entry through
            // addAllToContact; the toast does not wait for any result.
            new ContactThread();
            Toast.makeText(this, "importing", Toast.LENGTH_LONG).show();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Walks the adapter's name and value lists in parallel by index, adding each pair with
     * addToContact.
     */
    public void addAllToContact(){
        ContentResolver resolver = getContentResolver();
        for(int i=0;i<_smAdapter.getSize();i++){
            String name = (String) _smAdapter.getStrings().get(i);
            String value = (String) _smAdapter.getValues().get(i);
            addToContact(resolver,name,value);

        }
    }

    public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Uses the entry stored by onCreateContextMenu; the toast is shown even when nothing was
    // stored.
    case Constants.kImportOneContactMenu:
        if(selected_name!=null&&selected_value!=null){
        ContentResolver resolver = getContentResolver();
        addToContact(resolver,selected_name,selected_value);
        }
        Toast.makeText(SmartListActivity.this, "Added to contact", Toast.LENGTH_SHORT).show();
        break;
    }
    return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one entry by looking up its smartlist row by list id and
     * name. A contactId of 0 offers only "add to contact". Otherwise, view and edit items are
     * added, plus call and SMS items when the contact has a primary phone. If no contact with that
     * name exists any more, contactId is reset to 0 so the next menu offers adding again.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // Menu info from anything but an adapter view yields a menu with no items.
            menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            return;
        }
        String name = (String) _smAdapter.get(menuInfo.position);
        Cursor cursor = null;
        Cursor contactCursor = null;
        menu.setHeaderTitle(name);
        try {
            cursor = DBUtil.db.querySmartlist(null, "id="+_smartListId+" and string=?", new String[] { name }, null);
            if(cursor!=null){
                if (cursor.moveToNext()) {
            long personId = cursor.getLong(cursor
                    .getColumnIndex("contactId"));
            if(personId==0){
                selected_name = name;
                selected_value = (String) _smAdapter.getV(menuInfo.position);
                menu.add(0, Constants.kImportOneContactMenu, 0, R.string.recentCalls_addToContact);
            }else{
            // The URI uses the stored id, while existence is checked by matching the contact's
            // name.
            Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
            contactCursor = getContentResolver().query(Contacts.People.CONTENT_URI, null, "name =?",
                    new String[] { String.valueOf(name) }, null);
            if(contactCursor!=null && contactCursor.moveToNext()){
                // Items 1 to 4 carry their own intents, which the framework starts on selection;
                // onContextItemSelected handles only the import id.
                menu.add(0, 1, 0, R.string.menu_viewContact).setIntent(
                        new Intent(Intent.ACTION_VIEW, personUri));
                menu.add(0, 4, 0, R.string.menu_editContact).setIntent(
                        new Intent(Intent.ACTION_EDIT, personUri));

                long primaryPhoneId = contactCursor.getLong(contactCursor
                        .getColumnIndex(Contacts.People.PRIMARY_PHONE_ID));
                if (primaryPhoneId > 0) {
                    CharSequence primaryPhoneLabel =
                            contactCursor.getString(contactCursor
                            .getColumnIndex(Contacts.People.LABEL));
                    int primaryPhoneType =
                            contactCursor.getInt(contactCursor
                            .getColumnIndex(Contacts.People.TYPE));
                    // Turns the phone type and custom label into the text shown in the call item.
                    primaryPhoneLabel =
                            Contacts.Phones.getDisplayLabel(this,
                            primaryPhoneType,
                            primaryPhoneLabel);
                    Intent callIntent = new Intent(Intent.ACTION_CALL,
                            ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, primaryPhoneId));
                    menu.add(0, 2, 0, String.format(
                            getString(R.string.menu_callNumber),
                        primaryPhoneLabel)).setIntent(callIntent);
                    menu.add(0, 3, 0, R.string.menu_sendSMS).setIntent(
                            new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "sms",
                                    contactCursor.getString(contactCursor
                                    .getColumnIndex(Contacts.People.Phones.NUMBER)), null)));
                }
            }
            else{
                ContentValues values = new ContentValues();
                values.put("contactId", 0);
                DBUtil.db.updateSmartlist(values, "id="+_smartListId+" and string=?", new String[] { name });
            }


            }
        }
        }
        } finally {
            // Both cursors are closed on every path, including the early exits.
            if(cursor!=null){
                cursor.close();
            }
            if(contactCursor!=null){
                contactCursor.close();
            }
        }
    }
    /**
     * Only afterTextChanged is used; this callback and onTextChanged are empty.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Stores the text in a static shared with MagicTableActivity, so onResume can restore it, then
     * starts a search.
     */
    public void afterTextChanged(Editable s) {
        MagicTableActivity.typeString = _searchText.getText().toString();
        search(MagicTableActivity.typeString);
    }

    /**
     * Only cancels the previous download by setting its flag; it does not wait for that download.
     * The trimmed text is stored before the new thread reads it.
     */
    public void search(String filter) {
        _searchString = filter.trim();
        if (mlastdownload != null) {
            mlastdownload.stopDownload();
        }
        mlastdownload = new SmartListDownload();
        mlastdownload.search(filter);
    }


    /**
     * One search, run once on its own thread. stopDownload sets a flag that is checked between
     * steps, so a cancelled search stops at its next check.
     */
    private class SmartListDownload implements Runnable {
        private Thread thread;

        /**
         * Volatile so a cancel set on the UI thread is seen by the worker thread.
         */
        private volatile boolean _cancelDownload = false;

        public void run() {
            // one search at a time works on the adapter; a search replaced while it waited does nothing
            synchronized (SmartListActivity.this) {
                if (_cancelDownload)
                    return;
                int i, l;
                // For a cachable list whose adapter count differs from _smartList, the adapter is
                // refilled in full. For example, an adapter of 20 and a list of 50 leave 50
                // entries; an empty adapter skips this step.
                if (_smartListType == SmartList.CACHABLE_SMARTLIST && _smartList != null && _smAdapter.getSize() > 0&&_smAdapter.getSize()!=_smartList.getSize()) {
                    _smAdapter.clear();
                    for ( i = 0, l = _smartList
                            .getSize(); i < l; i++) {
                        _smAdapter.addEntry(_smartList.getString(i), _smartList.getValue(i),_smartList.getUrl(i));
                    }
                    _smAdapter.setCacheType(_smartList.getCacheType());
                }

                // Data is fetched when the adapter is empty or the list is of either non-cachable
                // type.
                if (_smAdapter.getSize() == 0 || _smartListType == SmartList.NON_CACHABLE_SMARTLIST||_smartListType==SmartList.NON_CACHABLE_NO_FILTER_SMARTLIST) {
                    // For non-cachable lists that have entries, the cached entries are reloaded
                    // and shown filtered right away, before any network reply.
                    if (_smartList != null && _smAdapter.getSize() > 0&&_smartListType!=SmartList.NON_CACHABLE_NO_FILTER_SMARTLIST) {
                        _smAdapter.clear();
                        SmartList sm = _smartListManager.getCachedSmartList(_smartListId, SmartListActivity.this);
                        for ( i = 0, l = sm.getSize(); i < l; i++) {
                            _smAdapter.addEntry(sm.getString(i), sm.getValue(i),sm.getUrl(i));
                        }

                        _smAdapter.setFilter(_searchString, _smartListType);
                        notifyListChanged();
                    }

                    // An empty query on a non-cachable list shows only cached entries without
                    // using the network. A cachable list always downloads here, with an empty
                    // query.
                    if (_searchString.length() == 0 && _smartListType != SmartList.CACHABLE_SMARTLIST) {
                        makeSmartList(null);
                    } else {
                        download();
                    }
                }

                // A cancelled search leaves both the list and the spinner to the newer search.
                if (_cancelDownload == false) {
                    _smAdapter.setFilter(_searchString, _smartListType);
                    notifyListChanged();
                    toggleProgressBarVisibility(false);
                }
            }
        }

        /**
         * Fetches one page of entries and merges it through makeSmartList, checking the cancel
         * flag before each blocking step. Cookies are attached before the request and saved once
         * the response has arrived.
         */
        private void download() {
            InputStream is = null;
            try {
                URL url = new URL(getUrl());
                if (_cancelDownload == false) {
                    URLConnection conn = url.openConnection();
                    if (_cancelDownload == false) {
                        conn.setRequestProperty("User-Agent",
                                Constants.USER_AGENT);

                        CookieUtil.setCookiesToConnection(conn);
                        is = conn.getInputStream();

                        CookieUtil.saveCookieFromConnection(conn);

                        // A MOOV_CMD header starting with "GOTO" opens the remaining text in
                        // FBWebViewActivity, with the first "www" replaced by "m". The response
                        // body is then not parsed.
                        String  str=conn.getHeaderField("MOOV_CMD");
                        if(str!=null){
                            Logger.i("MOOV_CMD",str);
                            if(str.substring(0,4).compareTo("GOTO")==0){
                                str=str.substring(4);
                                str=str.replaceFirst("www", "m");
                                Log.i("smartlist", str);
                                Intent intent = new Intent();
                                intent.setClass(SmartListActivity.this, FBWebViewActivity.class);
                                intent.putExtra(FBWebViewActivity.URL_STR, str);
                                startActivity(intent);
                                return;
                            }
                        }
                        if (_cancelDownload == false) {
                            SmartList sm = _smartListManager.parseSmartList(is);
                            if (_cancelDownload == false && sm != null) {
                                sm.setSmartListId(_smartListId);
                                makeSmartList(sm);
                                if (_cancelDownload == false) {
                                    is.close();
                                    is = null;
                                }

                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // Read failures are only logged; run still applies the filter to whatever the
                // adapter holds.
                Logger.log(ex,3);
            }  finally {
                // Clears the thread reference and closes the stream if the success path did not.
                // The spinner is hidden only if this search is still current.
                thread = null;
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) {

                }

                if (_cancelDownload == false) {
                    toggleProgressBarVisibility(false);
                }

            }

        }

        /**
         * Shows the spinner on the calling thread and stops the adapter's current search before
         * starting this worker.
         */
        public void search(String filter) {
            setProgressBarIndeterminateVisibility(true);
            _smAdapter.stopSearch();
            thread = new Thread(this);
            thread.start();

        }

        public void stopDownload() {
            _cancelDownload = true;
        }

    }

    /**
     * Gets the adapter on the calling thread, then sets it on the UI thread and scrolls to the
     * first row.
     */
    private void notifyListChanged() {
        final BaseAdapter adapter = _smAdapter.getAdapter(this);
        runOnUiThread(new Runnable() {
            public void run() {
                _listView.setAdapter(adapter);
                _listView.setSelection(0);
            }
        });
    }

    /**
     * Lets worker threads change the spinner, which has to be done on the UI thread.
     */
    private void toggleProgressBarVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(visible);
            }
        });
    }

    /**
     * Builds the items.xml query. Cachable lists send an empty query so the whole list is fetched;
     * k=q and l=20 are fixed. For example, a non-cachable list 11 with the search "pizza" starts
     * "query=pizza&smid=11&k=q&l=20&". The whole string, including the search text, is then passed
     * through Utilities.encode.
     */
    private String getUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.getServerUrl()+"/smartlist_item/items.xml?");

        if (_smartListType != SmartList.CACHABLE_SMARTLIST) {
            buffer.append("query=");
            buffer.append(_searchString);
            buffer.append('&');
        } else {
            buffer.append("query=&");
        }
        buffer.append("smid=");
        buffer.append(_smartListId);
        buffer.append('&');
        buffer.append("k=q&");
        buffer.append("l=20&");
        if (isLocationRequired) {
            GPS gps = GPS.getInstance();
            Location loc = gps.getLastLocation(true, SmartListActivity.this);
            if (loc != null) {
                buffer.append("&nmw_lat=");
                buffer.append(loc.getLatitude());
                buffer.append("&nmw_lng=");
                buffer.append(loc.getLongitude());
                buffer.append("&nmw_hacc=");
                buffer.append(loc.getAccuracy());
            }
        }
        if (isCalledByJS) {
            buffer.append('&');
            buffer.append(this._additionalParams);
        }
        buffer.append("&nmw_uid=" + Constants.getDeviceId(this));
        buffer.append("&nmw_ver=" + Constants.VERSION);
        String url=buffer.toString();
        url=Utilities.encode(url);
        return url;
    }

    /**
     * Merges a downloaded list into the adapter; null means reset to the cached entries only. A
     * null or non-cachable download resets the adapter and sets _moreSelectedIndex to 0. A
     * cachable download keeps the current entries, and the index records their count: with 5
     * entries present it becomes 5 before the new ones are added.
     */
    private void makeSmartList(SmartList sm) {
        if (sm == null||sm.getCacheType() == SmartList.NON_CACHABLE_SMARTLIST) {
            _smAdapter.clear();
            _moreSelectedIndex = 0;
            SmartList smt = _smartListManager.getCachedSmartList(_smartListId, SmartListActivity.this);
            if(smt!=null){
            int l= smt.getSize();
            for (int i = 0; i < l; i++) {
                String str = smt.getString(i);
                    _smAdapter.addEntry(str, smt.getValue(i),smt.getUrl(i));
            }
            }

        } else {
            _moreSelectedIndex =_smAdapter.getSize();

        }
        // Only a cachable download replaces _smartList, which later searches use to refill the
        // adapter.
        if (sm != null&&sm.getCacheType() == SmartList.CACHABLE_SMARTLIST) {
            _smartList = sm;
        }
        if (sm != null) {
            for (int i = 0, l = sm.getSize(); i < l; i++) {
                _smAdapter.addNonCachableEntry(sm.getString(i), sm.getValue(i),sm.getUrl(i));
                _smAdapter.setCacheType(sm.getCacheType());
            }

            // Cachable downloads are stored through the manager so the next cache lookup returns
            // them.
            if (sm.getCacheType() == SmartList.CACHABLE_SMARTLIST) {
                _smartListManager.addSmartList(sm,SmartListActivity.this);
            }
        }
    }

    /**
     * Finds a contact with exactly this name or creates one in the My Contacts group. The person
     * id is saved into the smartlist row's contactId, which onCreateContextMenu reads. Then a
     * photo named after the value is attached if the file exists.
     */
    private void addToContact(ContentResolver resolver,String name,String value) {
        Cursor cursor = null;
        try {
        cursor = resolver.query(Contacts.People.CONTENT_URI, null, "name =?",
                new String[] { String.valueOf(name) }, null);
        Uri entry = null;
        if(cursor!=null && cursor.moveToNext()){
            int personId = cursor.getInt(cursor
                    .getColumnIndex(Contacts.People._ID));
            entry=Uri.parse("content://contacts/people/" +personId);
        }else{
            ContentValues values = new ContentValues();
            values.put(Contacts.People.NAME,name);
            entry = Contacts.People.createPersonInMyContactsGroup(resolver,
                            values);

        }
        if (entry != null) {
                ContentValues values = new ContentValues();
                // Stores only the numeric id, for example "42" from the people URI for person 42.
                values.put("contactId", entry.toString().replace("content://contacts/people/",""));
                DBUtil.db.updateSmartlist(values, "id="+_smartListId+" and string=?", new String[] { name });
                }
        // Photo errors are printed and ignored, so a bad image does not undo the contact link.
        try {
            String image_name = Constants.FACEBOOK_PHOTO_PATH+value+".jpg";
            File imageFile = new File(image_name);
            if(imageFile.exists()){
            InputStream is = new FileInputStream(imageFile);
            byte[] b = Constants.inputStreamToBytes(is);
                Contacts.People.setPhotoData(resolver,entry,b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        } finally{
            if(cursor!=null){
                cursor.close();
            }
        }

    }

    /**
     * Its run imports every adapter entry into contacts through addAllToContact.
     */
    public class ContactThread extends ThreadRun{

        public void run() {
            addAllToContact();
         }
    }
}
