/*
 * Runs one chat Form in which index 0 is always the input field and messages are inserted just
 * below it, newest first, at most 20 of them. For table chat, open() starts a background thread
 * whose run() connects, keeps the connection only if nothing changed meanwhile, then sends the
 * join packet. commandAction sends typed text, and the NetListener callbacks add incoming lines or
 * drop the connection. Shared fields (connection, connecting, state, enabled, suspended) are read
 * and written under the lock on this object.
 */
package chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import game.TableCanvas;

import pub.GameUtil;
import pub.NetConnection;
import pub.NetListener;
import pub.Packet;
import pub.SavedState;

import room.RoomPacket;

//! 聊天屏幕.
/*! 显示同桌玩家的消息, 用文本框发送一条消息. 牌桌聊天 (owner 为 TableCanvas) 用自己的连接接到
 * SavedState.server: 加入 (768: 桌号, 用户 id), 发送 (769: 用户 id, 文字), 服务器把消息转给该桌
 * 所有聊天成员 (发送者也在内), 收到 0x80000301 后经 owner.parseMessage 解析, 显示, 并报告
 * owner.onChatState(1); 返回时报告 onChatState(2). 大厅聊天 (owner 为 null) 只显示 show() 给的标题,
 * 在 enterTable 之前没有连接.
 */
public final class ChatScreen extends Form implements CommandListener, NetListener, Runnable {
	//! 收到的聊天消息的命令字.
	private static final int CHAT_MESSAGE = 0x80000301;
	//! 最多显示的消息条数.
	private static final int MAX_MESSAGES = 20;

	//! 显示对象.
	private Display display;
	//! 所属牌桌画布, 大厅聊天为 null.
	private TableCanvas owner;
	//! 输入框.
	private TextField input;
	//! 发送和返回命令.
	private Command sendCommand;
	private Command backCommand;
	//! 大厅聊天返回的屏幕(最近一次 show/suspend/resume 时当前的画布).
	private Displayable previous;

	//! 聊天连接, 未连接时为 null.
	private NetConnection connection;
	//! 正在后台连接.
	private boolean connecting;
	//! 所在牌桌的进入信息(服务器, 桌号, 用户 id), 没有时为 null.
	private SavedState state;
	//! 是否接收消息(设置中"屏蔽聊天消息"时为假).
	private boolean enabled = true;
	//! 暂停中(大厅聊天在游戏期间).
	private boolean suspended;

