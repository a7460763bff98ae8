package server;

import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The table game of one table of the stand-in game server (see StandInServer): seats, readiness, the deal, the
 * bidding, the bottom cards, the turns, the score, exit requests, watchers and the robots' moves. Every method runs
 * with the server locked. Frames it sends (12-byte header when bit 31 of the command is set, else 8):
 * 0x80000200 join reply, 0x8000020A ready, 524 deal, 0x12008 bid/turn, 0x12009 bottom cards, 0x12010 play or pass,
 * 533 score, 526/527 exit request and answer, 532 allow-watch, 553/554 seat away/back, 0x80012002 end of catch-up.
 */
final class Game
{
	static final int BLANK = 54;

	final StandInServer server;
	final StandInServer.Room room;
	final int table;
	final StandInServer.Player[] players = new StandInServer.Player[3];
	final StandInServer.Conn[] conns = new StandInServer.Conn[3];
	final Vector watchers = new Vector( );
	final boolean[] ready = new boolean[3];
	final int[] option = new int[3];
	final int[][] hands = new int[3][20];
	final int[] counts = new int[3];
	final int[][] dealt = new int[3][17];
	final int[] bottom = new int[3];
	/** Frames of the running round, replayed to watchers and reconnecting players; null stands for the deal. */
	final Vector log = new Vector( );

	/** 0 between rounds, 1 bidding, 2 playing. */
	int phase;
	int rounds, first, turn, high, highSeat, spoken, landlord = -1, multiplier = 1;
	/** The hand to beat {type, rank, count} and the seat that played it. */
	int[] last;
	int lastSeat = -1;
	int exitId, exitSeat = -1, granted;
	/** The table connection the last 533 was not sent to (a player quitting the round), or null. */
	private StandInServer.Conn uncounted;
	final boolean[] agreed = new boolean[3];
	boolean robotPending, dead;

	Game( StandInServer server, StandInServer.Room room, int table )
	{
		this.server = server;
		this.room = room;
		this.table = table;
	}

	final void seat( int s, StandInServer.Player p )
	{
		players[s] = p;
		ready[s] = false;
		option[s] = 0;
	}

	final boolean hasHuman( )
	{
		for ( int s = 0; s < 3; s++ )
		{
			if ( players[s] != null && !players[s].robot )
			{
				return true;
			}
		}
		return false;
	}

	/** The player follows this game on a table connection (as a player or a watcher). */
	final boolean attached( StandInServer.Player p )
	{
		for ( int s = 0; s < 3; s++ )
		{
			if ( players[s] == p && conns[s] != null )
			{
				return true;
			}
		}
		for ( int i = 0; i < watchers.size( ); i++ )
		{
			if ( ( ( StandInServer.Conn ) watchers.elementAt( i ) ).member == p )
			{
				return true;
			}
		}
		return false;
	}

	final void sendAll( byte[] frame, StandInServer.Conn except )
	{
		for ( int s = 0; s < 3; s++ )
		{
			if ( conns[s] != null && conns[s] != except )
			{
				conns[s].send( frame );
			}
		}
		for ( int i = 0; i < watchers.size( ); i++ )
		{
			( ( StandInServer.Conn ) watchers.elementAt( i ) ).send( frame );
		}
	}

	private final void record( Frame f )
	{
		byte[] b = f.bytes( );
		log.addElement( b );
		sendAll( b, null );
	}

	private final int score( int s )
	{
		return players[s] == null ? 0 : players[s].score;
	}

	// ---------------------------------------------------------------- join, ready, deal

