package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Stand-in for the game's login server, registration server and game server, which cannot be reached here. It
 * answers the client's frames on 127.0.0.1: login server on the base port (2000), registration server on base+1
 * (2001), game server on base+2 (2002: lobby, table game and chat, each on its own connection). It keeps the accounts
 * registered while it runs (plus the demo account "demo"/"1234"), checks passwords, accepts guests, serves two rooms
 * of six tables with two robot players at table 0 of each, relays lobby changes, runs the table games (see Game) and
 * relays chat. Every reply is computed from the request and the server's state.
 * <p>
 * Start: {@code java -cp target/classes server.StandInServer [basePort [seed]]}; in-process:
 * {@code StandInServer s = new StandInServer(); s.start(); ... s.stop();}.
 */
public final class StandInServer
{
	static final int GAME_ID = 20010, TABLES = 6, LIST_VERSION = 1;
	static final String[] ROOMS = { "新手房", "高手房" };
	static final String[] SERVERS = { "星河一区", "星河二区" };
	/** Lobby user record: id, nickname, score, wins, losses, status, table, seat, hand raised. */
	static final byte[] TYPES = { 0x40, 0x41, 0x43, 0x44, 0x45, 0x4C, 0x4D, 0x4E, 0x50 };
	/** Log to System.out (main sets it). */
	public static boolean verbose;

	/** An account made by the registration server. */
	static final class Account
	{
		String name, nick, password;
		int gender;
	}

	/** A player known to the game server (account, guest or robot), with the lobby state. */
	static final class Player
	{
		String name, nick;
		int gender, score, wins, losses;
		boolean robot, ready, startSent, leaving;
		/** 0 in the room, 1 seated, 2 playing, 3 watching. */
		int status, table = -1, seat = -1;
		Room room;
		Conn lobby;
	}

	static final class Room
	{
		String name;
		int level;
		final Vector players = new Vector( );
		final Player[][] seats = new Player[TABLES][3];
		final Game[] games = new Game[TABLES];
	}

	final int basePort;
	final Random random;
	final Room[] rooms = new Room[ROOMS.length];
	private final Hashtable accounts = new Hashtable( );
	private final Hashtable people = new Hashtable( );
	private final Hashtable chats = new Hashtable( );
	private final Vector conns = new Vector( );
	private ServerSocket[] listeners;
	private final Thread[] acceptors = new Thread[3];
	private Timer timer;
	private int ids, guests;

	public StandInServer( )
	{
		this( 2000, 0 );
	}

	/** basePort: login port (registration +1, game +2); seed: 0 for random deals, else a fixed shuffle. */
	public StandInServer( int basePort, long seed )
	{
		this.basePort = basePort;
		random = seed == 0 ? new Random( ) : new Random( seed );
		register( "demo", "演示玩家", "1234", 1 );
		for ( int i = 0; i < rooms.length; i++ )
		{
			rooms[i] = new Room( );
			rooms[i].name = ROOMS[i];
			rooms[i].level = i;
			for ( int s = 1; s <= 2; s++ )
			{
				Player r = new Player( );
				r.name = "robot" + ( 2 * i + s );
				r.nick = "机器人" + ( 2 * i + s );
				r.robot = true;
				r.ready = true;
				r.status = 1;
				r.table = 0;
				r.seat = s;
				r.room = rooms[i];
				people.put( r.name, r );
				rooms[i].players.addElement( r );
				rooms[i].seats[0][s] = r;
			}
		}
	}

	public static void main( String[] args ) throws Exception
	{
		verbose = true;
		StandInServer s = new StandInServer( args.length > 0 ? Integer.parseInt( args[0] ) : 2000,
				args.length > 1 ? Long.parseLong( args[1] ) : 0 );
		s.start( );
		System.out.println( "stand-in server on 127.0.0.1: login " + s.basePort + ", register " + ( s.basePort + 1 )
				+ ", game " + ( s.basePort + 2 ) + " (Ctrl-C stops it)" );
		Object forever = new Object( );
		synchronized ( forever )
		{
			forever.wait( );
		}
	}

