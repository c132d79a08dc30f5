/*
 * Receives a data package's device ID, payload length and the stream positioned at the payload.
 */
package com.server.report.server;

import java.io.DataInputStream;

public interface DataProcessListener
{
    public void unpack(int deviceId,int len,DataInputStream dis);
}
