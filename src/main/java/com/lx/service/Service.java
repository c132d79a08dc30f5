/*
 * Runs a server node. It accepts pipes from a PipeServer and keeps node-to-node sessions with the
 * peers listed in the pipe section of its TextConfig. bind gives each new pipe a Route and Session
 * with a login deadline and the node protocols installed, and queues the route's tasks in
 * freeTasks. getNextTask and report move those tasks between freeTasks and processingTasks. An
 * incoming peer that passes rebindNodePipe, and an outgoing one opened by createNodePipe, ends up
 * in nodeSessions with a NodeUser. The run thread closes expired sessions once per second.
 */
package com.lx.service;

import com.lx.pio.PResult;
import com.lx.pio.Pipe;
import com.lx.pio.Protocol;
import com.lx.pio.Route;
import com.lx.pio.Session;
import com.lx.pio.pipe.PipeBinder;
import com.lx.pio.pipe.PipeServer;
import com.lx.pio.sync.SyncLockManager;
import com.lx.service.protocol.NReq_Node_Connect;
import com.lx.service.protocol.NRsp_Node_Connect;
import com.lx.util.Chain;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;
import com.lx.util.TextConfig;
import com.lx.work.Factory;
import com.lx.work.Manager;
import com.lx.work.Task;

/**
 * 服务类
 * <br>提供服务节点的实现模板，一般服务器程序只需要实现PipeServer、实现一个或者多个协议，加载配置的节点表等，即可实现基本的功能。
 *
 */
