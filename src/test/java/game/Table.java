/*
 * Helpers shared by the table tests. start() launches the local server once per JVM and opens the
 * login form, and login(), fireAtSeat() and sitAndRaise() drive the lobby through the emulated
 * phone. open() stores the TableCanvas and its CardGame in static fields, which most other helpers
 * read, so it must run before them. Reflection helpers read private fields on the client and on
 * the server's rooms, games and connections. Player is a second client that speaks the frame
 * protocol over two sockets on port 2002, and it can pause, disconnect or quit when a test asks.
 */
package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import pub.MenuButton;
import room.GLWorld;
import room.Phone;
import room.RoomScreen;
import room.Steps;

//! 牌桌测试的辅助: 像用户那样从启动屏幕登录, 在机器人的牌桌坐下举手, 然后在牌桌上按键.
public final class Table {
	public static GLWorld midlet;
	/**
	 * Set by open(); while it is set, self() reads the player's record from canvas.session instead
	 * of the lobby controller.
	 */
	public static TableCanvas canvas;
	public static CardGame game;

	//! 等待的条件.
	public interface Check {
		boolean ok() throws Exception;
	}

	//! 等待条件成立.
	public static void until(String what, long ms, Check c) throws Exception {
		// Polls every 30 ms; on timeout the error names what was awaited and the current screen
		// with its title and text.
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + what + ", screen is " + Phone.current() + " "
						+ (Phone.current() == null ? "" : Phone.current().getTitle() + ": " + Phone.text(Phone.current())));
			Thread.sleep(30);
		}
	}

	//! 读私有或受保护的字段.
	public static Object get(Object o, String name) throws Exception {
		Class k = o.getClass();
		// Walks from the object's class up through its superclasses and rethrows
		// NoSuchFieldException only when no class declares the field.
		while (true) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				k = k.getSuperclass();
				if (k == null)
					throw e;
			}
		}
	}

	//! 控件的横坐标.
	public static int x(pub.Widget w) throws Exception {
		return ((Integer) get(w, "x")).intValue();
	}

	//! 启动 (带替身服务器), 按任意键和按钮 0 进入登录表单.
	public static void start() throws Exception {
		// The server stays up for the rest of the JVM, so later tests share it and whatever state
		// earlier tests left.
		if (Phone.server == null) {
			// 固定的洗牌, 每次运行发同样的牌.
			Phone.server = new server.StandInServer(2000, 7);
			Phone.server.start();
		}
		midlet = Steps.openLogin();
	}

	//! 打到这局结束: 领出时出最小的牌, 跟牌时过.
	public static void playOut(final CardGame g) throws Exception {
		while (g.phase == 7) {
			// Each pass waits up to 15 s for seat 1's turn with no hint showing, or for the phase
			// to leave 7, so no key is sent while the hint is up.
			Table.until("my turn or the score", 15000, new Table.Check() {
				public boolean ok() {
					return g.phase != 7 || g.turnSeat == 1 && !Table.canvas.showHint;
				}
			});
			if (g.phase != 7)
				break;
			if (g.passCount > 0) {
				Table.toggle(Table.lowest());
				Table.key(Canvas.KEY_NUM2);
			} else {
				Table.key(Canvas.KEY_NUM1);
			}
			Thread.sleep(100);
		}
	}

	//! 用帐号登录 (user 为 null 时来宾进入), 等大厅出现.
	public static RoomScreen login(String user, String password) throws Exception {
		RoomScreen room;
		if (user == null) {
			Phone.command("来宾进入");
			room = (RoomScreen) Phone.waitFor(RoomScreen.class, 10000);
		} else {
			room = Steps.login(user, password);
		}
		until("the room's players", 5000, new Check() {
			public boolean ok() throws Exception {
				// Callers of self() need the lobby to hold the player's own record, so login waits
				// for it here.
				return get(((RoomScreen) Phone.current()).controller, "selfCard") != null;
			}
		});
		return room;
	}

	//! 大厅里自己的记录.
	public static room.Card self() throws Exception {
		Object controller = canvas != null ? canvas.session : ((RoomScreen) Phone.waitFor(RoomScreen.class, 5000)).controller;
		return (room.Card) get(controller, "selfCard");
	}

	//! 在第 0 桌的 seat 号座位上按确定键 (焦点从 0 号座位右移, 再回来).
	public static void fireAtSeat(int seat) throws Exception {
		Phone.waitFor(RoomScreen.class, 5000);
		// Focus is assumed to start at table 0 seat 0, and the LEFT presses afterwards put it back
		// there for the next call.
		for (int i = 0; i < seat; i++)
			Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.FIRE);
		for (int i = 0; i < seat; i++)
			Phone.action(Canvas.LEFT);
	}

	//! 在机器人的牌桌 0 号座位坐下, 举手, 等牌桌打开.
	public static TableCanvas sitAndRaise() throws Exception {
		// The first FIRE on the empty seat sits down; once status is 1, the second FIRE lands on
		// the player's own seat, which RoomScreen turns into raising the hand.
		fireAtSeat(0);
		until("seated", 5000, new Check() {
			public boolean ok() throws Exception {
				return self().status == 1;
			}
		});
		fireAtSeat(0);
		return open();
	}

	//! 等牌桌画布出现.
	public static TableCanvas open() throws Exception {
		canvas = (TableCanvas) Phone.waitFor(TableCanvas.class, 10000);
		game = (CardGame) get(canvas, "gameState");
		return canvas;
	}

	//! 第 i 个动作按钮 (0 准备, 1-3 叫分, 4 不叫, 5 过牌, 6 出牌, 7 提示).
	public static MenuButton action(int i) throws Exception {
		return ((MenuButton[]) get(canvas, "actionButtons"))[i];
	}

	//! 按一下键.
	public static void key(int code) throws Exception {
		Phone.key(code);
	}

	//! 等轮到本家, 阶段为 phase.
	public static void myTurn(final int phase) throws Exception {
		until("my turn in phase " + phase, 15000, new Check() {
			public boolean ok() {
				return game.phase == phase && game.turnSeat == 1;
			}
		});
	}

	//! 手牌控件.
	public static HandPanel hand() {
		return canvas.handRow;
	}

	//! 把按键焦点移到手牌 (从按钮行向右越过最后一个按钮), 再把光标移到 card, 按确定键选中或放下.
	public static void toggle(Card card) throws Exception {
		// Up to 20 RIGHT presses move from the button row into the hand; after that, the card's
		// slot index is looked up by identity.
		for (int i = 0; i < 20 && !hand().focused; i++)
			Phone.action(Canvas.RIGHT);
		int at = -1;
		for (int i = 0; i < 20; i++)
			if (game.hand[i] == card)
				at = i;
		if (at < 0 || !card.visible)
			throw new AssertionError("not in the hand: " + card.code());
		// The cursor is moved right until it reads the card's slot, and FIRE then toggles that
		// card's selection.
		while (((Integer) get(hand(), "cursor")).intValue() != at)
			Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.FIRE);
	}

	//! 可见的手牌中点数最小的一张.
	public static Card lowest() {
		Card low = null;
		// On equal ranks, the first visible card in slot order is kept.
		for (int i = 0; i < 20; i++)
			if (game.hand[i].visible && (low == null || game.hand[i].rank < low.rank))
				low = game.hand[i];
		return low;
	}

	//! 选中的手牌张数.
	public static int selected() {
		int n = 0;
		for (int i = 0; i < 20; i++)
			if (game.hand[i].visible && game.hand[i].selected)
				n++;
		return n;
	}

	//! 可见的牌的张数.
	public static int visible(Card[] cards) {
		int n = 0;
		for (int i = 0; i < cards.length; i++)
			if (cards[i].visible)
				n++;
		return n;
	}

	//! 等出现文字含 text 的提示框, 等它自己关掉回到牌桌.
	public static void alert(String text) throws Exception {
		Phone.waitFor(text, 3000);
		Phone.waitFor(TableCanvas.class, 5000);
	}

	//! 等本家的计时器开始倒数, 让它从 seconds 秒倒数 (测试不必等 60 秒).
	public static void expire(int seconds) throws Exception {
		until("my timer", 15000, new Check() {
			public boolean ok() throws Exception {
				return canvas.timerVisible && ((Integer) get(canvas, "timerSeat")).intValue() == 1;
			}
		});
		// The countdown is set only after seat 1's timer shows, so the new value overrides the
		// running count.
		Field f = TableCanvas.class.getDeclaredField("countdown");
		f.setAccessible(true);
		f.setInt(canvas, seconds);
	}

	//! 替身服务器上第 0 桌的牌局 (包内的类, 用反射读).
	public static Object serverGame() throws Exception {
		// The game is found through the server's private rooms[0].games[0], and serverSend() uses
		// that game's conns array indexed by seat.
		Object room = ((Object[]) get(Phone.server, "rooms"))[0];
		return ((Object[]) get(room, "games"))[0];
	}

	//! 替身服务器在第 0 桌 seat 号座位的牌桌连接上发出一帧 (服务器的消息).
	public static void serverSend(int seat, pub.Packet frame) throws Exception {
		Object conn = ((Object[]) get(serverGame(), "conns"))[seat];
		java.lang.reflect.Method send = conn.getClass().getDeclaredMethod("send", new Class[] { byte[].class });
		send.setAccessible(true);
		send.invoke(conn, new Object[] { frame.bytes() });
	}

	//! 一帧: 命令, 长度 (总长 - 8, 命令为负时 - 12), 然后各个 int.
	public static pub.Packet frame(int command, int total, int[] ints) {
		// For example, frame(268, 12, {1}) writes 268 at offset 0, length 4 at offset 4 and 1 at
		// offset 8; a negative command subtracts 12, matching run(), which reads 4 extra bytes for
		// negative commands.
		pub.Packet p = new pub.Packet(total);
		p.setInt(0, command);
		p.setInt(4, total - (command < 0 ? 12 : 8));
		for (int i = 0; i < ints.length; i++)
			p.setInt(8 + 4 * i, ints[i]);
		return p;
	}

	//! 主菜单按钮行的第 i 个按钮: 软键打开按钮行 (焦点在第一个), 右移 i 次, 按确定键.
	public static void mainButton(int i) throws Exception {
		MenuButton[] main = canvas.mainButtons;
		// If the row is already showing, an extra press comes first, so the next press opens it
		// fresh with the focus on button 0, as the checks below require.
		if (main[0].visible)
			key(-6);
		key(-6);
		if (!main[0].visible || !main[0].focused)
			throw new AssertionError("main row");
		for (int k = 0; k < i; k++)
			Phone.action(Canvas.RIGHT);
		if (!main[i].focused)
			throw new AssertionError("main button " + i);
		Phone.action(Canvas.FIRE);
	}

	//! 当前表单里的选择组.
	public static javax.microedition.lcdui.ChoiceGroup choices() {
		// The current screen must be a Form; the first ChoiceGroup on it is returned, or null when
		// it has none.
		javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) Phone.current();
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof javax.microedition.lcdui.ChoiceGroup)
				return (javax.microedition.lcdui.ChoiceGroup) f.get(i);
		return null;
	}

	//! 在大厅里回到牌桌: 在自己的座位上按确定键举手.
	public static TableCanvas raiseAgain() throws Exception {
		Phone.waitFor(RoomScreen.class, 5000);
		until("seated in the lobby", 5000, new Check() {
			public boolean ok() throws Exception {
				return self().status == 1;
			}
		});
		fireAtSeat(0);
		return open();
	}

	//! 脚本客户端 (另一部手机): 用帐号登录, 坐在第 0 桌 0 号座位, 举手, 进入牌局并准备; 不暂停时轮到它就不叫分或过牌
	//! (领出时服务器替它出最小的牌), 一局结束后再准备.
	public static final class Player implements Runnable {
		private final String name, password;
		private final int tableNo, seat;
		private java.net.Socket lobby, table;
		private java.io.DataOutputStream tableOut;
		//! 暂停: 轮到它时不出手, 直到 resume().
		private boolean held;
		/**
		 * run() sets these from incoming frames and act() reads them, always under the Player
		 * lock.
		 */
		private boolean turn, bidding;
		//! 看到的出牌 (含过牌) 和结束的局数.
		public volatile int plays, rounds;

		public Player(String name, String password, boolean held) {
			this(name, password, held, 0, 0);
		}

		//! 坐在第 tableNo 桌 seat 号座位.
		public Player(String name, String password, boolean held, int tableNo, int seat) {
			this.name = name;
			this.password = password;
			this.held = held;
			this.tableNo = tableNo;
			this.seat = seat;
		}

		/**
		 * Locking on the stream keeps frames from the test thread and the reader thread from
		 * interleaving their bytes.
		 */
		static void write(java.io.OutputStream out, pub.Packet p) throws java.io.IOException {
			synchronized (out) {
				out.write(p.bytes());
				out.flush();
			}
		}

		static pub.Packet text(pub.Packet p, int off, String s) throws Exception {
			// Text is written as GBK bytes at the given offset; the packet is returned so calls
			// can be chained.
			byte[] b = s.getBytes("GBK");
			p.setBytes(off, b, b.length);
			return p;
		}

		//! 登录, 进入房间, 坐下, 举手; 在自己的线程里等牌局开始, 然后打牌.
		public Player start() throws Exception {
			lobby = new java.net.Socket("127.0.0.1", 2002);
			java.io.OutputStream out = lobby.getOutputStream();
			// Fields go at fixed byte offsets; the last frame puts tableNo in the upper 16 bits of
			// the int at offset 8, so table 1 is sent as 65536.
			write(out, text(text(frame(256, 48, new int[0]), 12, name), 32, password));
			write(out, text(text(frame(260, 84, new int[0]), 8, name), 44, "新手房"));
			pub.Packet sit = frame(263, 16, new int[0]);
			sit.setShort(8, (short) 1);
			sit.setShort(10, (short) tableNo);
			sit.setShort(12, (short) seat);
			write(out, sit);
			write(out, frame(268, 12, new int[] { 1 }));
			write(out, frame(264, 12, new int[] { tableNo << 16 }));
			// The reader thread starts only after every lobby frame has been written.
			new Thread(this).start();
			return this;
		}

		public void run() {
			try {
				java.io.DataInputStream in = new java.io.DataInputStream(lobby.getInputStream());
				while (true) {
					int command = in.readInt(), len = in.readInt();
					// Lobby frames are read and skipped; a negative command carries 4 bytes beyond
					// len. The 0x80000108 frame ends the lobby phase and triggers the table
					// connection.
					in.readFully(new byte[len + (command < 0 ? 4 : 0)]);
					if (command == 0x80000108)
						break;
				}
				table = new java.net.Socket("127.0.0.1", 2002);
				// The table join frame holds the name at 16, the password at 36, the room at 52,
				// and the table and seat as shorts at 8 and 10.
				pub.Packet join = text(text(text(frame(512, 92, new int[0]), 16, name), 36, password), 52, "新手房");
				join.setShort(8, (short) tableNo);
				join.setShort(10, (short) seat);
				synchronized (this) {
					tableOut = new java.io.DataOutputStream(table.getOutputStream());
					write(tableOut, join);
				}
				in = new java.io.DataInputStream(table.getInputStream());
				while (true) {
					int command = in.readInt(), len = in.readInt();
					// The buffer holds the whole frame, len plus 8 bytes (plus 12 for negative
					// commands); bytes from offset 8 on come from the stream, and the command is
					// written back at offset 0 so getInt offsets match the protocol.
					pub.Packet p = new pub.Packet(len + (command < 0 ? 12 : 8));
					p.setInt(0, command);
					in.readFully(p.bytes(), 8, p.length() - 8);
					synchronized (this) {
						// Both 0x80000200 and 533 are answered with a 0x8000020A frame; 533 also
						// adds a finished round.
						if (command == 0x80000200 || command == 533)
							write(tableOut, frame(0x8000020A, 64, new int[0]));
						if (command == 533)
							rounds++;
						if (command == 0x12010)
							plays++;
						// 524 发牌: @48 先叫分的座位; 0x12008: @8 下一个叫分的座位 (-1: 开始出牌, 先出的在 @16);
						// 0x12010: @12 下一个出牌的座位.
						if (command == 524) {
							bidding = true;
							turn = p.getInt(48) == seat;
							act();
						}
						if (command == 0x12008 || command == 0x12010) {
							bidding = command == 0x12008 && p.getInt(8) >= 0;
							// Example: 0x12008 with @8 equal to this seat is its bid turn; with @8
							// of -1, bidding is over and it is its turn only if @16 equals this
							// seat. For 0x12010, only @12 counts.
							turn = command == 0x12008 ? p.getInt(8) == seat || p.getInt(8) < 0 && p.getInt(16) == seat : p.getInt(12) == seat;
							act();
						}
					}
				}
			} catch (Exception e) {
			}
		}

		//! 轮到它且不暂停: 不叫分 (0x12008 @12 0) 或过牌 (0x12010 零张).
		private void act() throws Exception {
			if (!turn || held)
				return;
			// turn is cleared before writing so each turn is answered once; while held it stays
			// true, so resume() can still answer it.
			turn = false;
			write(tableOut, bidding ? frame(0x12008, 24, new int[] { -1, 0, -1, 0 }) : frame(0x12010, 24, new int[] { 0, -1, 0, 0 }));
		}

		public synchronized void hold() {
			held = true;
		}

		public synchronized void resume() throws Exception {
			held = false;
			act();
		}

		//! 叫分 (0x12008 @12 v).
		public void bid(int v) throws Exception {
			write(tableOut, frame(0x12008, 24, new int[] { -1, v }));
		}

		//! 离开牌桌 (513).
		public void leave() throws Exception {
			write(tableOut, frame(513, 12, new int[0]));
		}

		//! 强行退出 (529 @12 0, @16 1).
		public void forceExit() throws Exception {
			write(tableOut, frame(529, 20, new int[] { 0, 0, 1 }));
		}

		//! 设置中的允许旁观 (532).
		public void allowWatch(int bit) throws Exception {
			pub.Packet p = frame(532, 20, new int[] { 0, bit });
			// The bit ends up in the int at offset 12; the short at offset 8 is 0.
			p.setShort(8, (short) 0);
			write(tableOut, p);
		}

		//! 断线: 关掉两个连接.
		public void cut() throws Exception {
			// Closing the sockets makes run()'s blocking read throw, which ends the reader thread
			// without any report.
			table.close();
			lobby.close();
		}
	}
}
