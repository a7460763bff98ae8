package server;

import java.io.UnsupportedEncodingException;

/**
 * One frame of the stand-in server, big-endian: int command at 0, int length at 4 (total-12 when bit 31 of the
 * command is set, the 12-byte header of the replies; total-8 otherwise), then the body. Text is GBK (code page 936),
 * written as C strings.
 */
final class Frame
{
	static final String CHARSET = "GBK";

	byte[] buf;
	int size;

	/** A new frame of at least size bytes (it grows when written past its end). */
	Frame( int command, int size )
	{
		buf = new byte[size < 16 ? 16 : size];
		this.size = size;
		putInt( 0, command );
	}

	/** A received frame. */
	Frame( byte[] data )
	{
		buf = data;
		size = data.length;
	}

	final int command( )
	{
		return getInt( 0 );
	}

	private final void grow( int end )
	{
		if ( end > buf.length )
		{
			byte[] b = new byte[Math.max( end, buf.length * 2 )];
			System.arraycopy( buf, 0, b, 0, size );
			buf = b;
		}
		if ( end > size )
		{
			size = end;
		}
	}

	final Frame putInt( int off, int v )
	{
		grow( off + 4 );
		buf[off] = ( byte ) ( v >>> 24 );
		buf[off + 1] = ( byte ) ( v >>> 16 );
		buf[off + 2] = ( byte ) ( v >>> 8 );
		buf[off + 3] = ( byte ) v;
		return this;
	}

	final Frame putShort( int off, int v )
	{
		grow( off + 2 );
		buf[off] = ( byte ) ( v >>> 8 );
		buf[off + 1] = ( byte ) v;
		return this;
	}

	final Frame putByte( int off, int v )
	{
		grow( off + 1 );
		buf[off] = ( byte ) v;
		return this;
	}

	/**
	 * Writes s as a C string at off. With max > 0 the string and its NUL fit in max bytes (cut at a character
	 * boundary). Returns the offset after the NUL. (Fixed fields lie inside the frame's initial size.)
	 */
	final int putText( int off, String s, int max )
	{
		byte[] b = encode( s );
		int n = b.length;
		if ( max > 0 && n > max - 1 )
		{
			n = 0;
			while ( n < b.length )
			{
				int step = ( b[n] & 0xff ) >= 0x81 ? 2 : 1;
				if ( n + step > max - 1 )
				{
					break;
				}
				n += step;
			}
		}
		grow( off + n + 1 );
		System.arraycopy( b, 0, buf, off, n );
		buf[off + n] = 0;
		return off + n + 1;
	}

	final int getInt( int off )
	{
		if ( off + 4 > size )
		{
			return 0;
		}
		return ( ( buf[off] & 0xff ) << 24 ) | ( ( buf[off + 1] & 0xff ) << 16 ) | ( ( buf[off + 2] & 0xff ) << 8 )
				| ( buf[off + 3] & 0xff );
	}

	final int getShort( int off )
	{
		if ( off + 2 > size )
		{
			return 0;
		}
		return ( short ) ( ( ( buf[off] & 0xff ) << 8 ) | ( buf[off + 1] & 0xff ) );
	}

	final int getByte( int off )
	{
		return off < size ? buf[off] & 0xff : 0;
	}

	/** The C string at off, at most max bytes (max <= 0: up to the NUL or the end). */
	final String getText( int off, int max )
	{
		int end = off;
		int limit = max > 0 ? Math.min( size, off + max ) : size;
		while ( end < limit && buf[end] != 0 )
		{
			end++;
		}
		return off >= limit ? "" : decode( buf, off, end - off );
	}

	/** The frame as sent: trimmed to its size, with the length field set. */
	final byte[] bytes( )
	{
		putInt( 4, size - ( command( ) < 0 ? 12 : 8 ) );
		if ( buf.length == size )
		{
			return buf;
		}
		byte[] b = new byte[size];
		System.arraycopy( buf, 0, b, 0, size );
		return b;
	}

	static final byte[] encode( String s )
	{
		try
		{
			return s.getBytes( CHARSET );
		}
		catch ( UnsupportedEncodingException e )
		{
			return s.getBytes( );
		}
	}

	static final String decode( byte[] b, int off, int n )
	{
		try
		{
			return new String( b, off, n, CHARSET );
		}
		catch ( UnsupportedEncodingException e )
		{
			return new String( b, off, n );
		}
	}
}
