package com.ixdano.stargraffiti;

import java.util.EventListener;

/**
 * Receives ToolEvent notifications; EventListener itself declares no methods.
 */
public interface OnEventListener extends EventListener{
	void onEvent(ToolEvent event);
}
