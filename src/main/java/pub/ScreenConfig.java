/*
 * Global screen metrics and lobby layout values, all static. init() loads the defaults. The canvas
 * variant applies full-screen mode and takes the canvas size, running the defaults first if they
 * have never been set.
 */
package pub;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

//! 屏幕配置.
/*! 全部成员都是静态的.
 */
public final class ScreenConfig {
	//! 屏幕宽度.
	public static int width=176;
	//! 屏幕高度.
	public static int height=208;
	//! 默认字体高度.
	public static int fontHeight;
	//! 背景色.
	public static int backgroundColor;
	//! 大厅牌桌(80x60)中三个座位的位置 {dx,dy,w,h}: 左, 右上, 下; 第4行不用.
	public static int[][] seatPositions;
	//! 大厅牌桌中play图片的位置 {dx,dy}.
	public static int[] playPosition;

	//! 设为默认值.
	public static final void init() {
		width=176;
		height=208;
		fontHeight=Font.getDefaultFont().getHeight();
		backgroundColor=0x2E8B57;
		seatPositions=new int[][] {
				{0,20,24,20},
				{54,2,24,20},
				{28,40,24,20},
				{0,0,0,0}};
		playPosition=new int[] {28,24};
	}

	//! 按画布设置: 全屏模式, 读取画布尺寸(为0时保留原值).
	public static final void init(Canvas c,boolean fullScreen) {
		// seatPositions is only null before the first init(), so the defaults load once.
		if(seatPositions==null) init();
		c.setFullScreenMode(fullScreen);
		int w=c.getWidth();
		int h=c.getHeight();
		// A zero dimension keeps the earlier value, initially 176 by 208.
		if(w>0) width=w;
		if(h>0) height=h;
		fontHeight=Font.getDefaultFont().getHeight();
	}
}
