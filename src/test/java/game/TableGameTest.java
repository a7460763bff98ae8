/*
 * Plays one round at a table against the robots, using key presses, and checks the game model
 * after each step. The tests run in name order and share the static game g, which reachTheTable
 * sets up once. Each test starts from the state the previous one left: the deal, then the landlord
 * chosen, then play in progress, then the round's end. Run alone, a test would not reach the state
 * it needs. The helpers wait for this seat's turn, find the selected card and check the hand's
 * order and its grid layout.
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

//! 问题 4: 与替身服务器的机器人打一局 (按键操作).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableGameTest {
	/**
	 * The table's game model. It is set once after sitting down and read by every test and helper.
	 */
	static CardGame g;

	@BeforeClass
	public static void reachTheTable() throws Exception {
		// These steps must run in this order: start, log in as demo, then sit and raise. Only
		// after that does Table.game hold the game that g takes.
		Table.start();
		Table.login("demo", "1234");
		Table.sitAndRaise();
		g = Table.game;
	}

	//! 等轮到本家出牌, 返回 true 表示要跟牌 (上家出的牌要压).
	static boolean following() throws Exception {
		// Blocks until it is this seat's turn. The argument 7 is the same value the tests wait for
		// in g.phase once play has started.
		Table.myTurn(7);
		// Returns true only when passCount is zero, which the tests treat as a play that this seat
		// must beat.
		return g.passCount == 0;
	}

	//! 选中的那张手牌.
	static Card selectedCard() {
		// Scans all 20 hand slots and returns the first card that is both visible and selected, or
		// null. Callers use it when exactly one card is selected.
		for (int i = 0; i < 20; i++)
			if (g.hand[i].visible && g.hand[i].selected)
				return g.hand[i];
		return null;
	}

	//! 手牌按 Card.sort 的次序排好, 位置从左到右, 每行的格子位置连续.
	//! 先等排列, 再等此前请求的重画做完: 发牌时排序前的一次绘制就可能清掉 dirty, 排序后请求的重画
	//! (在调用者等到的阶段之前) 才按新次序排列.
	static void assertLaidOut(int n) throws Exception {
		Table.until("hand laid out", 3000, new Table.Check() {
			public boolean ok() {
				return !Table.hand().dirty;
			}
		});
		Phone.settle();
		assertEquals(n, Table.visible(g.hand));
		for (int i = 0; i < n; i++) {
			assertTrue(g.hand[i].visible);
			// Code 54 is what a face-down card shows (see the watching test), so a code below 54
			// means the card is face up.
			assertTrue(g.hand[i].code() < 54);
		}
		for (int i = 1; i < n; i++) {
			Card a = g.hand[i - 1], b = g.hand[i];
			int ga = group(a), gb = group(b);
			// The order is larger group first, then higher rank, then higher id. Example: with two
			// 5s and one 9, counting mode puts 5, 5 before 9 (group 2 beats group 1). In sortMode
			// 1 every group is 1, so the 9 comes first by rank.
			assertTrue("sorted", ga > gb || ga == gb && (a.rank > b.rank || a.rank == b.rank && a.id > b.id));
			// gridPos holds the row in its upper 16 bits and the column in its lower 16. The next
			// card in the same row is one column on and 12 pixels to the right. A card in a new
			// row sits in column 1 of the next row, for example row 1 column 10 followed by row 2
			// column 1.
			if (b.gridPos >> 16 == a.gridPos >> 16) {
				assertEquals((a.gridPos & 0xffff) + 1, b.gridPos & 0xffff);
				assertEquals(Table.x(a) + 12, Table.x(b));
			} else {
				assertEquals((a.gridPos >> 16) + 1, b.gridPos >> 16);
				assertEquals(1, b.gridPos & 0xffff);
			}
		}
	}

	//! 排序用的组大小: 按点数排 (sortMode 1) 时都算 1, 否则为手中同点数的张数.
	static int group(Card c) {
		// The count includes c itself, so it is never below 1 for a visible card.
		int n = 0;
		for (int i = 0; i < 20; i++)
			if (g.hand[i].visible && g.hand[i].rank == c.rank)
				n++;
		return g.sortMode == 1 ? 1 : n;
	}

	@Test
	public void t1_job1ReadyAndDeal() throws Exception {
		// 三个座位的昵称和得分; 机器人已准备 (准备阶段画准备记号).
		assertEquals("演示玩家", g.seats[1].nickname);
		assertTrue(g.seats[0].nickname.startsWith("机器人") && g.seats[2].nickname.startsWith("机器人"));
		for (int i = 0; i < 3; i++)
			assertEquals(Integer.toString(g.seats[i].score), g.seats[i].scoreText);
		// Phase 1 is the ready stage, where action 0 is visible. Pressing key 0 hides it.
		assertEquals(1, g.phase);
		assertTrue(Table.action(0).visible);
		// Waits until both robots are in state 2 before pressing ready, so the deal that the test
		// waits for next can follow.
		Table.until("robots ready", 3000, new Table.Check() {
			public boolean ok() {
				return g.seats[0].state == 2 && g.seats[2].state == 2;
			}
		});
		Table.key(Canvas.KEY_NUM0);
		assertFalse(Table.action(0).visible);
		Table.until("dealt", 5000, new Table.Check() {
			public boolean ok() {
				return g.phase == 5;
			}
		});
		// Each seat holds 17 cards before the three bottom cards are given out.
		assertEquals(17, g.seats[1].cardCount);
		assertLaidOut(17);
	}

	@Test
	public void t2_job2Bidding() throws Exception {
		// 机器人都不叫分; 服务器告诉本家上家叫了 2 分, 轮到本家.
		Table.myTurn(5);
		Table.serverSend(0, Table.frame(0x12008, 24, new int[] { 0, 2, -1, 2 }));
		Table.until("bid 2 shown", 3000, new Table.Check() {
			public boolean ok() {
				return g.lastBid == 2;
			}
		});
		// Once a bid of 2 stands, actions 1 and 2 are disabled, action 3 has focus and action 4 is
		// active. Key 3 then moves the game on to phase 7.
		Table.myTurn(5);
		assertFalse(Table.action(1).enabled);
		assertFalse(Table.action(2).enabled);
		assertTrue(Table.action(3).isActive() && Table.action(3).focused);
		assertTrue(Table.action(4).isActive());
		Table.key(Canvas.KEY_NUM3);
		Table.until("playing", 5000, new Table.Check() {
			public boolean ok() {
				return g.phase == 7;
			}
		});
		// 本家是地主: 三张底牌显示在上方, 手牌变成 20 张并重新排列.
		assertEquals(1, g.landlordSeat);
		for (int i = 0; i < 3; i++)
			assertTrue(g.bottomCards[i].visible && g.bottomCards[i].code() < 54);
		assertEquals(20, g.seats[1].cardCount);
		assertLaidOut(20);
		// 20 cards do not fit in one row, so the hand takes two.
		assertTrue(Table.hand().rows == 2);
		assertEquals("3x1", g.statusText);
	}

	@Test
	public void t3_job3Playing() throws Exception {
		// As landlord, this seat leads first, so there is nothing to follow.
		assertTrue(!following());
		// 没有选牌.
		Table.key(Canvas.KEY_NUM2);
		Table.alert("出牌时没有选择牌");
		// 不成牌型: 两张点数不同的牌.
		Card low = Table.lowest(), high = g.hand[0];
		assertTrue(low.rank != high.rank);
		Table.toggle(high);
		Table.toggle(low);
		assertEquals(2, Table.selected());
		Table.key(Canvas.KEY_NUM2);
		Table.alert("出牌错误,请阅读出牌规则!");
		// Deselects the high card, so only the low single is left for the play through the focused
		// button.
		Table.toggle(high);
		// 出一张最小的单牌 (在手牌中按下键到出牌按钮, 按确定键): 离开手牌, 显示在本家的出牌行.
		final int code = low.code();
		// Moves down at most three times from the hand to the play button, action 6. If the layout
		// changes, the assert fails instead of the loop running forever.
		for (int i = 0; i < 3 && !Table.action(6).focused; i++)
			Phone.action(Canvas.DOWN);
		assertTrue(Table.action(6).focused);
		Phone.action(Canvas.FIRE);
		Table.until("played", 5000, new Table.Check() {
			public boolean ok() {
				return g.turnSeat != 1;
			}
		});
		// 20 cards less the one single played leaves 19.
		assertEquals(19, g.seats[1].cardCount);
		assertFalse(low.visible);
		assertTrue(g.playedCards[1][0].visible && g.playedCards[1][0].code() == code);
		assertFalse(g.playedCards[1][1].visible);
		// Keeps leading the smallest card until a robot's play must be followed. The 200 ms pause
		// lets each play reach the server before following() waits again.
		while (!following()) {
			Table.toggle(Table.lowest());
			Table.key(Canvas.KEY_NUM2);
			Thread.sleep(200);
		}
		// 机器人的出牌和过牌显示在它们的出牌行: 上家出了要压的牌.
		final Card[] last = (Card[]) Table.get(g, "lastHand");
		assertTrue(last == g.playedCards[0] || last == g.playedCards[2]);
		assertTrue(last[0].visible && !last[1].visible);
		// 压不过上家.
		Card small = Table.lowest();
		// The smallest card cannot be above the single to beat, so playing it must be rejected.
		assertTrue(small.rank <= last[0].rank);
		Table.toggle(small);
		Table.key(Canvas.KEY_NUM2);
		Table.alert("出牌错误,您必须出比上家更大的牌!");
		Table.toggle(small);
		assertEquals(0, Table.selected());
		// 提示: 标出能压过上家的牌, 再按一次换下一手.
		Table.key(Canvas.KEY_NUM3);
		assertEquals(1, Table.selected());
		Card first = selectedCard();
		assertTrue(first.rank > last[0].rank);
		assertTrue(((Integer) Table.get(g, "comboCount")).intValue() > 1);
		Table.key(Canvas.KEY_NUM3);
		assertEquals(1, Table.selected());
		assertTrue(selectedCard() != first && selectedCard().rank > first.rank);
		// 过牌: 本家的出牌行空着, 轮到下家.
		Table.key(Canvas.KEY_NUM1);
		Table.until("passed", 5000, new Table.Check() {
			public boolean ok() {
				return g.turnSeat != 1;
			}
		});
		assertEquals(0, Table.selected());
		assertFalse(g.playedCards[1][0].visible);
		assertEquals("3x1", g.statusText);
	}

	//! 倒计时 (秒).
	static int countdown() throws Exception {
		// The countdown field is private, so it is read by reflection. Its value is in seconds.
		return ((Integer) Table.get(Table.canvas, "countdown")).intValue();
	}

	@Test
	public void t4_job4Timer() throws Exception {
		// Gets to a turn where a play must be followed, so that the timeout passes for this seat
		// instead of playing a card.
		while (!following()) {
			Table.toggle(Table.lowest());
			Table.key(Canvas.KEY_NUM2);
			Thread.sleep(200);
		}
		// 计时器在本家旁边倒数 (为了测试从 3 秒开始).
		Table.expire(3);
		final int count = g.seats[1].cardCount;
		// Seeing 2 proves the timer counts down while the turn still belongs to this seat.
		Table.until("2", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				return countdown() == 2;
			}
		});
		assertEquals(1, g.turnSeat);
		// 到零时程序替本家过牌.
		Table.until("passed", 5000, new Table.Check() {
			public boolean ok() {
				return g.turnSeat != 1;
			}
		});
		// An automatic pass plays nothing, so the card count stays the same.
		assertEquals(count, g.seats[1].cardCount);
		assertFalse(g.playedCards[1][0].visible);
		// The timer is back at 60 seconds once the turn moves on.
		assertEquals(60, countdown());
		// 计时器移到轮到的座位旁边.
		Table.until("the timer at the turn", 3000, new Table.Check() {
			public boolean ok() throws Exception {
				return ((Integer) Table.get(Table.canvas, "timerSeat")).intValue() == g.turnSeat;
			}
		});
	}

	//! 手牌的牌码, 按手牌次序.
	static String codes() {
		StringBuffer b = new StringBuffer();
		// Stops at the first hidden slot. This relies on the visible cards being packed at the
		// front of the array, which assertLaidOut checks. Each code is followed by a space.
		for (int i = 0; i < 20 && g.hand[i].visible; i++)
			b.append(g.hand[i].code()).append(' ');
		return b.toString();
	}

	@Test
	public void t5_job6SortAndSound() throws Exception {
		int mode = g.sortMode, count = g.seats[1].cardCount;
		String before = codes();
		// "#": 按点数排 / 按张数排, 重新排列.
		Table.key(35);
		assertEquals(1 - mode, g.sortMode);
		assertLaidOut(count);
		// Passes only if the hand has a repeated rank, so that counting order and rank order
		// differ.
		assertFalse(before.equals(codes()));
		Table.key(35);
		assertEquals(mode, g.sortMode);
		assertLaidOut(count);
		// Switching back gives exactly the same order, because ties are broken by card id.
		assertEquals(before, codes());
		// "*": 声音开关.
		boolean sound = pub.Config.soundOn;
		// Key code 42 is '*'. Each press flips Config.soundOn.
		Table.key(42);
		assertEquals(!sound, pub.Config.soundOn);
		Table.key(42);
		assertEquals(sound, pub.Config.soundOn);
	}

	@Test
	public void t6_job5RoundEnd() throws Exception {
		// 打到有一家出完: 领出时出最小的牌, 跟牌时过.
		Table.playOut(g);
		// 得分对话框: 上家, 下家, 本家的得分和合计.
		String text = Phone.text(Phone.waitFor("游戏得分", 5000));
		int total = 0;
		// The labels follow seats 0, 1 and 2.
		String[] who = { "上家:", "本家:", "下家:" };
		for (int i = 0; i < 3; i++) {
			assertTrue(text, text.indexOf(who[i] + g.seats[i].name + "\n得分:") >= 0);
			assertTrue(text, text.indexOf("合计:" + g.seats[i].score) >= 0);
			total += g.seats[i].score;
		}
		// The three seats' scores always sum to zero.
		assertEquals(0, total);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		// 牌桌回到准备.
		assertEquals(1, g.phase);
		assertTrue(Table.action(0).visible);
		final int score = g.seats[1].score;
		// 离开牌桌 (主菜单的退出, 确认), 大厅显示新的积分.
		Table.mainButton(0);
		Phone.waitFor("确认", 3000);
		Phone.command("是");
		Phone.waitFor(room.RoomScreen.class, 3000);
		room.Card self = Table.self();
		assertEquals(score, self.score);
		// After a single round, a positive score counts as one win. A score of zero or below
		// counts as one loss.
		assertEquals(score > 0 ? 1 : 0, self.wins);
		assertEquals(score > 0 ? 0 : 1, self.losses);
	}
}