	/** Binds the three ports and returns; connections are served on their own threads. */
	public synchronized void start( ) throws IOException
	{
		timer = new Timer( true );
		listeners = new ServerSocket[3];
		try
		{
			for ( int i = 0; i < 3; i++ )
			{
				listeners[i] = new ServerSocket( );
				listeners[i].setReuseAddress( true );
				listeners[i].bind( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), basePort + i ) );
			}
		}
		catch ( IOException e )
		{
			closeAll( );
			throw e;
		}
		for ( int i = 0; i < 3; i++ )
		{
			final ServerSocket ss = listeners[i];
			final int kind = i;
			Thread t = new Thread( new Runnable( )
			{
				public void run( )
				{
					accept( ss, kind );
				}
			}, "stand-in-" + ( basePort + i ) );
			t.setDaemon( true );
			t.start( );
			acceptors[i] = t;
		}
	}

	/** Closes the ports and every connection; returns when the ports accept no more connections. */
	public void stop( )
	{
		synchronized ( this )
		{
			closeAll( );
		}
		for ( int i = 0; i < 3; i++ )
		{
			try
			{
				if ( acceptors[i] != null )
				{
					acceptors[i].join( );
				}
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	private final void closeAll( )
	{
		for ( int i = 0; listeners != null && i < 3; i++ )
		{
			try
			{
				if ( listeners[i] != null )
				{
					listeners[i].close( );
				}
			}
			catch ( IOException e )
			{
			}
		}
		for ( int i = conns.size( ) - 1; i >= 0; i-- )
		{
			( ( Conn ) conns.elementAt( i ) ).close( );
		}
		if ( timer != null )
		{
			timer.cancel( );
		}
	}

	private final void accept( ServerSocket ss, int kind )
	{
		while ( true )
		{
			Conn c;
			try
			{
				c = new Conn( ss.accept( ), kind );
			}
			catch ( IOException e )
			{
				return;
			}
			synchronized ( this )
			{
				// accepted while the port was being closed
				if ( ss.isClosed( ) )
				{
					c.close( );
					return;
				}
				conns.addElement( c );
			}
			Thread t = new Thread( c, "stand-in-conn" );
			t.setDaemon( true );
			t.start( );
		}
	}

	final void log( String text )
	{
		if ( verbose )
		{
			System.out.println( "[stand-in] " + text );
		}
	}

	final void schedule( TimerTask task, long delay )
	{
		try
		{
			timer.schedule( task, delay );
		}
		catch ( IllegalStateException e )
		{
			// stopped
		}
	}

	final int nextId( )
	{
		return ++ids;
	}

	/** One client connection; frames are handled one at a time with the server locked. */
	final class Conn implements Runnable
	{
		final Socket socket;
		final int kind;
		private OutputStream out;
		private boolean closed;
		/** After cmd 256: the name the client may join a room with, and its guest number. */
		String loginName;
		int guestNo;
		/** The lobby player of this connection. */
		Player player;
		/** Table connection: its player, game, seat (the watched seat for a watcher). */
		Player member;
		Game game;
		int seat = -1;
		boolean watcher;
		String chat;

		Conn( Socket socket, int kind ) throws IOException
		{
			this.socket = socket;
			this.kind = kind;
			socket.setTcpNoDelay( true );
			out = socket.getOutputStream( );
		}

		public void run( )
		{
			try
			{
				DataInputStream in = new DataInputStream( new BufferedInputStream( socket.getInputStream( ) ) );
				while ( true )
				{
					int command = in.readInt( );
					int len = in.readInt( );
					int total = len + ( command < 0 ? 12 : 8 );
					if ( len < 0 || total > 65536 )
					{
						break;
					}
					Frame f = new Frame( command, total );
					f.putInt( 4, len );
					in.readFully( f.buf, 8, total - 8 );
					synchronized ( StandInServer.this )
					{
						if ( !closed )
						{
							handle( this, f );
						}
					}
				}
			}
			catch ( IOException e )
			{
			}
			catch ( RuntimeException e )
			{
				e.printStackTrace( );
			}
			close( );
			synchronized ( StandInServer.this )
			{
				closed( this );
			}
		}

		final synchronized void send( byte[] frame )
		{
			if ( closed )
			{
				return;
			}
			try
			{
				out.write( frame );
				out.flush( );
			}
			catch ( IOException e )
			{
				// the peer is gone: the reader still takes the frames that came before the end, then closes
			}
		}

		final void close( )
		{
			closed = true;
			try
			{
				socket.close( );
			}
			catch ( IOException e )
			{
			}
		}
	}

	private final void handle( Conn c, Frame f )
	{
		int command = f.command( );
		if ( c.kind == 0 && command == 20 )
		{
			serverInfo( c, f );
		}
		else if ( c.kind == 0 && command == 21 )
		{
			serverList( c, f );
		}
		else if ( c.kind == 1 && command == 22 )
		{
			register( c, f );
		}
		else if ( c.kind != 2 )
		{
			log( "port " + ( basePort + c.kind ) + ": ignored cmd " + command );
		}
		else if ( command == 256 )
		{
			login( c, f );
		}
		else if ( command == 258 )
		{
			roomList( c );
		}
		else if ( command == 260 )
		{
			joinRoom( c, f );
		}
		else if ( command == 263 && c.player != null )
		{
			takeSeat( c.player, f.getShort( 8 ), f.getShort( 10 ), f.getShort( 12 ) );
		}
		else if ( command == 264 && c.player != null )
		{
			Player p = c.player;
			if ( p.status == 1 && p.ready && p.table == f.getShort( 8 ) )
			{
				p.startSent = true;
				tryStart( p.room, p.table );
			}
		}
		else if ( command == 268 && c.player != null )
		{
			Player p = c.player;
			if ( release( p ) && p.status == 1 )
			{
				p.ready = f.getInt( 8 ) != 0;
				p.startSent = false;
				broadcast( p.room, readyFrame( p ), null );
				tryStart( p.room, p.table );
			}
			else
			{
				c.send( readyFrame( p ) );
			}
		}
		else if ( command == 512 )
		{
			joinTable( c, f );
		}
		else if ( command == 768 )
		{
			joinChat( c, f );
		}
		else if ( command == 769 )
		{
			sendChat( c, f );
		}
		else if ( c.game != null )
		{
			Game g = c.game;
			switch ( command )
			{
			case 513 :
				g.onLeave( c, false );
				break;
			case 0x8000020A :
				g.onReady( c, f );
				break;
			case 0x12008 :
				g.onBid( c, f );
				break;
			case 0x12010 :
				g.onPlay( c, f );
				break;
			case 526 :
				g.onExitRequest( c );
				break;
			case 527 :
				g.onExitAnswer( c, f );
				break;
			case 529 :
				g.onForceExit( c, f );
				break;
			case 532 :
				g.onAllowWatch( c, f );
				break;
			default :
				break;
			}
		}
		// 270 hello and 272 keep-alive need no answer.
	}

	private final void closed( Conn c )
	{
		conns.removeElement( c );
		if ( c.chat != null )
		{
			( ( Vector ) chats.get( c.chat ) ).removeElement( c );
		}
		if ( c.game != null )
		{
			c.game.onLeave( c, true );
		}
		Player p = c.player;
		if ( p != null && p.lobby == c )
		{
			p.lobby = null;
			Game g = gameOf( p );
			if ( g == null || ( g.phase == 0 && g.conns[p.seat] == null ) )
			{
				leaveRoom( p );
			}
		}
	}

	// ---------------------------------------------------------------- login and registration servers

	/** cmd 20 (@8 s16 client type 42) -> 0x80000014: one login server (this one). */
	private final void serverInfo( Conn c, Frame f )
	{
		Frame r = new Frame( 0x80000014, 24 );
		if ( f.getShort( 8 ) != 42 )
		{
			r.putInt( 8, 0 ).putShort( 16, 1 );
		}
		else
		{
			r.putInt( 8, 1 ).putShort( 16, 0 ).putShort( 18, 1 ).putInt( 20, LIST_VERSION );
			putIp( r, 24 );
			r.putText( r.putText( 28, "星河天地", 0 ), "localhost", 0 );
		}
		c.send( r.bytes( ) );
	}

	/** cmd 21 (@8 0x80000000|20010) -> 0x80000015: the game port and the two names of this game server. */
	private final void serverList( Conn c, Frame f )
	{
		Frame r = new Frame( 0x80000015, 28 );
		if ( ( f.getInt( 8 ) & 0x7fffffff ) != GAME_ID )
		{
			r.putInt( 8, 0 ).putInt( 12, 2 );
		}
		else
		{
			r.putInt( 8, 1 ).putInt( 16, basePort + 2 ).putInt( 24, SERVERS.length );
			int off = 28;
			for ( int i = 0; i < SERVERS.length; i++ )
			{
				r.putInt( off, online( ) );
				putIp( r, off + 8 );
				off = r.putText( r.putText( off + 12, SERVERS[i], 0 ), "localhost", 0 );
			}
		}
		c.send( r.bytes( ) );
	}

	private static final void putIp( Frame r, int off )
	{
		r.putByte( off, 127 ).putByte( off + 1, 0 ).putByte( off + 2, 0 ).putByte( off + 3, 1 );
	}

	private final int online( )
	{
		int n = 0;
		for ( int i = 0; i < conns.size( ); i++ )
		{
			if ( ( ( Conn ) conns.elementAt( i ) ).player != null )
			{
				n++;
			}
		}
		return n;
	}

	private final Account register( String name, String nick, String password, int gender )
	{
		Account a = new Account( );
		a.name = name;
		a.nick = nick.length( ) > 0 ? nick : name;
		a.password = password;
		a.gender = gender;
		accounts.put( name, a );
		log( "registered " + name );
		return a;
	}

	/** cmd 22 -> 0x80000016: @8 1 and name/nickname/password at 12/32/52, or @8 0 and the error text at 12. */
	private final void register( Conn c, Frame f )
	{
		boolean auto = f.getShort( 16 ) == 2;
		int gender = f.getShort( 18 );
		String error = null;
		Account a = null;
		if ( auto )
		{
			String imei = f.getText( 20, 20 );
			StringBuffer digits = new StringBuffer( );
			for ( int i = 0; i < imei.length( ); i++ )
			{
				if ( Character.isDigit( imei.charAt( i ) ) )
				{
					digits.append( imei.charAt( i ) );
				}
			}
			if ( digits.length( ) == 0 )
			{
				error = "没有取得手机标识(IMEI),不能自动注册,请手工注册.";
			}
			else
			{
				String name = "u" + digits.toString( ).substring( Math.max( 0, digits.length( ) - 10 ) );
				a = ( Account ) accounts.get( name );
				if ( a == null )
				{
					a = register( name, name, String.valueOf( 100000 + random.nextInt( 900000 ) ), gender );
				}
			}
		}
		else
		{
			String name = f.getText( 20, 20 );
			String password = f.getText( 60, 40 );
			if ( name.length( ) == 0 || name.charAt( 0 ) == '#' )
			{
				error = "用户名不能为空,也不能以#开头.";
			}
			else if ( accounts.get( name ) != null || people.get( name ) != null )
			{
				error = "用户名已经存在,请换一个用户名再注册.";
			}
			else if ( password.length( ) == 0 )
			{
				error = "密码不能为空.";
			}
			else
			{
				a = register( name, f.getText( 40, 20 ), password, gender );
			}
		}
		Frame r = new Frame( 0x80000016, error != null ? 12 : 72 );
		if ( error != null )
		{
			r.putInt( 8, 0 ).putText( 12, error, 0 );
		}
		else
		{
			r.putInt( 8, 1 ).putText( 12, a.name, 20 );
			r.putText( 32, a.nick, 20 );
			r.putText( 52, a.password, 20 );
		}
		c.send( r.bytes( ) );
	}

	// ---------------------------------------------------------------- game server: login and rooms

	/**
	 * cmd 256 -> 0x80000100: @8 status (1 OK, 8 unknown user, 32 wrong password), @16 guest number. An empty name or
	 * one starting with '#' logs in as a guest ("#guest" + number; "#guestN" keeps N).
	 */
	private final void login( Conn c, Frame f )
	{
		String name = f.getText( 12, 20 );
		String password = f.getText( 32, 16 );
		int status = 1;
		c.loginName = null;
		if ( name.length( ) == 0 || name.charAt( 0 ) == '#' )
		{
			int n = 0;
			try
			{
				n = name.startsWith( "#guest" ) ? Integer.parseInt( name.substring( 6 ) ) : 0;
			}
			catch ( NumberFormatException e )
			{
			}
			c.guestNo = n > 0 ? n : ++guests;
			guests = Math.max( guests, c.guestNo );
			c.loginName = "#guest" + c.guestNo;
		}
		else
		{
			Account a = ( Account ) accounts.get( name );
			status = a == null ? 8 : a.password.equals( password ) ? 1 : 32;
			if ( status == 1 )
			{
				c.loginName = name;
				c.guestNo = ++guests;
			}
		}
		log( "login " + name + " -> " + status );
		c.send( new Frame( 0x80000100, 40 ).putInt( 8, status ).putInt( 16, c.guestNo ).bytes( ) );
	}

	/** cmd 258 -> 0x80000102: the rooms (48-byte records, users at 44), then one description string each. */
	private final void roomList( Conn c )
	{
		Frame r = new Frame( 0x80000102, 16 + 48 * rooms.length );
		r.putShort( 12, rooms.length );
		for ( int i = 0; i < rooms.length; i++ )
		{
			r.putText( 16 + 48 * i, rooms[i].name, 40 );
			r.putShort( 16 + 48 * i + 44, rooms[i].players.size( ) );
		}
		int off = 16 + 48 * rooms.length;
		for ( int i = 0; i < rooms.length; i++ )
		{
			String text = rooms[i].name + ", " + TABLES + "张桌子";
			r.putInt( off, Frame.encode( text ).length + 1 );
			off = r.putText( off + 4, text, 0 );
		}
		c.send( r.bytes( ) );
	}

	private final Room findRoom( String name )
	{
		for ( int i = 0; i < rooms.length; i++ )
		{
			if ( rooms[i].name.equals( name ) )
			{
				return rooms[i];
			}
		}
		return null;
	}

	/** cmd 260 -> 0x80000104 (the room and its users); 0x80000105 to the others; 0x8000010F when resuming a game. */
	private final void joinRoom( Conn c, Frame f )
	{
		String name = f.getText( 8, 20 );
		Room room = findRoom( f.getText( 44, 40 ) );
		Player p = ( Player ) people.get( name );
		if ( c.loginName == null || room == null || ( p != null && p.robot )
				|| !( name.equals( c.loginName ) || name.equals( "#guest" + c.guestNo ) ) )
		{
			c.send( new Frame( 0x80000104, 16 ).putInt( 8, 0 ).bytes( ) );
			return;
		}
		if ( p == null )
		{
			Account a = ( Account ) accounts.get( name );
			p = new Player( );
			p.name = name;
			p.nick = a != null ? a.nick : name;
			p.gender = a != null ? a.gender : 1;
			people.put( name, p );
		}
		if ( p.lobby != null && p.lobby != c )
		{
			// the client closes its earlier lobby connection itself once it is in the room on this one
			p.lobby.player = null;
		}
		if ( c.player != null && c.player != p )
		{
			leaveRoom( c.player );
		}
		if ( p.room != null && p.room != room )
		{
			leaveRoom( p );
		}
		p.lobby = c;
		c.player = p;
		if ( p.room == null )
		{
			p.room = room;
			p.status = 0;
			room.players.addElement( p );
			Frame e = new Frame( 0x80000105, 12 );
			putRecord( e, 12, p );
			broadcast( room, e.bytes( ), p );
		}
		Frame r = new Frame( 0x80000104, 149 );
		r.putInt( 8, 1 ).putText( 12, room.name, 40 );
		r.putShort( 56, room.players.size( ) ).putShort( 60, TABLES ).putShort( 62, TABLES * 3 );
		r.putText( 64, room.name + " 斗地主", 40 );
		r.putShort( 104, room.level );
		r.putByte( 148, 0 );
		r.putByte( 149, TYPES.length );
		int off = 150;
		for ( int i = 0; i < TYPES.length; i++ )
		{
			r.putByte( off++, TYPES[i] );
		}
		for ( int i = 0; i < room.players.size( ); i++ )
		{
			off = putRecord( r, off, ( Player ) room.players.elementAt( i ) );
		}
		c.send( r.bytes( ) );
		log( name + " joined " + room.name );
		if ( gameOf( p ) != null )
		{
			c.send( tableFrame( 0x8000010F, room, p.table ) );
		}
	}

	private final int putRecord( Frame r, int off, Player p )
	{
		off = r.putText( r.putText( off, p.name, 20 ), p.nick, 20 );
		r.putInt( off, p.score ).putInt( off + 4, p.wins ).putInt( off + 8, p.losses );
		r.putByte( off + 12, p.status ).putShort( off + 13, p.table ).putByte( off + 15, p.seat );
		r.putByte( off + 16, p.ready ? 1 : 0 );
		return off + 17;
	}

	private final void broadcast( Room room, byte[] frame, Player except )
	{
		for ( int i = 0; i < room.players.size( ); i++ )
		{
			Player q = ( Player ) room.players.elementAt( i );
			if ( q != except && q.lobby != null )
			{
				q.lobby.send( frame );
			}
		}
	}

	/** 0x80000107: id, s16 status at 32, table at 34, seat at 36, ready at 40. */
	private final byte[] statusFrame( Player p )
	{
		Frame f = new Frame( 0x80000107, 44 );
		f.putText( 12, p.name, 20 );
		return f.putShort( 32, p.status ).putShort( 34, p.table ).putShort( 36, p.seat ).putShort( 40, p.ready ? 1 : 0 ).bytes( );
	}

	/** 0x8000010C: id, int ready at 32. */
	private final byte[] readyFrame( Player p )
	{
		Frame f = new Frame( 0x8000010C, 36 );
		f.putText( 12, p.name, 20 );
		return f.putInt( 32, p.ready ? 1 : 0 ).bytes( );
	}

	/** 0x80000108 / 0x8000010F: s16 table at 12, 40 bytes of table info at 16 (table, 3, rounds, room name). */
	private final byte[] tableFrame( int command, Room room, int t )
	{
		Frame f = new Frame( command, 56 ).putShort( 12, t ).putShort( 16, t ).putShort( 18, 3 );
		f.putInt( 20, room.games[t] == null ? 0 : room.games[t].rounds );
		f.putText( 24, room.name, 32 );
		return f.bytes( );
	}

	/** The game the player is seated in (playing, possibly dropped), or null. */
	private final Game gameOf( Player p )
	{
		if ( p.room == null || p.status != 2 )
		{
			return null;
		}
		Game g = p.room.games[p.table];
		return g != null && g.players[p.seat] == p ? g : null;
	}

	/** A lobby request from a player whose table connection dropped ends its part in the game; false if still playing. */
	private final boolean release( Player p )
	{
		Game g = gameOf( p );
		if ( g != null && g.conns[p.seat] == null )
		{
			g.quit( p.seat );
		}
		return p.status != 2;
	}

	/** The player leaves the room (and its game, with the forced-exit penalty). */
	private final void leaveRoom( Player p )
	{
		Room room = p.room;
		if ( room == null || p.leaving )
		{
			return;
		}
		p.leaving = true;
		Game g = gameOf( p );
		if ( g != null )
		{
			g.quit( p.seat );
		}
		vacate( p );
		p.status = 0;
		p.table = -1;
		p.seat = -1;
		broadcast( room, statusFrame( p ), p );
		Frame f = new Frame( 0x80000106, 32 );
		f.putText( 12, p.name, 20 );
		broadcast( room, f.bytes( ), p );
		room.players.removeElement( p );
		p.room = null;
		p.leaving = false;
		log( p.name + " left " + room.name );
	}

	private final void vacate( Player p )
	{
		if ( ( p.status == 1 || p.status == 2 ) && p.room.seats[p.table][p.seat] == p )
		{
			p.room.seats[p.table][p.seat] = null;
		}
		p.ready = false;
		p.startSent = false;
	}

	// ---------------------------------------------------------------- lobby: seats and game start

	/** cmd 263: act 1 sits at a free seat or watches a taken one (status 3), act 0 stands up; 0x80000107 to all. */
	private final void takeSeat( Player p, int act, int t, int s )
	{
		Room room = p.room;
		if ( room == null )
		{
			return;
		}
		if ( !release( p ) || ( act != 0 && ( t < 0 || t >= TABLES || s < 0 || s > 2 ) ) )
		{
			p.lobby.send( statusFrame( p ) );
			return;
		}
		Player occupant = act == 0 ? null : room.seats[t][s];
		if ( occupant != p )
		{
			vacate( p );
			p.status = act == 0 ? 0 : occupant == null ? 1 : 3;
			p.table = act == 0 ? -1 : t;
			p.seat = act == 0 ? -1 : s;
			if ( p.status == 1 )
			{
				room.seats[t][s] = p;
			}
		}
		broadcast( room, statusFrame( p ), null );
		if ( p.status == 3 && room.games[t] != null )
		{
			p.lobby.send( tableFrame( 0x80000108, room, t ) );
		}
	}

	/**
	 * Starts table t when its three seats are taken and each player is ready and has sent 264 (robots: ready), or
	 * is already in the table's game; a ready player coming back to a game that goes on needs no 264: 0x80000108 to
	 * everyone in the room not already following that game.
	 */
	private final void tryStart( Room room, int t )
	{
		Game g = room.games[t];
		boolean fresh = false;
		for ( int s = 0; s < 3; s++ )
		{
			Player q = room.seats[t][s];
			if ( q == null )
			{
				return;
			}
			if ( q.status == 2 && g != null && g.players[s] == q )
			{
				continue;
			}
			if ( q.status != 1 || !q.ready || !( q.robot || q.startSent || g != null ) )
			{
				return;
			}
			fresh = true;
		}
		if ( !fresh )
		{
			return;
		}
		if ( g == null )
		{
			g = new Game( this, room, t );
			room.games[t] = g;
		}
		for ( int s = 0; s < 3; s++ )
		{
			Player q = room.seats[t][s];
			if ( q.status == 1 )
			{
				q.status = 2;
				q.ready = false;
				q.startSent = false;
				g.seat( s, q );
			}
		}
		byte[] b = tableFrame( 0x80000108, room, t );
		for ( int i = 0; i < room.players.size( ); i++ )
		{
			Player q = ( Player ) room.players.elementAt( i );
			if ( q.lobby != null && !g.attached( q ) )
			{
				q.lobby.send( b );
			}
		}
		log( room.name + " table " + t + " starts" );
		g.kick( );
	}

	/** A player left the table game: seated again, not ready (or out of the room when its lobby is gone). */
	final void leftGame( Game g, Player p )
	{
		p.status = 1;
		p.ready = false;
		p.startSent = false;
		broadcast( g.room, statusFrame( p ), null );
		if ( p.lobby == null )
		{
			leaveRoom( p );
		}
	}

	/**
	 * The last human left the table game: the robots there sit ready again. 0x80000109 to the room: @12 s16 table, @16
	 * n, then n seated players {seat, score, wins, losses, 0, 0, 0, 0}; the lobbies show the table as not playing.
	 */
	final void gameOver( Game g )
	{
		g.room.games[g.table] = null;
		Frame f = new Frame( 0x80000109, 20 ).putShort( 12, g.table );
		int n = 0;
		for ( int s = 0; s < 3; s++ )
		{
			Player q = g.room.seats[g.table][s];
			if ( q != null && q.robot )
			{
				q.status = 1;
				q.ready = true;
				broadcast( g.room, statusFrame( q ), null );
				broadcast( g.room, readyFrame( q ), null );
			}
			if ( q != null )
			{
				f.putInt( 20 + 32 * n, s ).putInt( 24 + 32 * n, q.score ).putInt( 28 + 32 * n, q.wins );
				f.putInt( 32 + 32 * n, q.losses ).putInt( 48 + 32 * n++, 0 );
			}
		}
		broadcast( g.room, f.putInt( 16, n ).bytes( ), null );
		log( g.room.name + " table " + g.table + " closed" );
	}

	/** A watcher left the table screen: back in the room, watching nothing. */
	final void stopWatching( Player p )
	{
		if ( p != null && p.status == 3 && p.room != null )
		{
			p.status = 0;
			p.table = -1;
			p.seat = -1;
			broadcast( p.room, statusFrame( p ), null );
		}
	}

	/** 0x120 to the room after a round: score, wins, losses (type indexes 2, 3, 4) of the table's players. */
	final void scoresChanged( Game g )
	{
		Frame f = new Frame( 0x120, 12 );
		int n = 0, off = 12;
		for ( int s = 0; s < 3; s++ )
		{
			Player p = g.players[s];
			if ( p != null )
			{
				n++;
				f.putByte( off, 3 );
				off = f.putText( off + 1, p.name, 0 );
				f.putByte( off, 2 ).putInt( off + 1, p.score ).putByte( off + 5, 3 ).putInt( off + 6, p.wins );
				f.putByte( off + 10, 4 ).putInt( off + 11, p.losses );
				off += 15;
			}
		}
		g.sendFigures( f.putInt( 8, n ).bytes( ) );
	}

	// ---------------------------------------------------------------- table game and chat connections

	/**
	 * cmd 512 on a new connection: @8 s16 table, @10 s16 seat (0..2, or 4..6 to watch seat-4), @12 reconnect,
	 * @16 id (20), @36 password (16), @52 room id (40). Failure: 0x80000200 with @8 0 and no players.
	 */
	private final void joinTable( Conn c, Frame f )
	{
		int t = f.getShort( 8 );
		int s = f.getShort( 10 );
		Player p = ( Player ) people.get( f.getText( 16, 20 ) );
		Room room = findRoom( f.getText( 52, 40 ) );
		Account a = p == null ? null : ( Account ) accounts.get( p.name );
		Game g = room == null || t < 0 || t >= TABLES ? null : room.games[t];
		boolean watch = s >= 4 && s <= 6;
		if ( p == null || p.robot || g == null || p.room != room || c.game != null
				|| ( a != null && !a.password.equals( f.getText( 36, 16 ) ) )
				|| !( watch ? p.status == 3 && p.table == t : s >= 0 && s <= 2 && g.players[s] == p ) )
		{
			c.send( new Frame( 0x80000200, 16 ).putInt( 8, 0 ).bytes( ) );
			return;
		}
		c.member = p;
		g.join( c, watch ? s - 4 : s, watch, f.getInt( 12 ) > 0 );
		log( p.name + ( watch ? " watches " : " joins " ) + room.name + " table " + t + " seat " + ( s & 3 ) );
	}

	/** cmd 768: @8 s16 table, @12 id (20): joins the chat of that table in the user's room. */
	private final void joinChat( Conn c, Frame f )
	{
		Player p = ( Player ) people.get( f.getText( 12, 20 ) );
		String key = ( p != null && p.room != null ? p.room.name : "" ) + "#" + f.getShort( 8 );
		if ( c.chat != null )
		{
			( ( Vector ) chats.get( c.chat ) ).removeElement( c );
		}
		Vector members = ( Vector ) chats.get( key );
		if ( members == null )
		{
			members = new Vector( );
			chats.put( key, members );
		}
		members.addElement( c );
		c.chat = key;
	}

	/** cmd 769: @8 sender id (20), @28 text -> 0x80000301 (id at 12, text at 32) to every member, sender included. */
	private final void sendChat( Conn c, Frame f )
	{
		if ( c.chat == null )
		{
			return;
		}
		Frame r = new Frame( 0x80000301, 32 );
		r.putText( 12, f.getText( 8, 20 ), 20 );
		r.putText( 32, f.getText( 28, 0 ), 0 );
		byte[] b = r.bytes( );
		Vector members = ( Vector ) chats.get( c.chat );
		for ( int i = 0; i < members.size( ); i++ )
		{
			( ( Conn ) members.elementAt( i ) ).send( b );
		}
	}
}