	/** cmd 512 accepted: reply, then the ready seats or the round so far, then 0x80012002 for a catch-up. */
	final void join( StandInServer.Conn c, int s, boolean watch, boolean reconnect )
	{
		c.game = this;
		c.seat = s;
		c.watcher = watch;
		if ( watch )
		{
			watchers.addElement( c );
		}
		else
		{
			StandInServer.Conn old = conns[s];
			conns[s] = c;
			if ( old != null && old != c )
			{
				old.game = null;
				old.close( );
			}
			else if ( old == null )
			{
				sendAll( seatFrame( 554, s ), c );
			}
		}
		Frame r = new Frame( 0x80000200, 212 );
		r.putInt( 8, 1 );
		r.putShort( 12, 3 );
		r.putShort( 14, table );
		for ( int i = 0; i < 3; i++ )
		{
			int off = 16 + 48 * i;
			r.putInt( off, i );
			if ( players[i] != null )
			{
				r.putText( off + 4, players[i].name, 20 );
				r.putText( off + 24, players[i].nick, 20 );
				r.putInt( off + 44, players[i].gender );
			}
		}
		// attribute text length 0, then 44 bytes of game data: phase, landlord, multiplier, scores[s] at 12+4s,
		// highest bid at 24, seat scores at 28+4s, rounds played at 40
		r.putInt( 160, 0 );
		r.putInt( 164, 44 );
		r.putInt( 168, phase );
		r.putInt( 172, landlord );
		r.putInt( 176, multiplier );
		r.putInt( 192, high );
		for ( int i = 0; i < 3; i++ )
		{
			r.putInt( 180 + 4 * i, score( i ) );
			r.putInt( 196 + 4 * i, score( i ) );
		}
		r.putInt( 208, rounds );
		c.send( r.bytes( ) );
		if ( phase == 0 )
		{
			for ( int i = 0; i < 3; i++ )
			{
				if ( ready[i] )
				{
					c.send( readyFrame( i ) );
				}
			}
		}
		else
		{
			for ( int i = 0; i < log.size( ); i++ )
			{
				byte[] b = ( byte[] ) log.elementAt( i );
				c.send( b != null ? b : dealFrame( s, !watch || option[s] > 0 ) );
			}
		}
		if ( watch || reconnect )
		{
			c.send( new Frame( 0x80012002, 12 ).bytes( ) );
		}
	}

	private final byte[] readyFrame( int s )
	{
		return new Frame( 0x8000020A, 64 ).putInt( 12, s ).putInt( 60, option[s] ).bytes( );
	}

	private final byte[] seatFrame( int command, int s )
	{
		Frame f = new Frame( command, 28 );
		f.putText( 8, players[s] == null ? "" : players[s].name, 20 );
		return f.bytes( );
	}

	/** 0x8000020A from a player: @12 seat, @60 its allow-watch option; echoed to the table. */
	final void onReady( StandInServer.Conn c, Frame f )
	{
		if ( c.watcher || phase != 0 )
		{
			return;
		}
		option[c.seat] = f.getInt( 60 ) > 0 ? 1 : 0;
		ready[c.seat] = true;
		sendAll( readyFrame( c.seat ), null );
		maybeDeal( );
	}

	private final void maybeDeal( )
	{
		for ( int s = 0; s < 3; s++ )
		{
			if ( phase != 0 || players[s] == null || !ready[s] )
			{
				return;
			}
		}
		int[] deck = new int[54];
		for ( int i = 0; i < 54; i++ )
		{
			deck[i] = i;
		}
		Random random = server.random;
		for ( int i = 53; i > 0; i-- )
		{
			int j = random.nextInt( i + 1 );
			int t = deck[i];
			deck[i] = deck[j];
			deck[j] = t;
		}
		for ( int s = 0; s < 3; s++ )
		{
			System.arraycopy( deck, s * 17, dealt[s], 0, 17 );
			System.arraycopy( deck, s * 17, hands[s], 0, 17 );
			counts[s] = 17;
			ready[s] = false;
		}
		System.arraycopy( deck, 51, bottom, 0, 3 );
		phase = 1;
		first = rounds % 3;
		turn = first;
		high = 0;
		highSeat = -1;
		spoken = 0;
		landlord = -1;
		multiplier = 1;
		last = null;
		lastSeat = -1;
		log.removeAllElements( );
		log.addElement( null );
		for ( int s = 0; s < 3; s++ )
		{
			if ( conns[s] != null )
			{
				conns[s].send( dealFrame( s, true ) );
			}
		}
		for ( int i = 0; i < watchers.size( ); i++ )
		{
			StandInServer.Conn w = ( StandInServer.Conn ) watchers.elementAt( i );
			w.send( dealFrame( w.seat, option[w.seat] > 0 ) );
		}
		server.log( "table " + table + ": dealt, first bidder " + first );
		kick( );
	}

