/*
 * Runs the client side of one three-seat card table: joining over a NetConnection, following the
 * server's deal, bidding and play packets, and sending the local player's actions. joinTable
 * rotates server seat numbers so the local seat always lands at index 1, with the other two at 0
 * and 2. onPacket sends each incoming command to a handler that updates seats, hand, playedCards,
 * phase, turnSeat and passCount, then asks the TableCanvas to repaint numbered regions. The hint
 * code classifies lastHand and lists local combinations that beat it. The canvas must supply hand,
 * bottomCards and playedCards before onUiReady, because the constructor never allocates them.
 */
package game;

import pub.GameUtil;
import pub.SavedState;
import pub.NetConnection;
import pub.NetListener;
import pub.Packet;

/**
 * joinTable makes this object the listener of each new connection. onPacket, onConnectionLost and
 * onTimeout are the entry points for network events. joinTable and several packet handlers are
 * synchronized on this instance.
 */
public final class CardGame implements NetListener {
	/**
	 * Pending outgoing packet shared by onExitRequest, onExitStatus and onChat. replyExit,
	 * quitTable and dismissDialog each send or read it and then set it to null.
	 */
	private Packet requestPacket;

	/**
	 * Local seats: index 1 is the local or watched player (myId comes from seats[1].seatNo), 0 and
	 * 2 are the others. Handlers repaint region 12, 11 or 10 for index 1, 0 or 2.
	 */
	protected Seat[] seats;

	private TableCanvas listener;

	/**
	 * Null before the first join and again after reset or a dismissDialog that closes it. Action
	 * methods call it without a null check.
	 */
	private NetConnection connection = null;

	/**
	 * True when joinTable was given a seat above 3. Send methods and most UI timer work are
	 * skipped while it holds.
	 */
	protected boolean watching = false;

	/**
	 * Taken from the join reply: the short at offset 14 is the table id and the short at 12 is the
	 * player count.
	 */
	protected int tableId;
	private int playerCount;

	/**
	 * Server seat number of seats[1], set in update. It is written into every outgoing action
	 * packet and compared with server seat numbers in onBottomCards and onExitStatus.
	 */
	private int myId;
	/**
	 * Set for a watching seat or a reconnect. When set, joinTable reads scores from the game data
	 * block.
	 */
	protected boolean joinedMidGame;

	// number of cards dealt to each seat
	private int dealtCount;

	/**
	 * Indexed by local seat and filled only on a mid-game join, from offset 12 plus four times the
	 * server seat number.
	 */
	private int[] scores;
	/**
	 * Time of the last keepalive ping, or of the join. onTimeout compares against it.
	 */
	private long lastActivity;

	/**
	 * Set only by a reconnecting join. onCatchUpEnd clears it after restoring one button set.
	 */
	protected boolean catchingUp;
	protected boolean ready;
	/**
	 * Chooses the buttons onCatchUpEnd shows: 1 the start button, 2 the bid buttons, 3 the play
	 * buttons, 0 none. Handlers set 2 or 3 when the local seat gets the turn.
	 */
	private int state = 1;
	/**
	 * While true, the next hint() call rebuilds the combo list. hint clears it, and playCards,
	 * pass and onPlay set it again.
	 */
	private boolean canPlay = true;

	/**
	 * Values used: 0 after resetRound, 1 waiting for ready, 5 bidding, 7 playing. setPhase turns 8
	 * into 1, and 3 only restarts the timer.
	 */
	protected int phase;
	/**
	 * Nonzero means the next play may be any valid hand. Zero means it must beat lastHand:
	 * playCards compares only then, and hint refuses to run otherwise.
	 */
	protected int passCount;
	protected int maxBid;

	/**
	 * Local index of the seat to act. onPlay may store a negative server value here, which blocks
	 * every local action because they all require 1.
	 */
	protected int turnSeat;
	/**
	 * Points at the playedCards row of the last non-empty play rather than holding a copy, so that
	 * seat's next play overwrites it. lastCount holds its length.
	 */
	private Card[] lastHand;

	protected int lastBid;
	/**
	 * Local index of the seat that made the last non-empty play. onPlay uses it to detect a round
	 * of passes.
	 */
	private int lastTurn = 1;
	private int lastCount;

	/**
	 * Shown with maxBid in statusText. onPlay updates it from offset 20 of each play packet.
	 */
	protected int multiplier = 1;
	protected String statusText = "";

	/**
	 * Sort mode passed to Card.sort for the hand only. Played and selected cards always sort with
	 * mode 0.
	 */
	protected int sortMode = GameUtil.config.sortByRank ? 1 : 0;
	/**
	 * Local index of the seat that took the bottom cards. leadSeat holds that seat's server
	 * number. Both are -1 between rounds.
	 */
	protected int landlordSeat = -1;
	protected int leadSeat = -1;

	/**
	 * Supplied by the canvas. clearTable reads 20 entries of hand and of each of the three
	 * playedCards rows, so each needs at least that many.
	 */
	protected Card[] hand;
	protected Card[] bottomCards;
	protected Card[][] playedCards;

	/**
	 * Overwritten by setCanBid, 0 from deal until onScore, 1 after onScore or resetRound.
	 * isPlaying reports whether it is above 0.
	 */
	private int callState = 1;

	/**
	 * Counts requestExit calls. clearTable sets it back to 0.
	 */
	protected int exitRequests;

	// Hint

	private Card[] candidates = new Card[20];
	/**
	 * Number of leading visible hand cards copied into candidates by collectCandidates. Every hint
	 * loop is bounded by it.
	 */
	private int candidateCount;

	/**
	 * Number of filled entries in combos, capped at 17 by addCombo to match the array size.
	 * selected is scratch space for playCards.
	 */
	private int comboCount;
	private Card[] selected = new Card[20];

	private Combo[] combos;
	/**
	 * Position in combos of the hint now shown. It starts at -1, so the first hint() call shows
	 * entry 0.
	 */
	private int comboIndex;

	/**
	 * Creates three empty seats and the 17 reusable combos, and starts with the turn on the local
	 * seat and no bid recorded.
	 */
	public CardGame(TableCanvas canvas) {
		listener = canvas;
		seats = new Seat[3];
		for (int i = 0; i < seats.length; i++) {
			seats[i] = new Seat();
		}
		scores = new int[3];
		turnSeat = 1;
		lastBid = -1;

		combos = new Combo[17];
		for (int i = 0; i < 17; i++) {
			combos[i] = new Combo();
		}
	}

	/**
	 * Returns the number of players on success and 0 for any failed reply or bounds check. Seat
	 * data already written before a failure stays in place.
	 */
	public final synchronized int joinTable(SavedState request) {
		lastActivity = System.currentTimeMillis();
		// Closes an existing connection so only one connection at a time reports to this listener.
		if (connection != null) {
			connection.close();
		}
		connection = new NetConnection();
		connection.setListener(this);

		// A null reply means the exchange failed, and the join fails with 0.
		Packet packet = connection.exchange(request);
		if (packet == null)
			return 0;

		// A seat above 3 means watching the seat 4 below it, which is the local seat base.
		// For example, seat 5 watches with scoreBase 1.
		int scoreBase = request.seat;
		if (scoreBase > 3) {
			joinedMidGame = true;
			scoreBase -= 4;
		} else {
			joinedMidGame = false;
		}
		tableId = packet.getShort(14);
		playerCount = packet.getShort(12);
		// Body size from the header. It is used below as the upper bound for both variable-length
		// blocks.
		int size = packet.getInt(4);
		if (playerCount <= 0 || playerCount > seats.length)
			return 0;
		int seatBase = 0;
		// Rotates server numbers so the joining seat maps to local index 1. For three players and
		// base 0 the offset is 4: server seat 0 gives (0+4)%3 = 1, seat 1 gives 2 and seat 2 gives
		// 0.
		int offset = 1 + playerCount - scoreBase;

		// If two records map to the same local index, another index stays false and the check
		// after the loop fails the join.
		boolean[] seatsOccupied = new boolean[4];
		for (int i = 0; i < playerCount; i++) {
			seatsOccupied[i] = false;
		}

		for (int i = 0; i < playerCount; i++) {
			// Each player record is 48 bytes starting at offset 16: an int seat number, 20 name
			// bytes, 20 nickname bytes and an int gender.
			seatBase = 16 + i * 48;
			int seat = ((packet.getInt(seatBase) + offset) % playerCount);
			// Java's % keeps the sign of the dividend, so a negative server seat number gives a
			// negative index and ends the join here.
			if (seat < 0)
				return 0;
			seats[seat].seatNo = (short) packet.getInt(seatBase);

			packet.readBytes(seatBase + 4, seats[seat].nameBytes, 20);
			seats[seat].name = GameUtil.nameOf(seats[seat].nameBytes);

			packet.readBytes(seatBase + 4 + 20, seats[seat].nicknameBytes, 20);
			seats[seat].nickname = GameUtil.nameOf(seats[seat].nicknameBytes);

			seats[seat].score = 0;
			seats[seat].refresh();

			seatsOccupied[seat] = true;

			seats[seat].gender = packet.getInt(seatBase + 4 + 20 + 20);

			// Per-player statistics looked up by raw name bytes. The result may be null, and
			// onScore checks for that.
			seats[seat].stats = listener.session.findCard(seats[seat].nameBytes);

		}

		for (int i = 0; i < playerCount; i++) {
			if (false == seatsOccupied[i])
				return 0;
		}

		int tempBase = 0;
		int tempLen = 0;
		// After the records comes a length-prefixed block of room properties. A length below zero
		// or above the body size fails the join.
		if ((tempLen = packet.getInt(16 + playerCount * 48)) != 0) {
			if (tempLen < 0 || tempLen > size)
				return 0;
			tempBase = 16 + playerCount * 48 + 4;
			byte[] bytes = new byte[tempLen];
			packet.readBytes(tempBase, bytes, tempLen);

			// 服务器房间属性
			parseToken(bytes, tempLen, 1);
			// Each call scans for tokens 1 to 6. A token that is empty or not numeric makes
			// Integer.parseInt throw out of joinTable.
			parseToken(bytes, tempLen, 2);
			parseToken(bytes, tempLen, 3);
			parseToken(bytes, tempLen, 4);
			parseToken(bytes, tempLen, 5);
			parseToken(bytes, tempLen, 6);
		}

		// This must run before the mid-join flag below, so watching is not set by a mid-game join.
		watching = joinedMidGame;

		// 中途加入
		if (request.reconnect > 0) {
			joinedMidGame = true;
			catchingUp = true;
		}

		//游戏数据
		int ctlen = 0;
		// Game data is read only when the reply is long enough to hold its length field. Scores
		// are taken from it only when joining mid-game.
		if (size > 16 + playerCount * 48 + 4 + tempLen
				&& (ctlen = packet.getInt(16 + playerCount * 48 + 4 + tempLen)) != 0) {
			// The game data block follows the room block. For three players and an empty room
			// block, its length sits at 16+144+4 = 164 and its bytes start at 168.
			if (ctlen < 0 || ctlen > size)
				return 0;
			byte[] bytes = new byte[ctlen];
			packet.readBytes(16 + playerCount * 48 + 4 + tempLen + 4, bytes,
					ctlen);

			Packet tempPacket = new Packet(ctlen);
			tempPacket.setBytes(0, bytes, ctlen);

			if (joinedMidGame) {
				// 44 bytes is the smallest block that holds the per-seat ints read below. The loop
				// also checks each seat's own offset against the block length.
				if (ctlen < 44)
					return 0;

				for (int i = 0; i < playerCount; i++) {
					int seat = seats[i].seatNo;
					if (seat < 0 || 32 + seat * 4 > ctlen)
						return 0;
					// Reads two ints per seat, keyed by the server seat number seatNo but stored
					// at local index i. Requiring 32+seat*4 ≤ ctlen keeps the int at 28+seat*4
					// inside the block.
					scores[i] = tempPacket.getInt(12 + seat * 4);
					seats[i].score = tempPacket.getInt(28 + seat * 4);
					seats[i].refresh();
				}
			}
		}

		// Depends on joinedMidGame after the mid-join adjustment above, so a mid-game join also
		// counts as ready.
		ready = joinedMidGame;
		// A mid-game join shows the waiting hint at once. onCatchUpEnd clears it and sets ready
		// back to false.
		if (ready) {
			listener.setShowHint(true);
		}

		return playerCount;
	}

