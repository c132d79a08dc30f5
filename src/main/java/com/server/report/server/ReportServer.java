/*
 * Runs the report server node: it loads a text config, listens on a socket pipe, installs
 * protocols on each bound connection, and passes received report payloads to a background thread.
 * Payloads arrive through the data report request and are queued by appendData. dataProcessRun
 * takes them off the queue and hands each one to deliver, which reads a protocol ID and routes the
 * payload to the DataProcessListener or to an installed report protocol. A second thread rolls the
 * daily log file. A constructor must set the config and rootPath before start, and stop clears
 * both thread flags.
 */
package com.server.report.server;

import com.lx.pio.Protocol;
import com.lx.pio.Session;
import com.lx.pio.pipe.SocketPipeServer;
import com.lx.service.NodeUser;
import com.lx.service.node.DomainNode;
import com.lx.util.Chain;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;
import com.lx.util.StringCommand;
import com.lx.util.TextConfig;
import com.lx.util.Tools;
import com.lx.work.Manager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReportServer extends DomainNode
{
   

    /**
     * Host and port are read from the root config section in start; port defaults to 7666.
     */
    String host;
    int port;
    
    long zoneId;
    public String rootPath;
    
    
    
    /**
     * Installed first on each bound session, before the dynamic protocols; holds the handler that
     * queues incoming report data on this server.
     */
    Protocol baseProtocols[]={new RSReq_Data_Report(this)};//基础协议
    /**
     * Protocols added with install reach a session only when it is bound, so later changes do not
     * touch sessions already set up.
     */
    Chain protocols=new Chain();//动态协议
    /**
     * Looked up by ID in deliver for queued payloads that are not raw data packages; never
     * installed on sessions.
     */
    Chain reportProtocols=new Chain();//终端上报协议
    
    
    /**
     * Queue of payload byte arrays, filled by appendData from session handlers and drained by the
     * data process thread.
     */
    Chain dataList=new Chain();
    Thread dataProcessThread;
    /**
     * Milliseconds between queue passes, and the count after which one pass stops and sleeps
     * again.
     */
    int dataProcessSleepTime=10;
    int dataProcessSleepCount=1000;
    volatile boolean dataProcessBeActived=false;
    
    
    
    DataProcessListener dataProcessListener;
    
    /**
     * Static, so values set from config in start apply to every instance and to sessions bound
     * later.
     */
    public static int REC_BUFFER_SIZE=50*1024;
    public static int SEND_BUFFER_SIZE=50*1024;
    Thread controlThread;
    int controlSleepTime=60000;
    volatile boolean controlBeActived=false;
    boolean logEnable=false;
    long lastLogTime;
    /**
     * 30 days in milliseconds is 2,592,000,000, above the int maximum of 2,147,483,647, so the
     * literal 30L keeps the product from overflowing.
     */
    long logExpireTime= (30L /*days*/ * 24 * 60 * 60 * 1000 );
    
    
    
    public ReportServer()
    {
        
    }
    
    /**
     * Reads rptserver.cfg from rootPath in a single read sized by available(), then parses it as
     * UTF-8.
     */
    public ReportServer(String rootPath,boolean logEnable) throws Exception
    {
        this.logEnable=logEnable;
        
        FileInputStream fis=new FileInputStream(rootPath+"/rptserver.cfg");
        int len=fis.available();
        byte[] bs=new byte[len];
        fis.read(bs);
        fis.close();
        String configStr;
        // Skips a leading UTF-8 byte order mark so the config parser does not see it; the check
        // needs more than 3 bytes.
        if(len>3&&bs[0]==(byte)0xef&&bs[1]==(byte)0xbb&&bs[2]==(byte)0xbf)
        {
            configStr=new String(bs,3,len-3,"utf-8");
        }        
        else
        {
            configStr=new String(bs,"utf-8");
        }
        
        this.rootPath=rootPath+"/";//日志文件名直接接在rootPath后面
        TextConfig cfg=new TextConfig();
        cfg.unpack(configStr);
        setConfig(cfg);
    }
    
    /**
     * Takes config text that has already been read; rootPath is stored as given, so it must
     * already end with a separator.
     */
    public ReportServer(String configStr,String rootPath,boolean logEnable) throws Exception
    {
        this.logEnable=logEnable;
        this.rootPath=rootPath;
        TextConfig cfg=new TextConfig();
        cfg.unpack(configStr);
        setConfig(cfg);
    }
    
    
    public String getHost(){return host;}
    public int getPort(){return port;}

    
    
    /**
     * Turns log output on or off. When logging is on and the day differs from lastLogTime, it
     * switches to a file named for today and deletes dated logs older than logExpireTime; start
     * and every control tick call it.
     */
    public void resetLogFile()
    {
        Log.setOutEnable(logEnable);
        if(!logEnable) return;
        long curTime=System.currentTimeMillis();
        if(Tools.isSameDay(lastLogTime, curTime))return;
        GregorianCalendar gc=new GregorianCalendar();
        
        int year=gc.get(Calendar.YEAR);
        int month=gc.get(Calendar.MONTH)+1;
        int day=gc.get(Calendar.DAY_OF_MONTH);
        
        // Packs the date as year*10000+month*100+day, so the file name is those digits followed by
        // .log; Calendar.MONTH is zero-based, hence the +1.
        int date=(year*10000+month*100+day);
        String str=StringCombine.combine(new String[]{rootPath,Integer.toString(date),".log"});
        Log.setDefaultLogFile(str);
        lastLogTime=curTime;
        Log.println("清理过期日志........");
        try
        {
            File f=new File(rootPath);
            File[] files=f.listFiles();
            int n=files==null?0:files.length;
            for(int i=0;i<n;i++)
            {
                String name=files[i].getName();
                if(name.endsWith(".log"))
                {
                    // Takes the text before the first dot; names that do not parse as an integer
                    // are skipped.
                    int pos=name.indexOf('.');
                    try
                    {
                        date=Integer.parseInt(name.substring(0,pos));
                    }
                    catch(NumberFormatException exp)
                    {
                        continue;//不是日期命名的日志
                    }
                    // Splits the number back into year, month and day, the inverse of the packing
                    // above, and compares midnight of that day with now.
                    year=date/10000;
                    month=((date%10000)/100);
                    day=date%100;
                    GregorianCalendar oldGc=new GregorianCalendar(year, month-1, day);
                    long time=oldGc.getTimeInMillis();
                    if(curTime-time > logExpireTime )
                    {
                        files[i].delete();
                    }    
                }
            }
            
        }
        catch(Exception exp)

        {
            Log.println(exp);
        }
    }
    
    /**
     * Reads the root, node_worker and node config sections, using defaults for missing entries. It
     * configures the pipe server and the worker manager, then starts the node and both background
     * threads. A missing subname returns before anything starts, so the server never listens.
     */
    public void start()
    {
        TextConfig config=getConfig();
        resetLogFile();
        Log.println("root path:"+rootPath);
        host=config.getValue("root","host");
        String portStr=config.getValue("root","port");
        port=(portStr==null? 7666 : Integer.parseInt(portStr));   
        
        String recBufferSizeStr=config.getValue("root","recBufferSize");
        // Changes the shared static size used for sessions bound after this.
        if(recBufferSizeStr!=null)REC_BUFFER_SIZE=Integer.parseInt(recBufferSizeStr);

        String sendBufferSizeStr=config.getValue("root","sendBufferSize");
        if(sendBufferSizeStr!=null)SEND_BUFFER_SIZE=Integer.parseInt(sendBufferSizeStr);
        
        SocketPipeServer sps=new SocketPipeServer(port);
        setPipeServer(sps);
        
        String maxConnectionStr=config.getValue("root","maxConnection");
        int maxConnection=(maxConnectionStr==null?8888:Integer.parseInt(maxConnectionStr));
        sps.setMaxPipeCount(maxConnection);
        
        Manager manager=getWorkerManager();
        
        String managerSleepTimeStr=config.getValue("node_worker","managerSleepTime");
        int managerSleepTime=(managerSleepTimeStr==null?10:Integer.parseInt(managerSleepTimeStr));
        manager.setSleepTime(managerSleepTime);

        String freeTimeForFireStr=config.getValue("node_worker","freeTimeForFire");
        int freeTimeForFire=(freeTimeForFireStr==null?60000:Integer.parseInt(freeTimeForFireStr));
        manager.setFreeTimeForFire(freeTimeForFire);

        String maxWorkerSizeStr=config.getValue("node_worker","maxWorkerSize");
        int maxWorkerSize=(maxWorkerSizeStr==null?100:Integer.parseInt(maxWorkerSizeStr));
        manager.setMaxWorkerSize(maxWorkerSize);

        String workerSleepTimeStr=config.getValue("node_worker","workerSleepTime");
        int workerSleepTime=(workerSleepTimeStr==null?100:Integer.parseInt(workerSleepTimeStr));
        manager.setWorkerSleepTime(workerSleepTime);
        
        
        String domainName=config.getValue("node","domain");
        setDomainName(domainName);
        // zoneId has no default; a missing value makes parseLong throw, so start fails.
        zoneId=Long.parseLong(config.getValue("node","zoneId"));
        String nodeName=config.getValue("node","name");
        setName(nodeName);
        String sn=config.getValue("node","subname");
        if(sn==null)
        {
            Log.println("Balance name is null,set: subname = ?");
            return;
        }
        setSubName(sn);
        // Registered before super.start so the first bind of a pipe already installs the
        // protocols.
        setRebindNodePipeListener(new Listener()
        {
            public void onEvent(int status,Object data)
            {
                onRebindPipeEvent(status,data);
            }
        });
        
        //服务器socket管道初始化监听并启动.
        super.start();
        Log.println("super start........");
        // The threads start only after the node has started, and they run until stop clears their
        // flags.
        controlThread=new Thread(new Runnable(){public void run(){controlRun();}});
        controlThread.start();
        dataProcessThread=new Thread(new Runnable(){public void run(){dataProcessRun();}});
        dataProcessThread.start();
    }
    
        
    /**
     * Acts only on status 0. It removes the session's protocols and installs the base ones, then
     * the dynamic ones, so a rebound session gets the current set, with buffer sizes taken from
     * the static fields at this moment.
     */
    public void onRebindPipeEvent(int status,Object data)
    {
       if(status!=0)return;
       Session s=(Session)data;
       NodeUser nu=(NodeUser)s.getUser();
       String name=nu.getName();
       try
       {
           Log.println("服务器的连接通道绑定："+name);
           
           s.uninstallAll();//卸载所有.
           int m=(baseProtocols==null?0:baseProtocols.length);
           for(int j=0;j<m;j++)s.install(baseProtocols[j]);

           for(Node node=protocols.getFirst();node!=null;node=node.next)
           {
               Protocol p=(Protocol)node.data;
               s.install(p);
            }
           
            s.setRecBufferSize(REC_BUFFER_SIZE);
            s.setSendBufferSize(SEND_BUFFER_SIZE);
       }
       catch(Exception exp)
       {
           Log.println(exp);
       }
    }
    
    public void setDataProcessListener(DataProcessListener dl)
    {
        this.dataProcessListener=dl;
    }
    
    /**
     * Only queues the payload, so callers such as the request handler do not wait for parsing.
     */
    public void appendData(byte[] data)
    {
        dataList.add(new Node(data),false);
    }

    
    /**
     * args[0] is split on ';': its command part is the config file path, and an optional charset
     * parameter sets the text encoding, utf-8 by default. Logging is enabled.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args == null || args.length <= 0 || args[0] == null)
            {
                return;
            }
            
        
            StringCommand sc = StringCommand.getStringCommand(args[0], ";",";");
            File f=new File(sc.getComand());
            FileInputStream fis = new FileInputStream(f);
            int len = fis.available();
            byte[] bs = new byte[len];
            fis.read(bs);
            fis.close();
            String charset=sc.getParam("charset");
            if(charset==null)charset="utf-8";
            String configStr;

            if (len > 3 && bs[0] == (byte) 0xef && bs[1] == (byte) 0xbb && bs[2] == (byte) 0xbf)
            {
                configStr = new String(bs, 3, len - 3,charset);
            } else
            {
                configStr = new String(bs,charset);
            }
            String path=f.getAbsolutePath();
            String name=f.getName();
            // Cuts the absolute path just before the file name, so rootPath keeps the trailing
            // separator that the log names need.
            int p=path.lastIndexOf(name);
            String rootPath=path.substring(0, p);
            ReportServer rs = new ReportServer(configStr,rootPath,true);
            rs.start();
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    
    /**
     * Calls resetLogFile after each controlSleepTime sleep; errors are logged and the loop
     * continues, and after stop it exits only when the current sleep ends.
     */
    public void controlRun()
    {
        controlBeActived=true;
        while(controlBeActived)
        {
            try
            {
                Thread.sleep(controlSleepTime);
                resetLogFile();
            }
            catch(Exception exp)
            {
                Log.println("control run(),errro:");
                Log.println(exp);
            }
        }
    }

    /**
     * Replaces any report protocol with the same ID in place, otherwise appends, so each ID occurs
     * once and keeps its list position.
     */
    public void installReport(Protocol ptl)
    {
        for(Node node=reportProtocols.getFirst();node!=null;node=node.next)
        {
            Protocol p=(Protocol)node.data;
            if(p.getId()==ptl.getId())
            {
                node.data=ptl;
                return;
            }
        }
        reportProtocols.add(new Node(ptl),false);
    }

    /**
     * Linear search by ID; returns null when nothing matches.
     */
    Protocol findReport(int pId)
    {
        Protocol p=null;
        for(Node node=reportProtocols.getFirst();node!=null;node=node.next)
        {
            p=(Protocol)node.data;
            if(p.getId()==pId)
            {
                return p;
            }
        }
        return null;
    }

    public boolean uninstallReport(int pId)
    {
        Protocol p=null;
        for(Node node=reportProtocols.getFirst();node!=null;node=node.next)
        {
            p=(Protocol)node.data;
            if(p.getId()==pId)
            {
                reportProtocols.remove(node);
                return true;
            }
        }
        return false;
    }
    
    public void uninstallAllReport()
    {
        reportProtocols.removeAll();
    }
    
    
    
    /**
     * Same replace-or-append rule, for protocols installed on sessions; a change takes effect at
     * the next bind.
     */
    public void install(Protocol ptl)
    {
        for(Node node=protocols.getFirst();node!=null;node=node.next)
        {
            Protocol p=(Protocol)node.data;
            if(p.getId()==ptl.getId())
            {
                node.data=ptl;
                return;
            }
        }
        protocols.add(new Node(ptl),false);
    }

    Protocol find(int pId)
    {
        Protocol p=null;
        for(Node node=protocols.getFirst();node!=null;node=node.next)
        {
            p=(Protocol)node.data;
            if(p.getId()==pId)
            {
                return p;
            }
        }
        return null;
    }
    
    public boolean uninstall(int pId)
    {
        Protocol p=null;
        for(Node node=protocols.getFirst();node!=null;node=node.next)
        {
            p=(Protocol)node.data;
            if(p.getId()==pId)
            {
                protocols.remove(node);
                return true;
            }
        }
        return false;
    }
    
    public void uninstallAll()
    {
        protocols.removeAll();
    }
    
    int testCount=0;
    
    /**
     * Parses one queued payload, whose leading int protocol ID chooses the path; failures are
     * logged so the queue thread keeps running. The streams are closed afterwards, so a listener
     * or protocol must read what it needs before returning.
     */
    public void deliver(byte[] data)
    {
        if(data==null)return;
        ByteArrayInputStream bais=null;
        DataInputStream dis=null;
        try
        {
            bais=new ByteArrayInputStream(data);
            dis=new DataInputStream(bais);
            int pId=dis.readInt();
            //0x00010002: RSPus_Data_Package
            if(pId==0x00010002)
            {
                //取设备ID,以及数据,先交给数据监听处理.
                int deviceId=dis.readInt();
                int len=dis.readInt();
                // The listener gets the stream just after the length, with the payload bytes still
                // unread; with no listener set, the payload is dropped.
                if(dataProcessListener!=null)
                {
                    dataProcessListener.unpack(deviceId,len,dis);
                }
            }
            else
            {
                Log.println("pid:0x"+Integer.toHexString(pId));
                Protocol ptl=findReport(pId);
                if(ptl!=null)
                {
                    // The report protocol reads its device ID and body from the rest of the
                    // stream; the session is null because a queued payload has no connection here.
                    ptl.unpack(dis,null);
                }
                else
                {
                    Log.println("protocol is not install:0x"+Integer.toHexString(pId));
                }
            }
        }
        catch(Exception exp)
        {
            Log.println("report server deliver,error:");
            Log.println(exp);
        }
        finally
        {
            if(dis!=null){try{dis.close();dis=null;}catch(Exception exp){}}
            if(bais!=null){try{bais.close();bais=null;}catch(Exception exp){}}
        }
    }
    
    /**
     * Drains the queue every dataProcessSleepTime ms. count is checked after it is incremented, so
     * with a limit of 1000 a pass ends after the 1001st payload and the rest waits for the next
     * pass.
     */
    public void dataProcessRun()
    {
        dataProcessBeActived=true;
        Node node=null;
        while(dataProcessBeActived)
        {
            try
            {
                Thread.sleep(dataProcessSleepTime);
                int count=0;
                while((node=dataList.removeFrom(true))!=null)
                {
                    deliver((byte[])node.data);
                    count++;
                    if(count>dataProcessSleepCount)break;
                }
            }
            catch(Exception exp)
            {
                Log.println("control run(),errro:");
                Log.println(exp);
            }
        }
    }

    
    /**
     * Only clears the loop flags, so each thread stops after its current sleep or pass; super.stop
     * shuts down the node.
     */
    public void stop()
    {
        controlBeActived=false;
        dataProcessBeActived=false;
        super.stop();
    }
    
}
