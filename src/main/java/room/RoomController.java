/*
 * Walks the client from a login server to a game server and into a room, then keeps the room's
 * user and table state in step with packets the server pushes. start() and the change-room and
 * change-server forms launch BackgroundTask jobs whose signal numbers match the cases of onEvent.
 * Those cases run the blocking chains connectServer, then enterRoom (selectServer with
 * loginToServer, then enterRoomFlow with joinRoom and applyRoomState), or enterSelected for a
 * second connection. Once in a room, onPacket routes each pushed packet to a handler that edits
 * the cards table and the GameTable through shared fields such as selfCard, placeCard, seat and
 * recordTypes. A handler may also start the game canvas.
 */
package room;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pub.BackgroundTask;
import pub.GameUtil;
import pub.MessageListener;
import pub.NetConnection;
import pub.NetListener;
import pub.Packet;
import pub.SavedState;
import pub.ServerConstants;
import pub.ServerInfo;
import game.TableCanvas;

/**
 * Receives three kinds of callback: NetConnection events through setListener(this),
 * background-task results through onEvent, and form commands through commandAction. All of them
 * share the fields below without locking, except onKicked.
 */
public final class RoomController implements NetListener, ServerConstants,
	CommandListener, MessageListener
{
	/**
	 * Game servers returned by the login server in parseRoomReply. It stays null until
	 * connectServer succeeds, and pickServer and both forms index into it.
	 */
	public ServerInfo[]	 gameServers		  = null;
	/**
	 * Copied from the int at offset 12 of a successful login-status reply in readLoginStatus.
	 */
	public int			 pageIndex	  = 0;

	/** 选择的服务器. */
	protected ServerInfo selectedServer = null;
	/** 房间列表. */
	protected RoomInfo[] rooms			= null;
	/**
	 * Game server this client is logged into. joinRoom, onCardAdded and onCardRemoved adjust its
	 * load so it tracks the server's user count.
	 */
	protected ServerInfo currentServer	= null;

	protected GLWorld	 glWorld;
	/**
	 * 在线人数列表的条目数.
	 */
	protected short		 entryCount;
	/**
	 * Number of login servers. parseServers sizes its result from this field, so it must be set
	 * before each call.
	 */
	protected short		 serverCount;
	protected RoomScreen roomScreen;
	/**
	 * The user's own card, found in readCard by matching the session user name against each card
	 * id. It is reset to null on every room join.
	 */
	protected Card		 selfCard		= null;
	/**
	 * Placeholder drawn at a seat while a sit request is pending. A row of -1 means no request is
	 * pending, and status 66 marks it as the placeholder.
	 */
	protected Card		 placeCard		= null;
	protected RoomInfo	 currentRoom	= null;
	/**
	 * Main server connection. On a multi-room switch, applyRoomState replaces it with netConnRoom
	 * once the new room accepts the user.
	 */
	private NetConnection				  netConn;
	/**
	 * Second connection, used only while switching game servers so the current room stays usable
	 * until the new one accepts.
	 */
	private NetConnection				  netConnRoom;

	private ServerInfo[]				  servers			= null;
	/** 默认选择的服务器索引. */
	private int							  serverIndex		= 0;
	/** 用来保存房间列表的变量. */
	private RoomInfo[]					  roomList			= null;
	/**
	 * 40-byte room id copied from the join reply. It may name a different room than the one
	 * requested.
	 */
	private byte[]						  roomKey			= null;
	/**
	 * Number of per-user fields announced in the join reply. Together with recordTypes, it tells
	 * readCard how to decode each user record.
	 */
	private byte						  recordCount		= 0;
	/**
	 * One type byte per user field. readField switches on its low six bits, and bit 0x80 marks a
	 * field that is only skipped. onPlayers indexes into this array.
	 */
	private byte[]						  recordTypes		= null;
	/**
	 * Cards in the current room, keyed by GameUtil.toKey of the card id. findCard handles keys
	 * that do not match the full id.
	 */
	private Hashtable					  cards				= null;

	private GameTable					  table				= null;
	/**
	 * Time of the last keep-alive; onTimeout compares its ticks against this value.
	 */
	private long						  lastKeepAlive;
	/**
	 * 20-byte scratch buffer for user ids read from incoming packets. It is reused by several
	 * handlers, so its contents are only valid inside one handler.
	 */
	private byte[]						  keyBuffer			= null;
	private SavedState					  savedState		= null;
	private TableCanvas					  tableCanvas		= null;
	private String						  errorMessage;
	/**
	 * Seat left by the last handler that called findSeat. onPacket reads it right after dispatch
	 * to refresh the visible seat.
	 */
	private Seat						  seat;
	/**
	 * True while the game canvas is shown. onConnectionLost uses it to choose between a message
	 * and clearing the user's seat.
	 */
	private boolean						  inGame;
	private RegisterCallback			  registerCallback;
	/**
	 * The four outgoing packets below are built once on first use; later sends rewrite only their
	 * changing fields.
	 */
	private Packet						  keepAlivePacket;
	private Packet						  seatPacket;
	private Packet						  readyPacket		= null;
	private Packet						  startPacket		= null;

	private String						  gameNote			= null;

	// 下面的变量用于更换游戏房间使用
	private Form						  changeRoomForm	= null;
	private ChoiceGroup					  roomChoice		= null;
	/**
	 * Index of currentRoom in roomChoice, used to restore the selection when a switch fails or to
	 * detect that the same room was chosen.
	 */
	private int							  currentRoomIndex;
	private Command						  enterCommand;
	private Command						  backCommand;
	private Command						  exitCommand;
	/**
	 * Set to true by applyRoomState after a successful join and cleared by close. It decides
	 * whether the forms offer Back or Exit, and how onEvent signals 4 and 5 behave.
	 */
	private boolean						  inRoom			= false;

	private Form						  changeServerForm	= null;
	private ChoiceGroup					  serverChoice		= null;
	/**
	 * Server chosen in the change-server form, or the current server when re-entering after
	 * registration. It is read by onEvent signal 5.
	 */
	private ServerInfo					  pendingServer;

	public RoomController( GLWorld glWorld )
	{
		this.glWorld = glWorld;
		keyBuffer = new byte[20];

		placeCard = new Card( );
		// Status 66 marks placeCard as the placeholder. onCardChanged removes it from the table
		// only while this mark is still set.
		placeCard.status = 66;

		roomKey = new byte[40];
		lastKeepAlive = System.currentTimeMillis( );
		enterCommand = new Command( "进入", Command.OK, 1 );
		backCommand = new Command( "返回", Command.OK, 2 );
		exitCommand = new Command( "退出", Command.OK, 2 );
	}

	/**
	 * 连接服务器.
	 */
	public final void start( )
	{
		GameUtil.showMessage( null, "正在连接服务器...", 3 );
		// Signal 1 makes onEvent load the server list and call connectServer on the background
		// thread.
		BackgroundTask task = new BackgroundTask( this, 1, null );
		task.start( );
	}

	/**
	 * 结束会话: 关闭连接, 丢弃大厅; 退出时保存数据并退出应用程序.
	 */
	public final void close( boolean exiting )
	{
		// Closes both connections, if present, so a later start creates fresh ones.
		if ( netConn != null )
		{
			netConn.close( );
			netConn = null;
		}
		if ( netConnRoom != null )
		{
			netConnRoom.close( );
			netConnRoom = null;
		}
		inRoom = false;
		roomScreen = null;
		if ( exiting )
		{
			glWorld.saveAndExit( );
		}
	}

	/**
	 * Builds the login server list from the copy that parseServerReply saved in the session. It
	 * preselects the server last used successfully and falls back to index 0.
	 */
	private final void loadServerList( )
	{
		serverIndex = 0; // 默认选择第一个服务器

		// With no saved list, a single hard-wired login server on port 2000 is used and
		// serverCount is left untouched.
		if ( GameUtil.session.serverCount <= 0 )
		{
			servers = new ServerInfo[1];
			servers[0] = new ServerInfo( );
			servers[0].port = 2000;
			servers[0].host = "login.game.example";
			servers[0].ip = "203.0.113.10";
			servers[0].id = GameUtil.toBytes( "星河天地" );
			return;
		}
		serverCount = ( short ) GameUtil.session.serverCount;
		Packet p = new Packet( 0 );
		p.setData( GameUtil.session.serverData );
		int offset = 0;
		// The saved bytes begin at the first server record, because parseServerReply copied from
		// there, so parsing starts at offset 0.
		servers = parseServers( p, offset, false );
		// 有服务器列表时，默认选中上次使用的
		for ( int i = 0; i < servers.length; ++i )
		{
			if ( GameUtil.compareBytes( GameUtil.session.lastServerId, servers[i].id ) == 0 )
			{
				serverIndex = i;
				return;
			}
		}
	}

	/**
	 * 连接到指定的服务器.
	 * 
	 * @param server
	 * @return 0:成功, 负数:错误代码.
	 */
	public final int connectServer( ServerInfo server )
	{
		// Runs two request/reply exchanges with the login server, a server-info query and then a
		// game-server query. It closes the connection after a successful second exchange. It
		// returns 0 on success, -1 when a reply reports failure, -2 when the connection cannot be
		// opened and -3 when a reply does not arrive.
		netConn = new NetConnection( );
		netConn.setListener( this );
		if ( netConn.connect( server, false ) == false )
		{
			try
			{
				Thread.sleep( 800 );
			}
			catch ( Exception e )
			{
			}
			showError( "连接登录服务器失败." );
			return -2;
		}
		netConn.endSync( );
		// Each outgoing packet has an 8-byte header: a message type int at 0 and a body length int
		// at 4 equal to the total size minus 8. Here the packet is 24 bytes, so the body length is
		// 16.
		final Packet p = new Packet( 24 );
		p.setInt( 0, 20 );
		p.setInt( 4, 16 );
		p.setShort( 8, ( short ) 42 );
		p.setShort( 10, ( short ) 0 );
		p.setInt( 12, -2130706178 );
		p.setInt( 16, 0 );
		p.setInt( 20, 0 );

		// The second argument is the reply type to wait for. Here it is the request type 20 (0x14)
		// with the top bit set, and the reply is then read from lastReply.
		if ( netConn.send( p, 0x80000014 ) == false )
		{
			showError( "接收消息超时." );
			return -3;
		}
		// On failure parseServerReply may close netConn and set it to null, hence the null check
		// before endSync.
		boolean success = parseServerReply( netConn.lastReply );
		if ( netConn != null )
		{
			netConn.endSync( );
		}
		if ( !success )
		{
			return -1;
		}
		// Stored so the next loadServerList preselects this login server.
		GameUtil.session.lastServerId = server.id;

		GameUtil.session.setState( 1 );
		// 获取游戏服务器列表
		final Packet roomQueryPacket = new Packet( 16 );
		// Type 21 (0x15) with an 8-byte body; the matching reply type is 0x80000015.
		roomQueryPacket.setInt( 0, 21 );
		roomQueryPacket.setInt( 4, 8 );
		roomQueryPacket.setInt( 8, -2147463638 );
		roomQueryPacket.setShort( 12, ( short ) 42 );
		roomQueryPacket.setShort( 14, ( short ) 0 );

		if ( netConn.send( roomQueryPacket, 0x80000015 ) == false )
		{
			showError( "接收消息超时." );
			return -3;
		}
		if ( !parseRoomReply( netConn.lastReply ) )
		{
			return -1;
		}
		netConn.close( );
		netConn = null;
		return 0;
	}

	/**
	 * Reads the login server reply. It has an action int at 8, two counts as shorts at 16 and 18,
	 * a block of entries that is skipped, and then a list version followed by the server records.
	 * When the action is 0, the short at 16 is treated as the error code.
	 */
	private final boolean parseServerReply( Packet reply )
	{
		int reply_serverinfo_action = reply.getInt( 8 );
		entryCount = reply.getShort( 16 );
		serverCount = reply.getShort( 18 );
		if ( reply_serverinfo_action == 0 )
		{
			selectServerError( entryCount );
			netConn.close( );
			netConn = null;
			return false;
		}

		// 第一步要跳过一些不需要用的数据
		int offset = 20;
		// Entries are skipped rather than parsed. With entryCount 2, the offset moves from 20 to
		// 24, then past 20 fixed bytes and four variable fields for each entry.
		if ( entryCount > 0 )
		{
			offset += 4;
			for ( int i = 0; i < entryCount; ++i )
			{
				// 上面这些数据是用不到的，所以直接跳过.
				offset += 20;

				// 跳过四个带长度的字段
				int len = reply.stringLength( offset );
				// Each variable field is skipped by the span stringLength reports at the current
				// offset.
				offset += len;
				len = reply.stringLength( offset );
				offset += len;
				len = reply.stringLength( offset );
				offset += len;
				len = reply.stringLength( offset );
				offset += len;
			}
		}

		if ( serverCount > 0 )
		{
			// 获取当次服务器列表的版本号.
			int list_version = reply.getInt( offset );
			// The raw bytes from here to the end of the reply are saved in the session, so the
			// next launch can rebuild the list without a query.
			offset += 4;
			servers = parseServers( reply, offset, true );
			GameUtil.session.listVersion = list_version;
			GameUtil.session.serverCount = serverCount;
			GameUtil.session.serverData = new byte[reply.length( ) - offset];
			System.arraycopy(
					reply.bytes( ), offset, GameUtil.session.serverData, 0, reply.length( ) - offset );
		}
		return true;
	}

	/**
	 * Reads the game server list. It has an action int at 8, an error code at 12, a shared port at
	 * 16, a count at 24 and records from 28. Each record holds a load int, a skipped int, a 4-byte
	 * IP, an id field and a host field. It returns true only when at least one game server is
	 * listed.
	 */
	private final boolean parseRoomReply( Packet reply )
	{
		// 下面就是游戏服务器列表的数据，首先解析出这些数据:
		int reply_serverinfo_action = reply.getInt( 8 );
		int errorCode = reply.getInt( 12 );
		if ( reply_serverinfo_action == 0 )
		{
			selectServerError( errorCode );
			return false;
		}

		int gamePort = reply.getInt( 16 );
		int gameServerCount = reply.getInt( 24 );
		// Each record has at least 12 fixed bytes, so a count above (length - 28) / 12 cannot fit.
		// For a 100-byte reply, at most 6 records are allowed.
		if ( gameServerCount > ( reply.length( ) - 28 ) / 12 )
		{
			selectServerError( 0 );
			netConn.close( );
			netConn = null;
			return false;
		}
		if ( gameServerCount > 0 )
		{
			int pos = 28;
			int len;

			// 当前可用的服务器列表.
			gameServers = new ServerInfo[gameServerCount];
			for ( int i = 0; i < gameServerCount; ++i )
			{
				gameServers[i] = new ServerInfo( );
				gameServers[i].port = gamePort;
				gameServers[i].load = reply.getInt( pos );
				pos += 4;
				pos += 4;

				gameServers[i].ip = reply.readIp( pos );
				pos += 4;

				len = reply.stringLength( pos );
				if ( !fits( reply, pos, len ) )
				{
					gameServers = null;
					selectServerError( 0 );
					netConn.close( );
					netConn = null;
					return false;
				}
				gameServers[i].id = new byte[len];
				reply.readBytes( pos, gameServers[i].id, len );
				pos += len;

				len = reply.stringLength( pos );
				gameServers[i].host = reply.readString( pos );
				pos += len;

				// The top bit of load flags a full server; clearing it leaves the user count as a
				// non-negative number for pickServer's comparisons.
				gameServers[i].full = ( gameServers[i].load & 0x80000000 ) == 0x80000000;
				gameServers[i].load &= 0x7fffffff;
			}
			return true;
		}
		showError( "当前没有游戏服务器可用,请选择其他的登录服务器." );
		// 服务器不可用，也就不需要登录了.
		netConn.close( );
		netConn = null;
		return false;
	}

	/**
	 * Checks that a field of the given length starting at offset lies inside the packet. The
	 * subtraction avoids overflow in offset + length; with 50 bytes and offset 40, a length of 10
	 * passes and 11 fails.
	 */
	private static boolean fits( Packet data, int offset, int length )
	{
		return offset >= 0 && length >= 0 && length <= data.length( ) - offset;
	}

	private final void selectServerError( int errorCode )
	{
		switch ( errorCode )
		{
		case 1 :
			showError( "服务器不支持您的手机类型." );
			break;
		case 2 :
			showError( "没有找到该手机的相关信息,请换个服务器再试." );
			break;
		default :
			showError( "读取服务器信息失败." );
			break;
		}
	}

	// 利用给定的数据，创建一个服务器列表并返回
	private final ServerInfo[] parseServers(
			Packet data,
			int offset,
			boolean updateData )
	{
		// Reads serverCount records, each a 4-byte IP followed by an id field and a host field,
		// and gives every server port 2000.
		int len;
		ServerInfo[] result = new ServerInfo[serverCount];

		ServerInfo server;
		for ( int i = 0; i < serverCount; ++i )
		{
			server = new ServerInfo( );
			result[i] = server;
			server.port = 2000;
			server.ip = data.readIp( offset );
			offset += 4;

			len = data.stringLength( offset );
			server.id = new byte[len];
			data.readBytes( offset, server.id, len );
			offset += len;

			len = data.stringLength( offset );
			server.host = data.readString( offset );
			offset += len;
		}
		return result;
	}

	private final void showError( String message )
	{
		GameUtil.showMessage( null, message, 1 );
	}

	/** 开始游戏的登录和进入. */
	public final void startSession( boolean trialGuest )
	{
		GameUtil.guestMode = trialGuest;
		if ( trialGuest )
			GameUtil.showMessage( null, "正在以来宾身份进入游戏房间...", 3, null );
		else
			GameUtil.showMessage( null, "正在进入游戏房间...", 3, null );
		BackgroundTask task = new BackgroundTask( this, 2, null );
		task.start( );
	}

	/**
	 * Logs into a game server unless ignoreError is set, then joins a room. With ignoreError set,
	 * the current connection and server are reused. It returns true once a room has been joined.
	 */
	private final boolean enterRoom(
			ServerInfo server,
			RoomInfo room,
			boolean ignoreError )
	{

		if ( !ignoreError )
		{
			errorMessage = null;
			int result = selectServer( server );
			if ( -1 == result ) // error
			{
				return false;
			}
			else if ( -2 == result )
			{
				String prompt = "进入游戏服务器失败,请重新选择游戏服务器";
				if ( errorMessage != null )
				{
					// Joins the specific login error from showLoginError and the generic prompt
					// with a newline.
					prompt = new StringBuffer( ).append( errorMessage ).append( "\n" ).append( prompt ).toString( );
				}
				showErrorMessage( prompt );
				return false;
			}
		}

		// A null room lets enterRoomFlow choose one from the saved room key or by occupancy.
		int result = enterRoomFlow( room );
		if ( -1 == result ) // error
		{
			return false;
		}
		else if ( -2 == result ) // reset
		{
			showErrorDialog( "进入游戏房间失败,请重新选择游戏房间" );
			return false;
		}
		else
		{
			if ( roomScreen == null )
			{
				roomScreen = new RoomScreen( glWorld );
				glWorld.display.setCurrent( roomScreen );
				GameUtil.session.clearSession( );
			}
			System.gc( );
			return true;
		}
	}

	/**
	 * Logs into a game server and returns 0 on success, -1 to stop quietly and -2 to show a retry
	 * prompt. A null server means pickServer chooses one. A given server is tried once; otherwise
	 * up to two servers are tried, and the first is passed as excluded so the second attempt
	 * avoids it.
	 */
	private final int selectServer( ServerInfo server )
	{
		ServerInfo next = null;
		int tryConnectServerCount = 0;
		do
		{
			if ( null == server )
			{
				next = pickServer( next );
				if ( null == next )
				{
					GameUtil.showMessage(
											null, "所有游戏服务器都已人满,请稍后再进入.", 3 );
					return -1;
				}
			}
			else
			{
				next = server;
			}
			++tryConnectServerCount;
			int loginErrorCode = loginToServer( next, false );
			if ( 0 == loginErrorCode ) // 如果登陆成功
			{
				break; // 退出
			}
			// showLoginError returns 1 for a retryable error, 0 when its message is enough and 2
			// for a failure that needs the prompt. For example, -12 (server full) gives 1 and
			// triggers a retry when the server was chosen automatically.
			int loginProcess = showLoginError( loginErrorCode );
			if ( 1 != loginProcess )
			{
				if ( 0 == loginProcess )
				{
					return -1;
				}
				return -2;
			}
			// Retries stop after the second attempt or when the caller named the server.
			if ( tryConnectServerCount == 2 || server != null )
			{
				// 错误
				netConn.close( );
				netConn = null;
				return -2;
			}
		} while ( true );

		// 保存登陆成功的游戏服务器
		currentServer = next;
		GameUtil.session.serverId = next.id;
		GameUtil.session.setState( 2 );

		return 0;
	}

	/**
	 * Prefers the game server saved in the session, matched by id, or index 0 when it is not
	 * found. If that server is full or excluded, it switches to the non-full, non-excluded server
	 * with the highest load. Example: loads 10, 50 (full) and 30 with the first excluded give the
	 * third server. Without a saved id, index 0 is returned regardless of exclusion.
	 */
	private final ServerInfo pickServer( ServerInfo excluded )
	{
		// 如果上一次保持了服务器的信息
		if ( null != GameUtil.session.serverId && GameUtil.session.serverId.length > 1 )
		{
			// 获取上次访问的游戏服务器.
			ServerInfo lastVisited = gameServers[0];
			// Without a match, lastVisited keeps gameServers[0].
			for ( int i = 0; i < gameServers.length; ++i )
			{
				if ( GameUtil.compareBytes( gameServers[i].id, GameUtil.session.serverId ) == 0 )
				{
					lastVisited = gameServers[i];
					break;
				}
			}
			// If no other server qualifies, the full or excluded choice is returned unchanged.
			if ( lastVisited.full || lastVisited == excluded )
			{
				ServerInfo m = null;
				for ( int j = 0; j < gameServers.length; ++j )
				{
					if ( !( gameServers[j].full ) && gameServers[j] != excluded )
					{
						if ( m != null )
						{
							if ( gameServers[j].load > m.load )
							{
								m = gameServers[j];
							}
						}
						else
						{
							m = gameServers[j];
						}
					}
				}
				if ( m != null )
				{
					lastVisited = m;
				}
			}
			return lastVisited;
		}
		else {
			return gameServers[0];
		}
	}

	/**
	 * Logs into a game server over netConn, or over netConnRoom when multiRoom is set, creating
	 * the connection on first use. It sends an identification packet without waiting, then the
	 * user login, then a room list request. It returns 0 on success, -2 when the connection fails,
	 * -10 or -11 when a reply does not arrive, -12 when the server is full, or the server's login
	 * status code.
	 */
	private final int loginToServer(
			ServerInfo server,
			boolean multiRoom )
	{
		NetConnection conn = ( multiRoom ? netConnRoom : netConn );

		if ( null == conn )
		{
			conn = new NetConnection( );
			conn.setListener( this );
			if ( multiRoom )
			{
				netConnRoom = conn;
			}
			else
			{
				netConn = conn;
			}
		}
		byte[] userId = null;
		// An application property can supply a user id that is appended to the first packet.
		String property = glWorld.getAppProperty( "MJS-User-ID" );
		boolean hasID = ( property != null );
		if ( hasID )
		{
			userId = GameUtil.toBytes( property );
		}

		final boolean connectSuccess = conn.connect( server, false );

		if ( !connectSuccess )
		{
			return -2;
		}
		// The packet is 32 bytes plus the id bytes, and the body length is 24 plus the id bytes.
		// Byte 28 flags whether an id follows, and byte 29 holds its length.
		final Packet loginPacket = new Packet( 32 + ( hasID ? userId.length : 0 ) );
		loginPacket.setInt( 0, 270 );
		loginPacket.setInt( 4, 24 + ( hasID ? userId.length : 0 ) );

		loginPacket.setInt( 8, 16777470 );
		loginPacket.setShort( 12, ( short ) 936 );
		loginPacket.setShort( 14, ( short ) 42 );

		loginPacket.setInt( 16, 0 ); // in_port
		loginPacket.setInt( 20, 0x1000000 ); // in_net
		loginPacket.setInt( 24, 0 ); // in_proxy

		// 登录消息
		loginPacket.setByte( 28, ( byte ) ( hasID ? 1 : 0 ) );
		loginPacket.setByte( 29, ( byte ) ( hasID ? userId.length : 0 ) );
		loginPacket.setShort( 30, ( short ) 0 );
		if ( hasID && userId != null )
		{
			loginPacket.setBytes( 32, userId, userId.length );
		}
		// A reply type of -1 sends without waiting for a reply.
		conn.send( loginPacket, -1 );

		// The user login packet carries the user name at 12, the password at 32, a flag word at 48
		// and device data from 52.
		final Packet loginPacketUsr = new Packet( 100 );
		// 先设置包头的信息
		loginPacketUsr.setInt( 0, 256 );
		loginPacketUsr.setInt( 4, 52 );

		loginPacketUsr.setInt( 8, 20010 );
		loginPacketUsr.setBytes( 12, GameUtil.session.getUserName( ), GameUtil.session.getUserName( ).length );
		loginPacketUsr.setBytes( 32, GameUtil.session.getPassword( ), GameUtil.session.getPassword( ).length );
		// The session's attempt counter goes in the top byte. For example, attempt 3 gives
		// 0x03000000.
		int ver_flags = GameUtil.session.attempt << 24;

		loginPacketUsr.setInt( 48, ver_flags );

		// 下面就是获取imei，设置imei的过程：
		String imei = System.getProperty( "phone.imei" );

		// The phone.imei system property is parsed as a decimal long, so a non-numeric value makes
		// Long.parseLong throw NumberFormatException. An absent property gives zero in both
		// halves.
		final long imeiNumber = imei == null ? 0 : Long.parseLong( imei );
		// 先设置低4字节，再设置高4字节：
		loginPacketUsr.setInt( 52, ( int ) ( imeiNumber & 0xFFFFFFFFL ) );
		// The arithmetic shift by 32 stores the high word at 56, after the low word at 52.
		loginPacketUsr.setInt( 56, ( int ) ( imeiNumber >> 0x20 ) );
		// 设置其他的信息：
		if ( imei != null )
		{
			// When the IMEI is present, it is also appended as text after a zero byte and ends
			// with a zero byte.
			loginPacketUsr.setByte( 60, ( byte ) 0 );

			byte[] imeiBytes = GameUtil.toBytes( imei );
			loginPacketUsr.setBytes( 61, imeiBytes, imeiBytes.length );
			int pos = 61 + imeiBytes.length;
			loginPacketUsr.setByte( pos, ( byte ) 0x00 );

			pos++;
			// The body length is recomputed to cover the appended text. For example, if toBytes
			// yields 15 bytes, pos ends at 77 and the length becomes 69 instead of 52.
			loginPacketUsr.setInt( 4, pos - 8 );
		}

		if ( conn.send( loginPacketUsr, 0x80000100 ) == false )
		{
			return -10;
		}
		// A status of 1 means the login was accepted; any other value is returned as the error
		// code.
		int loginStatus = readLoginStatus( conn.lastReply );
		conn.endSync( );
		if ( loginStatus != 1 )
		{
			return loginStatus;
		}

		final Packet loginLobbyPacket = new Packet( 12 );
		loginLobbyPacket.setInt( 0, 258 );
		loginLobbyPacket.setInt( 4, 4 );
		loginLobbyPacket.setInt( 8, 20010 );

		if ( conn.send( loginLobbyPacket, 0x80000102 ) == false )
		{
			return -11;
		}
		// readRoomList stores the rooms and returns the total user count, with the top bit set
		// when the server reports itself full.
		server.load = readRoomList( conn.lastReply, multiRoom );
		conn.endSync( );
		if ( ( server.load & 0x80000000 ) == 0x80000000 )
		{
			server.full = true;
			server.load &= 0x7fffffff;
			return -12;
		}
		server.full = false;
		// On the multi-room path, currentServer changes only after enterSelected succeeds.
		if ( !multiRoom )
		{
			currentServer = server;
		}
		return 0;
	}

	/**
	 * Parses the room list reply. It has a flag int at 8, a room count short at 12 and 48-byte
	 * records from 16: a 40-byte id, 4 skipped bytes, a user count short whose top bit means full,
	 * and 2 skipped bytes. Variable fields follow. For example, rooms with 5 and 7 users return
	 * 12, or 0x8000000C when flag bit 2 is set.
	 */
	private final int readRoomList( Packet data, boolean multiRoom )
	{
		final int res_flag = data.getInt( 8 );
		short count = data.getShort( 12 );
		RoomInfo[] result = new RoomInfo[count];
		int pos = 16;
		int totalUserCount = 0;

		for ( int i = 0; i < count; ++i )
		{
			result[i] = new RoomInfo( );
			data.readBytes( pos, result[i].id, 40 );
			result[i].name = GameUtil.nameOf( result[i].id );
			pos += 40;

			pos += 2;
			pos += 2;

			// 0x8000 marks a full room; the remaining 15 bits are the user count.
			result[i].count = data.getShort( pos );
			result[i].full = ( result[i].count & 0x8000 ) == 0x8000;
			result[i].count &= 0x7fff;
			totalUserCount += result[i].count;

			pos += 2;
			pos += 2;
		}

		// 跳过每个房间后面的字符串
		for ( int i = 0; i < count; i++ )
		{
			// Each trailing field is an int length followed by that many bytes.
			int nextLen = data.getInt( pos );
			pos += 4;
			pos += nextLen;
		}
		if ( ( res_flag & 0x00000002 ) == 0x00000002 )
		{
			totalUserCount |= 0x80000000; // marked as full
		}

		// The multi-room list is kept apart so the current rooms stay valid until the switch
		// succeeds.
		if ( multiRoom )
		{
			roomList = result;
		}
		else
		{
			rooms = result;
		}
		return totalUserCount;
	}

	/**
	 * Reads the login status int at 8. Status 6 carries text at 36, which is kept in gameNote for
	 * showLoginError. On success, pageIndex comes from 12.
	 */
	private final int readLoginStatus( Packet data )
	{
		final int loginStatus = data.getInt( 8 );
		if ( 6 == loginStatus )
		{
			gameNote = data.readString( 36 );
		}
		if ( loginStatus != 1 ) // 登陆失败.
		{
			return loginStatus;
		}

		if ( GameUtil.guestMode )
		{
			// 没有保存用户名时，使用来宾名
			byte[] name = GameUtil.session.getUserName( );
			// A guest with no stored name, or one of 7 bytes or fewer, gets "#guest" plus the
			// number at offset 16, lowercased.
			if ( null == name || name.length <= 7 )
			{
				String guestName = new StringBuffer( ).append( "#guest" )
						.append( GameUtil.intToString( data.getInt( 16 ) ) )
						.toString( ).toLowerCase( );
				GameUtil.session.setGuestName( GameUtil.toBytes( guestName ) );
			}
		}
		pageIndex = data.getInt( 12 );

		return loginStatus;
	}

	/**
	 * Shows the message for a login error and returns the action selectServer acts on: 1 to try
	 * another server, 2 to show the retry prompt and 0 to stop. errorMessage is filled only for
	 * cases that return 1 or 2, so enterRoom can prefix it to its prompt.
	 */
	private final int showLoginError( int error_code )
	{
		String message = null;
		String warning = null;
		errorMessage = null;
		int action = 0;

		if ( error_code == 0 )
		{
			return 1;
		}

		switch ( error_code )
		{
		case -12 :
			errorMessage = "服务器满,请选择其他的服务器.";
			action = 1;
			break;
		case -11 :
		case -10 :
			errorMessage = "向连接游戏服务器发送消息失败请稍后再试...";
			action = 2;
			break;
		case -2 :
			errorMessage = "连接游戏服务器失败请稍后再试...";
			action = 2;
			break;
		case 2 :
			errorMessage = "服务器现在太忙,请稍后再进入.";
			action = 1;
			break;
		case 3 :
			warning = "您的游戏版本太旧了,请下载新的版本.";
			break;
		case 4 :
			warning = "您的软件已经超过免费使用期,请交费后再进入.";
			break;
		case 5 :
			warning = "试用版已到期,您需要重新下载缴费版.";
			break;
		case 6 :
			warning = gameNote;
			action = 0;
			break;
		case 8 :
			message = "您输入的用户名没有在星河天地注册过,请注册后再进入.";
			break;
		case 9 :
			warning = "您使用的是未经星河授权的oem版软件,不能进入,请与你的设备提供商联系.";
			break;
		case 16 :
			warning = "已有一个相同名字的在服务器中存在,您不能进入.";
			break;
		case 32 :
			message = "用户名或密码输入错误,请输入正确的用户名和密码.";
			break;
		case 64 :
			errorMessage = "服务器人满,请稍候再进入.";
			action = 1;
			break;
		default :
			errorMessage = "服务器忙,请稍后再进入.";
			action = 1;
			break;
		}
		// A message text takes precedence over a warning; errorMessage-only cases show nothing
		// here.
		if ( message == null )
		{
			if ( warning != null )
				GameUtil.showMessage( null, warning, 3 );
		}
		else
		{
			GameUtil.showMessageText( message );
		}
		return action;
	}

	/**
	 * Joins a room and returns 0 on success, -1 when pickRoom finds none and -2 when joining
	 * fails. Like selectServer, it tries a given room once and otherwise up to two rooms,
	 * excluding the first on the second try. It closes netConn whenever it returns an error.
	 */
	private final int enterRoomFlow( RoomInfo room )
	{
		int result = 0, error = 0;
		RoomInfo nextRoom = null;
		do
		{
			if ( null == room )
			{
				nextRoom = pickRoom( nextRoom, false );
				if ( null == nextRoom )
				{
					netConn.close( );
					netConn = null;
					GameUtil.showAlert( "", "进入游戏房间失败,请稍后再试." );
					return -1;
				}
			}
			else
			{
				nextRoom = room;
			}
			++error;
			result = joinRoom( nextRoom, false );
			if ( 0 == result )
			{
				break;
			}
			if ( error == 2 || room != null )
			{
				netConn.close( );
				netConn = null;
				return -2;
			}
		} while ( true );
		return 0;
	}

	/**
	 * Sends a join request over netConn or netConnRoom and lets applyRoomState rebuild the room
	 * from the reply. It returns 0 on success and -20 on a send or parse failure. On success it
	 * sends two keep-alives, saves the room id in the session and shows the room screen.
	 */
	private final int joinRoom( RoomInfo room, boolean multiRoom )
	{
		NetConnection conn = ( multiRoom ? netConnRoom : netConn );
		Packet packet;

		// The join request carries the user name at 8, the password at 28 and the room id at 44;
		// its body length is 92.
		packet = new Packet( 100 );

		packet.setInt( 0, 260 );
		packet.setInt( 4, 92 );

		// 加入房间设置.
		// 用户名
		packet.setBytes(
						8, GameUtil.session.getUserName( ), GameUtil.session.getUserName( ).length );
		// 密码
		packet.setBytes(
						28, GameUtil.session.getPassword( ), GameUtil.session.getPassword( ).length );
		// 房间ID.
		packet.setBytes( 44, room.id, room.id.length );

		if ( conn.send( packet, 0x80000104 ) == false )
		{
			return -20;
		}
		// The count before the join, so the server load can be adjusted by the difference.
		short userCount = room.count;
		int result = applyRoomState( conn.lastReply, room, multiRoom );

		if ( result != 0 )
		{
			if ( multiRoom )
			{
				conn.close( );
				netConnRoom = null;
			}
			return -20;
		}
		conn.endSync( );
		if ( !multiRoom )
		{
			// Example: the room listed 20 users and the reply reports 23, so the load grows by 3.
			// On the multi-room path, currentServer is still the old server, so the change is
			// skipped.
			currentServer.load += ( room.count - userCount );
		}

		sendKeepAlive( );
		sendKeepAlive( );
		// 保存当前
		GameUtil.session.roomKey = currentRoom.id;
		// The session state is set to 3 after a room join, 2 after a game server login and 1 after
		// the login server.
		GameUtil.session.setState( 3 );
		if ( roomScreen != null )
		{
			if ( roomScreen.chat != null )
			{

				roomScreen.chat.show(
										new StringBuffer( ).append( currentServer.describe( ) ).append( ", " )
												.append( currentRoom.name ).toString( ) );
			}
			glWorld.display.setCurrent( roomScreen );
		}
		return 0;

	}

	/**
	 * Chooses from rooms or roomList. By Java precedence, the saved room key is searched when it
	 * exists on the single-connection path, or whenever a room is excluded; otherwise the first
	 * room is taken. A full or excluded choice is replaced by the most populated room that is
	 * neither. If none qualifies, it is replaced by the least populated room. Example: counts 40
	 * (full), 12 and 25 give 25.
	 */
	private final RoomInfo pickRoom( RoomInfo excluded, boolean multiRoom )
	{
		RoomInfo[] roomSet;
		if ( multiRoom )
		{
			roomSet = roomList;
		}
		else
		{
			roomSet = rooms;
		}

		RoomInfo selected = null;
		if ( null != GameUtil.session.roomKey && GameUtil.session.roomKey.length > 1 && !multiRoom
				|| excluded != null )
		{
			selected = roomSet[0];
			// 首先查找是不是有保存的房间信息：
			for ( int i = 0; i < roomSet.length; ++i )
			{
				if ( GameUtil.compareBytes( roomSet[i].id, GameUtil.session.roomKey ) == 0 )
				{
					selected = roomSet[i];
					break;
				}
			}
		}
		else
		{
			selected = roomSet[0];
		}
		// 选中的房间已满或被排除时，改选人数最多的未满房间
		if ( selected.full || selected == excluded )
		{
			// Ties keep the earlier room, because only a strictly higher count replaces the
			// candidate.
			RoomInfo candidate = null;
			for ( int i = 0; i < roomSet.length; ++i )
			{
				if ( !( roomSet[i].full ) && roomSet[i] != excluded )
				{
					if ( candidate != null )
					{
						if ( roomSet[i].count > candidate.count )
						{
							candidate = roomSet[i];
						}
					}
					else
					{
						candidate = roomSet[i];
					}
				}
			}
			if ( candidate != null )
			{
				selected = candidate;
			}
			else
			{
				// 选择同时在线数最少的一个
				for ( int i = 0; i < roomSet.length; ++i )
				{
					// The fallback ignores exclusion and fullness and only minimizes the user
					// count.
					if ( roomSet[i].count < selected.count )
					{
						selected = roomSet[i];
					}
				}
			}
		}
		return selected;
	}

	/**
	 * Decodes the join reply: status at 8, room key at 12, counts at 56, 60 and 62, a 40-byte
	 * title at 64, a level at 104 and an extra field at 148. The record layout follows, then one
	 * record per user. It returns the status when it is not 1, -21 for a malformed reply and 0
	 * once the room is installed.
	 */
	private final int applyRoomState(
			Packet reply,
			RoomInfo selected,
			boolean multiRoom )
	{
		int first = reply.getInt( 8 );
		// A non-1 status returns before any state changes, so a rejected multi-room join leaves
		// the old connection in place.
		if ( first != 1 )
		{
			return first;
		}
		// The new room accepted the user, so the old connection is closed and the second one
		// becomes the main connection.
		if ( multiRoom )
		{
			netConn.close( );
			netConn = netConnRoom;
			netConnRoom = null;
		}
		// The server may place the user in a different room than requested; the key from the reply
		// decides, and a matching entry in rooms replaces the selection.
		reply.readBytes( 12, roomKey, roomKey.length );
		RoomInfo room = selected;
		// 保证进入的游戏房间是需要进入的房间
		if ( GameUtil.compareBytes( selected.id, roomKey ) != 0 )
		{
			for ( int i = 0; i < rooms.length; ++i )
			{
				if ( GameUtil.compareBytes( rooms[i].id, roomKey ) == 0 )
				{
					room = rooms[i];
					System.arraycopy( room.id, 0, roomKey, 0, room.id.length );
					break;
				}
			}
		}
		room.count = reply.getShort( 56 );
		room.tableCount = reply.getShort( 60 );
		room.userCapacity = reply.getShort( 62 );
		room.roomTitle = new byte[40];
		reply.readBytes( 64, room.roomTitle, 40 );
		room.level = reply.getShort( 104 );
		// 其他数据.
		int extraLength = reply.stringLength( 148 );
		// The extra field must lie inside the reply before it is copied.
		if ( !fits( reply, 148, extraLength ) )
		{
			return -21;
		}
		// 如果含有额外的数据：
		if ( GameUtil.extraData == null && extraLength > 1 )
		{
			// Kept only the first time, since the check requires GameUtil.extraData to still be
			// null.
			GameUtil.extraData = new byte[extraLength];
			reply.readBytes( 148, GameUtil.extraData, extraLength );
		}
		int offset = 148 + extraLength;
		// 记录数据.
		recordCount = reply.readByte( offset );
		// One count byte, then that many type bytes; fits rejects a count that overruns the reply.
		offset++;
		if ( !fits( reply, offset, recordCount ) )
		{
			recordCount = 0;
			return -21;
		}
		this.recordTypes = new byte[recordCount];
		reply.readBytes( offset, recordTypes, recordCount );
		offset += recordCount;

		// Types with bit 0x40 have no descriptive field; each other type is followed by one
		// variable field that is skipped.
		for ( int i = 0; i < recordCount; ++i )
		{
			if ( ( recordTypes[i] & 0x40 ) == 0x40 )
			{
				continue;
			}
			final int len = reply.stringLength( offset );
			offset += len;
		}

		// RoomScreen is created here on the first join so table exists before cards are seated.
		if ( null == roomScreen )
		{
			roomScreen = new RoomScreen( glWorld );
			roomScreen.controller = this;
			table = roomScreen.table;
		}

		table.setTableCount( room.tableCount );
		table.reset( );
		table.selectTable( 0 );
		// 初始化相关的变量.
		if ( cards != null && room.userCapacity <= cards.size( ) - 15 )
		{
			// The existing table is cleared when it holds at least 15 more entries than the new
			// room's capacity; otherwise a new Hashtable is sized at capacity plus 15.
			cards.clear( );
		}
		else
		{
			cards = new Hashtable( room.userCapacity + 15 );
		}
		selfCard = null;
		placeCard.row = -1;
		placeCard.col = -1;
		// room.count records follow; readCard returns -1 for an unknown field type or an oversized
		// name.
		for ( int i = 0; i < room.count; ++i )
		{
			offset = readCard( reply, offset, false );
			if ( -1 == offset )
			{
				return -21;
			}
		}
		// 三个座位都有人坐下的桌子设为游戏中
		Card c;
		int count = 0;
		int tableTotal = table.tableCount( );
		// A table whose three seats all hold status-2 cards is marked as phase 2; count is reset
		// after each table.
		for ( int m = 0; m < tableTotal; ++m )
		{
			for ( int n = 0; n < 3; ++n )
			{
				c = table.cardAt( m, n );
				if ( null != c && c.status == 2 )
				{
					++count;
				}
			}
			if ( count == 3 )
			{
				table.tables[m].phase = 2;
			}
			count = 0;
		}
		// The decoded data must end exactly at the header length plus 12. For example, a length of
		// 500 must end at offset 512, otherwise the reply is rejected.
		if ( offset != reply.getInt( 4 ) + 12 )
		{
			return -21;
		}
		currentRoom = room;
		inRoom = true;
		System.gc( );
		return 0;
	}

	/**
	 * Decodes one user record field by field in recordTypes order and adds it to cards. It marks
	 * the user's own card and places cards with status 1 or 2 on the table. It returns the offset
	 * after the record, or -1.
	 */
	private final int readCard(
			Packet reply,
			int p,
			boolean refreshTable )
	{
		int point = p;
		Card card = new Card( );
		for ( int j = 0; j < recordCount; ++j )
		{
			point = readField( reply, card, point, recordTypes[j] );
			if ( -1 == point )
			{
				return point;
			}
		}
		cards.put( GameUtil.toKey( card.id ), card );
		// Only the first card whose id matches the session user name becomes selfCard.
		if ( selfCard == null && GameUtil.compareBytes( GameUtil.session.getUserName( ), card.id ) == 0 )
		{
			card.self = true;
			selfCard = card;
			if ( selfCard.row >= 0 )
			{
				table.tables[card.row].mine = true;

			}
		}
		// Statuses 1 and 2 occupy a seat; other statuses leave the table untouched. refreshTable
		// is set for single-user updates after the room is loaded.
		if ( card.status == 2 || card.status == 1 )
		{
			table.setCard( card.row, card.col, card );
			if ( refreshTable )
			{
				table.tables[card.row].refresh( ); // data changed
			}
		}
		return point;
	} // readCard

	/**
	 * Decodes one field at offset into card and returns the next offset, or -1 for an unknown code
	 * or a name that does not fit. Bit 0x80 selects a second code table whose fields are only
	 * skipped. Example: type 0x03 reads a score int and advances 4 bytes, while type 0x83 just
	 * advances 2 bytes.
	 */
	private final int readField(
			Packet data,
			Card card,
			int offset,
			byte type )
	{
		int offs = offset;
		int length = 0;
		if ( ( type & 0x80 ) != 0x80 )
		{
			// The low six bits select the field.
			switch ( ( byte ) ( type & 0x3f ) )
			{
			// The id is copied at card.id's length, while the offset advances by the field span.
			case 0 :
				length = data.stringLength( offs );
				data.readBytes( offs, card.id );
				offs += length;
				break;
			case 1 :
				length = data.stringLength( offs );
				if ( length > card.name.length || !fits( data, offs, length ) )
				{
					return -1;
				}
				System.arraycopy( data.bytes( ), offs, card.name, 0, length );
				offs += length;
				break;
			case 2 :
				card.role = data.readByte( offs );
				offs++;
				break;
			case 3 :
				card.score = data.getInt( offs );
				offs += 4;
				break;
			case 4 :
				card.wins = data.getInt( offs );
				offs += 4;
				break;
			case 5 :
				card.losses = data.getInt( offs );
				offs += 4;
				break;
			case 6 :
				card.coins = data.getInt( offs );
				offs += 4;
				break;
			case 7 :
				card.power = data.getShort( offs );
				offs += 2;
				break;
			case 8 :
				card.rank = data.getShort( offs );
				offs += 2;
				break;
			case 9 :
				card.mark = data.readByte( offs );
				offs++;
				break;
			case 10 :
				offs++;
				break;
			case 11 :
				card.gold = data.getInt( offs );
				offs += 4;
				break;
			case 12 :
				card.status = data.readByte( offs );
				offs++;
				break;
			case 13 :
				card.row = data.getShort( offs );
				offs += 2;
				break;
			case 14 :
				card.col = data.readByte( offs );
				offs++;
				break;
			case 15 :
				card.ready = data.readByte( offs ) != 0;
				offs++;
				break;
			case 16 :
				// Only the low 7 bits decide whether the hand is raised.
				if ( ( data.readByte( offs ) & 0x7f ) == 0 )
				{
					card.handRaised = false;
				}
				else
				{
					card.handRaised = true;
				}
				offs++;
				break;
			case 17 :
				offs++;
				break;
			case 18 :
				offs += 2;
				break;
			case 19 :
				length = data.stringLength( offs );
				offs += length;
				break;
			case 20 :
				offs += 2;
				break;
			default :
				return -1;
			}// switch
		}
		else
		{
			// Skip-only fields have fixed widths except code 8, which is a variable field.
			switch ( ( byte ) ( type & 0x3f ) )
			{
			case 1 :
				offs++;
				break;
			case 2 :
				offs++;
				break;
			case 3 :
				offs += 2;
				break;
			case 4 :
				offs += 2;
				break;
			case 5 :
				offs += 4;
				break;
			case 6 :
				offs += 4;
				break;
			case 7 :
				offs += 4;
				break;
			case 8 :
				offs += data.stringLength( offs );
				break;
			case 9 :
				offs += 2;
				break;
			default :
				return -1;
			}
		}
		return offs;
	} // readField

	/**
	 * The new user's record starts at 12 and uses the layout from the join reply. The room and
	 * server counts grow by one.
	 */
	private final boolean onCardAdded( Packet data )
	{

		readCard( data, 12, true );
		currentRoom.count++;
		currentServer.load++;
		return true;

	}

	/**
	 * The departing user's id is at 12. Counts drop only if the card was known, so a repeated
	 * removal changes nothing.
	 */
	private final boolean onCardRemoved( Packet data )
	{
		data.readBytes( 12, keyBuffer );
		final Card c = ( Card ) cards.remove( GameUtil.toKey( keyBuffer ) );
		if ( c == null )
		{
			return true;
		}
		currentRoom.count--;
		currentServer.load--;
		return true;
	}

	/**
	 * Returns the seat only when it is the one currently shown, that is, on the current table and
	 * the current seat. Changes elsewhere need no immediate redraw.
	 */
	private final Seat findSeat( int row, int col )
	{
		TableView tableView = table.tableAt( row );
		if ( tableView == null || table.currentTable( ) != tableView )
		{
			return null;
		}
		Seat result = tableView.seatAt( col );
		if ( result == null || tableView.currentSeat( ) != result )
		{
			return null;
		}
		return result;
	}

	/**
	 * Applies a user's new position and status. The id is at 12, the status short at 32, the table
	 * at 34, the seat at 36 and the ready flag at 40. It clears a pending placeholder when the
	 * change lands on that seat and updates the table for the user's own moves and for others
	 * sitting or standing.
	 */
	private final boolean onCardChanged( Packet packet )
	{
		packet.readBytes( 12, keyBuffer );
		Card card = findCard( keyBuffer );
		if ( card == null )
		{
			return true;
		}
		// The visible seat is looked up at the old position first, then at the new one if the old
		// one was not visible.
		seat = findSeat( card.row, card.col );

		short oldTable = card.row;
		byte oldSeat = card.col;
		byte oldState = card.status;
		// Read as a short so bit 0x8000 can be tested below; card.status keeps only the low byte.
		short newState = packet.getShort( 32 );

		card.status = ( byte ) newState;
		card.row = packet.getShort( 34 );
		card.col = ( byte ) packet.getShort( 36 );
		card.ready = ( packet.getShort( 40 ) != 0 );

		if ( null == seat )
		{
			seat = findSeat( card.row, card.col );
		}
		// The server answered the pending sit request at this seat, so the placeholder is taken
		// off the table and the request is no longer pending.
		if ( placeCard.row >= 0 && 
				card.row == placeCard.row && card.col == placeCard.col )
		{
			setBusy( false );
			if ( placeCard.status == 66 )
			{
				table.setCard( placeCard.row, placeCard.col, null );
			}
			table.refreshSeat( placeCard.row, placeCard.col );
			placeCard.row = -1;
		}
		if ( card == selfCard && oldTable > -1 && oldSeat > -1 )
		{
			setBusy( false );
		}

		// Nothing visible changed.
		if ( oldTable == card.row && oldSeat == card.col && oldState == card.status )
		{
			return true;
		}

		// 自己的情况.
		final boolean self = ( selfCard == card );
		// Bit 0x8000 on the user's own card only asks for a redraw of that card.
		if ( self )
		{
			setBusy( false );

			if ( ( newState & 0x8000 ) == 0x8000 )
			{
				selfCard.update( );
				return true;
			}
			// Leaving a table: the table is no longer marked as the user's, and a seated card (old
			// status 1) is removed.
			if ( oldTable >= 0 && card.row < 0 ) // from my table
			{
				selfCard.handRaised = false;
				table.tables[oldTable].mine = false;
				if ( oldState == 1 )
				{
					table.setCard( oldTable, oldSeat, null );
				}
				table.tables[oldTable].refresh( ); // data changed
				return true;
			}
			// Arriving at a table or changing status there. A seated own card goes into an empty
			// seat, and with autoReady the hand is raised at once.
			if ( card.row >= 0 && ( oldTable != card.row || oldState != card.status ) ) // to my table.
			{
				if (
						selfCard.status == 1 && table.cardAt( selfCard.row, selfCard.col ) == null
				)
				{
					table.setCard( selfCard.row, selfCard.col, selfCard );
					if ( GameUtil.session.autoReady )
					{
						sendRaiseHand( );
					}
				}
				if ( !( table.tables[selfCard.row].mine ) )
				{
					table.tables[selfCard.row].mine = true;
					table.tables[selfCard.row].refresh( ); // data changed
				}
				table.refreshSeat( selfCard.row, selfCard.col );
				return true;
			}
			return true;
		}

		// Other users: a seated card (status 1) fills an empty seat, and status 3 on an occupied
		// seat changes nothing.
		final Card c = table.cardAt( card.row, card.col );
		if ( card.row >= 0 ) // at some table
		{
			if ( c != null && card.status == 3 )
			{
				return true;
			}
			if ( c == null && card.status == 1 )
			{
				table.setCard( card.row, card.col, card );
				table.refreshSeat( card.row, card.col );
				return true;
			}
			return true;
		}
		// A user who stood up is removed only if the seat still holds that same card.
		if ( oldTable >= 0 && table.cardAt( oldTable, oldSeat ) == card ) // 原来坐在这个座位
		{
			card.handRaised = false;
			table.setCard( oldTable, oldSeat, null );
			table.refreshSeat( oldTable, oldSeat );
			return true;
		}
		if ( oldTable >= 0 && oldState == 3 ) // 原来在旁观
		{
			return true;
		}

		return true;
	}// onCardChanged

	/**
	 * Looks up a card by id. When the hashed key leads to a card with a different id, all cards
	 * are scanned. The scan ends with null when the Enumeration throws NoSuchElementException.
	 */
	public final Card findCard( byte[] id )
	{
		Card result = ( Card ) cards.get( GameUtil.toKey( id ) );
		if ( result == null )
		{
			return null;
		}
		if ( GameUtil.compareBytes( id, result.id ) != 0 )
		{
			Enumeration e = cards.elements( );
			Card c;
			while ( true )
			{
				try
				{
					c = ( Card ) e.nextElement( );
				}
				catch ( NoSuchElementException ex )
				{
					return null;
				}
				if ( GameUtil.compareBytes( id, c.id ) == 0 )
				{
					break;
				}
			}
			return c;
		}
		return result;
	}

	/**
	 * 解析聊天消息(0x80000301): 发送者 id 在 12 (20 字节), 文字在 32.
	 * 
	 * @return 发送者的昵称(不在房间里时为其 id)和文字.
	 */
	public final RoomPacket parse( byte[] frame )
	{
		Packet p = new Packet( 0 );
		p.setData( frame );
		byte[] id = new byte[20];
		p.readBytes( 12, id, 20 );
		// cards is null before the first room join, so the sender's raw id is used as the name.
		Card card = ( cards == null ) ? null : findCard( id );
		RoomPacket message = new RoomPacket( );
		message.name = GameUtil.nameOf( card == null ? id : card.name );
		message.text = p.readString( 32 );
		return message;
	}

	/**
	 * Dispatches a pushed packet by type and returns true in every case; unknown types are
	 * ignored. Several handlers leave the visible seat in the seat field for the refresh that
	 * follows.
	 */
	public final boolean onPacket( int packetType, Packet packet )
	{
		switch ( packetType )
		{
		case 0x80000105 :
			onCardAdded( packet );
			break;
		case 0x80000106 :
			onCardRemoved( packet );
			break;
		case 0x80000107 :
			onCardChanged( packet );

			// After a seat change, the visible seat is redrawn, and a busy panel gets
			// sendAction(0, null, false).
			if ( seat != null )
			{
				roomScreen.refreshSeat( seat, true );
				if ( roomScreen.panel.busy )
				{
					roomScreen.sendAction( 0, null, false );
				}
			}
			break;
		case 0x80000108 :
			onGameStart( packet, 0 );
			break;
		case 0x80000109 :
			onTableUpdate( packet );
			if ( seat != null )
			{
				roomScreen.refreshSeat( seat, true );
			}
			break;
		case 0x8000010C :
			onHandRaised( packet );
			break;
		// Same as game start but with force 1, which onGameStart treats as a return after a
		// disconnect; the start is delayed by 500 ms.
		case 0x8000010F :
			try
			{
				Thread.sleep( 500 );
			}
			catch ( InterruptedException e )
			{
			}
			onGameStart( packet, 1 );
			break;
		case 0x80000111 :
			onKicked( packet );
			break;
		case 0x80000112 :
			onStandUp( packet );
			break;
		case 0x00000110 :
			onTimeSync( packet );
			break;
		case 0x00000113 :
			onRoomStatus( packet );
			break;
		case 0x00000120 :
			onPlayers( packet );
			break;
		case 0x00000225 :
			onNotice( packet );
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Error code 11 is ignored before the room screen exists.
	 */
	public final void showMessage( int errorCode, String message )
	{ // 网络异常.
		if ( 11 == errorCode && null == roomScreen )
		{
			return;
		}
		GameUtil.showMessage( null, message, 3 );
	}

	/**
	 * Outside a game the user is told to restart; inside a game only the user's own seat is
	 * cleared.
	 */
	public final void onConnectionLost( )
	{
		// 如果游戏还没有进入,则直接通知断线
		if ( !inGame )
		{
			GameUtil.showMessage(
									null, "您与服务器失去连接,可能是网络问题,您需要退出游戏重新进入.", 3,
									null );
		}
		else
		{
			leaveSeatAndRefresh( );
		}
	}

	/**
	 * Sends a keep-alive at most once per 60,000 ms of ticks. For example, ticks of 130,000 after
	 * a last send at 60,000 gives 70,000, so one is sent.
	 */
	public final void onTimeout( long ticks )
	{
		if ( ticks - lastKeepAlive > 60000 )
		{
			lastKeepAlive = ticks;
			sendKeepAlive( );
		}
	}

	private final void leaveSeatAndRefresh( )
	{
		// Any exception from the table lookups is swallowed so selfCard.update still runs.
		try
		{
			if ( selfCard.row != -1 && selfCard.col != -1 )
			{
				if ( selfCard.status == 2 )
				{
					table.setCard( selfCard.row, selfCard.col, null );
				}

				table.tables[selfCard.row].mine = false;
			}
		}
		catch ( Exception e )
		{
		}
		selfCard.update( );
	}

	/**
	 * Runs the work requested by a BackgroundTask, off the UI thread. Signal 1 connects to the
	 * login server, 2 enters a room, 3 starts the game canvas, 4 changes room and 5 changes
	 * server.
	 */
	public final void onEvent( int signal, Object params )
	{
		switch ( signal )
		{
		// On success the login form is shown; on failure connectServer has already shown its
		// error.
		case 1 :
			loadServerList( );
			if ( connectServer( servers[serverIndex] ) == 0 )
			{
				selectedServer = servers[serverIndex];
				registerCallback = new RegisterCallback( glWorld );
				registerCallback.showLoginForm( );
				return;
			}
			break;
		// Each successful entry increments the session attempt counter, which loginToServer sends
		// in the top byte of the flag word.
		case 2 :
			if ( enterRoom( null, null, false ) )
			{
				registerCallback = null;
				GameUtil.session.attempt++;
				GameUtil.session.setAttempt( GameUtil.session.attempt );
				return;
			}
			break;
		// tableCanvas is reused across games and starts from the savedState filled in by
		// onGameStart.
		case 3 :
			if ( null == tableCanvas )
			{
				tableCanvas = new TableCanvas( glWorld, this );
			}
			if ( tableCanvas.start( savedState ) )
			{
				inGame = true;
				roomScreen.chat.suspend( );
				glWorld.display.setCurrent( tableCanvas );
			}
			else
			{
				GameUtil.showMessage(
										null, "启动游戏失败", 1, roomScreen );
				selfCard.status = 0;
			}
			setBusy( false );
			break;
		// In a room the join reuses the current connection. A failed join restores the previous
		// selection in the form.
		case 4 :
			if ( inRoom )
			{ // 大厅切换游戏房间.
				int errorCode = joinRoom( rooms[roomChoice.getSelectedIndex( )], false );
				if ( errorCode == 0 )
				{
					glWorld.display.setCurrent( roomScreen );
				}
				else
				{
					roomChoice.setSelectedIndex( currentRoomIndex, true );
				}
			}
			else
			{
				enterRoom( null, rooms[roomChoice.getSelectedIndex( )], true );
			}
			break;
		// In a room, a second connection is used; otherwise a normal login is done to
		// pendingServer.
		case 5 :
			if ( inRoom )
			{
				enterSelected( );
			}
			else
			{
				enterRoom( pendingServer, null, false );
			}
			break;
		default :
			break;
		}
	}

	/**
	 * Type 272 with an 8-byte body, carrying the low 32 bits of the current time at 12. It is sent
	 * without waiting for a reply.
	 */
	private final void sendKeepAlive( )
	{
		if ( keepAlivePacket == null )
		{
			keepAlivePacket = new Packet( 16 );
			keepAlivePacket.setInt(
									0, 272 );
			keepAlivePacket.setInt( 4, 8 );
		}
		keepAlivePacket.setInt( 12, ( int ) System.currentTimeMillis( ) );
		netConn.send( keepAlivePacket, -1 );
	}

	/**
	 * Sends a seat request with the action at 8, the table at 10 and the seat at 12. The busy
	 * state is set first and cleared only if the send fails; otherwise the server's answer clears
	 * it through a handler.
	 */
	public final void sendSeat(
			short act,
			short tabNumber,
			short seatNumber )
	{
		setBusy( true );
		if ( seatPacket == null )
		{
			seatPacket = new Packet( 32 );
			seatPacket.setInt(
								0, 263 );
			seatPacket.setInt( 4, 24 );
			seatPacket.setByte( 16, ( byte ) 0 );
		}

		seatPacket.setShort( 8, act );
		seatPacket.setShort( 10, tabNumber );
		seatPacket.setShort( 12, seatNumber );
		if ( netConn.send( seatPacket, -1 ) == false )
		{

			setBusy( false );
		}
	}

	/**
	 * Asks the server to start the game at the user's table, whose number is written at 8 on each
	 * call.
	 */
	private final void sendStart( )
	{
		setBusy( true );
		if ( startPacket == null )
		{
			startPacket = new Packet( 20 );
			startPacket.setInt(
								0, 264 );

			startPacket.setInt( 4, 12 );
			startPacket.setInt( 12, 3 );
			startPacket.setInt( 16, 0 );
		}

		// Only the table number changes between sends.
		startPacket.setShort( 8, selfCard.row );

		if ( netConn.send( startPacket, -1 ) == false )
		{
			setBusy( false );
		}

	}

	/**
	 * Shows the placeholder at the chosen seat at once. If the user is already seated with status
	 * 1, a stand-up request (action 0, table -1, seat -1) goes out before the sit request (action
	 * 1).
	 */
	public final void sitAt( int table, int seat )
	{
		placeCard.status = 66;
		placeCard.row = ( short ) table;
		placeCard.col = ( byte ) seat;
		this.table.setCard( table, seat, placeCard );
		if ( selfCard.row >= 0 && selfCard.status == 1 )
		{
			// 坐下之前，保证离开先前的位置
			sendSeat( ( short ) 0, ( short ) -1, ( short ) -1 );
		}

		sendSeat( ( short ) 1, ( short ) table, ( short ) seat );
	}

	/**
	 * Sends the ready request, type 268 with the value 1 at 8.
	 */
	public final void sendRaiseHand( )
	{
		setBusy( true );
		if ( readyPacket == null )
		{
			readyPacket = new Packet( 12 );
			readyPacket.setInt(
								0, 268 );
			readyPacket.setInt( 4, 4 );
			readyPacket.setInt( 8, 1 );
		}
		if ( netConn.send( readyPacket, -1 ) == false )
		{
			setBusy( false );
		}

	}

	/**
	 * Applies a raised-hand change. The id is at 12 and the flag at 32, and only seated cards
	 * (status 1) are affected. When all three seats at that table hold raised hands and one of
	 * them is the user's own card, this client sends the start request.
	 */
	private final boolean onHandRaised( Packet buffer )
	{
		buffer.readBytes( 12, keyBuffer );
		Card card = findCard( keyBuffer );
		if ( card == null )
		{
			return true;
		}
		if ( card.status != 1 )
		{
			return true;
		}
		card.handRaised = ( buffer.getInt( 32 ) != 0 );

		if ( card == selfCard )
		{
			setBusy( false );
		}
		else
		{
			table.refreshSeat( card.row, card.col ); // data changed
		}
		// 三个座位都已举手且自己在其中时发送开始消息
		Card iteration = null;
		// Example: seats 0 and 1 are raised and the user at seat 2 raises, so all_ready and
		// self_exist both hold and the start request is sent.
		boolean self_exist = false, all_ready = true;
		for ( int i = 0; i < 3; ++i )
		{
			iteration = table.cardAt( card.row, i );
			if ( null == iteration )
			{
				all_ready = false;
				break;
			}

			if ( !( iteration.handRaised ) )
			{
				all_ready = false;
				break;
			}
			if ( iteration == selfCard )
			{
				self_exist = true;
			}
		}
		if ( all_ready && self_exist )
		{
			sendStart( );
		}
		return true;
	}

	/**
	 * Handles being asked to stand up. The requester's nickname is at 12 and the reason code at
	 * 32. It acts only while the user is seated (status 1), then clears the seat, the placeholder
	 * and the table mark.
	 */
	private final synchronized boolean onKicked( Packet packet )
	{
		setBusy( false );
		String nickname = packet.readString( 12 );

		if ( selfCard.status != 1 )
			return true;

		String warning = null;

		// Reasons 1, 16 and 32 have their own messages; any other code names the requester.
		switch ( packet.getInt( 32 ) )
		{
		case 1 :
			warning = new StringBuffer( ).append( "您的断线率太高[" ).append( nickname ).append( "]不愿意同您一起游戏,请您站起." ).toString( );
			break;
		case 16 :
			warning = "管理员让您从座位上站起.";
			break;
		case 32 :
			warning = "您的程序版本于系统要求不符,不能坐下参加游戏.";
			break;
		default :
			warning = new StringBuffer( ).append( '[' ).append( nickname ).append( "]不愿意同您一起游戏,请您站起." )
					.toString( );
			break;
		}

		GameUtil.showMessageText( warning );
		selfCard.status = 0;

		short t = selfCard.row;
		byte n = selfCard.col;
		selfCard.update( );
		placeCard.row = -1;
		placeCard.col = -1;
		table.setCard( t, n, null );
		table.tables[t].mine = false;
		table.refreshSeat( t, n );
		table.tables[t].refresh( ); // data changed

		seat = findSeat( t, n );
		if ( seat != null )
		{
			roomScreen.refreshSeat( seat, true );
			if ( roomScreen.panel.busy )
			{
				roomScreen.sendAction( 0, null, false );
			}
		}
		return true;
	}

	/**
	 * The pending sit request was refused, so the placeholder seat is cleared.
	 */
	private final boolean onStandUp( Packet packet )
	{
		GameUtil.showMessageText( "已经坐下的用户不愿意与您一起游戏,请您站起." );
		selfCard.status = 0;
		short t = placeCard.row;
		byte n = placeCard.col;
		setBusy( false );
		placeCard.row = -1;
		placeCard.col = -1;
		table.setCard( t, n, null );
		table.refreshSeat( t, n );
		return true;
	}

	/**
	 * Applies partial updates to several users. A count int at 8 is followed by entries, each with
	 * a field count byte, an id field and (index, value) pairs whose index selects a type in
	 * recordTypes. It returns false on a bad index or field.
	 */
	private final boolean onPlayers( Packet packet )
	{
		int count = packet.getInt( 8 );
		int p = 12;
		Card tempCard = null;
		for ( int i = 0; i < count; ++i )
		{
			final byte total = packet.readByte( p++ );
			int len = packet.stringLength( p );
			packet.readBytes( p, keyBuffer );
			p += len;
			Card c = findCard( keyBuffer );
			// An unknown user is decoded into a scratch card so the offset still moves past its
			// fields.
			if ( c == null )
			{
				if ( tempCard == null )
				{
					tempCard = new Card( );
				}
				c = tempCard;
			}
			for ( int j = 0; j < total; ++j )
			{
				int index = packet.readByte( p );
				if ( recordTypes == null || index < 0 || index >= recordTypes.length )
				{
					return false;
				}
				byte k = recordTypes[index];
				p++;
				p = readField( packet, c, p, k );
				if ( -1 == p )
					return false;
			}
		}
		return true;
	}

	private final boolean onTimeSync( Packet packet )
	{
		return true;
	}

	/**
	 * Shows a room status message chosen by the int at 8. Code 0 carries server text at 12, and
	 * codes outside the list show nothing.
	 */
	private final boolean onRoomStatus( Packet packet )
	{
		String message = null;

		switch ( packet.getInt( 8 ) )
		{
		case 0 :
			message = packet.readString( 12 );
			break;
		case 1 :
			message = "您在这个游戏室只能旁观,不能游戏！";
			break;
		case 2 :
			message = "服务器数据已经改变,请先退出,再重新进入！";
			break;
		case 3 :
			message = "比赛时间未到！";
			break;
		case 4 :
			message = "比赛已经结束！";
			break;
		case 5 :
			message = "您不是本轮比赛的选手,但您可以在这里旁观.";
			break;
		case 6 :
			message = "这一轮比赛您轮空,您可以在这里看看其他选手的比赛情况！";
			break;
		case 7 :
			message = "本轮比赛您已经结束了,现在您可以旁观其他选手的比赛情况.";
			break;
		case 8 :
			message = "本轮比赛采用自由对手选择制,在进入游戏室后请随便找没有完成本轮比赛的选手进行比赛.";
			break;
		case 10 :
			message = "您的座位不在这间比赛游戏室内！";
			break;
		case 11 :
			message = "请选择标有您自己名字的位置就坐！";
			break;
		case 12 :
			message = "对不起,您不能坐到这张椅子上！";
			break;
		case 13 :
			message = "比赛现在开始,请各位选手就坐！";
			break;
		case 14 :
			message = "已经过了保留时间,现在不能再开始比赛了！";
			break;
		default :
			message = null;
			break;
		}
		if ( message != null )
		{

			GameUtil.showMessageText( message );
		}
		return true;
	}

	/**
	 * 显示游戏系统公告.
	 * 
	 * @param packet
	 *            系统数据包.
	 * @return 总是 true.
	 */
	private final boolean onNotice( Packet packet )
	{
		// An int at 8 equal to 0 means a notice with text at 36. A nonzero int at 28 shows it as a
		// message and returns at once, skipping the close check below.
		if ( packet.getInt( 8 ) == 0 )
		{
			if ( packet.getInt( 28 ) != 0 )
			{
				GameUtil.showMessage( null, packet.readString( 36 ), 3, null );
				return true;
			}
			GameUtil.showMessageText( packet.readString( 36 ) );
		}
		// A nonzero int at 24 closes the connection after the notice.
		if ( packet.getInt( 24 ) != 0 )
		{
			netConn.close( );
		}
		return true;
	}

	/**
	 * Marks every card at the table short at 12 as playing and the table as phase 2. If the user
	 * sits at that table, it fills savedState for the game canvas and launches it through signal
	 * 3. A force above 0 means a return after a disconnect.
	 */
	private final boolean onGameStart(
			Packet packet,
			int force )
	{
		Card card = null;
		short t = packet.getShort( 12 );
		for ( int p = 0; p < 3; ++p )
		{
			card = table.cardAt( t, p );
			if ( card != null )
			{
				card.status = 2;
				card.handRaised = false;
			}
		}
		table.tables[t].phase = 2;

		table.tables[t].refresh( ); // data changed
		// Other tables only need a redraw.
		if ( selfCard.row != t )
		{
			return true;
		}

		if ( savedState == null )
		{
			savedState = new SavedState( );
		}
		savedState.seat = selfCard.col;
		// Status 3 adds 4 to the seat number in savedState, so seats 0 to 2 become 4 to 6.
		if ( selfCard.status == 3 )
		{
			savedState.seat += 4;
		}
		savedState.tableNo = t;

		System.arraycopy( selfCard.id, 0, savedState.userId, 0, selfCard.id.length );
		System.arraycopy( selfCard.name, 0, savedState.userName, 0, selfCard.name.length );
		savedState.password = new byte[16]; // 以0补齐, 不留上一个账号的口令
		System.arraycopy(
							GameUtil.session.getPassword( ), 0, savedState.password, 0, GameUtil.session.getPassword( ).length );
		System.arraycopy( currentRoom.id, 0, savedState.roomId, 0, currentRoom.id.length );
		// 40 bytes of table data starting at 16 go to the game as they are.
		System.arraycopy( packet.bytes( ), 16, savedState.tableInfo, 0, 40 );
		String nickname = GameUtil.roleName( selfCard.role );

		if ( nickname != null )
		{
			byte[] nameBytes = GameUtil.toBytes( nickname );
			System.arraycopy( nameBytes, 0, savedState.roleName, 0, nameBytes.length );
		}
		savedState.server = currentServer;
		System.arraycopy( currentRoom.roomTitle, 0, savedState.roomTitle, 0, currentRoom.roomTitle.length );
		savedState.roomLevel = currentRoom.level;
		savedState.score = selfCard.score;
		savedState.gold = selfCard.gold;

		savedState.reconnect = force;

		setBusy( false );
		if ( force > 0 )
		{
			GameUtil.showMessage( null, "您刚断线后回来,系统正自动继续您刚才的游戏,请稍候...", 3 );
		}
		else
		{
			GameUtil.showMessage( null, "正在启动游戏请稍候...", 3 );
		}
		BackgroundTask task = new BackgroundTask( this, 3, null );
		task.start( );
		return true;
	}

	/**
	 * Rebuilds one table from the packet. The table number is a short at 12, the seat count an int
	 * at 16, and 32-byte seat records start at 20. Each record holds a seat number at +0, then
	 * score, wins, losses, coins and role at +4 to +20, and power at +28. It returns false when
	 * the table or count is out of range.
	 */
	private final boolean onTableUpdate( Packet packet )
	{

		short tableNo = packet.getShort( 12 );
		Card card = null;

		// The first visible seat at this table is left in seat for onPacket's refresh.
		for ( int p = 0; p < 3; ++p )
		{
			seat = findSeat( tableNo, p );
			if ( seat != null )
			{
				break;
			}
		}
		final int seatNum = packet.getInt( 16 );
		// The seat count must fit the packet. For example, a 116-byte packet allows at most (116 -
		// 20) / 32 = 3 records.
		if ( tableNo < 0 || tableNo >= table.tableCount( ) || seatNum < 0
				|| seatNum > ( packet.length( ) - 20 ) / 32 )
		{
			return false;
		}
		table.tables[tableNo].clear( );
		table.tables[tableNo].refresh( );
		final short[] seats = new short[seatNum];
		final byte[] chairs = new byte[seatNum];
		// Records the offset and seat number of each record, so matching cards can read their
		// values below.
		int p = 20;
		for ( int i = 0; i < seatNum; ++i )
		{
			seats[i] = ( short ) p; // 该座位记录的位置
			chairs[i] = ( byte ) packet.getInt( p );
			p += 32;
		}
		if ( tableNo == selfCard.row )
		{
			setBusy( false );
		}
		// Every card at this table is placed again. Playing cards (status 2) take their statistics
		// from the record with the same seat number.
		Enumeration e = cards.elements( );
		while ( true )
		{
			try
			{
				card = ( Card ) e.nextElement( );
			}
			catch ( NoSuchElementException ignore )
			{
				break;
			}
			if ( card.row != tableNo )
				continue;
			if ( card.status == 1 || card.status == 2 )
			{
				table.setCard( card.row, card.col, card );
			}

			for ( int i = 0; i < seatNum; i++ )
			{
				if ( card.col == chairs[i] && card.status == 2 )
				{

					short s = seats[i];
					card.score = packet.getInt( s + 4 );

					card.wins = packet.getInt( s + 8 );

					card.losses = packet.getInt( s + 12 );

					card.coins = packet.getInt( s + 16 );

					card.role = packet.getInt( s + 20 );

					card.power = packet.getInt( s + 28 );
				}
			}
			card.update( );
		}
		if ( tableNo == selfCard.row )
		{
			setBusy( false );
		}
		return true;
	}

	/**
	 * Switches to pendingServer over netConnRoom while the current room stays active. Once
	 * joinRoom succeeds, applyRoomState has already made the new connection the main one. Each
	 * failure shows a message on the change-server form and drops the second connection.
	 */
	private final void enterSelected( )
	{
		if ( loginToServer( pendingServer, true ) != 0 )
		{
			GameUtil.showMessage(
									null, "进入服务器失败,请选择其他的服务器", 1, changeServerForm );

			netConnRoom.close( );
			netConnRoom = null;
			return;
		}
		// pickRoom with multiRoom set chooses from roomList, the list just read from the new
		// server.
		if ( joinRoom( pickRoom( null, true ), true ) != 0 )
		{
			GameUtil.showMessage(
									null, "进入服务器失败,请选择其他的服务器", 1, changeServerForm );

			if ( netConnRoom != null )
			{
				netConnRoom.close( );
				netConnRoom = null;
			}
			return;
		}
		// The new server's rooms replace the old list only after the join succeeds.
		this.rooms = roomList;
		currentServer = pendingServer;
		GameUtil.session.serverId = currentServer.id;
		GameUtil.session.setState( 2 );
		netConn.endSync( );
		if ( roomScreen.chat != null )
		{
			roomScreen.chat.show(
									new StringBuffer( ).append( currentServer.describe( ) )
											.append( ", " ).append( currentRoom.name ).toString( ) );
		}
		glWorld.display.setCurrent( roomScreen );
	}

	public final void showGuestNotice( )
	{
		GameUtil.showMessageText( "您是用来宾身份进入的,只能旁观别人游戏,如果您要参加游戏必须注册一个用户名" );
	}

	public final void showTrialNotice( )
	{
		GameUtil.showMessage(
								"您的软件已经过了免费试用期,不能玩游戏和聊天,但仍然可以旁观.您现在就要注册成星河会员吗？",
								this, 5, 2 );

	}

	private final void showErrorMessage( String message )
	{
		GameUtil.showMessage( message, this, 2, 3 );
	}

	private final void showErrorDialog( String message )
	{
		GameUtil.showMessage( message, this, 3, 3 );
	}

	/**
	 * Signal 5 saves and exits. Otherwise pageIndex picks where to go: pages 1 and 5 return to the
	 * room unless the signal is 3, page 2 opens the server form and page 3 opens the room form.
	 */
	public final void onStateChanged(
			int signal,
			int pageIndex )
	{
		GameUtil.hideBusy( );
		if ( signal == 5 )
		{
			glWorld.saveAndExit( );
			return;
		}
		switch ( pageIndex )
		{
		case 1 :
			if ( signal == 3 )
			{
				return;
			}
			glWorld.display.setCurrent( roomScreen );
			break;
		case 2 :
			showChangeServerForm( );
			break;
		case 3 :
			showChangeRoomForm( );
			break;
		case 5 :
			if ( signal == 3 )
			{
				return;
			}
			glWorld.display.setCurrent( roomScreen );
			break;
		default :
			break;
		}
	}

	/**
	 * Called when the game ends. It resumes chat, clears the busy state and shows the room again.
	 */
	public final void returnToRoom( int state )
	{ // 退出游戏
		inGame = false;
		roomScreen.chat.resume( );
		setBusy( false );
		glWorld.display.setCurrent( roomScreen );
	}

	/**
	 * Does nothing before the room screen exists, such as during login.
	 */
	private final void setBusy( boolean busy )
	{
		if ( roomScreen != null )
		{
			roomScreen.setBusy( busy );
		}
	}

	/**
	 * Lists the rooms of the current server with the current room selected. When there is more
	 * than one game server, an extra last entry switches server. Back is offered inside a room and
	 * Exit outside one.
	 */
	protected final void showChangeRoomForm( )
	{
		if ( changeRoomForm == null )
		{
			changeRoomForm = new Form( "更换游戏房间" );

			changeRoomForm.addCommand( enterCommand );
			changeRoomForm.addCommand( backCommand );
			changeRoomForm.setCommandListener( this );
		}
		// Both commands are removed before the right one is added, so the form never shows both.
		changeRoomForm.removeCommand( backCommand );
		changeRoomForm.removeCommand( exitCommand );

		changeRoomForm.addCommand( inRoom ? backCommand : exitCommand );
		for ( int i = 0; i < changeRoomForm.size( ); ++i )
		{
			changeRoomForm.delete( i );
		}

		// A new ChoiceGroup is built on every call, so the room list and counts are current.
		roomChoice = new ChoiceGroup( " ", ChoiceGroup.EXCLUSIVE );
		int i = 0;
		for ( i = 0; i < rooms.length; ++i )
		{
			roomChoice.insert( i, rooms[i].title( ), null );
			if ( rooms[i] == currentRoom )
			{
				roomChoice.setSelectedIndex( i, true );
				currentRoomIndex = i;
			}
		}
		// 是否显示其他服务器
		if ( gameServers.length > 1 )
		{
			// This entry sits after the last room; confirmRoomChange recognizes it as the last
			// index.
			roomChoice.insert( i, "换服务器", null );
		}

		changeRoomForm.append( roomChoice );
		glWorld.display.setCurrent( changeRoomForm );
	}

	/**
	 * Room changes are refused while the user is seated or a sit request is pending.
	 */
	private final void confirmRoomChange( )
	{
		if ( inRoom && ( selfCard.row >= 0 || placeCard.row >= 0 ) )
		{
			// 坐下或旁观时不能换房间
			GameUtil.showMessage(
									null, "您坐在凳子上或旁观时不可以换房间!", 1, roomScreen );
			return;
		}
		// 选择的是否为更换游戏服务器.
		if ( roomChoice.getSelectedIndex( ) == roomChoice.size( ) - 1 && gameServers.length > 1 )
		{

			showChangeServerForm( );
		}
		else
		{
			// Choosing the room the user is already in just returns to it; any other room is
			// joined on signal 4.
			if ( inRoom && currentRoomIndex == roomChoice.getSelectedIndex( ) )
			{
				glWorld.display.setCurrent( roomScreen );
			}
			else
			{
				GameUtil.showMessage( null, "正在进入房间...", 2 );
				BackgroundTask task = new BackgroundTask( this, 4, null );
				task.start( );
			}
		}
	}

	/**
	 * The form and its server list are built on the first call only; later calls only update the
	 * commands and the selection.
	 */
	private final void showChangeServerForm( )
	{
		if ( changeServerForm == null )
		{
			changeServerForm = new Form( "换游戏服务器" );
			changeServerForm.addCommand( enterCommand );
			changeServerForm.addCommand( backCommand );
			changeServerForm.setCommandListener( this );

			serverChoice = new ChoiceGroup( " ", ChoiceGroup.EXCLUSIVE );
			for ( int i = 0; i < gameServers.length; ++i )
			{
				serverChoice.insert( i, gameServers[i].title( ), null );
			}
			changeServerForm.append( serverChoice );
		}
		// The selection is set to currentServer on every call, so it follows changes made by
		// enterSelected.
		changeServerForm.removeCommand( backCommand );
		changeServerForm.removeCommand( exitCommand );

		changeServerForm.addCommand( inRoom ? backCommand : exitCommand );
		for ( int i = 0; i < gameServers.length; ++i )
		{
			if ( gameServers[i] == currentServer )
			{
				serverChoice.setSelectedIndex( i, true );
			}
		}
		glWorld.display.setCurrent( changeServerForm );
	}

	/**
	 * With alreadyLoggedIn set, the user re-enters the current server after registering. Otherwise
	 * the server chosen in the form is entered, and choosing the current one only returns to the
	 * room.
	 */
	protected final void changeServer( boolean alreadyLoggedIn )
	{
		if ( alreadyLoggedIn )
		{
			// 用刚注册的用户名重新进入当前服务器.
			pendingServer = currentServer;
			GameUtil.showMessage( null, "正在用您刚注册的用户名重新进入服务器,\n请稍候...", 2 );
		}
		else
		{
			pendingServer = gameServers[serverChoice.getSelectedIndex( )];
			if ( pendingServer == currentServer )
			{
				if ( roomScreen != null )
				{
					glWorld.display.setCurrent( roomScreen );
				}
				return;
			}
			GameUtil.showMessage( null, "正在进入服务器,请稍候...", 2 );
		}
		BackgroundTask task = new BackgroundTask( this, 5, null );
		task.start( );
	}

	/**
	 * Handles commands from the two forms: Enter confirms the form's choice, Back returns and Exit
	 * saves and quits.
	 */
	public final void commandAction(
			Command command,
			Displayable displayable )
	{
		GameUtil.hideBusy( );
		if ( command == enterCommand )
		{
			if ( displayable == changeRoomForm )
			{
				confirmRoomChange( );
			}
			else
			if ( displayable == changeServerForm )
			{
				changeServer( false ); // 根据选择的服务器进入
			}
		}
		else if ( command == backCommand )
		{
			// Outside a room, Back on the server form returns to the room form, since there is no
			// room screen to return to.
			if ( !inRoom && displayable == changeServerForm )
			{
				glWorld.display.setCurrent( changeRoomForm );
			}
			else
			{
				glWorld.display.setCurrent( roomScreen );
			}
		}
		else if ( command == exitCommand )
		{
			glWorld.saveAndExit( );
		}
	}
}
