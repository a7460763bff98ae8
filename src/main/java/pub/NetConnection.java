/*
 * Keeps at most one live Link, swapped under this object's lock by connect() and close(). Every
 * other piece of per-connection state lives in the Link and is guarded by the Link's own lock. The
 * reader thread puts each frame either into the Link's reply slot, when a synchronous send is
 * waiting for that command, or into the queue. The pump thread drains the queue to the listener
 * and raises the timer and loss callbacks. exchange() combines connect, a synchronous send and
 * endSync in that order.
 */
package pub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

//! 网络连接.
/*! 经 javax.microedition.io.Connector 的 "socket://主机:端口" 连接服务器. 主机取系统属性
 * server.host(设置了时), 否则取 ServerInfo.ip.
 *
 * 每个连接有两个线程: 读线程按帧读入封包(命令号最高位为1时包头12字节, 长度 = 总长-12;
 * 否则包头8字节, 长度 = 总长-8); 派发线程把非同步等待的封包按到达顺序交给
 * listener.onPacket(持有 listener 对象的锁), 约每秒调用一次 listener.onTimeout(当前时间),
 * 对方断开或读写出错时调用一次 listener.onConnectionLost(close() 造成的关闭不报告).
 *
 * 同步方式: send(p,expected) 等待命令号为 expected 的应答(最多15秒), 放在 lastReply 中.
 * 从此直到 endSync() 为止, 其他封包(以及断线通知)暂存不派发; endSync() 结束同步
 * 方式而不关闭连接, 暂存的封包随即派发.
 */
public final class NetConnection {
	//! 同步等待的超时(毫秒).
	private static final long REPLY_TIMEOUT=15000L;
	//! 定时通知的间隔(毫秒).
	private static final long TICK=1000L;
	//! 允许的最大封包长度.
	private static final int MAX_FRAME=1<<20;

	//! 最近一次同步请求的应答.
	public Packet lastReply;
	//! 事件监听者.
	private NetListener listener;
	//! 当前连接, 未连接时为 null.
	private Link link;

	//! 构造函数.
	public NetConnection() {
	}

	//! 设置事件监听者.
	public final void setListener(NetListener l) {
		listener=l;
	}

	//! 连接服务器并启动读线程和派发线程; 先悄悄关闭原有的连接. 第二个参数不使用.
	public final boolean connect(ServerInfo s,boolean b) {
		// Closing first marks the old Link closed, so its pump exits without reporting a
		// connection loss.
		close();
		if(s==null) return false;
		String host=System.getProperty("server.host");
		if(host==null || host.length()==0) {
			// The IP is preferred over the host field.
			host=(s.ip!=null)?s.ip:s.host;
		}
		if(host==null) return false;
		Link l=new Link();
		try {
			l.socket=(StreamConnection)Connector.open("socket://"+host+":"+s.port,Connector.READ_WRITE,true);
			l.in=l.socket.openDataInputStream();
			l.out=l.socket.openDataOutputStream();
		}
		catch(IOException e) {
			// shut() closes whichever of the socket and streams were opened before the failure.
			l.shut();
			return false;
		}
		catch(RuntimeException e) {
			l.shut();
			return false;
		}
		// Publishing the Link under this lock pairs with close(), which swaps it out under the
		// same lock.
		synchronized(this) {
			link=l;
		}
		l.start();
		return true;
	}

	//! 发送封包: 写 p.getInt(4)+(命令号<0?12:8) 个字节. expected 为 -1 时立即返回;
	//! 否则等待命令号为 expected 的封包(最多15秒), 放在 lastReply 中, 超时或出错返回 false.
	public final boolean send(Packet p,int expected) {
		Link l=link;
		if(l==null || p==null) return false;
		// The header size depends on the command's sign bit. Command 512 with length 84 gives 92
		// bytes; a negative command adds 12. The count is then clamped to the buffer size and to
		// zero.
		int n=p.getInt(4)+(p.getInt(0)<0?12:8);
		if(n>p.length()) n=p.length();
		if(n<0) n=0;
		if(-1==expected) {
			return l.write(p.bytes(),n);
		}
		// The flags are set before writing so that a reply arriving immediately is caught as the
		// reply rather than queued. sync also stops the pump from dispatching.
		synchronized(l) {
			l.sync=true;
			l.waiting=true;
			l.expected=expected;
			l.reply=null;
		}
		if(!l.write(p.bytes(),n)) {
			synchronized(l) {
				// Clearing waiting stops the reader from taking a later packet as the reply.
				l.waiting=false;
			}
			return false;
		}
		long end=System.currentTimeMillis()+REPLY_TIMEOUT;
		synchronized(l) {
			// The reader notifies for every packet, so the loop rechecks its conditions and the
			// remaining time after each wakeup.
			while(l.waiting && !l.lost && !l.closed) {
				long left=end-System.currentTimeMillis();
				if(left<=0) break;
				try {
					l.wait(left);
				}
				catch(InterruptedException e) {
					break;
				}
			}
			l.waiting=false;
			Packet r=l.reply;
			l.reply=null;
			// On timeout, loss or close, lastReply keeps its previous value.
			if(r==null) return false;
			lastReply=r;
			return true;
		}
	}

