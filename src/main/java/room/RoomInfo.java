package room;

//
//! 游戏房间信息.
/*! 游戏服务器房间列表中的一项.
 * 
 */
public final class RoomInfo {
	//! 房间标识, 40字节, 以0填充.
	public byte[] id=new byte[40];
	//! 房间名.
	public String name;
	//! 房间人数.
	public short count;
	//! 房间是否已满.
	public boolean full;
	//! 牌桌数目.
	public short tableCount;
	//! 用户容量(只用作用户表大小).
	public short userCapacity;
	//! 房间标题, 40字节.
	public byte[] roomTitle;
	//! 房间级别.
	public short level;
	
	//! 房间列表中显示的标题: 房间名, 人数, 是否已满.
	public final String title() {
		return name+" "+count+"人"+(full?"(满)":"");
	}
}
