package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import pub.GameUtil;

//
//! 大厅里的玩家记录.
/*! 玩家进入房间时由服务器发来, 坐下后放在座位上.
 * 
 */
public final class Card {
	//! 用户名, 以0结尾.
	public byte[] id=new byte[20];
	//! 昵称, 以0结尾.
	public byte[] name=new byte[20];
	//! 状态: 0 大厅中, 1 坐下等待, 2 游戏中, 3 旁观, 66 正在坐下(占位).
	public byte status;
	//! 牌桌号, -1 表示没有.
	public short row=-1;
	//! 座位号 0-2, -1 表示没有.
	public byte col=-1;
	//! 头衔.
	public int role;
	//! 积分.
	public int score;
	//! 胜局数.
	public int wins;
	//! 负局数.
	public int losses;
	//! 游戏币.
	public int coins;
	//! 战斗力.
	public int power;
	//! 等级.
	public short rank;
	//! 标记.
	public byte mark;
	//! 金币.
	public int gold;
	//! 准备标志.
	public boolean ready;
	//! 是否已举手.
	public boolean handRaised;
	//! 是否是自己.
	public boolean self;
	//! 是否有准备出的牌.
	public boolean played;
	
	//! 玩家信息改变, 重绘当前屏幕.
	public final void update() {
		Displayable d=Display.getDisplay(GameUtil.midlet).getCurrent();
		if(d instanceof Canvas) ((Canvas)d).repaint();
	}
}
