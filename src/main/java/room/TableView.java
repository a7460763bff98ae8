/*
 * Draws the card table as a panel of seats. Each seat holds one card slot and is placed from
 * ScreenConfig.seatPositions relative to the shared ViewPort. The background and play images are
 * static, so they are loaded once for all instances. paintTable draws the background, then the
 * play image when phase is 2, then the panel contents, then a focus frame. Seat access checks
 * indexes and answers false or null when an index is out of range.
 */
package room;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.LayoutRect;
import pub.Panel;
import pub.ScreenConfig;
import pub.ViewPort;

//
//! 牌桌视图.
/*! 本类负责绘制游戏界面
 * 
 */
public final class TableView extends Panel {
	//! 是否自己所在的牌桌.
	public boolean mine=false;
	//! 桌面背景图.
	private static Image tableImage = null;
	//! play广告.
	private static Image playImage=null;
	
	//! 当前阶段.
	protected byte phase;
	//! 是否准备就绪.
	protected boolean ready; 
	//! 座位数目.
	protected int seatCount;	
	//! 座位组.
	public Seat[] seats;

	//! 构造函数.
	public TableView(int seats) {
		// The seats array always has three entries; the argument is only stored in seatCount.
		initialize(seats);
	}
	
	//! 将牌放到牌桌上.
	public final boolean setCardAt(int seatIndex,Card card) {
		// An out-of-range index leaves the table unchanged and returns false.
		if(seatIndex>=0 && seatIndex<seats.length) {
			seats[seatIndex].card=card;
			return true;
		}
		return false;
	}
	
	//! 取得指定位置处的牌.
	public final Card cardAt(int seatIndex) {
		if(seatIndex>=0 && seatIndex<seats.length) {
			return seats[seatIndex].card;
		}
		return null;
	}
	
	//! 取得某座位引用.
	public final Seat seatAt(int position) {
		if(position<0 || position>=seats.length) return null;
		return seats[position];
	}
	
	//! 取得焦点座位.
	public final Seat currentSeat() { return (Seat)getFocused(); }
	
	//! 复位. 清空.
	public final void clear() {
		// Cards and phase are reset; ready is left as it was.
		for(int i=0;i<seats.length;i++) {
			seats[i].card=null;
		}
		phase=0;
	}
	//
	//! 布局.
	public final void layout(LayoutRect rect) {
		// The viewport is shared static state. It is set first so every seat is placed relative to
		// the new rectangle.
		ViewPort.set(rect.x, rect.y, rect.width, rect.height);
		for(int i=0;i<seats.length;i++) {
			layoutSeat(i);
		}
	}
	
	//! 按屏幕配置摆放指定座位.
	private final void layoutSeat(int seatIndex) {
		// Only indexes 0 to 3 have positions; any other index keeps its old bounds. With three
		// seats, case 3 is not reached from this class.
		switch (seatIndex) {
		case 0:
			seats[seatIndex].setBounds(
					ViewPort.x+ScreenConfig.seatPositions[0][0], 
					ViewPort.y+ScreenConfig.seatPositions[0][1], 
					ScreenConfig.seatPositions[0][2], 
					ScreenConfig.seatPositions[0][3]);
			break;
		case 1:
			seats[seatIndex].setBounds(
					ViewPort.x+ScreenConfig.seatPositions[1][0], 
					ViewPort.y+ScreenConfig.seatPositions[1][1], 
					ScreenConfig.seatPositions[1][2], 
					ScreenConfig.seatPositions[1][3]);
			break;
		case 2:
			seats[seatIndex].setBounds(
					ViewPort.x+ScreenConfig.seatPositions[2][0], 
					ViewPort.y+ScreenConfig.seatPositions[2][1], 
					ScreenConfig.seatPositions[2][2], 
					ScreenConfig.seatPositions[2][3]);
			break;
		case 3:
			seats[seatIndex].setBounds(
					ViewPort.x+ScreenConfig.seatPositions[3][0], 
					ViewPort.y+ScreenConfig.seatPositions[3][1], 
					ScreenConfig.seatPositions[3][2], 
					ScreenConfig.seatPositions[3][3]);
			break;
		default:
			break;
		}
	}
	
	//! 初始化.
	private final void initialize(int seats) {
		flags|=0x30000;
		
		// 座位数.
		this.seatCount=seats;
		
		// 加载图片.
		loadImages();
		// 创建并设置排列模式.
		this.seats=new Seat[3];
		for(int i=0;i<this.seats.length;i++) {
			this.seats[i]=new Seat(i);
			// During construction, seats are placed using whatever the viewport holds at that
			// time; layout() later moves them.
			layoutSeat(i);
			add(this.seats[i]);
		}
	}
	
	//! 加载图片.
	private final void loadImages() throws OutOfMemoryError {
		try {
			// Both images load behind the one tableImage check, so a table built after a
			// successful load reuses them.
			if (tableImage == null) {
				tableImage = Image.createImage("/table.png");
				playImage=Image.createImage("/play.png");
			}
		}  catch (Exception e) {
			// Any failure to load an image is reported as OutOfMemoryError.
			throw new OutOfMemoryError();
		}
	}
	
	//! 绘制牌桌.
	public final void paintTable(Graphics g) {
		// 绘制牌桌/背景.
		g.drawImage(tableImage, ViewPort.x, ViewPort.y, Graphics.TOP|Graphics.LEFT);
		
		// 绘制play广告.
		if(phase==2 && playImage != null) {
			g.drawImage(playImage, ViewPort.x+ScreenConfig.playPosition[0], 
			            ViewPort.y+ScreenConfig.playPosition[1], Graphics.TOP|Graphics.LEFT);
		}
		
		// 绘制卡牌和玩家信息.
		super.paintTable(g);
		
		// 绘制选中框.
		if(isFocused() && selected) {
			// 放在边缘
			g.setColor(0xff);
			// Two nested frames. For a width of 100, the outer one spans x to x+99 and the inner
			// one x+1 to x+98, so both stay inside the viewport.
			g.drawRect(ViewPort.x+1, ViewPort.y+1,  ViewPort.width-3, ViewPort.height-3);
			g.setColor(0x80);
			g.drawRect(ViewPort.x, ViewPort.y, ViewPort.width-1, ViewPort.height-1);
		}
	}
	
	//! 刷新座位玩家信息.
	public final void refreshSeat(int seatIndex) {
		// An invalid index is ignored.
		if(seatIndex<0 || seatIndex>=seats.length) return;
		seats[seatIndex].refresh();
	}
	
	//! 是否有扣除手里的牌(准备出牌的牌).
	public final boolean hasPendingPlay() {
		for(int i=0;i<seats.length;i++) {
			// The result is true as soon as any seat holds a card marked played.
			if(seats[i].card!=null && seats[i].card.played) {
				return true;
			}
		}
		return false;
	}
}
