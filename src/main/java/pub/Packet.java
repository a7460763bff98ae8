package pub;

//! 网络封包.
/*! 大端字节序. 位置 0 为命令号, 4 为长度; 命令号最高位为1时包头为12字节(长度 = 总长-12),
 * 否则为8字节(长度 = 总长-8). 越过缓冲区末尾的写入被截掉, 读出为0.
 */
public final class Packet {
	//! 数据缓冲区.
	private byte[] data;

	//! 构造函数, n 字节全0缓冲区.
	public Packet(int n) {
		data=new byte[n>0?n:0];
	}

	//! 写32位整数.
	public final void setInt(int off,int value) {
		setByte(off,(byte)(value>>24));
		setByte(off+1,(byte)(value>>16));
		setByte(off+2,(byte)(value>>8));
		setByte(off+3,(byte)value);
	}

	//! 写16位整数.
	public final void setShort(int off,short value) {
		setByte(off,(byte)(value>>8));
		setByte(off+1,(byte)value);
	}

	//! 写一个字节.
	public final void setByte(int off,byte value) {
		if(off>=0 && off<data.length) {
			data[off]=value;
		}
	}

	//! 把 src[0..n) 复制到 off 处, 截到缓冲区末尾.
	public final void setBytes(int off,byte[] src,int n) {
		if(src==null || off<0) return;
		if(n>src.length) n=src.length;
		if(n>data.length-off) n=data.length-off;
		if(n>0) {
			System.arraycopy(src,0,data,off,n);
		}
	}

	//! 读32位整数.
	public final int getInt(int off) {
		return ((readByte(off)&0xff)<<24)|((readByte(off+1)&0xff)<<16)
			|((readByte(off+2)&0xff)<<8)|(readByte(off+3)&0xff);
	}

	//! 读16位整数.
	public final short getShort(int off) {
		return (short)(((readByte(off)&0xff)<<8)|(readByte(off+1)&0xff));
	}

	//! 读一个字节.
	public final byte readByte(int off) {
		if(off>=0 && off<data.length) {
			return data[off];
		}
		return 0;
	}

	//! 把 off 处的 n 个字节复制到 dst[0..n).
	public final void readBytes(int off,byte[] dst,int n) {
		if(dst==null || off<0) return;
		if(n>dst.length) n=dst.length;
		int m=n;
		if(m>data.length-off) m=data.length-off;
		if(m<0) m=0;
		if(m>0) {
			System.arraycopy(data,off,dst,0,m);
		}
		for(int i=m;i<n;i++) {
			dst[i]=0;
		}
	}

	//! 把 off 处以0结尾的字符串(含结尾的0)复制到 dst, 最多 dst.length 字节, 其余补0.
	public final void readBytes(int off,byte[] dst) {
		if(dst==null) return;
		int i=0;
		while(i<dst.length && off+i>=0 && off+i<data.length) {
			byte b=data[off+i];
			dst[i++]=b;
			if(b==0) break;
		}
		for(;i<dst.length;i++) {
			dst[i]=0;
		}
	}

	//! off 处以0结尾的字符串的长度, 含结尾的0; 没有结尾的0时为 length()-off+1.
	public final int stringLength(int off) {
		for(int i=(off<0?0:off);i<data.length;i++) {
			if(data[i]==0) {
				return i-off+1;
			}
		}
		return data.length-off+1;
	}

	//! off 处以0结尾的字符串.
	public final String readString(int off) {
		return GameUtil.textOf(data,off);
	}

	//! off 处 n 字节定长字段中的字符串(遇0结束).
	public final String readString(int off,int n) {
		byte[] b=new byte[n>0?n:0];
		readBytes(off,b,b.length);
		return GameUtil.nameOf(b);
	}

	//! off 处4个字节组成的IP地址 "a.b.c.d".
	public final String readIp(int off) {
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<4;i++) {
			if(i>0) sb.append('.');
			sb.append(readByte(off+i)&0xff);
		}
		return sb.toString();
	}

	//! 数据缓冲区(位置0为封包第0字节).
	public final byte[] bytes() {
		return data;
	}

	//! 缓冲区长度.
	public final int length() {
		return data.length;
	}

	//! 替换缓冲区.
	public final void setData(byte[] b) {
		data=(b==null)?new byte[0]:b;
	}

	//! 复制一个新封包.
	public final Packet copy() {
		Packet p=new Packet(data.length);
		System.arraycopy(data,0,p.data,0,data.length);
		return p;
	}
}
