package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import pub.LayoutRect;
import pub.Widget;

/**
 * 本家的手牌 (TableCanvas.handRow). 牌对象由本控件创建, getCards() 返回的数组由 TableCanvas 和
 * CardGame 共用; 牌的位置由 TableCanvas.layoutHand() 排定. 手牌有变化 (发牌, 底牌, 出牌后排序,
 * 旁观者的更新) 时, 下一次绘制前经 layoutHand() 重新排列.
 * 按键 (有焦点时): 左右在可见的牌间移动光标, 确定键选中或放下光标处的牌 (向牌的监听者报告
 * 2001 选中 / 2002 放下), 上下在两行之间移动, 越过第一行报告 onButton(本控件, EVENT_UP),
 * 越过最后一行报告 onButton(本控件, EVENT_DOWN).
 */
public final class HandPanel extends Widget {
	/** 是否画边框. */
	public boolean framed = true;

	/** 为假时光标不能选牌 (旁观者, 一局结束后). */
	public boolean interactive = true;

	/** 为真时下一次绘制前重新排列手牌. */
	public boolean dirty;

	/** 手牌的行数 (layoutHand 写入). */
	public int rows = 1;

	/** 手牌的张数 (layoutHand 写入). */
	public int count;

	private Card[] cards;

	/** 上次排列时的牌的次序和可见与否, 用来发现手牌的变化. */
	private Card[] laidOut;
	private boolean[] shown;

	/** 光标所在的牌的下标. */
	private int cursor;

	/** 构造函数: 复制 r, 新建 capacity 张牌 (空白牌). */
	public HandPanel(LayoutRect r, int capacity) {
		setBounds(r);
		cards = new Card[capacity];
		laidOut = new Card[capacity];
		shown = new boolean[capacity];
		for (int i = 0; i < capacity; i++) {
			cards[i] = new Card(null);
		}
	}

	/** 手牌数组 (本控件自己的数组, 不是副本). */
	public final Card[] getCards() {
		return cards;
	}

	/** 手牌变了: 下一次绘制前重新排列. */
	public final void layout() {
		dirty = true;
		refresh();
	}

	/** layoutHand() 排好位置 (gridPos, rows, count) 之后调用: 光标留在原位置, 越界时移到最后一张. */
	public final void relayout() {
		dirty = false;
		int n = laidCount();
		if (cursor >= n)
			cursor = n - 1;
		if (cursor < 0)
			cursor = 0;
	}

	/** 排好位置的牌数: 前 count 张中连续可见的牌. */
	private final int laidCount() {
		int n = 0;
		while (n < count && n < cards.length && cards[n].visible)
			n++;
		return n;
	}

	public final void paint(Graphics g) {
		boolean changed = dirty;
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] != laidOut[i] || cards[i].visible != shown[i]) {
				changed = true;
				laidOut[i] = cards[i];
				shown[i] = cards[i].visible;
			}
		}
		if (changed) {
			if (listener instanceof TableCanvas)
				((TableCanvas) listener).layoutHand();
			else
				relayout();
		}
		int n = laidCount();
		for (int i = 0; i < n; i++) {
			cards[i].focused = focused && interactive && i == cursor;
			cards[i].paint(g);
		}
		if (framed) {
			g.setColor(focused ? 0xff0000 : 0);
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	public final boolean keyPressed(int gameAction) {
		int n = laidCount();
		switch (gameAction) {
		case Canvas.LEFT:
			if (interactive && n > 0)
				cursor = (cursor + n - 1) % n;
			return true;
		case Canvas.RIGHT:
			if (interactive && n > 0)
				cursor = (cursor + 1) % n;
			return true;
		case Canvas.FIRE:
			if (interactive && cursor < n && cards[cursor].isActive())
				cards[cursor].toggle();
			return true;
		case Canvas.UP:
			if (!moveRow(-1, n) && listener != null)
				listener.onButton(this, EVENT_UP);
			return true;
		case Canvas.DOWN:
			if (!moveRow(1, n) && listener != null)
				listener.onButton(this, EVENT_DOWN);
			return true;
		default:
			return false;
		}
	}

	/** 光标移到上一行 (step -1) 或下一行 (step 1) 的同一列 (没有时为该行最后一张); 没有那一行时返回 false. */
	private final boolean moveRow(int step, int n) {
		if (!interactive || cursor >= n)
			return false;
		int row = (cards[cursor].gridPos >> 16) + step;
		int col = cards[cursor].gridPos & 0xffff;
		int target = -1;
		for (int i = 0; i < n; i++) {
			if (cards[i].gridPos >> 16 == row) {
				target = i;
				if ((cards[i].gridPos & 0xffff) >= col)
					break;
			}
		}
		if (target < 0)
			return false;
		cursor = target;
		return true;
	}
}