	/** 524: options at 8+4s, scores at 24+4s, first bidder at 48, the 17 cards of seat s at 56 (blanks if hidden). */
	private final byte[] dealFrame( int s, boolean reveal )
	{
		Frame f = new Frame( 524, 73 );
		for ( int i = 0; i < 3; i++ )
		{
			f.putInt( 8 + 4 * i, option[i] );
			f.putInt( 24 + 4 * i, score( i ) );
		}
		f.putInt( 48, first );
		for ( int j = 0; j < 17; j++ )
		{
			f.putByte( 56 + j, reveal ? dealt[s][j] : BLANK );
		}
		return f.bytes( );
	}

	// ---------------------------------------------------------------- bidding and play

	/** 0x12008 from a player: @12 the bid (0 = none, 1..3 above the highest so far). */
	final void onBid( StandInServer.Conn c, Frame f )
	{
		if ( !c.watcher )
		{
			bid( c.seat, f.getInt( 12 ) );
		}
	}

	private final void bid( int s, int v )
	{
		if ( phase != 1 || turn != s || ( v != 0 && ( v <= high || v > 3 ) ) )
		{
			return;
		}
		spoken++;
		if ( v > 0 )
		{
			high = v;
			highSeat = s;
		}
		if ( v == 3 || spoken == 3 )
		{
			// nobody bid: the first bidder takes the bottom cards at 1
			if ( highSeat < 0 )
			{
				highSeat = first;
				high = 1;
			}
			landlord = highSeat;
			System.arraycopy( bottom, 0, hands[landlord], counts[landlord], 3 );
			counts[landlord] += 3;
			Frame b = new Frame( 0x12009, 28 ).putInt( 8, 3 ).putInt( 12, landlord );
			for ( int k = 0; k < 3; k++ )
			{
				b.putInt( 16 + 4 * k, bottom[k] );
			}
			record( b );
			phase = 2;
			turn = landlord;
			record( bidFrame( -1, landlord, v ) );
			server.log( "table " + table + ": landlord " + landlord + " at " + high );
		}
		else
		{
			turn = ( s + 1 ) % 3;
			record( bidFrame( turn, -1, v ) );
		}
		kick( );
	}

	/** 0x12008: @8 next bidder (-1: play starts), @12 highest bid, @16 first player, @20 the bid just made. */
	private final Frame bidFrame( int next, int firstPlayer, int v )
	{
		return new Frame( 0x12008, 24 ).putInt( 8, next ).putInt( 12, high ).putInt( 16, firstPlayer ).putInt( 20, v );
	}

	/** 0x12010 from a player: @16 n, @24+4k the codes (n = 0: pass). */
	final void onPlay( StandInServer.Conn c, Frame f )
	{
		int n = f.getInt( 16 );
		if ( c.watcher || n < 0 || n > 20 )
		{
			return;
		}
		int[] codes = new int[n];
		for ( int k = 0; k < n; k++ )
		{
			codes[k] = f.getInt( 24 + 4 * k );
		}
		play( c.seat, codes );
	}

