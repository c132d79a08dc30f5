/*
 * Report message that carries a device ID and an opaque byte payload, encoded after the ID as a
 * 4-byte length followed by that many bytes.
 */
package com.server.report.server;

import com.lx.pio.Session;
import com.server.report.ReportProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class RSPus_Data_Package extends ReportProtocol
{
    byte[] data;

    public RSPus_Data_Package()
    {
    }

    public RSPus_Data_Package(int deviceId,byte[] data)
    {
        this.deviceId=deviceId;
        this.data=data;
    }

    public int getId(){return 0x00010002;}

    public void unpackData(int deviceId,DataInputStream dis,Session session) throws Exception
    {
        int len=dis.readInt();
        // A zero or negative length means no payload and leaves data null, and packData writes a
        // null or empty array as length 0.
        if(len>0)
        {
            data=readData(dis,len);
        }
        else
        {
            data=null;
        }
    }

    public void packData(DataOutputStream dos)  throws Exception
    {
        int len=data==null?0:data.length;
        dos.writeInt(len);
        if(len>0)
        {
            dos.write(data);
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, since read may return fewer bytes than
     * asked; if the stream ends early it throws EOFException instead of returning a short array.
     */
    private static byte[] readData(DataInputStream dis,int len) throws IOException
    {
        int chunk=Math.min(len,8192);
        ByteArrayOutputStream bos=new ByteArrayOutputStream(chunk);
        byte[] buf=new byte[chunk];
        int remain=len;
        while(remain>0)
        {
            int n=dis.read(buf,0,Math.min(remain,buf.length));
            if(n<0)throw new EOFException();
            bos.write(buf,0,n);
            remain-=n;
        }
        return bos.toByteArray();
    }
}
