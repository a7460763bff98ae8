package pub;

//! 视口.
/*! 当前绘制区域(大厅中正在布局或绘制的那张牌桌), 所有成员都是静态的, 全局共享.
 */
public final class ViewPort {
	//! 视口左上角坐标.
	public static int x,y;
	//! 视口宽度和高度.
	public static int width,height;

	//! 构造函数.
	public ViewPort() {
	}

	//! 设置视口.
	public static final void set(int x,int y,int w,int h) {
		ViewPort.x=x;
		ViewPort.y=y;
		ViewPort.width=w;
		ViewPort.height=h;
	}
}
