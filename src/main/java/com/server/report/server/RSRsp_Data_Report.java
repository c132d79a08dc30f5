/*
 * Response to a data report request, matched to it by sync ID and address; the result code is 0
 * for success, 1 with a text message, or any error code given.
 */
package com.server.report.server;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.sync.SyncRsp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RSRsp_Data_Report extends SyncRsp
{

    
    public RSRsp_Data_Report(int syncId,long address)
    {
        result=0;
        wptlId=syncId;
        this.address=address;
    }
    
    public RSRsp_Data_Report(int syncId,long address,String msg)
    {
        result=1;
        this.msg=msg;
        wptlId=syncId;
        this.address=address;
    }

    public RSRsp_Data_Report(int syncId,long address,int errorCode)
    {
        result=errorCode;
        wptlId=syncId;
        this.address=address;
    }

    public int getId(){return 0x10010001;}

    public void unpackData(PResult result,DataInputStream dis,Session session) throws Exception{}

    public void packData(int result,DataOutputStream dos) throws Exception
    {
        // Only result 1 has a body, the message written as UTF; other codes send no extra bytes.
        switch(result)
        {
        case 1:
            writeUTF(dos,msg);
            break;
        }
    }
}
