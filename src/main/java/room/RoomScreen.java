/*
 * Lobby canvas that draws the room title, the GameTable grid and a two-line detail bar for the
 * focused seat. It turns keys and commands into seat requests through sendAction(). Arrow keys go
 * to GameTable.moveFocus(), and FIRE picks an action from whoever holds the focused seat.
 * sendAction() checks each request locally, shows a message when it cannot apply, and otherwise
 * calls the controller, so controller must be set before any input arrives. Detail.busy is set by
 * setBusy(), cleared by sendAction(NONE), and shown by paint() as a waiting note.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import chat.ChatScreen;
import pub.GameUtil;

//
//! 游戏大厅.
/*! 显示房间里的牌桌, 在牌桌和座位间移动焦点; 坐下, 旁观, 举手, 站起, 换房间, 注册, 离开.
 * 方向键移动焦点, 确定键: 空座位坐下, 别人的座位旁观, 自己的座位举手.
 */
public final class RoomScreen extends Canvas implements CommandListener {
	//! 座位动作: 无(结束等待), 坐下, 旁观, 举手, 站起.
	private static final int NONE=0, SIT=1, WATCH=2, RAISE=3, STAND=4;
	
	//! 会话控制.
	public RoomController controller;
	//! 牌桌.
	public GameTable table;
	//! 座位详情栏.
	public Detail panel;
	//! 大厅聊天.
	public ChatScreen chat;
	//! 主类.
	private GLWorld glWorld;
	//! 命令.
	private Command sitCommand, watchCommand, raiseCommand, standCommand, roomCommand, registerCommand, leaveCommand;
	//! 字体.
	private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	//! 座位详情栏的状态(详情栏由 paint() 画在屏幕下方, 显示焦点座位上的玩家).
	public static final class Detail {
		//! 有座位请求正在等待服务器回复.
		public boolean busy;
	}
	
	//! 构造函数.
	public RoomScreen(GLWorld glWorld) {
		this.glWorld=glWorld;
		table=new GameTable();
		panel=new Detail();
		chat=new ChatScreen(glWorld.display, null);
		sitCommand=new Command("坐下",Command.SCREEN,1);
		watchCommand=new Command("旁观",Command.SCREEN,2);
		raiseCommand=new Command("举手",Command.SCREEN,3);
		standCommand=new Command("站起",Command.SCREEN,4);
		roomCommand=new Command("换房间",Command.SCREEN,5);
		registerCommand=new Command("注册",Command.SCREEN,6);
		leaveCommand=new Command("离开",Command.EXIT,7);
		addCommand(sitCommand);
		addCommand(watchCommand);
		addCommand(raiseCommand);
		addCommand(standCommand);
		addCommand(roomCommand);
		addCommand(registerCommand);
		addCommand(leaveCommand);
		setCommandListener(this);
	}
	
	//! 焦点座位的数据已改变, 重新显示它.
	public final void refreshSeat(Seat seat,boolean refresh) {
		if(refresh) seat.refresh();
	}
	
	//! 对座位执行动作; NONE 结束详情栏的等待.
	public final void sendAction(int action,Object target,boolean refresh) {
		// target is cast to Seat; SIT and WATCH read its card, so they need a non-null seat, while
		// NONE, RAISE and STAND never read it. t is the focused table index sent with sit and
		// watch requests.
		Seat s=(Seat)target;
		Card self=controller.selfCard;
		short t=(short)table.currentIndex();
		switch(action) {
		case NONE:
			panel.busy=false;
			break;
		case SIT:
			if(GameUtil.guestMode) {
				controller.showGuestNotice();
			}
			else if(s.card!=null) {
				GameUtil.showMessageText("这个座位已经有人了.");
			}
			else {
				controller.sitAt(t,s.index);
			}
			break;
		case WATCH:
			// Watching needs a seat held by another card whose status is not 66; empty seats and
			// the player's own card are refused.
			if(s.card==null || s.card.status==66 || s.card==self) {
				GameUtil.showMessageText("请选择有人的座位旁观.");
			}
			else {
				// When the player is seated, two requests go out in this order: the leave request
				// with table and seat -1, then code 1 with table t and this seat.
				if(self!=null && self.row>=0 && self.status==1) {
					// 旁观之前先离开自己的座位.
					controller.sendSeat((short)0,(short)-1,(short)-1);
				}
				controller.sendSeat((short)1,t,(short)s.index);
			}
			break;
		case RAISE:
			// Raising needs status 1; if the hand is already raised, nothing is sent and no
			// message appears.
			if(self==null || self.status!=1) {
				GameUtil.showMessageText("请先坐下.");
			}
			else if(!self.handRaised) {
				controller.sendRaiseHand();
			}
			break;
		case STAND:
			// Standing only needs row >= 0, so it covers watching as well as sitting, and sends
			// the same leave request used before watching.
			if(self==null || self.row<0) {
				GameUtil.showMessageText("您没有坐下或旁观.");
			}
			else {
				controller.sendSeat((short)0,(short)-1,(short)-1);
			}
			break;
		default:
			break;
		}
		if(refresh) repaint();
	}
	
