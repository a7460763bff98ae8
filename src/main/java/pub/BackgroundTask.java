/*
 * Runs one callback on a new thread: after construction, each start() begins a fresh thread whose
 * run() calls target.onEvent(id, value), and does nothing when target is null.
 */
package pub;

//! 后台任务.
/*! 在新线程中调用 target.onEvent(id,value).
 */
public final class BackgroundTask implements Runnable {
	//! 回调对象.
	private final ServerConstants target;
	//! 任务编号.
	private final int id;
	//! 任务参数.
	private final Object value;

	//! 构造函数.
	public BackgroundTask(ServerConstants target,int id,Object value) {
		this.target=target;
		this.id=id;
		this.value=value;
	}

	//! 启动新线程执行任务.
	public final void start() {
		new Thread(this).start();
	}

	//! 线程体.
	public final void run() {
		if(target!=null) {
			target.onEvent(id,value);
		}
	}
}
