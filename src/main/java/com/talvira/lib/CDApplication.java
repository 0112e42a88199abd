package com.talvira.lib;

import android.app.Activity;
import android.app.Application;

import com.talvira.lib.mvc.command.CDCommand;
import com.talvira.lib.util.UtilAsyncBitmap;
import com.talvira.lib.util.db.DBUtil;
import com.talvira.vehiclepurifier.entity.CarbrandBean;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.UserInfo;
import com.talvira.vehiclepurifier.entity.WXRequestEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: the session and app-wide state shared by the screens and services, the command
 * and activity registries, the database and the image loader.
 */
public class CDApplication extends Application {
	private static CDApplication application;

	/** The splash screen runs only while this is set. */
	public static boolean isWelcome = true;
	public static boolean LoginState = false;
	public static UserInfo userInfo = new UserInfo();
	public static boolean canAutoLink = true;
	public static boolean canResume = false;
	public static boolean isConnectFailed = false;
	public static boolean isConnecting = false;
	public static boolean isDetec = false;
	public static boolean ispaysuccess = false;
	public static boolean iswebPay = false;
	/** The devices the Bluetooth service may connect to; read from the scan threads too. */
	public static List<DeviceBlue> listcopy = new CopyOnWriteArrayList<DeviceBlue>();
	public static CarbrandBean carbrandBean;
	public static int xuyuedevideid;
	public static int brand_id;
	public static int cat_id;
	public static String carname;
	public static String city;
	public static int connectId;
	public static WXRequestEntity wRequestEntity;
	public static UtilAsyncBitmap utilAsyncBitmap;
	public static DBUtil dbUtil;

	private final Map<Integer, Class<? extends CDCommand>> commands = new HashMap<Integer, Class<? extends CDCommand>>();
	private final Map<Integer, Class<? extends Activity>> activities = new HashMap<Integer, Class<? extends Activity>>();

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		dbUtil = new DBUtil(this);
		utilAsyncBitmap = new UtilAsyncBitmap();
	}

	public static CDApplication getApplication() {
		return application;
	}

	public CDAppManager getAppManager() {
		return CDAppManager.getAppManager();
	}

	public void registerCommand(int resId, Class<? extends CDCommand> command) {
		commands.put(resId, command);
	}

	public Class<? extends CDCommand> getCommand(int resId) {
		return commands.get(resId);
	}

	public void registerActivity(int resId, Class<? extends Activity> activity) {
		activities.put(resId, activity);
	}

	/** Finishes every activity, then ends the process unless the app is to stay in the background. */
	public static void exitApp(boolean isBackground) {
		CDAppManager.getAppManager().finishAllActivity();
		if (!isBackground) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
