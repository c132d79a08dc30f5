/*
 * Server handler for the synchronous data report request. It reads a length-prefixed payload,
 * queues it on the ReportServer for background delivery, and replies with a response that carries
 * the request's sync ID and address. Result 0 means the payload was queued, 1 means a zero or
 * negative length, and 1099 means reading or queuing failed.
 */
package com.server.report.server;

import com.lx.pio.Session;
import com.lx.pio.sync.SyncReq;
import com.lx.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class RSReq_Data_Report extends SyncReq
{
    ReportServer rsCenter;
    public RSReq_Data_Report(ReportServer rsCenter)
    {
        this.rsCenter=rsCenter;
    }
    
    public int getId(){return 0x00010001;}
    
    
    public void unpackData(int syncId,long address,DataInputStream dis,Session session)
    {
        Log.println("RSReq_Data_Report unpack.....");
        String error=null;
        try
        {
            int len=dis.readInt();
            byte[] data=null;
            if(len>0)
            {
                data=readData(dis,len);
                // Queuing returns at once; parsing happens later on the server's data process
                // thread.
                rsCenter.appendData(data);
                session.sendData(new RSRsp_Data_Report(syncId,address).getPackData());
                return;
            }
            else
            {
                session.sendData(new RSRsp_Data_Report(syncId,address,1).getPackData());
                return;
            }
        }
        catch(Exception exp)
        {
            Log.println(exp);
            session.sendData(new RSRsp_Data_Report(syncId,address,1099).getPackData());
            Log.println("RSRsp_Data_Report exception error.....");
        }
        // Reached only after the error reply, because both normal branches return, so only a
        // failed request closes the connection.
        session.close();
    }

    public void packData(DataOutputStream dos) throws Exception
    {

    }

    /**
     * Same chunked exact-length read as in the data package class: for len 20000 the buffer is
     * 8192 bytes and the loop runs until all 20000 bytes are copied.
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
