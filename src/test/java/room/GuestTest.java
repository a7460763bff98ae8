/*
 * From the login screen, a guest enters the lobby and is refused a seat. The same run then
 * registers a user and sits, and registers a second user with a 4-character password and opens a
 * table again. The tests run in name order and share the lobby screen.
 */
package room;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pub.GameUtil;

//! 来宾进入大厅, 不能坐下; 在大厅里注册后用新用户名重新进入; 再注册一个密码较短的用户, 牌桌照样打开.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestTest {
	static RoomScreen lobby;

	@BeforeClass
	public static void startUp() throws Exception {
		Steps.openLogin();
	}

	@Test
	public void a_guestIsNamedByTheServerAndGetsTheNoticeWhenSitting() throws Exception {
		// 来宾不用表单里的账号: 先有一个登录不了的账号.
		Phone.field("用户名:").setString("nobody");
		Phone.field("密码:").setString("1234");
		Phone.command("登录");
		Phone.waitFor("没有在星河天地注册过",5000);
		Steps.waitTitle("登录",5000);
		Phone.command("来宾进入");
		lobby=(RoomScreen)Phone.waitFor(RoomScreen.class,10000);
		assertTrue(GameUtil.nameOf(lobby.controller.selfCard.id).startsWith("#guest"));
		// 焦点在1号桌的空座位上.
		Phone.action(Canvas.FIRE);
		Phone.waitFor("您是用来宾身份进入的",3000);
		// The refused guest is not placed at table 0, seat 0.
		assertNull(lobby.table.cardAt(0,0));
	}

	//! 在大厅里注册 user 并以它重新进入, 坐到1号桌的空座位上.
	static void registerAndSit(String user,String nick,String password) throws Exception {
		Phone.waitFor(RoomScreen.class,5000);
		Phone.command("注册");
		Steps.waitTitle("注册新用户",3000);
		Steps.register(user,nick,password,password);
		Steps.waitTitle("注册用户成功",5000);
		Phone.command("确定");
		// Re-entry is confirmed by the name behind the lobby's own card id.
		Steps.until("re-entered as "+user,() -> user.equals(GameUtil.nameOf(lobby.controller.selfCard.id)));
		assertFalse(GameUtil.guestMode);
		Phone.waitFor(RoomScreen.class,5000);
		Phone.action(Canvas.FIRE);
		Steps.until("seated",() -> nick.equals(Steps.nick(lobby,0,0)));
	}

	@Test
	public void b_guestRegistersAndReentersTheServerWithTheNewName() throws Exception {
		registerAndSit("visitor","访客","abcdef");
	}

	@Test
	public void c_aShorterPasswordRegisteredAfterATableStillOpensTheNextTable() throws Exception {
		// Opens a table, exits it with yes, registers the shorter-password user, then opens the
		// next table.
		Phone.action(Canvas.FIRE);
		game.Table.open();
		game.Table.mainButton(0);
		Phone.waitFor("确认",3000);
		Phone.command("是");
		registerAndSit("visitor2","访客二","abcd");
		Phone.action(Canvas.FIRE);
		game.Table.open();
	}
}
