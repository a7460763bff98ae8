/*
 * Shared steps built on Phone: opening the login step, waiting for a title or a condition, closing
 * alerts, logging in, filling the registration form, choosing in a form's choice group and reading
 * a seat's nickname. Each wait polls every 50 ms and fails with an AssertionError naming what it
 * waited for.
 */
package room;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pub.GameUtil;

//! 大厅和登录测试的共同步骤(在 Phone 之上).
public final class Steps {
	//! 启动替身服务器和 MIDlet, 按门户的"进入游戏", 等到登录表单.
	public static GLWorld openLogin() throws Exception {
		GLWorld midlet=Phone.start(true);
		Phone.waitFor(SplashScreen.class,5000);
		// Any key enables the splash menu at once, so the FIRE that follows presses its focused
		// button.
		Phone.key(Canvas.KEY_NUM5);
		Phone.action(Canvas.FIRE);
		waitTitle("登录",10000);
		return midlet;
	}

	//! 等到标题为 title 的屏幕.
	static Displayable waitTitle(String title,long millis) throws Exception {
		long end=System.currentTimeMillis()+millis;
		while(System.currentTimeMillis()<end) {
			Displayable d=Phone.current();
			// Unlike Phone.waitFor, the title must match exactly, not as a substring.
			if(d!=null && title.equals(d.getTitle())) return d;
			Thread.sleep(50);
		}
		Displayable d=Phone.current();
		throw new AssertionError("waited for "+title+", screen is "+(d==null?null:d.getTitle()+": "+Phone.text(d)));
	}

	//! 等到条件成立.
	static void until(String what,BooleanSupplier condition) throws Exception {
		long end=System.currentTimeMillis()+5000;
		// The condition is checked before the deadline, so one that is already true returns at
		// once; the limit is fixed at 5 s.
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis()>end) throw new AssertionError("waited for "+what);
			Thread.sleep(50);
		}
	}

	//! 等到含 text 的警告框, 像用户那样关掉它, 回到 back(标题或屏幕类型)的屏幕.
	static void dismiss(String text,Object back) throws Exception {
		Alert a=(Alert)Phone.waitFor(text,5000);
		// Only an alert without a timeout needs the dismiss command; a timed alert closes itself.
		if(a.getTimeout()==Alert.FOREVER) Phone.access().commandAction(Alert.DISMISS_COMMAND,a);
		if(back instanceof String) waitTitle((String)back,5000);
		else Phone.waitFor(back,5000);
	}

	//! 在登录表单上登录, 等到大厅.
	public static RoomScreen login(String user,String password) throws Exception {
		Phone.field("用户名:").setString(user);
		Phone.field("密码:").setString(password);
		Phone.command("登录");
		return (RoomScreen)Phone.waitFor(RoomScreen.class,10000);
	}

	//! 填写注册表单并按确定.
	static void register(String user,String nick,String password,String confirm) throws Exception {
		Phone.field("用户名:").setString(user);
		Phone.field("昵称:").setString(nick);
		Phone.field("密码:").setString(password);
		Phone.field("密码确认:").setString(confirm);
		Phone.command("确定");
	}

	//! 在当前表单的选择组中选第 index 项, 再选命令 command.
	static void choose(int index,String command) throws Exception {
		((ChoiceGroup)((Form)Phone.current()).get(0)).setSelectedIndex(index,true);
		// The selection above requires the current form's first item to be a ChoiceGroup; the
		// command then acts on that choice.
		Phone.command(command);
	}

	//! 座位上玩家的昵称, 空座位为 null.
	static String nick(RoomScreen rs,int table,int seat) {
		Card c=rs.table.cardAt(table,seat);
		return c==null?null:GameUtil.nameOf(c.name);
	}
}