	//! 结束同步方式, 不关闭连接; 暂存的封包随即派发给 onPacket.
	public final void endSync() {
		Link l=link;
		if(l==null) return;
		synchronized(l) {
			// Waking the pump lets it drain the packets queued during the synchronous phase.
			l.sync=false;
			l.notifyAll();
		}
	}

	//! 关闭连接, 停止线程, 不报告 onConnectionLost.
	public final void close() {
		Link l;
		synchronized(this) {
			// Taking and clearing the field under the lock means each Link is shut only once, even
			// with concurrent calls.
			l=link;
			link=null;
		}
		if(l!=null) {
			l.shut();
		}
	}

	//! 是否连接着.
	public final boolean isConnected() {
		Link l=link;
		if(l==null) return false;
		synchronized(l) {
			return !l.lost && !l.closed;
		}
	}

	//! 进入牌桌: 新连接到 s.server, 发送入座请求(命令512), 等待应答(0x80000200)并返回之;
	//! 失败时关闭连接并返回 null. 之后的封包交给 onPacket.
	public final Packet exchange(SavedState s) {
		// connect() also closes any existing connection.
		if(s==null || !connect(s.server,false)) {
			return null;
		}
		// 92 bytes is an 8-byte header plus the 84 in the length field. The fields sit at 8
		// (table), 10 (seat), 12 (reconnect), 16 (user, 20 bytes), 36 (password, 16 bytes) and 52
		// (room, 40 bytes), ending exactly at 92.
		Packet p=new Packet(92);
		p.setInt(0,512);
		p.setInt(4,84);
		p.setShort(8,s.tableNo);
		p.setShort(10,(short)s.seat);
		p.setInt(12,s.reconnect);
		p.setBytes(16,s.userId,20);
		p.setBytes(36,s.password,16);
		p.setBytes(52,s.roomId,40);
		if(!send(p,0x80000200)) {
			close();
			return null;
		}
		// After endSync the pump resumes, but per NetListener it blocks on the listener's lock
		// while the caller holds it.
		endSync();
		return lastReply;
	}

	//! 发送保持连接的封包(命令272).
	public final void ping() {
		Packet p=new Packet(16);
		p.setInt(0,272);
		p.setInt(4,8);
		p.setInt(8,0);
		// Only the low 32 bits of the time are sent.
		p.setInt(12,(int)System.currentTimeMillis());
		send(p,-1);
	}

	//! 发送离开牌桌的封包(命令513).
	public final void leave() {
		Packet p=new Packet(12);
		p.setInt(0,513);
		p.setInt(4,4);
		p.setInt(8,0);
		send(p,-1);
	}

	//! 一次连接: 套接字, 流, 暂存队列, 同步状态和两个线程.
	private final class Link implements Runnable {
		StreamConnection socket;
		DataInputStream in;
		DataOutputStream out;
		//! 等待派发的封包.
		final Vector queue=new Vector();
		//! 写锁.
		final Object writeLock=new Object();
		//! 同步方式.
		boolean sync;
		//! 正在等待应答.
		boolean waiting;
		//! 等待的命令号.
		int expected;
		//! 收到的应答.
		Packet reply;
		//! 连接已断.
		boolean lost;
		//! 已关闭.
		boolean closed;
		//! 读线程.
		Thread reader;
		//! 派发线程.
		Thread pump;

		//! 启动两个线程.
		final void start() {
			// Both threads run this same object; run() tells them apart by comparing against the
			// reader field, which is assigned before either thread starts.
			reader=new Thread(this);
			pump=new Thread(this);
			reader.start();
			pump.start();
		}