public class Service implements PipeBinder, Factory, Runnable {
	String name;
	String subName;
	String domainName;
	int domainId;
	int type = TYPE_APP;
	public static final int TYPE_APP = 1;
	public static final int TYPE_DOMAIN = 2;
	TextConfig config = new TextConfig();
	PipeServer pipeServer;
	Manager workerManager = new Manager(this);
	public Service() {
		
	}
	public Service(PipeServer pipeServer) {
		this.pipeServer = pipeServer;
	}
	public void setPipeServer(PipeServer pipeServer) {
		this.pipeServer = pipeServer;
	}
	public PipeServer getPipeServer() {
		return pipeServer;
	}
	public Manager getWorkerManager() {
		return workerManager;
	}
	public void setName(String name) {
		this.name = name;
		
	}
	public String getName() {
		return name;
	}
	public void setSubName(String name) {
		this.subName = name;
	}
	public String getSubName() {
		return subName;
	}
	public String getFullName() {
		if (subName == null || subName.trim().equals("")) {
			return name;
		}
		else {
			return StringCombine.combine(new String[]{name, ".", subName});
		}
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	public int getDomainId() {
		return domainId;
	}
	public int getType() {
		return type;
	}
	public void setConfig(TextConfig config) {
		this.config = config;
	}
	public TextConfig getConfig() {
		return config;
	}
	/**
	 * 根据需要连接的键值(一般为服务节点名称)，获得从当前服务连接到该服务的链接码(即key值)
	 *
	 * @param desName 需要连接的服务名称
	 * @return 返回连接键码
	 */
	public String getPipeKey(String desName) {
		// Only the part before the first dot is looked up; for a value "*:9000,k1" the text after
		// the first comma, "k1", is returned, and with no comma the whole value is returned.
		PipeKey desPk = new PipeKey(desName, null);
		//获得目的名称在本地pipe配置中对应的值，逗号前是host:port，逗号后是key
		String pipeStr = config.getValue("pipe", desPk.name); 
		if (pipeStr == null) {
			return null;
		}
		int pos = pipeStr.indexOf(",");
		return pipeStr.substring(pos+1);
	}
	Chain defaultProtocols = new Chain();
	/**
	 * 设置默认的协议，该协议是指session会自动安装的协议，一般不必进行设置。
	 * <br>该方法的参数为协议数组，新设置的协议数组会覆盖原来的协议数组。
	 *
	 * @param ptls 要设置的协议数组
	 */
	public void setDefaultProtocols(Protocol[] ptls) {
		// A null or empty array just clears the list, and null entries are skipped.
		defaultProtocols.removeAll();
		int n = ptls == null ? 0 : ptls.length;
		for (int i=0; i<n; i++) {
			if (ptls[i] != null) {
				defaultProtocols.add(new Node(ptls[i]), false);
			}
		}
	}
	/**
	 * 设置默认的协议，该协议是指会话会自动安装的协议
	 * <br>该方法的参数是协议链，会话会自动安装协议链中的每一个有效协议
	 *
	 * @param ptls 要设置的协议链
	 */
	public void setDefaultProtocols(Chain ptls) {
		defaultProtocols.removeAll();
		// Unlike the array overload, a null chain is not accepted: getFirst on it throws
		// NullPointerException.
		for (Node node = ptls.getFirst(); node != null;) {
			Node next = node.next;
			Protocol ptl = (Protocol)node.data;
			if (ptl != null) {
				defaultProtocols.add(new Node(ptl), false);
			}
			node = next;
		}
	}
	/**
	 * 新增一个默认协议，默认协议是指会话自动安装的协议
	 *
	 * @param ptl 要新增的默认协议
	 */
	public void addDefaultProtocol(Protocol ptl) {
		defaultProtocols.add(new Node(ptl), false);
	}
	/**
	 * 返回默认协议链
	 *
	 * @return 默认协议链
	 */
	public Chain getDefaultProtocols() {
		return defaultProtocols;
	}
	/**
	 * 清除所有默认协议
	 */
	public void cealrAllDefaultProtocol() {
		defaultProtocols.removeAll();
	}
	public void start() {
		if (pipeServer != null) {
			// The binder is set before the server starts, so the very first accepted pipe already
			// reaches bind.
			pipeServer.setPipeBinder(this);
			pipeServer.start();
		}
		workerManager.start();
		myThread = new Thread(this);
		myThread.start();
	}
	Chain sessions = new Chain();
	Chain nodeSessions = new Chain();//非用户会话
	Chain freeTasks = new Chain();
	Chain processingTasks = new Chain();
	public boolean bind(Pipe pipe) {
	    /*
	     * 管道绑定新的会话
	     */
		String verifyCodeStr = config.getValue("root", "verifyCode");
		byte[] verifyCode = null;
		try {
			if (verifyCodeStr != null) {
				verifyCode = verifyCodeStr.getBytes("utf-8");
			}
		}
		catch (Exception exp) {
			
		}
		// The verify code from config goes to the route; a missing or unencodable value leaves it
		// null.
		Route route = new Route(pipe, null, verifyCode);
		// Receive mode is 2 unless the config says exactly "1".
		int receiveMode = 2;
		String receiveModeStr = config.getValue("root", "receiveMode");
		if (receiveModeStr != null) {
			if (receiveModeStr.equals("1"))
				receiveMode = 1;
		}
		route.setReceiveMode(receiveMode);
		String checkPeroidStr = config.getValue("root", "checkPeroid");
		if (checkPeroidStr != null) {
			// A non-numeric checkPeroid throws NumberFormatException out of bind, whereas a bad
			// loginTimeout below falls back to 60000 ms.
			route.setCheckPeroid(Integer.parseInt(checkPeroidStr));
		}
		Session session = new Session(route);
		route.setDeliverable(session);
		Node node = new Node(session);
		// markPos records the chain node so rebindNodePipe can later unlink this session from
		// sessions directly.
		session.markPos(node);
		sessions.add(node, false);
		int expire = SESSION_UNLOGIN_TIMEOUT_DEFAULT;
		String expireStr = config.getValue("root", "loginTimeout");
		if (expireStr != null) {
			try {
				expire = Integer.parseInt(expireStr);
			} catch (Exception exp) {
				expire = SESSION_UNLOGIN_TIMEOUT_DEFAULT;
			}
		}
		// The login deadline starts now; if no rebind clears it, run closes the session once it
		// expires.
		session.setExpire(System.currentTimeMillis(), expire);
		int n = nodeProtocols == null ? 0 : nodeProtocols.length;
		for (int i=0; i<n; i++) {
			/** 
			 * 新会话先安装节点协议用于登陆验证，验证通过后由rebindNodePipe重新绑定为节点会话 */
			session.install(nodeProtocols[i]);
		}
		for (node = defaultProtocols.getFirst(); node!=null;) {
			Node next = node.next;
			Protocol ptl = (Protocol)node.data;
			session.install(ptl);
			node = next;
		}
		Task[] ts = route.getTasks();
		n = ts == null ? 0 : ts.length;
		for (int i=0; i<n; i++) {
			node = new Node(ts[i]);
			// Each task remembers its node so report and rebindNodePipe can unlink it from
			// whichever chain holds it.
			ts[i].markPos(node);
			freeTasks.add(node, false);
		}
		return true;
	}
	
	public void setRebindNodePipeListener(Listener l) {
		rebindListener = l;
	}
	public Listener getRebindNodePipeListener() {
		return rebindListener;
	}
	Listener rebindListener;
	/**
	 * 重新绑定节点管道，做两件事情，一是把当前会话变为节点会话，并设置路由属性，
	 * 二是注销同名的已有节点用户，并将该会话加入到节点会话链中。
	 *
	 * @param name 要重新连接的节点的名称
	 * @param password 要连接的节点和自己建立双向验证的密钥
	 * @param session 等待重新绑定的会话
	 * @return 重新连接是否成功
	 */
	public synchronized boolean rebindNodePipe(String name, String password, Session session) {
		// Synchronized with createNodePipe, so node sessions are not rebound and created at the
		// same moment.
		if (name == null) {
			return false;
		}
		PipeKey pk = new PipeKey(name, password);
		//getValue的参数一表示节点名称类型，二表示具体的节点名称
		String param = config.getValue("pipe", pk.name);
		Log.println("name:"+name);
		Log.println("rebindNodePipe param:"+param);
		if (param == null) {
			return false;
		}
		// Example: config "*:*,k1" accepts password "k1"; a null password never matches because
		// key.equals(null) is false.
		PipeKey localPk = PipeKey.createPipKey(pk.name, param);
		//防止密钥值不一致的情况
		if (localPk.key.equals(pk.key)) {
			Log.println("node connect ok!.....");
			/** 会话不再过期了, 参数一会话开始计算的时间，二计算的有效时间长短，如果其中一个是0，另外一个是-1，过期则无效*/
			session.setExpire(0, -1);
			// The route's tasks leave the worker chains; from here the NodeUser built below polls
			// this route with its own threads.
			Task[] tasks = session.getRoute().getTasks();
			int n = tasks == null ? 0 : tasks.length;
			for (int i=0; i<n; i++) {
				Node node = tasks[i].getMarkPos();//获取任务的位置
				if (node != null) {
					node.removeFromBindChain();
				}
			}
			// Leaving sessions also takes the session out of run's expiry sweep.
			Node node = session.getMarkPos();
			if (node != null) {
				node.removeFromBindChain();
			}
			// Only the first node session with the same name is logged out; its closed session
			// stays linked until getNodePipe finds it closed and removes it.
			for (node = nodeSessions.getFirst(); node != null; node = node.next) {
				Session s = (Session)node.data;//获取当前的每个节点会话
				NodeUser u = (NodeUser)s.getUser();//用户节点从每个节点会话中获取
				//获取的名称跟要连接的节点名称相符
				if (u.getName().equals(name)) {
					u.logout();//注销节点用户
					break;
				}
			}
			Route route = session.getRoute();//获取会话中的路由
			route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);//设置每个周期接收业务的消息数量
			route.setMaxStorehouseSize(maxStorehouseSize);//设置仓库的容量
			route.setMaxDeliverPerTime(maxDeliverPerTime);//设置每次发送的消息量
			// The null verify code means this side sends none, since the peer has already passed
			// the key check.
			session.setUser(new NodeUser(session.getId(), name, session, null));
			node = new Node(session);//会话节点加入会话链
			session.markPos(node);
			nodeSessions.add(node, false);
			if (rebindListener != null) {
				rebindListener.onEvent(0, session);
			}
			/** 会话不再过期了 */
			session.setExpire(0, -1);
			return true;
		}
		return false;
	}
	
