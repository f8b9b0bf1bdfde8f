/*
 * Shows each received message's obj, cast to String, as a short toast in the view's context.
 */
package com.ixdano.stargraffiti;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ToastHandler extends Handler{
	final GraffitiView view;
	
	ToastHandler(GraffitiView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		Toast.makeText(view.getContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
	}

}
