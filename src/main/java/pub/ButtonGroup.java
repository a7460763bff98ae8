/*
 * Keeps a canvas's top-level widgets in the order they were added and tracks which one has focus.
 * keyPressed turns a key code into a game action and offers it first to the focused widget. If the
 * widget does not use it, UP/LEFT and DOWN/RIGHT move focus cyclically to the previous or next
 * active widget, and FIRE is reported to the listener. refresh and update repair focus when the
 * focused widget is no longer active.
 */
package pub;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//! 按键组.
/*! 画布的顶层控件组: 绘制子控件, 把按键分给活动子控件或在子控件间移动焦点.
 * 按键协议见 Widget.
 */
public final class ButtonGroup {
	//! 所属画布.
	private Canvas owner;
	//! 事件监听者.
	private CanvasListener listener;
	//! 子控件.
	private Vector children=new Vector();
	//! 活动(有焦点)的子控件.
	private Widget current;
	//! 确定键的键码.
	private int fireKey;
	//! 按键掩码(只保存).
	private int keyMask;

	//! 构造函数. 画布实现了 CanvasListener 时也是监听者.
	public ButtonGroup(Canvas owner) {
		this.owner=owner;
		if(owner instanceof CanvasListener) listener=(CanvasListener)owner;
	}

	//! 添加子控件.
	public final void add(Widget w) {
		children.addElement(w);
		w.group=this;
	}

	//! 设置确定键.
	public final void setFireKey(int keyCode) {
		fireKey=keyCode;
	}

	//! 设置按键掩码.
	public final void setKeyMask(int mask) {
		keyMask=mask;
	}

	//! 设置事件监听者.
	public final void setListener(CanvasListener l) {
		listener=l;
	}

	//! 重新确定焦点(没有或不可用时给第一个可用子控件)并重绘.
	public final void refresh() {
		// With no active focused widget, focus goes to the first active child scanning from index
		// 0; activate repaints, so this branch returns.
		if(current==null || !current.isActive()) {
			Widget w=next(-1,1);
			if(w!=null) {
				activate(w);
				return;
			}
			// When no child is active, focus is cleared and the canvas still repaints.
			if(current!=null) select(null);
		}
		owner.repaint();
	}

	//! 手牌改变后: 活动子控件不再可用时放弃焦点, 重绘.
	public final void update() {
		if(current!=null && !current.isActive()) select(null);
		owner.repaint();
	}

	//! 绘制可见的子控件.
	public final void paint(Graphics g) {
		for(int i=0;i<children.size();i++) {
			Widget w=(Widget)children.elementAt(i);
			if(w.visible) w.paint(g);
		}
	}

	//! 处理按键.
	public final void keyPressed(int keyCode) {
		int action=0;
		try {
			action=owner.getGameAction(keyCode);
		} catch(IllegalArgumentException e) {
			action=0;
		}
		// A configured fire key counts as FIRE whatever game action the platform maps it to.
		if(fireKey!=0 && keyCode==fireKey) action=Canvas.FIRE;
		// A key the focused widget consumes only repaints and never moves focus.
		if(current!=null && current.isActive() && current.keyPressed(action)) {
			owner.repaint();
			return;
		}
		int step=0;
		switch(action) {
		case Canvas.UP:
		case Canvas.LEFT:
			step=-1;
			break;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			step=1;
			break;
		case Canvas.FIRE:
			if(current!=null && current.isActive() && listener!=null)
				listener.onButton(current,1001);
			return;
		default:
			return;
		}
		// indexOf gives -1 when nothing has focus, so the search starts from the first or the last
		// child.
		Widget w=next(children.indexOf(current),step);
		if(w==null || w==current) return;
		activate(w);
		if(listener!=null) listener.onButton(w,1002);
	}

	//! 把键盘焦点给子控件w; w是面板且没有焦点子控件时, 焦点给它的第一个可用子控件.
	public final void activate(Widget w) {
		select(w);
		if(w instanceof Panel && ((Panel)w).getFocused()==null) ((Panel)w).focusFirst();
		owner.repaint();
	}

	//! 设定活动子控件, 其余子控件失去焦点.
	final void select(Widget w) {
		for(int i=0;i<children.size();i++) {
			Widget c=(Widget)children.elementAt(i);
			if(c==w) continue;
			// Panels other than the new target also lose their inner focus.
			if(c instanceof Panel) ((Panel)c).resetFocus();
			c.focused=false;
		}
		current=w;
		if(w!=null) w.focused=true;
	}

	//! 从位置from起按step方向(循环)找下一个可用子控件.
	private final Widget next(int from,int step) {
		int n=children.size();
		if(n==0) return null;
		if(from<0) from=step>0?-1:n;
		for(int k=1;k<=n;k++) {
			// The double modulo keeps the index non-negative when stepping back; from 0 with step
			// -1 and 3 children, ((-1 % 3) + 3) % 3 = 2.
			int i=((from+k*step)%n+n)%n;
			Widget w=(Widget)children.elementAt(i);
			if(w.isActive()) return w;
		}
		return null;
	}
}
