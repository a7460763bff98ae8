package server;

/**
 * The card rules the stand-in server checks plays with. Codes 0..51 are the suited cards, rank = code % 13
 * (0 = "3" ... 11 = "A", 12 = "2"); 52 is the small joker (rank 13), 53 the big joker (rank 14). A hand is
 * described by {type, rank of its main part, card count}.
 */
final class Rules
{
	static final int SINGLE = 1, PAIR = 2, TRIPLE = 3, TRIPLE_ONE = 4, TRIPLE_PAIR = 5, STRAIGHT = 6, PAIR_RUN = 7,
			AIRPLANE = 8, FOUR_TWO = 9, BOMB = 10, ROCKET = 11;

	static final int rank( int code )
	{
		return code < 52 ? code % 13 : code - 39;
	}

	/** {type, rank, count} of the first n codes, or null when they make no legal hand. */
	static final int[] classify( int[] codes, int n )
	{
		int[] cnt = new int[15];
		for ( int i = 0; i < n; i++ )
		{
			cnt[rank( codes[i] )]++;
		}
		int top4 = -1, top3 = -1, top2 = -1;
		int kinds = 0;
		for ( int r = 0; r < 15; r++ )
		{
			if ( cnt[r] > 0 )
			{
				kinds++;
			}
			if ( cnt[r] == 4 )
			{
				top4 = r;
			}
			if ( cnt[r] == 3 )
			{
				top3 = r;
			}
			if ( cnt[r] == 2 )
			{
				top2 = r;
			}
		}
		if ( n == 1 )
		{
			return hand( SINGLE, rank( codes[0] ), n );
		}
		if ( n == 2 && cnt[13] == 1 && cnt[14] == 1 )
		{
			return hand( ROCKET, 14, n );
		}
		if ( kinds == 1 )
		{
			return n == 2 ? hand( PAIR, top2, n ) : n == 3 ? hand( TRIPLE, top3, n ) : n == 4 ? hand( BOMB, top4, n ) : null;
		}
		if ( n == 4 && top3 >= 0 )
		{
			return hand( TRIPLE_ONE, top3, n );
		}
		if ( n == 5 && top3 >= 0 && top2 >= 0 )
		{
			return hand( TRIPLE_PAIR, top3, n );
		}
		if ( n >= 5 && kinds == n && run( cnt, 1, n ) >= 0 )
		{
			return hand( STRAIGHT, run( cnt, 1, n ), n );
		}
		if ( n >= 6 && kinds * 2 == n && run( cnt, 2, n / 2 ) >= 0 )
		{
			return hand( PAIR_RUN, run( cnt, 2, n / 2 ), n );
		}
		// four with one to three kickers (as the client allows: 4+1, 4+1+1, 4+2, 4+2+1) or with two pairs
		if ( top4 >= 0 && ( n >= 5 && n <= 7 || n == 8 && pairsOnly( cnt, top4 ) ) )
		{
			return hand( FOUR_TWO, top4, n );
		}
		// 飞机: k >= 2 consecutive triples, alone, with k single wings or with k pair wings.
		for ( int k = n / 3; k >= 2; k-- )
		{
			for ( int top = 11; top >= k - 1; top-- )
			{
				boolean ok = true;
				for ( int r = top - k + 1; r <= top && ok; r++ )
				{
					ok = cnt[r] >= 3;
				}
				if ( !ok )
				{
					continue;
				}
				int rest = n - 3 * k;
				if ( rest == 0 || rest == k )
				{
					return hand( AIRPLANE, top, n );
				}
				if ( rest == 2 * k )
				{
					for ( int r = 0; r < 15 && ok; r++ )
					{
						ok = ( cnt[r] - ( r > top - k && r <= top ? 3 : 0 ) ) % 2 == 0;
					}
					if ( ok )
					{
						return hand( AIRPLANE, top, n );
					}
				}
			}
		}
		return null;
	}

	/** The top rank of len consecutive ranks (below "2") each held exactly each times, or -1. */
	private static final int run( int[] cnt, int each, int len )
	{
		int top = -1, seen = 0;
		for ( int r = 0; r < 15; r++ )
		{
			if ( cnt[r] == 0 )
			{
				continue;
			}
			if ( cnt[r] != each || r > 11 || ( seen > 0 && r != top + 1 ) )
			{
				return -1;
			}
			top = r;
			seen++;
		}
		return seen == len ? top : -1;
	}

	private static final boolean pairsOnly( int[] cnt, int four )
	{
		for ( int r = 0; r < 15; r++ )
		{
			if ( r != four && cnt[r] % 2 != 0 )
			{
				return false;
			}
		}
		return true;
	}

	private static final int[] hand( int type, int rank, int n )
	{
		return new int[] { type, rank, n };
	}

	/** True when hand a (from classify) beats hand b. */
	static final boolean beats( int[] a, int[] b )
	{
		if ( a[0] == ROCKET )
		{
			return true;
		}
		if ( b[0] == ROCKET )
		{
			return false;
		}
		if ( a[0] == BOMB && b[0] != BOMB )
		{
			return true;
		}
		return a[0] == b[0] && a[2] == b[2] && a[1] > b[1];
	}
}
