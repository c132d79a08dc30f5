/*
 * Holds an INI-style configuration as named blocks of key/value pairs, loaded from text by unpack
 * and written back by pack and save. unpack first joins continuation lines, then walks the merged
 * lines: a line starting with '[' sets the current block, '//' lines are skipped, and key=value
 * lines go through setParam. Keys seen before any block header land in the block named "". pack
 * writes blocks and keys in hashtable order, so comments, continuations and original order are not
 * kept.
 */
package com.lx.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class TextConfig {
	/**
	 * Maps block name to a Hashtable of key to value; a block exists only once a key has been set
	 * in it.
	 */
	Hashtable blocks=new Hashtable();
	
	public TextConfig()
	{}
	
	/**
	 * The argument may carry a suffix such as "app.cfg;charset=ISO-8859-1"; without a usable
	 * suffix the file is decoded as UTF-8. The whole file is read in one read sized by
	 * available().
	 */
	public TextConfig(String filename) throws Exception
	{
		int pos=filename.indexOf(';');
		String name=filename;
		String charset="utf-8";
		
		if (pos>0)
		{
			name=filename.substring(0,pos);
			String str=filename.substring(pos+1);
			String[] p=StringSpliter.split(str, "=");
			
			if (p!=null&&p.length==2&&p[0].trim().equals("charset"))
				charset=p[1].trim();
		}
		
		FileInputStream fis=new FileInputStream(name);
		
		int len=fis.available();
		byte[] bs=new byte[len];
		fis.read(bs);
		fis.close();
		
		// A leading UTF-8 byte order mark is stripped and forces UTF-8 whatever the charset suffix
		// says.
		String configStr;
		//判断utf-8 charset
		if (len>3&&(bs[0]&0xFF)==0xef&&(bs[1]&0xff)==0xbb&&(bs[2]&0xff)==0xbf)
		{
			configStr=new String(bs,3,len-3,"utf-8");
		}
		else
		{
			configStr=new String(bs,charset);
		}
		
		unpack(configStr);
	}
	
	public void save(String filename) throws Exception
	{
		String str=pack();
		FileOutputStream fos=new FileOutputStream(filename);
		// Always written as UTF-8 without a byte order mark, whatever charset the file was loaded
		// with.
		byte[] bs=str.getBytes("UTF-8");
		fos.write(bs);
		fos.close();
	}
	
	public void unpack(String src)
	{
		blocks.clear();
		String[] lines=StringSpliter.split(src, "\n");
		int n=lines==null?0:lines.length;
		Chain cLines=new Chain();
		
		//合并行
		for (int i=0;i<n;i++)
		{
			if (lines[i]==null)
				continue;
			
			String line=lines[i].trim();
			if (line.equals(""))
				continue;
			
			// A line starting with '+' is appended without a space to the previous kept line, so
			// "k = a" then "+ b" gives value "ab". With no previous line it starts a new one.
			// Merging runs before comment detection, so a '+' after a '//' line extends the
			// comment.
			int pos=line.indexOf("+");
			if (pos==0)
			{
				Node node=cLines.getEnd();
				line=line.substring(pos+1).trim();
				if (node==null)
				{
					cLines.add(new Node(line),false);
				}
				else
				{
					node.data=node.data+line;
				}
			}
			else
				cLines.add(new Node(line),false);
		}
		
		String line;
		Node node=cLines.getFirst();
		String curBlockName="";
		while (node!=null)
		{
			line=(String) node.data;
			int pos=line.indexOf("[");
			if (pos==0)
			{
				// Without a closing ']' the rest of the line becomes the block name.
				int pos1=line.indexOf("]");
				if (pos1>0)
				{
					curBlockName=line.substring(pos+1,pos1).trim();
				}
				else
				{
					curBlockName=line.substring(pos+1).trim();
				}
			}
			else
			{
				pos=line.indexOf("//");
				if (pos==0)
				{
					node=node.next;
					continue;
				}
				pos=line.indexOf("=");
				if (pos>0)
				{
					String param=line.substring(0,pos).trim();
					String value=line.substring(pos+1).trim();
					setParam(curBlockName, param, value);
				}
			}
			
			node=node.next;
		}
	}
	
	public String pack()
	{
		String text=null;
		String[] blockNames=getBlockNames();
		int n=blockNames==null?0:blockNames.length;
		for (int i=0;i<n;i++)
		{
			text=StringCombine.combine(new String[]{text,"[",blockNames[i],"]\n"});
			String[][] param=getBlockParams(blockNames[i]);
			int m=param==null?0:param.length;
			for (int j=0;j<m;j++)
			{
				text=StringCombine.combine(new String[]{text,param[j][0]," = ",param[j][1],"\n"});
			}
			
			text=StringCombine.combine(text,"\n");
		}
		return text;
	}
	
	public int getBlockSize()
	{
		return blocks.size();
	}
	
	public String[] getBlockNames()
	{
		int size=getBlockSize();
		if (size<=0)
			return null;
		
		String[] keys=new String[size];
		Enumeration e=blocks.keys();
		int i=0;
		while (e.hasMoreElements())
		{
			keys[i]=(String) e.nextElement();
			i++;
		}
		
		return keys;
	}
	
	public Hashtable getBlock(String blockName)
	{
		return (Hashtable) blocks.get(blockName);
	}
	
	public String[][] getBlockParams(String blockName)
	{
		Hashtable block=(Hashtable) blocks.get(blockName);
		if (block==null||block.size()<=0)
			return null;
		
		int size=block.size();
		String[][] ps=new String[size][2];
		Enumeration e=block.keys();
		int i=0;
		while (e.hasMoreElements())
		{
			ps[i][0]=(String) e.nextElement();
			ps[i][1]=(String) block.get(ps[i][0]);
			i++;
		}
		
		return ps;
	}
	
	public String  getValue(String blockName,String param)
	{
		Hashtable block=(Hashtable) blocks.get(blockName);
		if (block==null)
			return null;
		
		return (String) block.get(param);
	}
	
	public void setParam(String blockName,String param,String value)
	{
		Hashtable block=(Hashtable) blocks.get(blockName);
		if (block==null)
		{
			block=new Hashtable();
			blocks.put(blockName, block);
		}
		
		block.put(param, value);
	}
	
	public void removeParam(String blockName,String param)
	{
		Hashtable block=(Hashtable) blocks.get(blockName);
		if (block!=null)
			block.remove(param);
	}
}