	// returns the index-th token of a space or zero separated number list
	private final int parseToken(byte[] bytes, int length, int index) {
		// Takes the token that ends at the index-th space or zero byte. For "10 20 30" and index
		// 2, the second separator at i=5 gives start 3 and end 5, which parses as 20. A token with
		// no separator after it is not counted, and fewer separators than index returns -1.
		int start = 0;
		int end = 0;
		int count = 0;
		int i = 0;

		for (i = 0; i < length; i++) {
			if (bytes[i] == ' ' || bytes[i] == 0) {
				start = end;
				if (count != 0)
					start++;
				end = i;
				count++;
			}
			if (count == index)
				break;
		}
		if (i >= length)
			end = length;
		if (index > count)
			return -1;

		return Integer.parseInt(new String(bytes, start, end - start));
	}

	/**
	 * 界面把 hand, bottomCards 和 playedCards 交来之后调用一次: 本家的牌况 (cards) 指向手牌,
	 * 然后清空牌桌.
	 */
	public final void onUiReady() {
		// The local seat's card array is the same array object as hand, so later hand changes show
		// through seats[1].cards.
		seats[1].cards = hand;
		clearTable();
	}

	/**
	 * 是否允许离开牌桌. 本版本的牌桌不规定最少比赛盘数, 总是允许.
	 */
	public final boolean canLeave() {
		return true;
	}

	/**
	 * myId must be taken from seats[1] before sendWatchOption, because the option packet carries it.
	 */
	public final void update() {
		// Called to begin a new game: the turn returns to the local seat, every count label reads
		// "0", and phase 1 waits for ready.
		lastTurn = 1;
		turnSeat = 1;

		for (int i = 0; i < seats.length; i++) {
			seats[i].countText = "0";
		}

		myId = seats[1].seatNo;

		setPhase(1);
		sendWatchOption(GameUtil.config.allowWatch ? 1 : 0);
	}

	/**
	 * Sends only when the option differs from the stored one. A watcher never sends.
	 */
	public final void sendWatchOption(int bit) {
		if (watching)
			return;
		if (seats[1].allowWatch == bit)
			return;

		seats[1].allowWatch = bit;

		// Packets put the command at offset 0 and, at offset 4, the total size minus 8: here 20-8
		// = 12. onHandUpdate reads command 532 with the same layout, a short seat at 8 and the
		// option at 12.
		Packet pack = new Packet(20);
		pack.setInt(0, 532);
		pack.setInt(4, 12);
		pack.setShort(8, (short) myId);
		pack.setInt(12, bit);

		connection.send(pack, -1);
	}

