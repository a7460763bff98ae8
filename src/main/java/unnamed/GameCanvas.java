/*
 * Runs the table screen of a three-player Dou Dizhu game on a fixed 128 by 128 canvas. It builds
 * the card sprites, seat areas and buttons from one packed resource image, draws the seats, cards,
 * bid and play buttons, countdown and score panel, and turns key presses, widget callbacks and
 * dialog results into calls on a GameState it creates and shares with the host. enterRoom resets
 * the layout and starts the match, and GameState then drives the screen back through handleState,
 * layoutSeats and layoutCards. While settingsOpen is set, a settings page replaces the table
 * drawing and keyPressed handles only that page. A one-second countdown is kept by onTick under
 * timerLock, and it calls GameState.onTimeout when the count reaches zero.
 */
package unnamed;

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

import room.GLWorld;

/**
 * 斗地主游戏主画布：负责绘制游戏、显示对话框、响应事件等操作。
 */
public final class GameCanvas extends Canvas implements ActionHandler, RepaintHandler, CommandListener, TimerListener {

    //静态成员
    private static boolean initialized = false;

    //主要成员
    public GameHost host;
    /**
     * The MIDlet passed to the constructor, cast to GLWorld; its display is used to bring this
     * canvas back after dialogs and the quit form.
     */
    public GLWorld world;
    /**
     * Holds the local hand; its 20 sprites become playerCards and GameState.handSprites, and it
     * reports focus leaving the hand to handleAction as actions 1050 and 1051.
     */
    public CardList cardList;
    public SceneView scene;
    /**
     * The three cards centered along the top edge, shared with GameState as bottomSprites; they
     * are created disabled, so they are drawn but take no input here.
     */
    public CardSprite[] handCards;
    public boolean showBanner;
    public javax.microedition.lcdui.Image banner;
    /**
     * Created lazily, either by initChat when chat is enabled or the first time the chat menu item
     * is used with chat on and joined.
     */
    public ChatRoom chatRoom;
    /**
     * Set when the chat room is opened and cleared by chat event 2; while it is set, a new-message
     * event does not start the flashing indicator.
     */
    public boolean chatPending;
    public CardTable cardTable;
    /**
     * Index 0 closes the menu, 1 opens chat, 2 opens settings, 3 calls host.showLobby, 4 shows
     * help and 5 quits; 6 is the corner button that opens the menu and 7 toggles the score panel.
     */
    public ButtonSprite[] menuButtons;
    /**
     * Index 0 is the centered start button, 1 to 3 bid that many points, 4 bids zero, 5 passes, 6
     * plays the selected cards and 7 asks GameState for a suggestion; all eight share one row
     * above the hand.
     */
    public ButtonSprite[] bidButtons;

    //私有成员
    private GameState gameState;
    /**
     * The same array as cardList.sprites; code that loops over it assumes at least 20 entries,
     * because initLayout's reset pass indexes it up to 19.
     */
    private CardSprite[] playerCards;
    /**
     * Avatar images sliced from the seat sheet: indices 0 and 1 are chosen by avatar % 2, and
     * index 2 is drawn over the dealer's seat.
     */
    private Image[] cardFaces;
    /**
     * Top-left corners of the three avatars: index 0 at the right edge, 1 centered at the bottom
     * and 2 at the left edge; seat indices match gameState.players.
     */
    public Rect[] seatRects;
    /**
     * Cards each seat has on the table, 20 slots per seat; the visible ones must form a prefix,
     * because layoutCards, paint and drawSeatInfo all stop at the first hidden slot.
     */
    private CardSprite[][] tableCards;
    private Image[][] actionIcons;
    private Image[][] buttonIcons;
    /**
     * Two 8 by 8 status marks: index 0 is drawn in phase 1 for players whose state is 2, index 1
     * in any phase for players whose state is 4.
     */
    private Image[] markIcons;
    /**
     * While flashing is set, advanceTimer adds one to flashTick each second and paint draws
     * flashImage only on even ticks, so the chat indicator blinks in one-second steps.
     */
    private boolean flashing;
    private Image flashImage;
    private int flashTick;
    private Image[] cornerIcons;

    private Image backdrop;
    /**
     * Countdown for the shortcut-key prompt, where -1 means hidden; while it is above -1,
     * keyPressed and keyReleased swallow every key except the one that closes it.
     */
    public byte promptTimer;
    public byte promptDefault = 11;
    /**
     * Images unpacked from /gameres.png; after slicing, loadImages nulls indices 1 to 9, so from
     * here only index 0, index 10 and any later entries stay referenced.
     */
    public static Image[] gameImages;
    /**
     * Flipped on each blinkTick call with action type 1.
     */
    private boolean spinner;

    /* 设置界面相关成员 */
    //选项Y坐标，各选项值，默认值，行高，当前选择项，项数，界面打开标志
    public int[] itemY;
    /**
     * Vertical offsets of the settings rows, spaced by Theme.rowHeight; a row pushed to a later
     * page keeps its page number in the thousands digit, so 2030 means page 2 at offset 30.
     */
    public int[] itemValues;
    public int defaultValue;
    public int rowHeight;
    /**
     * Index of the highlighted settings row, from 0 to itemCount - 1; the arrow keys wrap it
     * around at both ends.
     */
    public int selected;
    public int itemCount;
    public boolean settingsOpen;
    //选项开关
    public boolean soundOn;
    public boolean chatDisabled;
    /**
     * Saved to ResourceUtil.settings.autoRaise and shown under the auto raise-hand label.
     */
    public boolean optionThree;
    public boolean watchAllowed;
    public boolean sortBySuit;

    //设置界面的页数与当前页；用于多页显示
    private byte scaleStep;
    private byte valueScale;
    //手牌底部偏移
    public int bottomOffset = 0;

    //查看积分按钮图标
    private static Image[][] endIcons;
    private int endIconWidth;
    private int endIconHeight;

    /**
     * Label for the hint bubble; updateHint sets it only while the score button has focus, and
     * drawScore empties it.
     */
    private String hintText;
    /**
     * Seconds the score panel stays on screen: menuButtons[7] sets it to 2, onTick lowers it once
     * per counted second, and paint draws the panel only while it is above 0.
     */
    public int hintTimer = -1;
    /**
     * Seconds the hint bubble stays up: updateHint sets it to 2 or -1, and paint draws the bubble
     * only while it is above 0.
     */
    public int hintCountdown = -1;

    /**
     * rowGap is extra spacing between the result lines and scoreY is the y of the first one; both
     * are computed by loadImages from the screen height left over.
     */
    public int rowGap;
    public int scoreY;
    //避免重复处理同一事件
    public boolean busy = false;

    //倒计时相关成员
    public Rect[] timerRects;
    /**
     * Seat whose timerRects entry shows the countdown; values outside 0 to 2 hide it in drawTimer
     * and repaintRegion(30).
     */
    private int timerSlot;
    private boolean timerPaused;
    /**
     * Seconds left in the current countdown; it restarts from 60, and drawTimer hides it while it
     * equals 60.
     */
    private int timerCountdown;
    public boolean timerVisible;
    /**
     * Monitor taken by onTick, setTimerSlot, resetTimer and pauseTimer around the countdown
     * fields.
     */
    private Object timerLock;

    /**
     * Time of the previous onTick call; 0 means the next tick only records its time, so the first
     * span after a reset starts at zero.
     */
    private long lastTickTime = 0L;
    /**
     * Milliseconds below a full second, carried over to the next tick so that partial seconds are
     * not lost.
     */
    private long tickRemainder = 0L;

    //退出表单
    private Form exitForm;
    /**
     * Both commands are created in initLayout with type Command.OK, so commandAction tells them
     * apart by identity, not by type.
     */
    private Command okCommand = null;
    private Command cancelCommand = null;
    private ChoiceGroup exitChoice = null;

    //静态成员
    private static int cardGap;
    public static int seatWidth;
    private static int seatHeight;
    private static int buttonWidth;
    public static int buttonHeight;
    private static int actionWidth;
    private static int actionHeight;
    private static int cornerHeight;
    private static int cornerWidth;
    /**
     * Size of one card cell, taken from the card sheet gameImages[0], which is cut into 14 columns
     * and 4 rows.
     */
    public static int cardHeight;
    public static int cardWidth;

    /**
     * 构造函数
     *
     * @param midlet 应用程序
     * @param host   房间拥有者
     */
    public GameCanvas(MIDlet midlet, GameHost host) {
        // The MIDlet must be a GLWorld or the cast throws a ClassCastException. The GameState made
        // here is kept for the canvas's lifetime, and enterRoom later hands that same object to
        // the host.
        super();

        this.world = (GLWorld) midlet;
        this.host = host;
        getKeyCode(UP);
        getKeyCode(DOWN);
        // The lock has to exist before any timer method runs, because each of them synchronizes on
        // it.
        timerLock = new Object();

        //新建一个游戏状态对象
        gameState = new GameState(this);
        Theme.init(this, true);
        //手牌底部偏移
        bottomOffset = 0;
    }

    /**
     * 选择房间，开始游戏
     *
     * @param roomInfo 要加入的房间信息
     */
    public final boolean enterRoom(RoomInfo roomInfo) {
        // Cleared first so that the next paint shows the table again instead of the previous
        // round's result.
        gameState.resultShown = false;
        // Seat lookup, layout reset and match start all run while holding the gameState monitor.
        synchronized (gameState) {
            //取得座位
            int myPos = gameState.enter(roomInfo);
            // Only seats 1 to 3 are accepted; any other value returns false before any layout work
            // is done.
            if (myPos <= 0 || myPos > 3) {
                return false;
            }
            //初始化图形用户界面
            if (!initLayout()) {
                return false;
            }
            //隐藏主菜单
            if (menuButtons != null) {
                // The menu is closed only when it was built before, which on the very first entry
                // happens inside initLayout.
                setMenuActive(false);
            }
            //复位用户界面
            resetLayout();
            layoutSeats();
            flashing = false;
            gameState.startMatch();
        }
        host.gameState = gameState;
        //初始化聊天室
        initChat(roomInfo);
        //快捷键提示
        promptTimer = !host.autoMode && !host.tipsShown ? promptDefault : (byte) -1;
        //退出游戏设置界面
        settingsOpen = false;
        //屏幕提示信息初始化
        hintTimer = -1;
        hintCountdown = -1;
        //调整显示位置
        timerRects[1].moveTo((128 - seatWidth) / 2 - 20, seatRects[1].y);
        // Uses the same button-row formula as initLayout, so the start button follows any change
        // to bottomOffset made between entries.
        bidButtons[0].setPosition((128 - buttonWidth) / 2, 128 - seatHeight - 3 - 2 * cardHeight - 3 - buttonHeight - bottomOffset);
        //清空各座位的本轮与累计分数
        for (int i = 0; i < 3; i++) {
            gameState.roundScores[i] = 0;
            gameState.totalScores[i] = 0;
        }
        return true;
    }

