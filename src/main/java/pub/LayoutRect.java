package pub;

//! 布局矩形.
/*! 只是一组坐标, 控件取用时都复制一份, 调用者可以反复修改同一个实例.
 */
public final class LayoutRect {
	//! 左上角坐标.
	public int x,y;
	//! 宽度和高度.
	public int width,height;

	//! 构造函数, 宽高为0.
	public LayoutRect(int x,int y) {
		this.x=x;
		this.y=y;
	}

	//! 构造函数.
	public LayoutRect(int x,int y,int w,int h) {
		set(x,y,w,h);
	}

	//! 设置位置和尺寸.
	public final void set(int x,int y,int w,int h) {
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
	}
}
