/*
 * Writes timestamped lines and stack traces to one shared, lazily created logger with one file per
 * day. Each static println checks outEnable, creates the default instance if needed, locks it and
 * calls writeUpdate, which opens the file in append mode and starts a control thread on first use.
 * That thread wakes every controlSleepTime, lets resetLogFile switch files at day change and prune
 * old ones, and closes the file and ends itself after writeExpireTime without writes. File names
 * are filePath plus the date plus ".log", so filePath acts as a name prefix, while cleanup lists
 * it as a directory.
 */
package com.lx.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Log 
{
	/**
	 * Shared instance used by the static println methods; set by setDefaultLogFile, or created
	 * with an empty prefix on the first write.
	 */
	static Log log;
	
	FileOutputStream fos;
	PrintStream printStream;
	/**
	 * Running line number shown in timestamped lines; it goes up on every println(String, boolean)
	 * call, even when the line is dropped.
	 */
	int count =0;
	
	
	
	public static boolean outEnable=false;
	/**
	 * A leveled message passes only when its level is at most outLevel.
	 */
	public static int outLevel=99;
	
	String filePath="";
	
	public Log(String filePath)
	{
		this.filePath=filePath;
	}
	
	public static void setOutEnable(boolean enable)
	{
		outEnable=enable;
	}
	
	public static void setOutLevel(int level)
	{
		outLevel=level;
	}
	
	String filename;
	
	Thread  controlThread;
	int controlSleepTime=60000;
	boolean controlBeActived=false;
	/**
	 * The control thread closes the file once this is more than writeExpireTime old.
	 */
	long lastWriteTime;
	long writeExpireTime=60000;
	
	long lastLogTime;
	/**
	 * Thirty days in milliseconds; the long literal matters because 2,592,000,000 exceeds the int
	 * range.
	 */
	long logExpireTime=30L*24*60*60*1000;
	
	/**
	 * Every write refreshes lastWriteTime and reopens the file in append mode if the control
	 * thread closed it. Errors while opening are swallowed, so printStream can stay null and the
	 * line is dropped.
	 */
	void writeUpdate()
	{
		lastWriteTime=System.currentTimeMillis();
		
		try
		{
			if (fos==null)
			{
				if (filename==null)
					resetLogFile();
				
				
				fos=new FileOutputStream(filename,true);
				printStream=new PrintStream(fos);
			}
		}
		catch (Exception exp)
		{}
		
		if (controlThread==null)
		{
			controlThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					controlRun();
				}
			});
			
			controlThread.start();
		}
		
	}
	
	/**
	 * Runs at most once per calendar day. It picks today's file name, closes the open file so the
	 * next write opens the new one, and deletes .log files in filePath dated more than
	 * logExpireTime before now.
	 */
	void resetLogFile()
	{
		if (!outEnable)
			return;
		
		long curTime=System.currentTimeMillis();
		if (Tools.isSameDay(lastLogTime, curTime))
			return ;
		
		GregorianCalendar gc=new GregorianCalendar();
		int year=gc.get(Calendar.YEAR);
		int month=gc.get(Calendar.MONTH)+1;
		int day=gc.get(Calendar.DAY_OF_MONTH);
		// Packs the date as yyyymmdd, so month 3, day 7 adds 307 to year*10000.
		int date=year*10000+month*100+day;
		filename=StringCombine.combine(new String[]{filePath,Integer.toString(date),".log"});
		lastLogTime=curTime;
		close();
		
		try
		{
			File f=new File(filePath);
			File[] files=f.listFiles();
			int n=files==null?0:files.length;
			for (int i=0;i<n;i++)
			{
				String name=files[i].getName();
				if (name.endsWith(".log"))
				{
					// The name before the first '.' must parse as an int; any other .log name is
					// skipped.
					int pos =name.indexOf('.');
					try
					{
						date=Integer.parseInt(name.substring(0, pos));
					}
					catch (NumberFormatException exp)
					{
						continue;
					}
					year=date/10000;
					month=date%10000/100;
					day=date%100;
					
					// Month goes back to 0-based. Age is measured from local midnight of the
					// file's date, so a file dated 31 days ago is deleted.
					GregorianCalendar oldGc=new GregorianCalendar(year,month-1,day);
					long time=oldGc.getTimeInMillis();
					if (curTime-time>logExpireTime)
					{
						files[i].delete();
					}
				}
			}
		}
		catch (Exception exp)
		{}
		
		
	}
	
	public void controlRun()
	{
		controlBeActived=true;
		while (controlBeActived)
		{
			try
			{
				Thread.sleep(controlSleepTime);
				// Locks the same instance the static println methods lock, so closing cannot
				// interleave with a write.
				synchronized (this)
				{
					resetLogFile();
					
					if (System.currentTimeMillis()-lastWriteTime>writeExpireTime)
					{
						controlBeActived=false;
						// Clearing controlThread lets the next writeUpdate start a new thread.
						controlThread=null;
						close();
					}
				}
			}
			catch (Exception exp){}
		}
	}
	
	public PrintStream getPrintStream()
	{
		return printStream;
	}
	
	public void close()
	{
		try
		{
			fos.close();
			printStream.close();
		}
		catch (Exception exp)
		{}
		
		fos=null;
		printStream=null;
	}
	
	public static Log getInstance()
	{
		return log;
	}
	
	public static void setDefaultLogFile(String filePath)
	{
		log=new Log(filePath);
	}
	
	public static void println(String msg)
	{
		if (outEnable)
			println(msg,true);
	}
	
	public static void println(Exception exp)
	{
		if (!outEnable)
			return ;
		
		if (log==null)
		{
			setDefaultLogFile("");
		}
		synchronized (log)
		{
			log.writeUpdate();
			
			if (log.printStream!=null)
				exp.printStackTrace(log.printStream);
		}
	}
	
	public static void println(String msg,boolean showTime)
	{
		if (!outEnable)
			return ;
		
		if (log==null)
		{
			setDefaultLogFile("");
		}
		synchronized (log)
		{
			log.writeUpdate();
			
			if (showTime)
			{
				// Produces count:local time:message.
				msg=StringCombine.combine(new String[]{Integer.toString(log.count),":",new GregorianCalendar().getTime().toLocaleString(),":",msg});
				
			}
			if (log.printStream!=null)
				log.printStream.println(msg);
			log.count++;
		}
	}
	
	
	public static void println(String msg,int level)
	{
		// This level filter runs before println checks outEnable.
		if (outLevel<level)
			return ;
		
		println(msg);
	}
	
	public static void println(Exception exp,int level)
	{
		if (outLevel<level)
			return ;
		
		println(exp);
	}
}