	/**
	 * Returns whether the handler accepted the packet. The exit handlers and setCanBid always
	 * leave it false. 73744 equals 0x12010, the command that playCards and pass send.
	 */
	public final boolean onPacket(int command, Packet packet) {
		boolean handled = false;
		switch (command) {
		case 0x8000020A:
			handled = onSeatReady(packet);
			break;
		case 0x8000022B:
			handled = onSeatNames(packet);
			break;
		case 0x80012002:
			handled = onCatchUpEnd(packet);
			break;
		case 524:
			handled = onDealt(packet);
			break;
		case 526:
			onExitRequest(packet);
			break;
		case 527:
			onExitStatus(packet);
			break;
		case 532:
			handled = onHandUpdate(packet);
			break;
		case 533:
			handled = onScore(packet);
			break;
		case 535:
			setCanBid(packet);
			break;
		case 549:
			handled = onChat(packet);
			break;
		case 553:
			handled = onSeatName(packet, false);
			break;
		case 554:
			handled = onSeatName(packet, true);
			break;
		case 73736:
			handled = onRoundStart(packet);
			break;
		case 73737:
			handled = onBottomCards(packet);
			break;
		case 73744:
			handled = onPlay(packet);
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * The code argument is ignored. Every message goes to the same dialog type.
	 */
	public final void showMessage(int code, String message) {
		GameUtil.showDialog(message, listener, 1, 1);
	}

	/**
	 * A watcher is told the game ended. A player is told to re-enter, because reconnecting
	 * restores the game.
	 */
	public final void onConnectionLost() {
		String msg;
		if (watching)
			msg = "与游戏服务器连接中断,游戏结束!";
		else
			msg = "与游戏服务器连接中断,如果游戏没有自动重新启动,请退出游戏立即重新进入,游戏可支持断线续玩!";

		showMessage(0, msg);
	}

	/**
	 * Pings once lastActivity is more than 59 seconds old and then resets it. Incoming packets do
	 * not update lastActivity, so pings follow that fixed period while the timer runs.
	 */
	public final void onTimeout(long currentTime) {
		if (currentTime - lastActivity > 59000L) {
			if (connection != null) {
				connection.ping();
			}
			lastActivity = currentTime;
		}

		listener.onTick(currentTime);
	}

	/**
	 * Takes the default action for the phase: in phase 1 it sends ready, and when the local seat
	 * has the turn it bids 0 in phase 5 or passes in phase 7.
	 */
	public final void autoPlay() {
		if (watching)
			return;

		if (phase == 1) {
			// 准备阶段
			sendReady();
			listener.refreshPlayButton();
		} else if (phase == 5) {
			// 做庄阶段
			if (turnSeat == 1) {
				bid(0);
				listener.focusMain(0);
			}
		} else if (phase == 7) {
			// 出牌阶段
			if (turnSeat == 1) {
				pass();
				listener.focusMain(0);
			}
		}
	}

	/**
	 * With notify set, it tells the server the player is leaving before closing. Without it, it
	 * only closes locally.
	 */
	public final void reset(boolean notify) {
		resetRound();

		for (int i = 0; i < seats.length; i++) {
			seats[i].state = 0;
		}

		if (connection != null) {
			if (notify)
				connection.leave();

			connection.close();
			connection = null;
		}
	}

	/**
	 * The phase is stored even when watching, but timers and UI updates are then skipped.
	 */
	private final void setPhase(int stage) {
		// When called with 8, the nested setPhase(1) leaves phase at 1. The listener then hears 1
		// and afterwards 8.
		phase = stage;
		if (watching)
			return;

		setBusy(false);
		switch (stage) {
		case 1:
			listener.setTimerSeat(1);
			setBusy(true);
			break;
		case 3:
			setBusy(true);
			break;
		case 5:
			// 做庄
			if (turnSeat == 1) {
				state = 2;
			}
			break;
		case 8:
			setPhase(1);
			break;
		default:
			break;
		}
		listener.onPhaseChanged(stage);
	}

	/**
	 * Repaints region 30 after starting or pausing the turn timer.
	 */
	private final void setBusy(boolean needSetTimer) {
		if (needSetTimer) {
			listener.resetTimer();
			listener.timerVisible = true;
		} else {
			listener.pauseTimer();
			listener.timerVisible = false;
		}

		listener.repaintRegion(30);
	}

	/**
	 * 64-byte ready packet: myId at offset 12 and the local allow-watch option at offset 60.
	 * onSeatReady reads the seat number from the same offset 12.
	 */
	public final boolean sendReady() {
		setBusy(false);

		Packet pack = new Packet(64);
		pack.setInt(12, myId);
		pack.setInt(60, seats[1].allowWatch);
		pack.setInt(0, 0x8000020A);
		pack.setInt(4, 52);

		return connection.send(pack, -1);
	}

	public final synchronized boolean onSeatReady(Packet message) {
		// 准备
		int seatNo = message.getInt(12);

		// An unknown seat number returns false, leaving the packet unhandled.
		int index = seatOf(seatNo);
		if (index < 0)
			return false;
		seats[index].state = 2;
		int region = 1 == index ? 12 : (0 == index ? 11 : 10);

		listener.repaintRegion(region);

		// When the local seat becomes ready, leftover cards from the previous round are cleared.
		if (1 == index) {
			state = 0;

			clearTable();
		}

		return true;
	}

	/**
	 * Returns to phase 0 and call state 1, drops the catch-up and ready flags, hides the play
	 * buttons and clears the table.
	 */
	public final void resetRound() {
		phase = 0;

		callState = 1;

		catchingUp = false;
		state = 1;
		ready = false;
		setBusy(false);

		listener.setPlayVisible(false);

		clearTable();
	}

	/**
	 * Every seat goes back to 17 cards. Hand slots 17 to 19 stay hidden until onBottomCards fills them
	 * with the extra three cards.
	 */
	public final void clearTable() {
		// clear flags
		landlordSeat = -1;
		// Resets the round data, blanks bottom, played and hand cards with code 54 (the value this
		// code writes into cleared cards), and repaints everything through region 0.
		leadSeat = -1;
		maxBid = 0;
		multiplier = 1;
		lastBid = -1;
		passCount = 0;
		exitRequests = 0;

		for (int i = 0; i < bottomCards.length; i++) {
			bottomCards[i].setCode(54);
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 20; j++) {
				playedCards[i][j].visible = false;
				playedCards[i][j].setCode(54);
			}
		}

		for (int i = 0; i < 20; i++) {
			hand[i].setCode(54);
			hand[i].setSelected(false);
			hand[i].visible = (i < 17);
		}

		for (int i = 0; i < seats.length; i++) {
			seats[i].cardCount = 17;
		}

		listener.refreshButtons();
		listener.repaintRegion(0);
	}

	/**
	 * Starts the bidding. Cards begin at offset 56, so the count is the total packet size (size+8)
	 * minus 56: a size field of 65 gives 17 cards.
	 */
	private final boolean onDealt(Packet message) {
		// start game
		callState = 0;
		if (!ready) {
			listener.prepareGame();
			listener.setShowHint(false);
		}
		state = 0;

		// A count below zero or larger than hand fails the packet before any seat changes.
		int size = message.getInt(4);
		dealtCount = size + 8 - 56;
		if (dealtCount < 0 || dealtCount > hand.length)
			return false;

		int token = 0;
		// Offsets are keyed by server seat number i: the score at 24+i*4 and the allow-watch
		// option at 8+i*4. Both go to the matching local seat.
		for (int i = 0; i < playerCount; i++) {
			token = 24 + i * 4;
			int seat = seatOf(i);
			if (seat < 0)
				return false;
			seats[seat].score = message.getInt(token);

			token = 8 + i * 4;
			seats[seat].allowWatch = message.getInt(token);

			seats[seat].cardCount = 17;
			seats[seat].refresh();
			seats[seat].refreshCount();
			seats[seat].state = 1;
		}

		// cards
		int tokenCard = 56;
		// Overwrites the 17 set above with the dealt count. Only the local seat receives card
		// bytes, one byte per card. Cards are dealt face down when watching.
		for (int i = 0; i < playerCount; i++) {
			// Only seats[1] receives card bytes. The other seats get the count for their labels.
			seats[i].cardCount = dealtCount;
			seats[i].refreshCount();

			if (1 == i) {
				for (int j = 0; j < dealtCount; j++) {
					byte value = message.readByte(tokenCard++);

					Card card = hand[j];
					card.setCode(value);
					card.visible = true;

					card.setSelected(false);
					card.faceUp = !watching;

				}
			}
		}

		// Lays out the new cards, sorts them with sortMode, then snapshots them for hints. That
		// snapshot relies on visible cards filling the front of hand.
		listener.handRow.layout();

		updateHand();

		listener.refreshButtons();

		collectCandidates();

		// attributes
		maxBid = 0;
		// passCount 1 means nothing has been played yet. The bidding turn goes to the seat whose
		// server number is at offset 48.
		passCount = 1;

		turnSeat = seatOf(message.getInt(48));

		listener.repaintRegion(10);
		listener.repaintRegion(11);
		listener.repaintRegion(12);

		listener.repaintRegion(20);
		listener.repaintRegion(21);
		listener.repaintRegion(22);

		// update UI 做庄
		setPhase(5);
		// setPhase(5) sets state 2 when the local seat has the turn, so a reconnect shows the bid
		// buttons.
		listener.setTimerSeat(turnSeat);
		setBusy(true);

		return true;
	}

	/**
	 * Valid only on the local turn during bidding. Command 73736 returns from the server with
	 * offset 8 naming the next bidder and offset 12 the current bid.
	 */
	public final boolean bid(int bet) {
		if (1 != turnSeat || 5 != phase)
			return false;

		Packet pack = new Packet(24);
		pack.setInt(0, 73736);
		pack.setInt(4, 16);
		pack.setInt(16, -1);
		pack.setInt(8, -1);
		pack.setInt(12, bet);

		// 先显示等待提示再发送 (失败时收回): 应答可能在发送返回之前就已处理完.
		listener.setShowHint(true);
		// Showing the hint first matters because the reply may arrive before send returns. A
		// failed send hides it again.
		boolean isOk = connection.send(pack, -1);
		if (!isOk) {
			listener.setShowHint(false);
		}
		return isOk;
	}

	/**
	 * A non-negative next bidder at offset 8 keeps bidding going. A negative one ends bidding, and
	 * play starts with the seat at offset 16.
	 */
	private final boolean onRoundStart(Packet message) {
		// turn start
		listener.beep();

		setBusy(false);
		// Offset 12 is the current bid and offset 20 the last bid.
		maxBid = message.getInt(12);
		lastBid = message.getInt(20);

		int turnNext = message.getInt(16);
		int seatNext = message.getInt(8);

		state = 0;
		if (seatNext >= 0) {
			// Local index 1 sets state 2 so onCatchUpEnd can restore the bid buttons. Indices 0
			// and 2 repaint region 2, index 1 region 4.
			turnSeat = seatOf(seatNext);

			// 做庄
			switch (turnSeat) {
			case 0:
				listener.repaintRegion(2);
				break;
			case 1:
				state = 2;
				listener.repaintRegion(4);
				break;
			case 2:
				listener.repaintRegion(2);
				break;
			default:
				break;
			}

			setPhase(5);
			listener.setTimerSeat(turnSeat);
			setBusy(true);
		} else {
			// 打牌
			setBusy(false);
			// The first player leads. state 3 records that the local seat must play.
			turnSeat = seatOf(turnNext);
			if (1 == turnSeat)
				state = 3;
			if (1 == turnSeat && !watching && !ready) {
				listener.setShowHint(false);
			}

			setPhase(7);
			// Status reads as bid and multiplier, for example "3x2".
			statusText = new StringBuffer().append(maxBid).append("x").append(
					multiplier).toString();
			listener.repaintRegion(23);
			listener.setTimerSeat(turnSeat);
			setBusy(true);

			listener.repaintRegion(2);
			listener.repaintRegion(4);
		}

		return true;
	}

	/**
	 * Accepts only a count of exactly 3, with the taker's server number at 12 and the codes at 16,
	 * 20 and 24.
	 */
	private final synchronized boolean onBottomCards(Packet message) {
		int size;
		if ((size = message.getInt(8)) != 3) {
			return false;
		}

		leadSeat = message.getInt(12);
		if (seatOf(leadSeat) < 0)
			return false;
		landlordSeat = seatOf(leadSeat);

		for (int offset = 16, i = 0; i < size; i++) {
			int code = message.getInt(offset);
			bottomCards[i].setCode(code);
			offset = offset + 4;
		}

		int offset = 16;
		int seat = seatOf(leadSeat);
		// The taker grows from, for example, 17 to 20 cards.
		seats[seat].cardCount += size;
		seats[seat].refreshCount();

		// For the local leader the three cards go into hand slots 17 to 19. When watching a
		// player who does not allow it, they are blanked with code 54.
		if (myId == leadSeat) {
			// When myId matches the taker, the cards fill hand slots 17 to 19, which clearTable
			// hid. When watching, cardCount is already 20, so the following sort covers them.
			for (int i = 0; i < size; i++) {
				Card card = hand[17 + i];

				int value = message.getInt(offset);

				if (seats[seat].allowWatch == 0 && watching) {
					card.setCode(54);
				} else {
					card.setCode(value);
				}

				card.setSelected(false);
				card.faceUp = (!watching);
				card.visible = true;
				offset = offset + 4;
			}

			updateHand();
			listener.refreshButtons();

			collectCandidates();

			// The taker leads freely, so any valid hand may be played.
			passCount = 1;
			if (!watching)
				listener.onCardsAdded();
		}
		listener.repaintRegion(1);

		// The seat variable is reused for the region number: 12, 11 or 10 for index 1, 0 or 2.
		seat = (1 == seat ? 12 : (0 == seat ? 11 : 10));
		listener.repaintRegion(seat);

		return true;
	}

	/**
	 * Checks run in order: something selected, a valid type, then a win over lastHand unless
	 * passCount allows a free lead. Each failure shows an alert and sends nothing.
	 */
	public final boolean playCards() {
		if (1 != turnSeat || 7 != phase)
			return false;

		canPlay = true;
		int n = collectSelected();
		if (0 == n) {
			GameUtil.showAlert("出牌错误", "出牌时没有选择牌");
			return false;
		}

		// classify sorts selected in place and may swap codes among those card objects. Since
		// selected holds hand cards, this changes the hand's order as well.
		int type = classify(selected, n);
		if (0 == type) {
			GameUtil.showAlert("出牌错误", "出牌错误,请阅读出牌规则!");
			return false;
		}

		if (0 == passCount && compareHands(selected, n, lastHand, lastCount) <= 0) {
			GameUtil.showAlert("出牌错误", "出牌错误,您必须出比上家更大的牌!");
			return false;
		}

		setBusy(false);

		int token = 0;
		// Counts the same cards collectSelected took, which sizes the packet: 3 cards give 24+12 =
		// 36 bytes with 28 in the length field.
		for (int i = 0; i < hand.length; i++) {
			if (hand[i].selected && hand[i].visible)
				token++;
		}

		Packet pack = new Packet(24 + token * 4);
		pack.setInt(8, myId);
		pack.setInt(12, -1);
		pack.setInt(16, token); // card count
		pack.setInt(20, 0);

		pack.setInt(0, 0x12010);
		pack.setInt(4, 16 + token * 4);

		int offset = 0;

		// Writes codes from the highest hand index down, the same order collectSelected uses.
		for (int i = hand.length - 1; i >= 0; i--) {
			if (hand[i].visible && hand[i].selected) {
				pack.setInt(24 + offset * 4, hand[i].code());
				offset++;
			}
		}

		// 先显示等待提示再发送 (失败时收回), 与 bid 相同.
		listener.setShowHint(true);
		// Sent after showing the hint for the same reason as in bid. A successful send leaves the
		// hint for onPlay to clear.
		boolean sent = connection.send(pack, -1);
		if (!sent) {
			listener.setShowHint(false);
		}

		return sent;
	}

	/**
	 * Command 0x12010 layout: player at offset 8, next seat at 12, card count at 16 (0 means
	 * pass), multiplier at 20, then one int code per card from 24.
	 */
	public final synchronized boolean onPlay(Packet message) {
		int size, seat = 0, points = 0;
		int region = 0, nextRegion = 0, playedRegion = 0;
		int turnNext, multi, roundnext;
		Card[] offSeat;
		Card[] nextSeat;

		setBusy(false);
		state = 0;
		canPlay = true;

		// A count of 0 to 20 fits a playedCards row. Anything else, or an unknown seat, is
		// rejected before any change.
		seat = seatOf(message.getInt(8));
		size = message.getInt(16);
		if (seat < 0 || size < 0 || size > 20)
			return false;

		if (size > 0) {
			listener.beep();
		}

		// The local seat's own pass moves focus back to the main button.
		if (0 == size && 1 == seat && !watching) {
			listener.focusMain(0);
		}

		if (1 == seat && !watching && !ready) {
			listener.setShowHint(false);
		}

		turnNext = message.getInt(12);
		multi = message.getInt(20);
		if (multiplier != multi) {
			multiplier = multi;
			statusText = new StringBuffer().append(maxBid).append("x").append(
					multiplier).toString();
			listener.repaintRegion(23);
		}

		if (size > 0) {
			seats[seat].cardCount -= size;
			seats[seat].refreshCount();

			if (1 == seat) {
				// When the hand is known, each code is found in hand and removed. When watching a
				// seat that hides its hand, the last size visible cards are simply hidden.
				if (!watching || seats[seat].allowWatch > 0) {
					for (int j = 0; j < size; j++) {
						points = message.getInt(24 + j * 4);
						int index = indexOfCard(points);
						if (-1 == index)
							break;

						// The index of the last visible card, found before hiding the played one.
						int last = hand.length - 1;
						while (last >= 0 && !hand[last].visible)
							last--;

						hand[index].visible = false;
						hand[index].setSelected(false);
						// keep the visible cards at the front of the hand
						if (last >= 0 && last > index) {
							// Swapping the removed card with the last visible one keeps visible
							// cards at the front, which collectCandidates and updateHand need.
							// Playing index 3 out of 10 visible cards moves slot 9 into slot 3,
							// and the re-sort restores order.
							Card card = hand[index];
							hand[index] = hand[last];
							hand[last] = card;
						}
						listener.popups.update();
					}
				} else if (watching && seats[seat].allowWatch == 0) {
					int visible = 0;
					for (int x = hand.length - 1; x >= 0; x--) {
						if (hand[x].visible) {
							hand[x].visible = false;
							visible++;
						}

						if (visible == size)
							break;
					}
				}

				// Re-sorts the shrunken hand and refreshes the hint snapshot, so hints for the
				// next turn use the remaining cards.
				updateHand();

				listener.refreshButtons();
				listener.menuPanel.focus(listener.mainButtons[0]);

				collectCandidates();
			}
		}
		// The play goes into this seat's row. The next seat's row (seat+1, wrapping 2 to 0) is
		// hidden at the end because that seat is about to act.
		offSeat = playedCards[seat];
		roundnext = seat + 1;
		if (roundnext >= 3)
			roundnext = 0;
		nextSeat = playedCards[roundnext];

		switch (seat) {
		case 0:
			region = 2;
			nextRegion = 3;
			playedRegion = 21;
			break;
		case 1:
			region = 3;
			nextRegion = 2;
			playedRegion = 22;
			break;
		case 2:
			region = 2;
			nextRegion = 2;
			playedRegion = 20;
			break;
		default:
			break;
		}

		// A pass also runs the hiding loop below with size 0, which hides the seat's whole row.
		if (size > 0)
			listener.repaintRegion(playedRegion);

		for (int i = 0; i < size; i++) {
			points = message.getInt(24 + i * 4);

			offSeat[i].setCode(points);
			offSeat[i].visible = true;
		}
		for (int i = size; i < 20; i++) {
			offSeat[i].visible = false;
		}

		// Only a non-empty play sets lastHand, so a pass leaves the card to beat unchanged.
		if (size > 0) {
			sortCards(offSeat, size);

			listener.layoutPlayed(seat);

			lastCount = size;
			lastHand = offSeat;
			listener.repaintRegion(region);

			// A two-joker play is painted first and then pauses 100 ms.
			if (2 == size) {
				if (allJokers(lastHand, 2)) {
					listener.serviceRepaints();
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
				}
			}
		}

		// A negative next value is stored as it is, so no local seat has the turn.
		if (turnNext < 0) {
			turnSeat = turnNext;
		} else {
			turnSeat = seatOf(turnNext);
		}

		if (1 == turnSeat)
			state = 3;

		// everyone else passed: the last player leads again
		if (0 == size && 0 == passCount && lastTurn == turnSeat)
			passCount = 1;
		else {
			// A non-empty play records the player and ends free-lead mode. When the turn comes
			// back to lastTurn after an empty play, passCount becomes 1: seat 0 plays, seats 1 and
			// 2 pass, and seat 0 leads again freely.
			if (size > 0)
				lastTurn = seat;
			if (passCount > 0 && size > 0)
				passCount = 0;
		}

		// clearFlags stops at the first hidden card, so it relies on rows filled from index 0.
		clearFlags(nextSeat);
		listener.repaintRegion(nextRegion);
		setPhase(7);

		// Asks for garbage collection when free memory drops below 100 KiB.
		if (Runtime.getRuntime().freeMemory() < 100 * 1024) {
			System.gc();
		}

		listener.setTimerSeat(turnSeat);
		setBusy(true);

		return true;
	}

	/**
	 * Sends the play command with a count of 0. It hides the play buttons only when the send
	 * succeeds, and always drops the selection.
	 */
	public final boolean pass() {
		if (1 != turnSeat || 7 != phase)
			return false;

		setBusy(false);
		canPlay = true;

		Packet pack = new Packet(24);
		pack.setInt(8, myId);
		pack.setInt(12, -1);
		pack.setInt(16, 0);
		pack.setInt(20, 0);

		pack.setInt(0, 0x12010);
		pack.setInt(4, 16);

		listener.setShowHint(true);

		boolean sent = connection.send(pack, -1);
		if (sent) {
			listener.setPlayVisible(false);
		} else {
			listener.setShowHint(false);
		}

		if (hasSelection())
			clearSelection(false);

		return sent;
	}

	/**
	 * Hidden cards are ignored even if still marked selected.
	 */
	public final boolean hasSelection() {
		for (int i = 0; i < hand.length; i++) {
			if (hand[i].visible && hand[i].selected)
				return true;
		}
		return false;
	}

	/**
	 * Sets every hand slot, hidden ones too, to the given state, then repaints region 4.
	 */
	public final void clearSelection(boolean selected) {
		for (int i = hand.length - 1; i >= 0; i--) {
			hand[i].setSelected(selected);
		}
		listener.repaintRegion(4);
	}

	/**
	 * seatNo is stored as a short, so the id is cast the same way before comparing. Returns the
	 * first matching local index, or -1.
	 */
	public final int seatOf(int id) {
		for (int i = 0; i < 3; i++) {
			if (seats[i].seatNo == (short) id)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the server seat number for a local index, or -1 outside 0..2.
	 */
	public final int seatCard(int index) {
		if (index >= 0 && index < 3)
			return seats[index].seatNo;
		return -1;
	}

	private final int indexOfCard(int code) {
		for (int i = 0; i < hand.length; i++) {
			if (hand[i].code() == code)
				return i;
		}
		return -1;
	}

	/**
	 * Hides cards from index 0 up to the first card that is already hidden.
	 */
	public final void clearFlags(Card[] cards) {
		for (int i = 0; i < cards.length; i++) {
			if (!cards[i].visible)
				return;
			cards[i].visible = false;
		}
	}

	/**
	 * Gathers visible selected cards from the top slot down, then sorts them with mode 0 for
	 * classify.
	 */
	private final int collectSelected() {
		int n = 0;
		for (int i = hand.length - 1; i >= 0; i--) {
			if (hand[i].selected && hand[i].visible)
				selected[n++] = hand[i];
		}

		if (n > 0)
			sortCards(selected, n);
		return n;
	}

	/**
	 * Sorts only the first seats[1].cardCount entries, so the cards to sort must sit at the front
	 * of hand.
	 */
	public final void updateHand() {
		Card.sort(hand, seats[1].cardCount, sortMode);
	}

	public final void sortCards(Card[] cards, int count) {
		Card.sort(cards, count, 0);
	}

	/**
	 * Offset 8 holds the number of entries, at most three. Each local seat i reads its score at 32
	 * plus four times its server number, then adds it to the running score and to the stats if
	 * any.
	 */
	public final boolean onScore(Packet message) {
		int score = 0;
		int seat = 0;
		int[] points = new int[4];

		int size = message.getInt(8);
		int base = 32;
		if (size < 0 || size > seats.length)
			return false;

		for (int i = 0; i < size; i++) {
			int seatNo = seatCard(i);
			score = message.getInt(base + seatNo * 4);
			points[i] = score;
			seats[i].score += score;
			seats[i].refresh();

			if (seats[i].stats != null) {
				seats[i].stats.score += score;
				// A score of zero is counted as a loss.
				if (score > 0) {
					seats[i].stats.wins++;
				} else {
					seats[i].stats.losses++;
				}
			}
		}

		callState = 1;
		landlordSeat = -1;
		leadSeat = -1;

		setBusy(false);

		if (!listener.suppressDialogs) {
			StringBuffer messageBuf = new StringBuffer();
			String prefix = null;
			String info = null;
			// Lines appear in the order seat 0, seat 2, local seat 1. points is indexed by local
			// seat, so it is read with seat, not i.
			for (int i = 0; i < size; i++) {
				switch (i) {
				case 0:
					seat = 0;
					prefix = "上家:";
					break;
				case 1:
					seat = 2;
					prefix = "下家:";
					break;
				case 2:
					seat = 1;
					prefix = "本家:";
					break;
				default:
					break;
				}

				info = Integer.toString(points[seat]);
				info = new StringBuffer().append(info).append("  合计:").append(
						Integer.toString(seats[seat].score)).toString();
				messageBuf.append(prefix).append(seats[seat].name).append(
						"\n得分:").append(info);
				if (i != 2)
					messageBuf.append("\n \n");
			}

			GameUtil.showInfo(messageBuf.toString(), "游戏得分");
		}

		// Only the local seat's played row is hidden here.
		for (int i = 0; i < playedCards[1].length; i++) {
			playedCards[1][i].visible = false;
		}

		listener.setBidVisible(false);
		listener.setPlayVisible(false);
		listener.setStartVisible(!watching);

		// A player goes through phase 8, which setPhase turns into 1. A watcher goes to 1
		// directly.
		setPhase(watching ? 1 : 8);

		turnSeat = 1;

		System.gc();
		return true;
	}

	/**
	 * The catchingUp flag ensures the button set matching state is restored only once: 1 shows pass,
	 * 2 the actions and 3 the call buttons.
	 */
	private final synchronized boolean onCatchUpEnd(Packet message) {
		// Only a reconnecting join sets catchingUp, so this restore runs once per reconnect. The
		// mapping is state 1 to start, 2 to bid and 3 to play buttons.
		if (catchingUp) {
			catchingUp = false;
			switch (state) {
			case 1:
				listener.setStartVisible(true);
				break;
			case 2:
				listener.setBidVisible(true);
				break;
			case 3:
				listener.setPlayVisible(true);
				break;
			default:
				break;
			}
		}

		ready = false;

		listener.setShowHint(false);

		listener.menuPanel.focus(listener.mainButtons[0]);
		listener.handRow.dirty = true;
		listener.repaintRegion(0);

		return true;
	}

	private final boolean onHandUpdate(Packet message) {
		int size;
		int seat = 0, n = 0;
		byte code = 0;
		int offset = 20;

		// Offset 8 is a short seat number and offset 12 that seat's allow-watch option.
		seat = message.getShort(8);
		seat = seatOf(seat);
		if (seat < 0)
			return false;

		n = message.getInt(12);
		seats[seat].allowWatch = n;

		// The option is stored for every seat, but the hand is replaced only for the local seat
		// when watching.
		if (!watching || seat != 1)
			return false;

		// The hand block holds 1 to 20 one-byte codes from offset 20. Slots past it are blanked
		// and hidden.
		size = message.getInt(16);
		if (size <= 0 || size > 20)
			return false;

		// erase last
		for (int i = size; i < 20; i++) {
			hand[i].setCode(54);
			hand[i].visible = false;
		}

		// set hand
		for (int i = 0; i < size; i++) {
			code = message.readByte(offset++);

			hand[i].setCode(code);
			hand[i].visible = true;
		}

		// Sorts only when the watched player shows the hand. Otherwise the server's order is kept.
		if (n > 0)
			updateHand();

		listener.refreshButtons();

		return true;
	}

	/**
	 * Offset 8 becomes callState as sent. This handler does not mark the packet as handled.
	 */
	private final void setCanBid(Packet message) {
		callState = message.getInt(8);
	}

	public final boolean canSend() {
		return connection != null && connection.isConnected();
	}

	public final boolean isPlaying() {
		return callState > 0;
	}

	/**
	 * Command 529 with 0 at 12 and 1 at 16, sent at once. onExitStatus prepares the same command
	 * with 0 at 16.
	 */
	public final void forceExit() {
		Packet request = new Packet(20);
		request.setInt(0, 529);
		request.setInt(4, 12);
		request.setInt(8, myId);
		request.setInt(12, 0);
		request.setInt(16, 1);
		connection.send(request, -1);
	}

	/**
	 * Command 526 carries only myId. onExitRequest reads the same command for other players'
	 * requests.
	 */
	public final void requestExit() {
		exitRequests++;

		Packet request = new Packet(16);

		request.setInt(0, 526);
		request.setInt(4, 8);
		request.setInt(8, myId);

		connection.send(request, -1);
	}

	public final void onExitRequest(Packet message) {
		String name = null;
		int seat = 0;
		int table = 0;

		// Offset 8 names the requester and offset 12 a value copied into the reply. An unknown
		// requester is ignored.
		seat = seatOf(message.getInt(8));
		table = message.getInt(12);
		if (seat < 0)
			return;

		// The reply is prepared now and sent by replyExit with the user's choice at offset 16.
		// requestPacket is shared with the exit-status and chat dialogs, so a newer request
		// replaces a pending one.
		requestPacket = new Packet(20);
		requestPacket.setInt(0, 527);
		requestPacket.setInt(4, 12);
		requestPacket.setInt(8, myId);
		requestPacket.setInt(12, table);
		requestPacket.setInt(16, 0);

		// Builds the name from the stored raw name bytes rather than Seat.name.
		name = GameUtil.nameOf(seats[seat].nameBytes);

		String request = new StringBuffer().append("[").append(name).append(
				"]").append("请求退出游戏,您是否同意?").toString();
		GameUtil.showDialog(request, listener, 3, 2);
	}

	/**
	 * Writes 1 for agree or 0 for refuse at offset 16 and sends once. Later calls do nothing until
	 * another request arrives.
	 */
	public final void replyExit(boolean confirmed) {
		if (requestPacket != null) {
			requestPacket.setInt(16, confirmed ? 1 : 0);
			connection.send(requestPacket, -1);
			requestPacket = null;
		}
	}

	public final void onExitStatus(Packet message) {
		String name = null;
		int seat = 0, requestSeat = 0, type = 0;

		// A zero at offset 12 ignores the packet. Otherwise offset 8 names the seat and offset 16
		// the answer type.
		requestSeat = message.getInt(12);
		if (0 == requestSeat)
			return;

		seat = message.getInt(8);
		type = message.getInt(16);

		// quitTable sends this packet unchanged, with 0 at offset 16.
		if (seat == myId && type > 0) {
			requestPacket = new Packet(20);
			requestPacket.setInt(0, 529);
			requestPacket.setInt(4, 12);
			requestPacket.setInt(8, myId);
			requestPacket.setInt(12, requestSeat);
			requestPacket.setInt(16, 0);

			String request = "游戏正在进行中,如果您现在退出,其他游戏者将无法继续进行游戏."
					+ "\n" + "您一定要退出本游戏吗?";
			GameUtil.showDialog(request, listener, 5, 2);
			return;
		}
		// Type 0 is a refusal. The refusing seat is named and the user is asked whether to quit
		// anyway.
		if (0 == type) {
			seat = seatOf(seat);
			if (seat < 0)
				return;

			name = GameUtil.nameOf(seats[seat].nameBytes);

			String request = new StringBuffer()
					.append("[")
					.append(name)
					.append("]")
					.append(
							"不同意!本轮还没有结束,现在退出要被扣分的,您还要退出吗?")
					.toString();
			GameUtil.showDialog(request, listener, 4, 2);
		}
	}

	/**
	 * Sends whatever requestPacket holds at this point, whichever handler prepared it, and then
	 * forgets it.
	 */
	public final void quitTable() {
		if (requestPacket != null) {
			connection.send(requestPacket, -1);
			requestPacket = null;
		}
	}

	/**
	 * Matches the 20-byte name at offset 8 against every seat, so duplicate names all change:
	 * state 1 for exit and 4 otherwise.
	 */
	private final boolean onSeatName(Packet message, boolean exit) {
		int seat = 0;

		String name = message.readString(8, 20);
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].name != null
					&& name.compareTo(seats[i].name) == 0) {
				seats[i].state = exit ? 1 : 4;
				seat = (1 == i ? 12 : (0 == i ? 11 : 10));
				listener.repaintRegion(seat);
			}
		}

		return true;
	}

