package pub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//! 登录会话.
/*! 保存在记录库 "session" 中: 登录服务器列表缓存, 上次的登录服务器, 游戏服务器和房间,
 * 登录次数, 自动举手. 账号(用户名和口令)在 GameUtil.config 中; 来宾名只在会话里,
 * 不写入账号, 也不保存.
 */
public final class Store {
	//! 记录库名.
	private static final String STORE_NAME="session";

	//! 缓存的登录服务器数.
	public int serverCount;
	//! 登录服务器列表版本.
	public int listVersion;
	//! 登录次数.
	public int attempt;
	//! 缓存的登录服务器列表.
	public byte[] serverData;
	//! 上次的登录服务器.
	public byte[] lastServerId;
	//! 上次的游戏服务器.
	public byte[] serverId;
	//! 上次的房间.
	public byte[] roomKey;
	//! 坐下后自动举手.
	public boolean autoReady;
	//! 来宾名, 没有时为 null.
	private byte[] guestName;
	//! 会话状态: 0 未登录, 1 登录服务器完成, 2 进入游戏服务器, 3 进入房间.
	private int state;

	//! 构造函数, 读入保存的会话.
	public Store() {
		load();
	}

	//! 用户名: 来宾方式下为来宾名(还没有时为空), 否则为 GameUtil.config 的账号. 不会为 null.
	public final byte[] getUserName() {
		if(GameUtil.guestMode) {
			return guestName!=null?guestName:new byte[0];
		}
		if(GameUtil.config!=null) {
			return GameUtil.config.getUserName();
		}
		return new byte[0];
	}

	//! 口令: 来宾方式下为空, 否则为 GameUtil.config 的口令. 不会为 null.
	public final byte[] getPassword() {
		if(GameUtil.guestMode) {
			return new byte[0];
		}
		if(GameUtil.config!=null) {
			return GameUtil.config.getPassword();
		}
		return new byte[0];
	}

	//! 设置来宾名(只在会话中, 不写入账号); null 清除.
	public final void setGuestName(byte[] name) {
		guestName=(name==null)?null:Config.copyOf(name);
	}

	//! 设置登录次数并保存.
	public final void setAttempt(int n) {
		attempt=n;
		save();
	}

	//! 设置会话状态; 1..3 时保存会话.
	public final void setState(int s) {
		state=s;
		if(s>=1 && s<=3) {
			save();
		}
	}

	//! 清除会话: 忘记上次的游戏服务器, 房间和来宾名, 并保存.
	public final void clearSession() {
		serverId=null;
		roomKey=null;
		guestName=null;
		state=0;
		save();
	}

	//! 读入保存的会话.
	private final void load() {
		byte[] b=Config.readRecord(STORE_NAME);
		if(b==null) return;
		try {
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
			serverCount=in.readInt();
			listVersion=in.readInt();
			serverData=Config.readArray(in);
			lastServerId=Config.readArray(in);
			serverId=Config.readArray(in);
			roomKey=Config.readArray(in);
			attempt=in.readInt();
			autoReady=in.readBoolean();
		}
		catch(IOException e) {
			serverCount=0;
			serverData=null;
		}
		if(serverData==null) {
			serverCount=0;
		}
	}

	//! 保存会话.
	private final void save() {
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeInt(serverCount);
			out.writeInt(listVersion);
			Config.writeArray(out,serverData);
			Config.writeArray(out,lastServerId);
			Config.writeArray(out,serverId);
			Config.writeArray(out,roomKey);
			out.writeInt(attempt);
			out.writeBoolean(autoReady);
			out.flush();
			Config.writeRecord(STORE_NAME,bytes.toByteArray());
		}
		catch(IOException e) {
		}
	}
}