	//! 设置等待标记: 座位请求正在等待服务器回复.
	public final void setBusy(boolean busy) {
		panel.busy=busy;
		repaint();
	}
	
	//! 命令响应.
	public final void commandAction(Command c,Displayable d) {
		// s is null when there are no tables; room, register, leave, stand and raise still work
		// then, and sit or watch is ignored.
		Seat s=table.currentSeat();
		if(c==roomCommand) {
			controller.showChangeRoomForm();
		}
		else if(c==registerCommand) {
			// 注册成功后用新用户名重新进入当前服务器.
			new RegisterForm(glWorld,null,controller,this).show();
		}
		else if(c==leaveCommand) {
			glWorld.endSession(true);
		}
		else if(c==standCommand) {
			sendAction(STAND,s,true);
		}
		else if(c==raiseCommand) {
			sendAction(RAISE,s,true);
		}
		else if(s!=null) {
			sendAction(c==sitCommand?SIT:WATCH,s,true);
		}
	}
	
	//! 按键响应: 方向键移动焦点, 确定键按座位情况坐下/旁观/举手.
	protected final void keyPressed(int keyCode) {
		int action=0;
		try {
			// An invalid key code makes getGameAction throw; action then stays 0, which
			// moveFocus() rejects.
			action=getGameAction(keyCode);
		}
		catch(IllegalArgumentException e) {
		}
		if(action==FIRE) {
			Seat s=table.currentSeat();
			if(s==null) return;
			Card c=s.card;
			// An empty seat sits, the player's own card raises the hand, and any other card
			// watches.
			sendAction(c==null?SIT:(c==controller.selfCard?RAISE:WATCH),s,true);
		}
		else if(table.moveFocus(action)) {
			repaint();
		}
	}
	
	//! 绘制大厅: 房间名, 牌桌网格, 座位详情栏.
	protected final void paint(Graphics g) {
		int w=getWidth(), h=getHeight(), fh=font.getHeight();
		g.setColor(0x206020);
		g.fillRect(0,0,w,h);
		g.setFont(font);
		// 标题: 服务器, 房间.
		g.setColor(0xffffff);
		g.drawString(chat.getTitle(),w/2,0,Graphics.TOP|Graphics.HCENTER);
		// 牌桌.
		table.layout(0,fh+1,w,h-3*fh-3);
		table.paint(g);
		// 详情栏.
		int y=h-2*fh-1;
		g.setClip(0,0,w,h);
		g.setColor(0xe0e0c0);
		g.fillRect(0,y,w,2*fh+1);
		g.setColor(0);
		Seat s=table.currentSeat();
		String line=(table.currentIndex()+1)+"号桌";
		if(s!=null) {
			Card c=s.card;
			line+=" "+(s.index+1)+"号座: ";
			if(c==null) line+="空座位";
			else if(c.status==66) line+="正在坐下";
			else line+=GameUtil.nameOf(c.name)+(c.handRaised?" 已举手":"");
			if(c!=null && c.status!=66) {
				g.drawString("积分:"+c.score+" 胜:"+c.wins+" 负:"+c.losses,1,y+fh+1,Graphics.TOP|Graphics.LEFT);
			}
		}
		g.drawString(line,1,y,Graphics.TOP|Graphics.LEFT);
		if(panel.busy) {
			g.setColor(0xc00000);
			g.drawString("请稍候...",w-1,y+fh+1,Graphics.TOP|Graphics.RIGHT);
		}
	}
}
