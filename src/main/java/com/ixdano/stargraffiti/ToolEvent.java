package com.ixdano.stargraffiti;

import java.util.EventObject;

/**
 * Event for a finished load or save. The slot is stored as given, with no range check.
 */
public class ToolEvent extends EventObject  {
	//終わった操作
	public FileOperation operation;
	public int slot;
	//成功したか
	public boolean succeeded;
	public ToolEvent(Object source, FileOperation operation, int slot, boolean succeeded){
		super(source);
		this.operation = operation;
		this.succeeded = succeeded;
		this.slot = slot;
	}
	

}
