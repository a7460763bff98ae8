/*
 * Draws the startup screen: a splash image with five image buttons stacked in the middle. The
 * buttons start disabled. startGame runs onEvent in a background task, which loads the
 * configuration, sets the sound button image, shows this canvas, waits three seconds and enables
 * the buttons. A key press during that wait enables them at once. onButton acts by button
 * identity: portal, sound toggle, game info, the options list or exit. The list's commandAction
 * maps the chosen row to a portal dialog mode or to the about text.
 */
package room;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import pdaPortal.PortalDialog;

import pub.BackgroundTask;
import pub.ButtonGroup;
import pub.CanvasListener;
import pub.Config;
import pub.GameUtil;
import pub.LayoutRect;
import pub.MenuButton;
import pub.ScreenConfig;
import pub.ServerConstants;

//! 启动屏幕.
public final class SplashScreen extends Canvas implements CanvasListener,
		ServerConstants,CommandListener {
	//! 主类.
	public GLWorld midlet=null;
	//! 欢迎界面图像.
	private Image splashImage;
	//! 菜单.
	private ButtonGroup menu;
	//! 游戏按钮.
	private MenuButton[] menuButtons;
	//! 菜单按钮图像.
	private Image[][] buttonImages;
	//! 游戏声明.
	private String declarationText="\n声明：\n1. 悦玩手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在悦玩无线游戏服务费用之内。\n2. 本应用程序及相关技术支持和售后服务均由悦玩公司负责，请致电悦玩公司咨询详情。\n游戏版本:";	
	//! 显示游戏菜单.
	private List gameMenu=null;
	//! 门户对话框.
	private PortalDialog portal;
	
	public SplashScreen(GLWorld midlet) {
		this.midlet=midlet;
		// These sizes are used when the button images cannot be loaded.
		int buttonWidth=60;
		int buttonHeight=18;
		ScreenConfig.init(this,true);
		try {
			// 加载图片.
			splashImage=Image.createImage("/splash.png");
			Image image=Image.createImage("/splashbtn.png");
			// 计算按钮图片尺寸.
			buttonWidth=image.getWidth()/6;
			buttonHeight=image.getHeight()/2;
			// 制作按钮图片索引.
			buttonImages=GameUtil.splitGrid(image,
					buttonWidth,buttonHeight,6,2);
		}
		catch(Exception e) {
			// 没有按钮图像时按钮画成简单的框.
			buttonImages=new Image[6][2];
		}
		// 初始化菜单.
		menu=new ButtonGroup(this);
		LayoutRect r=new LayoutRect(0,0);
		// 调整布局, 按钮居中, 自上而下排列.
		r.x=(ScreenConfig.width-buttonWidth)/2;
		r.y=50;
		r.width=buttonWidth;
		r.height=buttonHeight;
		// Five buttons use columns 0 to 4; column 5 holds the sound-off picture for button 1.
		menuButtons=new MenuButton[5];
		
		for(int i=0;i<menuButtons.length;i++) {
			// With a height of 18, the buttons sit at y 50, 68, 86, 104 and 122.
			r.y=50+i*r.height;
			menuButtons[i]=new MenuButton(r);
			menuButtons[i].setImages(buttonImages[i][0],buttonImages[i][1],null,null);
			// The buttons stay disabled until onEvent finishes its wait or a key is pressed.
			menuButtons[i].enabled=false;
			menu.add(menuButtons[i]);
		}
		menu.setFireKey(this.getKeyCode(Canvas.FIRE));
		menu.setKeyMask(131072);
		menu.setListener(this);
		menu.refresh();
	}
	
	//! 提交启动工作.
	public final void startGame() {
		// 检查配置是否已初始化.
		if(!Config.isInitialized()) {
			GameUtil.showMessage(null,"第一次进入游戏，正在初始化...",2);
		}
		// 提交启动工作
		new BackgroundTask(this,0,null).start();
	}
	
	//! 后台启动工作.
	public final void onEvent(int result,Object value) {
		// 读本地配置.
		GameUtil.config=new Config();
		GameUtil.config.load();
		
		// 设置声音开关图片(麦克风)
		int buttonIndex=Config.soundOn?1:5;
		// Sound on uses column 1 and sound off uses column 5, the same choice onButton makes when
		// toggling.
		menuButtons[1].setImages(buttonImages[buttonIndex][0],
									buttonImages[buttonIndex][1],null,null);

		// 转而显示自己.
		midlet.display.setCurrent(this);
		try {
			// The sleep runs on the background task thread. If a key has already enabled the menu,
			// enableButtons just sets the same flags again.
			Thread.sleep(3000);
		}
		catch(InterruptedException ex) {
		}
		// 启用全部菜单.
		enableButtons();
	}
	
	//! 启用全部菜单项.
	private final void enableButtons() {
		for(int i=0;i<menuButtons.length;i++) {
			menuButtons[i].enabled=true;
		}
		menu.refresh();
		repaint();
	}
	
	//! 绘制启动屏幕.
	public final void paint(Graphics g) {
		g.setColor(255,255,255);
		g.fillRect(0,0,ScreenConfig.width, ScreenConfig.height);
		if(splashImage!=null)
			g.drawImage(splashImage,0,0,Graphics.TOP|Graphics.LEFT);
		menu.paint(g);
	}

	//! 按键按下事件响应
	protected final void keyPressed(int keyCode) {
		// 启动画面时按任意键进入.
		if (!menuButtons[0].enabled){
			// The first key press only enables the menu and is consumed.
			enableButtons();
			return;			
		}
		menu.keyPressed(keyCode);
	}
	
	protected final void keyReleased(int keyCode){
	}
	
	protected final void pointerPressed(int x, int y) {
	}
	
	public final void onItemChanged(Object selected,boolean byUser) {
	}

	public final void onButton(Object selected, int command) {
		// Command 1002 is ignored before the busy window is cleared.
		if (1002 == command)
			return;

		// 清除窗口
		GameUtil.hideBusy();

		// 菜单选择
		if (selected instanceof MenuButton) {
			MenuButton b = (MenuButton) selected;
			if (b == menuButtons[4]) {
				midlet.saveAndExit();
			} else if (b == menuButtons[1]) {
				// The sound flag is static on Config, so the toggle is seen everywhere it is read.
				Config.soundOn = !Config.soundOn;
				int i = Config.soundOn ? 1 : 5;
				menuButtons[1].setImages(buttonImages[i][0], buttonImages[i][1],
						null, null);
				menuButtons[1].refresh();
			} else if(b==menuButtons[2]) {
				GameUtil.showInfo("斗地主游戏起源于中国湖北一带,玩法简单,娱乐性强,由三个人玩,用一副牌,地主为一方,其余两家为另一方,双方对战,出牌规则类似\"争上游\",先出完牌的一方获胜."+declarationText+midlet.getAppProperty("MIDlet-Version"),"游戏介绍");
			} else if(b==menuButtons[0]) {
				// The portal dialog is created once and reused by both menus.
				if(portal==null) portal=new PortalDialog(midlet);
				portal.open(PortalDialog.MAIN);
			} else if(b==menuButtons[3]) {
				this.showGameMenu();
			}
		}
	}
	
	//! 显示游戏菜单.
	private final void showGameMenu() {
		if(null==gameMenu) {
			gameMenu=new List("订购选项",Choice.IMPLICIT,new String[]{"注册梦网用户","更改梦网密码",
					"取回梦网密码","订购悦玩游戏","退订悦玩游戏","清除梦网记录","关于","返回主菜单"},null);
			gameMenu.setCommandListener(this);
		}
		Display.getDisplay(midlet).setCurrent(gameMenu);
	}
	
	//! 游戏菜单命令响应.
	public final void commandAction(Command c, Displayable d) {
		// The action depends only on the selected row, whatever command fired, and the cases
		// follow the list order built in showGameMenu.
		switch(gameMenu.getSelectedIndex()) {
		case 0:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.REGISTER);
			break;
		case 1:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.CHANGE_PASSWORD);
			break;
		case 2:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.RETRIEVE_PASSWORD);
			break;
		case 3:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.SUBSCRIBE);
			break;
		case 4:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.UNSUBSCRIBE);
			break;
		case 5:
			if(portal==null) portal=new PortalDialog(midlet);
			portal.open(PortalDialog.CLEAR_RECORDS);
			break;
		case 6:
			String desc="名称："+midlet.getAppProperty("MIDlet-Name")+"\n("+"GL_lord_J2me_SEK300"
					+")";
			GameUtil.showInfo(desc,"关于");
			break;
		case 7:
			Display.getDisplay(midlet).setCurrent(this);
			break;
		}
	}
	
	//! 显示自己时重绘.
	protected final void showNotify() {
		// The whole screen is repainted each time the canvas is shown.
		repaint(0,0,ScreenConfig.width, ScreenConfig.height);
	}
}
