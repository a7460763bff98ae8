/*
 * Keeps the room's tables, which table and which of its seats (0 to 2) has the focus, and a grid
 * of fixed-size cells that scrolls by whole rows. layout() sets the column and row counts that
 * moveFocus(), scroll() and paint() use, and RoomScreen calls it before each paint. Focus changes
 * go through focus(), which clears the old table's marks, sets the new table's marks and then
 * scrolls it into view.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pub.LayoutRect;

//
//! 房间里的全部牌桌.
/*! 本类管理牌桌, 按网格排列并滚动绘制可见的牌桌, 记录焦点所在的牌桌和座位.
 * 
 */
public final class GameTable {
	//! 牌桌组.
	public TableView[] tables=new TableView[0];
	//! 焦点牌桌.
	private int current;
	//! 焦点座位.
	private int seatIndex;
	//! 最上面一行可见牌桌的行号.
	private int top;
	//! 每行牌桌数.
	private int columns=1;
	//! 可见的行数.
	private int rows=1;
	//! 牌桌格子尺寸(桌面图片的尺寸).
	private int cellWidth=80;
	private int cellHeight=60;
	//! 网格区域.
	private int areaX, areaY, areaWidth;
	//! 绘制单张牌桌用的区域.
	private final LayoutRect cell=new LayoutRect(0,0);
	
	//! 构造函数.
	public GameTable() {
		// The image is read only for its size; if it cannot be loaded, the 80 by 60 defaults stay.
		try {
			Image image=Image.createImage("/table.png");
			cellWidth=image.getWidth();
			cellHeight=image.getHeight();
		}
		catch(Exception e) {
		}
		cell.width=cellWidth;
		cell.height=cellHeight;
	}
	
	//! 设置牌桌数目.
	public final void setTableCount(int count) {
		if(count<0) count=0;
		// An unchanged count keeps the current TableViews, focus and scroll position; any other
		// count replaces all tables with new three-seat ones and moves focus back to table 0, seat
		// 0.
		if(count==tables.length) return;
		TableView[] views=new TableView[count];
		for(int i=0;i<count;i++) {
			views[i]=new TableView(3);
		}
		tables=views;
		current=0;
		seatIndex=0;
		top=0;
	}
	
	//! 清空全部牌桌.
	public final void reset() {
		for(int i=0;i<tables.length;i++) {
			tables[i].clear();
			tables[i].mine=false;
		}
	}
	
	//! 牌桌数目.
	public final int tableCount() {
		return tables.length;
	}
	
	//! 取得指定牌桌, 越界时为null.
	public final TableView tableAt(int index) {
		if(index<0 || index>=tables.length) return null;
		return tables[index];
	}
	
	//! 焦点牌桌.
	public final TableView currentTable() {
		return tableAt(current);
	}
	
	//! 焦点座位.
	public final Seat currentSeat() {
		TableView view=currentTable();
		return view==null?null:view.currentSeat();
	}
	
	//! 焦点牌桌号.
	public final int currentIndex() {
		return current;
	}
	
	//! 取得座位上的玩家, 越界时为null.
	public final Card cardAt(int row,int col) {
		TableView view=tableAt(row);
		return view==null?null:view.cardAt(col);
	}
	
	//! 把玩家放到座位上, 越界时忽略.
	public final void setCard(int row,int col,Card card) {
		TableView view=tableAt(row);
		if(view!=null) view.setCardAt(col,card);
	}
	
	//! 座位数据已改变, 重绘该座位.
	public final void refreshSeat(int row,int col) {
		TableView view=tableAt(row);
		if(view!=null) view.refreshSeat(col);
	}
	
	//! 把焦点给指定牌桌的第一个座位.
	public final void selectTable(int index) {
		focus(index,0);
	}
	
	//! 移动焦点: 左右在座位间移动(越过边上的座位到相邻的牌桌), 上下移到上一行/下一行的牌桌.
	public final boolean moveFocus(int gameAction) {
		int t=current, s=seatIndex;
		switch(gameAction) {
		case Canvas.LEFT:
			// Left from seat 0 wraps to seat 2 of the previous table, e.g. table 4 seat 0 becomes
			// table 3 seat 2; RIGHT mirrors this, while UP and DOWN keep the seat and jump one
			// grid row.
			if(--s<0) { s=2; t--; }
			break;
		case Canvas.RIGHT:
			if(++s>2) { s=0; t++; }
			break;
		case Canvas.UP:
			t-=columns;
			break;
		case Canvas.DOWN:
			t+=columns;
			break;
		default:
			return false;
		}
		// A move past either end of the array is refused, the seat change is dropped with it, and
		// false tells the caller not to repaint.
		if(t<0 || t>=tables.length) return false;
		focus(t,s);
		return true;
	}
	
	//! 设置焦点牌桌和座位, 并滚动到可见.
	private final void focus(int index,int seat) {
		TableView old=currentTable();
		if(old!=null) {
			old.resetFocus();
			old.selected=false;
		}
		current=index;
		seatIndex=seat;
		TableView view=currentTable();
		if(view==null) return;
		view.selected=true;
		view.focus(view.seats[seat]);
		scroll();
	}
	
	//! 滚动使焦点牌桌可见.
	private final void scroll() {
		// Example: with 3 columns and 2 visible rows, table 10 is in row 3, so from top 0 the view
		// moves to top 2 and rows 2 and 3 show.
		int row=current/columns;
		if(row<top) top=row;
		if(row>=top+rows) top=row-rows+1;
	}
	
	//! 设置网格区域.
	public final void layout(int x,int y,int width,int height) {
		areaX=x;
		areaY=y;
		areaWidth=width;
		// Math.max keeps the divisions in scroll() and paint() away from zero, even in an area
		// smaller than one cell.
		columns=Math.max(1, width/cellWidth);
		rows=Math.max(1, height/cellHeight);
		scroll();
	}
	
	//! 绘制可见的牌桌.
	public final void paint(Graphics g) {
		TableView[] views=tables;
		// Spare width is shared by columns+1 equal gaps: a width of 240 with 80-pixel cells gives
		// 3 columns and no gap, and a width of 200 gives 2 columns with a 13-pixel gap.
		int gap=(areaWidth-columns*cellWidth)/(columns+1);
		Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		for(int r=top;r<top+rows;r++) {
			for(int c=0;c<columns;c++) {
				int i=r*columns+c;
				if(i>=views.length) return;
				cell.x=areaX+gap+c*(cellWidth+gap);
				cell.y=areaY+(r-top)*cellHeight;
				// 座位位置相对于共享的ViewPort, 所以每张牌桌绘制前都要重新布局.
				views[i].layout(cell);
				views[i].paintTable(g);
				// 桌号.
				g.setColor(views[i].mine?0xc00000:0x404040);
				g.setFont(font);
				g.drawString(String.valueOf(i+1), cell.x+2, cell.y+1, Graphics.TOP|Graphics.LEFT);
			}
		}
	}
}
