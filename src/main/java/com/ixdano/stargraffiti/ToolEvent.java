package com.ixdano.stargraffiti;

import java.util.EventObject;

/**
 * Event for a tool choice. The index is stored as given, with no range check.
 */
public class ToolEvent extends EventObject  {
	//選択されたツール
	public FileOperation tool;
	public int index;
	//標準の状態か
	public boolean enabled;
	public ToolEvent(Object source, FileOperation tool, int index, boolean enabled){
		super(source);
		this.tool = tool;
		this.enabled = enabled;
		this.index = index;
	}
	

}
