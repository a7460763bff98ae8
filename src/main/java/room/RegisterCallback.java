/*
 * Builds the login form on the first showLoginForm() call and answers its three commands. Login
 * stores the typed name and password in GameUtil.config and starts a session, and guest starts a
 * session with true. Register opens a RegisterForm that gets this object, so onRegistered() can
 * fill the fields afterwards. Later calls reuse the same form, so saved values are copied in only
 * once.
 */
package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pub.GameUtil;

//
//! 登录.
/*! 登录服务器应答后显示登录表单: 保存的用户名和密码, 登录, 来宾进入, 注册新用户.
 * 注册成功后把新的用户名和密码填入表单.
 */
public final class RegisterCallback implements CommandListener {
	//! 主类.
	private GLWorld glWorld;
	//! 登录表单.
	private Form loginForm;
	//! 用户名输入域.
	private TextField usernameField;
	//! 密码输入域.
	private TextField passwordField;
	//! 登录.
	private Command loginCommand;
	//! 来宾进入.
	private Command guestCommand;
	//! 注册新用户.
	private Command registerCommand;
	
	//! 构造函数.
	public RegisterCallback(GLWorld glWorld) {
		this.glWorld=glWorld;
	}
	
	//! 显示登录表单.
	public final void showLoginForm() {
		// The fields are created only here, so onRegistered() and commandAction() both depend on
		// this having run once.
		if(loginForm==null) {
			loginForm=new Form("登录");
			usernameField=new TextField("用户名:",null,19,TextField.ANY);
			loginForm.append(usernameField);
			passwordField=new TextField("密码:",null,15,TextField.PASSWORD);
			loginForm.append(passwordField);
			loginCommand=new Command("登录",Command.OK,1);
			loginForm.addCommand(loginCommand);
			guestCommand=new Command("来宾进入",Command.SCREEN,2);
			loginForm.addCommand(guestCommand);
			registerCommand=new Command("注册",Command.SCREEN,3);
			loginForm.addCommand(registerCommand);
			loginForm.setCommandListener(this);
			// 填入保存的用户名和密码.
			if(GameUtil.config!=null) {
				usernameField.setString(GameUtil.nameOf(GameUtil.config.getUserName()));
				passwordField.setString(GameUtil.nameOf(GameUtil.config.getPassword()));
			}
		}
		glWorld.display.setCurrent(loginForm);
	}
	
	//! 注册成功: 填入新的用户名和密码.
	public final void onRegistered(String username,String password) {
		usernameField.setString(username);
		passwordField.setString(password);
	}
	
	//! 命令响应.
	public final void commandAction(Command c,Displayable d) {
		if(c==loginCommand) {
			String username=usernameField.getString();
			String password=passwordField.getString();
			if(username.length()==0 || password.length()==0) {
				// An empty name or password shows a message over the form, and nothing is stored
				// or sent.
				GameUtil.showMessage(null,"请输入用户名和密码.",1,loginForm);
				return;
			}
			GameUtil.config.setUsername(GameUtil.toBytes(username));
			GameUtil.config.setPassword(GameUtil.toBytes(password));
			glWorld.session.startSession(false);
		}
		else if(c==guestCommand) {
			glWorld.session.startSession(true);
		}
		else if(c==registerCommand) {
			// Passing this lets the new form call onRegistered(); RoomScreen builds the same form
			// with null here and its controller instead.
			new RegisterForm(glWorld,this,null,loginForm).show();
		}
	}
}
