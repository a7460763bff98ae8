/*
 * JUnit tests that call CardGame's private classify, compareHands and collectCandidates by
 * reflection on a game from a new TableCanvas that has no server connection. Hands are written as
 * rank strings and built into Card objects by cards(). The class setup boots the phone once and
 * waits for GameUtil.config, and table() gives each test a new game. hints() loads a hand into
 * seat 1, fakes the last play and the turn state, and records what repeated hint() calls select.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pub.GameUtil;
import room.Phone;
import room.SplashScreen;

//! 出牌规则: CardGame 的牌型, 大小比较 (炸弹, 王炸) 和提示搜索. 牌写成点数: 3..9 T J Q K A 2, w 小王, W 大王.
public class HandRulesTest {
	/**
	 * A character's index here is the rank number: 0 for 3 up to 12 for 2, then 13 and 14 for the
	 * two jokers, matching the rank read back in hints().
	 */
	static final String RANKS = "3456789TJQKA2wW";
	CardGame g;

	@BeforeClass
	public static void startUp() throws Exception {
		Phone.start(false);
		Phone.waitFor(SplashScreen.class, 5000);
		Table.until("config", 5000, new Table.Check() {
			public boolean ok() {
				return GameUtil.config != null;
			}
		});
	}

	//! 一个没有连接的牌桌 (界面已建好).
	@Before
	public void table() throws Exception {
		TableCanvas canvas = new TableCanvas(GameUtil.midlet, null);
		call(canvas, "initUi", new Class[0], new Object[0]);
		// gameState is private, so it is read with Table.get(), which also searches superclasses.
		g = (CardGame) Table.get(canvas, "gameState");
		set("connection", new pub.NetConnection());
	}

	/**
	 * Only methods declared on the object's own class are found, so an inherited method cannot be
	 * called this way.
	 */
	static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}

	void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = CardGame.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(g, value);
	}

	//! 点数串写成牌 (同点数的牌依次取不同花色); into 不为 null 时写进它的前几张.
	static Card[] cards(String s, Card[] into) {
		// used counts the copies of each rank, so repeated ranks get different codes of rank + 13
		// * copy: "77" gives 4 and 17. Jokers get 39 + rank, so w is 52 and W is 53.
		int[] used = new int[15];
		Card[] r = into != null ? into : new Card[s.length()];
		for (int i = 0; i < s.length(); i++) {
			int rank = RANKS.indexOf(s.charAt(i));
			// When into is given, its Card objects are reused and only the first s.length() are
			// rewritten; the rest keep their earlier state.
			if (into == null)
				r[i] = new Card(null);
			r[i].setCode(rank >= 13 ? 39 + rank : rank + 13 * used[rank]++);
			r[i].visible = true;
		}
		return r;
	}

	int type(String s) throws Exception {
		Card[] c = cards(s, null);
		return ((Integer) call(g, "classify", new Class[] { Card[].class, int.class },
				new Object[] { c, new Integer(c.length) })).intValue();
	}

	/**
	 * A positive result means a beats b; the assertions treat any value of 0 or less as not
	 * beating.
	 */
	int compare(String a, String b) throws Exception {
		Card[] x = cards(a, null), y = cards(b, null);
		return ((Integer) call(g, "compareHands", new Class[] { Card[].class, int.class, Card[].class, int.class },
				new Object[] { x, new Integer(x.length), y, new Integer(y.length) })).intValue();
	}

	//! 手牌 hand 跟 last 时的提示, 依次为 "55 6666 wW" (每次按提示标出的牌, 按点数从大到小).
	String hints(String hand, String last) throws Exception {
		table();
		// All 20 hand slots are hidden first, so only the cards written next count as the hand.
		for (int i = 0; i < 20; i++)
			g.hand[i].visible = false;
		cards(hand, g.hand);
		g.seats[1].cardCount = hand.length();
		g.updateHand();
		Card[] l = cards(last, null);
		g.sortCards(l, l.length);
		set("lastHand", l);
		set("lastCount", new Integer(l.length));
		g.turnSeat = 1;
		g.phase = 7;
		// passCount 0 marks following a last hand, the same test Table.playOut() uses to tell
		// following from leading.
		g.passCount = 0;
		call(g, "collectCandidates", new Class[0], new Object[0]);
		StringBuffer b = new StringBuffer();
		// Each hint() call selects the next candidate. The loop stops when hint() returns false,
		// when a candidate equals the first one (the hints have cycled), or after 200 characters.
		while (g.hint()) {
			StringBuffer one = new StringBuffer();
			Card.sort(g.hand, hand.length(), 1);
			for (int i = 0; i < hand.length(); i++)
				if (g.hand[i].selected)
					one.append(RANKS.charAt(g.hand[i].rank));
			g.updateHand();
			if (b.toString().startsWith(one + " ") || b.length() > 200)
				break;
			b.append(one).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void typesUpToFourCards() throws Exception {
		assertEquals(1, type("7"));
		assertEquals(2, type("77"));
		assertEquals(13, type("wW"));
		assertEquals(0, type("78"));
		assertEquals(3, type("777"));
		assertEquals(0, type("778"));
		assertEquals(14, type("7777"));
		assertEquals(5, type("3777"));
		assertEquals(0, type("7788"));
	}

	@Test
	public void straights() throws Exception {
		assertEquals(4, type("34567"));
		assertEquals(4, type("789TJQKA"));
		assertEquals(0, type("TJQKA2"));
		assertEquals(0, type("JQKAw"));
		assertEquals(0, type("34568"));
	}

	@Test
	public void fiveCards() throws Exception {
		assertEquals(6, type("99444"));
		assertEquals(7, type("K3333"));
		assertEquals(0, type("33445"));
	}

	@Test
	public void quadWithKickers() throws Exception {
		assertEquals(9, type("333355"));
		assertEquals(8, type("333356"));
		assertEquals(11, type("3333556"));
		assertEquals(10, type("33335566"));
	}

	@Test
	public void runs() throws Exception {
		assertEquals(2, type("334455"));
		assertEquals(0, type("887765"));
		assertEquals(0, type("KKAA22"));
		assertEquals(3, type("333444"));
		assertEquals(0, type("333555"));
		assertEquals(5, type("33344456"));
		assertEquals(6, type("3334445566"));
	}

	@Test
	public void beating() throws Exception {
		assertTrue(compare("8", "7") > 0);
		assertTrue(compare("7", "8") <= 0);
		assertTrue(compare("77", "8") <= 0);
		assertTrue(compare("345678", "34567") <= 0);
		// These hands mix four with two singles and four with a pair, and the higher four wins
		// either way.
		assertTrue(compare("999955", "888834") > 0);
		assertTrue(compare("888835", "777799") > 0);
	}

	@Test
	public void bombsAndTheRocket() throws Exception {
		assertTrue(compare("3333", "22") > 0);
		assertTrue(compare("4444", "3333") > 0);
		assertTrue(compare("3333", "4444") <= 0);
		assertTrue(compare("wW", "2222") > 0);
		assertTrue(compare("2222", "wW") <= 0);
		assertTrue(compare("22", "wW") <= 0);
	}

	@Test
	public void hintSinglesThenBombsThenTheRocket() throws Exception {
		// Against a single 7, higher singles come first from low to high, then the bomb, then the
		// rocket; sorting high to low writes the rocket as "Ww".
		assertEquals("8 9 w W 5555 Ww", hints("5555389wW", "7"));
	}

	@Test
	public void hintPairsAndPairRuns() throws Exception {
		assertEquals("55 66 77", hints("3355667778", "44"));
		assertEquals("776655 887766 998877", hints("5566778899", "334455"));
	}

	@Test
	public void hintTriples() throws Exception {
		assertEquals("555 666", hints("55566677", "444"));
	}

	@Test
	public void hintStraights() throws Exception {
		assertEquals("87654 98765 T9876", hints("456789T", "34567"));
	}

	@Test
	public void hintTriplesWithKickers() throws Exception {
		assertEquals("7555 7666", hints("5556667", "3334"));
		assertEquals("88555 88666", hints("55566688", "33344"));
		assertEquals("87666555", hints("55566678", "33344456"));
	}

	@Test
	public void hintFourWithKickers() throws Exception {
		assertEquals("54444 4444", hints("44445", "33336"));
		assertEquals("764444 4444", hints("44445567", "333356"));
		assertEquals("554444 4444", hints("444455", "333366"));
		assertEquals("6554444 4444", hints("4444556", "3333778"));
		assertEquals("66554444 4444", hints("44445566", "33337788"));
	}

	@Test
	public void hintBombs() throws Exception {
		assertEquals("4444 5555 Ww", hints("44445555wW", "3333"));
	}

	@Test
	public void noHintPasses() throws Exception {
		assertEquals("", hints("3456", "wW"));
		assertTrue(((Boolean) Table.get(g, "canPlay")).booleanValue());
		assertEquals("", hints("345", "2"));
	}
}
