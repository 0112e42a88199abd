/*
 * Constant table of server addresses. Most are Http_Head followed by an api.php route in the query
 * string; a few full page addresses for the website, privacy page, help page, registration terms
 * and community stand on their own. The class holds no state and no methods, so callers only read
 * these static strings and add their own parameters.
 */
package com.talvira.vehiclepurifier.manager;

public class HttpInterface {

	public static final String Http_copyright = "http://www.vendor.example/wap/page/privacy";// 版权声明界面面

	public static final String Http_website = "http://www.vendor.example";// 公司官网
	public static final String Http_HelpMine = "https://203.0.113.10/wap/feedback/index.html";// 我要帮帮界面面
	public static final String Http_xieyi = "http://www.vendor.example/faq/reg.html";// 注册协议界面面

	/**
	 * Shared prefix for every route below; changing it moves all api.php endpoints and the wap
	 * pages built on it.
	 */
	private static final String Http_Head = "https://203.0.113.10/";
	/**
	 * Alias of Http_Head for callers that need the bare site root.
	 */
	public static final String web_siteAddress = Http_Head;
	public static final String Http_xuyueorder = Http_Head
			+ "api.php?r=api/order/xuyue";// 续约订单

	public static final String Http_Login = Http_Head
			+ "api.php?r=api/user/login";// 登录界面

	/**
	 * Ends with "order_id=", so the caller must append the order id to form a complete address.
	 */
	public static final String Http_xuyueresult = Http_Head
			+ "pay/aliwap/xuyue?order_id=";// 续约支付包响应
	/**
	 * User routes (login, info, password, sms, forgot, reset, tel, telsave, register) sit under
	 * api/user.
	 */
	public static final String Http_UserInfo = Http_Head
			+ "api.php?r=api/user/info";// 得到用户信息以及全部设备（home)
	/**
	 * A separate member/index route, distinct from user/info.
	 */
	public static final String Http_UserIndo = Http_Head
			+ "api.php?r=api/member/index";
	/**
	 * The device create, delete and update routes differ only in the final path segment.
	 */
	public static final String Http_AddDevice = Http_Head
			+ "api.php?r=api/device/create";// 添加新设备

	public static final String Http_DelDevice = Http_Head
			+ "api.php?r=api/device/delete";// 删除设备

	public static final String Http_ModifyDevice = Http_Head
			+ "api.php?r=api/device/update";// 修改设备昵称

	public static final String Http_Vesion = Http_Head
			+ "api.php?r=api/home/version";
	public static final String Http_replacefilter = Http_Head
			+ "api.php?r=api/device/filter";// 更换滤网

	public static final String Http_Changepassword = Http_Head
			+ "api.php?r=api/user/password";// 修改密码

	/**
	 * Wind-speed and PM readings come from two sibling api/environ routes.
	 */
	public static final String Http_getWinSpeedList = Http_Head
			+ "api.php?r=api/environ/wind";

	public static final String Http_GetPmInfo = Http_Head
			+ "api.php?r=api/environ/pm";

	/**
	 * The shipping-address setting, list, create, delete, default and update routes all sit under
	 * api/address.
	 */
	public static final String Http_Setting = Http_Head
			+ "api.php?r=api/address/setting";
	public static final String Http_ShippingAddress = Http_Head
			+ "api.php?r=api/address/index";
	public static final String Http_CreateAddress = Http_Head
			+ "api.php?r=api/address/create";
	public static final String Http_Delete = Http_Head
			+ "api.php?r=api/address/delete";
	public static final String Http_Default = Http_Head
			+ "api.php?r=api/address/default";
	public static final String Http_Update = Http_Head
			+ "api.php?r=api/address/update";

	public static final String Http_shoppingmall = Http_Head
			+ "api.php?r=api/home/tj";// 商城restful接口
	/**
	 * Ends with "?", so callers append query parameters directly without adding a separator.
	 */
	public static final String Http_shoppinglocalurl = Http_Head
			+ "wap/default/index.html?";// 本地商城页面wap
	/**
	 * A full address outside Http_Head that also ends with "?" for appended parameters.
	 */
	public static final String Http_Community = "http://community.example/article/default/index?";// 社区页面wap

	public static final String Http_hadbuyorder = Http_Head
			+ "api.php?r=api/order/index";// 已经购买续约
	public static final String Http_genghuanlvwangorder = Http_Head
			+ "api.php?r=api/order/filter";// 更换滤网
	public static final String Http_Go = Http_Head
			+ "api.php?r=api/user/sms";

	public static final String Http_xuyue = Http_Head
			+ "api.php?r=api/device/renewal";// 续约

	// 获取验证码
	public static final String Http_GetIdentifyCode = Http_Head + "api.php?r=api/user/forgot";
	// 忘记密码
	public static final String Http_ForgetPassword = Http_Head + "api.php?r=api/user/reset";
	//修改手机 获取验证码
	public static final String Http_ModifyIdentifyCode = Http_Head + "api.php?r=api/user/tel";
	//修改手机
	public static final String Http_ModifyPhone = Http_Head + "api.php?r=api/user/telsave";

	//修改个人信息
	public static final String Http_ModifiedPersonDetailCommand = Http_Head + "api.php?r=api/member/update";
	//获取天气
	public static final String Http_Weather = Http_Head + "api.php?r=api/weather/info";
	//获取天气城市
	public static final String Http_WeatherCity = Http_Head + "api.php?r=api/weather/city";
	//获取地址信息
	public static final String Http_AddressData = Http_Head + "api.php?r=api/address/region";

	//行政城市信息
	public static final String Http_XZcity = Http_Head + "api.php?r=api/weather/area";
	//注册
	public static final String Http_Regist = Http_Head + "api.php?r=api/user/register";

	//支付宝支付
	public static final String Http_WXpaydetail = Http_Head + "api.php?r=api/device/xypay";
	
	//进入设备同步界面接口
	public static final String Http_GetDeviceSyncInfo = Http_Head+"api.php?r=api/device/intro";
	//进入设备 同步按钮之后的 接口
	public static final String Http_DeviceTongbu = Http_Head + "api.php?r=api/device/info";


	/**
	 * Resolves to the same api/environ/batch route as Http_sendHistory, so both names reach one
	 * endpoint.
	 */
	public static final String Http_DeviceSync = Http_Head + "api.php?r=api/environ/batch";

	//发送历史数据
	public static final String Http_sendHistory = Http_Head + "api.php?r=api/environ/batch";
	//       add/pm 上传沿途PM数据
	public static final String Http_AddPmSpeed = Http_Head+ "api.php?r=api/environ/create";

	//绑定成功后确认；绑定页面上的接口：
	public static final String Http_ConformReplace = Http_Head + "api.php?r=api/device/deviceinfo";

	//获取设备信息
	public static final String Http_GetDeviceList = Http_Head + "api.php?r=api/device/index";

	//获取车的品牌信息
	public static final String Http_CarBrand = Http_Head + "api.php?r=api/car/brand";
	//获取车的种类信息
	public static final String Http_CarCat = Http_Head + "api.php?r=api/car/cat";

}
