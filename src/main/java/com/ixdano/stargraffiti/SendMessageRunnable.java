/*
 * Wraps the stored text in a new Message and sends it to the view's uiHandler, which processes it
 * on that handler's thread.
 */
package com.ixdano.stargraffiti;

import android.os.Message;

class SendMessageRunnable implements Runnable{
	final GraffitiView view;
	private final String text;
	
	SendMessageRunnable(GraffitiView view,String text){
		this.view=view;
		this.text=text;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.obj = text;
		view.uiHandler.sendMessage(msg);
		
	}

}
