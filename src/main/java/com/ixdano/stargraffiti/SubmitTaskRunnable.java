/*
 * Wraps the manager in a StorageRunnable and submits it to the manager's worker executor; a
 * rejected submission is ignored without retry.
 */
package com.ixdano.stargraffiti;

import java.util.concurrent.RejectedExecutionException;

class SubmitTaskRunnable implements Runnable {
	final GraffitiEngine manager;

	SubmitTaskRunnable(GraffitiEngine manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			StorageRunnable runnable = new StorageRunnable(manager, manager);
			manager.worker.submit(runnable);
		}
		catch (RejectedExecutionException ex) {
		}
	}

}
