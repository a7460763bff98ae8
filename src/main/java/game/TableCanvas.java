/*
 * Draws and drives a three-seat card table: it builds its widgets on the first accepted join,
 * paints seats, bids, bottom and played cards and a countdown, and routes keys, button events,
 * dialog replies and LCDUI forms into CardGame calls. start() must succeed before painting or key
 * handling, because initUi creates every widget those paths use. CardGame calls back into
 * onPhaseChanged, layoutHand, layoutPlayed and the timer methods. onTick turns elapsed
 * milliseconds into whole-second ticks under timerLock. Seat 1 is the seat whose cards fill the
 * hand row and whose turn enables the bid and play buttons.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import chat.ChatScreen;

import pub.ButtonGroup;
import pub.CanvasListener;
import pub.Config;
import pub.DialogListener;
import pub.GameUtil;
import pub.LayoutRect;
import pub.MenuButton;
import pub.SavedState;
import pub.Panel;
import pub.ScreenConfig;
import pub.Widget;

import room.GLWorld;
import room.RoomController;
import room.RoomPacket;

/**
 * Main in-game view of the card table.
 */
public final class TableCanvas extends Canvas implements CanvasListener, DialogListener, CommandListener {
	/**
	 * Set once initUi has built every widget; later joins skip the build and reuse the same
	 * objects, so the layout is fixed for the canvas's lifetime.
	 */
	private boolean initialized = false;
    protected GLWorld app;
	protected RoomController session;
	protected HandPanel handRow;
	protected ButtonGroup popups;
	/**
	 * Same array as gameState.bottomCards, so CardGame fills these three cards and paint draws
	 * them.
	 */
	protected Card[] bottomCards;
	protected boolean showHint;
	protected ChatScreen chatScreen;
	/**
	 * True from opening the chat screen through the chat button until onChatState reports state 2;
	 * while true, new messages do not set chatPending.
	 */
	protected boolean chatOpen;
	/** 为真时局末不弹出得分对话框. */
	protected boolean suppressDialogs;

	/**
	 * Holds both the five main buttons and the eight action buttons, so key focus moves between
	 * them inside one panel.
	 */
	protected Panel menuPanel;
	/**
	 * Bottom bar: index 0 exits, 1 opens settings, 2 lists cards, 3 opens chat and 4 shows the
	 * rules text.
	 */
	protected MenuButton[] mainButtons;
	/**
	 * Same array as handRow.getCards() and gameState.hand; layoutHand stops at the first hidden
	 * card, so visible cards form a prefix.
	 */
	protected Card[] handCards;
	private CardGame gameState;
	private Image[] headImages;
	private LayoutRect[] seatPositions;
	/**
	 * One row of 20 slots per seat; paint and layoutPlayed stop at the first hidden slot, so each
	 * seat's shown cards must be a prefix of its row.
	 */
	private Card[][] playedCards;
	private Font font;
	private Image[][] gameButtonImages;
	private Image[][] dynButtonImages;
	/**
	 * Index 0 is start, 1 to 3 bid 1 to 3, 4 bids 0, 5 passes, 6 plays and 7 asks for a hint, as
	 * wired in onButton.
	 */
	private MenuButton[] actionButtons;
	private Image[] statusImages;
	/**
	 * Set when a chat message arrives while chat is closed; cleared when chat is opened or turned
	 * off.
	 */
	private boolean chatPending;
	private Image chatMsgImage;
	private Image menuImage;
	/**
	 * Counts seconds while a chat message waits; paint shows the icon on even counts, so it blinks
	 * with a two-second period.
	 */
	private int blinkTicks;
	private LayoutRect[] timerPositions;
	/**
	 * Index into timerPositions; an out-of-range value makes the countdown neither drawn nor
	 * repainted.
	 */
	private int timerSeat;
	private boolean timerPaused;
	/**
	 * Seconds left for the current turn; refilled to 60 on reset, pause and expiry.
	 */
	private int countdown;
	public boolean timerVisible;
	/**
	 * Guards the timer fields between the tick caller and setTimerSeat, resetTimer and pauseTimer.
	 */
	private Object timerLock;
	/**
	 * Zero means no tick has been seen yet; the next onTick then uses its own timestamp as the
	 * base.
	 */
	private long lastTime = 0;
	/**
	 * Milliseconds under one second carried from one onTick to the next.
	 */
	private long remainderTime = 0;
	private Form exitForm;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private ChoiceGroup exitChoice = null;
	private Form settingsForm;
	private ChoiceGroup settingsChoice;

	/**
	 * The MIDlet must be a GLWorld or the cast throws. gameState is created here, not in initUi,
	 * because start() locks on it before any widget exists.
	 */
	public TableCanvas(MIDlet app, RoomController ctrl) {
        this.app = (GLWorld)app;
	    session = ctrl;
	    getKeyCode(UP);
	    getKeyCode(DOWN);
	    timerLock = new Object();
	    gameState = new CardGame(this);
	    ScreenConfig.init(this, true);
	}

	public final boolean start(SavedState msg) {
		int type;
		// Only a join with 1 to 3 players goes on. The UI is built lazily on the first such join,
		// and a failed image load rejects it.
		synchronized (gameState) {
		    if ((type = gameState.joinTable(msg)) <= 0 || type > 3)
				return false;
			if(!initUi())
				return false;
			refreshButtons();
			setMainVisible(false);
			chatPending = false;
			gameState.update();
        }
		// Runs outside the gameState lock and only after the join and UI build succeeded.
		showChat(msg);
		return true;
	}
	
	/**
	 * The chat screen is created on the first join and reused for later tables.
	 */
	private final void showChat(SavedState msg)	{
        int seat = 0;
        if(null == chatScreen)
        	chatScreen = new ChatScreen(app.display, this);
        // A seat from 4 upward means watching seat - 4, and that player's name goes into the chat
        // title.
        if(msg.seat >= 4)
        	seat = gameState.seatOf(msg.seat - 4);
        // Players pass null, so only spectators get a player's name; the watched seat is mapped
        // through seatOf before indexing seats.
        chatScreen.enterTable(msg, gameState.tableId, msg.seat >= 4 ? gameState.seats[seat].nameBytes : null);
        // Receiving starts only while chat is enabled; applySettings toggles it later through
        // setEnabled.
        if(GameUtil.config.chatEnabled)
        	chatScreen.startReceiving();
	}
	
