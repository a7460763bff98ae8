/*
 * Canvas shown while the game loads: paint() fills the screen white and draws a centred loading
 * message, and start() passes control to the SplashScreen, which does the loading.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

//
//! 游戏的第一个屏幕.
/*! 加载时显示, 并启动启动屏幕的后台工作.
 * 
 */
public final class GameView extends Canvas {
	//! 启动屏幕.
	private SplashScreen splash;
	
	//! 构造函数.
	public GameView(Display display,SplashScreen splash) {
		this.splash=splash;
	}
	
	//! 启动: 交给启动屏幕加载配置, 加载完毕后它显示自己.
	public final void start() {
		splash.startGame();
	}
	
	//! 绘制加载提示.
	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0);
		g.drawString("正在加载...",getWidth()/2,getHeight()/2,Graphics.TOP|Graphics.HCENTER);
	}
}
