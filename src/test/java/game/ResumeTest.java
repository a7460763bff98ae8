/*
 * serverInt() reads a private int field of the server's table 0 game and is shared with
 * LeadResumeTest. The test lets the scripted demo client finish a round and make three more plays,
 * holds it until its turn, and then cuts it off. The phone then logs in with the same account and
 * must get the score, phase, turn, card count and pass button back before playing the round out.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import room.Phone;

//! 问题 7 的 3: 玩家 (先是脚本客户端 A, demo 帐号) 在一局中断线; 本手机以同一帐号登录, 回到牌桌把这局打完.
public class ResumeTest {
	static int serverInt(String name) throws Exception {
		return ((Integer) Table.get(Table.serverGame(), name)).intValue();
	}

	@Test
	public void job3Resume() throws Exception {
		Table.start();
		// A 打完第一局, 第二局出了几手之后, 轮到 A 时断线.
		final Table.Player a = new Table.Player("demo", "1234", false).start();
		Table.until("the first round", 60000, new Table.Check() {
			public boolean ok() {
				return a.rounds == 1;
			}
		});
		// plays is captured here so the next wait counts only the plays made in the second round.
		final int plays = a.plays;
		Table.until("the second round runs", 10000, new Table.Check() {
			public boolean ok() throws Exception {
				return serverInt("phase") == 2 && a.plays >= plays + 3;
			}
		});
		// While held, the client ignores its turn, so the server's turn stays at 0 until the cut.
		a.hold();
		Table.until("A's turn", 10000, new Table.Check() {
			public boolean ok() throws Exception {
				return serverInt("turn") == 0;
			}
		});
		a.cut();
		Object demo = ((Object[]) Table.get(Table.serverGame(), "players"))[0];
		final int score = ((Integer) Table.get(demo, "score")).intValue();
		// A non-zero score shows the first round was scored, which gives the score check after
		// rejoining something to compare.
		assertTrue(score != 0);
		// 本手机登录: 断线续玩.
		Phone.field("用户名:").setString("demo");
		Phone.field("密码:").setString("1234");
		Phone.command("登录");
		Table.open();
		// 打开牌桌之前的提示.
		java.lang.reflect.Field busy = pub.GameUtil.class.getDeclaredField("busyForm");
		busy.setAccessible(true);
		assertTrue(Phone.text((javax.microedition.lcdui.Form) busy.get(null)).indexOf("您刚断线后回来,系统正自动继续您刚才的游戏") >= 0);
		final CardGame g = Table.game;
		Table.until("caught up", 5000, new Table.Check() {
			public boolean ok() {
				return !g.ready;
			}
		});
		// 牌桌带着得分, 手牌和出牌轮次重新打开.
		assertEquals(score, g.seats[1].score);
		assertEquals(Integer.toString(score), g.seats[1].scoreText);
		assertEquals(7, g.phase);
		assertEquals(1, g.turnSeat);
		assertEquals(((int[]) Table.get(Table.serverGame(), "counts"))[0], Table.visible(g.hand));
		assertTrue(Table.action(5).visible);
		// 打到这局结束.
		Table.playOut(g);
		Phone.waitFor("游戏得分", 5000);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		assertEquals(1, g.phase);
	}
}
