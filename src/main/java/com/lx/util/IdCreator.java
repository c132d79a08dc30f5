package com.lx.util;

public class IdCreator
{
	long lastId=0;
	
	/**
	 * A new id on every call.
	 */
	public synchronized long createId()
	{
		lastId++;
		return lastId;
	}
}
