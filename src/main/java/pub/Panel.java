/*
 * Holds child widgets in insertion order and paints the visible ones. One focus moves among the
 * children that are visible and enabled, and in menu-only mode only among the first five.
 * keyPressed turns arrow keys into move() and reports FIRE on the focused child. Running past
 * either end is reported to the listener as an event on the panel itself. focus() also makes this
 * panel the active member of its ButtonGroup.
 */
package pub;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//! 面板.
/*! 子控件的容器, 在可用的子控件间移动焦点. 按键协议见 Widget.
 */
public class Panel extends Widget {
	//! 是否画边框.
	public boolean framed;
	//! 是否被选中(由使用者设置).
	public boolean selected;
	//! 标志位(由子类使用).
	protected int flags;
	//! 子控件.
	private Vector children=new Vector();
	//! 焦点子控件.
	private Widget current;
	//! 是否只有前五个子控件(主菜单按钮)可取得焦点.
	private boolean menuOnly;

	//! 构造函数.
	public Panel() {
	}

	//! 构造函数(复制矩形).
	public Panel(LayoutRect r) {
		setBounds(r);
	}

	//! 添加子控件.
	public final void add(Widget w) {
		children.addElement(w);
	}

	//! 本面板是否有焦点.
	public final boolean isFocused() {
		return focused;
	}

	//! 绘制可见的子控件.
	public void paintTable(Graphics g) {
		for(int i=0;i<children.size();i++) {
			Widget w=(Widget)children.elementAt(i);
			if(w.visible) w.paint(g);
		}
	}

	//! 绘制面板.
	public void paint(Graphics g) {
		if(!visible) return;
		paintTable(g);
		if(framed) {
			// Red frame when focused, black otherwise.
			g.setColor(focused?0xFF0000:0);
			g.drawRect(x,y,width-1,height-1);
		}
	}

	//! 清除焦点.
	public final void resetFocus() {
		// The child's flag is cleared as well, so it stops drawing as focused.
		if(current!=null) current.focused=false;
		current=null;
		focused=false;
	}

	//! 设置是否只有主菜单按钮可取得焦点.
	public final void setMenuOnly(boolean b) {
		menuOnly=b;
	}

	//! 把焦点给子控件w(不是子控件时忽略), 本面板成为按键组的活动控件.
	public final void focus(Widget w) {
		if(!children.contains(w)) return;
		setCurrent(w);
		// group is set only when the panel was added to a ButtonGroup.
		if(group!=null) group.select(this);
		refresh();
	}

	//! 取得焦点子控件, 没有时为null.
	public final Widget getFocused() {
		return current;
	}

	//! 处理游戏动作.
	public boolean keyPressed(int gameAction) {
		switch(gameAction) {
		case Canvas.FIRE:
			// Returning false lets the ButtonGroup handle FIRE itself.
			if(current==null || !current.isActive()) return false;
			if(listener!=null) listener.onButton(current,1001);
			return true;
		case Canvas.UP:
		case Canvas.LEFT:
			return move(-1);
		case Canvas.DOWN:
		case Canvas.RIGHT:
			return move(1);
		default:
			return false;
		}
	}

	//! 焦点移到上一个/下一个可用子控件, 越界时报告 EVENT_UP/EVENT_DOWN.
	private final boolean move(int step) {
		int i=children.indexOf(current);
		// With no focus, the first focusable child is taken. If none exists, the code falls
		// through and reports a boundary event instead.
		if(i<0) {
			// 没有焦点时取第一个可用子控件.
			if(focusFirst()) {
				refresh();
				return true;
			}
		} else {
			// There is no wrap-around. With three children focused at index 2, DOWN moves i to 3
			// and reports EVENT_DOWN while focus stays put.
			for(i+=step;i>=0 && i<children.size();i+=step) {
				Widget w=(Widget)children.elementAt(i);
				if(canFocus(i,w)) {
					setCurrent(w);
					refresh();
					return true;
				}
			}
		}
		if(listener!=null) listener.onButton(this,step<0?EVENT_UP:EVENT_DOWN);
		// Always returns true, so the group never moves focus itself while this panel is active.
		return true;
	}

	//! 第i个子控件w能否取得焦点.
	private final boolean canFocus(int i,Widget w) {
		return w.isActive() && (!menuOnly || i<5);
	}

	//! 焦点给第一个可用子控件, 没有时返回false.
	final boolean focusFirst() {
		// The caller is responsible for refresh().
		for(int i=0;i<children.size();i++) {
			Widget w=(Widget)children.elementAt(i);
			if(canFocus(i,w)) {
				setCurrent(w);
				return true;
			}
		}
		return false;
	}

	//! 设置焦点子控件.
	private final void setCurrent(Widget w) {
		if(current!=null) current.focused=false;
		current=w;
		// The caller guarantees w is non-null and, through focus(), that it is a child.
		w.focused=true;
		focused=true;
	}
}
