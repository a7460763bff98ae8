package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pub.GameUtil;

//! 从登录步骤注册新用户: 帮助和返回, 表单的检查, 自动注册, 注册后登录.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {
	@BeforeClass
	public static void startUp() throws Exception {
		Steps.openLogin();
		Phone.command("注册");
		Steps.waitTitle("注册新用户",3000);
	}

	@Test
	public void a_helpShowsTheRegistrationHelpAndBackReturnsToTheLoginStep() throws Exception {
		Phone.command("帮助");
		assertTrue(Phone.text(Steps.waitTitle("注册帮助",3000)).indexOf("根据手机标识自动生成唯一的用户名")>=0);
		Phone.command("返回");
		Steps.waitTitle("注册新用户",3000);
		Phone.command("返回");
		// Back from the form reaches the login step; the form is reopened so that b starts on it.
		Steps.waitTitle("登录",3000);
		Phone.command("注册");
		Steps.waitTitle("注册新用户",3000);
	}

	@Test
	public void b_badInputIsRefusedWithItsMessageAndATakenNameWithTheServersText() throws Exception {
		// A leading digit, a two-character password and a mismatched confirmation are each refused
		// with an alert that returns to the form.
		Steps.register("9lives","九命","abcd","abcd");
		Steps.dismiss("用户名必须以英文字母开头","注册新用户");
		Steps.register("newbie","新手","ab","ab");
		Steps.dismiss("密码的长度必须是4到15个字符","注册新用户");
		Steps.register("newbie","新手","abcd","abce");
		Steps.dismiss("密码与密码确认不符","注册新用户");
		// 20 个字节的昵称: 在后台填写封包时才检查, 也不发送(d 再用 newbie 注册成功).
		Steps.register("newbie","一二三四五六七八九十","abcd","abcd");
		Steps.dismiss("昵称长度不能超过","注册新用户");
		// demo already exists on the server, so this refusal carries the server's text.
		Steps.register("demo","新手","abcd","abcd");
		Steps.dismiss("用户名已经存在","注册新用户");
	}

	@Test
	public void c_autoRegistrationSendsTheImeiAndShowsTheAccountTheServerMade() throws Exception {
		Phone.command("自动注册");
		Steps.dismiss("没有取得手机标识","注册新用户");
		// Without phone.imei the first attempt fails; the property is cleared in finally so no
		// later test sees it.
		System.setProperty("phone.imei","356938035643809");
		try {
			Phone.command("自动注册");
			String text=Phone.text(Steps.waitTitle("注册用户成功",5000));
			assertTrue(text,text.indexOf("用户名:u8035643809\n")>=0);
		}
		finally {
			System.clearProperty("phone.imei");
		}
		Phone.command("确定");
		Steps.waitTitle("登录",3000);
		// Confirming the success screen fills the new name into the login form.
		assertEquals("u8035643809",Phone.field("用户名:").getString());
		Phone.command("注册");
		Steps.waitTitle("注册新用户",3000);
	}

	@Test
	public void d_registeredAccountIsFilledInSavedAndLogsIn() throws Exception {
		Steps.register("newbie","新手","abcd","abcd");
		String text=Phone.text(Steps.waitTitle("注册用户成功",5000));
		assertTrue(text,text.indexOf("用户名:newbie\n昵称:新手\n密码:abcd")>=0);
		Phone.command("确定");
		Steps.waitTitle("登录",3000);
		assertEquals("newbie",Phone.field("用户名:").getString());
		assertEquals("abcd",Phone.field("密码:").getString());
		assertEquals("newbie",GameUtil.nameOf(GameUtil.config.getUserName()));
		assertTrue(GameUtil.config.registered);
		RoomScreen lobby=Steps.login("newbie","abcd");
		Steps.until("self is newbie",() -> lobby.controller!=null && lobby.controller.selfCard!=null
				&& "新手".equals(GameUtil.nameOf(lobby.controller.selfCard.name)));
	}
}
