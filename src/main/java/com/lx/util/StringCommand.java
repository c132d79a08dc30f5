/*
 * Parses text of the form command, main separator, then key=value pairs split by the sub separator
 * into a command and a key/value table, and rebuilds that form in toString. Both separators
 * default to ";".
 */
package com.lx.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class StringCommand {
	
	String command;
	/**
	 * Keyed by parameter name. A repeated name keeps the last value, and pairs come back in the
	 * table's enumeration order, not input order.
	 */
	Hashtable params=new Hashtable();
	String mainSplitStr=";";
	String subSplitStr=";";

	public StringCommand()
	{
	}
	
	public void setCommand(String command)
	{
		this.command=command;
	}
	
	public String getComand()
	{
		return command;
	}
	
	public void setMainSplitStr(String splitStr)
	{
		this.mainSplitStr=splitStr;
	}
	
	public String getMainSplitStr()
	{
		return mainSplitStr;
	}
	
	public void setSubSplitStr(String splitStr)
	{
		this.subSplitStr=splitStr;
	}
	
	public String getSubSplitStr()
	{
		return subSplitStr;
	}
	
	public String toString()
	{
		String str=command;
		String[][] params=getParams();
		int n=params==null?0:params.length;
		
		for (int i=0;i<n;i++)
		{
			if (i==0)
				str=StringCombine.combine(str,mainSplitStr);
			else
				str=StringCombine.combine(str,subSplitStr);
			
			str=StringCombine.combine(new String[]{str,params[i][0],"=",params[i][1]});
		}
		
		return str;
	}
	
	public void clearAllParam()
	{
		params.clear();
	}
	
	public void addParam(String param,String value)
	{
		params.put(param,value);
	}
	
	public String  getParam(String param)
	{
		return (String) params.get(param);
	}
	
	public String[][]  getParams()
	{
		// Returns null rather than an empty array when there are no parameters.
		if (params.size()<=0)
			return null;
		
		int size=params.size();
		String[][] ps=new String[size][2];
		Enumeration e=params.keys();
		int i=0;
		while (e.hasMoreElements())
		{
			ps[i][0]=(String) e.nextElement();
			ps[i][1]=(String) params.get(ps[i][0]);
			i++;
		}
		
		return ps;
	}
	
	/**
	 * Example: "move; x=1; y=2" with ";" and ";" gives command "move" and params x=1, y=2. Pairs
	 * whose '=' is missing or first are dropped, and null or blank input yields null.
	 */
	public static StringCommand getStringCommand(String str,String mainSplitStr,String subSpliterStr)
	{
		if (str==null)
			return null;
		
		str=str.trim();
		if (str.equals(""))
			return null;
		
		StringCommand sc=new StringCommand();
		sc.setMainSplitStr(mainSplitStr);
		sc.setSubSplitStr(subSpliterStr);
		
		int pos=str.indexOf(mainSplitStr);
		if (pos<0)
			sc.setCommand(str);
		else
		{
			sc.setCommand(str.substring(0,pos).trim());
			str=str.substring(pos+mainSplitStr.length()).trim();
			String[] paramStrs=StringSpliter.split(str, subSpliterStr);
			int n=paramStrs==null?0:paramStrs.length;
			for (int i=0;i<n;i++)
			{
				pos=paramStrs[i].indexOf('=');
				if (pos>0)
				{
					String param=paramStrs[i].substring(0, pos).trim();
					String value=paramStrs[i].substring(pos+1).trim();
					sc.addParam(param, value);
				}
			}
		}
		
		return sc;
	}
}
