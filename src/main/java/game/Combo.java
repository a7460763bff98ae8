package game;

/**
 * 一个出牌提示: 手牌中能压过上家的一手牌 (保存牌的引用) 和它的大小.
 */
public final class Combo {
	/** 牌数. */
	public int size;

	/** 大小: 普通牌型为领头的点数, 炸弹为 100 * 张数 + 点数, 王炸为 1000. */
	public int value;

	private Card[] cards = new Card[4];

	/** 保证能放下 n 张牌. */
	public final void reserve(int n) {
		if (cards.length < n)
			cards = new Card[n];
	}

	/** 第 i 张牌 (引用). */
	public final void setCard(int i, Card card) {
		cards[i] = card;
	}

	/** 取第 i 张牌. */
	public final Card cardAt(int i) {
		return cards[i];
	}

	/** 把前 count 个提示按 value 从小到大排好, 最小的能压过上家的牌先提示, 炸弹和王炸在后. */
	public static final void sort(Combo[] combos, int count) {
		for (int i = 1; i < count; i++) {
			Combo combo = combos[i];
			int j = i - 1;
			while (j >= 0 && combos[j].value > combo.value) {
				combos[j + 1] = combos[j];
				j--;
			}
			combos[j + 1] = combo;
		}
	}
}
