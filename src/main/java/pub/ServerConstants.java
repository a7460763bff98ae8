package pub;

//! 服务器常量及后台任务回调接口.
/*! GLWorld, SplashScreen, RegisterForm 和 RoomController 实现它, BackgroundTask 回调 onEvent.
 */
public interface ServerConstants {
	//! 注册服务器.
	public static final ServerInfo REGISTER_SERVER=new ServerInfo("203.0.113.20",2001,"注册服务器");

	//! 后台任务回调, 在后台线程中执行.
	public void onEvent(int id,Object value);
}
