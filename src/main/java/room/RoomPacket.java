package room;

//
//! 聊天消息.
/*! RoomController.parse()解析聊天帧得到, 交给聊天屏幕显示.
 * 
 */
public final class RoomPacket {
	//! 发送者昵称(不在房间里时为其用户名).
	public String name;
	//! 消息文字.
	public String text;
}
