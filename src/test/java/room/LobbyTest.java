package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import pub.Config;
import pub.GameUtil;
import pub.Store;

//! 大厅: 牌桌和座位, 坐下/站起/举手, 别人的变化, 换房间和换服务器, 离开, 下次启动记得服务器和房间.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
	/**
	 * Set once in startUp and replaced by f after the restart; every helper reads the screen
	 * through this field.
	 */
	static RoomScreen lobby;

	//! 另一个玩家: 直接对替身服务器的游戏端口说话的来宾客户端.
	static final class Bot implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		final DataInputStream in;
		//! 收到的封包.
		final Vector frames=new Vector();
		final String name;

		//! 以来宾登录并进入房间 room.
		Bot(String room) throws Exception {
			// Connects straight to port 2002 of the host named by the server.host property.
			socket=new Socket(System.getProperty("server.host"),2002);
			out=new DataOutputStream(socket.getOutputStream());
			in=new DataInputStream(socket.getInputStream());
			// Login frame: command 256, length field 52 (the 60 bytes less the 8-byte header),
			// then 20010 as the first body int.
			byte[] login=new byte[60];
			putInt(login,0,256);
			putInt(login,4,52);
			putInt(login,8,20010);
			out.write(login);
			// read skips every frame until 0x80000100 arrives; the guest name is built from the
			// int at offset 16 of that reply, so a value of 7 gives #guest7.
			name="#guest"+getInt(read(0x80000100),16);
			// Join frame: command 260, length 92, the guest name at offset 8 and the room name at
			// offset 44.
			byte[] join=new byte[100];
			putInt(join,0,260);
			putInt(join,4,92);
			put(join,8,GameUtil.toBytes(name));
			put(join,44,GameUtil.toBytes(room));
			out.write(join);
			read(0x80000104);
			// The reader thread starts only after the join reply, so the constructor's own reads
			// never compete with it for the stream.
			new Thread(this).start();
		}

		//! 坐到 table 桌 seat 号座位(act 1)或站起(act 0).
		void seat(int act,int table,int seat) throws Exception {
			// Command 263 with length 24; act, table and seat go in the low bytes of the
			// big-endian shorts at 8, 10 and 12, so each must be 0 to 255.
			byte[] b=new byte[32];
			putInt(b,0,263);
			putInt(b,4,24);
			b[9]=(byte)act;
			b[11]=(byte)table;
			b[13]=(byte)seat;
			out.write(b);
		}

		//! 举手.
		void raiseHand() throws Exception {
			// Command 268, length 4, body int 1.
			byte[] b=new byte[12];
			putInt(b,0,268);
			putInt(b,4,4);
			putInt(b,8,1);
			out.write(b);
		}

		//! 是否收到过某人离开房间(0x80000106)的消息.
		boolean sawLeave(String who) {
			for(int i=0;i<frames.size();i++) {
				byte[] f=(byte[])frames.elementAt(i);
				// getInt sign-extends the top byte, so a reply command with bit 31 set compares
				// equal to the negative int literal 0x80000106.
				if(getInt(f,0)==0x80000106 && who.equals(GameUtil.textOf(f,12))) return true;
			}
			return false;
		}

		/**
		 * Stores every frame until the stream fails, as it does once the test closes the socket;
		 * the exception then ends the thread silently.
		 */
		public void run() {
			try {
				while(true) frames.addElement(read(0));
			}
			catch(Exception e) {
			}
		}

		/**
		 * Returns the next frame whose command equals command, or any frame when command is 0, and
		 * discards the rest. Replies (bit 31 set, so cmd < 0) have a 12-byte header that the
		 * length excludes, while other frames have an 8-byte header. With cmd 0x80000104 and len
		 * 20, the array is 32 bytes, and 24 more bytes are read after the 8 already taken.
		 */
		byte[] read(int command) throws Exception {
			while(true) {
				int cmd=in.readInt(), len=in.readInt();
				byte[] f=new byte[len+(cmd<0?12:8)];
				putInt(f,0,cmd);
				putInt(f,4,len);
				in.readFully(f,8,f.length-8);
				if(command==0 || cmd==command) return f;
			}
		}

		static void putInt(byte[] b,int off,int v) {
			for(int i=0;i<4;i++) b[off+i]=(byte)(v>>>(24-8*i));
		}

		static int getInt(byte[] b,int off) {
			return (b[off]<<24)|((b[off+1]&0xff)<<16)|((b[off+2]&0xff)<<8)|(b[off+3]&0xff);
		}

		/**
		 * Copies s in at off with no terminator; the bytes after it stay zero from the new array.
		 */
		static void put(byte[] b,int off,byte[] s) {
			System.arraycopy(s,0,b,off,s.length);
		}
	}

	@BeforeClass
	public static void startUp() throws Exception {
		// Startup and login happen once for the class; every test continues from this lobby.
		Steps.openLogin();
		lobby=Steps.login("demo","1234");
	}

	/**
	 * Read afresh on each call, so Steps.until polls see the card the controller holds now.
	 */
	static Card self() {
		return lobby.controller.selfCard;
	}

	@Test
	public void a_loginEntersTheRoomShowingItsTablesAndWhoSitsWhere() throws Exception {
		// 没有记住的服务器和房间: 第一个游戏服务器的第一个房间.
		assertEquals("星河一区, 新手房",lobby.chat.getTitle());
		assertEquals(6,lobby.table.tableCount());
		// Seat 0 of the first table starts empty; b sits there.
		assertNull(Steps.nick(lobby,0,0));
		assertEquals("机器人1",Steps.nick(lobby,0,1));
		assertEquals("机器人2",Steps.nick(lobby,0,2));
		assertEquals("演示玩家",GameUtil.nameOf(self().name));
	}

	@Test
	public void b_sitStandSitElsewhereAndRaiseTheHand() throws Exception {
		// 先旁观同一桌的机器人, 再坐到空座位上.
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.FIRE);
		Steps.until("watching",() -> self().status==3);
		// LEFT returns to seat 0, the empty one, and FIRE sits there.
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.FIRE);
		Steps.until("seated at table 1",() -> lobby.table.cardAt(0,0)==self());
		Phone.command("站起");
		// Both the table slot and the card's row must clear; a row below 0 is the standing state
		// checked here.
		Steps.until("stood up",() -> lobby.table.cardAt(0,0)==null && self().row<0);
		// 右键越过最后一个座位到下一张桌子.
		for(int i=0;i<4;i++) Phone.action(Canvas.RIGHT);
		assertEquals(1,lobby.table.currentIndex());
		assertEquals(1,lobby.table.currentSeat().index);
		Phone.action(Canvas.FIRE);
		Steps.until("seated at table 2",() -> lobby.table.cardAt(1,1)==self());
		// 在自己的座位上按确定键举手.
		Phone.action(Canvas.FIRE);
		Steps.until("hand raised",() -> self().handRaised);
	}

	@Test
	public void c_otherPlayersEnteringSittingRaisingAndLeavingShow() throws Exception {
		// The bot joins the room the lobby is in at this point, 新手房.
		Bot bot=new Bot("新手房");
		Steps.until("bot entered",() -> lobby.controller.findCard(GameUtil.toBytes(bot.name))!=null);
		// Table index 1, seat 2: next to the player, whom b left at table 1, seat 1.
		bot.seat(1,1,2);
		Steps.until("bot seated",() -> bot.name.equals(Steps.nick(lobby,1,2)));
		bot.raiseHand();
		Steps.until("bot's hand raised",() -> lobby.table.cardAt(1,2).handRaised);
		// Closing the socket is the only leave signal; the lobby must clear both the seat and the
		// room's member list.
		bot.socket.close();
		Steps.until("bot left",() -> lobby.table.cardAt(1,2)==null
				&& lobby.controller.findCard(GameUtil.toBytes(bot.name))==null);
	}

	@Test
	public void d_changeRoomAndServerReloadTheLobbyAndTheFormsGoBack() throws Exception {
		// 坐着不能换房间.
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		Steps.choose(1,"进入");
		// The refusal alert returns to the lobby, and the player is still seated until the
		// stand-up below.
		Steps.dismiss("不可以换房间",RoomScreen.class);
		Phone.command("站起");
		Steps.until("stood up",() -> self().row<0);
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		// Backing out of the form returns to the lobby without changing room.
		Phone.command("返回");
		Phone.waitFor(RoomScreen.class,3000);
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		Steps.choose(1,"进入");
		Steps.until("in 高手房",() -> "星河一区, 高手房".equals(lobby.chat.getTitle()));
		assertEquals("机器人3",Steps.nick(lobby,0,1));
		// 房间表的最后一项换服务器.
		Phone.waitFor(RoomScreen.class,3000);
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		// Index 2, the last entry, leads to the server form instead of a room.
		Steps.choose(2,"进入");
		Steps.waitTitle("换游戏服务器",3000);
		Phone.command("返回");
		Phone.waitFor(RoomScreen.class,3000);
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		Steps.choose(2,"进入");
		Steps.waitTitle("换游戏服务器",3000);
		// Switching server lands in that server's first room, 新手房, not in the room held before.
		Steps.choose(1,"进入");
		Steps.until("on 星河二区",() -> "星河二区, 新手房".equals(lobby.chat.getTitle()));
		Phone.waitFor(RoomScreen.class,3000);
		Phone.command("换房间");
		Steps.waitTitle("更换游戏房间",3000);
		Steps.choose(1,"进入");
		Steps.until("in 高手房",() -> "星河二区, 高手房".equals(lobby.chat.getTitle()));
	}

	@Test
	public void e_leaveClosesTheConnectionsSavesAndExits() throws Exception {
		// The bot joins 高手房, where d left the player, so it receives the leave broadcast.
		Bot bot=new Bot("高手房");
		Phone.waitFor(RoomScreen.class,3000);
		Phone.command("离开");
		Phone.waitFor("Launcher",5000);
		Steps.until("server saw demo leave",() -> bot.sawLeave("demo"));
		bot.socket.close();
		// A new Config loaded from the record store shows the account was saved on leaving, not
		// only held in memory.
		Config c=new Config();
		c.load();
		assertEquals("demo",GameUtil.nameOf(c.getUserName()));
	}

	@Test
	public void f_nextStartRemembersTheAccountServerAndRoom() throws Exception {
		// A new Store reads what the leave in e saved: the login server, the game server and the
		// room.
		Store s=new Store();
		assertEquals("星河天地",GameUtil.nameOf(s.lastServerId));
		assertEquals("星河二区",GameUtil.nameOf(s.serverId));
		assertEquals("高手房",GameUtil.nameOf(s.roomKey));
		// 在同一个模拟器里再次启动(记录库还在).
		GameUtil.midlet=null;
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Steps.until("restarted",() -> GameUtil.midlet!=null);
		Phone.waitFor(SplashScreen.class,5000);
		// Any key enables the splash menu early; FIRE then presses the focused button, which opens
		// the login step.
		Phone.key(Canvas.KEY_NUM5);
		Phone.action(Canvas.FIRE);
		Steps.waitTitle("登录",10000);
		assertEquals("demo",Phone.field("用户名:").getString());
		assertEquals("1234",Phone.field("密码:").getString());
		Phone.command("登录");
		// The static lobby is replaced so that any later use sees the new screen.
		lobby=(RoomScreen)Phone.waitFor(RoomScreen.class,10000);
		assertEquals("星河二区, 高手房",lobby.chat.getTitle());
	}
}
