package pub;

//! 服务器信息.
/*! 登录服务器, 游戏服务器或注册服务器.
 */
public final class ServerInfo {
	//! 端口.
	public int port;
	//! IP地址, "a.b.c.d".
	public String ip;
	//! 主机名或说明.
	public String host;
	//! 服务器名, 以0结尾(含结尾的0).
	public byte[] id;
	//! 在线人数.
	public int load;
	//! 是否已满.
	public boolean full;

	//! 构造函数.
	public ServerInfo() {
	}

	//! 构造固定的服务器(ServerConstants 使用).
	ServerInfo(String ip,int port,String name) {
		this.ip=ip;
		this.port=port;
		byte[] b=GameUtil.toBytes(name);
		id=new byte[b.length+1];
		System.arraycopy(b,0,id,0,b.length);
	}

	//! 显示名称.
	public final String describe() {
		if(id!=null) {
			return GameUtil.nameOf(id);
		}
		if(host!=null) {
			return host;
		}
		return ip==null?"":ip;
	}

	//! 列表标题: 名称, 人数, 已满时加 "(满)".
	public final String title() {
		StringBuffer sb=new StringBuffer(describe());
		sb.append('(').append(load).append("人)");
		if(full) {
			sb.append("(满)");
		}
		return sb.toString();
	}
}
