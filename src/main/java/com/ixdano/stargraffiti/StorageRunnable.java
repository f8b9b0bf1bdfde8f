package com.ixdano.stargraffiti;

public class StorageRunnable implements Runnable{
	final StorageManager owner;
	
	StorageManager manager=null;
	
	public StorageRunnable(StorageManager owner,StorageManager manager) {
		this.owner=owner;
		this.manager=manager;
	}

	public void run() {
		// Any other mode, including a null one, does nothing.
		if(manager.mode==StorageMode.load)
			manager.loadState();
		else if(manager.mode==StorageMode.save)
			manager.saveState();
	};
	
}