		//! 线程体.
		public final void run() {
			if(Thread.currentThread()==reader) {
				read();
			}
			else {
				dispatch();
			}
		}

		//! 写出字节.
		final boolean write(byte[] b,int n) {
			// The state check uses the Link lock, but the write uses a separate lock. Concurrent
			// sends therefore do not interleave, and the reader never waits on a slow write.
			synchronized(this) {
				if(lost || closed) return false;
			}
			try {
				synchronized(writeLock) {
					out.write(b,0,n);
					out.flush();
				}
				return true;
			}
			catch(IOException e) {
				return false;
			}
		}

		//! 读线程: 按帧读入.
		private final void read() {
			try {
				while(true) {
					int cmd=in.readInt();
					int len=in.readInt();
					// With a negative command the header is 12 bytes, the extra 4 being read as
					// part of the body. For example, 0x80000200 with length 4 gives a total of 16,
					// so bytes 8 to 15 are read.
					int total=len+(cmd<0?12:8);
					if(len<0 || total>MAX_FRAME) {
						break;
					}
					Packet p=new Packet(total);
					p.setInt(0,cmd);
					p.setInt(4,len);
					in.readFully(p.bytes(),8,total-8);
					synchronized(this) {
						// Returning here skips setting lost, so a close() never turns into a loss
						// report.
						if(closed) return;
						if(waiting && cmd==expected) {
							reply=p;
							waiting=false;
						}
						else {
							queue.addElement(p);
						}
						notifyAll();
					}
				}
			}
			catch(IOException e) {
			}
			catch(RuntimeException e) {
			}
			// Reached on end of stream, on a read error, or when a frame length is negative or
			// over the limit.
			synchronized(this) {
				lost=true;
				notifyAll();
			}
		}

		//! 派发线程: 派发封包, 定时通知, 断线通知.
		private final void dispatch() {
			long last=System.currentTimeMillis();
			while(true) {
				Packet p=null;
				boolean tick=false;
				boolean dead=false;
				synchronized(this) {
					while(!closed) {
						// Priority order is queued packet first, then loss, then timer tick. A
						// loss is reported only after the queue is empty and sync mode has ended.
						if(!sync && !queue.isEmpty()) {
							p=(Packet)queue.elementAt(0);
							queue.removeElementAt(0);
							break;
						}
						if(lost && !sync) {
							dead=true;
							break;
						}
						long now=System.currentTimeMillis();
						if(!lost && now-last>=TICK) {
							tick=true;
							last=now;
							break;
						}
						try {
							// Before a loss, this sleeps until the next tick; for example, 400 ms
							// after the last tick it waits 600 ms. After a loss it re-polls once
							// per TICK.
							wait(lost?TICK:TICK-(now-last));
						}
						catch(InterruptedException e) {
						}
					}
					if(closed) return;
				}
				NetListener l=listener;
				// Without a listener, packets and ticks are discarded, and the thread ends once
				// the loss is seen.
				if(l==null) {
					if(dead) return;
					continue;
				}
				try {
					if(p!=null) {
						// 等到监听者空闲(例如 exchange 的调用者处理完应答)再派发; 其间关闭了就不再派发.
						synchronized(l) {
							if(!isClosed()) {
								l.onPacket(p.getInt(0),p);
							}
						}
					}
					else if(dead) {
						synchronized(this) {
							// Marking closed before the callback makes isConnected false and stops
							// any later dispatch.
							closed=true;
						}
						l.onConnectionLost();
						return;
					}
					else if(tick && !isClosed()) {
						l.onTimeout(System.currentTimeMillis());
					}
				}
				catch(RuntimeException e) {
					// A listener exception is printed, and the pump keeps running.
					e.printStackTrace();
				}
			}
		}

		//! 是否已关闭.
		private final synchronized boolean isClosed() {
			return closed;
		}

		//! 关闭: 停止线程, 关闭流和套接字.
		final void shut() {
			synchronized(this) {
				// Setting closed first stops the pump. Closing the input stream makes the reader's
				// blocked read fail, and the reader then sees closed.
				closed=true;
				notifyAll();
			}
			try {
				if(in!=null) in.close();
			}
			catch(IOException e) {
			}
			try {
				if(out!=null) out.close();
			}
			catch(IOException e) {
			}
			try {
				if(socket!=null) socket.close();
			}
			catch(IOException e) {
			}
		}
	}
}
