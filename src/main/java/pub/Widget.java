package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

//! 控件基类.
/*! 按键协议:
 * - 画布把按键码交给 ButtonGroup.keyPressed(keyCode). 按键组换算成游戏动作
 *   (Canvas.UP, DOWN, LEFT, RIGHT, FIRE; 其他键为0; 等于 setFireKey 设的键码也算 FIRE).
 * - 按键组先把游戏动作交给当前活动的子控件 keyPressed(gameAction) (activate() 指定的,
 *   或 Panel.focus() 之后的那个面板). 返回 true 表示已处理.
 * - 未处理时按键组自己在可用(visible && enabled)的子控件间移动焦点: UP/LEFT 上一个,
 *   DOWN/RIGHT 下一个(循环), 报告 onButton(子控件,1002); FIRE 报告 onButton(焦点子控件,1001).
 * - Panel.keyPressed: LEFT/UP 上一个, RIGHT/DOWN 下一个可用子控件; 越过第一个报告
 *   onButton(面板,EVENT_UP), 越过最后一个报告 onButton(面板,EVENT_DOWN); FIRE 报告
 *   onButton(焦点子控件,1001). 容器自己的事件经它自己的 listener 报告.
 * - 活动子控件的 focused 为 true; 按键组换活动子控件时, 其余子控件 focused 清为 false,
 *   其余面板的焦点子控件清空(getFocused() 为 null). 容器(如 HandPanel)据 focused 绘制光标.
 * - Panel.focus(w) 同时让该面板成为所在按键组的活动子控件.
 */
public abstract class Widget {
	//! 焦点越过面板上边.
	public static final int EVENT_UP=1051;
	//! 焦点越过面板下边.
	public static final int EVENT_DOWN=1050;

	//! 是否可见.
	public boolean visible=true;
	//! 是否可用.
	public boolean enabled=true;
	//! 是否有焦点.
	public boolean focused;
	//! 位置和尺寸.
	protected int x,y,width,height;
	//! 事件监听者.
	protected CanvasListener listener;
	//! 所在的按键组(由 ButtonGroup.add 设置).
	ButtonGroup group;

	//! 设置事件监听者.
	public final void setListener(CanvasListener l) {
		listener=l;
	}

	//! 是否可以取得焦点.
	public final boolean isActive() {
		return visible && enabled;
	}

	//! 按矩形设置位置和尺寸(复制).
	public final void setBounds(LayoutRect r) {
		setBounds(r.x,r.y,r.width,r.height);
	}

	//! 设置位置和尺寸.
	public final void setBounds(int x,int y,int w,int h) {
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
	}

	//! 取得纵坐标.
	public final int getY() {
		return y;
	}

	//! 绘制.
	public abstract void paint(Graphics g);

	//! 容器处理游戏动作, 返回是否已处理. 默认不处理.
	public boolean keyPressed(int gameAction) {
		return false;
	}

	//! 请求重绘当前画布.
	public void refresh() {
		if(GameUtil.midlet==null) return;
		Displayable d=Display.getDisplay(GameUtil.midlet).getCurrent();
		if(d instanceof Canvas) ((Canvas)d).repaint();
	}
}
