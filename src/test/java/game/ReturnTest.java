/*
 * Two guest clients take seats 1 and 2 of table index 1. The phone logs in as demo and presses
 * RIGHT three times from table 0 seat 0; GameTable.moveFocus() wraps the third press to the next
 * table's seat 0, where the phone sits. The loop runs twice, and the second pass force-exits
 * through the exit form first. Both passes raise the hand and wait for the deal in phase 5.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import room.Phone;
import room.RoomScreen;

//! 问题 13: 本手机 (demo) 与两个脚本客户端 (来宾) 在第 2 桌开局; 本手机强行退出后在大厅里再举手, 牌桌重新打开, 准备之后发牌.
public class ReturnTest {
	@Test
	public void job1ReturnToTheTable() throws Exception {
		Table.start();
		Table.login("demo", "1234");
		Table.Player b = new Table.Player("#guest91", "", false, 1, 1).start();
		new Table.Player("#guest92", "", false, 1, 2).start();
		// 第 2 桌的 0 号座位: 从第 1 桌的 0 号座位右移三次, 按确定键坐下; 焦点留在那里.
		Phone.waitFor(RoomScreen.class, 5000);
		for (int i = 0; i < 3; i++)
			Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.FIRE);
		for (int round = 0; round < 2; round++) {
			if (round > 0) {
				// 强行退出, 回到大厅, 还坐在原来的座位上.
				TableMenuTest.exitForm(true).setSelectedIndex(1, true);
				Phone.command("确定");
				Phone.waitFor(RoomScreen.class, 5000);
			}
			Table.until("seated at table 2", 5000, new Table.Check() {
				public boolean ok() throws Exception {
					// row is the zero-based table index, so 1 is the second table.
					return Table.self().status == 1 && Table.self().row == 1;
				}
			});
			// 举手: 牌桌打开; 准备之后发牌.
			Phone.action(Canvas.FIRE);
			Table.open();
			final CardGame g = Table.game;
			Table.key(Canvas.KEY_NUM0);
			Table.until("dealt", 5000, new Table.Check() {
				public boolean ok() {
					return g.phase == 5;
				}
			});
		}
		assertEquals(17, Table.visible(Table.game.hand));
		// 轮到本家叫分时另一位强行退出, 这局停下: 得分之后只有准备按钮, 叫分按钮不再显示.
		Table.myTurn(5);
		b.forceExit();
		Phone.waitFor("游戏得分", 5000);
		Phone.command("返回");
		Phone.waitFor(TableCanvas.class, 3000);
		// Only the first action button, ready, may be visible once the stopped round's score has
		// been dismissed.
		assertTrue(Table.action(0).visible);
		for (int i = 1; i <= 4; i++)
			assertFalse(Table.action(i).visible);
	}
}
