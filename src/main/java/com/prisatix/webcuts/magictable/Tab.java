/*
 * Holds the data for one tab: addresses for login, server, posting, settings, closing and script
 * injection, smart-list settings, an icon, flags for the kind of tab, and child pages. Nearly
 * every member is a plain getter or setter. Only setChildren(Vector) and getChild have logic: the
 * first turns a parsed list into an array, and the second searches that array by id.
 */
package com.prisatix.webcuts.magictable;

import java.util.Vector;

public class Tab {

	/**
	 * Address fields are stored exactly as given; no setter here checks or normalizes them.
	 */
	private String login_url;
	private String server_url;
	private String version;
	private String post_url;
	private String setting_url;
	private String close_url;
	private boolean enabledAddContact;
	private String js_inject_url;
	
	private String smartListURL;
	private String smartListActionUrl;
	/**
	 * Stored as a plain int with no range check; its meaning is decided by the code that reads it.
	 */
	private int smartListCacheType;
	private boolean smartListSendLoc;
	private int smartlistId;

	private String id;
	private String title;
	private String icon;
	/**
	 * Set separately from icon; nothing here derives it from whether icon is present.
	 */
	private boolean hasIcon;
	private Page[] children;
	private String webViewId;
	private String webViewUrl;
	/**
	 * The isWebView, isSmartList, isUpload and isSetting flags are independent fields, and nothing
	 * here keeps them exclusive.
	 */
	private boolean isWebView;
	private boolean isSmartList;
	private String settingid;
	private String settingname;
	private boolean autoReload;
	private String uploadUrl;
	private String type;
	private String caption_title;
	private boolean isUpload;
	private boolean isSetting;
	
	
	public boolean isHasIcon() {
		return hasIcon;
	}
	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
	public String getJs_inject_url() {
		return js_inject_url;
	}
	public void setJs_inject_url(String js_inject_url) {
		this.js_inject_url = js_inject_url;
	}
	public boolean isEnabledAddContact() {
		return enabledAddContact;
	}
	public void setEnabledAddContact(boolean enabledAddContact) {
		this.enabledAddContact = enabledAddContact;
	}
	public String getClose_url() {
		return close_url;
	}
	public void setClose_url(String close_url) {
		this.close_url = close_url;
	}
	public String getSetting_url() {
		return setting_url;
	}
	public void setSetting_url(String setting_url) {
		this.setting_url = setting_url;
	}
	public String getPost_url() {
		return post_url;
	}
	public void setPost_url(String post_url) {
		this.post_url = post_url;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getServer_url() {
		return server_url;
	}
	public void setServer_url(String server_url) {
		this.server_url = server_url;
	}
	public String getLogin_url() {
		return login_url;
	}
	public void setLogin_url(String login_url) {
		this.login_url = login_url;
	}
	public String getSettingid() {
		return settingid;
	}
	public void setSettingid(String settingid) {
		this.settingid = settingid;
	}
	public String getSettingname() {
		return settingname;
	}
	public void setSettingname(String settingname) {
		this.settingname = settingname;
	}
	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCaption_title() {
		return caption_title;
	}
	public void setCaption_title(String caption_title) {
		this.caption_title = caption_title;
	}
	public boolean isAutoReload() {
		return autoReload;
	}
	public void setAutoReload(boolean autoReload) {
		this.autoReload = autoReload;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public Page[] getChildren() {
		return children;
	}
	public void setChildren(Page[] children) {
		this.children = children;
	}
	/**
	 * An empty Vector stores null instead of an empty array, so callers of getChildren must handle
	 * null, as getChild does. Each element must be a Page or the cast throws ClassCastException.
	 */
	public void setChildren(Vector v){
		if (v.size()==0) this.children = null;
		else{
			children = new Page[v.size()];
			for (int i=0;i<children.length;i++){
				children[i] = (Page)v.elementAt(i);
			}//end for
		}
	}
	
	/**
	 * The loop condition checks children for null first, so a tab with no pages returns null
	 * instead of throwing. Matching is exact and case-sensitive, unlike MagicTable.getChild, which
	 * ignores case.
	 */
	public Object getChild(String id){
		Object obj = null;
		for (int i=0;children != null && i<children.length;i++){
			Page page = children[i];
			if (page.getId().equals(id)){
				obj = page;
				break;
			}
		}
		return obj;
	}//end getChild
	public String getWebViewId() {
		return webViewId;
	}
	public void setWebViewId(String webViewId) {
		this.webViewId = webViewId;
	}
	public String getWebViewUrl() {
		return webViewUrl;
	}
	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}
	public boolean isWebView(){
		return isWebView;
	}
	public boolean isUpload() {
		return isUpload;
	}
	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}
	public boolean isSetting() {
		return isSetting;
	}
	public void setSetting(boolean isSetting) {
		this.isSetting = isSetting;
	}
	/**
	 * Writes the same field that isWebView reads above, even though the two methods are not next
	 * to each other.
	 */
	public void setWebView(boolean isWebView){
		this.isWebView = isWebView;
	}
	
	
	public boolean isSmartList(){
		return isSmartList;
	}
	public void setSmartList(boolean isSmartList){
		this.isSmartList = isSmartList;
	}
	/**
	 * This int id is separate from the String id used by getChild.
	 */
	public int getSmartlistId() {
		return smartlistId;
	}
	public void setSmartlistId(int smartlistId) {
		this.smartlistId = smartlistId;
	}
	public int getSmartListCacheType() {
		return smartListCacheType;
	}
	public void setSmartListCacheType(int smartListCacheType) {
		this.smartListCacheType = smartListCacheType;
	}
	public String getSmartListURL() {
		return smartListURL;
	}
	public void setSmartListURL(String smartListURL) {
		this.smartListURL = smartListURL;
	}
	public void setSmartListActionUrl(String smartListActionUrl){
		this.smartListActionUrl = smartListActionUrl;
	}
	public String getSmartListActionUrl(){
		return smartListActionUrl;
	}
	public boolean isSmartListSendLoc() {
		return smartListSendLoc;
	}
	public void setSmartListSendLoc(boolean smartListSendLoc) {
		this.smartListSendLoc = smartListSendLoc;
	}	
}
