package pub;

//! 确认对话框的回调接口.
/*! GameUtil.showDialog(String,DialogListener,int,int) 显示的对话框关闭时调用.
 */
public interface DialogListener {
	//! 对话框关闭. type 为按钮: 3 是/确定, 4 否/取消, 5 退出应用程序; code 为显示时给的编号.
	public void onMenuCommand(int type,int code);
}
