package room;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import pub.GameUtil;
import server.StandInServer;

//! 测试辅助: 在 MicroEmulator 的无窗口设备上启动本 MIDlet, 像用户那样按键、选命令、看屏幕.
public final class Phone {
	//! 进程内的替身服务器.
	public static StandInServer server;

	//! 启动替身服务器(可选)与 MIDlet, 返回 MIDlet.
	public static GLWorld start(boolean withServer) throws Exception {
		if(withServer && server==null) {
			server=new StandInServer();
			server.start();
		}
		// Record stores live in memory, so saved data lasts as long as this emulator, including
		// across a MIDlet restart.
		org.microemu.app.Headless.main(new String[] {"--rms","memory","--appclassloader","system",
				"--propertiesjad","target/glworld.jad","room.GLWorld"});
		// Polls for up to 10 s for the MIDlet to register itself; on timeout the result is null.
		long end=System.currentTimeMillis()+10000;
		while(GameUtil.midlet==null && System.currentTimeMillis()<end) Thread.sleep(50);
		return (GLWorld)GameUtil.midlet;
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	//! 当前屏幕 (MIDlet 的显示还没有时为 null).
	public static Displayable current() {
		DisplayAccess a=access();
		return a==null?null:a.getCurrent();
	}

	//! 等到当前屏幕的类型或标题或文字含有 what.
	public static Displayable waitFor(Object what,long millis) throws InterruptedException {
		long end=System.currentTimeMillis()+millis;
		Displayable d=null;
		while(System.currentTimeMillis()<end) {
			d=current();
			// A Class matches by instance. A String matches anywhere in the title, a newline and
			// the screen text; String.valueOf turns a null title into the text null.
			if(d!=null && (what instanceof Class ? ((Class)what).isInstance(d)
					: (String.valueOf(d.getTitle())+"\n"+text(d)).indexOf((String)what)>=0))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("waited for "+what+", screen is "+d+" "+(d==null?"":d.getTitle()+": "+text(d)));
	}

	//! 按一下键(按下再松开), 等事件线程处理完这两个事件.
	public static void key(int keyCode) throws InterruptedException {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		settle();
	}

	//! 等事件线程处理完此前排队的事件 (按键, 重画: 无界面设备在事件线程里绘制).
	public static void settle() throws InterruptedException {
		// The lock is held before the runnable is queued, so it cannot notify before wait has
		// released the lock and the signal is never lost. After 5 s the method returns without
		// failing.
		final boolean[] done={false};
		synchronized(done) {
			Display.getDisplay(GameUtil.midlet).callSerially(new Runnable() {
				public void run() {
					synchronized(done) {
						done[0]=true;
						done.notify();
					}
				}
			});
			long end=System.currentTimeMillis()+5000;
			while(!done[0] && System.currentTimeMillis()<end) done.wait(end-System.currentTimeMillis());
		}
	}

	//! 按游戏动作键(Canvas.UP/DOWN/LEFT/RIGHT/FIRE).
	public static void action(int gameAction) throws InterruptedException {
		// Throws ClassCastException unless the current screen is a Canvas, since the key code
		// comes from the Canvas's game-action mapping.
		key(((Canvas)current()).getKeyCode(gameAction));
	}

	//! 在当前屏幕上选标签为 label 的命令.
	public static void command(String label) throws Exception {
		Displayable d=current();
		// Displayable has no public command list, so its declared getCommands is read by
		// reflection; the first command whose trimmed label matches is fired.
		Method m=Displayable.class.getDeclaredMethod("getCommands",new Class[0]);
		m.setAccessible(true);
		Vector v=(Vector)m.invoke(d,new Object[0]);
		for(int i=0;i<v.size();i++) {
			Command c=(Command)v.elementAt(i);
			if(c.getLabel().trim().equals(label)) {
				access().commandAction(c,d);
				Thread.sleep(30);
				return;
			}
		}
		throw new AssertionError("no command "+label+" on "+d.getTitle()+": "+text(d));
	}

	//! 在列表中选中第 index 项并确认.
	public static void choose(int index) throws Exception {
		List l=(List)current();
		l.setSelectedIndex(index,true);
		// SELECT_COMMAND is the event an implicit List delivers when an item is chosen.
		access().commandAction(List.SELECT_COMMAND,l);
		Thread.sleep(30);
	}

	//! 表单里标签为 label 的文本框.
	public static TextField field(String label) {
		Form f=(Form)current();
		for(int i=0;i<f.size();i++) {
			Item it=f.get(i);
			// Matches by prefix, so 密码: finds the password field but not 密码确认:.
			if(it instanceof TextField && String.valueOf(it.getLabel()).startsWith(label)) return (TextField)it;
		}
		throw new AssertionError("no field "+label);
	}

	//! 屏幕上的文字.
	public static String text(Displayable d) {
		// An Alert yields only its message. A Form yields each item's label followed by its text,
		// one line per item, and a List yields one line per entry. Any other screen yields an
		// empty string.
		if(d instanceof Alert) return String.valueOf(((Alert)d).getString());
		StringBuffer b=new StringBuffer();
		if(d instanceof Form) {
			Form f=(Form)d;
			for(int i=0;i<f.size();i++) {
				Item it=f.get(i);
				b.append(it.getLabel()==null?"":it.getLabel());
				if(it instanceof StringItem) b.append(((StringItem)it).getText());
				if(it instanceof TextField) b.append(((TextField)it).getString());
				b.append('\n');
			}
		}
		if(d instanceof List) {
			List l=(List)d;
			for(int i=0;i<l.size();i++) b.append(l.getString(i)).append('\n');
		}
		return b.toString();
	}
}
