package com.lx.util;

import java.util.ArrayList;

public class StringSpliter
{
	/**
	 * The pieces between literal occurrences of sep, empty ones included; null for a null src.
	 */
	public static String[] split(String src,String sep)
	{
		if (src==null)
			return null;
		
		ArrayList pieces=new ArrayList();
		int start=0;
		int pos;
		while ((pos=src.indexOf(sep,start))>=0)
		{
			pieces.add(src.substring(start,pos));
			start=pos+sep.length();
		}
		pieces.add(src.substring(start));
		return (String[]) pieces.toArray(new String[pieces.size()]);
	}
}
