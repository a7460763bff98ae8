package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pub.CanvasListener;
import pub.LayoutRect;
import pub.Widget;

/**
 * 一张牌. 牌码 0..51 是四种花色的牌: 花色 = 牌码 / 13 (0 黑桃, 1 红桃, 2 梅花, 3 方块),
 * 点数 rank = 牌码 % 13 (0 = "3" ... 7 = "10", 8 = "J", 9 = "Q", 10 = "K", 11 = "A", 12 = "2");
 * 52 是小王 (rank 13), 53 是大王 (rank 14); id 与牌码相同; 54 是空白牌或背面 (rank -1).
 * 牌用 Graphics 画自己: 边框, 点数, 花色记号; 空白牌画牌背. 不用图片.
 * 牌的高度比格子少 raiseOffset() 像素, 选中的手牌上移这么多.
 */
public final class Card extends Widget {
	/** 选中的牌上移的像素数. */
	private static final int LIFT = 3;

	/** 点数的文字, 下标为 rank. */
	private static final String[] RANKS = { "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q",
			"K", "A", "2", "\u5c0f", "\u5927" };

	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/** 牌码, 与 id 相同. */
	private int code = 54;

	/** 牌的标识 (= 牌码); >= 52 为王. */
	public int id = 54;

	/** 点数, 越大越大; 空白牌为 -1. */
	public int rank = -1;

	/** 被选中 (出牌时打出). */
	public boolean selected;

	/** 正被上移 (选中的手牌). */
	public boolean raised;

	/**
	 * 不是旁观者的牌 (CardGame 写入; 绘制时不用: 旁观者不许看的牌服务器发成空白牌 54, 画牌背, 允许看时发真的牌码,
	 * 画正面).
	 */
	public boolean faceUp = true;

	/** 手牌中的位置: 行 (从 1 起) 在高 16 位, 列 (从 1 起) 在低 16 位, 由 TableCanvas.layoutHand 写入. */
	public int gridPos;

	/** 选中时是否上移. */
	private boolean liftable;

	/** 提示搜索用的临时标记, 与 selected 无关. */
	private boolean hinted;

	/** 构造函数; owner 接收选牌事件 (可为 null). */
	public Card(CanvasListener owner) {
		listener = owner;
	}

	/**
	 * 设置牌码并复制位置和尺寸 (r 会被调用者重用); liftable 为真时选中的牌上移. 牌正面朝上, 不选中.
	 */
	public final void setup(int code, LayoutRect r, boolean liftable) {
		setCode(code);
		setBounds(r);
		this.liftable = liftable;
		faceUp = true;
		selected = false;
		raised = false;
	}

	/** 设置牌码, 同时设置 id 和 rank; 不改变可见, 选中和正反面. */
	public final void setCode(int code) {
		this.code = code;
		id = code;
		if (code >= 0 && code < 52)
			rank = code % 13;
		else if (52 == code || 53 == code)
			rank = code - 39;
		else
			rank = -1;
	}

	/** 牌码. */
	public final int code() {
		return code;
	}

	/** 选中或取消选中; 可上移的牌同时上移或放回. */
	public final void setSelected(boolean flag) {
		selected = flag;
		boolean lift = flag && liftable;
		if (lift != raised) {
			y += lift ? -LIFT : LIFT;
			raised = lift;
		}
	}

	/** 手牌光标的确定键: 选中或放下, 向监听者报告 2001 (选中) 或 2002 (放下). */
	final void toggle() {
		setSelected(!selected);
		if (listener != null)
			listener.onButton(this, selected ? 2001 : 2002);
	}

	/** 上移的像素数. */
	public final int raiseOffset() {
		return LIFT;
	}

	/** 设置提示标记 (不改变 selected). */
	public final void markHinted() {
		hinted = true;
	}

	/** 清除提示标记. */
	public final void clearHint() {
		hinted = false;
	}

	/** 是否有提示标记. */
	public final boolean isHinted() {
		return hinted;
	}

	/** 移到 (x, y) (左上角). */
	public final void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** 在当前位置画牌; 有焦点 (手牌光标) 时画红框. */
	public final void paint(Graphics g) {
		if (!visible)
			return;
		int h = height - LIFT;
		if (h <= 0)
			h = height;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, h);
		if (code < 0 || code >= 54) {
			// 牌背
			g.setColor(0x2050a0);
			g.fillRect(x, y, width, h);
			g.setColor(0xffffff);
			g.drawRect(x + 2, y + 2, width - 5, h - 5);
		} else {
			g.setColor(0xffffff);
			g.fillRect(x, y, width, h);
			int color = (53 == code || 1 == code / 13 || 3 == code / 13) ? 0xd00000 : 0;
			g.setColor(color);
			Font font = g.getFont();
			g.setFont(FONT);
			g.drawString(RANKS[rank], x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.setFont(font);
			if (code < 52)
				drawSuit(g, code / 13, x + 2, y + h - 6);
		}
		g.setColor(focused ? 0xff0000 : 0);
		g.drawRect(x, y, width - 1, h - 1);
		g.setClip(cx, cy, cw, ch);
	}

	/** 在 (mx, my) 画 5x5 的花色记号. */
	private static final void drawSuit(Graphics g, int suit, int mx, int my) {
		switch (suit) {
		case 0: // 黑桃
			g.fillTriangle(mx + 2, my, mx, my + 3, mx + 4, my + 3);
			g.drawLine(mx + 2, my + 3, mx + 2, my + 4);
			break;
		case 1: // 红桃
			g.fillRect(mx, my, 2, 2);
			g.fillRect(mx + 3, my, 2, 2);
			g.fillTriangle(mx, my + 1, mx + 4, my + 1, mx + 2, my + 4);
			break;
		case 2: // 梅花
			g.fillRect(mx + 1, my, 3, 2);
			g.fillRect(mx, my + 2, 5, 1);
			g.drawLine(mx + 2, my + 3, mx + 2, my + 4);
			break;
		default: // 方块
			g.fillTriangle(mx + 2, my, mx, my + 2, mx + 4, my + 2);
			g.fillTriangle(mx, my + 2, mx + 4, my + 2, mx + 2, my + 4);
			break;
		}
	}

	/**
	 * 把前 count 张牌按大小排好 (移动牌对象本身, 不改牌码), 大的在前. mode 0: 同点数张数多的组在前
	 * (四张, 三张, 对子, 单张), 组内按点数, 再按 id, 都从大到小; mode 1: 只按点数, 再按 id.
	 */
	public static final void sort(Card[] cards, int count, int mode) {
		if (count > cards.length)
			count = cards.length;
		int[] groups = new int[16];
		if (0 == mode) {
			for (int i = 0; i < count; i++)
				groups[cards[i].rank + 1]++;
		}
		for (int i = 1; i < count; i++) {
			Card card = cards[i];
			int j = i - 1;
			while (j >= 0 && before(card, cards[j], groups, mode)) {
				cards[j + 1] = cards[j];
				j--;
			}
			cards[j + 1] = card;
		}
	}

	/** a 是否排在 b 前面. */
	private static final boolean before(Card a, Card b, int[] groups, int mode) {
		if (0 == mode) {
			int ga = groups[a.rank + 1];
			int gb = groups[b.rank + 1];
			if (ga != gb)
				return ga > gb;
		}
		if (a.rank != b.rank)
			return a.rank > b.rank;
		return a.id > b.id;
	}
}
