package com.ixdano.stargraffiti;

import java.util.EventListener;

/**
 * Receives PageEvent notifications; EventListener itself declares no methods.
 */
public interface OnEventListener extends EventListener{
	void onEvent(PageEvent t);
}
