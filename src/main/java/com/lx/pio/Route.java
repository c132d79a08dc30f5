/*
 * Moves length-prefixed frames between a Pipe and a Session. sendData queues frames and sendNext
 * writes them in bounded chunks; receiveNext reads frames into the storehouse under rate and size
 * limits, and process hands them to the session's deliver. The three steps run as the Tasks from
 * getTasks, each behind its own tryLock, so a busy step is skipped rather than waited for. Errors
 * go through fail, which shuts the pipe, finishes the tasks and tells the listener; close flushes
 * the queue first and sends no event.
 */
package com.lx.pio;

import com.lx.util.Chain;
import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.work.Task;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 路由：在管道和会话之间搬运帧。每帧是4字节大端长度，后面是该长度的字节。
 * <br>拨号端的第一帧是它的验证码，接受端把收到的第一帧当作对端验证码，不一致则关闭。
 * <br>接收、发送、处理三步各自防止重入，互不阻塞。
 */
public class Route {
	public static final int EVENT_VERIFY_ERROR = 0x101;
	public static final int EVENT_IO_ERROR = 0x102;
	public long id;
	Pipe pipe;
	Session deliverable;
	byte[] verifyCode;
	boolean verifyPending = false;
	Listener listener;
	boolean closed = false;
	int receiveMode = 1;
	boolean autoSetting = false;
	int checkPeroid = 1000;
	int maxReceiveNumPerPeriod = 1000;
	int maxStorehouseSize = 10000;
	int maxDeliverPerTime = 1024*1024;
	int recBufferSize = 50*1024;
	int sendBufferSize = 50*1024;
	/** 收到的帧：未处理的仓库 */
	Chain storehouse = new Chain();
	Chain sendQueue = new Chain();
	long periodStart;
	int periodCount;
	/**
	 * Partial-frame state kept between readFrame calls: the header bytes read so far, then the
	 * body being filled; body is null while the header is incomplete.
	 */
	byte[] head = new byte[4];
	int headPos;
	byte[] body;
	int bodyPos;
	/**
	 * The frame currently being written and how much of it is out, so a frame cut off by the
	 * budget resumes at sendPos on the next call.
	 */
	byte[] sending;
	int sendPos;
	ReentrantLock receiveLock = new ReentrantLock();
	ReentrantLock sendLock = new ReentrantLock();
	ReentrantLock processLock = new ReentrantLock();
	Task[] tasks = new Task[]{
		new Task() { public void run() { receiveNext(0); } },
		new Task() { public void run() { sendNext(); } },
		new Task() { public void run() { process(); } }};
	/** 拨号端 */
	public Route(Pipe pipe, Session session) {
		this.pipe = pipe;
		this.deliverable = session;
	}
	/** 接受端，verifyCode为null时接受任何验证码 */
	public Route(Pipe pipe, Session session, byte[] verifyCode) {
		this(pipe, session);
		this.verifyCode = verifyCode;
		verifyPending = true;
	}
	public void setDeliverable(Session session) {
		deliverable = session;
	}
	public void setListener(Listener l) {
		listener = l;
	}
	/** 1：阻塞读到一个完整帧；2：不阻塞，不完整的帧留到下次 */
	public void setReceiveMode(int mode) {
		receiveMode = mode;
	}
	/** 允许时，超过接收缓冲的帧使缓冲增大，否则关闭路由 */
	public void enableAutoSetting(boolean enable) {
		autoSetting = enable;
	}
	public void setCheckPeroid(int ms) {
		checkPeroid = ms;
	}
	public void setMaxReceiveNumPerPeriod(int n) {
		maxReceiveNumPerPeriod = n;
	}
	public void setMaxStorehouseSize(int n) {
		maxStorehouseSize = n;
	}
	public void setMaxDeliverPerTime(int n) {
		maxDeliverPerTime = n;
	}
	public void setRecBufferSize(int size) {
		recBufferSize = size;
	}
	public void setSendBufferSize(int size) {
		sendBufferSize = size;
	}
	public Task[] getTasks() {
		return tasks;
	}
	public void sendVerifyCode(byte[] code) {
		sendData(code);
	}
	/** 把一帧放入发送队列 */
	public void sendData(byte[] data) {
		// Example: 3 data bytes give a 7-byte frame whose header is 00 00 00 03, the length in
		// big-endian order.
		int len = data.length;
		byte[] frame = new byte[len + 4];
		frame[0] = (byte)(len >>> 24);
		frame[1] = (byte)(len >>> 16);
		frame[2] = (byte)(len >>> 8);
		frame[3] = (byte)len;
		System.arraycopy(data, 0, frame, 4, len);
		sendQueue.add(new Node(frame), false);
	}
	/**
	 * 接收帧放入仓库，maxNum大于0时本次最多接收maxNum帧；
	 * 每个检测周期最多接收maxReceiveNumPerPeriod帧，仓库满则暂停接收
	 */
	public void receiveNext(int maxNum) {
		if (closed || !receiveLock.tryLock()) {
			return;
		}
		try {
			int count = 0;
			// A maxNum of 0 or less sets no count limit, so the loop then stops only on the period
			// limit, a full storehouse, a missing frame or closure.
			while (!closed && (maxNum <= 0 || count < maxNum)) {
				long now = System.currentTimeMillis();
				if (now - periodStart >= checkPeroid) {
					periodStart = now;
					periodCount = 0;
				}
				if (periodCount >= maxReceiveNumPerPeriod || storehouse.getCount() >= maxStorehouseSize) {
					break;
				}
				// Only the first read of a mode-1 call blocks; later frames in the same call are
				// taken only if already available, so one call waits at most once.
				byte[] frame = readFrame(receiveMode == 1 && count == 0);
				if (frame == null) {
					break;
				}
				count++;
				// The verify frame is used up here: it does not count against the period and is
				// never stored.
				if (verifyPending) {
					if (verifyCode != null && !Arrays.equals(verifyCode, frame)) {
						Log.println("route verify code error");
						fail(EVENT_VERIFY_ERROR);
						return;
					}
					verifyPending = false;
					continue;
				}
				periodCount++;
				storehouse.add(new Node(frame), false);
			}
		}
		catch (IOException exp) {
			/* 对端关闭前发来的帧先交给会话 */
			process();
			fail(EVENT_IO_ERROR);
		}
		finally {
			receiveLock.unlock();
		}
	}
	/** 读一个完整帧，不阻塞且数据不够时返回null，已读的部分留到下次 */
	byte[] readFrame(boolean block) throws IOException {
		// The header is gathered first; a -1 from the pipe becomes EOFException, which receiveNext
		// handles as an I/O failure.
		while (body == null) {
			int n = pipe.read(head, headPos, 4 - headPos, block);
			if (n < 0) {
				throw new EOFException();
			}
			if (n == 0) {
				return null;
			}
			headPos += n;
			if (headPos == 4) {
				int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
				// With autoSetting the buffer grows to the frame size; without it, for example, a
				// 50*1024+1 byte frame against the default 50*1024 throws and closes the route. A
				// negative length always throws.
				if (len < 0 || (len > recBufferSize && !autoSetting)) {
					throw new IOException("frame length " + len + " over receive buffer " + recBufferSize);
				}
				if (len > recBufferSize) {
					recBufferSize = len;
				}
				body = new byte[len];
				bodyPos = 0;
				headPos = 0;
			}
		}
		while (bodyPos < body.length) {
			int n = pipe.read(body, bodyPos, body.length - bodyPos, block);
			if (n < 0) {
				throw new EOFException();
			}
			if (n == 0) {
				return null;
			}
			bodyPos += n;
		}
		byte[] frame = body;
		body = null;
		return frame;
	}
	/** 发送队列中的帧，每次最多maxDeliverPerTime字节，分成不超过发送缓冲的块写出 */
	public void sendNext() {
		if (closed || !sendLock.tryLock()) {
			return;
		}
		try {
			writeSome(maxDeliverPerTime);
		}
		catch (IOException exp) {
			fail(EVENT_IO_ERROR);
		}
		finally {
			sendLock.unlock();
		}
	}
	void writeSome(int budget) throws IOException {
		while (budget > 0) {
			if (sending == null) {
				Node node = sendQueue.removeFrom(true);
				if (node == null) {
					return;
				}
				sending = (byte[])node.data;
				sendPos = 0;
			}
			// Example: with the default 50*1024 buffer and 1024*1024 budget, a 70000-byte frame
			// goes out as 51200 and then 18800 bytes.
			int n = Math.min(Math.min(sendBufferSize, budget), sending.length - sendPos);
			pipe.write(sending, sendPos, n);
			sendPos += n;
			budget -= n;
			if (sendPos >= sending.length) {
				sending = null;
			}
		}
	}
	/** 把仓库中的帧交给会话 */
	public void process() {
		if (deliverable == null || !processLock.tryLock()) {
			return;
		}
		try {
			Node node;
			while ((node = storehouse.removeFrom(true)) != null) {
				deliverable.deliver((byte[])node.data);
			}
		}
		finally {
			processLock.unlock();
		}
	}
	/** 关闭路由：先尽量发完队列中的帧，再关闭管道 */
	public void close() {
		if (closed) {
			return;
		}
		try {
			// Waits up to one second for a running sendNext; if the lock is not obtained, the
			// queued frames are not written and the pipe is shut anyway.
			if (sendLock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					writeSome(Integer.MAX_VALUE);
				}
				finally {
					sendLock.unlock();
				}
			}
		}
		catch (Exception exp) {
		}
		shut();
	}
	void shut() {
		// closed is set before the pipe closes so steps that start afterwards return at once;
		// marking the tasks finished stops them being handed out again.
		closed = true;
		pipe.close();
		for (int i=0; i<tasks.length; i++) {
			tasks[i].setStatus(Task.STATUS_FINISHED);
		}
	}
	/** 出错：关闭路由和管道，并通知监听者 */
	void fail(int event) {
		// A route already closed, by close or an earlier fail, sends no event.
		if (closed) {
			return;
		}
		shut();
		if (listener != null) {
			listener.onEvent(event, this);
		}
	}
}