	private final boolean onSeatNames(Packet message) {
		int region = 0;

		// Three 24-byte records from offset 20, each a name followed at +20 by an int state copied
		// into the seat with that name.
		int offset = 20;
		for (int j = 0; j < 3; j++) {
			String name = message.readString(offset);

			for (int i = 0; i < seats.length; i++) {
				if (seats[i].name != null && name.compareTo(seats[i].name) == 0) {
					seats[i].state = message.getInt(offset + 20);
					region = (1 == i ? 12
							: (0 == i ? 11 : 10));

					listener.repaintRegion(region);
				}
			}

			offset += 24;
		}

		return true;
	}

	// chat

	private final boolean onChat(Packet message) {
		// A zero at offset 8 shows the text that starts at byte 36 and keeps a copy for
		// dismissDialog. Any other value closes the dialog.
		if (0 == message.getInt(8)) {
			requestPacket = message.copy();
			GameUtil.showDialog(GameUtil.textOf(message.bytes(),
					36), listener, 6, 1);
		} else {
			dismissDialog();
		}

		return true;
	}

	public final void dismissDialog() {
		int wait = 0;
		int end = 0;

		// Reads two ints from the pending packet: a positive value at 24 closes the connection,
		// and a positive value at 28 asks the canvas to reset the round.
		if (requestPacket != null) {
			wait = requestPacket.getInt(24);
			end = requestPacket.getInt(28);
			requestPacket = null;
		}

		if (wait > 0 && connection != null) {
			connection.close();
			connection = null;
		}

		if (end > 0)
			listener.resetRound(false);
	}

