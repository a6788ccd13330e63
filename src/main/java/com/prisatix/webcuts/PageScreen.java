/*
 * Shows the pages under one node of the shared magic table tree, reached by walking a
 * ';'-separated id path taken from the launching intent. onCreate resolves that node and fills the
 * pages array. If no page has children it shows a plain ListView. Otherwise it shows an
 * ExpandableListView backed by the inner PageListAdapter, which reads the same array. A tap opens
 * a WebViewActivity at the server url plus the page's onClick path, or opens a new PageScreen with
 * the id path extended when the tapped child has its own children. When launched with the
 * "is_tab_activity" flag, onCreate adds a TabHistoryManager entry and onDestroy pops it.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisatix.webcuts.magictable.MagicTableManager;
import com.prisatix.webcuts.magictable.Page;
import com.prisatix.webcuts.magictable.Tab;

import java.util.StringTokenizer;

public class PageScreen extends Activity
{
	/**
	 * Intent extra key for the id path. The first token of the value is passed to the table's
	 * getChild and the result is cast to Tab.
	 */
	public static String PAGE_URL= "page_url";
	private String pageUrl;
	MagicTableManager mmanager;
	ListView listView;
	/**
	 * Children of the resolved node. After onCreate it is never null, because a missing list
	 * becomes an empty array. Group positions and flat row positions index into it directly.
	 */
	Page [] pages;
	ExpandableListView expandableListView;
	ExpandableListAdapter mAdapter;
	/**
	 * Read from the "is_tab_activity" extra; decides whether onCreate and onDestroy touch
	 * TabHistoryManager.
	 */
	boolean isTabActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.log("onCreate PageScreen",1);
		
		pageUrl = getIntent().getStringExtra(PAGE_URL);
		isTabActivity = getIntent().getBooleanExtra("is_tab_activity", false);
		
		if(isTabActivity)
			TabHistoryManager.getInstance().addHistory(this);
		mmanager = MagicTableManager.getInstance();
		// The page url is a ';'-separated path of ids, starting at a tab
		StringTokenizer st = new StringTokenizer(pageUrl,";");
		// An empty path has no first token, so nextToken throws here. A first id that resolves to
		// null skips the loop and leaves pages empty.
		Object current = (Tab) mmanager.getMagicTable().getChild(st.nextToken());
		// Each remaining token selects a child of the node reached so far; an id that no longer
		// resolves ends the walk with no pages.
		while(current != null && st.hasMoreTokens()){
			if(current instanceof Page){
				Page pg  = (Page)current;
				current= pg.getChild(st.nextToken());
			}
			else if (current instanceof Tab){
				Tab tb = (Tab)current;
				current = tb.getChild(st.nextToken());
			}
		}
		// A node that resolved to null, or one whose children are null, leaves pages null until
		// the check below.
		if(current instanceof Page){
			Page pg  = (Page)current;
			pages = pg.getChildren();
		}
		else if (current instanceof Tab){
			Tab tb = (Tab)current;
			pages = tb.getChildren();
		}
		if(pages == null)
			pages = new Page[0];
		// One page with children is enough to switch to the expandable layout. For example, three
		// pages where only the second has children give three groups, and the other two report 0
		// children.
		boolean hasAnyChild = false;
		for(int i=0;i<pages.length;i++)
			if(pages[i].getChildren()!=null)
				hasAnyChild=true;
		
		if(hasAnyChild){
			expandableListView = new ExpandableListView(this);
			mAdapter = new PageListAdapter();
			expandableListView.setAdapter(mAdapter);
			setContentView(expandableListView);
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
						int childPosition, long id) {
					
					Page pg = pages[groupPosition];
					// The opened screen's path is this path plus the group id, plus the child id
					// added below. For example, "t1;p2" with group p5 and child p9 becomes
					// "t1;p2;p5;p9".
					String pageUrlS = pageUrl + ";"+pg.getId();
					Page [] pgs = pg.getChildren();
					
					// This test matches PageListAdapter.getChild and getChildrenCount. A group
					// with a non-blank onClick has an extra first row, so child rows shift by one
					// and childPosition 3 maps to pgs[2].
					if(pages[groupPosition].getOnClick()!=null && !pages[groupPosition].getOnClick().trim().equals("")){
						// The first child is the group's own "All ..." entry
						if(childPosition==0){
							Intent intent = new Intent();
							intent.setClass(PageScreen.this, WebViewActivity.class);
							intent.putExtra(WebViewActivity.URL_STRING,Constants.getServerUrl()+ pages[groupPosition].getOnClick());
							intent.putExtra("is_tab_activity", true);
							startActivity(intent);
						}
						else{
							pageUrlS+=";"+pgs[childPosition-1].getId();
							// A child with its own children opens another PageScreen at the
							// extended path; a leaf opens its onClick path in the web view.
							if(pgs[childPosition-1].getChildren()!=null){
								Intent intent = new Intent();
								intent.setClass(PageScreen.this, PageScreen.class);
								intent.putExtra(PageScreen.PAGE_URL, pageUrlS);
								intent.putExtra("is_tab_activity", true);
								
								startActivity(intent);
							}
							else{
								Intent intent = new Intent();
								intent.setClass(PageScreen.this, WebViewActivity.class);
								intent.putExtra(WebViewActivity.URL_STRING,Constants.getServerUrl()+ pgs[childPosition-1].getOnClick());
								intent.putExtra("is_tab_activity", true);
								startActivity(intent);
							}
						}
					}
					else{
						pageUrlS+=";"+pgs[childPosition].getId();
						if(pgs[childPosition].getChildren()!=null){
							Intent intent = new Intent();
							intent.setClass(PageScreen.this, PageScreen.class);
							intent.putExtra(PageScreen.PAGE_URL, pageUrlS);
							intent.putExtra("is_tab_activity", true);								
							startActivity(intent);
						}
						else{
							Intent intent = new Intent();
							intent.setClass(PageScreen.this, WebViewActivity.class);
							intent.putExtra(WebViewActivity.URL_STRING,Constants.getServerUrl()+ pgs[childPosition].getOnClick());
							intent.putExtra("is_tab_activity", true);
							startActivity(intent);
						}
					}
					// Returning true reports the child click as handled.
					return true;
				}
			});
			
			expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
				
					// Only a group without children opens a page here. Returning false leaves the
					// list's own expand and collapse handling in place for groups with children.
					Page pg = pages[groupPosition];
					if(pg.getChildren()==null)
					{
						Intent intent = new Intent();
						intent.setClass(PageScreen.this, WebViewActivity.class);
						intent.putExtra(WebViewActivity.URL_STRING,Constants.getServerUrl()+ pg.getOnClick());
						intent.putExtra("is_tab_activity", true);
						startActivity(intent);
					}
					return false;
				}
			});
		}
		else{
			listView = new ListView(this);
			
			// ArrayAdapter shows each Page through its toString.
			listView.setAdapter
                    (new ArrayAdapter<Page>(this, android.R.layout.simple_list_item_1, pages));
			setContentView(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position indexes pages directly.
					String url = pages[position].getOnClick();
					
					Intent intent = new Intent();
					intent.setClass(PageScreen.this, WebViewActivity.class);
					intent.putExtra(WebViewActivity.URL_STRING,Constants.getServerUrl()+ url);
					intent.putExtra("is_tab_activity", true);
					startActivity(intent);
				}
			});
			
		}
		
	}
	
	/**
	 * Treats each page as a group and its child pages as that group's rows. When the group has a
	 * non-blank onClick, a synthetic "All <name>" row comes first. getChild, getChildrenCount and
	 * the child-click listener in onCreate must all apply the same one-row offset.
	 */
	public class PageListAdapter extends BaseExpandableListAdapter
	{

		public Object getChild(int groupPosition, int childPosition) {
			
			Page pg = null;
			// The synthetic entry is built fresh on every call. It carries the group's own
			// onClick, and its name is "All " plus the group name.
			if(pages[groupPosition].getOnClick()!=null && !pages[groupPosition].getOnClick().trim().equals("")){
				if(childPosition==0){
					pg=new Page();
					pg.setName("All "+pages[groupPosition].getName());
					pg.setOnClick(pages[groupPosition].getOnClick());
				}
				else{
					Page[] pgs = pages[groupPosition].getChildren();
					pg = pgs[childPosition-1];
				}
			}
			else{
				Page[] pgs = pages[groupPosition].getChildren();
				pg = pgs[childPosition];
			}
			return pg;
		}

		/**
		 * Child ids are positions within the group, so the same id appears in different groups.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A group without children reports 0 even when it has an onClick, so no "All" row appears.
		 * With 4 children and an onClick there are 5 rows.
		 */
		public int getChildrenCount(int groupPosition) {
			Page[] pgs = pages[groupPosition].getChildren();
			if(pgs == null)
				return 0;
			if(pages[groupPosition].getOnClick()!=null && !pages[groupPosition].getOnClick().trim().equals(""))
				return pgs.length+1;
			return pgs.length;
		}

		/**
		 * Creates a new row on every call: 64 pixels high, full width, text left-aligned with a
		 * 36-pixel indent. The view methods below do not reuse convertView.
		 */
		public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 64);

            TextView textView = new TextView(PageScreen.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            textView.setTextSize(20);
            textView.setTypeface(Typeface.MONOSPACE);
            return textView;
        }
		
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setText(getChild(groupPosition, childPosition).toString());
            // This later setTypeface call replaces the one made two lines above, so DEFAULT_BOLD
            // is what the child row shows.
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return textView;
		}

		public Object getGroup(int groupPosition) {
			return pages[groupPosition];
		}

		public int getGroupCount() {
			return pages.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			TextView textView = getGenericView();
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setText(getGroup(groupPosition).toString());
            return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
		
	}

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	        // Sets only a header title and adds no items.
	        menu.setHeaderTitle("Sample menu");
	    }

	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        // The cast expects menu info from an ExpandableListView. Group and child selections
	        // are consumed with true and no further action; any other type returns false.
	        ExpandableListView.ExpandableListContextMenuInfo info =
	            (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

	        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

	        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

	            return true;
	        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

		            return true;
	        } else {
	            return false;
	        }

	    }
	    
	    @Override
	    protected void onDestroy(){
	    	// Pops the history entry that onCreate added, before the framework teardown.
	    	if(isTabActivity)
	    		TabHistoryManager.getInstance().popHistory();
	    	super.onDestroy();
	    	Logger.log("onDestroy PageScreen",1);
	    }
}
