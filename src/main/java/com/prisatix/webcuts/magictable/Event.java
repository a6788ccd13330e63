/*
 * Bean for one event entry, with a name, an action and a target, each set and read through plain
 * accessors.
 */
package com.prisatix.webcuts.magictable;

public class Event {

	private String name;
	private String action;
	private String target;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
}