	/**
	 * Builds all widgets once and returns true on later calls without touching them. Only an image
	 * load failure returns false, which leaves initialized false so the next join tries again.
	 */
	private final boolean initUi() {
		if(!initialized) {
			if(!loadImages())
				return false;
			LayoutRect rect = new LayoutRect(0, 0);
            popups = new ButtonGroup(this);
        	int x = 0;
            int y = 90;
            rect.set(x, y, ScreenConfig.width, 16 + 22);
            handRow = new HandPanel(rect, 20);
            handRow.setListener(this);
            handRow.framed = false;
            handCards = gameState.hand = handRow.getCards();
            // Hand cards start in a grid 12 px wide and 19 px tall, wrapping when the next card
            // would pass the right edge; on a 128-px screen ten fit per row. layoutHand moves them
            // later.
            for(int i = 0; i < handCards.length; i++) {
                if(x + 12 > ScreenConfig.width) {
                    x = 0;
                    y += 16 + 3;
                }
                rect.set(x, y, 12, 16 + 3);
                handCards[i].setup(54, rect, true);
                handCards[i].setListener(this);
                x += 12;
                // Cards from index 17 on start hidden, so at most 17 show until CardGame changes
                // visibility.
                if(i >= 17)
                    handCards[i].visible = false;
            }

            popups.add(handRow);
            bottomCards = gameState.bottomCards = new Card[3];
            // Centers a 42-px strip for three cards spaced 14 px apart; on a 128-px screen they
            // sit at x 43, 57 and 71 along y 2.
            x = (ScreenConfig.width - (12 + 16 + 14)) / 2;
            for(int i = 0; i < 3; i++) {
                bottomCards[i] = new Card(this);
                rect.set(x, 2, 12, 16 + 3);
                bottomCards[i].setup(54, rect, true);
                bottomCards[i].enabled = false;
                x += 12 + 2;
            }

            // Every played slot starts at the same rectangle; layoutPlayed then places each seat's
            // visible cards.
            playedCards = gameState.playedCards = new Card[3][20];
            rect.set(12 + 4, 16 + 7, 12, 16 + 3);
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 20; j++) {
                    playedCards[i][j] = new Card(this);
                    playedCards[i][j].setup(54, rect, false);
                    playedCards[i][j].enabled = false;
                }

                layoutPlayed(i);
            }

            // Heads are 16-px squares: seat 0 top right, seat 1 bottom center, seat 2 top left,
            // with seats 0 and 2 at y 23 below the bottom cards.
            seatPositions = new LayoutRect[3];
            seatPositions[0] = new LayoutRect(ScreenConfig.width - 16, 16 + 7);
            seatPositions[1] = new LayoutRect((ScreenConfig.width - 16) / 2, ScreenConfig.height - 16);
            seatPositions[2] = new LayoutRect(0, 16 + 7);
            rect.set(0, 65, ScreenConfig.width, ScreenConfig.height - 63 - 2);
            menuPanel = new Panel(rect);
            menuPanel.framed = false;
            menuPanel.setListener(this);
            mainButtons = new MenuButton[5];
            // The bar is split into five equal columns 14 px tall along the bottom edge; on a
            // 128-px screen each is 25 px wide, the tile width cut from gamebtn.png.
            for(int i = 0; i < mainButtons.length; i++) {
                rect.x = i * (ScreenConfig.width / mainButtons.length);
                rect.y = ScreenConfig.height - 14;
                rect.width = ScreenConfig.width / mainButtons.length;
                rect.height = 14;
                mainButtons[i] = new MenuButton(rect);
                mainButtons[i].setImages(gameButtonImages[i][0], gameButtonImages[i][1], null, null);
                menuPanel.add(mainButtons[i]);
            }

            // Hidden until onPhaseChanged shows a group; each button takes one row of the 8-by-3
            // image grid.
            actionButtons = new MenuButton[8];
            for(int i = 0; i < actionButtons.length; i++) {
                actionButtons[i] = new MenuButton();
                actionButtons[i].setImages(dynButtonImages[i][0], dynButtonImages[i][1], null, dynButtonImages[i][2]);
                actionButtons[i].visible = false;
                menuPanel.add(actionButtons[i]);
            }

            // All three groups share one row above the hand: start is centered alone, bids 1 to 4
            // form a row of four, and pass, play and hint a row of three, so only one group should
            // be visible at a time. On a 128-px screen the four start at x 16 and the three at x
            // 28.
            int btnW = 24;
            int btnH = 14;
            int btnY = ScreenConfig.height - 16 - 42 - ScreenConfig.fontHeight;
            int btnX = (ScreenConfig.width - btnW) / 2;
            rect.set(btnX, btnY, btnW, btnH);
            actionButtons[0].setBounds(rect);
            btnX = (ScreenConfig.width - btnW * 4) / 2;
            for(int i = 1; i <= 4; i++) {
                rect.set(btnX, btnY, btnW, btnH);
                actionButtons[i].setBounds(rect);
                btnX += btnW;
            }

            btnX = (ScreenConfig.width - btnW * 3) / 2;
            for(int i = 5; i <= 7; i++) {
                rect.set(btnX, btnY, btnW, btnH);
                actionButtons[i].setBounds(rect);
                btnX += btnW;
            }

