/*
 * Static helpers shared by the whole program: fields for shared objects set elsewhere, reused
 * message screens, text encoding, validation and image slicing. Every screen method first calls
 * display(), which returns null until midlet is set, and then does nothing. The busy/prompt,
 * dialog and info forms are created once and refilled on each use. Each form, and the latest
 * alert, stores the screen beneath it, and base() follows these links so stacked screens still
 * return to a screen of the program. Screen state is changed under the lock on GameUtil.class, and
 * dialog listeners are called after that lock is released.
 */
package pub;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import game.Card;

//! 公用工具.
/*! 跨类共享的对象, 消息对话框, 文字编码, 图片切分.
 *
 * 对话框按钮号(MessageListener.onStateChanged 与 DialogListener.onMenuCommand 的第一个参数):
 * 3 是/确定, 4 否/取消, 5 退出应用程序. 按钮按下后先回到对话框下面的屏幕, 再回调.
 *
 * 本类显示的屏幕(等待/提示屏, 对话框, 信息屏, 警告框)都记着它下面的屏幕; 在本类的屏幕
 * 上再显示本类的屏幕时, 下面的屏幕取最下面那个不属于本类的屏幕.
 *
 * 文字编码: 虚拟机支持 GBK 时用 GBK, 否则用 UTF-8, 编码和解码(含 Packet.readString)一致.
 */
public final class GameUtil {
	//! 应用程序.
	public static MIDlet midlet;
	//! 登录会话.
	public static Store session;
	//! 视口.
	public static ViewPort viewPort;
	//! 本地配置.
	public static Config config;
	//! 来宾方式.
	public static boolean guestMode;
	//! 进入房间应答中的附加数据.
	public static byte[] extraData;
	//! 等待提示图片, 可能为 null.
	public static Image hintImage;

	//! 文字编码.
	private static final String ENCODING=pickEncoding();

	//! 按钮(第一次显示屏幕时建立, 本类在设备之外也能加载).
	private static Command okCommand;
	private static Command yesCommand;
	private static Command noCommand;
	private static Command exitCommand;
	private static Command backCommand;
	//! 按钮响应.
	private static final Handler handler=new Handler();

	//! 等待/提示屏及其下面的屏幕.
	private static Form busyForm;
	private static Displayable busyUnder;
	//! 对话框, 其下面的屏幕, 回调对象, 回调标记, 回调是否为 MessageListener.
	private static Form dialogForm;
	private static Displayable dialogUnder;
	private static Object dialogListener;
	private static int dialogTag;
	private static boolean dialogIsMessage;
	//! 信息屏及其下面的屏幕.
	private static Form infoForm;
	private static Displayable infoUnder;
	//! 最近的警告框及其后的屏幕.
	private static Alert alert;
	private static Displayable alertNext;
	//! 最近一次切换: 切换前的屏幕和要显示的屏幕(Display.setCurrent 是异步的).
	private static Displayable pendingFrom;
	private static Displayable pendingTo;

	//! 头衔.
	private static final String[] ROLE_NAMES={
		"平民","长工","佃户","贫农","中农","富农","小地主","大地主",
		"财主","员外","乡绅","县令","知府","巡抚","总督","宰相"
	};
	//! 牌点.
	private static final String[] RANK_NAMES={
		"3","4","5","6","7","8","9","10","J","Q","K","A","2","小王","大王"
	};

	static {
		// Any failure while loading, including an Error, leaves hintImage null instead of stopping
		// class loading.
		try {
			hintImage=Image.createImage("/hint.png");
		}
		catch(Throwable e) {
			hintImage=null;
		}
	}

	//! 不能实例化.
	private GameUtil() {
	}

	//! 选择文字编码.
	private static String pickEncoding() {
		// The encoding is probed once, at class load, by encoding a single character; an
		// UnsupportedEncodingException selects UTF-8.
		try {
			"\u4e2d".getBytes("GBK");
			return "GBK";
		}
		catch(UnsupportedEncodingException e) {
			return "UTF-8";
		}
	}

