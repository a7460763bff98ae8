/*
 * Tests the table's main menu and shortcut keys (help, exit, settings, card status, chat), plus a
 * server notice and a lost connection, in name order on a shared static game. The settings test
 * lets timeouts act for this seat through ready, bidding and the first lead, so the tests after it
 * run mid-round. Settings are changed and then set back, so later tests see the defaults. Exit
 * tests leave the table and sit again with raiseAgain. Chat and exit cases use a raw socket client
 * and reflection on the server's game object.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pub.Config;
import pub.GameUtil;
import room.Phone;
import room.RoomScreen;

//! 问题 6: 牌桌的主菜单 (退出, 设置, 牌况, 聊天, 帮助), 服务器通知和断线.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableMenuTest {
	static CardGame g;

	@BeforeClass
	public static void reachTheTable() throws Exception {
		Table.start();
		Table.login("demo", "1234");
		Table.sitAndRaise();
		g = Table.game;
	}

	@Test
	public void t1_job6Help() throws Exception {
		// Key 9 and main button 4 both open the same help screen.
		Table.key(Canvas.KEY_NUM9);
		String help = Phone.text(Phone.waitFor("斗地主游戏帮助", 3000));
		assertTrue(help.indexOf("游戏规则") >= 0 && help.indexOf("快捷键") >= 0 && help.indexOf("#:牌排列顺序") >= 0);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		Table.mainButton(4);
		Phone.waitFor("斗地主游戏帮助", 3000);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
	}

	@Test
	public void t2_job1ExitBetweenRounds() throws Exception {
		assertEquals(1, g.phase);
		Table.mainButton(0);
		assertTrue(Phone.text(Phone.waitFor("确认", 3000)).indexOf("您一定要退出本游戏吗") >= 0);
		// Answering no keeps the table in phase 1.
		Phone.command("否");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(1, g.phase);
		Table.mainButton(0);
		Phone.waitFor("确认", 3000);
		Phone.command("是");
		Phone.waitFor(RoomScreen.class, 3000);
		// Sits again, so the next test starts at a table.
		Table.raiseAgain();
	}

	@Test
	public void t3_job3Settings() throws Exception {
		// 计时器到零时程序替本家准备, 叫分时不叫; 都不叫时本家 (先叫的) 是地主, 领出时到零, 服务器替本家出最小的牌.
		Table.expire(2);
		Table.myTurn(5);
		Table.expire(2);
		Table.myTurn(7);
		assertEquals(20, g.seats[1].cardCount);
		assertEquals(1, g.maxBid);
		// The lowest card is captured before the timeout plays it, because it then leaves the
		// hand.
		final Card low = Table.lowest();
		Table.expire(2);
		Table.until("the lowest card played", 5000, new Table.Check() {
			public boolean ok() {
				return g.seats[1].cardCount == 19 && g.playedCards[1][0].rank == low.rank;
			}
		});
		boolean sound = Config.soundOn;
		String before = codes();
		Table.mainButton(1);
		Phone.waitFor("游戏设置", 3000);
		ChoiceGroup c = Table.choices();
		// The four options are sound (0), block chat (1), sort by rank (2) and allow watching (3),
		// as the checks after OK show.
		assertEquals(4, c.size());
		assertEquals(sound, c.isSelected(0));
		assertFalse(c.isSelected(1));
		assertFalse(c.isSelected(2));
		assertFalse(c.isSelected(3));
		// 取消: 什么都不变.
		c.setSelectedIndex(0, !sound);
		c.setSelectedIndex(2, true);
		Phone.command("取消");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(sound, Config.soundOn);
		// After cancel, sortMode stays 0 even though option 2 was ticked.
		assertEquals(0, g.sortMode);
		// 确定: 每项生效.
		Table.mainButton(1);
		Phone.waitFor("游戏设置", 3000);
		c = Table.choices();
		c.setSelectedIndex(0, !sound);
		c.setSelectedIndex(1, true);
		c.setSelectedIndex(2, true);
		c.setSelectedIndex(3, true);
		Phone.command("确定");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(!sound, Config.soundOn);
		assertFalse(GameUtil.config.chatEnabled);
		assertEquals(1, g.sortMode);
		assertTrue(GameUtil.config.sortByRank);
		assertFalse(before.equals(codes()));
		// In rank order, ranks do not increase across the 19 cards.
		for (int i = 1; i < 19; i++)
			assertTrue(g.hand[i - 1].rank >= g.hand[i].rank);
		assertTrue(GameUtil.config.allowWatch);
		// The option reaches the server asynchronously, so the test polls the server's option
		// array.
		Table.until("allow watching sent", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				return ((int[]) Table.get(Table.serverGame(), "option"))[0] == 1;
			}
		});
		// 改回来.
		Table.mainButton(1);
		Phone.waitFor("游戏设置", 3000);
		c = Table.choices();
		assertTrue(c.isSelected(1) && c.isSelected(2) && c.isSelected(3));
		c.setSelectedIndex(0, sound);
		c.setSelectedIndex(1, false);
		c.setSelectedIndex(2, false);
		c.setSelectedIndex(3, false);
		Phone.command("确定");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(sound, Config.soundOn);
		assertTrue(GameUtil.config.chatEnabled);
		// Setting the options back restores the exact original order.
		assertEquals(before, codes());
	}

	@Test
	public void t4_job4ShowCards() throws Exception {
		// 轮到本家时 (机器人等着) 看牌况: 上家, 下家手中的张数, 本家的牌.
		Table.myTurn(7);
		Table.mainButton(2);
		String text = Phone.text(Phone.waitFor("信息", 3000));
		assertEquals("上家:\n共" + g.seats[0].cardCount + "张\n下家:\n共" + g.seats[2].cardCount + "张\n本家:\n"
				+ GameUtil.describeCards(g.hand, true) + "\n", text);
		// 19 cards remain after the automatic lead in the settings test.
		assertTrue(text.indexOf("共19张") > 0);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
	}

	//! 以另一个帐号加入第 0 桌的聊天并发一条消息的脚本客户端 (聊天协议: 768 加入, 769 发送).
	static void chatAs(String id, String text) throws Exception {
		// Each packet is an int code, then an int body length, then the body. The join body is 2 +
		// 2 + 20 = 24 bytes. The message body is the 20-byte id, the GBK text and a zero byte.
		// Arrays.copyOf pads the id with zeros, or cuts it, to exactly 20 bytes.
		java.net.Socket s = new java.net.Socket("127.0.0.1", 2002);
		java.io.DataOutputStream out = new java.io.DataOutputStream(s.getOutputStream());
		out.writeInt(768);
		out.writeInt(24);
		out.writeShort(0);
		out.writeShort(0);
		out.write(java.util.Arrays.copyOf(id.getBytes("GBK"), 20));
		byte[] b = text.getBytes("GBK");
		out.writeInt(769);
		out.writeInt(20 + b.length + 1);
		out.write(java.util.Arrays.copyOf(id.getBytes("GBK"), 20));
		out.write(b);
		out.write(0);
		out.flush();
		// The pause gives the server time to read both packets before the socket closes.
		Thread.sleep(300);
		s.close();
	}

	@Test
	public void t5_job5Chat() throws Exception {
		// 按 5 打开聊天屏幕, 发一条消息: 经服务器回来, 带发送者的昵称.
		Table.key(Canvas.KEY_NUM5);
		Phone.waitFor(chat.ChatScreen.class, 3000);
		Phone.field("消息:").setString("你好");
		Phone.command("发送");
		// The sent message comes back through the server, with the sender's nickname in front.
		Phone.waitFor("演示玩家:你好", 5000);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		// 牌桌显示时别人的消息到来: 聊天图标闪烁.
		assertFalse(((Boolean) Table.get(Table.canvas, "chatPending")).booleanValue());
		chatAs("robot1", "快点出牌");
		Table.until("the icon blinks", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				return ((Boolean) Table.get(Table.canvas, "chatPending")).booleanValue();
			}
		});
		// Opening chat from main button 3 clears the pending flag.
		Table.mainButton(3);
		Phone.waitFor("机器人1:快点出牌", 3000);
		assertFalse(((Boolean) Table.get(Table.canvas, "chatPending")).booleanValue());
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		// 在设置中屏蔽聊天后, 聊天按钮说明已屏蔽.
		blockChat(true);
		Table.key(Canvas.KEY_NUM5);
		Table.alert("聊天功能已被屏蔽");
		blockChat(false);
	}

	static void blockChat(boolean block) throws Exception {
		Table.mainButton(1);
		Phone.waitFor("游戏设置", 3000);
		// Option 1 is the block-chat box. chatEnabled is its opposite.
		Table.choices().setSelectedIndex(1, block);
		Phone.command("确定");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(!block, GameUtil.config.chatEnabled);
	}

	@Test
	public void t6_job7Notice() throws Exception {
		pub.Packet notice = Table.frame(549, 48, new int[0]);
		// Writes the 8 GBK bytes of the text at offset 36 of a 48-byte frame.
		notice.setBytes(36, "系统通知".getBytes("GBK"), 8);
		Table.serverSend(0, notice);
		assertTrue(Phone.text(Phone.waitFor("提示", 3000)).indexOf("系统通知") >= 0);
		Phone.command("确定");
		Phone.waitFor(TableCanvas.class, 3000);
		// The notice does not change the game phase.
		assertEquals(7, g.phase);
	}

	//! 主菜单的退出: 一局进行中时是退出表单.
	static ChoiceGroup exitForm(boolean choice) throws Exception {
		// Mid-round, exit opens a form. With choice true it has a ChoiceGroup to ask the others.
		// With choice false it shows only a message, and choices() is null.
		Table.mainButton(0);
		String text = Phone.text(Phone.waitFor("退出提示", 3000));
		assertEquals(choice, Table.choices() != null);
		assertTrue(text, text.indexOf(choice ? "您想征求其它用户的意见吗" : "您不能再请求退出游戏") >= 0);
		return Table.choices();
	}

	//! 请求退出, 机器人同意: 退出对话框, 按"否"留下.
	static void requestExit() throws Exception {
		// Each call uses up one exit request. The robots agree, and answering no keeps this seat
		// at the table.
		exitForm(true).setSelectedIndex(0, true);
		Phone.command("确定");
		Phone.waitFor("正在等待其它用户应答", 3000);
		assertTrue(Phone.text(Phone.waitFor("确认", 5000)).indexOf("您一定要退出本游戏吗") >= 0);
		Phone.command("否");
		Phone.waitFor(TableCanvas.class, 3000);
	}

	@Test
	public void t7_job2ExitDuringRound() throws Exception {
		final Object game = Table.serverGame();
		// 别人请求退出: 同意/不同意的问题, 回答发给服务器.
		java.lang.reflect.Field seat = game.getClass().getDeclaredField("exitSeat");
		seat.setAccessible(true);
		java.lang.reflect.Field id = game.getClass().getDeclaredField("exitId");
		id.setAccessible(true);
		// Holds the server's lock while setting both fields and sending, so the server side sees
		// exitSeat and exitId together with the request.
		synchronized (Phone.server) {
			seat.setInt(game, 1);
			id.setInt(game, 77);
			Table.serverSend(0, Table.frame(526, 16, new int[] { 1, 77 }));
		}
		assertTrue(Phone.text(Phone.waitFor("确认", 3000)).indexOf("[robot1]请求退出游戏,您是否同意?") >= 0);
		Phone.command("是");
		Phone.waitFor(TableCanvas.class, 3000);
		Table.until("the answer arrives", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				// agreed[0] turns true once this seat's yes reaches the server.
				return ((boolean[]) Table.get(game, "agreed"))[0];
			}
		});
		// 请求退出两次, 机器人都同意, 按"否"留下.
		requestExit();
		requestExit();
		// 有人不同意: 是否强行退出的问题, 按"否"留下.
		Table.serverSend(0, Table.frame(527, 20, new int[] { 1, 78, 0 }));
		assertTrue(Phone.text(Phone.waitFor("确认", 3000)).indexOf("[robot1]不同意!") >= 0);
		Phone.command("否");
		Phone.waitFor(TableCanvas.class, 3000);
		// 第三次请求之后只能强行退出.
		requestExit();
		exitForm(false);
		final int score = g.seats[1].score;
		Phone.command("确定");
		Phone.waitFor(RoomScreen.class, 3000);
		Table.until("the penalty", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				return Table.self().score < score;
			}
		});
		// 下一局: 请求退出, 机器人同意, 按"是"离开, 不扣分.
		// 准备按钮有焦点, 按确定键.
		Table.raiseAgain();
		// After sitting again, the ready button has focus, so FIRE readies this seat.
		assertTrue(Table.action(0).focused);
		Phone.action(Canvas.FIRE);
		Table.until("dealt", 5000, new Table.Check() {
			public boolean ok() {
				return g.phase == 5;
			}
		});
		final int before = Table.self().score;
		exitForm(true).setSelectedIndex(0, true);
		Phone.command("确定");
		Phone.waitFor("您一定要退出本游戏吗", 5000);
		Phone.command("是");
		Phone.waitFor(RoomScreen.class, 3000);
		// Waits half a second so any score update can arrive before the test checks that the score
		// did not change.
		Thread.sleep(500);
		assertEquals(before, Table.self().score);
	}

	@Test
	public void t8_job7LostConnection() throws Exception {
		Table.raiseAgain();
		// Closes the server's first connection by reflection, so the client must report the lost
		// connection and go back to the lobby.
		Object conn = ((Object[]) Table.get(Table.serverGame(), "conns"))[0];
		java.lang.reflect.Method close = conn.getClass().getDeclaredMethod("close", new Class[0]);
		close.setAccessible(true);
		close.invoke(conn, new Object[0]);
		Phone.waitFor("与游戏服务器连接中断", 5000);
		Phone.command("确定");
		Phone.waitFor(RoomScreen.class, 3000);
	}

	static String codes() {
		StringBuffer b = new StringBuffer();
		// Same as the other test's helper: visible hand codes in hand order, each followed by a
		// space.
		for (int i = 0; i < 20 && g.hand[i].visible; i++)
			b.append(g.hand[i].code()).append(' ');
		return b.toString();
	}
}