	/**
	 * An invalid play (not the seat's turn, cards not held, no legal hand, not beating) is ignored: the turn stays. A pass
	 * by the leader (its turn timer ran out) plays its lowest card.
	 */
	private final void play( int s, int[] codes )
	{
		boolean free = lastSeat < 0 || lastSeat == s;
		if ( phase != 2 || turn != s )
		{
			return;
		}
		if ( codes.length == 0 && free )
		{
			codes = new int[] { hands[s][lowest( s )] };
		}
		int n = codes.length;
		int[] h = null;
		if ( n > 0 )
		{
			boolean[] seen = new boolean[54];
			for ( int k = 0; k < n; k++ )
			{
				if ( codes[k] < 0 || codes[k] > 53 || seen[codes[k]] || find( s, codes[k] ) < 0 )
				{
					return;
				}
				seen[codes[k]] = true;
			}
			h = Rules.classify( codes, n );
			if ( h == null || ( !free && !Rules.beats( h, last ) ) )
			{
				return;
			}
			for ( int k = 0; k < n; k++ )
			{
				int i = find( s, codes[k] );
				hands[s][i] = hands[s][--counts[s]];
			}
			if ( h[0] >= Rules.BOMB )
			{
				multiplier *= 2;
			}
			last = h;
			lastSeat = s;
		}
		turn = counts[s] == 0 ? -1 : ( s + 1 ) % 3;
		Frame p = new Frame( 0x12010, 24 + 4 * n ).putInt( 8, s ).putInt( 12, turn ).putInt( 16, n ).putInt( 20, multiplier );
		for ( int k = 0; k < n; k++ )
		{
			p.putInt( 24 + 4 * k, codes[k] );
		}
		record( p );
		if ( counts[s] == 0 )
		{
			int unit = 2 * high * multiplier;
			int[] d = new int[3];
			for ( int i = 0; i < 3; i++ )
			{
				d[i] = ( i == landlord ? 2 * unit : -unit ) * ( s == landlord ? 1 : -1 );
			}
			server.log( "table " + table + ": seat " + s + " wins" );
			endRound( d, s, null, true );
		}
		kick( );
	}

	/** The index of the seat's lowest card. */
	private final int lowest( int s )
	{
		int best = 0;
		for ( int i = 1; i < counts[s]; i++ )
		{
			if ( Rules.rank( hands[s][i] ) < Rules.rank( hands[s][best] ) )
			{
				best = i;
			}
		}
		return best;
	}

	private final int find( int s, int code )
	{
		for ( int i = 0; i < counts[s]; i++ )
		{
			if ( hands[s][i] == code )
			{
				return i;
			}
		}
		return -1;
	}

	/** 533: @8 3, @12 landlord, @16 bid, @20 multiplier, @24 winner (-1: stopped), score deltas at 32+4s. */
	private final void endRound( int[] d, int winner, StandInServer.Conn except, boolean counted )
	{
		Frame f = new Frame( 533, 44 ).putInt( 8, 3 ).putInt( 12, landlord ).putInt( 16, high ).putInt( 20, multiplier );
		f.putInt( 24, winner );
		for ( int s = 0; s < 3; s++ )
		{
			f.putInt( 32 + 4 * s, d[s] );
			StandInServer.Player p = players[s];
			if ( p != null && ( counted || d[s] != 0 ) )
			{
				p.score += d[s];
				if ( d[s] > 0 )
				{
					p.wins++;
				}
				else
				{
					p.losses++;
				}
			}
			ready[s] = false;
		}
		sendAll( f.bytes( ), except );
		phase = 0;
		turn = -1;
		exitSeat = -1;
		rounds++;
		log.removeAllElements( );
		uncounted = except;
		server.scoresChanged( this );
	}

	/**
	 * The room's figures after a round (0x120) go to the room's players that did not get the 533: the clients that got it
	 * count the round into their lobby records themselves.
	 */
	final void sendFigures( byte[] frame )
	{
		for ( int i = 0; i < room.players.size( ); i++ )
		{
			StandInServer.Player q = ( StandInServer.Player ) room.players.elementAt( i );
			if ( q.lobby != null && ( !attached( q ) || uncounted != null && uncounted.member == q ) )
			{
				q.lobby.send( frame );
			}
		}
	}

