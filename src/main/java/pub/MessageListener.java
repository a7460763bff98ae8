package pub;

//! 消息对话框的回调接口.
/*! GameUtil.showMessage(String,MessageListener,int,int) 显示的对话框关闭时调用.
 */
public interface MessageListener {
	//! 对话框关闭. signal 为按钮: 3 是/确定, 4 否/取消, 5 退出应用程序; tag 为显示时给的标记.
	public void onStateChanged(int signal,int tag);
}
