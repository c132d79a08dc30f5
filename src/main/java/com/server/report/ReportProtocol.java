/*
 * Base for device report messages whose wire form starts with a 4-byte device ID, written by pack
 * before the subclass body and read by unpack before the rest goes to unpackData.
 */
package com.server.report;

import com.lx.pio.Protocol;
import com.lx.pio.Session;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class ReportProtocol extends Protocol
{
    protected int deviceId;
    
    public abstract void unpackData(int deviceId,DataInputStream dis,Session session) throws Exception;
    public abstract void packData(DataOutputStream dos) throws Exception;

    public int getDeviceId(){return deviceId;}
    public void setDeviceId(int deviceId){this.deviceId=deviceId;}
    
    
    public void unpack(DataInputStream dis,Session session) throws Exception
    {
        // The ID read here goes only to unpackData; the deviceId field is left unchanged.
        int did=dis.readInt();
        unpackData(did,dis,session);
    }
    

    public void pack(DataOutputStream dos)  throws Exception
    {
        dos.writeInt(deviceId);
        packData(dos);
    }
}
