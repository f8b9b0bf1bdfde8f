/*
 * Calls the manager's loadState or saveState depending on its mode when run, not when built; any
 * other mode does nothing.
 */
package com.ixdano.stargraffiti;

public class StorageRunnable implements Runnable{
	final GraffitiEngine owner;
	
	GraffitiEngine manager=null;
	
	public StorageRunnable(GraffitiEngine owner,GraffitiEngine manager) {
		this.owner=owner;
		this.manager=manager;
	}

	public void run() {
		if(manager.mode==StorageMode.load)
			manager.loadState();
		else if(manager.mode==StorageMode.save)
			manager.saveState();
	};
	
}
