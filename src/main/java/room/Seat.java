/*
 * Widget that paints one seat in its inherited x, y, width and height. It picks one of three looks
 * from card: an empty chair, "..." for a card with status 66, or the player's name in a filled box
 * with an optional flag. The focus frame is drawn last, one pixel outside the rectangle.
 */
package room;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pub.GameUtil;
import pub.Widget;

//
//! 牌桌上的座位.
/*! 画出座位上玩家的昵称, 空座位画一把椅子; 玩家举手时画举手标记, 有焦点时画焦点框.
 * 
 */
public final class Seat extends Widget {
	//! 座位上的玩家, 或正在坐下时的占位记录.
	public Card card;
	//! 座位号.
	public final int index;
	//! 昵称字体.
	private static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	//! 构造函数.
	public Seat(int index) {
		this.index=index;
	}
	
	//! 绘制座位.
	public final void paint(Graphics g) {
		Card c=card;
		if(c==null) {
			// 空椅子: 椅背和椅面.
			g.setColor(0x806040);
			g.drawRect(x+width/4, y+1, width/2, height/2-1);
			g.fillRect(x+width/4, y+height/2, width/2+1, height/4);
		}
		else if(c.status==66) {
			// 正在坐下.
			g.setColor(0x808080);
			g.setFont(font);
			g.drawString("...", x+width/2, y, Graphics.TOP|Graphics.HCENTER);
		}
		else {
			// The player's own card gets a pale yellow box, and any other player's card gets a
			// white one.
			g.setColor(c.self?0xfff0a0:0xffffff);
			g.fillRect(x, y, width, height);
			g.setColor(0);
			g.setFont(font);
			// The caller's clip is saved and restored around the name, so a long name is cut at
			// the seat edge without narrowing any later drawing.
			int cx=g.getClipX(), cy=g.getClipY(), cw=g.getClipWidth(), ch=g.getClipHeight();
			g.clipRect(x, y, width, height);
			g.drawString(GameUtil.nameOf(c.name), x+1, y, Graphics.TOP|Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
			if(c.handRaised) {
				// 举手标记: 右上角的小旗.
				g.setColor(0x00a000);
				g.drawLine(x+width-2, y+1, x+width-2, y+7);
				g.fillRect(x+width-6, y+1, 4, 3);
			}
		}
		if(focused) {
			g.setColor(0xff0000);
			g.drawRect(x-1, y-1, width+1, height+1);
		}
	}
}
