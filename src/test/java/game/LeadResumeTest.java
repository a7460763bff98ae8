/*
 * Brings the server to the point where the scripted demo client must make the first lead, cuts
 * that client off, and then makes the lead from the phone after logging in with the same account.
 * The wait on ready makes sure the reopened table has caught up before the hand and button checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import room.Phone;

//! 问题 11: 脚本客户端 A (demo 帐号) 叫 3 分当了地主, 领出之前断线; 本手机以同一帐号登录, 出牌按钮行就在, 出牌可行.
public class LeadResumeTest {
	@Test
	public void job3ResumeAtTheFirstLead() throws Exception {
		Table.start();
		Table.Player a = new Table.Player("demo", "1234", true).start();
		Table.until("A's bid", 5000, new Table.Check() {
			public boolean ok() throws Exception {
				return Table.serverGame() != null && ResumeTest.serverInt("phase") == 1 && ResumeTest.serverInt("turn") == 0;
			}
		});
		a.bid(3);
		Table.until("A's lead", 5000, new Table.Check() {
			public boolean ok() throws Exception {
				return ResumeTest.serverInt("phase") == 2;
			}
		});
		a.cut();
		Phone.field("用户名:").setString("demo");
		Phone.field("密码:").setString("1234");
		Phone.command("登录");
		Table.open();
		final CardGame g = Table.game;
		Table.until("caught up", 5000, new Table.Check() {
			public boolean ok() {
				return !g.ready;
			}
		});
		assertEquals(20, Table.visible(g.hand));
		assertTrue(Table.action(6).visible);
		// KEY_NUM2 is the play key, as in Table.playOut(); the first press has no card selected,
		// so it must bring up the alert.
		Table.key(Canvas.KEY_NUM2);
		Table.alert("出牌时没有选择牌");
		Table.toggle(Table.lowest());
		Table.key(Canvas.KEY_NUM2);
		Table.until("the lead", 5000, new Table.Check() {
			public boolean ok() {
				// Seat 1 dropping to 19 cards shows that the server accepted the single-card lead.
				return g.seats[1].cardCount == 19;
			}
		});
	}
}
