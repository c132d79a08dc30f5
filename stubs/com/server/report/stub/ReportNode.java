package com.server.report.stub;

import com.lx.pio.PResult;
import com.lx.pio.Session;
import com.lx.pio.sync.SyncLockManager;
import com.lx.service.Service;
import com.lx.util.TextConfig;
import com.server.report.server.RSPus_Data_Package;
import com.server.report.server.RSRsp_Data_Report;

/**
 * Stand-in for the reporting node, another program. It logs in to the report server with the
 * project's own Service.getNodePipe and sends each item as an RSPus_Data_Package inside a data
 * report, printing each answer code.
 * <br>Usage: ReportNode &lt;node config&gt; &lt;server name&gt; &lt;device id&gt; &lt;item&gt;...
 */
public class ReportNode {
	public static void main(String[] args) throws Exception {
		TextConfig cfg = new TextConfig(args[0]);
		Service node = new Service();
		node.setConfig(cfg);
		node.setName(cfg.getValue("node", "name"));
		Session session = node.getNodePipe(args[1], true);
		if (session == null) {
			System.out.println("login to " + args[1] + " failed");
			System.exit(1);
		}
		session.install(new RSRsp_Data_Report(0, 0));
		int deviceId = Integer.parseInt(args[2]);
		for (int i=3; i<args.length; i++) {
			byte[] data = new RSPus_Data_Package(deviceId, args[i].getBytes("utf-8")).getPackData();
			PResult result = SyncLockManager.getInstance().request(new NReq_Data_Upload(data), session, 10000);
			System.out.println(args[i] + ": code " + result.getResultCode());
		}
		session.close();
		System.exit(0);
	}
}
