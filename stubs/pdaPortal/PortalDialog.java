package pdaPortal;

import pub.GameUtil;

import room.GLWorld;

//! 运营商门户(登录与计费)的替身.
/*! 真正的门户是运营商的登录与计费服务, 这里无法连接. 本替身只做两件事:
 * MAIN 进入游戏(开始会话); 其余各项只提示运营商服务不可用, 用户始终处于未订购状态.
 */
public final class PortalDialog {
	//! 进入游戏.
	public static final int MAIN=0;
	//! 注册梦网用户.
	public static final int REGISTER=1;
	//! 更改梦网密码.
	public static final int CHANGE_PASSWORD=2;
	//! 取回梦网密码.
	public static final int RETRIEVE_PASSWORD=3;
	//! 订购游戏.
	public static final int SUBSCRIBE=4;
	//! 退订游戏.
	public static final int UNSUBSCRIBE=5;
	//! 清除梦网记录.
	public static final int CLEAR_RECORDS=6;
	
	//! 主类.
	private GLWorld midlet;
	
	public PortalDialog(GLWorld midlet) {
		this.midlet=midlet;
	}
	
	//! 打开门户页面.
	public final void open(int mode) {
		if(mode==MAIN) {
			midlet.startSession();
			return;
		}
		// 替身: 运营商服务不可达, 未订购.
		GameUtil.showAlert("梦网","运营商服务在此无法连接(门户替身), 您尚未订购.");
	}
}
