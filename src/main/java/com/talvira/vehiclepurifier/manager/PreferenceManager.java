/*
 * Process-wide singleton around one private SharedPreferences file, storing login, profile,
 * address, switch and version values. Each setter opens an editor, writes one key and commits
 * synchronously; each getter reads its key with a default fixed in code. clear() writes reset
 * values for most keys in a single commit but leaves the first-launch flag, version, municipality
 * JSON and address JSON untouched.
 */
package com.talvira.vehiclepurifier.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class PreferenceManager {
	/**
	 * Static, so every caller shares the instance created by the first getInstance call.
	 */
	private static PreferenceManager preferenceManager;
	private static SharedPreferences sharedPreferences;
	/**
	 * Shared static editor that every setter replaces before using it.
	 */
	private static SharedPreferences.Editor editor;

	private final String PREFERENCE_NAME = "VehiclePurifier_Sharex0x1";
	private final String MYUID = "myuid";// 本用户的uid,若没登录 myuid = -1
	private final String MYFIRSTLOG = "firstlogin";// 标识是否第一次启动

	private final String MEMORY = "isMemory";// 标识是否记忆密码
	private final String MYYYSWITCH = "yyswitch";// 是否用语音功能
	private final String MYWIFISWITCH = "wifiswitch";// 是否可以用wifi上传 和下载

	private final String MYAUTOLOGIN = "autologin";// 是否自动登录

	private final String MYTOKEN = "tokenstr";// token信息

	private final String MYADDRESSDATA = "addressdata";// 行政信息数据
	private final String MYADDRESSJSON = "myaddressjson";// 地址信息json数据
	private final String MYADDRESSCODE = "addresscode";// 天气请求到地址code
	private final String MYHEADPATH = "myheadpath";// 图片数据
	private final String MYNICKNAME = "nickname";// 昵称数据
	private final String MYMemberName = "MYMemberName";
	private final String MYUSERSEX = "usersex";// 性别数据
	private final String ZHIXIN = "zhixins";//直辖市
	private final String VERSION = "VERSION";

	public static final String NO = "no";
	public static final String YES = "yes";
	private int version;
	private WeakReference<Context> wr = null;

	/**
	 * The preferences are fetched once here; the context is held only weakly and is not read again
	 * afterwards.
	 */
	private PreferenceManager(Context context) {
		wr = new WeakReference<Context>(context);
		sharedPreferences = wr.get().getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);

	}

	public static PreferenceManager getInstance(Context context) {
		// Double-checked locking: the first caller creates the instance, and later calls return it
		// unchanged and ignore their context argument.
		if (null == preferenceManager) {
			synchronized (PreferenceManager.class) {
				if (null == preferenceManager) {
					preferenceManager = new PreferenceManager(context);
				}
			}
		}

		return preferenceManager;
	}

	public void setVersion(int version) {
		editor = sharedPreferences.edit();
		editor.putInt(VERSION, version);
		// commit() writes to storage synchronously on the calling thread.
		editor.commit();
	}


	public int getVersion() {
		// Returns 0 until setVersion has been called.
		return sharedPreferences.getInt(VERSION, 0);
	}

	/**
	 * 修改登录用uid
	 */
	public void setMyUID(int uid) {
		editor = sharedPreferences.edit();
		editor.putInt(MYUID, uid);
		editor.commit();
	}

	/**
	 * 取出登录用户的uid
	 */
	public int getMyUID() {
		// The default 0 means "never set", while clear() stores -1; the two values differ.
		return sharedPreferences.getInt(MYUID, 0);
	}

	public void setZhiXinJson(String json) {
		editor = sharedPreferences.edit();
		editor.putString(ZHIXIN, json);
		editor.commit();
	}


	/**
	 * @return 直辖市json
	 */
	public String getZhiXinJson() {
		// Returns null until a JSON string has been stored.
		return sharedPreferences.getString(ZHIXIN, null);
	}

	/**
	 * 修改是否"记住密码"
	 */
	public void setMemory(String memory) {
		editor = sharedPreferences.edit();
		editor.putString(MEMORY, memory);
		editor.commit();
	}

	/**
	 * 取出是否"记住密码"
	 */
	public String getMemory() {
		// Returns the NO constant, not null, when the key is missing.
		return sharedPreferences.getString(MEMORY, NO);
	}

	/**
	 * 修改昵称
	 */
	public void setMyNickName(String nickName) {
		editor = sharedPreferences.edit();
		editor.putString(MYNICKNAME, nickName);
		editor.commit();
	}

	/**
	 * 取出昵称
	 */
	public String getMyNickName() {
		return sharedPreferences.getString(MYNICKNAME, null);
	}

	/**
	 * 修改会员名
	 */
	public void setMyMemberName(String memberName) {
		editor = sharedPreferences.edit();
		editor.putString(MYMemberName, memberName);
		editor.commit();
	}

	/**
	 * 取出会员名
	 */
	public String getMyMemberName() {
		return sharedPreferences.getString(MYMemberName, null);
	}

	/**
	 * 修改性别
	 */
	public void setMyUserSex(int sex) {
		editor = sharedPreferences.edit();
		editor.putInt(MYUSERSEX, sex);
		editor.commit();
	}

	/**
	 * 取出性别
	 */
	public int getMyUserSex() {
		// Returns 0 when unset, but -1 after clear().
		return sharedPreferences.getInt(MYUSERSEX, 0);
	}

	/**
	 * 设置地址 最外层规划空间信息
	 *
	 * @param addressData
	 */
	public void setAddressData(String addressData) {
		editor = sharedPreferences.edit();
		editor.putString(MYADDRESSDATA, addressData);
		editor.commit();
	}

	/**
	 * 得到地址 最外层规划空间信息
	 */
	public String getAddressData() {
		return sharedPreferences.getString(MYADDRESSDATA, null);
	}

	/**
	 * 设置到 ‘区’需要的 areaid
	 *
	 * @param addressCode
	 */
	public void setAddressCode(String addressCode) {
		editor = sharedPreferences.edit();
		editor.putString(MYADDRESSCODE, addressCode);
		editor.commit();
	}

	/**
	 * 得到填写到 ‘区’需要的 areaid
	 */
	public String getAddressCode() {
		return sharedPreferences.getString(MYADDRESSCODE, null);
	}

	/**
	 * 修改地址json 信息数据
	 */
	public void setAddressJSON(String json) {
		editor = sharedPreferences.edit();
		editor.putString(MYADDRESSJSON, json);
		editor.commit();
	}

	/**
	 * 取出 地址json信息
	 */
	public String getAddressJSON() {
		return sharedPreferences.getString(MYADDRESSJSON, null);
	}

	/**
	 * 修改头像地址信息
	 */
	public void setMyHeadPath(String headPath) {
		editor = sharedPreferences.edit();
		editor.putString(MYHEADPATH, headPath);
		editor.commit();
	}

	/**
	 * 取出当前头像的保存路径
	 */
	public String getMyHeadPath() {
		return sharedPreferences.getString(MYHEADPATH, null);
	}

	/**
	 * 修改灵云写进去的token信息
	 */
	public void setToken(String token) {
		editor = sharedPreferences.edit();
		editor.putString(MYTOKEN, token);
		editor.commit();
	}

	/**
	 * 取出 当前灵云的token信息
	 */
	public String getToken() {
		return sharedPreferences.getString(MYTOKEN, null);
	}

	/**
	 * 标识是否第一次启动
	 *
	 * @param first
	 */
	public void setFirst(boolean first) {
		editor = sharedPreferences.edit();
		editor.putBoolean(MYFIRSTLOG, first);
		editor.commit();
	}

	/**
	 * 根据是否第一次启动返回 true or false
	 */
	public boolean isFirst() {
		// Defaults to true, so a fresh install reads as a first launch until setFirst(false) is
		// called.
		return sharedPreferences.getBoolean(MYFIRSTLOG, true);
	}

	/**
	 * 标识是否开启语音功能
	 *
	 * @param yySwitch
	 */
	public void setyySwitch(boolean yySwitch) {
		editor = sharedPreferences.edit();
		editor.putBoolean(MYYYSWITCH, yySwitch);
		editor.commit();
	}

	/**
	 * 获取语音功能是否开启
	 */
	public boolean isyySwitch() {
		// Voice and Wi-Fi switches both default to on.
		return sharedPreferences.getBoolean(MYYYSWITCH, true);
	}

	/**
	 * 标识是否开启wifi上传和下载
	 *
	 * @param wifiSwitch
	 */
	public void setWifiSwitch(boolean wifiSwitch) {
		editor = sharedPreferences.edit();
		editor.putBoolean(MYWIFISWITCH, wifiSwitch);
		editor.commit();
	}

	/**
	 * 获取wifi上传和下载是否开启 默认开启
	 */
	public boolean isWifiSwitch() {
		return sharedPreferences.getBoolean(MYWIFISWITCH, true);
	}

	/**
	 * 标识是否自动登录
	 *
	 * @param autoLogin
	 */
	public void setAutoLogin(boolean autoLogin) {
		editor = sharedPreferences.edit();
		editor.putBoolean(MYAUTOLOGIN, autoLogin);
		editor.commit();
	}

	/**
	 * 获取是否自动登录
	 */
	public boolean isAutoLogin() {
		// Auto-login defaults to off.
		return sharedPreferences.getBoolean(MYAUTOLOGIN, false);
	}

	/**
	 * 重置所有已经完成持久化的数据
	 */
	public void clear() {
		editor = sharedPreferences.edit();
		// The cleared uid is -1, so after clear() getMyUID returns -1 rather than its default of
		// 0.
		editor.putInt(MYUID, -1);// 标识本用户
		editor.putString(MEMORY, NO);
		editor.putBoolean(MYAUTOLOGIN, false);// 不自动登录
		editor.putBoolean(MYYYSWITCH, true);// 语音默认开启
		editor.putBoolean(MYWIFISWITCH, true);// 标识是否wifi进行上传和下载
		// In SharedPreferences.Editor, putString with null removes the key, so these getters fall
		// back to their null defaults.
		editor.putString(MYTOKEN, null);
		editor.putString(MYADDRESSDATA, null);
		editor.putString(MYADDRESSCODE, null);
		editor.putString(MYHEADPATH, null);
		editor.putString(MYNICKNAME, null);
		editor.putString(MYMemberName, null);
		// Sex resets to -1, which MenuFragment's check treats like any value other than 1.
		editor.putInt(MYUSERSEX, -1);
		editor.commit();
	}
}
