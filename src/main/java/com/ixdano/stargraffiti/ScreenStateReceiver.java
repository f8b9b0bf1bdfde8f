package com.ixdano.stargraffiti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

//控制电源按键
class ScreenStateReceiver extends BroadcastReceiver {
	final MainActivity activity;
	
	ScreenStateReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		Log.i("action", intent.getAction());
		if (Intent.ACTION_SCREEN_OFF
				.equals(intent.getAction())) {// 按下电源键时，广播会传递ACTION_SCREEN_OFF 、
			// Screen off stops the drawing thread.
			activity.canvasView.stopThread();
		} else if (Intent.ACTION_SCREEN_ON
				.equals(intent.getAction())) {
			// While the keyguard is up, the restart waits for ACTION_USER_PRESENT through the
			// unlock receiver; otherwise drawing restarts at once.
			if (activity.isKeyguardLocked()) {// 唤醒界面时，会先传递ACTION_SCREEN_ON，
				IntentFilter filter = new IntentFilter(
						Intent.ACTION_USER_PRESENT);
				activity.registerReceiver(
						activity.unlockReceiver,
						filter);
           } else
            	activity.canvasView.startThread();// 再传递ACTION_USER_PRESENT，这个事件表示解锁完成。
		}
	}
}