	// ---------------------------------------------------------------- 对话框

	//! 显示消息. style 1 错误警告框; 2 等待屏, 3 提示屏, 都一直显示到被替换.
	public static final void showMessage(String title,String text,int style) {
		showMessage(title,text,style,null);
	}

	//! 显示消息. style 1 错误警告框, 关闭后到 next(为 null 时回到原屏幕);
	//! style 2/3: next 不为 null 时按确定回到 next, 为 null 时一直显示到被替换.
	public static final synchronized void showMessage(String title,String text,int style,Displayable next) {
		Display d=display();
		if(d==null) return;
		if(1==style) {
			Alert a=new Alert(title==null?"错误":title,text,null,AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			// With no next, the alert returns to the screen beneath any of this class's screens,
			// not to one of them.
			putAlert(d,a,next!=null?next:base(d));
			return;
		}
		// The screen beneath is found before the busy form is shown, so showing it again over
		// itself does not link it to itself.
		Displayable under=base(d);
		if(busyForm==null) {
			busyForm=new Form("");
			busyForm.setCommandListener(handler);
		}
		busyForm.deleteAll();
		busyForm.setTitle(title!=null?title:(2==style?"请稍候":"提示"));
		busyForm.append(new StringItem(null,text==null?"":text));
		// Both optional commands are removed and then added back as needed, so a reused form never
		// keeps buttons from an earlier call.
		busyForm.removeCommand(okCommand);
		busyForm.removeCommand(exitCommand);
		if(next!=null) {
			busyForm.addCommand(okCommand);
			busyUnder=next;
		}
		else {
			// 提示屏可能一直不被替换(例如服务器已满), 给一个退出的办法.
			if(2!=style) busyForm.addCommand(exitCommand);
			busyUnder=under;
		}
		show(d,busyForm);
	}

	//! 显示对话框. style 2 是/否, 3 确定, 5 是/否/退出; 关闭时调用 l.onStateChanged(按钮,tag).
	public static final void showMessage(String text,MessageListener l,int tag,int style) {
		// Every style except 3 gets yes/no buttons, and style 5 adds exit as well.
		openDialog(3==style?"提示":"确认",text,l,true,tag,3!=style,5==style);
	}

	//! 显示对话框. kind 1 确定, 2 是/否; 关闭时调用 l.onMenuCommand(按钮,code).
	public static final void showDialog(String text,DialogListener l,int code,int kind) {
		// kind 2 gives yes/no; any other kind gives a single OK button.
		openDialog(2==kind?"确认":"提示",text,l,false,code,2==kind,false);
	}

	//! 在当前屏幕上显示定时消息.
	public static final synchronized void showMessageText(String text) {
		Display d=display();
		if(d==null) return;
		Alert a=new Alert("提示",text,null,null);
		// Times out after 2000 ms and then returns to the base screen.
		a.setTimeout(2000);
		putAlert(d,a,base(d));
	}

	//! 在当前屏幕上显示定时警告框.
	public static final synchronized void showAlert(String title,String text) {
		Display d=display();
		if(d==null) return;
		Alert a=new Alert(title,text,null,AlertType.INFO);
		a.setTimeout(2000);
		putAlert(d,a,base(d));
	}

	//! 显示可滚动的文字, 按返回回到原屏幕.
	public static final synchronized void showInfo(String text,String title) {
		Display d=display();
		if(d==null) return;
		Displayable under=base(d);
		if(infoForm==null) {
			infoForm=new Form("");
			infoForm.addCommand(backCommand);
			infoForm.setCommandListener(handler);
		}
		infoForm.deleteAll();
		infoForm.setTitle(title);
		infoForm.append(new StringItem(null,text==null?"":text));
		infoUnder=under;
		show(d,infoForm);
	}

	//! 显示可滚动的文字, 标题为 "信息".
	public static final void showInfo(String text) {
		showInfo(text,"信息");
	}

	//! 当前屏幕是本类的等待/提示屏时, 回到它下面的屏幕.
	public static final synchronized void hideBusy() {
		Display d=display();
		if(d==null) return;
		// Returns only when the busy form is current or pending, so a screen that has already
		// replaced it is not disturbed.
		if(busyForm!=null && current(d)==busyForm && busyUnder!=null) {
			show(d,busyUnder);
		}
	}

	//! 提示音(声音打开时).
	public static final void beep() {
		if(!Config.soundOn) return;
		Display d=display();
		if(d==null) return;
		// When the device plays no sound, a 50 ms vibration is used instead.
		if(!AlertType.INFO.playSound(d)) {
			d.vibrate(50);
		}
	}

	//! 显示对话框.
	private static synchronized void openDialog(String title,String text,Object l,boolean isMessage,
			int tag,boolean yesNo,boolean exit) {
		Display d=display();
		if(d==null) return;
		// Opening a dialog over a dialog links the new one to the screen beneath the old one, and
		// the old listener is replaced without being called.
		Displayable under=base(d);
		if(dialogForm==null) {
			dialogForm=new Form("");
			dialogForm.setCommandListener(handler);
		}
		dialogForm.deleteAll();
		dialogForm.setTitle(title);
		dialogForm.append(new StringItem(null,text==null?"":text));
		dialogForm.removeCommand(okCommand);
		dialogForm.removeCommand(yesCommand);
		dialogForm.removeCommand(noCommand);
		dialogForm.removeCommand(exitCommand);
		if(yesNo) {
			dialogForm.addCommand(yesCommand);
			dialogForm.addCommand(noCommand);
		}
		else {
			dialogForm.addCommand(okCommand);
		}
		if(exit) {
			dialogForm.addCommand(exitCommand);
		}
		dialogListener=l;
		dialogIsMessage=isMessage;
		dialogTag=tag;
		dialogUnder=under;
		show(d,dialogForm);
	}

	//! 按钮按下.
	private static void onCommand(Command c,Displayable s) {
		Object l=null;
		boolean isMessage=false;
		int button=0;
		int tag=0;
		boolean exit=false;
		// Which button was pressed and where to return are worked out under the lock; the return
		// screen is requested before the listener runs, so a listener that shows a new screen
		// replaces it.
		synchronized(GameUtil.class) {
			Display d=display();
			if(d==null) return;
			Displayable back=null;
			if(s==dialogForm) {
				// OK and yes give 3, exit gives 5, and any other command, such as no, gives 4.
				if(c==okCommand || c==yesCommand) button=3;
				else if(c==exitCommand) button=5;
				else button=4;
				l=dialogListener;
				isMessage=dialogIsMessage;
				tag=dialogTag;
				back=dialogUnder;
				// The listener is cleared so that a further press on the same dialog calls
				// nothing.
				dialogListener=null;
			}
			else if(s==busyForm) {
				// Exit on the busy form quits the application; its OK command returns to
				// busyUnder.
				if(c==exitCommand) exit=true;
				else back=busyUnder;
			}
			else if(s==infoForm) {
				back=infoUnder;
			}
			if(back!=null) {
				show(d,back);
			}
		}
		if(exit) {
			// Settings are saved before the application is destroyed.
			if(config!=null) config.save();
			midlet.notifyDestroyed();
			return;
		}
		if(l==null) return;
		if(isMessage) {
			((MessageListener)l).onStateChanged(button,tag);
		}
		else {
			((DialogListener)l).onMenuCommand(button,tag);
		}
	}

	//! 应用程序的显示对象; 同时建立按钮.
	private static synchronized Display display() {
		if(midlet==null) return null;
		// Commands are created on the first call after midlet is set, not at class load.
		if(okCommand==null) {
			okCommand=new Command("确定",Command.OK,1);
			yesCommand=new Command("是",Command.OK,1);
			noCommand=new Command("否",Command.CANCEL,2);
			exitCommand=new Command("退出",Command.EXIT,3);
			backCommand=new Command("返回",Command.BACK,1);
		}
		return Display.getDisplay(midlet);
	}

	//! 当前屏幕(刚由本类切换而还没生效时为要显示的屏幕).
	private static Displayable current(Display d) {
		Displayable cur=d.getCurrent();
		// If the screen is still the one that was current when the last switch was requested, that
		// switch has not taken effect, so the requested screen is reported.
		if(pendingTo!=null && cur==pendingFrom) {
			return pendingTo;
		}
		return cur;
	}

	//! 当前屏幕下最上面一个不属于本类的屏幕.
	private static Displayable base(Display d) {
		Displayable s=current(d);
		// At most four links are followed. For an alert over a dialog over a canvas, the chain
		// goes alert to alertNext (the dialog), then dialogUnder (the canvas), and stops there.
		for(int i=0;i<4 && s!=null;i++) {
			if(s==busyForm) s=busyUnder;
			else if(s==dialogForm) s=dialogUnder;
			else if(s==infoForm) s=infoUnder;
			else if(s==alert) s=alertNext;
			else break;
		}
		return s;
	}

	//! 切换屏幕.
	private static void show(Display d,Displayable s) {
		pendingFrom=d.getCurrent();
		pendingTo=s;
		d.setCurrent(s);
	}

	//! 显示警告框, 之后到 next. 排在已要求的屏幕切换之后: 切换是异步的, 直接显示的警告框会被还没生效的切换盖住.
	private static void putAlert(final Display d,final Alert a,final Displayable next) {
		alert=a;
		alertNext=next;
		pendingFrom=d.getCurrent();
		pendingTo=a;
		// callSerially runs after already queued events, so an earlier setCurrent takes effect
		// before the alert appears.
		d.callSerially(new Runnable() {
			public void run() {
				// Display.setCurrent(Alert, Displayable) rejects an Alert or null as the next
				// screen, so in those cases the alert is shown alone.
				if(next==null || next instanceof Alert) {
					d.setCurrent(a);
				}
				else {
					d.setCurrent(a,next);
				}
			}
		});
	}

	//! 对话框按钮响应.
	private static final class Handler implements CommandListener {
		public final void commandAction(Command c,Displayable s) {
			onCommand(c,s);
		}
	}

	// ---------------------------------------------------------------- 文字

	//! 字符串转字节(GBK 或 UTF-8, 不含结尾的0).
	public static final byte[] toBytes(String s) {
		// null gives an empty array.
		if(s==null) return new byte[0];
		try {
			return s.getBytes(ENCODING);
		}
		catch(UnsupportedEncodingException e) {
			// Falls back to the platform default encoding.
			return s.getBytes();
		}
	}

	//! 以0结尾(或到数组末尾)的字节转字符串.
	public static final String nameOf(byte[] b) {
		return textOf(b,0);
	}

	//! 从 off 开始以0结尾(或到数组末尾)的字节转字符串.
	public static final String textOf(byte[] b,int off) {
		// Returns an empty string for null or an offset outside the array.
		if(b==null || off<0 || off>=b.length) return "";
		int end=off;
		while(end<b.length && b[end]!=0) end++;
		try {
			return new String(b,off,end-off,ENCODING);
		}
		catch(UnsupportedEncodingException e) {
			return new String(b,off,end-off);
		}
	}

	//! 按C字符串比较(遇0或数组末尾结束), 相等为0.
	public static final int compareBytes(byte[] a,byte[] b) {
		for(int i=0;;i++) {
			// Bytes are compared unsigned, and a null array or a position past the end counts as
			// 0; {'a','b'} and {'a','b',0,'x'} compare equal.
			int x=(a!=null && i<a.length)?(a[i]&0xff):0;
			int y=(b!=null && i<b.length)?(b[i]&0xff):0;
			if(x!=y) return x-y;
			if(0==x) return 0;
		}
	}

	//! C字符串的散列键(相同的C字符串得到相等的键).
	public static final Object toKey(byte[] b) {
		StringBuffer sb=new StringBuffer();
		if(b!=null) {
			for(int i=0;i<b.length && b[i]!=0;i++) {
				// Each byte maps to one char from 0 to 255 without decoding, so equal C strings
				// give equal keys.
				sb.append((char)(b[i]&0xff));
			}
		}
		return sb.toString();
	}

	//! 整数转十进制字符串.
	public static final String intToString(int n) {
		return Integer.toString(n);
	}

	//! 等级的头衔, 超出范围为 null.
	public static final String roleName(int level) {
		if(level<0 || level>=ROLE_NAMES.length) return null;
		return ROLE_NAMES[level];
	}

	//! 检查用户名: 4到16个字符, 小写英文字母开头, 只含小写字母, 数字和下划线.
	//! strict 为 false 时只检查长度. 合法时返回 null, 否则返回错误信息.
	public static final String validateName(String name,boolean strict) {
		if(name==null || name.length()==0) return "用户名不能为空!";
		int n=name.length();
		// Length is checked before content; with strict false, any 4 to 16 characters pass.
		if(n<4 || n>16) return "用户名的长度必须是4到16个字符!";
		if(!strict) return null;
		char c=name.charAt(0);
		if(c<'a' || c>'z') return "用户名必须以英文字母开头!";
		for(int i=1;i<n;i++) {
			c=name.charAt(i);
			if(!((c>='a' && c<='z') || (c>='0' && c<='9') || c=='_')) {
				return "用户名只能由小写英文字母,数字和下划线组成!";
			}
		}
		return null;
	}

	//! 检查口令: 4到15个英文字母或数字. strict 为 false 时只检查长度.
	//! 合法时返回 null, 否则返回错误信息.
	public static final String validatePassword(String pwd,boolean strict) {
		if(pwd==null || pwd.length()==0) return "密码不能为空!";
		int n=pwd.length();
		if(n<4 || n>15) return "密码的长度必须是4到15个字符!";
		if(!strict) return null;
		for(int i=0;i<n;i++) {
			char c=pwd.charAt(i);
			if(!((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9'))) {
				return "密码只能由英文字母和数字组成!";
			}
		}
		return null;
	}

	//! 描述一手牌: reveal 时列出可见牌的点数和张数, 否则只给张数.
	public static final String describeCards(Card[] cards,boolean reveal) {
		StringBuffer sb=new StringBuffer();
		int n=0;
		if(cards!=null) {
			for(int i=0;i<cards.length;i++) {
				Card c=cards[i];
				// Null and invisible cards are skipped and not counted.
				if(c==null || !c.visible) continue;
				if(reveal) {
					if(n>0) sb.append(' ');
					// Ranks outside the name table show as "?"; visible ranks 0 and 11 produce "3
					// A" before the count text.
					sb.append(c.rank>=0 && c.rank<RANK_NAMES.length?RANK_NAMES[c.rank]:"?");
				}
				n++;
			}
		}
		// A separating space comes before the count only when ranks were listed.
		if(n>0 && reveal) sb.append(' ');
		sb.append("共").append(n).append("张");
		return sb.toString();
	}

	// ---------------------------------------------------------------- 图片

	//! 把图片切成 cols x rows 个 w x h 的小图, 结果按 [列][行] 索引.
	public static final Image[][] splitGrid(Image src,int w,int h,int cols,int rows) {
		Image[][] result=new Image[cols][rows];
		for(int c=0;c<cols;c++) {
			for(int r=0;r<rows;r++) {
				// Cell [c][r] is cut at x = c*w, y = r*h; with w=16 and h=20, cell [2][1] starts
				// at (32, 20).
				result[c][r]=Image.createImage(src,c*w,r*h,w,h,Sprite.TRANS_NONE);
			}
		}
		return result;
	}

	//! 从图片第 row 行切出 n 个 w x h 的小图.
	public static final Image[] splitRow(Image src,int w,int h,int n,int row) {
		Image[] result=new Image[n];
		for(int i=0;i<n;i++) {
			// Cells are taken left to right along the row at y = row*h.
			result[i]=Image.createImage(src,i*w,row*h,w,h,Sprite.TRANS_NONE);
		}
		return result;
	}
}
