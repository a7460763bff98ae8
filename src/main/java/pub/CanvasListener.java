package pub;

//! 控件事件监听接口.
/*! 事件号: 1001 按下(确定键), 1002 焦点移动(可忽略), 1050/1051 焦点离开面板下边/上边
 * (Widget.EVENT_DOWN/EVENT_UP), 2001 牌被选中, 2002 牌被取消选中.
 */
public interface CanvasListener {
	//! 按钮或容器事件.
	public void onButton(Object source,int event);
	//! 选项改变.
	public void onItemChanged(Object source,boolean byUser);
}