            menuPanel.setListener(this);
            popups.add(menuPanel);
            // Each countdown box is 18 by 20 px beside its seat's head: left of the heads of seats
            // 0 and 1, right of seat 2's.
            timerPositions = new LayoutRect[3];
            timerPositions[0] = new LayoutRect(ScreenConfig.width - 16 - 18, 16 + 7, 18, 20);
            timerPositions[1] = new LayoutRect((ScreenConfig.width - 16) / 2 - 18, seatPositions[1].y, 18, 20);
            timerPositions[2] = new LayoutRect(18, 16 + 7, 18, 20);
            // The priorities order OK before cancel.
            okCommand = new Command("\u786e\u5b9a", Command.EXIT, 1);
            cancelCommand = new Command("\u53d6\u6d88", Command.EXIT, 2);
            initialized = true;
            // Runs only on the first successful build, after initialized is set.
            gameState.onUiReady();
        }
		return true;
	}
	
	/**
	 * Hides all three action groups and the hint, then makes the hand and panel follow
	 * gameState.watching: spectators get a disabled hand and a menu-only panel with focus cleared.
	 * The hand row is hidden while gameState.ready is set. Requires initUi to have run.
	 */
	public final void refreshButtons() {
        showHint = false;
        setStartVisible(false);
        setBidVisible(false);
        setPlayVisible(false);
        handRow.interactive = !gameState.watching;
        for(int i = 0; i < handCards.length; i++)
            handCards[i].enabled = !gameState.watching;

        if(gameState.watching)
            menuPanel.resetFocus();
        menuPanel.setMenuOnly(gameState.watching);
        handRow.visible = !gameState.ready;
    }
	
	/**
	 * Any exception, such as a missing resource, makes it return false; gc runs on both paths. The
	 * head sheet gives three tiles and the button sheets 5-by-2 and 8-by-3 grids, matching how the
	 * arrays are indexed.
	 */
	private final boolean loadImages() {
		boolean ok = false;
        try{
            headImages = GameUtil.splitRow(Image.createImage("/head.png"), 16, 16, 3, 0);
            gameButtonImages = GameUtil.splitGrid(Image.createImage("/gamebtn.png"), 25, 14, 5, 2);
            dynButtonImages = GameUtil.splitGrid(Image.createImage("/dyncbtn.png"), 24, 14, 8, 3);
            statusImages = GameUtil.splitRow(Image.createImage("/status.png"), 8, 8, 2, 0);
            chatMsgImage = Image.createImage("/chatmsg.png");
            menuImage = Image.createImage("/menuico.png");
            ok = true;
        } catch(Exception ex) {
            ok = false;
        }
        System.gc();
        return ok;
    }
	
	/**
	 * Redraws the whole table on each call, in order: background, heads, names, scores, phase
	 * markers, bottom and played cards, countdown, hint, menu icon, and the popup widgets on top.
	 */
	public final void paint(Graphics g) {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(ScreenConfig.backgroundColor);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        // gender % 2 picks one of the first two head tiles; tile 2 is drawn only as the marker
        // over landlordSeat below.
        g.drawImage(headImages[gameState.seats[0].gender % 2], seatPositions[0].x, seatPositions[0].y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(headImages[gameState.seats[1].gender % 2], seatPositions[1].x, seatPositions[1].y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(headImages[gameState.seats[2].gender % 2], seatPositions[2].x, seatPositions[2].y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 255);
        g.drawString(gameState.seats[0].nickname, seatPositions[0].x + 16, seatPositions[0].y + 16, Graphics.TOP | Graphics.RIGHT);
        g.drawString(gameState.seats[1].nickname, (seatPositions[1].x + 16) + 5, seatPositions[1].y, Graphics.TOP | Graphics.LEFT);
        g.drawString(gameState.seats[2].nickname, seatPositions[2].x, seatPositions[2].y + 16, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString(gameState.seats[0].scoreText, seatPositions[0].x + 16, (seatPositions[0].y + 16) + ScreenConfig.fontHeight, Graphics.TOP | Graphics.RIGHT);
        g.drawString(gameState.seats[1].scoreText, (seatPositions[1].x + 16) + 30, seatPositions[1].y, Graphics.TOP | Graphics.LEFT);
        g.drawString(gameState.seats[2].scoreText, seatPositions[2].x, (seatPositions[2].y + 16) + ScreenConfig.fontHeight, Graphics.TOP | Graphics.LEFT);
        // The status text shows only in phase 7.
        if(gameState.phase == 7)
            g.drawString(gameState.statusText, 2, 4, Graphics.TOP | Graphics.LEFT);
        if(gameState.landlordSeat != -1)
            g.drawImage(headImages[2], seatPositions[gameState.landlordSeat].x, seatPositions[gameState.landlordSeat].y, Graphics.TOP | Graphics.LEFT);
        switch(gameState.phase) {
        // Phase 1 marks each seat whose state is 2 with the first status icon.
        case 1:
            for(int i = 0; i < 3; i++)
                if(2 == gameState.seats[i].state)
                    g.drawImage(statusImages[0], seatPositions[i].x + 8, seatPositions[i].y + 8, Graphics.TOP | Graphics.LEFT);
            break;

        case 5:
            // Phase 5 shows the last bid beside the seat before turnSeat, wrapping turnSeat 0 to
            // seat 2; with turnSeat 1 the label goes beside seat 0. lastBid -1 means there is no
            // bid to show yet.
            if(-1 == gameState.lastBid) {
                break;
            }
            g.setColor(255, 0, 0);
            int seat;
            if(gameState.turnSeat > 0)
                seat = gameState.turnSeat - 1;
            else
                seat = 2;
            String desc;
            // Values outside 1 to 3, including 0, use one fixed text; a bid of 2 shows "2"
            // followed by a suffix character.
            if(gameState.lastBid <= 0 || gameState.lastBid > 3)
                desc = "\u4E0D\u53EB";
            else
            	desc = Integer.toString(gameState.lastBid) + "\u5206";
            switch(seat) {
            case 0:
                g.drawString(desc, seatPositions[0].x - 5 , seatPositions[0].y, Graphics.TOP | Graphics.RIGHT);
                break;

            case 1:
                g.drawString(desc, ScreenConfig.width / 2 - 10, ScreenConfig.height - 16 - 42 - ScreenConfig.fontHeight, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                g.drawString(desc, (seatPositions[2].x + 16) + 5, seatPositions[2].y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            break;

        default:
            break;
        }
        // State 4 is marked in every phase with the second status icon.
        for(int i = 0; i < 3; i++)
            if(4 == gameState.seats[i].state)
                g.drawImage(statusImages[1], seatPositions[i].x + 8, seatPositions[i].y + 8, Graphics.TOP | Graphics.LEFT);

        // Shows the chat icon on even blink counts only while a message waits.
        if(chatPending && blinkTicks % 2 == 0)
            g.drawImage(chatMsgImage, ScreenConfig.width - 20, 4, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < bottomCards.length; i++)
            bottomCards[i].paint(g);

        // Each seat's row is drawn up to its first hidden slot.
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 20 && playedCards[i][j].visible; j++)
                playedCards[i][j].paint(g);

        }

        // The countdown is skipped while gameState.ready is set.
        if(!gameState.ready)
            drawCountdown(g);
        if(showHint && null != GameUtil.hintImage) {
            g.drawImage(GameUtil.hintImage, (ScreenConfig.width - GameUtil.hintImage.getWidth()) / 2, ScreenConfig.height - 16 - 42 - ScreenConfig.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(menuImage, 5, ScreenConfig.height - menuImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        // Draws a 3-px strip at x 125 beside the last main button while the bar is visible.
        if(mainButtons[0].visible) {
            g.setColor(27114);
            g.fillRect(125, mainButtons[4].getY(), 3, 14);
        }
        // 追赶结束后 (handRow.dirty) 手牌重新显示, 由 HandPanel 在绘制时重新排列.
        if(handRow.dirty)
            handRow.visible = !gameState.ready;
        // Popups draws the hand row and menu panel last, so they lie over everything else.
        if(null != popups)
            popups.paint(g);

    }

	/**
	 * Key code -6 toggles the main bar and, when it opens, focuses the exit button; every key, -6
	 * included, then reaches the popup widgets for navigation.
	 */
	protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
	        setMainVisible(!mainButtons[0].visible);
	        if (mainButtons[0].visible) {
	            menuPanel.resetFocus();
	            menuPanel.focus(mainButtons[0]);
	        }
	    }
	    popups.keyPressed(keyCode);
	}
	
	/**
	 * Pound, star, 5 and 9 work for spectators too; the digits 0 to 3 then act only for players
	 * and pick a button by phase. Every key that passes the watching check beeps, even one with no
	 * binding.
	 */
	protected final void keyReleased(int keyCode) {
        switch(keyCode) {
        case KEY_POUND:
            beep();
            // Sort mode flips between 0 and 1, then the hand is re-sorted and laid out again.
            gameState.sortMode = 0 != gameState.sortMode ? 0 : 1;
            gameState.updateHand();
            layoutHand();
            repaintRegion(4);
            break;

        case KEY_STAR:
            Config.soundOn = !Config.soundOn;
            beep();
            break;

        case KEY_NUM5:
            // 5 and 9 go through onButton as the chat and rules buttons, with event type 1001 as a
            // press.
            onButton(mainButtons[3], 1001);
            break;

        case KEY_NUM9:
            onButton(mainButtons[4], 1001);
            break;
        }
        if(gameState.watching)
            return;
        beep();
        switch(keyCode) {
        // 0 is start in phase 1 and bid 0 in any other phase; 1 to 3 are the matching bids in
        // phase 5 and pass, play or hint in any other phase.
        case KEY_NUM0:
	        if(gameState.phase == 1)
	            onButton(actionButtons[0], 1001);
	        else
	            onButton(actionButtons[4], 1001);
            break;

        case KEY_NUM1:
	        if(gameState.phase == 5)
	            onButton(actionButtons[1], 1001);
            else
	            onButton(actionButtons[5], 1001);
            break;

        case KEY_NUM2:
	        if(gameState.phase == 5)
	            onButton(actionButtons[2], 1001);
	        else
	            onButton(actionButtons[6], 1001);
            break;

        case KEY_NUM3:
	        if(gameState.phase == 5)
	            onButton(actionButtons[3], 1001);
	        else
	            onButton(actionButtons[7], 1001);
            break;
        }
    }

	/**
	 * Touch input is ignored; control is by keys only.
	 */
	protected final void pointerPressed(int x, int y) {
	}

	protected final void showNotify() {
	    // A full repaint whenever the canvas is shown again, such as on return from chat or a
	    // form.
	    repaintRegion(0);
	}
	
	/**
	 * Stores the flag that paint reads, then repaints the whole screen.
	 */
	public final void setShowHint(boolean flag) {
	    showHint = flag;
	    repaintRegion(3);
	}
	
	/**
	 * Returns the session to the room, resets the game, rebuilds the buttons for the new state and
	 * turns chat off; force goes straight to gameState.reset.
	 */
	public final void resetRound(boolean force) {
		session.returnToRoom(0);
	    gameState.reset(force);
		refreshButtons();
		if(chatScreen != null)
			chatScreen.setEnabled(false);
	    System.gc();
	}
	
	/**
	 * Reads turnSeat once on entry. Phases 5 and 7 show their button group only on seat 1's turn
	 * and never while catching up, though focus may still move while catching up.
	 */
	public final void onPhaseChanged(int type) {
        int seat = gameState.turnSeat;
        switch(type) {
        // With catchingUp set, this case falls into case 6 and does nothing, so the button stays
        // hidden.
        case 1:
            if(!gameState.catchingUp) {
                setStartVisible(true);
                menuPanel.focus(actionButtons[0]);
                break;
            }

		case 6:
	        break;
        case 3:
	        setStartVisible(false);
	        menuPanel.focus(actionButtons[7]);
	        break;
        case 5:
	        // Focus lands on the lowest bid still allowed: maxBid 0 focuses bid 1, maxBid 2
	        // focuses bid 3, and maxBid 3 focuses actionButtons[4], which bids 0. Bid 3 and bid 0
	        // are never disabled here.
	        int bid = gameState.maxBid;
	        setStartVisible(false);
	        if(1 == seat) {
	            // Set both ways: a round left during the bidding gets no score (case 8) to enable them.
	            actionButtons[1].enabled = bid < 1;
	            actionButtons[2].enabled = bid < 2;
	            if(!gameState.catchingUp)
	                setBidVisible(true);
	            menuPanel.focus(actionButtons[bid + 1]);
	        } else {
	            // On other seats' turns the bid row and the hint are hidden.
	            setBidVisible(false);
	            setShowHint(false);
	        }
	        break;

	    	case 7:
		        setStartVisible(false);
		        setBidVisible(false);
	        	if(seat == 1) {
	        	    // Pass and hint are disabled while passCount is positive. The same check
	        	    // blocks the pass button in onButton.
	        	    actionButtons[5].enabled = gameState.passCount <= 0;
	        	    actionButtons[7].enabled = gameState.passCount <= 0;
	        	    refreshPlayButton();
	        	    // Focus moves only if the panel already has one: to the hand while passCount
	        	    // is positive, otherwise to hint.
	        	    if(menuPanel.getFocused() != null) {
	        	        if(gameState.passCount > 0)
	        	            popups.activate(handRow);
	        	        else
	        	            menuPanel.focus(actionButtons[7]);
	        	    }
	        	    if(!gameState.catchingUp) {
	        	        setPlayVisible(true);
	        	    }
	        	} else {
	        	    setPlayVisible(false);
	        	    setShowHint(false);
	        	}			
	    	break;
        // Round end re-enables the four bid buttons for the next round, locks the hand, and leaves
        // the panel with only its menu.
        case 8:
            for(int i = 1; i <= 4; i++)
                actionButtons[i].enabled = true;

            handRow.interactive = false;
            for(int i = 0; i < handCards.length; i++)
                handCards[i].enabled = false;

            menuPanel.setMenuOnly(true);
            break;
        }
    }
	
	/**
	 * Places one seat's visible cards 9 px apart so they overlap, stepping 9 px down when a row
	 * overflows. Seat 0 right-aligns against its head, seat 1 centers at y 44, seat 2 left-aligns
	 * after its head.
	 */
	public final void layoutPlayed(int seat) {
        switch(seat) {
        case 0: {
            int used = 0;
            for(int i = 0; i < 20 && playedCards[0][i].visible; i++)
                used++;

            int y = 21;
            int x;
            // On a 128-px screen three cards start at 128-16-12-18 = 82, giving 82, 91 and 100,
            // the last ending at 112, the head's left edge; with too many cards x clamps to 16.
            if((x = ScreenConfig.width - 16 - 12 - (used - 1) * 9) < 16)
                x = 16;
            for(int i = 0; i < used; i++) {
                // On a wrap the remaining cards are placed so that they too end at the head's
                // edge.
                if(x + 12 > ScreenConfig.width - 16) {
                    x = ScreenConfig.width - 16 - 12 - (used - i - 1) * 9;
                    y += 9;
                }
                playedCards[0][i].moveTo(x, y);
                x += 9;
            }

            break;
        }

        case 1: {
            int used = 0;
            for(int i = 0; i < 20 && playedCards[1][i].visible; i++)
                used++;

            int y = 44;
            int x;
            // Five cards on a 128-px screen start at (128-12-36)/2 = 40; an overflowing row wraps
            // to x 0.
            if((x = (ScreenConfig.width - 12 - (used - 1) * 9) / 2) < 0)
                x = 0;
            for(int i = 0; i < used; i++) {
                if(x + 12 > ScreenConfig.width) {
                    x = 0;
                    y += 9;
                }
                playedCards[1][i].moveTo(x, y);
                x += 9;
            }

            break;
        }

        case 2: {
            int y = 21;
            int x = 16;
            // Stops at the first hidden slot instead of counting first.
            for(int i = 0; i < 20; i++) {
                if(!playedCards[2][i].visible)
                    return;
                if(x + 12 > ScreenConfig.width - 16) {
                    x = 16;
                    y += 9;
                }
                playedCards[2][i].moveTo(x, y);
                x += 9;
            }

            break;
        }
        }
    }
   
	/**
	 * Lays out seats[1].cardCount hand cards 12 px apart on one centered row, or on two when one
	 * row would not fit; stores each card's row and column in gridPos and updates handRow.
	 */
	public final void layoutHand() {
        int cols = 0;
        int rows = 1;
        int column = 1;
        boolean multiRow = false;
        int hand = gameState.seats[1].cardCount;
        int y;
        int x;
        // Example on a 128-px screen with 17 cards: one row needs 204 px, so x is negative; the
        // first row gets 17/2 = 8 cards from x 16 and the second 9 cards from x = (128-108)/2 =
        // 10, 19 px lower.
        if((x = (ScreenConfig.width - ((hand - 1) * 12 + 12)) / 2) < 0) {
            multiRow = true;
            cols = hand / 2;
            x = (ScreenConfig.width - ((cols - 1) * 12 + 12)) / 2;
            // Two rows start 19 px higher than one, so the lower row keeps the single row's
            // position.
            y = ScreenConfig.height - 16 - 38 - 2;
        } else {
            y = ScreenConfig.height - 16 - 19 - 2;
        }
        for(int i = 0; i < hand; i++) {
            Card card = handCards[i];
            // Stops at the first hidden card, so cards after it keep their old positions.
            if(!card.visible)
                break;

            if(multiRow && i >= cols) {
                multiRow = false;
                x = (ScreenConfig.width - ((hand - i - 1) * 12 + 12)) / 2;
                y += 16 + 3;
                rows++;
                column = 1;
            }
            // Raised cards sit raiseOffset() px above their row.
            if(card.raised)
                card.moveTo(x, y - card.raiseOffset());
            else
                card.moveTo(x, y);
            x += 12;
            // The row goes in the high 16 bits and the 1-based column in the low 16: row 2, column
            // 3 packs to 0x00020003.
            card.gridPos = (rows & 0xffff) << 16 | column & 0xffff;
            column++;
        }

        handRow.rows = rows;
        handRow.count = hand;
        handRow.relayout();
        repaintRegion(4);
    }
	
	/**
	 * Flag 40 repaints the 20-px chat icon square at top right, 30 the current countdown box, and
	 * any other value the whole screen. While gameState.ready is set only flag 0 gets through, so
	 * flags 3, 4, 30 and 40 do nothing then.
	 */
	public final void repaintRegion(int flag) {
	    int ox = 0;
	    int oy = 0;
	    int rx = 0;
	    int ry = 0;
	    if(gameState.ready && flag != 0)
	        return;
	    switch(flag)
	    {
	    case 40:
	        ox = ScreenConfig.width - 20;
	        oy = 0;
	        rx = 20;
	        ry =20;
	        break;
	    case 30:
	        // An out-of-range timerSeat repaints nothing.
	        if(timerSeat < 0 || timerSeat >= timerPositions.length)
	            return;
	        ox = timerPositions[timerSeat].x;
	        oy = timerPositions[timerSeat].y;
	        rx = timerPositions[timerSeat].width;
	        ry = timerPositions[timerSeat].height;
	        break;
	    default:
	    	rx = ScreenConfig.width;
	    	ry = ScreenConfig.height;
	        break;
	    }
	    repaint(ox, oy, rx, ry);
	}
	
	public final void beep() {
	    // Silent while catching up after rejoining a game.
	    if(gameState.catchingUp && gameState.ready)
	        return;
	    GameUtil.beep();
	}

	/**
	 * Takes events from buttons, cards, the menu panel and the hand row. Type 1002 is dropped
	 * before the beep; any other type from a button counts as a press, and each action button maps
	 * to one CardGame call.
	 */
	public final void onButton(Object obj, int type) {
	    if(1002 == type) {
	        return;
	    }
	    GameUtil.beep();
	    if(obj instanceof MenuButton) {
	        if(obj == actionButtons[6]) {
	            gameState.playCards();
	            return;
	        }
	        if(obj == actionButtons[7]) {
	            // If hint() returns false nothing else runs.
	            if(gameState.hint()) {
	                refreshPlayButton();
	                return;
	            }
	        } else
	        if(obj == actionButtons[5]) {
	            // Pass is refused while passCount is positive, matching the disabled button.
	            if(gameState.passCount > 0)
	                return;
	            gameState.pass();
	            return;
	        }
	        if(obj == actionButtons[1]) {
	            gameState.bid(1);
	            return;
	        }
	        if(obj == actionButtons[2]) {
	            gameState.bid(2);
	            return;
	        }
	        if(obj == actionButtons[3]) {
	            gameState.bid(3);
	            return;
	        }
	        if(obj == actionButtons[4]) {
	            gameState.bid(0);
	            return;
	        }
	        if(obj == actionButtons[0]) {
	            // The start button hides and focus moves to the exit button only when sendReady()
	            // succeeds.
	            if(gameState.sendReady()) {
	                setStartVisible(false);
	                menuPanel.focus(mainButtons[0]);
	                setShowHint(true);
	            }
	        } else
	        if(obj == mainButtons[0]) {
	            // Spectators leave at once; players are held back by canLeave(), then get a
	            // confirm dialog during play or the exit form otherwise.
	            if(gameState.watching) {
	                resetRound(true);
	                return;
	            }
	            if (!gameState.canLeave())
		        {
		            GameUtil.showAlert("\u9000\u51fa\u63d0\u793a",
		                    "\u60a8\u8fd8\u6ca1\u6709\u73a9\u591f\u6bd4\u8d5b\u7684\u76d8\u6570\uff0c\u73b0\u5728\u4e0d\u80fd\u9000\u51fa");
		            return;
		        }
	            if (gameState.isPlaying())
	                confirmExit();
	            else
	                showExitForm();
	        } else
	        if(obj == mainButtons[1]) {
	            showSettings();
	        } else
	        if(obj == mainButtons[2]) {
	            // Only seat 1's list gets a true second argument, and only for a player.
	            String players = "\u4E0A\u5BB6:\n" + GameUtil.describeCards(gameState.seats[0].cards, false) + "\n\u4E0B\u5BB6:\n" + GameUtil.describeCards(gameState.seats[2].cards, false) + "\n\u672C\u5BB6:\n" + GameUtil.describeCards(gameState.seats[1].cards, !gameState.watching);
	            GameUtil.showInfo(players);
	        } else
	        if(obj == mainButtons[3]) {
	            // Chat opens only while enabled; opening clears chatPending and repaints the icon
	            // area.
	            if(GameUtil.config.chatEnabled)
	            {
	                chatOpen = true;
	                chatPending = false;
	                repaintRegion(40);
	                app.display.setCurrent(chatScreen);
	            } else
	            {
	                GameUtil.showAlert("\u804a\u5929\u63d0\u793a",
	                        "\u804a\u5929\u529f\u80fd\u5df2\u88ab\u5c4f\u853d\uff0c\u8bf7\u5728\u6e38\u620f\u8bbe\u7f6e\u4e2d\u5f00\u542f\u804a\u5929\u529f\u80fd\u3002");
	            }
	        } else {
	        if(obj == mainButtons[4]) {
	            String rules = "\u6e38\u620f\u89c4\u5219:\n\u8be5\u6e38\u620f\u7531\u4e09\u4e2a\u4eba\u73a9\uff0c\u7528\u4e00\u526f\u724c\uff0c\u5730\u4e3b\u4e3a\u4e00\u65b9\uff0c\u5176\u4f59\u4e24\u5bb6\u4e3a\u53e6\u4e00\u65b9\uff0c\u53cc\u65b9\u5bf9\u6218\uff0c\u5148\u51fa\u5b8c\u724c\u7684\u4e00\u65b9\u83b7\u80dc\u3002\n \n\u64cd\u4f5c\u63a7\u5236:\n\u4e09\u5bb6\u90fd\u5f00\u59cb\u540e\uff0c\u6309\u51fa\u724c\u987a\u5e8f\u53eb\u5206\uff0c\u53eb\u5b8c\u540e\u53eb\u7684\u6700\u5927\u5206\u7684\u4e3a\u5730\u4e3b\uff0c\u5730\u4e3b\u6700\u5148\u51fa\u724c\u3002\u8f6e\u5230\u7528\u6237\u8ddf\u724c\u65f6\uff0c\u7528\u6237\u53ef\u6309[\u8fc7\u724c]\u6309\u94ae\u8868\u793a\u4e0d\u8ddf\u6216\u6309[\u63d0\u793a]\u6309\u94ae\u7531\u7a0b\u5e8f\u6309\u89c4\u5219\u67e5\u627e\u53ef\u51fa\u7684\u724c\uff0c\u7136\u540e\u6309[\u51fa\u724c]\u6309\u94ae\u51fa\u724c\u3002\n\u5feb\u6377\u952e:\n0:\u5f00\u59cb\u6216\u4e0d\u53eb\u5206\n1:\u53eb1\u5206\u6216\u8fc7\u724c\n2:\u53eb2\u5206\u6216\u51fa\u724c\n3:\u53eb3\u5206\u6216\u63d0\u793a\n*:\u58f0\u97f3\u5f00\u5173\n#:\u724c\u6392\u5217\u987a\u5e8f\n";
	            GameUtil.showInfo(rules, "\u6597\u5730\u4e3b\u6e38\u620f\u5e2e\u52a9");
	        }
	        }
	    } else
	    if(obj instanceof Card) {
	        // Card events 2001 and 2002 recheck whether the play button should be enabled.
	        if(2001 == type || 2002 == type) {
	            refreshPlayButton();
	            return;
	        }
	    } else
	    if(obj == menuPanel) {
	        // Spectators get no up or down handling here. From the main bar, up goes to the hand
	        // if a hand card is active, else to an action button, and down prefers an action
	        // button over the hand; both hide the bar. Elsewhere, up opens the bar on the exit
	        // button and down goes to the hand if a card is active, else focuses the exit button.
	        if(gameState.watching)
	            return;
	        boolean main = false;
	        boolean card = false;
	        MenuButton focus = (MenuButton)menuPanel.getFocused();
	        for(int i = 0; i < mainButtons.length; i++)
	            if(focus == mainButtons[i]) {
	                main = true;
	                break;
	            }

	        for(int i = 0; i < handCards.length; i++)
	            if(handCards[i].isActive()) {
	                card = true;
	                break;
	            }

	        if(type == Widget.EVENT_UP) {
	            if(main) {
	                if(card)
	                    popups.activate(handRow);
	                else
	                    focusActionButton();
	                setMainVisible(false);
	            } else {
	                setMainVisible(true);
	                menuPanel.focus(mainButtons[0]);
	            }
	        } else
	        if(type == Widget.EVENT_DOWN) {
	            if(main) {
	                if(!focusActionButton())
	                    popups.activate(handRow);
	                setMainVisible(false);
	            } else
	            if(card)
	                popups.activate(handRow);
	            else
	                menuPanel.focus(mainButtons[0]);
	        }
	    } else
	    if(obj == handRow)
	        if(Widget.EVENT_DOWN == type) {
	            // From the hand row, down moves to an action button or opens the bar when none is
	            // active; up always opens the bar on the exit button.
	            if(!focusActionButton()) {
	                menuPanel.focus(mainButtons[0]);
	                setMainVisible(true);
	            }
	        } else
	        if(Widget.EVENT_UP == type) {
	            menuPanel.focus(mainButtons[0]);
	            setMainVisible(true);
	        }
	}
	
	/**
	 * Returns false when no action button is active. Otherwise focus prefers play if hasSelection()
	 * holds, then hint, then the first active button.
	 */
	private final boolean focusActionButton() {
        int i;
        boolean pressed = false;
        for(i = 0; i < actionButtons.length; i++)
            if(actionButtons[i].isActive()) {
                pressed = true;
                break;
            }

        if(!pressed)
            return false;
        if(gameState.hasSelection()) {
            if(actionButtons[6].isActive()) {
                menuPanel.focus(actionButtons[6]);
                return true;
            }
        } else
        if(actionButtons[7].isActive()) {
            menuPanel.focus(actionButtons[7]);
            return true;
        }
        // i is still where the search loop stopped, the first active button; with only bid buttons
        // 3 and 4 active, focus goes to button 3.
        menuPanel.focus(actionButtons[i]);
        return true;
    }

	/**
	 * Item changes need no handling on this canvas.
	 */
	public final void onItemChanged(Object obj, boolean flag) {
	}

	public final void setBidVisible(boolean flag) {
        // Bid buttons are indices 1 to 4.
        for(int i = 1; i <= 4; i++)
            actionButtons[i].visible = flag;

        repaintRegion(3);
    }

	public final void setPlayVisible(boolean flag) {
        // Pass, play and hint are indices 5 to 7.
        for(int i = 5; i <= 7; i++)
            actionButtons[i].visible = flag;

        repaintRegion(3);
    }
	
	public final void setStartVisible(boolean flag) {
	    actionButtons[0].visible = flag;
	    repaintRegion(3);
	}

	public final void refreshPlayButton() {
	    boolean anySelected = gameState.hasSelection();
	    // Only toggles and refreshes the play button when its state differs from hasSelection().
	    if(actionButtons[6].enabled != anySelected) {
	        actionButtons[6].enabled = anySelected;
	        actionButtons[6].refresh();
	    }
	}

	/**
	 * Handles dialog replies as a type and a code. Type 5 saves and exits for any code. Otherwise
	 * code 1 always resets the round, codes 2, 4 and 5 act only for type 3, and code 3 sends a yes
	 * for type 3 and a no otherwise. Paths that stay at the table show it again.
	 */
	public final void onMenuCommand(int type, int code) {
	    beep();
	    if (type == 5) {
            app.saveAndExit();
            return;
        }
	    switch (code) {
	    case 1:
	        resetRound(false);
	        return;

	    case 2:
	        if(3 == type) {
	            resetRound(true);
	            return;
	        }
	        break;

	    case 3:
	        if(3 == type)
	            gameState.replyExit(true);
	        else
	            gameState.replyExit(false);
	        break;

	    case 4:
	        if(3 == type) {
	            gameState.forceExit();
	            resetRound(false);
	            return;
	        }
	        break;

	    case 5:
	        if(3 == type) {
	            gameState.quitTable();
	            resetRound(false);
	            return;
	        }
	        break;

	    case 6:
	        if(3 == type)
	            gameState.dismissDialog();
	        break;

	    default:
	        break;
	    }
	    app.display.setCurrent(this);
	}
	
	/**
	 * When the countdown is showing, its old box is repainted hidden and then the new box shown,
	 * so the digits move without a full redraw. timerVisible is read before the lock is taken.
	 */
	public final void setTimerSeat(int seat) {
	    boolean visible = timerVisible;
	    synchronized(timerLock) {
	        if(visible) {
	            timerVisible = false;
	            repaintRegion(30);
	        }
	        timerSeat = seat;
	        if(visible) {
	            timerVisible = true;
	            repaintRegion(30);
	        }
	    }
	}

	/**
	 * Turns timestamps into whole-second ticks and carries the leftover milliseconds. Example:
	 * lastTime 1000, carry 300 and timestamp 3500 give 2800 ms, two ticks and 800 carried. The
	 * first call after a reset only sets the base, since elapsed is then just the carry.
	 */
	public final void onTick(long timestamp) {
	    synchronized(timerLock) {
	        if(0L == lastTime)
	            lastTime = timestamp;
	        long elapsed = timestamp - lastTime + remainderTime;
	        lastTime = timestamp;
	        if(elapsed < 1000L) {
	            remainderTime = elapsed;
	            return;
	        }
	        int seconds = (int)(elapsed / 1000L);
	        remainderTime = elapsed % 1000L;
	        for(int i = 0; i < seconds; i++)
	            tickSecond();
	    }
	}
	
	/**
	 * Runs with timerLock held. Chat blinking goes on while the timer is paused; only the
	 * countdown stops.
	 */
	private final void tickSecond() {
	    if(chatPending) {
	        blinkTicks++;
	        repaintRegion(40);
	    }
	    if(timerPaused)
	        return;
	    countdown--;
	    if(timerVisible)
	        repaintRegion(30);
	    // The countdown is rewound to 60 before autoPlay runs. autoPlay therefore
	    // starts from a full count, and it runs while timerLock is held.
	    if(countdown <= 0) {
	        countdown = 60;
	        gameState.autoPlay();
	    }
	}

	/**
	 * Clears the base so the next onTick starts afresh, and restarts a full 60-second countdown.
	 */
	public final void resetTimer() {
	    synchronized(timerLock) {
	        lastTime = 0L;
	        remainderTime = 0L;
	        countdown = 60;
	        timerPaused = false;
	    }
	}

	/**
	 * Stops counting and refills to 60, but keeps lastTime, so onTick still consumes elapsed time
	 * while paused.
	 */
	public final void pauseTimer() {
	    synchronized(timerLock) {
	        timerPaused = true;
	        countdown = 60;
	    }
	}
	
	/**
	 * Pads to two digits, so 7 draws as "07" and 42 as "42", then restores the previous color.
	 */
	private final void drawCountdown(Graphics g) {
	  if(timerVisible && timerSeat >= 0 && timerSeat < timerPositions.length) {
	      int color = g.getColor();
	      String time;
	      if(countdown < 10)
	          time = "0" + Integer.toString(countdown);
	      else
	          time = Integer.toString(countdown);
	      g.setColor(255, 0, 0);
	      g.drawString(time, timerPositions[timerSeat].x , timerPositions[timerSeat].y, Graphics.TOP | Graphics.LEFT);
	      g.setColor(color);
	  }
  }
	
	/**
	 * Shows a modal dialog with this canvas as its listener.
	 */
	public final void confirmExit() {
	    GameUtil.showDialog("\u6e38\u620f\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u5982\u679c\u60a8\u73b0\u5728\u9000\u51fa\uff0c\u5176\u4ed6\u6e38\u620f\u8005\u5c06\u65e0\u6cd5\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f\u3002\n\u60a8\u4e00\u5b9a\u8981\u9000\u51fa\u672c\u6e38\u620f\u5417\uff1f",
	            this, 2, 2);
	}
	
	/**
	 * The form and choice are built once; each call clears the items and re-adds them, adding the
	 * choice only while exitRequests is below 3.
	 */
	private final void showExitForm() {
	    if(null == exitForm) {
	        exitForm = new Form("\u9000\u51fa\u63d0\u793a");
	        exitForm.addCommand(okCommand);
	        exitForm.addCommand(cancelCommand);
	        exitForm.setCommandListener(this);
	        String choices[] = {
	            "\u8bf7\u6c42\u9000\u51fa", "\u5f3a\u884c\u9000\u51fa"
	        };
	        exitChoice = new ChoiceGroup(" ", ChoiceGroup.EXCLUSIVE, choices, null);
	    }
	    for(int i= exitForm.size() - 1; i >= 0; i--)
	        exitForm.delete(i);

	    String desc;
	    if(gameState.exitRequests < 3)
	        desc = "\u5f3a\u884c\u9000\u51fa\u6e38\u620f\u5c06\u88ab\u6263\u5206\uff0c\u60a8\u60f3\u5f81\u6c42\u5176\u5b83\u7528\u6237\u7684\u610f\u89c1\u5417?";
	    else
	        desc = "\u60a8\u4e0d\u80fd\u518d\u8bf7\u6c42\u9000\u51fa\u6e38\u620f\uff0c\u5f3a\u884c\u9000\u51fa\u6e38\u620f\u5c06\u88ab\u6263\u5206\uff0c\u60a8\u786e\u5b9a\u8981\u5f3a\u884c\u9000\u51fa\u5417?";
	    if(gameState.exitRequests < 3)
	        exitForm.append(exitChoice);
	    exitForm.append(desc);
	    app.display.setCurrent(exitForm);
	}

	/**
	 * OK on the exit form either requests an exit, when the choice is shown and its first item
	 * picked, behind a 15-second alert that returns to the table, or else forces the exit and
	 * resets the round. OK on settings applies them; cancel returns to the table.
	 */
	public final void commandAction(Command c, Displayable d) {
		beep();
		if(c == okCommand) {
	        if(d == exitForm) {
	            // With 3 or more requests the choice is not on the form, and the short circuit
	            // keeps its selection from being read.
	            if(gameState.exitRequests < 3 && exitChoice.getSelectedIndex() == 0) {
	                gameState.requestExit();
	                Alert alert = new Alert("\u6e38\u620f\u63d0\u793a");
	                alert.setType(AlertType.INFO);
	                alert.setTimeout(15000);
	                alert.setString("\u6b63\u5728\u7b49\u5f85\u5176\u5b83\u7528\u6237\u5e94\u7b54...");
	                app.display.setCurrent(alert, this);
	                return;
	            }
	            gameState.forceExit();
	            resetRound(false);
	        } else
	        if(d == settingsForm) {
	            applySettings();
	            app.display.setCurrent(this);
	        }
	    } else {
	      if(c == cancelCommand)
	          app.display.setCurrent(this);
	    }			
	}
	
	/**
	 * index must be 0 to 4, the range of mainButtons.
	 */
	public final void focusMain(int index) {
		menuPanel.focus(mainButtons[index]);
	}

	public final void focusHand() {
		popups.activate(handRow);	}

	/** 发牌前: 手牌按当前张数重新排列 (发牌后的排序由 handRow.layout() 在绘制时再排). */
	public final void prepareGame() {
		layoutHand();
	}

	/** 本家拿到三张底牌后: 重新排列手牌并把按键焦点交给手牌. */
	public final void onCardsAdded() {
		layoutHand();
		focusHand();
	}
	
	/**
	 * The form is built once. The fourth entry is removed on each call and re-added only for
	 * players, so spectators see three. Entry 1 is checked when chat is off.
	 */
	private final void showSettings() {
	  String choices[] = {
	        "\u5f00\u542f\u58f0\u97f3\u63d0\u793a", "\u5c4f\u853d\u804a\u5929\u6d88\u606f",
	        "\u6309\u724c\u5927\u5c0f\u6392\u5e8f", "\u5141\u8bb8\u65c1\u89c2"
	    };
	    if(null == settingsForm) {
	        settingsForm = new Form("\u6e38\u620f\u8bbe\u7f6e");
	        settingsChoice = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE, choices, null);
	        settingsForm.append(settingsChoice);
	        settingsForm.addCommand(okCommand);
	        settingsForm.addCommand(cancelCommand);
	        settingsForm.setCommandListener(this);
	    }
	    if(settingsChoice.size() > choices.length - 1)
	        settingsChoice.delete(choices.length - 1);
	    if(!gameState.watching) {
	        settingsChoice.append("\u5141\u8bb8\u65c1\u89c2", null);
	        settingsChoice.setSelectedIndex(choices.length - 1, GameUtil.config.allowWatch);
	    }
	    settingsChoice.setSelectedIndex(0, Config.soundOn);
	    settingsChoice.setSelectedIndex(1, !GameUtil.config.chatEnabled);
	    settingsChoice.setSelectedIndex(2, 1 == gameState.sortMode);
	    app.display.setCurrent(settingsForm);
	}

	/**
	 * Writes back only the settings that changed. Changing chat also switches the chat screen, and
	 * turning it off clears chatPending.
	 */
	private final void applySettings() {
	    Config.soundOn = settingsChoice.isSelected(0);
	    boolean chatOn = !settingsChoice.isSelected(1);
	    if(GameUtil.config.chatEnabled != chatOn) {
	        GameUtil.config.chatEnabled = chatOn;
	        chatScreen.setEnabled(chatOn);
	        if(!chatOn)
	            chatPending = false;
	    }
	    int sortMode;
	    // A sort change stores the choice in the config, re-sorts the hand and lays it out again.
	    if((sortMode = settingsChoice.isSelected(2) ? 1 : 0) != gameState.sortMode) {
	        gameState.sortMode = sortMode;
	        GameUtil.config.sortByRank = settingsChoice.isSelected(2);
	        gameState.updateHand();
	        layoutHand();
	        repaintRegion(4);
	    }
	    // The spectator option is read only when the fourth entry is present, and a change is
	    // passed to sendWatchOption as 1 or 0.
	    if(!gameState.watching && settingsChoice.size() > 3) {
	        boolean allowSpectator = settingsChoice.isSelected(3);
	        if(GameUtil.config.allowWatch != allowSpectator) {
	            GameUtil.config.allowWatch = allowSpectator;
	            if(!gameState.watching)
	                gameState.sendWatchOption(allowSpectator ? 1 : 0);
	        }
	    }
	}
	
	public final void onChatState(int state) {
		switch(state) {
	     // Only a new message that arrives while the chat screen is not open makes the icon blink.
	     // chatOpen is set when the chat screen is opened from here.
	     case 1:
	         if(!chatOpen) {
	             chatPending = true;
	             repaintRegion(40);
	         }
	         break;
	     // Falls into default on purpose; it only clears chatOpen.
	     case 2:
	    	 chatOpen = false;
	     default:
	   		 break;
			
		}		
	}
	
	/**
	 * Delegates packet parsing to the room controller.
	 */
	public final RoomPacket parseMessage(byte[] buf) {
		return session.parse(buf);
	}
	
	/**
	 * Shows or hides all five bar buttons together and repaints the whole canvas directly,
	 * bypassing the ready check in repaintRegion.
	 */
	private final void setMainVisible(boolean flag) {
		for(int i = 0; i < mainButtons.length; i++)
		    mainButtons[i].visible = flag;

		repaint();
	}
}
