/*
 * Constructing a subclass starts a new thread running run, possibly before subclass fields are
 * set.
 */
package com.prisatix.webcuts;

public abstract class ThreadRun implements Runnable {
	
	private Thread thread;
 
	public ThreadRun() {
		thread = new Thread(this);
		thread.start();
	}
	
	public abstract void run();

}