	//! 构造函数. owner 为 null 时是大厅聊天.
	public ChatScreen(Display display, TableCanvas owner) {
		super("\u804a\u5929");
		this.display = display;
		this.owner = owner;
		input = new TextField("\u6d88\u606f:", "", 60, TextField.ANY);
		append(input);
		sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
		backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	//! 进入(或重新进入)一张牌桌的聊天: 断开原来的连接, 清空消息. watched 为旁观的玩家帐号, 否则为 null.
	/*! 连接在 startReceiving() 或 setEnabled(true) 时建立. */
	public final synchronized void enterTable(SavedState m, int tableId, byte[] watched) {
		// Closing before state changes keeps the old table's connection from adding lines here; a
		// connect still running for the old state sees s != state in run() and discards itself.
		close();
		state = m;
		// Deleting from the end while size() > 1 removes every message but keeps the input field
		// at index 0.
		while (size() > 1)
			delete(size() - 1);
		// tableId is zero-based, so table 0 is shown with number 1.
		StringBuffer title = new StringBuffer("\u7b2c").append(tableId + 1).append("\u684c");
		if (watched != null)
			title.append(" \u65c1\u89c2").append(GameUtil.nameOf(watched));
		setTitle(title.toString());
	}

	//! 开始接收本桌消息(设置中允许聊天时调用).
	public final synchronized void startReceiving() {
		enabled = true;
		open();
	}

	//! 打开或关闭聊天; 关闭时断开连接, 不再接收.
	public final synchronized void setEnabled(boolean flag) {
		enabled = flag;
		if (flag)
			open();
		else
			close();
	}

	//! 大厅聊天的标题(服务器和房间).
	public final void show(String caption) {
		// The canvas is recorded before retitling so that the back command returns to the screen
		// that was current when the lobby chat was shown.
		remember();
		setTitle(caption);
	}

	//! 游戏期间暂停: 断开连接.
	public final synchronized void suspend() {
		remember();
		suspended = true;
		// Only an open connection is closed here; a connect still in progress sees suspended in
		// run() and closes itself.
		close();
	}

	//! 回到大厅后继续.
	public final synchronized void resume() {
		remember();
		suspended = false;
		open();
	}

	//! 记下大厅聊天返回的画布.
	private final void remember() {
		// Only a Canvas is kept, so a Form, such as this screen or a dialog, never becomes the
		// back target; otherwise the previous value stays.
		Displayable d = display.getCurrent();
		if (d instanceof Canvas)
			previous = d;
	}

	//! 需要时在后台连接.
	private final void open() {
		// The connecting flag stops a second thread while the first is still blocked in connect;
		// any failed condition leaves the chat unconnected.
		if (state != null && state.server != null && connection == null && !connecting && enabled
				&& !suspended) {
			connecting = true;
			new Thread(this).start();
		}
	}

	//! 断开连接.
	private final void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	//! 后台连接聊天服务器并加入本桌的聊天.
	public final void run() {
		// State is copied first so that, after the blocking connect, run() can tell whether
		// enterTable replaced it.
		SavedState s = state;
		NetConnection c = new NetConnection();
		c.setListener(this);
		// The connect runs outside the lock, so UI calls on this screen are not held up while it
		// waits.
		boolean ok = c.connect(s.server, false);
		synchronized (this) {
			connecting = false;
			// The new connection is dropped if connecting failed, or if the table, enable setting
			// or suspension changed meanwhile; only a failed connect shows an error line.
			if (!ok || s != state || !enabled || suspended) {
				c.close();
				if (!ok)
					addLine(null, "\u65e0\u6cd5\u8fde\u63a5\u804a\u5929\u670d\u52a1\u5668");
				return;
			}
			connection = c;
		}
		// Join packet, 32 bytes: command at 0, size of the rest (24) at 4, table number at 8, a
		// zero short at 10 and the 20-byte user id at 12.
		Packet p = new Packet(32);
		p.setInt(0, 768);
		p.setInt(4, 24);
		p.setShort(8, s.tableNo);
		p.setShort(10, (short) 0);
		p.setBytes(12, s.userId, 20);
		c.send(p, -1);
	}

	//! 显示一条消息, 最新的在输入框下面.
	private final void addLine(String name, String text) {
		// A null name gives an item with no label; otherwise the name gets a colon appended.
		insert(1, new StringItem(name == null ? null : name + ":", text));
		// Oldest lines sit at the end, so trimming there keeps the field plus 20 messages.
		while (size() > MAX_MESSAGES + 1)
			delete(size() - 1);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			String text = input.getString();
			// Empty input sends nothing and adds no line.
			if (text == null || text.length() == 0)
				return;
			NetConnection conn;
			SavedState s;
			// Connection and state are copied under the lock and used outside it, so a slow send
			// does not block the connect thread or callbacks.
			synchronized (this) {
				conn = connection;
				s = state;
			}
			if (conn == null) {
				addLine(null, "\u672a\u8fde\u63a5\u804a\u5929\u670d\u52a1\u5668");
				return;
			}
			byte[] bytes = GameUtil.toBytes(text);
			// Size is 8 header bytes, the 20-byte user id, the text and one byte more; for 5 text
			// bytes the packet is 34 bytes with 26 in the size field.
			Packet p = new Packet(28 + bytes.length + 1);
			p.setInt(0, 769);
			p.setInt(4, 20 + bytes.length + 1);
			p.setBytes(8, s.userId, 20);
			p.setBytes(28, bytes, bytes.length);
			// The input is cleared only when send reports success, so unsent text stays for
			// another try.
			if (conn.send(p, -1))
				input.setString("");
		} else if (c == backCommand) {
			// Table chat goes back to its canvas and reports state 2; lobby chat returns to the
			// recorded canvas and stays here if none was recorded.
			if (owner != null) {
				display.setCurrent(owner);
				owner.onChatState(2);
			} else if (previous != null) {
				display.setCurrent(previous);
			}
		}
	}

	//! 收到聊天消息: 经牌桌解析(发送者昵称, 文字)后显示; 没有牌桌时显示发送者 id.
	public final boolean onPacket(int command, Packet packet) {
		// Any other command returns false, meaning this listener did not handle it.
		if (command != CHAT_MESSAGE)
			return false;
		if (owner == null) {
			// In lobby chat the sender id is the 20 bytes at offset 12 and the text starts at 32.
			byte[] id = new byte[20];
			packet.readBytes(12, id, 20);
			addLine(GameUtil.nameOf(id), packet.readString(32));
			return true;
		}
		RoomPacket message = owner.parseMessage(packet.bytes());
		// A message the table cannot parse is shown nowhere and reported as not handled.
		if (message == null)
			return false;
		addLine(message.name, message.text);
		owner.onChatState(1);
		return true;
	}

	/**
	 * The code is ignored; every connection message is shown as an unlabelled line.
	 */
	public final void showMessage(int code, String text) {
		addLine(null, text);
	}

	public final synchronized void onConnectionLost() {
		// Clearing the reference lets a later startReceiving, setEnabled(true) or resume connect
		// again.
		connection = null;
		addLine(null, "\u4e0e\u804a\u5929\u670d\u52a1\u5668\u7684\u8fde\u63a5\u4e2d\u65ad");
	}

	//! 聊天连接不需要定时处理.
	public final void onTimeout(long now) {
	}
}