	/** A player quits a running round: a forced exit costs the leaver 2 units (2 * bid * multiplier), 1 to each. */
	private final void stopRound( int s, boolean penalty )
	{
		if ( phase == 0 )
		{
			return;
		}
		int unit = 2 * ( high > 0 ? high : 1 ) * multiplier;
		int[] d = new int[3];
		for ( int i = 0; penalty && i < 3; i++ )
		{
			d[i] = i == s ? -2 * unit : unit;
		}
		endRound( d, -1, conns[s], false );
	}

	// ---------------------------------------------------------------- exit, leave, watchers

	/** 526 from a player: asked of the other players (robots agree after a short delay). */
	final void onExitRequest( StandInServer.Conn c )
	{
		if ( c.watcher )
		{
			return;
		}
		exitId = server.nextId( );
		exitSeat = c.seat;
		byte[] ask = new Frame( 526, 16 ).putInt( 8, c.seat ).putInt( 12, exitId ).bytes( );
		for ( int s = 0; s < 3; s++ )
		{
			agreed[s] = s == c.seat || players[s] == null || ( !players[s].robot && conns[s] == null );
			if ( !agreed[s] && !players[s].robot )
			{
				conns[s].send( ask );
			}
		}
		checkExit( );
		kick( );
	}

	/** 527 from a player: @12 the request id, @16 1 = agree; a refusal goes to the requester at once. */
	final void onExitAnswer( StandInServer.Conn c, Frame f )
	{
		if ( c.watcher || exitSeat < 0 || f.getInt( 12 ) != exitId )
		{
			return;
		}
		if ( f.getInt( 16 ) == 0 )
		{
			send( exitSeat, new Frame( 527, 20 ).putInt( 8, c.seat ).putInt( 12, exitId ).putInt( 16, 0 ) );
			exitSeat = -1;
			return;
		}
		agreed[c.seat] = true;
		checkExit( );
	}

	private final void checkExit( )
	{
		if ( exitSeat < 0 || !agreed[0] || !agreed[1] || !agreed[2] )
		{
			return;
		}
		granted = exitId;
		send( exitSeat, new Frame( 527, 20 ).putInt( 8, exitSeat ).putInt( 12, exitId ).putInt( 16, 1 ) );
		exitSeat = -1;
	}

	private final void send( int s, Frame f )
	{
		if ( conns[s] != null )
		{
			conns[s].send( f.bytes( ) );
		}
	}

	/** 529: @12 the granted request id (an agreed exit: no penalty) or 0 with @16 1 (a forced exit). */
	final void onForceExit( StandInServer.Conn c, Frame f )
	{
		if ( c.watcher )
		{
			return;
		}
		stopRound( c.seat, f.getInt( 12 ) == 0 || f.getInt( 12 ) != granted );
		leave( c.seat );
	}

	/**
	 * 513, or the table connection closed: the player leaves. A dropped connection keeps the seat (553 to the others)
	 * for a resume while a round runs or the player's lobby connection is open; the robots wait for that seat.
	 */
	final void onLeave( StandInServer.Conn c, boolean closed )
	{
		if ( c.watcher )
		{
			watchers.removeElement( c );
			c.game = null;
			if ( !closed )
			{
				server.stopWatching( c.member );
			}
			return;
		}
		int s = c.seat;
		if ( conns[s] != c )
		{
			return;
		}
		if ( closed && ( phase > 0 || players[s].lobby != null ) )
		{
			conns[s] = null;
			c.game = null;
			sendAll( seatFrame( 553, s ), null );
			server.log( "table " + table + ": seat " + s + " dropped, waiting for a resume" );
			return;
		}
		quit( s );
	}

	/** The seat's player leaves the game; a running round ends as a forced exit. */
	final void quit( int s )
	{
		stopRound( s, true );
		leave( s );
	}