	/**
	 * 获取节点对应的用户会话管道，如autoConnect为true则，且没有会话则自动新建会话并连接
	 *
	 * @param name 要获取用户会话管道的节点名称
	 * @param autoConnect 当没有找到时是否主动建立连接
	 */
	public Session getNodePipe(String name, boolean autoConnect) {
		/** 已经存在了则直接放回，如果没有，则逐一创建 */
		for (Node node = nodeSessions.getFirst(); node != null;) {
			Node next = node.next;
			Session s = (Session)node.data;
			NodeUser u = (NodeUser)s.getUser();
			if (u.getName().equals(name)) {
				if (!s.isClosed()) {
					return s;					
				}
				else {
					/** 如果关闭了则从链中清除 */
					nodeSessions.remove(node);
				}
			}
			node = next;
		}
		if (!autoConnect) {
			return null;
		}
		/** 创建会话 */
		String param = config.getValue("pipe", name);
		if (param == null) {
			return null;
		}
		PipeKey pk = PipeKey.createPipKey(name, param);
		// A host or port of * in config marks a peer that is expected to connect in, so nothing is
		// dialed and null is returned.
		if (pk.host == null || pk.host.equals("*") || pk.port == 0) {
			return null;
		}
		else {
			return createNodePipe(pk);
		}
	}
	/**
	 * 获取节点对应的用户会话管道，如autoConnect为true则，且没有会话则自动新建会话并连接
	 */
	public Session getNodePipe(PipeKey pk, boolean autoConnect) {
		if (pk == null) {
			return null;
		}
		String desName = pk.getFullName();
		/** 已经存在了则直接放回，如果没有，则逐一创建 */
		for (Node node = nodeSessions.getFirst(); node != null;) {
			Node next = node.next;
			Session s = (Session)node.data;
			NodeUser u = (NodeUser)s.getUser();
			if (u.getName().equals(desName)) {
				if (!s.isClosed()) {
					return s;					
				}
				else {
					/** 如果关闭了则从链中清除 */
					nodeSessions.remove(node);
				}
			}
			node = next;
		}
		if (!autoConnect) {
			return null;
		}
		/** 创建会话 */
		return createNodePipe(pk);
	}
	/**
	 * 创建一个节点会话，参数为要创建的节点会话的目标pipeKey,
	 * 服务根据pipeKey的key值和本地配置的key值，对目标进行验证
	 *
	 * @param pk 目标节点的pipeKey， 创建的会话会有服务自动创建并作为节点会话管理
	 * @return 新创建的节点会话
	 */
	public synchronized Session createNodePipe(PipeKey pk) {
		// Builds the Client, installs the node protocols, sets receive mode and route limits, then
		// attaches a NodeUser whose threads drive the route and send the verify code. Client.start
		// is not called. The session is linked into nodeSessions before the synchronous connect
		// request waits up to SERVER_REQ_EXPIRE_PERIOD.
		Client client = null;
		try {
			String verifyCodeStr = config.getValue("root", "verifyCode");
			if (verifyCodeStr == null) {
				verifyCodeStr = "";//没有配置验证码时发送空验证码，对端bind同样不校验
			}
			client = new Client(pk.host, pk.port, verifyCodeStr);
			int n = nodeProtocols == null ? 0 : nodeProtocols.length;
			for (int i=0; i<n; i++) {
				client.install(nodeProtocols[i]);
			}
			int receiveMode = 2;
			String receiveModeStr = config.getValue("root", "receiveMode");
			if (receiveModeStr != null) {
				if (receiveModeStr.equals("1"))
					receiveMode = 1;
			}
			client.getRoute().setReceiveMode(receiveMode);
            Route route = client.getRoute();//在此方法中创建的会话是客户端管道对应的会话
			route.setMaxReceiveNumPerPeriod(maxReceiveNumPerPeriod);
			route.setMaxStorehouseSize(maxStorehouseSize);
			route.setMaxDeliverPerTime(maxDeliverPerTime);
			client.setUser(new NodeUser(client.getId(), pk.getFullName(), client, verifyCodeStr.getBytes("utf-8")));
			Node node = new Node(client);
			client.markPos(node);
			nodeSessions.add(node, false);//每个节点一个会话，此会话即用户节点管道对应的会话
			// 同步发送认证信息
			SyncLockManager slm = SyncLockManager.getInstance();
			// The request carries this service's full name and the peer's key; the reply code
			// selects the outcome below.
			PResult result = slm.request(new NReq_Node_Connect(getFullName(), pk.key), client, SERVER_REQ_EXPIRE_PERIOD);
			int rs = result.getResultCode();
			// 0 keeps the session as non-expiring; 1 closes it and passes the error message to the
			// listener; 2 closes it and dials again with the PipeKey returned in the result data;
			// any other code closes it and returns null.
			switch (rs) {
				case 0:{
					/** 连接成功 */
					Log.println("\u8fde\u63a5\u6210\u529f\uff1a");
					client.setExpire(0, -1);
					if (rebindListener != null) {
						rebindListener.onEvent(rs, client);
					}
					break;
				}
				case 1:{
					/** 连接不成功 */
					String msg = result.getErrorMessage();
					Log.println("\u8fde\u63a5\u5931\u8d25\uff1a"+msg);
					client.close();
					client = null;
					if (rebindListener != null) {
						rebindListener.onEvent(rs, msg);
					}
					break;
				}
				case 2:{
					/** 连接信息改变，需要重新连接 */
					pk = (PipeKey)result.getResultData();
					client.close();
					/** 用新的连接信息重新连接 */
					client = (Client)createNodePipe(pk);
					break;
				}
				default: {
					Log.println("\u8fde\u63a5\u5931\u8d25\uff1a"+rs);
					client.close();
					if (rebindListener != null) {
						rebindListener.onEvent(rs, client);
					}
					client = null;
					break;
				}
			}
			return client;
		}
		catch (Exception exp) {
			Log.println(exp.toString());
			if (client != null) {
				client.close();
			}
		}
		return null;
	}
	/** 同步请求过期的时间 */
	public static int SERVER_REQ_EXPIRE_PERIOD = 30000;
	public void closeAllSessions() {
		// Successors are saved before each close, in case closing unlinks the node.
		for (Node node = sessions.getFirst(); node != null;) {
			Node next = node.next;
			Session session = (Session)node.data;
			Log.println("Sevice closeAllSessions....");
			session.close();
			node = next;
		}
		for (Node node = nodeSessions.getFirst(); node != null;) {
			Node next = node.next;
			((Session)node.data).close();
			node = next;
		}
	}
	public void stop() {
		// Clearing the flag lets run exit after its current one-second sleep.
		beActived = false;
		closeAllSessions();
		if (pipeServer != null) {
			pipeServer.stop();
		}
		workerManager.stop();
	}
	public synchronized Task getNextTask() {
		// Takes a free task and links it into processingTasks, or returns null when none are free.
		Node node = freeTasks.removeFrom(true);
		if (node == null) {
			return null;
		}
		processingTasks.add(node, false);
		return (Task)node.data;
	}
	public synchronized void report(Task task) {
		Node node = task.getMarkPos();
		if (node != null) {
			node.removeFromBindChain();
		}
		// Unfinished tasks return to freeTasks for another turn; finished ones stay unlinked.
		if (!task.checkStatus(Task.STATUS_FINISHED)) {
			freeTasks.add(node, false);
		}
	}
	Thread myThread;
	int sleepTime = 1000;
	volatile boolean beActived = false;
	public static final int SESSION_UNLOGIN_TIMEOUT_DEFAULT = 60000;
	/**
	 * Installed on every bound and every dialed session; both are built with this service.
	 */
	Protocol[] nodeProtocols = new Protocol[]{new NReq_Node_Connect(this),
                                              new NRsp_Node_Connect(this)};
	public void run() {
		/** 这里只检测未登陆会话的过期并关闭，没有实现对节点会话的检测和断线重连。 */
		beActived = true;
		while (beActived) {
			try {
				Thread.sleep(sleepTime);
				// Only sessions on the sessions chain are checked, so rebound node sessions are
				// never closed here.
				for (Node node = sessions.getFirst(); node != null;) {
					Node next = node.next;
					Session session = (Session)node.data;
					if (session.isExpired()) {
						Log.println("session is expired.....");
						session.close();
					}
					node = next;
				}
			}
			catch (Exception exp) {
				
			}
		}
	}
	/** 路由接收缓冲区链最大接收个数（每个管道一个） */
	int maxReceiveNumPerPeriod = 1000;
	/** 路由的仓库链容量 */
	int maxStorehouseSize = 10000;
	/** 路由每次发送数据量的最大值 */
	int maxDeliverPerTime = 1024*1024;
}
