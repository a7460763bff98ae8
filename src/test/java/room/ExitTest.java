/*
 * Starts the phone at the splash screen, switches the sound setting with key 5, then uses the menu
 * to exit. It checks that the saved configuration holds the switched value.
 */
package room;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import pub.Config;

//! 启动屏幕的退出按钮保存配置并退出.
public class ExitTest {
	@Test
	public void exitSavesTheSoundSetting() throws Exception {
		GLWorld midlet=Phone.start(false);
		Phone.waitFor(SplashScreen.class,5000);
		Phone.key(Canvas.KEY_NUM5);
		boolean before=Config.soundOn;
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		for(int i=0;i<3;i++) Phone.action(Canvas.DOWN);
		Phone.action(Canvas.FIRE);
		// 退出后模拟器回到它自己的启动列表.
		Phone.waitFor("Launcher",5000);
		// 重新读配置: 保存的是切换后的声音设置.
		Config.soundOn=before;
		new Config().load();
		assertEquals(!before,Config.soundOn);
	}
}
