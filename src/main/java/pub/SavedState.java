package pub;

//! 进入牌桌时的状态.
/*! 大厅(RoomController)填写, 交给牌桌(TableCanvas, CardGame)和 NetConnection.exchange.
 */
public final class SavedState {
	//! 座位号 0-2; 旁观时为被旁观座位号加4.
	public int seat;
	//! 牌桌号.
	public short tableNo;
	//! 用户名, 以0结尾.
	public byte[] userId=new byte[20];
	//! 昵称, 以0结尾.
	public byte[] userName=new byte[20];
	//! 口令, 以0补齐.
	public byte[] password=new byte[16];
	//! 房间ID.
	public byte[] roomId=new byte[40];
	//! 牌桌信息(开始游戏消息中的40字节).
	public byte[] tableInfo=new byte[40];
	//! 头衔.
	public byte[] roleName=new byte[20];
	//! 游戏服务器.
	public ServerInfo server;
	//! 房间标题.
	public byte[] roomTitle=new byte[40];
	//! 房间等级.
	public short roomLevel;
	//! 积分.
	public int score;
	//! 金币.
	public int gold;
	//! 0 正常开始, 1 断线后继续.
	public int reconnect;
}
