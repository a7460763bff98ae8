package game;

/**
 * 牌桌上的一个座位 (CardGame.seats: 下标 1 为本家或被旁观者, 0 为上家, 2 为下家).
 */
public final class Seat {
	/** 服务器的座位号; -1 为空. */
	public short seatNo = -1;

	/** 帐号 (加入应答中玩家记录的 +4, 20 字节). */
	public byte[] nameBytes = new byte[20];

	/** 帐号的文字. */
	public String name = "";

	/** 昵称 (玩家记录的 +24, 20 字节). */
	public byte[] nicknameBytes = new byte[20];

	/** 昵称的文字, 牌桌上显示. */
	public String nickname = "";

	/** 性别 (玩家记录的 +44), 按 gender % 2 选头像. */
	public int gender;

	/** 本桌累计得分. */
	public int score;

	/** 得分的文字, 牌桌上显示; 由 refresh() 生成. */
	public String scoreText = "0";

	/** 大厅中该玩家的记录 (RoomController.findCard), 局末累加得分; 可为 null. */
	public room.Card stats;

	/** 手中张数的文字, 由 refreshCount() 生成. */
	public String countText = "0";

	/** 是否允许旁观者看牌 (> 0 允许). */
	public int allowWatch;

	/** 状态: 0 无, 1 游戏中, 2 已准备, 4 由 553 号消息设置 (牌桌上画状态图标). */
	public int state;

	/** 手中张数. */
	public int cardCount;

	/** 牌况说明用的牌: 本家为手牌 (CardGame.onUiReady 设置), 其他座位为手中张数那么多张背面 (refreshCount 更新). */
	public Card[] cards = new Card[20];

	/** 其他座位手中的一张牌 (背面). */
	private static final Card BACK = new Card(null);

	/** 得分变化后重新生成 scoreText. */
	public final void refresh() {
		scoreText = Integer.toString(score);
	}

	/** 张数变化后重新生成 countText, 其他座位的 cards 放 cardCount 张背面. */
	public final void refreshCount() {
		countText = Integer.toString(cardCount);
		for (int i = 0; i < cards.length && (cards[i] == null || cards[i] == BACK); i++)
			cards[i] = i < cardCount ? BACK : null;
	}
}
