/*
 * Tree node with an id, name, click action and child pages; getChild finds a direct child by exact
 * id, and toString returns the name.
 */
package com.prisatix.webcuts.magictable;

import java.util.Vector;

public class Page {

	private String id;
	private String name;
	private String onClick;
	private Page[] children;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOnClick() {
		return onClick;
	}
	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}
	public Page[] getChildren() {
		return children;
	}
	public void setChildren(Page[] children) {
		this.children = children;
	}
	/**
	 * Unlike Tab, an empty Vector gives an empty array, so getChild then finds nothing but does
	 * not fail.
	 */
	public void setChildren(Vector v){
		children = new Page[v.size()];
		for (int i=0;i<children.length;i++){
			children[i] = (Page)v.elementAt(i);
		}//end for
	}
	
	/**
	 * Searches only direct children, matching case-sensitively, and returns the first match or
	 * null.
	 */
	public Object getChild(String id){
		Object obj = null;
		for (int i=0;i<children.length;i++){
			Page page = children[i];
			if (page.getId().equals(id)){
				obj = page;
				break;
			}
		}
		return obj;
	}//end getChild
	
	@Override
	public String toString(){
		return this.name;
	}
}
