/*
 * Registers a new user through a form. Input is checked on the UI thread, then a background task
 * fills a 100-byte packet and sends it to the register server over a fresh connection. A
 * successful reply stores the returned username and password in the configuration, informs the
 * listener and shows a success form. Pressing OK on that form returns to the previous screen and
 * refreshes the login menu when there is one. Auto registration skips the field checks and sends
 * the phone IMEI in place of the typed fields.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.BackgroundTask;
import pub.GameUtil;
import pub.NetConnection;
import pub.NetListener;
import pub.Packet;
import pub.ServerConstants;

//
//! 注册新用户.
public final class RegisterForm implements CommandListener,NetListener,ServerConstants {
	//! 新用户注册表单.
	private Form registrationForm=null;
	//! 用户名输入域.
	private TextField usernameField;
	//! 昵称输入域.
	private TextField nicknameField;
	//! 口令输入域.
	private TextField passwordField;
	//! 验证口令输入域.
	private TextField confirmField;
	//! 性别选择.
	private ChoiceGroup genderGroup;
	//! 男女选项.
	private String[] genderOptions={"男","女"};
	//! 确认选项.
	private Command okCommand;
	//! 返回(取消注册).
	private Command backCommand;
	//! 自动注册.
	private Command autoRegisterCommand;
	//! 显示帮助信息.
	private Command helpCommand;
	//! 与注册服务器的连接.
	private NetConnection connection;
	//! 主模块.
	private GLWorld midlet;
	//! 返回时显示的屏幕.
	private Displayable previous;
	//! 帮助信息.
	private String helpText=null;
	//! 注册消息监听器.
	private RegisterCallback listener;
	//! 登录菜单, 注册成功后需要刷新.
	private RoomController parentMenu=null;
	
	/**
	 * The form is built at once. listener and menu may be null, since both are checked before use;
	 * previous is shown by Back and after success.
	 */
	public RegisterForm(GLWorld midlet,RegisterCallback listener,RoomController menu,Displayable previous) {
		this.midlet=midlet;
		this.listener=listener;
		this.previous=previous;
		this.parentMenu=menu;
		buildForm();
	}
	
	//! 显示自己.
	public final void show() {
		midlet.display.setCurrent(registrationForm);
	}
	
	//! 构造注册新用户窗口.
	private final void buildForm() {
		registrationForm=new Form("注册新用户");
		// 用户名
		usernameField=new TextField("用户名:",null,19,TextField.ANY);
		registrationForm.append(usernameField);
		// 昵称
		nicknameField=new TextField("昵称:",null,19,TextField.ANY);
		registrationForm.append(nicknameField);
		// 口令
		passwordField=new TextField("密码:",null,15,TextField.ANY);
		registrationForm.append(passwordField);
		confirmField=new TextField("密码确认:",null,15,TextField.ANY);
		registrationForm.append(confirmField);
		// 性别
		genderGroup=new ChoiceGroup("性别:",ChoiceGroup.EXCLUSIVE,
				genderOptions,null);
		registrationForm.append(genderGroup);
		
		// All four commands have type OK and differ only by priority 1 to 4, so commandAction
		// tells them apart by identity.
		okCommand=new Command("确定 ",Command.OK,1);
		registrationForm.addCommand(okCommand);
		backCommand=new Command("返回",Command.OK,2);
		registrationForm.addCommand(backCommand);
		autoRegisterCommand=new Command("自动注册",Command.OK,3);
		registrationForm.addCommand(autoRegisterCommand);
		helpCommand=new Command("帮助",Command.OK,4);
		registrationForm.addCommand(helpCommand);
		registrationForm.setCommandListener(this);
	}
	
	//! 发送注册信息并处理服务器回复.
	private final boolean registerWith(Packet packet) {
		// A new connection is made for every attempt. It is closed and cleared after the reply has
		// been handled, or when none came.
		this.connection=new NetConnection();
		connection.setListener(this);
		// 到注册服务器连接.
		if(!connection.connect(REGISTER_SERVER,false)) {
			// The error dialog returns to the registration form.
			showError("连接注册服务器失败,请重试!");
			return false;
		}
		// 发送注册消息.
		if(!connection.send(packet,0x80000016)) {
			// A failed send closes and clears the connection, so the next attempt starts fresh.
			connection.close();
			connection=null;
			showError("等待注册消息时超时");
			return false;
		}
		
		// The reply is read from lastReply, not through onPacket. The result of
		// handleRegisterReply is dropped, so true here means only that a reply was handled, not
		// that registration succeeded.
		handleRegisterReply(connection.lastReply);
		connection.close();
		connection=null;
		
		return true;
	}
	
	//! 处理注册服务器回复.
	private final boolean handleRegisterReply(Packet packet) {
		boolean result=false;
		
		// The int at offset 8 is the status. When it is zero, the string at 12 is the error text.
		// Otherwise the username is at 12, the nickname at 32 and the password at 52.
		if(0==packet.getInt(8)) {
			showError(packet.readString(12));
		}
		else {
			String reply="祝贺您注册成为悦玩用户,请记住您的用户名和密码.\n注册信息如下:\n用户名:";
			String username=packet.readString(12);
			reply+=username;
			reply+="\n昵称:";
			reply+=packet.readString(32);
			String password=packet.readString(52);
			reply+="\n密码:";
			reply+=password;
			// 本地保存
			GameUtil.config.setUsername(GameUtil.toBytes(username));
			GameUtil.config.setPassword(GameUtil.toBytes(password));
			// 注册成功
			GameUtil.config.registered=true;
			
			// 回调
			if(listener!=null) listener.onRegistered(username, password);
			
			// 显示注册消息
			successForm=new Form("注册用户成功");
			// okCommand is shared with the registration form; commandAction tells the two forms
			// apart by the displayable.
			successForm.append(reply);
			successForm.addCommand(okCommand);
			successForm.setCommandListener(this);
			midlet.display.setCurrent(successForm);
			
			result=true;
		}

		return result;
	}
	
	/**
	 * A new success form is made for each successful reply, and commandAction compares against it
	 * to choose what OK means.
	 */
	private Form successForm;

	//! 填写注册封包.
	private final boolean fillRegisterPacket(Packet packet,boolean auto) {
		// The fixed header fields at offsets 0, 4, 8, 12 and 14 get constant values. The variable
		// fields follow: mode at 16 (2 for auto, 0 for manual), gender at 18 (1 for the first
		// option, 0 otherwise), name at 20, nickname at 40 and password at 60.
		packet.setInt(0,22);
		packet.setInt(4, 92);
		packet.setInt(8, Integer.MIN_VALUE);
		packet.setShort(12,(short)936);
		packet.setShort(14,(short)42);
		// 自动注册.
		packet.setShort(16,(short)(auto?2:0));
		// 性别.
		packet.setShort(18, 
				(short)(genderGroup.getSelectedIndex()==0?1:0));
		if(auto) {
			// 取得手机IMEI号.
			String imei=System.getProperty("phone.imei");
			// Without an IMEI property, the name area at 20 is left unwritten.
			if(imei != null) {
				byte[] data=GameUtil.toBytes(imei);
				packet.setBytes(20, data, data.length);
			}
		}
		else {
			// 用户名.
			byte[] data=GameUtil.toBytes(usernameField.getString());
			// The username is not length-checked here. validateAndSubmit has already run
			// validateName on it, and the text field caps it at 19 characters.
			packet.setBytes(20, data, data.length);
			// 昵称.
			data=GameUtil.toBytes(nicknameField.getString());
			// The nickname slot runs from 40 to 60, so 20 bytes or more is rejected. This check
			// runs on the background thread after the progress message is shown, and showError
			// brings the form back.
			if(data.length>=20) {
				showError("昵称长度不能超过20个英文字符或者9个中文字符.");
				return false;
			}
			packet.setBytes(40,data,data.length);
			// 口令.
			data=GameUtil.toBytes(passwordField.getString());
			packet.setBytes(60, data, data.length);
		}
		
		return true;
	}

	//! 数据有效性验证.
	private final boolean validateAndSubmit(boolean auto) {
		if(!auto) {
			// 用户名.
			String username=usernameField.getString().toLowerCase();
			String message = GameUtil.validateName(username,true);
			if(message != null) {
				// 错误信息.
				showError(message);
				return false;
			}
			// 口令验证.
			String password=passwordField.getString().toLowerCase();
			// 口令有效性检查.
			message=GameUtil.validatePassword(password,true);
			if(message!=null) {
				showError(message);
				return false;
			}
			message=confirmField.getString();
			// The comparison ignores case: password "Abc" with confirmation "aBC" passes.
			if(password.compareTo(message.toLowerCase()) != 0) {
				showError("密码与密码确认不符,请重新输入密码!");
				return false;
			}
		}
		// 显示进度条.
		GameUtil.showMessage(null,"正在注册悦玩用户,请稍候...",3,null);
		
		// 发送注册信息.
		new BackgroundTask(this,auto?1:0,null).start();
		
		// This returns as soon as the task starts. The outcome arrives later through showError or
		// the success form.
		return true;
	}

	//! 后台线程中执行注册动作.
	public final void onEvent(int action,Object value) {
		// Action 1 means auto and 0 means manual, matching the id passed by validateAndSubmit.
		boolean auto=(action>0);
		
		// 填写注册包.
		Packet packet=new Packet(100);
		// When filling fails, for example on a too-long nickname, no connection is opened.
		if(!fillRegisterPacket(packet,auto)) {
			return;
		}
		registerWith(packet);
	}
	
	//! 显示错误消息.
	private final void showError(String details) {
		String title="注册用户错误";
		GameUtil.showMessage(title,details,1,registrationForm);
	}
	
	//! 命令响应.
	public final void commandAction(Command action,Displayable displayable) {
		if(action==okCommand) {
			// OK on the registration form submits it; OK on the success form leaves it.
			if(displayable != successForm){
				validateAndSubmit(false);
				return;
			}
			// 注册成功, 返回到前一个菜单.
			midlet.display.setCurrent(previous);
			// 前一个菜单是登录菜单时需要刷新.
			if(parentMenu != null) {
				// 不再是来宾
				GameUtil.guestMode=false;
				// guestMode is cleared before the login menu refresh runs.
				parentMenu.changeServer(true);
			}
		}
		else if(action == backCommand) {
			// 返回
			midlet.display.setCurrent(previous);
		}
		else if(action==autoRegisterCommand) {
			// Auto registration skips all field validation.
			validateAndSubmit(true);
		}
		else if(action == helpCommand) {
			// 显示帮助信息.
			if(helpText==null) {
				// The help text is built on first request and then reused.
				helpText="手工注册:\n填入您要注册的用户名,昵称,密码和验证密码(重复输入密码),选择用户性别,按[确定]按钮进行注册.\n自动注册:\n根据手机标识自动生成唯一的用户名.\n \n注册成功后会返回悦玩游戏用户名和密码,点击[确定]按钮自动切换到登录界面.";
			}	
			GameUtil.showInfo(helpText,"注册帮助");
		}
	}
	
	//! 数据包接收事件响应.
	public final boolean onPacket(int type,Packet packet) {
		// Every packet is accepted. Registration reads connection.lastReply directly.
		return true;
	}

	//! 用户消息接收事件响应.
	public final void showMessage(int level,String message) {
	}

	//! 连接断开事件响应.
	public final void onConnectionLost() {
		// Only this event gets a visible response; the other listener callbacks do nothing.
		GameUtil.showMessageText("与服务器失去联系,可能是网络连接断了");
	}
	//! 超时事件响应.
	public final void onTimeout(long elapsed) {
	}
}