	// hints

	private final int collectCandidates() {
		// Copies the leading visible hand cards and stops at the first hidden slot.
		int n = 0;

		for (int i = 0; i < hand.length && hand[i].visible; i++) {
			candidates[n++] = hand[i];
		}

		candidateCount = n;

		return n;
	}

	private final void unmarkCandidates() {
		for (int i = 0; i < candidateCount; i++)
			candidates[i].clearHint();
	}

	// selects the next hand that beats the last played one
	public final boolean hint() {
		// The first call after a state change builds every combo that beats lastHand and sorts
		// them. Later calls only step to the next combo, wrapping around, and select its cards.
		// With no combo, it passes for the player.
		int rank;
		int count, type;

		Card[] last = lastHand;
		count = lastCount;
		int cardCount = candidateCount;

		// Hints only on the local turn during play, and only when a hand must be beaten.
		if (1 != turnSeat || this.passCount > 0 || 7 != phase) {
			return false;
		}

		if (canPlay) {
			comboCount = 0;
			// classify sorts both candidates and lastHand with mode 0, highest rank first, so
			// scans meet higher ranks first and last[0] holds the leading rank.
			type = classify(last, count);
			sortCards(candidates, candidateCount);
			unmarkCandidates();

			switch (type) {
			// Adds one single per distinct higher rank. Last single rank 5 with ranks 9,9,7,3
			// gives combos for 9 and 7. The mark is cleared after saving so the next single starts
			// alone.
			case 1: {
				int start = 0;
				while (start < candidateCount) {
					rank = candidates[start].rank;
					if (rank > last[0].rank) {
						candidates[start].markHinted();
						addCombo(rank);
						candidates[start].clearHint();

						while (start < candidateCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			// count/2 is the number of pairs in the last hand: 1 for a plain pair, 3 for a run of
			// three pairs.
			case 2: {
				int start = 0;
				while (start < candidateCount - 1) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchPairs(start, rank,
									count / 2)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 3: {
				int start = 0;
				while (start < candidateCount - 2) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchTriples(start, rank,
									count / 3)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 4: {
				int start;
				// A straight is searched for only when the hand has at least as many cards as the
				// last one. Jokers cannot start one.
				if (cardCount >= count) {
					start = 0;
					while (start < cardCount) {
						rank = candidates[start].rank;
						if (candidates[start].id < 52
								&& rank > last[0].rank
								&& matchStraight(start, rank,
										count, -1)) {
							addCombo(rank);
							while (start < cardCount
									&& candidates[start].rank == rank) {
								start++;
							}
						} else {
							start++;
						}
					}
				}
			}
				break;
			// Each match helper gets the group count from the last hand's size divided by the
			// cards per group, for example 8/4 = 2 triples with singles.
			case 5: {
				int start = 0;
				while (start < cardCount - 3) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchTripleWithSingles(start, rank,
									count / 4)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 6: {
				int start = 0;
				while (start < cardCount - 4) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchTripleWithPairs(start, rank,
									count / 5)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 7: {
				int start;
				start = 0;
				while (start < cardCount - 4) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchQuadWithSingle(start, rank,
									count / 5)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 8: {
				int start;
				start = 0;
				while (start < cardCount - 5) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchQuadWithTwoSingles(start, rank,
									count / 6)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 9: {
				int start = 0;
				while (start < cardCount - 5) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchQuadWithPair(start, rank,
									count / 6)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 10: {
				int start = 0;
				while (start < cardCount - 7) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchQuadWithTwoPairs(start, rank,
									count / 8)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			case 11: {
				int start = 0;
				while (start < cardCount - 6) {
					rank = candidates[start].rank;
					if (rank > last[0].rank
							&& matchQuadWithPairAndSingle(start, rank,
									count / 7)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}
				break;
			// A bomb beats a smaller bomb, or one of the same size with a higher rank. countRank
			// returns 0 for groups under four, which never exceeds count.
			case 14: {
				int start, bombSize;
				start = 0;
				while (start < cardCount - 3) {
					rank = candidates[start].rank;
					bombSize = countRank(start, rank, 4);
					if (bombSize > count
							|| (bombSize == count && rank > last[0].rank)) {
						addCombo(rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}

			}
				break;
			// Groups of 5 to 8 equal cards need the same size and a higher rank than the last
			// hand.
			case 15:
				addGroupHints(last, cardCount, 5);
				break;
			case 16:
				addGroupHints(last, cardCount, 6);
				break;
			case 17:
				addGroupHints(last, cardCount, 7);
				break;
			case 18:
				addGroupHints(last, cardCount, 8);
				break;
			default:
				break;
			}

			// bombs beat everything below type 13 (the joker pair)
			if (type < 13) {
				// Every bomb is added after the normal hints. Its value is size*100+rank, so four
				// cards of rank 7 give 407, above any rank-only value.
				int start = 0;
				while (start < cardCount) {
					rank = candidates[start].rank;
					int bombSize = countRank(start, rank, 4);
					if (bombSize >= 4) {
						addCombo(bombSize * 100 + rank);
						while (start < cardCount
								&& candidates[start].rank == rank)
							start++;
					} else {
						start++;
					}
				}
			}

			// Holding both jokers adds that pair with value 1000, whatever type is being beaten.
			int jokers = 0;
			for (int i = 0; i < cardCount; i++) {
				if (candidates[i].id >= 52)
					jokers++;
			}
			if (jokers == 2) {
				unmarkCandidates();
				for (int i = 0; i < cardCount; i++) {
					if (candidates[i].id >= 52)
						candidates[i].markHinted();
				}
				addCombo(1000);
			}

			// Sorted by the values passed to addCombo. comboIndex -1 makes the increment below
			// select entry 0.
			Combo.sort(combos, comboCount);
			comboIndex = -1;
			canPlay = false;
		}
		if (0 == comboCount) {
			pass();
			return false;
		}

		if (++comboIndex >= comboCount)
			comboIndex = 0;
		deselectCandidates();
		markCombo(combos[comboIndex]);

		return true;
	}

	/**
	 * Adds a hint for each rank above the last hand's lead that has at least size cards, skipping
	 * the rest of that rank.
	 */
	private final void addGroupHints(Card[] last, int count, int size) {
		int i = 0;
		while (i <= count - size) {
			int rank = candidates[i].rank;
			if (rank > last[0].rank && countRank(i, rank, size) > 0) {
				addCombo(rank);
				while (i < count && candidates[i].rank == rank)
					i++;
			} else {
				i++;
			}
		}
	}

	/**
	 * Clears only candidates, the visible cards, before a combo's cards are selected.
	 */
	private final void deselectCandidates() {
		for (int i = 0; i < candidateCount; i++) {
			if (candidates[i].selected)
				candidates[i].setSelected(false);
		}
		listener.repaintRegion(4);
	}

	/**
	 * Selects each candidate whose code matches a combo card, and returns how many were selected.
	 */
	private final int markCombo(Combo combo) {
		int marked = 0;
		for (int i = 0; i < combo.size; i++) {
			Card card = combo.cardAt(i);
			int code = card.code();
			for (int j = 0; j < candidateCount; j++) {
				if (candidates[j].code() == code) {
					candidates[j].setSelected(true);
					marked++;
				}
			}
		}
		return marked;
	}

	// returns the hand type, 0 if the cards make no valid hand
	private final int classify(Card[] cards, int count) {
		// Types returned: 1 single, 2 pair or pair run, 3 triple or triple run, 4 straight, 5 and
		// 6 triples with singles or pairs, 7 to 11 quads with extras, 13 two jokers, 14 four
		// alike, 15 five alike, 0 invalid. Sorting happens in place first.
		Card.sort(cards, count, 0);
		if (1 == count)
			return 1;
		if (2 == count) {
			if (sameRank(cards, 0, 2))
				return 2;
			if (allJokers(cards, 2))
				return 13;
			return 0;
		}
		if (3 == count) {
			if (sameRank(cards, 0, 3))
				return 3;
			return 0;
		}
		if (4 == count) {
			if (sameRank(cards, 0, 4))
				return 14;
			if (sameRank(cards, 0, 3))
				return 5;
			return 0;
		}
		if (isStraight(cards, count))
			return 4;
		if (5 == count) {
			if (sameRank(cards, 0, 5))
				return 15;
			if (sameRank(cards, 0, 3) && sameRank(cards, 3, 2))
				return 6;
			if (sameRank(cards, 0, 2) && sameRank(cards, 2, 3)) {
				// put the triple before the pair
				int code = cards[0].code();
				// Sorted 9,9,5,5,5 becomes 5,5,5,9,9 by moving codes among the same five card
				// objects, so cards[0] gives the triple's rank to compareHands.
				int code1 = cards[1].code();
				for (int i = 0; i < 3; i++)
					cards[i].setCode(cards[i + 2].code());
				cards[3].setCode(code);
				cards[4].setCode(code1);
				return 6;
			}
			if (sameRank(cards, 0, 4))
				return 7;
			return 0;
		}
		// Six or more cards are tested against fixed quad shapes before the run-based patterns.
		if (6 == count && sameRank(cards, 0, 4) && sameRank(cards, 4, 2))
			return 9;
		if (6 == count && sameRank(cards, 0, 4))
			return 8;
		if (count == 7 && sameRank(cards, 0, 4) && sameRank(cards, 4, 2))
			return 11;
		if (count == 8 && sameRank(cards, 0, 4) && sameRank(cards, 4, 2)
				&& sameRank(cards, 6, 2))
			return 10;
		// Run checks come in this order, so the first matching pattern decides the type.
		if (isPairSequence(cards, count))
			return 2;
		if (isTripleWithPairs(cards, count))
			return 6;
		if (isTripleSequence(cards, count))
			return 3;
		if (isTripleWithSingles(cards, count))
			return 5;
		if (isQuadWithSingle(cards, count))
			return 7;
		if (isQuadWithPair(cards, count))
			return 9;
		if (isQuadWithTwoSingles(cards, count))
			return 8;
		if (isQuadWithTwoPairs(cards, count))
			return 10;
		if (isQuadWithPairAndSingle(cards, count))
			return 11;
		return 0;
	}

	/**
	 * Returns false when the range runs past the array, so callers may probe past the end safely.
	 */
	private final boolean sameRank(Card[] cards, int start, int length) {
		if (start < cards.length && start + length <= cards.length) {
			int rank = cards[start].rank;
			for (int i = start + 1; i < start + length; i++) {
				if (cards[i].rank != rank)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks the first count cards. Ids of 52 or more are the cards this code treats as jokers.
	 */
	private final boolean allJokers(Card[] cards, int count) {
		for (int i = 0; i < count; i++) {
			if (cards[i].id < 52)
				return false;
		}
		return true;
	}

	/**
	 * Ranks must fall by exactly one from cards[0] over all count cards, with none of rank 12. For
	 * example ranks 9,8,7,6,5 pass.
	 */
	private final boolean isStraight(Card[] cards, int count) {
		if (count < 5)
			return false;
		int rank = cards[0].rank;
		int i = 0;
		for (; i < count && rank == cards[i].rank; rank--, i++) {
			if (cards[i].rank == 12)
				return false;
		}
		if (i >= count)
			return true;
		return false;
	}

	/**
	 * True if any of the first count cards has id 52 or more.
	 */
	private final boolean hasJoker(Card[] cards, int count) {
		for (int i = 0; i < count; i++) {
			if (cards[i].id >= 52)
				return true;
		}
		return false;
	}

	// counts leading groups of equal rank; 0 if one of them has rank 12
	private final int countGroups(Card[] cards, int count, int size) {
		// Counts leading groups of equal rank, each size cards long, until one breaks the pattern.
		// A group of rank 12 returns 0, which keeps it out of runs.
		int groups = 0;
		for (int i = 0; i < count; i += size) {
			if (!sameRank(cards, i, size))
				return groups;
			if (cards[i].rank == 12)
				return 0;
			groups++;
		}
		return groups;
	}

	// checks that the groups have consecutive descending ranks
	private final boolean isSequence(Card[] cards, int count, int step, int groups) {
		// With groups 0, every step-spaced card across count must fall by one rank. Otherwise only
		// the first groups group heads are checked, and the trailing extras are ignored.
		int rank = cards[0].rank;
		if (0 == groups) {
			int i = 0;
			for (; i < count && cards[i].rank == rank; rank--, i += step) {
			}
			if (i >= count)
				return true;
			return false;
		}
		if (groups > 0) {
			int index = 0;
			int i;
			for (i = 0; i < groups; i++) {
				if (cards[index].rank != rank)
					return false;
				rank--;
				index += step;
			}
			if (i >= groups)
				return true;
		}
		return false;
	}

	/**
	 * Needs at least three pairs, no joker, and the whole hand made of falling pairs.
	 */
	private final boolean isPairSequence(Card[] cards, int count) {
		if (count < 6)
			return false;
		if (count % 2 != 0)
			return false;
		if (hasJoker(cards, count))
			return false;
		if (countGroups(cards, count, 2) * 2 != count)
			return false;
		return isSequence(cards, count, 2, 0);
	}

	private final boolean isTripleSequence(Card[] cards, int count) {
		if (count < 6)
			return false;
		if (count % 3 != 0)
			return false;
		if (countGroups(cards, count, 3) * 3 != count)
			return false;
		return isSequence(cards, count, 3, 0);
	}

	/**
	 * Each triple carries one single: 8 cards give two triples and 8-6 = 2 singles, matching the
	 * group count.
	 */
	private final boolean isTripleWithSingles(Card[] cards, int count) {
		if (count < 8)
			return false;
		if (count % 4 != 0)
			return false;
		int groups = countGroups(cards, count, 3);
		if (count - groups * 3 != groups)
			return false;
		return isSequence(cards, count, 3, groups);
	}

	/**
	 * Each triple carries one pair, so count is 5 per group. The pairs must follow the triples in
	 * order.
	 */
	private final boolean isTripleWithPairs(Card[] cards, int count) {
		if (count < 10)
			return false;
		if (count % 5 != 0)
			return false;
		int groups = countGroups(cards, count, 3);
		if ((count - groups * 3) / 2 != groups)
			return false;
		if (isSequence(cards, count, 3, groups)) {
			for (int i = 0; i < groups; i++) {
				if (!sameRank(cards, 3 * groups + 2 * i, 2))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * One single per quad, so count is 5 per group and at least 10.
	 */
	private final boolean isQuadWithSingle(Card[] cards, int count) {
		if (count < 10)
			return false;
		if (count % 5 != 0)
			return false;
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != groups)
			return false;
		return isSequence(cards, count, 4, groups);
	}

	private final boolean isQuadWithPair(Card[] cards, int count) {
		if (count < 12)
			return false;
		if (count % 6 != 0)
			return false;
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 2 * groups)
			return false;
		if (isSequence(cards, count, 4, groups)) {
			for (int i = 0; i < groups; i++) {
				if (!sameRank(cards, 4 * groups + 2 * i, 2))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Two singles per quad, so count is 6 per group. This shape is checked after isQuadWithPair,
	 * which takes cases where the extras pair up.
	 */
	private final boolean isQuadWithTwoSingles(Card[] cards, int count) {
		if (count < 12)
			return false;
		if (count % 6 != 0)
			return false;
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 2 * groups)
			return false;
		return isSequence(cards, count, 4, groups);
	}

	/**
	 * Two pairs per quad, 8 cards per group, with every pair checked after the quads.
	 */
	private final boolean isQuadWithTwoPairs(Card[] cards, int count) {
		if (count < 16)
			return false;
		if (count % 8 != 0)
			return false;
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 4 * groups)
			return false;
		if (isSequence(cards, count, 4, groups)) {
			for (int i = 0; i < 2 * groups; i++) {
				if (!sameRank(cards, 4 * groups + 2 * i, 2))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * A pair and a single per quad, 7 cards per group. Only one pair per group is checked after
	 * the quads.
	 */
	private final boolean isQuadWithPairAndSingle(Card[] cards, int count) {
		if (count < 14)
			return false;
		if (count % 7 != 0)
			return false;
		int groups = countGroups(cards, count, 4);
		if (count - groups * 4 != 3 * groups)
			return false;
		if (isSequence(cards, count, 4, groups)) {
			for (int i = 0; i < groups; i++) {
				if (!sameRank(cards, 4 * groups + 2 * i, 2))
					return false;
			}
			return true;
		}
		return false;
	}

	// stores the currently marked candidates as a hint
	private final boolean addCombo(int value) {
		// Saves every candidate now hint-marked as one combo with the given sort value. Nothing is
		// saved if none are marked or all 17 slots are used.
		int index = 0;
		if (comboCount >= 17)
			return false;
		int marked = 0;
		for (int i = 0; i < candidateCount; i++) {
			if (candidates[i].isHinted())
				marked++;
		}
		if (marked == 0)
			return false;
		combos[comboCount].reserve(marked);
		combos[comboCount].size = marked;
		combos[comboCount].value = value;
		for (int i = 0; i < candidateCount; i++) {
			if (candidates[i].isHinted())
				combos[comboCount].setCard(index++, candidates[i]);
		}
		comboCount++;
		return true;
	}

	// 0: no group of size at start, 1: single group marked, else the group count
	private final int checkLead(int start, int rank, int groups, int size) {
		// Returns 0 when the size cards from start differ in rank. Otherwise it clears all marks,
		// then marks the group and returns 1 for a single group, or returns the group count for
		// runs.
		int mismatch = 0;
		for (int i = 1; i < size; i++) {
			if (candidates[start + i].rank != rank)
				mismatch = 1;
		}
		if (mismatch != 0)
			return 0;
		unmarkCandidates();
		if (groups == 1) {
			for (int i = 0; i < size; i++) {
				candidates[start + i].markHinted();
			}
			return 1;
		}
		return groups;
	}

	// marks groups of size cards for ranks rank down to rank - groups + 1
	private final boolean markSequence(int rank, int groups, int size) {
		// Fails when the run would go below rank 0, before any marking happens.
		if (rank - groups + 1 < 0)
			return false;
		boolean[] found = new boolean[17];
		for (int i = 0; i < groups; i++) {
			found[i] = false;
		}
		int i = 0;
		// Walks the candidates group by group. Each run of at least size equal ranks within rank
		// down to rank-groups+1 marks its first size cards. For rank 9, two groups and size 3,
		// triples of 9 and 8 are both needed.
		while (i < candidateCount - size + 1) {
			int mismatch = 0;
			for (int j = 0; j < size - 1; j++) {
				if (candidates[i].rank != candidates[i + j + 1].rank) {
					mismatch = 1;
					break;
				}
			}
			if (mismatch != 0) {
				i++;
			} else {
				int offset = rank - candidates[i].rank;
				// Rank 12 groups are stepped over and can never fill a run slot.
				if (candidates[i].rank == 12) {
					i += size;
					continue;
				}
				if (offset >= 0 && offset < groups) {
					found[offset] = true;
					for (int j = 0; j < size; j++) {
						candidates[i + j].markHinted();
					}
				}
				int current = candidates[i].rank;
				while (i < candidateCount && candidates[i].rank == current)
					i++;
			}
		}
		// Any missing rank clears all marks and fails the match.
		for (int j = 0; j < groups; j++) {
			if (!found[j]) {
				unmarkCandidates();
				return false;
			}
		}
		return true;
	}

	/**
	 * A single pair is marked by checkLead. A run of pairs is checked with markSequence.
	 */
	private final boolean matchPairs(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 2);
		if (0 == lead)
			return false;
		if (1 == lead)
			return true;
		return markSequence(rank, groups, 2);
	}

	final boolean matchTriples(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 3);
		if (0 == lead)
			return false;
		if (1 == lead)
			return true;
		return markSequence(rank, groups, 3);
	}

	/**
	 * Singles are taken from the end of candidates, the lowest ranks, skipping cards already in
	 * the triples.
	 */
	final boolean matchTripleWithSingles(int start, int rank, int groups) {
		int found = 0;
		int lead = checkLead(start, rank, groups, 3);
		if (0 == lead)
			return false;
		if (1 == lead) {
			for (int i = candidateCount - 1; i >= 0; i--) {
				if (!candidates[i].isHinted()) {
					candidates[i].markHinted();
					found = 1;
					break;
				}
			}
			if (found != 0)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 3))
			return false;
		int kickers = 0;
		for (int i = candidateCount - 1; i >= 0; i--) {
			if (!candidates[i].isHinted()) {
				kickers++;
				candidates[i].markHinted();
				if (kickers == groups)
					break;
			}
		}
		if (kickers == groups)
			return true;
		unmarkCandidates();
		return false;
	}

	private final boolean matchTripleWithPairs(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 3);
		if (0 == lead)
			return false;
		if (1 == lead) {
			int found = 0;
			// Looks for the lowest unmarked adjacent pair, scanning down to index 3.
			for (int i = candidateCount - 1; i > 3; i--) {
				if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
						&& candidates[i].rank == candidates[i - 1].rank) {
					candidates[i].markHinted();
					candidates[i - 1].markHinted();
					found = 1;
					break;
				}
			}
			if (found != 0)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 3))
			return false;
		int pairs = 0;
		for (int i = candidateCount - 1; i > 0; i--) {
			if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
					&& candidates[i].rank == candidates[i - 1].rank) {
				candidates[i].markHinted();
				candidates[i - 1].markHinted();
				if (++pairs == groups)
					break;
			}
		}
		if (pairs == groups)
			return true;
		unmarkCandidates();
		return false;
	}

	/**
	 * Starts from cleared marks. Each non-joker candidate whose rank falls in the run is marked,
	 * and mode -1 marks only the first card of each rank.
	 */
	private final boolean matchStraight(int start, int rank, int length, int mode) {
		if (rank - length + 1 < 0)
			return false;
		unmarkCandidates();
		boolean[] found = new boolean[17];
		for (int i = 0; i < length; i++) {
			found[i] = false;
		}
		int count = candidateCount;
		int i = 0;
		while (i < count) {
			if (candidates[i].rank != 12 && candidates[i].id < 52) {
				int offset = rank - candidates[i].rank;
				if (offset >= 0 && offset < length) {
					found[offset] = true;
					candidates[i].markHinted();
				}
				int current = candidates[i].rank;
				if (mode == -1) {
					while (i < count && candidates[i].rank == current)
						i++;
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
		// Every rank in the run must be present, or the marks are cleared.
		for (int j = 0; j < length; j++) {
			if (!found[j]) {
				unmarkCandidates();
				return false;
			}
		}
		return true;
	}

	// marks all cards of the given rank from start if there are at least min of them
	private final int countRank(int start, int rank, int min) {
		// Marking happens only when the rank has at least min cards. All cards of that rank are
		// marked, so five equal cards give 5.
		int count = candidateCount;
		int end;
		for (end = start; end < count && candidates[end].rank == rank; end++) {
		}
		if (end - start < min)
			return 0;
		unmarkCandidates();
		int i;
		for (i = start; i < count && candidates[i].rank == rank; i++) {
			candidates[i].markHinted();
		}
		return i - start;
	}

	/**
	 * One single per quad, taken from the lowest unmarked candidates as in the triple version.
	 */
	private final boolean matchQuadWithSingle(int start, int rank, int groups) {
		int found = 0;
		int lead = checkLead(start, rank, groups, 4);
		if (0 == lead)
			return false;
		if (1 == lead) {
			for (int i = candidateCount - 1; i >= 0; i--) {
				if (!candidates[i].isHinted()) {
					candidates[i].markHinted();
					found = 1;
					break;
				}
			}
			if (found != 0)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 4))
			return false;
		int kickers = 0;
		for (int i = candidateCount - 1; i >= 0; i--) {
			if (!candidates[i].isHinted()) {
				kickers++;
				candidates[i].markHinted();
				if (kickers == groups)
					break;
			}
		}
		if (kickers == groups)
			return true;
		unmarkCandidates();
		return false;
	}

	/**
	 * Two kickers per quad, the lowest unmarked cards, so a single quad takes two.
	 */
	private final boolean matchQuadWithTwoSingles(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 4);
		if (0 == lead)
			return false;
		if (1 == lead) {
			int kickers = 0;
			for (int i = candidateCount - 1; i >= 0; i--) {
				if (!candidates[i].isHinted()) {
					candidates[i].markHinted();
					if (++kickers == 2)
						break;
				}
			}
			if (kickers == 2)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 4))
			return false;
		int kickers = 0;
		for (int i = candidateCount - 1; i >= 0; i--) {
			if (!candidates[i].isHinted()) {
				kickers++;
				candidates[i].markHinted();
				if (kickers == 2 * groups)
					break;
			}
		}
		if (kickers == 2 * groups)
			return true;
		unmarkCandidates();
		return false;
	}

	/**
	 * One pair per quad, found from the bottom, with each pair's two cards next to each other.
	 */
	private final boolean matchQuadWithPair(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 4);
		if (0 == lead)
			return false;
		if (1 == lead) {
			int found = 0;
			for (int i = candidateCount - 1; i > 3; i--) {
				if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
						&& candidates[i].rank == candidates[i - 1].rank) {
					candidates[i].markHinted();
					candidates[i - 1].markHinted();
					found = 1;
					break;
				}
			}
			if (found != 0)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 4))
			return false;
		int pairs = 0;
		for (int i = candidateCount - 1; i > 0; i--) {
			if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
					&& candidates[i].rank == candidates[i - 1].rank) {
				pairs++;
				candidates[i].markHinted();
				candidates[i - 1].markHinted();
				if (pairs == groups)
					break;
			}
		}
		if (pairs == groups)
			return true;
		unmarkCandidates();
		return false;
	}

	/**
	 * Two pairs per quad: 2 for a single quad, 2*groups for a run.
	 */
	private final boolean matchQuadWithTwoPairs(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 4);
		if (0 == lead)
			return false;
		if (1 == lead) {
			int pairs = 0;
			for (int i = candidateCount - 1; i > 3; i--) {
				if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
						&& candidates[i].rank == candidates[i - 1].rank) {
					candidates[i].markHinted();
					candidates[i - 1].markHinted();
					if (++pairs == 2)
						break;
				}
			}
			if (pairs == 2)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 4))
			return false;
		int pairs = 0;
		for (int i = candidateCount - 1; i > 0; i--) {
			if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
					&& candidates[i].rank == candidates[i - 1].rank) {
				candidates[i].markHinted();
				candidates[i - 1].markHinted();
				if (++pairs == 2 * groups)
					break;
			}
		}
		if (pairs == 2 * groups)
			return true;
		unmarkCandidates();
		return false;
	}

	/**
	 * For a single quad, both a pair and a separate single must be found, otherwise all marks are
	 * cleared.
	 */
	private final boolean matchQuadWithPairAndSingle(int start, int rank, int groups) {
		int lead = checkLead(start, rank, groups, 4);
		if (0 == lead)
			return false;
		if (1 == lead) {
			int pairFound = 0;
			for (int i = candidateCount - 1; i > 3; i--) {
				if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
						&& candidates[i].rank == candidates[i - 1].rank) {
					candidates[i].markHinted();
					candidates[i - 1].markHinted();
					pairFound = 1;
					break;
				}
			}
			int singleFound = 0;
			for (int i = candidateCount - 1; i >= 0; i--) {
				if (!candidates[i].isHinted()) {
					candidates[i].markHinted();
					singleFound = 1;
					break;
				}
			}
			if (pairFound != 0 && singleFound != 0)
				return true;
			unmarkCandidates();
			return false;
		}
		if (!markSequence(rank, groups, 4))
			return false;
		int pairs = 0;
		for (int i = candidateCount - 1; i > 0; i--) {
			if (!candidates[i].isHinted() && !candidates[i - 1].isHinted()
					&& candidates[i].rank == candidates[i - 1].rank) {
				candidates[i].markHinted();
				candidates[i - 1].markHinted();
				if (++pairs == groups)
					break;
			}
		}
		int singles = 0;
		for (int i = candidateCount - 1; i >= 0; i--) {
			if (!candidates[i].isHinted()) {
				candidates[i].markHinted();
				if (++singles == groups)
					break;
			}
		}
		if (pairs == groups && singles == groups)
			return true;
		unmarkCandidates();
		return false;
	}

	// > 0 if cards beat other, 0 if not comparable, < 0 otherwise
	private final int compareHands(Card[] cards, int count, Card[] other, int otherCount) {
		// Both hands are classified, which sorts them in place, including lastHand's row of
		// playedCards.
		int type = classify(cards, count);
		int otherType = classify(other, otherCount);
		if (type == otherType) {
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				// The same type needs the same card count. The difference between leading ranks
				// then decides: rank 9 against 7 gives +2.
				if (count != otherCount)
					return -1;
				return cards[0].rank - other[0].rank;
			default:
				return 0;
			}
		}
		// Two jokers beat any other type.
		if (type == 13)
			return 1;
		if (type == 14 && otherType != 13)
			return 1;
		// A quad with a pair and a quad with two singles are compared by leading rank.
		if ((type == 9 && otherType == 8) || (type == 8 && otherType == 9))
			return cards[0].rank - other[0].rank;
		// Groups of 5 to 8 equal cards beat any lower type number. Every case not matched falls
		// through to -1.
		if (type == 18 && type > otherType)
			return 1;
		if (type == 17 && type > otherType)
			return 1;
		if (type == 16 && type > otherType)
			return 1;
		if (type == 15 && type > otherType)
			return 1;
		if (type == 14 && type > otherType && otherType != 13)
			return 1;
		return -1;
	}
}
