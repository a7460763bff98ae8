package room;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pub.GameUtil;

//! 登录步骤: 门户进入, 登录服务器的两张列表, 错误的密码和未注册的用户.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static GLWorld midlet;

	@BeforeClass
	public static void startUp() throws Exception {
		midlet=Steps.openLogin();
	}

	@Test
	public void a_portalMainGetsBothServerListsThenShowsTheLoginStep() throws Exception {
		// 新手机上没有保存的用户名(保存的用户名见 LobbyTest 的再次启动).
		assertEquals("",Phone.field("用户名:").getString());
		// 登录服务器列表(一个)已缓存, 游戏服务器列表有两个.
		assertEquals(1,GameUtil.session.serverCount);
		assertEquals("星河一区",midlet.session.gameServers[0].describe());
		assertEquals("星河二区",midlet.session.gameServers[1].describe());
	}

	@Test
	public void b_wrongPasswordAndUnknownUserShowTheServersAnswer() throws Exception {
		Phone.field("用户名:").setString("demo");
		Phone.field("密码:").setString("9999");
		Phone.command("登录");
		Phone.waitFor("用户名或密码输入错误",5000);
		// 登录表单还能用: 再试一个没注册过的用户.
		Steps.waitTitle("登录",5000);
		// The password 9999 stays in place; only the user name changes.
		Phone.field("用户名:").setString("nobody");
		Phone.command("登录");
		Phone.waitFor("没有在星河天地注册过",5000);
		Steps.waitTitle("登录",5000);
	}
}
