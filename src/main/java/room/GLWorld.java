/*
 * Serves as the MIDlet entry point for the game. The constructor sets up the display, the screen
 * configuration and the shared GameUtil fields. It then builds the splash screen and the main
 * view, makes the main view current and starts it. Exit runs through saveAndExit, whose background
 * task calls back into onEvent, which calls destroyApp. destroyApp saves the configuration when it
 * exists and then ends the MIDlet. startSession and endSession create and close the
 * RoomController.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pub.BackgroundTask;
import pub.GameUtil;
import pub.ScreenConfig;
import pub.ServerConstants;
import pub.Store;
import pub.ViewPort;

//! 斗地主游戏入口模块.
public class GLWorld extends MIDlet implements ServerConstants {
	//! 应用程序的显示对象.
	public Display display;
	
	//! 会话.
	protected RoomController session;
	//! 启动屏幕.
	protected SplashScreen splash;
	//! 主视图.
	protected GameView mainView;
	
	//! 构造函数.
	public GLWorld() {
		// 取得应用程序显示实例.
		this.display = Display.getDisplay(this);
		
		// 初始化屏幕配置.
		ScreenConfig.init();
		
		// 初始化跨类成员.
		GameUtil.midlet = this;
		// The shared GameUtil fields are assigned before the splash screen and main view are
		// built, so their constructors can already reach them.
		GameUtil.session = new Store();
		GameUtil.viewPort = new ViewPort();
		
		// 新建启动屏幕.
		this.splash = new SplashScreen(this);
		
		// 新建游戏主视图.
		this.mainView = new GameView(display, splash);

		// 设置当前显示为主视图，并启动之.
		display.setCurrent(mainView);
		mainView.start();
	}
	
	//! 启动与暂停时无需处理.
	protected final void startApp() {
	}
	protected final void pauseApp() {
	}
	
	//! 析构.
	protected final void destroyApp(boolean unconditional) {
		// 已初始化配置时保存
		if (GameUtil.config != null) {
			// GameUtil.config is only created in SplashScreen.onEvent, so it is still null if the
			// application exits before startup has run.
			GameUtil.config.save();
		}
		
		notifyDestroyed();
	}
	
	//! 后台线程中保存数据并退出应用程序.
	public final void saveAndExit() {
		GameUtil.showMessage("退出游戏","正在保存数据...",2);
		
		// The task calls back onEvent on a background thread, and that callback ends the
		// application.
		new BackgroundTask(this,0,null).start();
	}
	
	//! 后台任务回调, 退出应用程序.
	public final void onEvent(int eventId,Object value) {
		// eventId and value are ignored, so every callback leads to exit.
		destroyApp(true);
	}
	
	//! 开始会话.
	public final void startSession() {
		this.session = new RoomController(this);
		session.start();
	}
	
	//! 结束会话.
	public final void endSession(boolean exiting) {
		// This must follow startSession; otherwise session is still null.
		splash = null;
		session.close(exiting);
	}
}
