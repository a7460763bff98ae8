/*
 * A scripted client A on the demo account plays at a robot table, while this phone logs in as a
 * guest and watches A's seat. startUp waits for the server game to reach phase 1 before the guest
 * logs in. A is paused with hold and restarted with resume, so states can be checked between
 * steps. Tests run in name order and share a and g.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import room.Phone;
import room.RoomScreen;

//! 问题 7 的 1, 2: 另一部手机 (脚本客户端 A, demo 帐号) 在机器人的牌桌打牌, 本手机以来宾身份旁观 A 的座位.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WatchTest {
	static Table.Player a;
	static CardGame g;

	@BeforeClass
	public static void startUp() throws Exception {
		Table.start();
		a = new Table.Player("demo", "1234", true).start();
		Table.until("the deal", 5000, new Table.Check() {
			public boolean ok() throws Exception {
				Object game = Table.serverGame();
				return game != null && ((Integer) Table.get(game, "phase")).intValue() == 1;
			}
		});
	}

	static int[] serverHand() throws Exception {
		Object game = Table.serverGame();
		// Seat 0 on the server is A's seat. Only the first counts[0] entries of its hand are real.
		// Both hands are sorted, so the comparison ignores display order.
		int n = ((int[]) Table.get(game, "counts"))[0];
		int[] h = new int[n];
		System.arraycopy(((int[][]) Table.get(game, "hands"))[0], 0, h, 0, n);
		java.util.Arrays.sort(h);
		return h;
	}

	static int[] clientHand() {
		int n = Table.visible(g.hand);
		int[] h = new int[n];
		for (int i = 0; i < n; i++)
			h[i] = g.hand[i].code();
		java.util.Arrays.sort(h);
		return h;
	}

	@Test
	public void t1_job1Watch() throws Exception {
		Table.login(null, null);
		// 在 A 的座位上按确定键: 旁观.
		Table.fireAtSeat(0);
		Table.open();
		g = Table.game;
		assertTrue(g.watching);
		assertEquals("演示玩家", g.seats[1].nickname);
		assertTrue(g.seats[0].nickname.startsWith("机器人") && g.seats[2].nickname.startsWith("机器人"));
		Table.until("caught up", 5000, new Table.Check() {
			public boolean ok() {
				// Caught up means the watcher is not ready and the deal stage, phase 5, has been
				// reached.
				return !g.ready && g.phase == 5;
			}
		});
		// A 的牌背面朝上, 没有准备和叫分按钮.
		assertEquals(17, Table.visible(g.hand));
		for (int i = 0; i < 17; i++)
			assertEquals(54, g.hand[i].code());
		for (int i = 0; i < 8; i++)
			assertFalse(Table.action(i).visible);
		// A 不叫分, 机器人也不叫: A 是地主, 领出 (服务器替它出最小的牌).
		a.resume();
		Table.until("A played", 5000, new Table.Check() {
			public boolean ok() {
				return g.seats[1].cardCount == 19;
			}
		});
		assertEquals(19, Table.visible(g.hand));
		// A has played, but its cards are still face down.
		assertEquals(54, g.hand[0].code());
		// 机器人的出牌显示在它们的出牌行.
		Table.until("the robots' plays", 5000, new Table.Check() {
			public boolean ok() {
				return g.playedCards[0][0].visible || g.playedCards[2][0].visible;
			}
		});
		// A 允许旁观: 牌面朝上.
		a.hold();
		a.allowWatch(1);
		Table.until("A's cards", 5000, new Table.Check() {
			public boolean ok() throws Exception {
				return java.util.Arrays.equals(serverHand(), clientHand());
			}
		});
		a.resume();
		// 旁观者的设置没有"允许旁观".
		Table.mainButton(1);
		Phone.waitFor("游戏设置", 3000);
		// The watcher's settings have three options, one fewer than a player's four.
		assertEquals(3, Table.choices().size());
		Phone.command("取消");
		Phone.waitFor(TableCanvas.class, 3000);
	}

	@Test
	public void t2_job2LeaveWatching() throws Exception {
		Table.mainButton(0);
		Phone.waitFor(RoomScreen.class, 3000);
		Table.until("back in the room", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				// Status 0 means this phone is no longer at a table.
				return Table.self().status == 0;
			}
		});
	}

	//! 问题 12: A 离开牌桌, 这桌的牌局结束; 本手机的大厅里这桌不再有"游戏中"的标记, 座位上还是 A 和两个机器人.
	@Test
	public void t3_theLobbySeesTheGameClose() throws Exception {
		// Reads the lobby's view of table 0 by reflection. Its phase is 2 while the game runs.
		final Object view = ((room.GameTable) Table.get(((RoomScreen) Phone.current()).controller, "table")).tables[0];
		assertEquals(2, ((Byte) Table.get(view, "phase")).intValue());
		a.leave();
		Table.until("the table closed", 5000, new Table.Check() {
			public boolean ok() throws Exception {
				return ((Byte) Table.get(view, "phase")).intValue() != 2;
			}
		});
		// All three seats still hold a card after the game closes.
		for (int s = 0; s < 3; s++)
			assertTrue(((room.TableView) view).cardAt(s) != null);
	}
}