    /**
     * 创建聊天室
     *
     * @param roomInfo 房间信息
     */
    private final void initChat(RoomInfo roomInfo) {
        // A chat room is made only when chat is enabled in settings and none exists yet; otherwise
        // the chat menu item creates one later.
        if (ResourceUtil.settings.chatEnabled && chatRoom == null) {
            chatRoom = new ChatRoom(this, ResourceUtil.session.connection, host);
        }
    }

    /**
     * 构建游戏界面
     */
    private final boolean initLayout() {
        // Clearing busy here lets keyReleased work again after a start press in a previous room.
        busy = false;
        /* 界面首次初始化 */
        if (!initialized) {
            // If the images fail to load, initialized stays false, so the next enterRoom attempts
            // the whole build again.
            if (!loadImages()) {
                return false;
            }
            // A single Rect is filled in turn for each widget's bounds in the code below.
            Rect frontRect = new Rect(0, 0);
            scene = new SceneView(this);
            int cardX = 0;
            // Start y for the hand grid, counted up from the bottom of the screen past the seat
            // and two stacks of card rows.
            int cardY = 128 - seatHeight - 2 * cardHeight * 2 - 3;
            frontRect.set(0, 0, 128, 128);
            cardList = new CardList(frontRect, 20);
            cardList.setHandler(this);
            cardList.framed = false;

            // 初始化玩家手牌
            gameState.handSprites = playerCards = cardList.sprites;
            // Cards overlap by one pixel and wrap at the screen edge: with cardWidth 10 the x
            // values run 0, 9, ... 117, so 14 cards fit before 126 + 10 exceeds 128 and the next
            // card starts a new row.
            for (int i = 0; i < playerCards.length; i++) {
                if (cardX + cardWidth > 128) {
                    cardX = 0;
                    cardY += cardHeight;
                }
                frontRect.set(cardX, cardY, cardWidth, cardHeight);
                playerCards[i].init(54, frontRect, true);
                playerCards[i].setHandler(this);
                cardX += cardWidth - 1;
                // All 20 slots exist, but only the first 17 start out visible; layoutSeats stops
                // at the first hidden one.
                if (i >= 17) {
                    ((Widget) playerCards[i]).visible = false;
                }
            }
            scene.add(cardList);

            // 初始化底牌
            gameState.bottomSprites = handCards = new CardSprite[3];
            // The three top cards are centered as one block of width (cardWidth + cardGap) * 3.
            int cardLeft = (128 - (cardWidth + cardGap) * 3) / 2;
            int cardTop = cardGap;
            for (int i = 0; i < 3; i++) {
                handCards[i] = new CardSprite(this);
                frontRect.set(cardLeft, cardTop, cardWidth, cardHeight);
                handCards[i].init(54, frontRect, true);
                ((Widget) handCards[i]).enabled = false;
                cardLeft += cardWidth + cardGap;
            }

            //初始化桌面牌
            gameState.tableSprites = tableCards = new CardSprite[3][20];
            // Every table card starts at the same rectangle; layoutCards then places only the
            // visible prefix of each seat.
            frontRect.set(seatWidth, cardHeight + cardGap * 2, cardWidth, cardHeight);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 20; j++) {
                    tableCards[i][j] = new CardSprite(this);
                    tableCards[i][j].init(54, frontRect, false);
                    ((Widget) tableCards[i][j]).enabled = false;
                }
                //布局3家的桌面牌
                layoutCards(i);
            }

            //3个座位的区域
            seatRects = new Rect[3];
            seatRects[0] = new Rect(128 - seatWidth, cardHeight + cardGap * 2);
            seatRects[1] = new Rect((128 - seatWidth) / 2, 128 - seatHeight - bottomOffset);
            seatRects[2] = new Rect(0, cardHeight + cardGap * 2);
            //桌面区域
            frontRect.set(0, (cardHeight + cardGap) * 3 + cardGap, 128, 128 - (cardHeight + cardGap) * 3 - cardGap);
            cardTable = new CardTable(frontRect);
            cardTable.framed = false;
            cardTable.setHandler(this);

            //初始化8个游戏操作按钮
            bidButtons = new ButtonSprite[8];
            for (int i = 0; i < bidButtons.length; i++) {
                bidButtons[i] = new ButtonSprite();
                bidButtons[i].setImages(buttonIcons[i][0], buttonIcons[i][1], null, buttonIcons[i][2]);
                ((Widget) bidButtons[i]).visible = false;
                cardTable.add(bidButtons[i]);
            }

            // The button row sits above the bottom seat and two card rows, with 3-pixel margins
            // around the card rows.
            int buttonTop = 128 - seatHeight - 3 - 2 * cardHeight - 3 - buttonHeight - bottomOffset;
            //第一个按钮放在屏幕中间
            frontRect.set((128 - buttonWidth) / 2, buttonTop, buttonWidth, buttonHeight);
            bidButtons[0].setBounds(frontRect);
            //叫分按钮
            int buttonLeft = (128 - buttonWidth * 4) / 2;
            for (int i = 1; i <= 4; i++) {
                frontRect.set(buttonLeft, buttonTop, buttonWidth, buttonHeight);
                bidButtons[i].setBounds(frontRect);
                buttonLeft += buttonWidth;
            }
            //出牌阶段的按钮
            buttonLeft = (128 - buttonWidth * 3) / 2;
            for (int i = 5; i <= 7; i++) {
                frontRect.set(buttonLeft, buttonTop, buttonWidth, buttonHeight);
                bidButtons[i].setBounds(frontRect);

                buttonLeft += buttonWidth;
            }
            //菜单按钮
            menuButtons = new ButtonSprite[8];
            // The six menu items are 21 pixels wide each, filling 126 pixels along the bottom
            // edge.
            for (int i = 0; i < 6; i++) {
                frontRect.x = i * 21;
                frontRect.y = 128 - actionHeight;
                frontRect.width = 21;
                frontRect.height = actionHeight;
                menuButtons[i] = new ButtonSprite(frontRect);
                menuButtons[i].setImages(actionIcons[i][0], actionIcons[i][1], null, null);
                ((Widget) menuButtons[i]).visible = false;
                cardTable.add(menuButtons[i]);
            }
            //切换菜单的按钮
            frontRect.set(2, 128 - cornerHeight + 2, cornerWidth, cornerHeight);
            menuButtons[6] = new ButtonSprite(frontRect);
            menuButtons[6].setImages(cornerIcons[1], cornerIcons[0], cornerIcons[1], null);
            ((Widget) menuButtons[6]).visible = true;
            ((Widget) menuButtons[6]).enabled = true;
            cardTable.add(menuButtons[6]);
            //查看积分按钮
            frontRect.set(128 - endIconWidth, 128 - endIconHeight, endIconWidth, endIconHeight);
            menuButtons[7] = new ButtonSprite(frontRect);
            menuButtons[7].setImages(endIcons[1][0], endIcons[0][0], null, null);
            ((Widget) menuButtons[7]).visible = true;
            ((Widget) menuButtons[7]).enabled = true;
            cardTable.add(menuButtons[7]);
            cardTable.setHandler(this);
            scene.add(cardTable);

            // 倒计时显示区域
            timerRects = new Rect[3];
            timerRects[0] = new Rect(128 - seatWidth - 20, cardHeight + cardGap + 2, 20, 20);
            timerRects[1] = new Rect((128 - seatWidth) / 2 - 20, seatRects[1].y, 20, 20);
            timerRects[2] = new Rect(seatWidth + 2, cardHeight + cardGap + 2, 20, 20);

