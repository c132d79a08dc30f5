/*
 * Static helpers used across the package: reading a file to text with UTF-8 byte order mark
 * detection, null-aware UTF string I/O, a digit-wise keyed encoding of integers, padding, hex
 * conversion, calendar comparisons, parsing of duration text, chunked file copying and a POST
 * request whose body is hex text.
 */
package com.lx.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Tools {
	
	public final static String fileToString(File f,String charset) throws Exception
	{
		FileInputStream fis=new FileInputStream(f);
		
		int len=fis.available();
		byte[] bs=new byte[len];
		fis.read(bs);
		fis.close();
		
		// A leading UTF-8 byte order mark wins over charset; a null charset falls back to the
		// platform default.
		String str=null;
		//判断utf-8 charset
		if (len>3&&(bs[0]&0xFF)==0xef&&(bs[1]&0xff)==0xbb&&(bs[2]&0xff)==0xbf)
		{
			str=new String(bs,3,len-3,"utf-8");
		}
		else if (charset!=null)
			str=new String(bs,charset);
		else 
			str=new String(bs);
		
		return str;
	}
	
	public final static String readUTF(DataInputStream dis) throws Exception
	{
		// Empty strings read back as null, pairing with writeUTF.
		String str=dis.readUTF();
		if (str.equals(""))
			return null;
		
		return str;
	}
	
	public final static void writeUTF(DataOutputStream dos,String str) throws Exception
	{
		// writeShort(0) gives the same bytes as an empty UTF string, so both null and "" read back
		// as null through readUTF.
		if (str==null)
			dos.writeShort(0);
		else
			dos.writeUTF(str);
	}
	
	public final static String readUTF(RandomAccessFile ra) throws Exception
	{
		String str=ra.readUTF();
		if (str.equals(""))
			return null;

		return str;
	}

	public final static void writeUTF(RandomAccessFile ra,String str) throws Exception
	{
		if (str==null)
			ra.writeShort(0);
		else
			ra.writeUTF(str);
	}
	
	/**
	 * ID加密算法
	 */
	public final static String encodeInt(int srcId,int key)
	{
		// Adds each decimal digit of srcId to the matching digit of key modulo 10, least
		// significant first, and stops when either runs out of digits. Example: 123 with key 456
		// produces the digits 3+6=9, 2+5=7, 1+4=5, in that order.
		int id=srcId;
		int cc=key;
		String str=null;
		
		while (true)
		{
			int v1=id%10;
			int v2=cc%10;
			
			int v=(v1+v2)%10;
			str=StringCombine.combine(str,v);

			id/=10;
			cc/=10;
			
			if (id==0||cc==0)
				break;
		}
		return str;
	}
	
	public final static int decodeInt(String srcId,int key)
	{
		// Reverses encodeInt: the first character is the lowest digit, and each key digit is
		// subtracted modulo 10 and weighted by rising powers of ten until key digits run out.
		// "975" with key 456 gives 3 + 20 + 100 = 123.
		int cc=key;
		int value=0;
		int place=1;
		
		int n=srcId.length();
		for (int i=0;i<n;i++)
		{
			int v1=(srcId.charAt(i)-'0')%10;
			int v2=cc%10;
			int v=(v1-v2);
			if (v<0)
				v+=10;
			
			value+=v*place;

			place*=10;
			cc/=10;
			if (cc==0)
				break;
		}
		
		
		return value;
	}
	
	public final static String formatString(String src,int n,char c)
	{
		int len=src==null?0:src.length();
		
		String str=null;
		try
		{
			// Left-pads src with c up to n characters, so "7", 3, '0' gives "007". With src null
			// only the padding is returned, which is null when n is at most 0.
			for (int i=len;i<n;i++)
				str=StringCombine.combine(str,c);
		}
		catch (Exception exp){}
		
		if (src!=null)
			str=StringCombine.combine(str,src);
		return str;
	}
	
	/**
	 * byte[]转换16进制字符串
	 */
	public final static String bytesToString(byte[] bs)
	{
		try
		{
			if (bs==null)
				return null;
			
			int len=bs.length;
			int b,h,l;
			String str=null;
			for (int i=0;i<len;i++)
			{
				// Java bytes are signed; adding 256 maps -1 to 255, which becomes "FF" (high
				// nibble 15, low nibble 15). Output uses uppercase digits, two per byte.
				b=bs[i];
				if (b<0)
					b+=256;
				h=b>>4;
				l=b&0xf;
				char ch='0';
				if (h<10)
					ch+=h;
				else
					ch=(char)('A'+h-10);
				
				str=StringCombine.combine(str,ch);
				
				char cl='0';
				if (l<10)
					cl+=l;
				else
					cl=(char)('A'+l-10);
				
				str=StringCombine.combine(str,cl);
			}
			
			return str;
		}
		catch (Exception exp)
		{
			return null;
		}
	}
	/**
	 * 16进制字符串转换byte[]
	 */
	public final static byte[] stringToBytes(String str)
	{
		try
		{
			if (str==null)
				return null;
			
			str=str.trim();
			if (str.equals(""))
				return null;
			
			int n=str.length();
			// A trailing odd character is ignored. Non-digit characters are mapped by subtracting
			// 55, so 'A' to 'F' become 10 to 15 and uppercase hex is expected.
			int len=n/2;
			byte[] bs=new byte[len];
			
			for (int i=0;i<len;i++)
			{
				int h=str.charAt(2*i);
				if (h>='0'&&h<='9')
					h-='0';
				else
					h-=55;
				
				int l=str.charAt(2*i+1);
				if (l>='0'&&l<='9')
					l-='0';
				else
					l-=55;
				
				bs[i]=(byte)((h<<4)+l);
			}
			return bs;
		}
		catch (Exception exp)
		{
			return null;
		}
	}
	
	/**
	 * Compares year, month and day in the default time zone, so two times a minute apart across
	 * midnight differ.
	 */
	public final static boolean isSameDay(long time1,long time2)
	{
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTimeInMillis(time1);
		int y1=gc.get(Calendar.YEAR);
		int m1=gc.get(Calendar.MONTH);
		int d1=gc.get(Calendar.DAY_OF_MONTH);
		gc.setTimeInMillis(time2);
		int y2=gc.get(Calendar.YEAR);
		int m2=gc.get(Calendar.MONTH);
		int d2=gc.get(Calendar.DAY_OF_MONTH);
		
		return y1==y2&&m1==m2&&d1==d2;
	}
	
	public final static boolean isSameMoth(long time1,long time2)
	{
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTimeInMillis(time1);
		int y1=gc.get(Calendar.YEAR);
		int m1=gc.get(Calendar.MONTH);
		gc.setTimeInMillis(time2);
		int y2=gc.get(Calendar.YEAR);
		int m2=gc.get(Calendar.MONTH);
		return y1==y2&&m1==m2;
	}
	
	public final static long stringToLong(String str,int rate)
	{
		int pos=str.indexOf('.');
		if (pos>0)
		{
			// A '.' after the first character switches to float parsing, then truncates, so "1.5"
			// at rate 1000 gives 1500.
			return (long) (Float.parseFloat(str)*rate);
		}
		else
		{
			return Long.parseLong(str)*rate;
		}
	}
	
	/**
	 * Reads optional day, hour, minute and second parts in that order, each with a Chinese or
	 * Latin unit, and sums them in milliseconds. A unit counts only if a number comes before it.
	 * Example: "1d2h30m" gives 86400000 + 7200000 + 1800000 = 95400000. Trailing text with no unit
	 * is read as seconds.
	 */
	public final static long stringToTimePeriod(String str)
	{
		int pos=0;
		long day=0;
		pos=str.indexOf("天");//天
		if (pos>0)
		{
			day=stringToLong(str.substring(0,pos).trim(),24*60*60*1000);
			str=str.substring(pos+1);
		}
		else
		{
			pos=str.indexOf("d");
			if (pos>0)
			{
				day=stringToLong(str.substring(0,pos).trim(),24*60*60*1000);
				str=str.substring(pos+1);
			}
		}
		
		long hour=0;
		pos=str.indexOf("小时");//小时
		if (pos>0)
		{
			hour=stringToLong(str.substring(0,pos).trim(),60*60*1000);
			// The two-character unit is skipped with pos+2.
			str=str.substring(pos+2);
		}
		else
		{
			pos=str.indexOf("h");//小时
			if (pos>0)
			{
				hour=stringToLong(str.substring(0,pos).trim(),60*60*1000);
				str=str.substring(pos+1);
			}
		}
		
		long minute=0;
		pos=str.indexOf("分钟");//分钟
		if (pos>0)
		{
			minute=stringToLong(str.substring(0,pos).trim(),60*1000);
			str=str.substring(pos+2);
		}
		else
		{
			pos=str.indexOf("m");//分钟
			if (pos>0)
			{
				minute=stringToLong(str.substring(0,pos).trim(),60*1000);
				str=str.substring(pos+1);
			}
			else
			{
				pos=str.indexOf("分");//分钟
				if (pos>0)
				{
					minute=stringToLong(str.substring(0,pos).trim(),60*1000);
					str=str.substring(pos+1);
				}
			}
		}

		long second=0;
		pos=str.indexOf("秒");//秒
		if (pos>0)
		{
			second=stringToLong(str.substring(0,pos).trim(),1000);
			str=str.substring(pos+1);
		}
		else
		{
			pos=str.indexOf("s");//秒
			if (pos>0)
			{
				second=stringToLong(str.substring(0,pos).trim(),1000);
				str=str.substring(pos+1);
			}
			else
			{
				str=str.trim();
				if (!str.equals(""))
				{
					second=stringToLong(str,1000);
				}
			}
		}
		
		return day+hour+minute+second;
	}
	
	
	/**
	 * 拷贝文件
	 * @param res 源文件(待拷贝)
	 * @param des 目标文件(目标)
	 */
	public final static void copy(File res, File des) throws Exception {
	    // Copies in chunks of at most 2097152 bytes, each in a new direct buffer, and forces data
	    // to disk after every write. The last chunk is sized to the bytes left.
	    int length = 2097152;
	    FileInputStream in = new FileInputStream(res);
	    FileOutputStream out = new FileOutputStream(des);
	    FileChannel inC = in.getChannel();
	    FileChannel outC = out.getChannel();
	    ByteBuffer b = null;
	    try {
	        while (true) {
	            if (inC.position() == inC.size()) {
	                inC.close();
	                outC.close();
	                break;
	            }
	            if ((inC.size() - inC.position()) < length) {
	                length = (int) (inC.size() - inC.position());
	            } else
	                length = 2097152;
	            b = ByteBuffer.allocateDirect(length);
	            inC.read(b);
	            b.flip();
	            outC.write(b);
	            outC.force(false);
	        }
	    } finally {
	        in.close();
	        out.close();
	    }
	}
	


	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的 URL
	 * @param parameters
	 *            请求参数
	 * @return 所代表远程资源的响应结果
	 */
	public static String postHttp(String url, String parameters) {
		PrintWriter out = null;
		InputStream is = null;
		String result = "";
		// The body is the parameters' UTF-8 bytes as uppercase hex text, so "ab" is sent as
		// "6162".
		try {
			// 参数按utf-8转换为16进制字符串
			parameters = Tools.bytesToString(parameters.getBytes("utf-8"));
			
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			conn.setReadTimeout(10000);
			
			conn.setConnectTimeout(10000); 
			
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			
			out.print(parameters);
			// flush输出流的缓冲
			out.flush();
			
			// 超时后强制关闭输入流
			new URLConnectExpire(10000L, conn);
			// Reads the whole response and decodes it as UTF-8. Any failure is printed and leaves
			// the result as the empty string.
			is=conn.getInputStream();
			if (is!=null)
			{
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while( (len=is.read(buffer)) != -1 ){
					System.out.println("len:" + len);
					outStream.write(buffer, 0, len);
				}
				is.close();
				result = new String(outStream.toByteArray(),"utf-8");
			}
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}
	
}
