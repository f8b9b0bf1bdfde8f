package com.ixdano.stargraffiti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class UnlockReceiver extends BroadcastReceiver {
	final MainActivity activity;
	
	UnlockReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		Log.i("event", "Screen Unlocked!");
		activity.canvasView.startThread();
		// Removes the receiver registered on screen-on, so a later unlock does not restart the
		// thread again.
		activity.unregisterReceiver(activity.unlockReceiver);
	}
}
