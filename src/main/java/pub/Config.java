/*
 * Keeps the settings in one record of the "config" record store and reads and writes it with data
 * streams. The record holds five booleans (sound, chat, allow watching, sort by rank, registered)
 * and then the username and password, each as an int length followed by that many bytes. load and
 * save use the same field order, so a change to one must match the other. soundOn is static and
 * shared by every instance; the other fields belong to the instance. Store and stream errors are
 * ignored, leaving the affected fields unchanged.
 */
package pub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//! 本地配置.
/*! 保存在记录库 "config" 中: 声音, 聊天, 允许旁观, 按点数排序, 是否已注册, 用户名和口令.
 */
public final class Config {
	//! 记录库名.
	private static final String STORE_NAME="config";

	//! 声音开关.
	public static boolean soundOn=true;
	//! 是否接收聊天消息.
	public boolean chatEnabled=true;
	//! 是否允许旁观者看自己的牌.
	public boolean allowWatch;
	//! 按点数排序.
	public boolean sortByRank;
	//! 是否已注册.
	public boolean registered;
	//! 用户名.
	private byte[] username=new byte[0];
	//! 口令.
	private byte[] password=new byte[0];

	//! 构造函数.
	public Config() {
	}

	//! 配置记录库是否已存在.
	public static boolean isInitialized() {
		// listRecordStores returns null when the application has no record stores.
		String[] names=RecordStore.listRecordStores();
		if(names!=null) {
			for(int i=0;i<names.length;i++) {
				if(STORE_NAME.equals(names[i])) return true;
			}
		}
		return false;
	}

	//! 读入配置; 记录库不存在时建立并写入缺省值.
	public final void load() {
		byte[] b=readRecord(STORE_NAME);
		// With no store or an empty one, the current defaults are written, which creates the
		// store.
		if(b==null) {
			save();
			return;
		}
		// If the record is shorter than expected, reading stops at the IOException; fields read
		// before it keep their new values and the rest keep their old ones.
		try {
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
			soundOn=in.readBoolean();
			chatEnabled=in.readBoolean();
			allowWatch=in.readBoolean();
			sortByRank=in.readBoolean();
			registered=in.readBoolean();
			username=readArray(in);
			password=readArray(in);
		}
		catch(IOException e) {
		}
	}

	//! 保存配置.
	public final void save() {
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeBoolean(chatEnabled);
			out.writeBoolean(allowWatch);
			out.writeBoolean(sortByRank);
			out.writeBoolean(registered);
			writeArray(out,username);
			writeArray(out,password);
			out.flush();
			writeRecord(STORE_NAME,bytes.toByteArray());
		}
		catch(IOException e) {
		}
	}

	//! 设置用户名.
	public final void setUsername(byte[] name) {
		// The stored name stops at the first zero byte of the argument.
		username=copyOf(name);
	}

	//! 设置口令.
	public final void setPassword(byte[] pwd) {
		password=copyOf(pwd);
	}

	//! 用户名, 不会为 null.
	public final byte[] getUserName() {
		return username;
	}

	//! 口令, 不会为 null.
	public final byte[] getPassword() {
		return password;
	}

	//! 复制到以0结尾之前(不含0).
	static byte[] copyOf(byte[] b) {
		if(b==null) return new byte[0];
		// For {'a','b',0,'c'} the result is {'a','b'}; null or a leading zero gives an empty
		// array.
		int n=0;
		while(n<b.length && b[n]!=0) n++;
		byte[] r=new byte[n];
		System.arraycopy(b,0,r,0,n);
		return r;
	}

	//! 读一个带长度的字节数组, 长度为-1时为 null.
	static byte[] readArray(DataInputStream in) throws IOException {
		// DataInputStream reads the length as a big-endian 4-byte int, matching writeInt in
		// writeArray.
		int n=in.readInt();
		if(n<0) return null;
		byte[] b=new byte[n];
		in.readFully(b);
		return b;
	}

	//! 写一个带长度的字节数组, null 写长度-1.
	static void writeArray(DataOutputStream out,byte[] b) throws IOException {
		if(b==null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b,0,b.length);
	}

	//! 读记录库的第一条记录, 记录库不存在或为空时为 null.
	static synchronized byte[] readRecord(String name) {
		RecordStore rs=null;
		try {
			// With create set to false, a missing store throws a RecordStoreException, which gives
			// null.
			rs=RecordStore.openRecordStore(name,false);
			RecordEnumeration e=rs.enumerateRecords(null,null,false);
			byte[] b=null;
			// Only the first record in enumeration order is used; any further records are ignored.
			if(e.hasNextElement()) {
				b=e.nextRecord();
			}
			// The enumeration is released before the finally block closes the store.
			e.destroy();
			return b;
		}
		catch(RecordStoreException e) {
			return null;
		}
		finally {
			closeStore(rs);
		}
	}

	//! 写记录库的第一条记录, 需要时建立记录库.
	static synchronized void writeRecord(String name,byte[] b) {
		RecordStore rs=null;
		try {
			rs=RecordStore.openRecordStore(name,true);
			RecordEnumeration e=rs.enumerateRecords(null,null,false);
			int id=-1;
			if(e.hasNextElement()) {
				id=e.nextRecordId();
			}
			e.destroy();
			// The first record is overwritten when one exists, so repeated saves keep a single
			// record.
			if(id<0) {
				rs.addRecord(b,0,b.length);
			}
			else {
				rs.setRecord(id,b,0,b.length);
			}
		}
		catch(RecordStoreException e) {
		}
		finally {
			closeStore(rs);
		}
	}

	//! 关闭记录库.
	private static void closeStore(RecordStore rs) {
		if(rs!=null) {
			try {
				rs.closeRecordStore();
			}
			catch(RecordStoreException e) {
			}
		}
	}
}
