/*
 * Concatenates strings, skipping null pieces; the overloads turn an int or a char into a string
 * first.
 */
package com.lx.util;

/**
 * String concatenation where a null piece counts as empty.
 */
public class StringCombine
{
	public static String combine(String[] strs)
	{
		StringBuilder sb=new StringBuilder();
		// A null array gives an empty string; for example combine(null, 5) gives "5".
		int n=strs==null?0:strs.length;
		for (int i=0;i<n;i++)
		{
			if (strs[i]!=null)
				sb.append(strs[i]);
		}
		return sb.toString();
	}
	
	public static String combine(String str1,String str2)
	{
		return combine(new String[]{str1,str2});
	}
	
	public static String combine(String str,int i)
	{
		return combine(str,Integer.toString(i));
	}
	
	public static String combine(String str,char c)
	{
		return combine(str,String.valueOf(c));
	}
}
