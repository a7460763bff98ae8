package pub;

//! 网络连接事件监听接口.
/*! NetConnection 在它的派发线程上调用这些方法. onPacket 调用时持有监听者对象的锁,
 * 所以在 synchronized 方法里调用 NetConnection.exchange 的监听者会先处理完应答,
 * 再收到随后到达的封包.
 */
public interface NetListener {
	//! 收到非同步等待的封包. 返回 true 表示已处理(连接不使用返回值).
	public boolean onPacket(int command,Packet packet);
	//! 网络层的提示或错误消息.
	public void showMessage(int code,String text);
	//! 连接被对方关闭或出错断开(调用 close() 造成的关闭不报告).
	public void onConnectionLost();
	//! 约每秒一次的定时通知, now 为 System.currentTimeMillis().
	public void onTimeout(long now);
}