            //退出表单的确定和取消命令
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.OK, 2);
            // initialized is set before layoutSeats so that the build is complete when the hand is
            // laid out.
            initialized = true;
            layoutSeats();
            return true;
        }

        // 重置桌面牌和手牌
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 20; j++) {
                ((Widget) tableCards[i][j]).visible = false;
                if (i == 0) {
                    playerCards[j].setCard(54);
                    playerCards[j].setSelected(false);
                    ((Widget) playerCards[j]).visible = j < 17;
                }
            }
        }

        return true;
    }

    /**
     * 重置游戏界面
     */
    public final void resetLayout() {
        //隐藏消息条
        showBanner = false;
        //隐藏操作按钮
        setPassEnabled(false);
        setPlayEnabled(false);
        setActionEnabled(false);
        //旁观时手牌不可操作
        ((Widget) cardList).interactive = !gameState.watching;
        for (int i = 0; i < playerCards.length; i++) {
            ((Widget) playerCards[i]).enabled = !gameState.watching;
        }
        if (gameState.watching) {
            // Focus is reset only for watchers, so a player's existing focus is kept.
            cardTable.resetFocus();
        }
        cardTable.locked = gameState.watching;

        ((Widget) cardList).visible = !gameState.autoPlaying;
    }

    /**
     * 加载游戏资源
     *
     * @return 若加载成功，返回true，否则返回false
     */
    private final boolean loadImages() {
        boolean ok;
        try {
            // Index use below: 0 card sheet, 2 backdrop, 3 buttons, 4 menu icons, 5 avatars, 6
            // corner button, 7 marks, 1 chat flash, 8 banner, 10 score button.
            gameImages = ResourceUtil.loadImages(getClass().getResourceAsStream("/gameres.png"));
            //背景图
            backdrop = gameImages[2];
            // 牌面：14列4行
            cardHeight = gameImages[0].getHeight() / 4;
            cardWidth = gameImages[0].getWidth() / 14;

            // 座位头像
            seatWidth = gameImages[5].getWidth() / 4;
            seatHeight = gameImages[5].getHeight();
            cardFaces = ResourceUtil.sliceRow(gameImages[5], seatWidth, seatHeight, 3, 0);

            // 加载菜单图标
            actionWidth = gameImages[4].getWidth() / 6;
            actionHeight = gameImages[4].getHeight() / 2;
            actionIcons = ResourceUtil.sliceGrid(gameImages[4], actionWidth, actionHeight, 6, 2);

            // 加载按钮外观
            buttonWidth = gameImages[3].getWidth() / 8;
            buttonHeight = gameImages[3].getHeight() / 3;
            buttonIcons = ResourceUtil.sliceGrid(gameImages[3], buttonWidth, buttonHeight, 8, 3);

            // 加载状态标记
            markIcons = ResourceUtil.sliceRow(gameImages[7], 8, 8, 2, 0);
            flashImage = gameImages[1];
            banner = gameImages[8];

            // 加载角落菜单按钮
            cornerHeight = gameImages[6].getHeight();
            cornerWidth = gameImages[6].getWidth() / 2;
            cornerIcons = ResourceUtil.sliceRow(gameImages[6], cornerWidth, cornerHeight, 2, 0);
            //查看积分图标
            Image source = gameImages[10];
            endIconWidth = source.getWidth() / 2;
            endIconHeight = source.getHeight();
            endIcons = ResourceUtil.sliceGrid(source, endIconWidth, endIconHeight, 2, 1);
            //释放图片内存
            for (int i = 1; i < 10; i++) {
                gameImages[i] = null;
            }
            ok = true;
            // Height needed for the result screen. For example, with buttonHeight 12, fontHeight
            // 10, cardHeight 16 and cornerHeight 8 it is 12 + 26 * 3 + 8 = 98, which fits, so
            // scoreY is 6 and rowGap is (128 - 98 - 6) >> 2 = 6.
            int minimumHeight = buttonHeight + (Theme.fontHeight + cardHeight) * 3 + cornerHeight;
            if (128 < minimumHeight) {
                rowGap = scoreY = 1;
            } else {
                scoreY = 6;
                rowGap = (128 - minimumHeight - scoreY) >> 2;
                // The gap is capped at half a card height when the leftover space is large.
                if (rowGap >= cardHeight) {
                    rowGap = cardHeight >> 1;
                }
            }
        } catch (Exception e) {
            ok = false;
        }

        // Runs on both the success and the failure path, after the unused source images were
        // released.
        System.gc();
        return ok;
    }

    /**
     * 绘制画布：设置界面、游戏界面或本局结果。
     *
     * @param g 绘图环境
     */
    public final void paint(Graphics g) {

        //显示游戏设置
        if (settingsOpen) {
            ResourceUtil.drawPanelBackground(g);
            g.setColor(0x0);
            ResourceUtil.drawTitle(g, "游戏设置");

            // Worked example with rowHeight 20 and five rows: offsets 30, 50, 70, 90, 110; the row
            // at 90 passes the limit 88, so it becomes 2030 and the next one 2050. Page 1 shows
            // rows 0 to 2 and page 2 shows rows 3 and 4, each drawn at its offset minus 2000.
            if (scaleStep > 1) {
                //当前页（第一页的项按0计）
                byte thisSize = valueScale;
                // Rows on the first page carry no thousands digit, so page 1 is compared as 0.
                if (thisSize == 1) {
                    thisSize = 0;
                }
                if ((itemValues[0] / 1000) == thisSize) {
                    ResourceUtil.drawOption(g, "声音提示开", soundOn, itemY[0], itemValues[0] - (itemValues[0] > 1000 ? valueScale * 1000 : 0), 1);
                }
                if ((itemValues[1] / 1000) == thisSize) {
                    ResourceUtil.drawOption(g, "禁用聊天室", chatDisabled, itemY[1], itemValues[1] - (itemValues[1] > 1000 ? valueScale * 1000 : 0), 1);
                }
                if ((itemValues[2] / 1000) == thisSize) {
                    ResourceUtil.drawOption(g, "按牌大小排序", sortBySuit, itemY[2], itemValues[2] - (itemValues[2] > 1000 ? valueScale * 1000 : 0), 1);
                }
                if ((itemValues[3] / 1000) == thisSize) {
                    ResourceUtil.drawOption(g, "匹配后自动举手", optionThree, itemY[3], itemValues[3] - (itemValues[3] > 1000 ? valueScale * 1000 : 0), 1);
                }
                // The watching option exists only for players, matching showSettings giving them
                // five rows.
                if (!gameState.watching && itemCount >= 4 && (itemValues[4] / 1000) == thisSize) {
                    ResourceUtil.drawOption(g, "允许旁观", watchAllowed, itemY[4], itemValues[4] - (itemValues[4] > 1000 ? valueScale * 1000 : 0), 1);
                }
            } else {
                ResourceUtil.drawOption(g, "声音提示开", soundOn, itemY[0], itemValues[0], 1);
                ResourceUtil.drawOption(g, "禁用聊天室", chatDisabled, itemY[1], itemValues[1], 1);
                ResourceUtil.drawOption(g, "按牌大小排序", sortBySuit, itemY[2], itemValues[2], 1);
                ResourceUtil.drawOption(g, "匹配后自动举手", optionThree, itemY[3], itemValues[3], 1);
                if (!gameState.watching && itemCount >= 4) {
                    ResourceUtil.drawOption(g, "允许旁观", watchAllowed, itemY[4], itemValues[4], 1);
                }
            }

            // The highlight uses the selected row's offset with its page part removed, the same
            // way each option is drawn.
            ResourceUtil.drawHighlight(g, itemY[selected] - 2, itemValues[selected] - (itemValues[selected] > 1000 ? valueScale * 1000 : 0) - 2, 126, Theme.rowHeight - 1);
            ResourceUtil.drawSoftKey(g, "确定", 2, 128 - rowHeight, 42, rowHeight - 1);
            ResourceUtil.drawSoftKey(g, "返回", 84, 128 - rowHeight, 42, rowHeight - 1);
            ResourceUtil.drawPageMarks(g, scaleStep, valueScale);
            return;
        }

        // Table view: the backdrop is centered over a green fill that covers the whole screen.
        g.setFont(Theme.font);
        //背景
        g.setColor(0x66C473);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(backdrop, (128 - backdrop.getWidth()) / 2, (128 - backdrop.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        if (!gameState.resultShown) {
            // 画玩家头像
            for (int i = 0; i < 3; i++) {
                // Two avatar images alternate by avatar % 2; the dealer's seat gets cardFaces[2]
                // drawn over it further down.
                g.drawImage(cardFaces[gameState.players[i].avatar % 2], seatRects[i].x, seatRects[i].y, Graphics.LEFT | Graphics.TOP);
            }

            // 玩家名字
            g.setColor(0x00,0x00,0xff);
            // Names go right-aligned under the right avatar, beside the bottom avatar and
            // left-aligned under the left avatar; the info lines follow the same pattern one font
            // row lower or 40 pixels further right.
            g.drawString(gameState.players[0].name, seatRects[0].x + seatWidth, seatRects[0].y + seatHeight, Graphics.RIGHT | Graphics.TOP);
            g.drawString(gameState.players[1].name, seatRects[1].x + seatWidth + 5, seatRects[1].y, Graphics.LEFT | Graphics.TOP);
            g.drawString(gameState.players[2].name, seatRects[2].x , seatRects[2].y + seatHeight, Graphics.LEFT | Graphics.TOP);

            //玩家附加信息
            g.setColor(0x00,0x00,0x00);
            g.drawString(gameState.players[0].info, seatRects[0].x + seatWidth, seatRects[0].y + seatHeight + Theme.fontHeight, Graphics.RIGHT | Graphics.TOP);
            g.drawString(gameState.players[1].info, seatRects[1].x + seatWidth + 40, seatRects[1].y, Graphics.LEFT | Graphics.TOP);
            g.drawString(gameState.players[2].info, seatRects[2].x , seatRects[2].y + seatHeight + Theme.fontHeight, Graphics.LEFT | Graphics.TOP);

            //出牌阶段显示状态文字
            if (gameState.phase == 7) {
                // The status text is right-aligned to the left of the three top cards.
                g.drawString(gameState.statusText, (128-(cardWidth + cardGap) * 3)/2-4, 4, Graphics.RIGHT | Graphics.TOP);
            }
            //地主标记
            if (gameState.dealerSeat != -1) {
                g.drawImage(cardFaces[2], seatRects[gameState.dealerSeat].x, seatRects[gameState.dealerSeat].y, Graphics.LEFT | Graphics.TOP);
            }

            switch (gameState.phase) {
                case 1:
                    for (int i = 0; i < 3; i++) {
                        if (2 == gameState.players[i].state) {
                            g.drawImage(markIcons[0], seatRects[i].x + seatWidth - markIcons[0].getWidth(), seatRects[i].y + seatHeight - markIcons[0].getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                case 5:
                    {
                        // 提示上一家叫的分数（或不叫）
                        if (-1 == gameState.lastBid) {
                            break;
                        }
                        g.setColor(0xff,0x00,0x00);
                        int callScoreSeat;
                        if (gameState.turnSeat > 0) {
                            callScoreSeat = gameState.turnSeat - 1;
                        } else {
                            callScoreSeat = 2;
                        }
                        String callScoreString;
                        if (gameState.lastBid > 0 && gameState.lastBid <= 3) {
                            callScoreString = Integer.toString(gameState.lastBid) + "分";
                        } else {
                            callScoreString = "不叫";
                        }
                        switch (callScoreSeat) {
                            case 0:
                                g.drawString(callScoreString, seatRects[0].x - 5, seatRects[0].y, Graphics.RIGHT | Graphics.TOP);
                                break;
                            case 1:
                                // The local seat's bid text sits at x 54, one font row above the
                                // hand area.
                                g.drawString(callScoreString, 54, 128 - seatHeight - 3 - 2 * cardHeight - 3 - Theme.fontHeight, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 2:
                                g.drawString(callScoreString, seatRects[2].x + seatWidth + 5, seatRects[2].y, Graphics.LEFT | Graphics.TOP);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // The state-4 mark is drawn in every phase, unlike the state-2 mark that appears only
            // in phase 1.
            for (int i = 0; i < 3; i++) {
                if (4 == gameState.players[i].state) {
                    g.drawImage(markIcons[1], seatRects[i].x + seatWidth - markIcons[1].getWidth(), seatRects[i].y + seatHeight - markIcons[1].getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
            // 新聊天消息闪烁
            if (flashing && flashTick % 2 == 0) {
                g.drawImage(flashImage, 126, 4, Graphics.RIGHT | Graphics.TOP);
            }
            // 底牌
            for (int i = 0; i < handCards.length; i++) {
                handCards[i].draw(g);
            }
            // The countdown is left out during auto play, both here and on the result screen.
            if (!gameState.autoPlaying) {
                drawTimer(g);
            }
            // 桌面牌
            for (int i = 0; i < 3; i++) {
                // Each seat's loop stops at the first hidden card, which relies on visible table
                // cards forming a prefix.
                for (int j = 0; j < 20 && ((Widget) tableCards[i][j]).visible; j++) {
                    tableCards[i][j].draw(g);
                }
            }

            // The scene draws the hand list and the card table with all its buttons over the cards
            // drawn above.
            if (scene != null) {
                scene.draw(g);
            }

            // 消息条
            if (showBanner && banner != null) {
                // The anchor is VCENTER, so the computed y is the banner's vertical middle, placed
                // above the hand area.
                g.drawImage(banner, (128 - banner.getWidth()) / 2,
                        128 - seatHeight - 3 - 2 * cardHeight - 3 - banner.getHeight() - bottomOffset, Graphics.LEFT | Graphics.VCENTER);
            }

            // 快捷键提示
            if (promptTimer > -1) {
                // The prompt stays until onTick counts promptTimer down or the confirm key closes
                // it.
                ResourceUtil.drawPrompt(g, "快捷键:[数字键1]不跟,[2]出牌,[3]提示可出的牌", 104);
            }
            if (hintCountdown > 0) {
                drawHint(g);
            }
        } else {
            // 本局结束，显示各家分数
            drawSeatInfo(g);
        }

        // 积分面板
        if (hintTimer > 0) {
            drawScore(g);
        }
    }

    /**
     * 改变一个设置项
     */
    public final void toggleSetting() {
        // Changes only the in-memory copy; nothing is saved until the save key in keyPressed.
        if (!settingsOpen) {
            return;
        }
        switch (selected) {
            case 0:
                soundOn = !soundOn;
                repaint();
                return;
            case 1:
                chatDisabled = !chatDisabled;
                repaint();
                return;
            case 2:
                sortBySuit = !sortBySuit;
                repaint();
                return;
            case 3:
                optionThree = !optionThree;
                repaint();
                return;
            // Row 4 exists only when itemCount is 5, which showSettings uses only for
            // non-watchers.
            case 4:
                watchAllowed = !watchAllowed;
                repaint();
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int system) {
        // Raw key codes are mapped first, so the numbers compared below are ResourceUtil.mapKey
        // results, not device codes.
        int key = ResourceUtil.mapKey(system);
        // While settings are open, every key is handled here and none reaches the scene.
        if (settingsOpen) {
            if (key == -5 || key == '5') {
                toggleSetting();
                return;
            }
            if (key == Widget.KEY_RIGHT || key == '6' || key == Widget.KEY_DOWN || key == '8') {
                // Selection wraps: from the last row it goes to 0 and from 0 to itemCount - 1.
                if (selected >= itemCount - 1) {
                    selected = 0;
                } else {
                    selected++;
                }
                if (scaleStep > 1) {
                    // The page follows the newly selected row: an offset of 2030 gives page 2, and
                    // a first-page row gives 0, which is bumped to 1.
                    valueScale = (byte) (itemValues[selected] / 1000);
                    if (valueScale == 0) {
                        valueScale++;
                    }
                }
                repaint();
                return;
            }
            if (key == Widget.KEY_LEFT || key == '4' || key == Widget.KEY_UP || key == '2') {
                if (selected <= 0) {
                    selected = itemCount - 1;
                } else {
                    selected--;
                }
                if (scaleStep > 1) {
                    valueScale = (byte) (itemValues[selected] / 1000);
                    if (valueScale == 0) {
                        valueScale++;
                    }
                }
                repaint();
                return;
            }
            // Saving pushes each copied option back into the static settings, and only the changed
            // ones trigger side effects.
            if (key == -6 || key == '1') {
                // 保存设置
                Settings.soundOn = soundOn;
                boolean allowChat = !chatDisabled;
                // Chat is switched on the host only when the value really changed; turning it off
                // also stops the new-message flash.
                if (ResourceUtil.settings.chatEnabled != allowChat) {
                    ResourceUtil.settings.chatEnabled = allowChat;
                    if (!allowChat) {
                        flashing = false;
                    }
                    host.setChatEnabled(allowChat);
                }
                ResourceUtil.settings.autoRaise = optionThree;
                int newSort = sortBySuit ? 1 : 0;
                ResourceUtil.settings.prefs[0] = sortBySuit ? (byte) 1 : 0;
                // A changed sort order re-sorts the hand, refreshes the list and lays the cards
                // out again at once.
                if (newSort != gameState.sortMode) {
                    //切换排列方式
                    gameState.sortMode = newSort;
                    gameState.sortHand();
                    cardList.refresh();
                    layoutSeats();
                    repaintRegion(4);
                }
                //非旁观时
                if (!gameState.watching) {
                    boolean allowCompare = watchAllowed;
                    if (ResourceUtil.settings.allowWatch != allowCompare) {
                        ResourceUtil.settings.allowWatch = allowCompare;

                        if (!gameState.watching) {
                            gameState.setWatchAllowed(allowCompare ? 1 : 0);
                        }
                    }
                }
                settingsOpen = false;
                repaint();
                return;
            }
            // Cancel leaves the saved settings unchanged; the next showSettings reloads the copies
            // from them.
            if (key == -7 || key == '3') {
                settingsOpen = false;
                repaint();
            }
            return;
        }

        // 快捷键提示显示时，按确定键关闭提示
        if (promptTimer > -1) {
            if (key == -5 || key == '5') {
                promptTimer = -1;
                repaintRegion(-1);
            }
            return;
        }

        // The scene moves focus first, then updateHint shows or hides the bubble for the newly
        // focused widget.
        this.scene.handleKey(key);
        updateHint();
        //左软键
        if (key == -6) {
            // The left soft key closes the menu when it is open and opens it through the corner
            // button otherwise.
            if (((Widget) menuButtons[0]).visible) {
                handleAction(menuButtons[0], 1001);
            } else {
                handleAction(menuButtons[6], 1001);
            }
        }
        //右软键
        if (key == -7 && ((Widget) menuButtons[7]).visible) {
            handleAction(menuButtons[7], 1001);
        }
    }

    public final void keyReleased(int system) {
        int key = ResourceUtil.mapKey(system);
        // Settings and the prompt are handled on key press, so releases do nothing for them here.
        if (settingsOpen) {
            return;
        }
        if (promptTimer > -1) {
            if (key == -5 || key == '5') {
                promptTimer = -1;
                repaintRegion(-1);
            }
            return;
        }
        // From the start press until the bidding begins, busy makes key releases do nothing.
        if (busy) {
            return;
        }
        // These shortcuts work for watchers too: # flips the sort order, * flips sound, 4 opens
        // chat and 9 opens help.
        switch (key) {
            case Canvas.KEY_POUND:
                clearKeys();
                gameState.sortMode = 0 == gameState.sortMode ? 1 : 0;
                gameState.sortHand();
                cardList.refresh();
                layoutSeats();
                repaintRegion(4);
                break;
            case Canvas.KEY_STAR:
                Settings.soundOn = !Settings.soundOn;
                clearKeys();
                break;
            case Canvas.KEY_NUM4:
                handleAction(menuButtons[1], 1001);
                clearKeys();
                break;
            case Canvas.KEY_NUM9:
                handleAction(menuButtons[4], 1001);
                clearKeys();
                break;
            default:
                break;
        }
        // Watchers stop here, so the bid and play shortcuts below only work for players.
        if (gameState.watching) {
            //旁观者不处理其他按键
            return;
        }
        clearKeys();
        // Shortcuts act only on the local seat's turn, and only on buttons that are enabled in the
        // current phase: 0 starts or bids zero, and 1 to 3 bid that many points in phase 5 or
        // pass, play and hint in phase 7.
        if (1 == gameState.turnSeat) {
            // 轮到本家，数字键对应相应按钮
            switch (key) {
                case Canvas.KEY_NUM0:
                    if (gameState.phase == 1) {
                        cardTable.focus(bidButtons[0]);
                        handleAction(bidButtons[0], 1001);
                        return;
                    }
                    if (gameState.phase == 5 && ((Widget) bidButtons[4]).enabled) {
                        cardTable.focus(bidButtons[4]);
                        handleAction(bidButtons[4], 1001);
                    }
                    break;
                case Canvas.KEY_NUM1:
                    if (gameState.phase == 5 && ((Widget) bidButtons[1]).enabled) {
                        cardTable.focus(bidButtons[1]);
                        handleAction(bidButtons[1], 1001);
                        return;
                    }
                    if (gameState.phase == 7 && ((Widget) bidButtons[5]).enabled) {
                        cardTable.focus(bidButtons[5]);
                        handleAction(bidButtons[5], 1001);
                        return;
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if (gameState.phase == 5 && ((Widget) bidButtons[2]).enabled) {
                        cardTable.focus(bidButtons[2]);
                        handleAction(bidButtons[2], 1001);
                        return;
                    }
                    if (gameState.phase == 7 && ((Widget) bidButtons[6]).enabled) {
                        cardTable.focus(bidButtons[6]);
                        handleAction(bidButtons[6], 1001);
                        return;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (gameState.phase == 5 && ((Widget) bidButtons[3]).enabled) {
                        cardTable.focus(bidButtons[3]);
                        handleAction(bidButtons[3], 1001);
                        return;
                    }
                    if (gameState.phase == 7 && ((Widget) bidButtons[7]).enabled) {
                        cardTable.focus(bidButtons[7]);
                        handleAction(bidButtons[7], 1001);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * 当画布显示时被调用。
     */
    public final void showNotify() {
        // Repaints everything each time the canvas comes back on screen, for example after a
        // dialog closes.
        repaintRegion(0);
    }

    /**
     * 显示消息条
     *
     * @param show 是否显示
     */
    public final void setBannerVisible(boolean show) {
        showBanner = show;
        repaintRegion(3);
    }

    /**
     * 结束游戏，离开牌桌。
     *
     * @param reason 结束理由
     */
    public final void endRound(boolean reason) {
        // The host leaves the table before GameState handles the quit, passing the reason through
        // unchanged.
        host.leaveTable();
        gameState.quit(reason);
        System.gc();
    }

    /**
     * 根据游戏状态切换按钮的显示
     *
     * @param state 状态
     */
    public final void handleState(int state) {
        // turnSeat is read once up front; a value of 1 means it is the local seat's turn.
        int playerAction = gameState.turnSeat;
        switch (state) {
            case 1:
                // In state 1 the start button appears and gets focus unless the game is delegated.
                if (!gameState.delegated) {
                    setPassEnabled(true);
                    cardTable.focus(bidButtons[0]);
                    return;
                }
                break;
            case 3:
                setPassEnabled(false);
                // State 3 hides the start button and focuses the hint button.
                cardTable.focus(bidButtons[7]);
                return;
            case 5:
                {
                    // Reaching state 5 clears busy, so key releases work again for bidding.
                    busy = false;
                    int ballLevel = gameState.highestBid;
                    setPassEnabled(false);
                    if (1 == playerAction) {
                        //已叫过的分数不能再叫
                        if (1 == ballLevel) {
                            ((Widget) bidButtons[1]).enabled = false;
                        } else if (2 == ballLevel) {
                            ((Widget) bidButtons[1]).enabled = false;
                            ((Widget) bidButtons[2]).enabled = false;
                        }
                        if (!gameState.delegated) {
                            setPlayEnabled(true);
                        }
                        cardTable.focus(bidButtons[ballLevel + 1]);
                        return;
                    }
                    // When another seat is bidding, the bid buttons and the banner are hidden.
                    setPlayEnabled(false);
                    setBannerVisible(false);
                    return;
                }
            case 6:
                return;
            case 7:
                setPassEnabled(false);
                setPlayEnabled(false);
                if (playerAction == 1) {
                    ((Widget) bidButtons[5]).enabled = gameState.leadCount <= 0;
                    ((Widget) bidButtons[7]).enabled = gameState.leadCount <= 0;
                    refreshButtons();
                    // When the table holds focus, it moves to the hand if the seat must play, and
                    // to the hint button otherwise.
                    if (cardTable.getFocused() != null) {
                        if (gameState.leadCount > 0) {
                            scene.focus(cardList);
                        } else {
                            cardTable.focus(bidButtons[7]);
                        }
                    }
                    if (!gameState.delegated) {
                        setActionEnabled(true);
                        return;
                    }
                    break;
                }
                // On another seat's turn in state 7, the play buttons and the banner are hidden.
                setActionEnabled(false);
                setBannerVisible(false);
                return;
            case 8:
                // State 8 re-enables all bid buttons for the next bidding round and locks the hand
                // and the table against input.
                for (int i = 1; i <= 4; i++) {
                    ((Widget) bidButtons[i]).enabled = true;
                }
                ((Widget) cardList).interactive = false;
                for (int i = 0; i < playerCards.length; i++) {
                    ((Widget) playerCards[i]).enabled = false;
                }
                cardTable.locked = true;
                break;
            default:
                break;
        }
    }

    /**
     * 布局一家的桌面牌。
     *
     * @param seat 座位
     */
    public final void layoutCards(int seat) {

        switch (seat) {
            case 0: {// 上家出牌区

                // 获取牌的数目
                int count = 0;
                // The visible prefix gives the number of cards to place.
                for (int i = 0; i < 20; i++) {
                    if (!((Widget) tableCards[0][i]).visible) {
                        break;
                    }
                    count++;
                }
                // Seat 0's cards are right-aligned against the right seat in 9-pixel steps. With
                // seatWidth 24, cardWidth 10 and five cards, cardLeft is 128 - 24 - 10 - 36 = 58,
                // giving x values 58, 67, 76, 85 and 94.
                int cardTop = (128 - seatHeight - 2 * cardHeight) / 4 * 2 - bottomOffset;
                int cardLeft = 128 - seatWidth - cardWidth - (count - 1) * 9;
                // Too many cards for one row start at the left seat's edge instead. With twelve
                // cards, -5 is clamped to 24, and the ninth card at 96 would pass 104, so the rest
                // restart at 58 half a card lower.
                if (cardLeft < seatWidth) {
                    cardLeft = seatWidth;
                }
                for (int i = 0; i < count; i++) {
                    if (cardLeft + cardWidth > 128 - seatWidth) {
                        cardLeft = 128 - seatWidth - cardWidth - (count - i) * 9;
                        cardTop += cardHeight / 2;
                    }
                    tableCards[0][i].setPosition(cardLeft, cardTop);
                    cardLeft += 9;
                }
                return;
            }
            case 1: {// 本家出牌区

                // 获取牌的数目
                int count = 0;
                for (int i = 0; i < 20; i++) {
                    if (!((Widget) tableCards[1][i]).visible) {
                        break;
                    }
                    count++;
                }
                // The local seat's cards are centered, clamped to x 0, and wrap to x 0 half a card
                // lower at the screen edge.
                int cardTop = (128 - seatHeight - 2 * cardHeight) / 4 * 3 - bottomOffset;
                int cardLeft = (128  - cardWidth - (count - 1) * 9) / 2;
                if (cardLeft < 0) {
                    cardLeft = 0;
                }
                for (int i = 0; i < count; i++) {
                    if (cardLeft + cardWidth > (128)) {
                        cardLeft = 0;
                        cardTop += (cardHeight) / 2;
                    }
                    tableCards[1][i].setPosition(cardLeft, cardTop);
                    cardLeft += 9;
                }

                return;
            }
            case 2: {// 下家出牌区

                // Seat 2's cards are left-aligned from the left seat's edge and wrap at the right
                // seat; only a quarter of bottomOffset is applied to this row.
                int cardTop = (128 - seatHeight - 2 * cardHeight) / 4 - (bottomOffset >> 2);
                int cardLeft = seatWidth;
                for (int i = 0; i < 20; i++) {
                    if (!((Widget) tableCards[2][i]).visible) {
                        return;
                    }
                    if (cardLeft + cardWidth > 128 - seatWidth) {
                        cardLeft = seatWidth;
                        cardTop += cardHeight / 2;
                    }
                    tableCards[2][i].setPosition(cardLeft, cardTop);
                    cardLeft += 9;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 布局本家手牌。一行放不下时分成两行。
     */
    public final void layoutSeats() {
        boolean multiRow = false;
        int rowLimit = 0;
        int cardCount;
        int left;
        int top;

        // Before any cards are dealt the count is 0, and the layout uses 17 instead.
        cardCount = gameState.players[1].cardCount;
        if (cardCount == 0) {
            cardCount = 17;
        }
        // Cards overlap by one pixel, so n cards span (n - 1) * (cardWidth - 1) + cardWidth. A
        // negative left means one row is too wide: with cardWidth 10 and 17 cards, 128 - 144 - 10
        // is negative, so eight cards go on the first row starting at x 27.
        left = (128 - (cardCount - 1) * (cardWidth - 1) - cardWidth) / 2;

        if (left < 0) {
            //两行显示，第一行放一半
            multiRow = true;
            rowLimit = (short) (cardCount / 2);
            left = (128 - (rowLimit - 1) * (cardWidth - 1) - cardWidth) / 2;
            top = 128 - seatHeight - 2 * cardHeight - 3 - bottomOffset;
        } else {
            top = 128 - seatHeight - cardHeight - 5 - bottomOffset;
        }
        int slices = 1;
        int column = 1;

        // The loop also stops at the first hidden card, so only the visible prefix is placed.
        for (int i = 0; i < cardCount && ((Widget) playerCards[i]).visible; i++) {
            //进入第二行
            if (multiRow && i >= rowLimit) {
                multiRow = false;
                // The second row is centered on the cards still left to place.
                left = (128 - (cardCount  - i - 1) * (cardWidth - 1) - cardWidth) / 2;
                top += cardHeight;
                slices++;
                column = 1;
            }
            //选中的牌向上提起
            if(playerCards[i].raised) {
                int newY = top - playerCards[i].lift;
                playerCards[i].setPosition(left, newY);
            }else {
                playerCards[i].setPosition(left, top);
            }
            left += cardWidth - 1;

            //高16位为行号，低16位为列号
            playerCards[i].slot = (slices << 16) | column;
            column++;
        }

        // The list learns the row count and card total before layout, which it needs for its own
        // layout.
        cardList.rows = slices;
        cardList.count = cardCount;
        cardList.layout();
        repaintRegion(4);
    }

    /**
     * 重画部分界面。
     *
     * @param region 要重画的区域编号
     */
    public final void repaintRegion(int region) {
        int region_x;
        int region_y;
        int region_width;
        int region_height;

        // During auto play, only region 0 is repainted and every other request is dropped.
        if (gameState.autoPlaying && region != 0) {
            return;
        }

        // Region 30 is the current timer spot and 40 the top-right chat indicator; any other
        // number, including 0, 3, 4 and -1, repaints the whole screen.
        switch (region) {
            case 30: {
                // 倒计时区域
                if (timerSlot >= 0 && timerSlot < timerRects.length) {
                    region_x = timerRects[timerSlot].x;
                    region_y = timerRects[timerSlot].y;
                    region_width = timerRects[timerSlot].width;
                    region_height = timerRects[timerSlot].height;
                } else {
                    return;
                }
                break;
            }
            case 40:
                // 聊天消息指示
                region_x = 128 - 20;
                region_y = 0;
                region_width = 20;
                region_height = 20;
                break;
            default:
                region_x = 0;
                region_y = 0;
                region_width = 128;
                region_height = 128;
                break;
        }
        repaint(region_x, region_y, region_width, region_height);
    }

    /**
     * 清除按键状态.
     */
    public final void clearKeys() {
        // Key state is kept as it is while the host runs in auto mode and auto play is active.
        if (host.autoMode && gameState.autoPlaying) {
            return;
        }
        ResourceUtil.resetKeys(0);

    }

    /**
     * 设置菜单焦点：菜单切换按钮可见时聚焦到它，否则聚焦到指定菜单项
     *
     * @param indexOfItem 菜单索引
     */
    public final void focusMenuItem(int indexOfItem) {
        // While the corner button is visible, the menu is closed, so focus goes to the corner
        // button instead of a hidden item.
        if (((Widget) menuButtons[6]).visible) {
            cardTable.focus(menuButtons[6]);
            return;
        }
        cardTable.focus(menuButtons[indexOfItem]);
    }

    /**
     * 把焦点移到手牌。
     */
    public final void showCardList() {
        //旁观者不能操作手牌
        if (gameState.watching) {
            // Watchers cannot select cards, so focus is left where it is.
            return;
        }
        scene.focus(cardList);
        if (null != cardList) {
            // Selection starts at the first card each time the hand gets focus.
            cardList.select(0);
        }
    }

    /**
     * 控件事件处理
     *
     * @param sender 发送者
     * @param action 事件类型
     */
    public final void handleAction(Object sender, int action) {
        // Action 1002 is ignored from every sender.
        if (1002 == action) {
            return;
        }
        if (sender instanceof ButtonSprite) {
            // Playing or passing returns focus to the menu area; playing does not check leadCount
            // here.
            if (sender == bidButtons[6]) {
                gameState.playSelected();
                focusMenuItem(0);
                return;
            }
            if (sender == bidButtons[7]) {
                // When the hint fails, the code falls through and nothing else happens.
                if (gameState.suggest()) {
                    refreshButtons();
                    return;
                }
            } else {
                if (sender == bidButtons[5]) {
                    if (gameState.leadCount > 0) {
                        return;
                    }
                    gameState.pass();
                    focusMenuItem(0);
                    return;
                }
                // Each bid button sends its points to GameState, with zero for bidButtons[4], and
                // then hands focus to the cards.
                if (sender == bidButtons[1]) {
                    gameState.bid(1);
                    scene.focus(cardList);
                    showCardList();
                    return;
                }
                if (sender == bidButtons[2]) {
                    gameState.bid(2);
                    showCardList();
                    return;
                }
                if (sender == bidButtons[3]) {
                    gameState.bid(3);
                    showCardList();
                    return;
                }
                if (sender == bidButtons[4]) {
                    gameState.bid(0);
                    scene.focus(cardList);
                    showCardList();
                    return;
                }
                if (sender == bidButtons[0]) {
                    // The start button only takes effect when GameState accepts the ready request.
                    if (gameState.ready()) {
                        setPassEnabled(false);
                        setBannerVisible(true);
                        // busy blocks keyReleased from here until the bidding (state 5) or
                        // initLayout at the next room entry clears it.
                        busy = true;
                        showCardList();
                        return;
                    }
                } else {
                    if (sender == menuButtons[0]) {
                        setMenuActive(false);
                        return;
                    }
                    if (sender == menuButtons[1]) {
                        // 聊天
                        if (ResourceUtil.settings.chatEnabled && host.chatJoined) {
                            chatPending = true;
                            flashing = false;
                            repaintRegion(40);
                            if (null == chatRoom) {
                                chatRoom = new ChatRoom(this, ResourceUtil.session.connection, host);
                            }
                            flashTick = 0;
                            chatRoom.show(true);
                            return;
                        }
                        Dialog dialog = new Dialog();
                        // Otherwise an alert explains which condition failed, and a chat that was
                        // not joined is re-enabled on the host.
                        if (!ResourceUtil.settings.chatEnabled) {
                            dialog.alert("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
                            return;
                        }
                        if (!host.chatJoined) {
                            dialog.alert("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                            host.setChatEnabled(true);
                            return;
                        }
                    } else {
                        if (sender == menuButtons[2]) {
                            showSettings();
                            return;
                        }
                        if (sender == menuButtons[3]) {
                            host.showLobby(false);
                            return;
                        }
                        if (sender == menuButtons[4]) {
                            // 帮助
                            String rules = "游戏规则：\n该游戏由三个人玩，用一副牌，地主为一方，其余两家为另一方，双方对战，先出完牌的一方获胜。"
                                    + "出牌规则类似“争上游”。每局游戏留三张底牌，其他发给三家，底牌加到地主手中。"
                                    + "发牌结束后，按出牌顺序轮流开始叫牌，每人只能叫一次，所叫的分数为“叫牌的底分”，分数叫的高赢的多，输的也多。"
                                    + "谁叫的分最高谁为地主，如果都不叫牌，则重新发牌，再开始叫牌。"
                                    + "‘出牌’：首先将三张明着的底牌交给地主后。由地主开始出牌，然后按逆时针顺序依次出牌，"
                                    + "轮到用户跟牌时，用户可以选择‘过牌’按钮表示不跟或按‘提示’按规则查找然后按出牌按钮出牌。\n \n"
                                    + "操作控制：\n按［过牌］按钮表示不跟或按［提示］按钮由程序按规则查找可出的牌，然后按［出牌］按钮出牌。\n"
                                    + "快捷键：\n0：开始或不叫分\n1：叫1分或过牌\n2：叫2分或出牌\n3：叫3分或提示\n＊：声音开关\n＃：牌排列顺序\n4：聊天\n5：确定\n9：查看帮助 \n\n";
                            String text = rules
                                    + "星河客服电话：\n000-00000000。\n星河客服信箱：\nsupport@mail.example\n\n星河手机游戏主页：\nhttp://games.example。";
                            Dialog helpDialog = new Dialog();
                            // The help dialog reports back to onDialogResult under its own tag,
                            // which only brings this canvas back.
                            helpDialog.showText("帮助", text, this, 20060814, "返回 ", 1);
                            return;
                        }
                        if (sender == menuButtons[5]) {
                            // 退出
                            if (gameState.watching) {
                                Dialog dialog = new Dialog();
                                dialog.confirm("提示", "您真的要退出旁观吗?", this, 7);
                                return;
                            }
                            // Leaving is blocked until GameState allows it; a game in progress
                            // asks for confirmation, and otherwise the quit form offers the exit
                            // choices.
                            if (!gameState.canQuit()) {
                                ResourceUtil.showAlert("退出提示", "您还没有玩够比赛的盘数,现在不能退出.");
                                return;
                            }
                            if (gameState.inProgress()) {
                                confirmQuit();
                                return;
                            }
                            showQuitForm();
                            return;
                        }
                        if (sender == menuButtons[6]) {
                            setMenuActive(true);
                            return;
                        }
                        if (sender == menuButtons[7]) {
                            // 切换积分面板
                            hintTimer = hintTimer > 0 ? 0 : 2;
                            hintCountdown = 0;
                            return;
                        }
                    }
                }
            }
        } else if (sender instanceof CardSprite) {
            // Selecting or deselecting a card (actions 2001 and 2002) re-checks whether the
            // current selection can be played.
            if (2001 == action || 2002 == action) {
                refreshButtons();
                return;
            }
        } else {
            if (sender == cardTable) {
                // Watchers cannot move focus out of the locked table.
                if (gameState.watching) {
                    return;
                }
                ButtonSprite focused = (ButtonSprite) cardTable.getFocused();
                boolean menuFocused = false;
                boolean cardSelectable = false;
                for (int i = 0; i < menuButtons.length; i++) {
                    if (focused == menuButtons[i]) {
                        menuFocused = true;
                        break;
                    }
                }
                for (int i = 0; i < playerCards.length; i++) {
                    if (playerCards[i].isSelectable()) {
                        cardSelectable = true;
                        break;
                    }
                }
                // Up from the menu closes it and goes to the start button or the hand, whichever
                // can take focus. Up from a button calls keyPressed(-6), which applies mapKey,
                // only while the start button is shown.
                if (action == Widget.KEY_UP) {
                    if (menuFocused) {
                        setMenuActive(false);
                        if (cardSelectable) {
                            if (((Widget) bidButtons[0]).visible) {
                                focusDefaultButton();
                                return;
                            }
                            scene.focus(cardList);
                            return;
                        }
                        focusDefaultButton();
                        return;
                    }
                    if (((Widget) bidButtons[0]).visible) {
                        keyPressed(-6);
                        return;
                    }
                    return;
                }
                // Down from the menu closes it and focuses the default button, or the hand when no
                // button can be selected.
                if (action == Widget.KEY_DOWN) {
                    if (menuFocused) {
                        setMenuActive(false);
                        if (!focusDefaultButton()) {
                            scene.focus(cardList);
                            return;
                        }
                        return;
                    }
                    if (cardSelectable) {
                        if (((Widget) bidButtons[0]).visible) {
                            keyPressed(-6);
                            return;
                        }
                        scene.focus(cardList);
                        return;
                    }
                    if (((Widget) bidButtons[0]).visible) {
                        keyPressed(-6);
                        return;
                    }
                }
                return;
            }
            if (sender == cardList) {
                // Action 1050 from the hand moves focus to a button when one is selectable,
                // otherwise to the menu; action 1051 always goes to the menu.
                if (1050 == action) {
                    if (!focusDefaultButton()) {
                        focusMenuItem(0);
                        return;
                    }
                } else if (1051 == action) {
                    focusMenuItem(0);
                }
            }
        }
    }

    /**
     * 把焦点移到一个可用的操作按钮上，优先出牌或提示按钮。
     *
     * @return 有可用按钮时返回true
     */
    private final boolean focusDefaultButton() {
        boolean found = false;
        int index;
        // index keeps the first selectable button as a fallback.
        for (index = 0; index < bidButtons.length; index++) {
            if (bidButtons[index].isSelectable()) {
                found = true;
                break;
            }
        }
        if (!found) {
            return false;
        }
        // When the selection can be played, the play button is preferred; otherwise the hint
        // button.
        if (gameState.canPlay()) {
            if (bidButtons[6].isSelectable()) {
                cardTable.focus(bidButtons[6]);
                return true;
            }
        } else if (bidButtons[7].isSelectable()) {
            cardTable.focus(bidButtons[7]);
            return true;
        }
        cardTable.focus(bidButtons[index]);
        return true;
    }

    /**
     * 被选取
     *
     * @param sender   发送者
     * @param selected 是否被选取
     */
    public final void onSelect(Object sender, boolean selected) {
    }

    /**
     * 显示或隐藏叫分按钮
     *
     * @param enabled 按钮是否可见
     */
    public final void setPlayEnabled(boolean enabled) {
        // Shows or hides the four bid buttons together; any change redraws the whole screen
        // through region 3.
        for (int i = 1; i <= 4; i++) {
            ((Widget) bidButtons[i]).visible = enabled;
        }
        repaintRegion(3);
    }

    /**
     * 显示或隐藏出牌阶段的按钮
     *
     * @param enabled 按钮是否可见
     */
    public final void setActionEnabled(boolean enabled) {
        // Shows or hides pass, play and hint together.
        for (int i = 5; i <= 7; i++) {
            ((Widget) bidButtons[i]).visible = enabled;
        }
        repaintRegion(3);
    }

    public final void setPassEnabled(boolean enabled) {
        ((Widget) bidButtons[0]).visible = enabled;
        repaintRegion(3);
    }

    /**
     * 根据当前选牌刷新出牌按钮是否可用.
     */
    public final void refreshButtons() {
        boolean shouldShow;
        boolean isShown;

        shouldShow = gameState.canPlay();
        isShown = ((Widget) this.bidButtons[6]).enabled;
        // The play button is updated and refreshed only when its enabled state differs from what
        // canPlay now says.
        if ((isShown && !shouldShow) || (!isShown && shouldShow)) {
            ((Widget) this.bidButtons[6]).enabled = shouldShow;
            this.bidButtons[6].refresh();
        }
    }

    public final void onDialogResult(int result, int tag) {
        // Tags are passed as the dialog's tag; cases that return skip the final switch back to
        // this canvas, while a break goes on to set it current.
        clearKeys();
        switch (tag) {
            case 1: {
                // Tag 1 ends the round as soon as the dialog is closed, whatever the result.
                endRound(false);
                return;
            }
            // 确认退出游戏
            case 2: {
                if (Dialog.YES == result) {
                    endRound(true);
                    return;
                }
                break;
            }
            case 3: {
                if (Dialog.YES == result) {
                    // Tag 3 passes a yes or no to GameState.answerChat.
                    gameState.answerChat(true);
                } else {
                    gameState.answerChat(false);
                }
                break;
            }
            // 托管退出
            case 4: {
                if (Dialog.YES == result) {
                    // A confirmed trustee exit shows a progress screen instead of returning to the
                    // canvas.
                    gameState.requestTrusteeExit();
                    ResourceUtil.showProgress("正在发送托管退出消息。");
                    return;
                }
                break;
            }
            case 5: {
                if (Dialog.YES == result) {
                    // Tag 5, on yes, accepts the exit on GameState and then ends the round.
                    gameState.acceptExit();
                    endRound(false);
                    return;
                }
                break;
            }
            case 6: {
                if (Dialog.YES == result) {
                    gameState.confirmRequest();
                }
                break;
            }
            // 退出旁观
            case 7: {
                if (Dialog.YES == result) {
                    endRound(true);
                    return;
                }
                // Declining to stop watching returns to the table.
                world.display.setCurrent(this);
                break;
            }
            case 814: {
                // For this tag and the help tag, the canvas comes back only on result 31; other
                // results leave the display as it is.
                if (result == 31) {
                    world.display.setCurrent(this);
                }
                return;
            }
            case 20050225: {
                endRound(false);
                return;
            }
            // 帮助
            case 20060814: {
                if (result == 31) {
                    world.display.setCurrent(this);
                }
                return;
            }
            default:
                break;
        }
        world.display.setCurrent(this);
    }

    /**
     * 设置倒计时显示的座位
     *
     * @param slotId 座位
     */
    public final void setTimerSlot(int slotId) {
        // The visible flag is read before locking; when it is set, the old spot is hidden and
        // repainted before the new spot is shown and repainted.
        boolean visible = timerVisible;
        synchronized (timerLock) {
            if (visible) {
                timerVisible = false;
                repaintRegion(30);
            }
            timerSlot = slotId;
            if (visible) {
                timerVisible = true;
                repaintRegion(30);
            }
        }
    }

    /**
     * 计时器事件处理程序。
     *
     * @param ticks 毫秒数
     */
    public final void onTick(long ticks) {
        synchronized (timerLock) {
            // The first tick after a reset only stores its time.
            if (0 == lastTickTime) {
                lastTickTime = ticks;
            }
            // Elapsed time plus the remainder is split into whole seconds: after a 300 ms
            // remainder, a gap of 1500 ms gives 1800, so one second is counted and 800 is carried
            // over.
            long span = ticks - lastTickTime + tickRemainder;
            lastTickTime = ticks;

            // 不足一秒则累计
            if (span < 1000) {
                // Below one second nothing else runs, so the prompt and panel timers also move
                // only on whole-second ticks.
                tickRemainder = span;
                return;
            } else {
                int fullSeconds = (int) (span / 1000);
                tickRemainder = span % 1000;
                for (int i = 0; i < fullSeconds; i++)
                    advanceTimer();
            }
            // A shown prompt drops by two per counted tick: 11 goes to 9, then 7, down to -1, and
            // a tick that finds it at -1 repaints the screen.
            if (promptTimer > -1) {
                promptTimer--;
            }
            if (promptTimer == -1) {
                repaintRegion(-1);
            } else if (promptTimer > -2) {
                promptTimer--;
            }
            // The score panel and hint bubble timers stop at -1.
            if (hintTimer >= 0) {
                hintTimer--;
            }
            if (hintCountdown >= 0) {
                hintCountdown--;
            }
            repaint();
        }
    }

    /**
     * 每秒执行一次：聊天指示闪烁与倒计时，超时时通知游戏状态。
     */
    private void advanceTimer() {
        // The chat flash advances even while the countdown is paused.
        if (flashing) {
            flashTick++;
            repaintRegion(40);
        }
        if (timerPaused) {
            return;
        }
        timerCountdown--;

        if (timerVisible) {
            repaintRegion(30);
        }
        // At zero the countdown restarts from 60 before GameState handles the timeout, so a new
        // turn begins with a full count.
        if (timerCountdown <= 0) {
            // 重新开始计时
            timerCountdown = 60;
            gameState.onTimeout();
        }
    }

    /**
     * 重新启动计时器
     */
    public final void resetTimer() {
        synchronized (timerLock) {
            // Zeroing lastTickTime makes the next tick start a fresh span instead of counting the
            // time passed since the last one.
            lastTickTime = 0;
            tickRemainder = 0;
            timerCountdown = 60;
            timerPaused = false;
        }
    }

    /**
     * 暂停计时器
     */
    public final void pauseTimer() {
        synchronized (timerLock) {
            timerPaused = true;
            // Setting the count to 60 also hides the digits, because drawTimer skips the value 60.
            timerCountdown = 60;
        }
    }

    /**
     * 画倒计时
     */
    private final void drawTimer(Graphics g) {
        if (!timerVisible || timerSlot < 0 || timerSlot >= timerRects.length) {
            return;
        }
        if (60 == timerCountdown) {
            return;
        }
        int color = g.getColor();
        String timer;
        // Single digits are padded, so 9 is drawn as "09".
        if (timerCountdown < 10) {
            timer = "0" + Integer.toString(timerCountdown);
        } else {
            timer = Integer.toString(timerCountdown);
        }
        g.setColor(0xff,0x00,0x00);
        g.drawString(timer, timerRects[timerSlot].x, timerRects[timerSlot].y, Graphics.LEFT | Graphics.TOP);
        // The caller's color is restored, since paint keeps drawing after this.
        g.setColor(color);
    }

    /**
     * 弹出退出确认对话框
     */
    public final void confirmQuit() {
        Dialog exitGameConfirmDialog = new Dialog();
        // The answer comes back to onDialogResult under tag 2.
        exitGameConfirmDialog.confirm("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?",
                this, 2);
    }

    /**
     * 显示退出方式选择表单
     */
    private final void showQuitForm() {
        // The form, its commands and its choice group are built on first use and then reused.
        if (null == exitForm) {
            exitForm = new Form("退出提示");
            exitForm.addCommand(okCommand);
            exitForm.addCommand(cancelCommand);
            exitForm.setCommandListener(this);
            String[] items = {"请求退出", "托管退出"};
            exitChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, items, null);
        }

        //清空表单项目
        for (int i = exitForm.size() - 1; i >= 0; i--) {
            exitForm.delete(i);
        }

        String prompt;
        // Below three exit requests, both options are offered; from three on, only the trustee
        // text is shown, without a choice group.
        if (gameState.exitRequests < 3) {
            prompt = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；" +
                    "‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
        } else {
            prompt = "很抱歉，您不能再请求退出了，但可以选择托管退出。" +
                    "选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
        }

        exitForm.append(prompt);
        //还能请求退出时才显示选择项
        if (gameState.exitRequests < 3) {
            exitForm.append(exitChoice);
        }
        world.display.setCurrent(exitForm);
    }

    /**
     * 命令处理器。
     * 当玩家在退出表单中选择请求退出或托管退出后执行
     *
     * @param command
     * @param displayable
     */
    public final void commandAction(Command command, Displayable displayable) {
        clearKeys();

        if (command == okCommand) {
            if (displayable == exitForm) {
                // The request is sent only when requests are still allowed and the first choice is
                // selected; any other OK on the form sends a trustee exit.
                if (gameState.exitRequests < 3 && exitChoice.getSelectedIndex() == 0) {
                    gameState.requestExit();
                    Dialog dialog = new Dialog();
                    dialog.inform("游戏提示", "退出请求已经发送。",
                            this);
                    return;
                }
                gameState.requestTrusteeExit();
                ResourceUtil.showProgress("正在发送托管退出消息。");
                return;
            }
        } else if (command == cancelCommand) {
            // Cancel only returns to the table.
            world.display.setCurrent(this);
        }
    }

    /**
     * 打开游戏设置界面
     */
    private final void showSettings() {
        int fixedItemCount = 4;
        // Watchers get four rows; players get a fifth for the watching option.
        itemCount = gameState.watching ? fixedItemCount : fixedItemCount + 1;
        selected = 0;
        settingsOpen = false;

        // The measured width is not used.
        Theme.font.stringWidth("游戏设置");
        itemY = new int[itemCount];
        itemValues = new int[itemCount];

        rowHeight = Theme.rowHeight;
        defaultValue = 30;
        itemValues[0] = defaultValue;
        itemY[0] = 2;

        for (int i = 1; i < itemCount; i++) {
            itemY[i] = 2;
            itemValues[i] = itemValues[i - 1] + Theme.rowHeight;
        }

        scaleStep = 1;
        valueScale = 1;
        //一屏放不下时分页，页号记在千位上
        if (itemValues[itemCount - 1] + Theme.rowHeight > 128 - rowHeight) {
            for (int i = 1; i < itemCount; i++) {
                int itemValue = itemValues[i];
                if (itemValue > 1000) {
                    itemValue %= 1000;
                }
                // A row is moved to a new page when its offset within its current page passes 128
                // minus two row heights; the rows after it are shifted to follow it on that page.
                if (itemValue > 128 - Theme.rowHeight - Theme.rowHeight) {
                    scaleStep++;
                    itemValues[i] = itemValues[0] + (scaleStep * 1000);
                    if (i < itemCount) {
                        for (int j = i + 1; j < itemCount; j++) {
                            itemValues[j] = itemValues[j - 1] + Theme.rowHeight;
                        }
                    }
                }
            }
        }
        // The page opens before the option copies are loaded; the repaint at the end shows both.
        settingsOpen = true;

        // 载入用户设置
        soundOn = Settings.soundOn;
        chatDisabled = !ResourceUtil.settings.chatEnabled;
        optionThree = ResourceUtil.settings.autoRaise;
        sortBySuit = gameState.sortMode == 1;
        // Watchers keep whatever watching value was copied before.
        if (!gameState.watching) {
            watchAllowed = ResourceUtil.settings.allowWatch;
        }
        repaint();
    }

    /**
     * 显示、隐藏主菜单。
     *
     * @param show 是否显示
     */
    public final void setMenuActive(boolean show) {
        // The six items change only when their visibility differs from the requested state, but
        // the focus and the two corner buttons are updated every time.
        if (((Widget) menuButtons[0]).visible != show) {
            for (int i = 0; i < 6; i++) {
                ((Widget) menuButtons[i]).visible = show;
                ((Widget) menuButtons[i]).enabled = show;
            }
        }
        cardTable.resetFocus();

        if (!show) {
            cardTable.focus(menuButtons[6]);
        } else {
            cardTable.focus(menuButtons[0]);
        }
        ((Widget) menuButtons[6]).visible = !show;
        ((Widget) menuButtons[7]).visible = !show;
        repaintRegion(0);
    }

    // 聊天事件
    public final void onChatEvent(int event) {
        switch (event) {
            case 1:
                // 有新消息时闪烁指示
                if (!chatPending) {
                    flashing = true;
                    repaintRegion(40);
                }
                break;
            case 2:
                chatPending = false;
                return;
            default:
                break;
        }
    }

    /**
     * 每半秒切换一次闪烁状态
     *
     * @param actionType 动作的类型
     * @param sender     发送者
     */
    public final void blinkTick(int actionType, Object sender) {

        if (actionType == 1) {
            try {
                // The 500 ms sleep blocks whatever thread calls this; an interrupt just ends the
                // wait early.
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
            }
            spinner = !spinner;
            repaint();
        }
    }

    /**
     * 画积分面板
     */
    private final void drawScore(Graphics g) {
        // The panel is five font rows high and centered vertically between x 10 and 118.
        int y = (128 - (Theme.fontHeight) * 5) / 2;
        int height = (Theme.fontHeight) * 5;
        hintText = "";
        // 画框
        drawPanel(10, y, 108, height, 4, "计分", g);
        g.setColor(0xFF);

        g.drawString("本轮", 15, y + (Theme.fontHeight) + 5 + 5, Graphics.LEFT | Graphics.TOP);
        g.drawString("累计", 15, y + (Theme.fontHeight + 5) * 2 + 5, Graphics.LEFT | Graphics.TOP);

        // 上家、本家、下家三列的横坐标
        int[] scoreX = {54, 75, 97};

        g.drawString("上", scoreX[0], y + 5, Graphics.LEFT | Graphics.TOP);
        g.drawString("本", scoreX[1], y + 5, Graphics.LEFT | Graphics.TOP);
        g.drawString("下", scoreX[2], y + 5, Graphics.LEFT | Graphics.TOP);

        // 画横线和竖线
        g.setColor(0xff0000);
        g.drawLine(15, y + (Theme.fontHeight) + 7, 113, y + (Theme.fontHeight) + 7);
        // The divider sits two CJK character widths in, just right of the row labels.
        g.drawLine(15 + Theme.font.stringWidth("口口"), y + 5, 15 + Theme.font.stringWidth("口口"), y + height - 5);

        // 分数
        g.setColor(0xff0000);
        for (int i = 0; i < 3; i++) {
            g.drawString(gameState.roundScores[i] + "", scoreX[i], y + (Theme.fontHeight) + 5 + 5, Graphics.LEFT | Graphics.TOP);
            g.drawString(gameState.totalScores[i] + "", scoreX[i], y + 2 * ((Theme.fontHeight) + 5 + 5), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 画带标题的圆角面板。
     */
    private final void drawPanel(int x, int y, int width, int height, int padding, String title, Graphics g) {
        // The inner frame is inset by padding on each side and filled one pixel inside its
        // outline.
        int lineWidth = padding;
        //外框
        g.setColor(0x6D6558);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.setColor(0x6699FF);
        g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
        //内框
        g.setColor(0x524A40);
        g.drawRoundRect(x + lineWidth, y + lineWidth, width - 2 * lineWidth, height - 2 * lineWidth, 10, 10);
        g.setColor(0xF8F1DB);
        g.fillRoundRect(x + 1 + lineWidth, y + 1 + lineWidth, width - (2 * lineWidth + 1), height - (2 * lineWidth + 1), 10, 10);
        // 标题
        g.setColor(0xFF);
        g.drawString(title, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 根据当前焦点更新提示文字
     */
    private final void updateHint() {
        // The bubble is armed for two counted seconds only while the score button has focus; any
        // other focus clears it at once.
        hintCountdown = 2;

        if (cardTable.getFocused() == menuButtons[7]) {
            hintText = "查看积分";
            return;
        }
        hintText = null;
        hintCountdown = -1;
    }

    /**
     * 画提示文字。
     */
    private final void drawHint(Graphics g) {
        if (hintText == null || hintText == "") {
            return;
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = f.stringWidth(hintText) + 5;
        int height = f.getHeight() + 4;
        // The bubble sits just above the score button, 10 pixels from the right edge, sized to the
        // text in the small system font.
        int textY = 128 - height - endIconHeight;
        int textX = 128 - width - 10;
        g.setFont(f);
        g.setColor(0x0069EA);
        g.fillRoundRect(textX, textY, width, height, 5, 20);
        g.setColor(0x00ffffff);
        g.drawString(hintText, textX + 3, textY + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 本局结束，显示各家的本局分数与合计分数
     *
     * @param g 画笔
     */
    private final void drawSeatInfo(Graphics g) {

        int height = scoreY;
        g.setColor(0);
        String details;
        for (int i = 0; i < 3; i++) {
            // Lines are ordered by gameState.seatAt, while scores are read by the returned seat
            // index; seat 1 is the local player.
            int seat = (gameState.seatAt(i));
            details = ((seat == 0) ? "上家: " : ((seat == 1) ? "本家" : "下家"));
            details += gameState.roundScores[seat];
            details += "  合计: " + gameState.totalScores[seat];
            g.drawString(details, 2, height, Graphics.LEFT | Graphics.TOP);
            // Each line leaves room for a card row and a gap below it: 1 + rowGap + cardHeight +
            // fontHeight pixels.
            height += 1 + rowGap + cardHeight + Theme.fontHeight;
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 20 && ((Widget) tableCards[i][j]).visible; j++) {
                tableCards[i][j].draw(g);
            }
        }

        if (!gameState.autoPlaying) {
            drawTimer(g);
        }

        if (scene != null) {
            scene.draw(g);
        }
    }
}