	private final void leave( int s )
	{
		StandInServer.Player p = players[s];
		if ( p == null || p.robot )
		{
			return;
		}
		sendAll( seatFrame( 553, s ), conns[s] );
		if ( conns[s] != null )
		{
			conns[s].game = null;
		}
		conns[s] = null;
		players[s] = null;
		ready[s] = false;
		if ( exitSeat == s )
		{
			exitSeat = -1;
		}
		server.leftGame( this, p );
		if ( !hasHuman( ) )
		{
			dead = true;
			for ( int i = 0; i < watchers.size( ); i++ )
			{
				StandInServer.Conn w = ( StandInServer.Conn ) watchers.elementAt( i );
				w.game = null;
				w.close( );
			}
			watchers.removeAllElements( );
			server.gameOver( this );
		}
	}

	/** 532 from a player: @8 s16 seat, @12 1 = watchers may see the hand; relayed to the watchers with the hand. */
	final void onAllowWatch( StandInServer.Conn c, Frame f )
	{
		if ( c.watcher )
		{
			return;
		}
		int s = c.seat;
		option[s] = f.getInt( 12 ) > 0 ? 1 : 0;
		int n = phase > 0 ? counts[s] : 0;
		Frame r = new Frame( 532, 20 + n ).putShort( 8, s ).putInt( 12, option[s] ).putInt( 16, n );
		for ( int k = 0; k < n; k++ )
		{
			r.putByte( 20 + k, option[s] > 0 ? hands[s][k] : BLANK );
		}
		byte[] b = r.bytes( );
		for ( int i = 0; i < watchers.size( ); i++ )
		{
			( ( StandInServer.Conn ) watchers.elementAt( i ) ).send( b );
		}
	}

	// ---------------------------------------------------------------- robots

	private final boolean robotWork( )
	{
		for ( int s = 0; s < 3; s++ )
		{
			StandInServer.Player p = players[s];
			if ( p != null && p.robot
					&& ( ( phase == 0 && !ready[s] ) || ( phase > 0 && turn == s ) || ( exitSeat >= 0 && !agreed[s] ) ) )
			{
				return true;
			}
		}
		return false;
	}

	/** Schedules the robots' next move about 300 ms from now when one of them has something to do. */
	final void kick( )
	{
		if ( robotPending || dead || !robotWork( ) )
		{
			return;
		}
		robotPending = true;
		server.schedule( new TimerTask( )
		{
			public void run( )
			{
				synchronized ( server )
				{
					robotPending = false;
					if ( !dead )
					{
						robotStep( );
						kick( );
					}
				}
			}
		}, 300 );
	}

	private final void robotStep( )
	{
		if ( exitSeat >= 0 )
		{
			for ( int s = 0; s < 3; s++ )
			{
				if ( players[s] != null && players[s].robot )
				{
					agreed[s] = true;
				}
			}
			checkExit( );
		}
		if ( phase == 0 )
		{
			for ( int s = 0; s < 3; s++ )
			{
				if ( players[s] != null && players[s].robot && !ready[s] )
				{
					ready[s] = true;
					sendAll( readyFrame( s ), null );
				}
			}
			maybeDeal( );
		}
		else if ( turn >= 0 && players[turn] != null && players[turn].robot )
		{
			if ( phase == 1 )
			{
				bid( turn, 0 );
				return;
			}
			// lead the lowest single; beat a single with the next higher one; otherwise pass
			int s = turn;
			boolean free = lastSeat < 0 || lastSeat == s;
			int best = -1;
			for ( int i = 0; i < counts[s]; i++ )
			{
				int r = Rules.rank( hands[s][i] );
				if ( ( free || ( last[0] == Rules.SINGLE && r > last[1] ) )
						&& ( best < 0 || r < Rules.rank( hands[s][best] ) ) )
				{
					best = i;
				}
			}
			play( s, best < 0 ? new int[0] : new int[] { hands[s][best] } );
		}
	}
}
