/*
 * Walks the phone UI through login with the game server stopped, then checks the typed account was
 * persisted after exiting from the server-switch form.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pub.Config;
import pub.GameUtil;

//! 登录步骤之后游戏服务器不通: 提示后到换服务器表单, 它的退出命令保存并退出.
public class ServerDownTest {
	@Test
	public void unreachableGameServerOffersTheServerFormWhoseExitQuits() throws Exception {
		Steps.openLogin();
		// Stopping the server before login makes the game-server connection fail, which produces
		// the prompt awaited below.
		Phone.server.stop();
		Phone.field("用户名:").setString("demo");
		Phone.field("密码:").setString("1234");
		Phone.command("登录");
		assertTrue(Phone.text(Phone.waitFor("请重新选择游戏服务器",10000)).indexOf("连接游戏服务器失败")>=0);
		Phone.command("确定");
		Steps.waitTitle("换游戏服务器",5000);
		Phone.command("退出");
		Phone.waitFor("Launcher",5000);
		// 退出时保存了配置中的账号.
		Config c=new Config();
		c.load();
		assertEquals("demo",GameUtil.nameOf(c.getUserName()));
	}
}
