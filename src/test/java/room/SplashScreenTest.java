/*
 * Exercises the splash screen's menu with no server running: early enabling by a key, the sound
 * toggle, the introduction read from the JAD, the game menu's entries, and the portal's main entry
 * failing to connect. The test order is not fixed, so press tracks the focused button in a static
 * field across tests.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pub.Config;
import pub.GameUtil;

//! 启动屏幕的各项工作(无服务器).
public class SplashScreenTest {
	static GLWorld midlet;
	//! 菜单中有焦点的按钮.
	static int focus=0;

	@BeforeClass
	public static void startUp() throws Exception {
		midlet=Phone.start(false);
		// 加载完之前按任意键即可启用菜单.
		Phone.waitFor(SplashScreen.class,5000);
		Phone.key(Canvas.KEY_NUM5);
	}

	//! 回到启动屏幕并按第 i 个按钮.
	static void press(int i) throws Exception {
		// Shows the splash again, then moves focus down with wrap over five buttons. From 3,
		// reaching 1 takes three DOWN presses, through 4 and 0.
		midlet.display.setCurrent(midlet.splash);
		Phone.waitFor(SplashScreen.class,3000);
		while(focus!=i) {
			Phone.action(Canvas.DOWN);
			focus=(focus+1)%5;
		}
		Phone.action(Canvas.FIRE);
	}

	@Test
	public void startsWithTheSplashMenuEnabledByAKey() throws Exception {
		// 按键后按钮不等三秒即可用: 按钮2马上打开介绍.
		press(2);
		assertEquals("游戏介绍",Phone.waitFor("游戏介绍",1500).getTitle());
	}

	@Test
	public void soundButtonTogglesTheSetting() throws Exception {
		boolean before=Config.soundOn;
		press(1);
		assertEquals(!before,Config.soundOn);
		press(1);
		assertEquals(before,Config.soundOn);
	}

	@Test
	public void introductionShowsTheVersionFromTheJad() throws Exception {
		press(2);
		assertTrue(Phone.text(Phone.waitFor("游戏介绍",3000)).indexOf("游戏版本:1.0.0")>=0);
	}

	@Test
	public void gameMenuOpensThePortalAboutAndReturns() throws Exception {
		press(3);
		List menu=(List)Phone.waitFor(List.class,3000);
		assertEquals(8,menu.size());
		// Entries 0 to 5 each raise an alert containing 无法连接; the menu is shown again by hand
		// before the next choice.
		for(int i=0;i<6;i++) {
			Phone.choose(i);
			assertTrue(Phone.waitFor(Alert.class,3000) instanceof Alert);
			assertTrue(Phone.text(Phone.current()).indexOf("无法连接")>=0);
			midlet.display.setCurrent(menu);
			Phone.waitFor(List.class,3000);
		}
		Phone.choose(6);
		String about=Phone.text(Phone.waitFor("关于",3000));
		assertTrue(about,about.indexOf("斗地主")>=0 && about.indexOf("GL_lord_J2me_SEK300")>=0);
		midlet.display.setCurrent(menu);
		Phone.waitFor(List.class,3000);
		Phone.choose(7);
		assertTrue(Phone.waitFor(SplashScreen.class,3000) instanceof SplashScreen);
	}

	@Test
	public void portalMainStartsTheSessionAndReportsNoServer() throws Exception {
		press(0);
		assertNotNull(Phone.waitFor("正在连接服务器...",3000));
		Phone.waitFor("连接登录服务器失败",10000);
		// The failed connection leaves guest mode off.
		assertFalse(GameUtil.guestMode);
	}
}
