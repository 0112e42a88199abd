/*
 * Startup screen that registers every command and activity class with the application, then
 * decides where the user goes next. When CDApplication.isWelcome is false it routes at once from
 * onPreOnCreate. Otherwise onAfterSetContentView calls getPreference. getPreference loads the
 * region list from the cached JSON in preferences, or fetches it over HTTP when nothing is cached.
 * A background thread then fills AppTool with that data unless the screen has been paused, and
 * finally ToGuide, ToHome or ToLogin. Each of those navigates after a short delay on the
 * main-thread handler. isAutoLogin, isFirst, isAddress and list are shared between the lifecycle
 * callbacks and those worker threads.
 */
package com.talvira.vehiclepurifier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.talvira.lib.CDAppManager;
import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.activity.AboutMineActivity;
import com.talvira.vehiclepurifier.activity.AddDeviceActivity;
import com.talvira.vehiclepurifier.activity.AlipayFailActivity;
import com.talvira.vehiclepurifier.activity.AlipaySuccessActivity;
import com.talvira.vehiclepurifier.activity.ChangePasswordActivity;
import com.talvira.vehiclepurifier.activity.ChangeReplaceScreenActivity;
import com.talvira.vehiclepurifier.activity.CommunityActivity;
import com.talvira.vehiclepurifier.activity.ConformReplaceActivity;
import com.talvira.vehiclepurifier.activity.CopyRightActivity;
import com.talvira.vehiclepurifier.activity.CreatingAddressActivity;
import com.talvira.vehiclepurifier.activity.DataStatisticActivity;
import com.talvira.vehiclepurifier.activity.DetectionActivity;
import com.talvira.vehiclepurifier.activity.DeviceDetailActivity;
import com.talvira.vehiclepurifier.activity.DingWeiActivity;
import com.talvira.vehiclepurifier.activity.ForgetPassWordActivity;
import com.talvira.vehiclepurifier.activity.GuideActivity;
import com.talvira.vehiclepurifier.activity.HelpMeActivity;
import com.talvira.vehiclepurifier.activity.LoginActivity;
import com.talvira.vehiclepurifier.activity.MainActivity;
import com.talvira.vehiclepurifier.activity.ModificationAddressActivity;
import com.talvira.vehiclepurifier.activity.MyDeviceListActivity;
import com.talvira.vehiclepurifier.activity.PayResultsActivity;
import com.talvira.vehiclepurifier.activity.PersonalCenterActivity;
import com.talvira.vehiclepurifier.activity.RegistActivity;
import com.talvira.vehiclepurifier.activity.ReplaceScreenActivity;
import com.talvira.vehiclepurifier.activity.SetupActivity;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.activity.ShoppingActivity;
import com.talvira.vehiclepurifier.activity.WebAlipayFailActivity;
import com.talvira.vehiclepurifier.activity.WebpaySuccessActivity;
import com.talvira.vehiclepurifier.activity.WechatFocusActivity;
import com.talvira.vehiclepurifier.command.AddDeviceCommand;
import com.talvira.vehiclepurifier.command.CarBrandCommand;
import com.talvira.vehiclepurifier.command.CarCatCommand;
import com.talvira.vehiclepurifier.command.ChangepasswordCommand;
import com.talvira.vehiclepurifier.command.ConformReplaceCommand;
import com.talvira.vehiclepurifier.command.CreateShippingAddressCommand;
import com.talvira.vehiclepurifier.command.DefaultSettingShippingCommand;
import com.talvira.vehiclepurifier.command.DeleteDeviceCommand;
import com.talvira.vehiclepurifier.command.DeleteShippingAddressCommand;
import com.talvira.vehiclepurifier.command.DeviceSyncCommand;
import com.talvira.vehiclepurifier.command.ForgetPassWordCommand;
import com.talvira.vehiclepurifier.command.GenghuanlvOrderCommand;
import com.talvira.vehiclepurifier.command.GetDefaultAddressCommand;
import com.talvira.vehiclepurifier.command.GetDeviceSyncInfoCommand;
import com.talvira.vehiclepurifier.command.GetIdentifyCodeCommand;
import com.talvira.vehiclepurifier.command.GetPmInfoCommand;
import com.talvira.vehiclepurifier.command.GoCommand;
import com.talvira.vehiclepurifier.command.HadBuyOrderCommand;
import com.talvira.vehiclepurifier.command.LoginCommand;
import com.talvira.vehiclepurifier.command.ModifiedPersonDetailCommand;
import com.talvira.vehiclepurifier.command.ModifyDeviceCommand;
import com.talvira.vehiclepurifier.command.ModitifyPhoneCommand;
import com.talvira.vehiclepurifier.command.ModitifyPhoneIdentifyCommand;
import com.talvira.vehiclepurifier.command.MyDeviceListCommand;
import com.talvira.vehiclepurifier.command.RegistCommand;
import com.talvira.vehiclepurifier.command.RequestfilterCommand;
import com.talvira.vehiclepurifier.command.RequestxuyueCommand;
import com.talvira.vehiclepurifier.command.SettingShippingCommand;
import com.talvira.vehiclepurifier.command.ShippingAddressCommand;
import com.talvira.vehiclepurifier.command.ShoppingMallCommand;
import com.talvira.vehiclepurifier.command.UpdateShippingAddressCommand;
import com.talvira.vehiclepurifier.command.UserInfoCommand;
import com.talvira.vehiclepurifier.command.WXPaydetailCommand;
import com.talvira.vehiclepurifier.command.XuYueOrderCommand;
import com.talvira.vehiclepurifier.entity.ProvinceModel;
import com.talvira.vehiclepurifier.manager.BaseActivity;
import com.talvira.vehiclepurifier.manager.HttpRequest;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.tool.AppTool;
import com.talvira.vehiclepurifier.wxapi.WXPayEntryActivity;

import java.util.List;

import org.json.JSONException;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Created while the activity is constructed, so it is tied to the main looper. Delayed
	 * navigation posted from worker threads therefore runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private Context  context = this;
	/**
	 * Overwritten from preferences in onPreOnCreate. getPreference, getAddressData and their
	 * threads read it to choose between ToHome and ToLogin.
	 */
	private boolean isAutoLogin = false;
	/**
	 * The initial true is replaced in onPreOnCreate before any branch reads it.
	 */
	private boolean isFirst = true;
	/**
	 * Starts true and is set false in onPause. Worker threads check it just before
	 * AppTool.initdata, so a screen paused before its thread runs skips that step but still
	 * navigates.
	 */
	private boolean isAddress = true;
	/**
	 * Parsed region data handed to AppTool.initdata. If parsing throws, it keeps its previous
	 * value, which is null the first time.
	 */
	private List<ProvinceModel> list;
	/**
	 * Assigned only in getPreference, so getAddressData must not be called before it.
	 */
	private HttpRequest request;
	// ======================================//
	// Methods for/from SuperClass/Interfaces //
	// ======================================//

	@Override
	protected void onPreOnCreate(Bundle savedInstanceState) {
		// Runs the superclass setup first, then registers commands keyed by string resource ids so
		// other screens can look them up through CDApplication.
		super.onPreOnCreate(savedInstanceState);
		/* Commands */
		getCDApplication().registerCommand(R.string.hadbuyordercommand, HadBuyOrderCommand.class);
		getCDApplication().registerCommand(R.string.xuyueordercommand, XuYueOrderCommand.class);
		getCDApplication().registerCommand(R.string.genghuanlvordercommand, GenghuanlvOrderCommand.class);
		getCDApplication().registerCommand(R.string.wxpaydetailcommand, WXPaydetailCommand.class);
		getCDApplication().registerCommand(R.string.modifyphnoecommand, ModitifyPhoneCommand.class);
		getCDApplication().registerCommand(R.string.modifyphnoeidentifycommand, ModitifyPhoneIdentifyCommand.class);
		getCDApplication().registerCommand(R.string.shoppingmall, ShoppingMallCommand.class);
		getCDApplication().registerCommand(R.string.logincommand, LoginCommand.class);
		getCDApplication().registerCommand(R.string.gocommand, GoCommand.class);
		getCDApplication().registerCommand(R.string.registcommand, RegistCommand.class);
		getCDApplication().registerCommand(R.string.forgetpasswordcommand, ForgetPassWordCommand.class);
		getCDApplication().registerCommand(R.string.getidentifycommand, GetIdentifyCodeCommand.class);
		getCDApplication().registerCommand(R.string.changepasswordcommand, ChangepasswordCommand.class);
		getCDApplication().registerCommand(R.string.mydevicelistcommand, MyDeviceListCommand.class);
		getCDApplication().registerCommand(R.string.adddevicecommand, AddDeviceCommand.class);
		getCDApplication().registerCommand(R.string.devicesynccommand, DeviceSyncCommand.class);
		getCDApplication().registerCommand(R.string.getdevicesyncinfocommand, GetDeviceSyncInfoCommand.class);
		getCDApplication().registerCommand(R.string.deldevicecommand, DeleteDeviceCommand.class);
		getCDApplication().registerCommand(R.string.modifydevicecommand, ModifyDeviceCommand.class);
		getCDApplication().registerCommand(R.string.modifiedpersonDetailcommand, ModifiedPersonDetailCommand.class);// 修改个人资料
		getCDApplication().registerCommand(R.string.userinfocommand, UserInfoCommand.class);// 获取用户信息
		getCDApplication().registerCommand(R.string.shippingaddresscommand, ShippingAddressCommand.class);// 收货地址
		getCDApplication().registerCommand(R.string.createshippingaddresscommand, CreateShippingAddressCommand.class);// 创建一个新的地址
		getCDApplication().registerCommand(R.string.updateshippingaddresscommand, UpdateShippingAddressCommand.class);// 更新地址
		getCDApplication().registerCommand(R.string.settingshippingcommand, SettingShippingCommand.class);// 获取地址列表
		getCDApplication().registerCommand(R.string.defaultshippingcommand, DefaultSettingShippingCommand.class); // 设置默认地址
		getCDApplication().registerCommand(R.string.deleteshippingaddresscommand, DeleteShippingAddressCommand.class); // 删除地址
		getCDApplication().registerCommand(R.string.getdefaultaddresscommand, GetDefaultAddressCommand.class);
		getCDApplication().registerCommand(R.string.getpminfocommand, GetPmInfoCommand.class);
		getCDApplication().registerCommand(R.string.carbrandcommand, CarBrandCommand.class);
		getCDApplication().registerCommand(R.string.carcatcommand, CarCatCommand.class);
		getCDApplication().registerCommand(R.string.requestxuyuecommand, RequestxuyueCommand.class);
		getCDApplication().registerCommand(R.string.requestfiltercommand, RequestfilterCommand.class);
		getCDApplication().registerCommand(R.string.conformreplacecommand, ConformReplaceCommand.class);

		/* Activities */
		getCDApplication().registerActivity(R.string.webpaysuccessactivity, WebpaySuccessActivity.class);
		// Activities are registered the same way, each under the string resource id that the
		// application uses to find it.
		getCDApplication().registerActivity(R.string.copyrightActivity, CopyRightActivity.class);
		getCDApplication().registerActivity(R.string.welcomeactivity,
				WelcomeActivity.class);
		getCDApplication().registerActivity(R.string.adddeviceactivity,
				AddDeviceActivity.class);
		getCDApplication().registerActivity(R.string.devicedetailactivity,
				DeviceDetailActivity.class);
		getCDApplication().registerActivity(R.string.forgetpasswordactivity,
				ForgetPassWordActivity.class);
		getCDApplication().registerActivity(R.string.loginactivity,
				LoginActivity.class);
		getCDApplication().registerActivity(R.string.mydevicelistactivity,
				MyDeviceListActivity.class);
		getCDApplication().registerActivity(R.string.registactivity,
				RegistActivity.class);
		getCDApplication().registerActivity(R.string.datastatisticactivity,
				DataStatisticActivity.class);
		getCDApplication().registerActivity(R.string.changepasswordactivity,
				ChangePasswordActivity.class);
		getCDApplication().registerActivity(R.string.changereplacescreenactivity,
                ChangeReplaceScreenActivity.class);
		getCDApplication().registerActivity(R.string.creatingaddressactivity,
                CreatingAddressActivity.class);
		getCDApplication().registerActivity(R.string.modificationaddressactivity,
				ModificationAddressActivity.class);
		getCDApplication().registerActivity(R.string.personalcenteractivity,
				PersonalCenterActivity.class);
		getCDApplication().registerActivity(R.string.changepasswordactivity,
				ChangePasswordActivity.class);
		getCDApplication().registerActivity(R.string.replacescreenactivity,
				ReplaceScreenActivity.class);
		getCDApplication().registerActivity(R.string.shippingaddressactivity,
				ShippingAddressActivity.class);
		getCDApplication().registerActivity(R.string.shoppingactivity,
				ShoppingActivity.class);
		getCDApplication().registerActivity(R.string.communityactivity,
				CommunityActivity.class);
		getCDApplication().registerActivity(R.string.aboutmineactivity,
				AboutMineActivity.class);
		getCDApplication().registerActivity(R.string.helpmeactivity,
				HelpMeActivity.class);
		getCDApplication().registerActivity(R.string.setupactivity,
				SetupActivity.class);
		getCDApplication().registerActivity(R.string.detectionactivity,
				DetectionActivity.class);
		getCDApplication().registerActivity(R.string.guideactivity,
				GuideActivity.class);
		getCDApplication().registerActivity(R.string.dingweiactivity,
                DingWeiActivity.class);
		getCDApplication().registerActivity(R.string.wechatfocusativity,
                WechatFocusActivity.class);
		getCDApplication().registerActivity(R.string.xuyueactivity,
				WXPayEntryActivity.class);
		getCDApplication().registerActivity(R.string.payresultactivity,
				PayResultsActivity.class);
		getCDApplication().registerActivity(R.string.webalipayfailactivity,
				WebAlipayFailActivity.class);
		getCDApplication().registerActivity(R.string.alipaysuccessactivity,
				AlipaySuccessActivity.class);
		getCDApplication().registerActivity(R.string.alipayfailactivity,
				AlipayFailActivity.class);
		getCDApplication().registerActivity(R.string.conformreplaceactivity,
				ConformReplaceActivity.class);

		// Both flags come from stored preferences and decide every later route, both here and in
		// getPreference.
		isAutoLogin = PreferenceManager.getInstance(context).isAutoLogin();
		isFirst = PreferenceManager.getInstance(context).isFirst();
		// isWelcome is false only after ToLogin or ToHome has cleared it. In that case the splash
		// flow is skipped and the user is routed at once. With isWelcome true, nothing here
		// navigates and onAfterSetContentView takes over.
		if (!CDApplication.isWelcome) {
			// An auto-login user is sent to a new instance of whatever class CDAppManager reports
			// as the current activity. The login state and user id are restored from preferences,
			// but no token is set here.
			if (isAutoLogin) {
				CDLogger.e(context, "是否能同步："+CDAppManager.getAppManager().currentActivity().getClass());
                startActivity(new Intent(
						context,
						CDAppManager.getAppManager().currentActivity().getClass()));
				CDApplication.LoginState = true;
				CDApplication.userInfo.setUserId(PreferenceManager.getInstance(context).getMyUID());
				finish();
			} else {
				// Without auto-login, a first launch goes to the guide and any later launch goes
				// to the login screen. Both branches finish this screen so it leaves the back
				// stack.
				if (isFirst) {
					startActivity(new Intent(context, GuideActivity.class));
					finish();
				} else {
					startActivity(new Intent(context, LoginActivity.class));
					finish();
				}

			}
		}
	}

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// Only the splash path runs getPreference. The early-routing path in onPreOnCreate has
		// already finished this activity.
		if (CDApplication.isWelcome) {
			getPreference();
		}
	}

	@Override
	protected void onPause() {
		// Reports the pause to JPush before the superclass runs. It then clears isAddress so
		// pending worker threads skip AppTool.initdata.
		JPushInterface.onPause(this);
		super.onPause();
		isAddress = false;
	}

	@Override
	protected void onResume() {
		// Reports the resume to JPush, mirroring the call in onPause.
		JPushInterface.onResume(this);
		super.onResume();
	}

	/**
	 * Picks one of three routes: guide on first launch, home with the user restored for
	 * auto-login, otherwise login. Each route loads region data from cache when present, or from
	 * the network through getAddressData. This relies on isFirst and isAutoLogin having been read
	 * in onPreOnCreate.
	 */
	private void getPreference() {
		request = HttpRequest.getInstance(context, "Welcome");
		final String address = PreferenceManager.getInstance(context).getAddressJSON();

		// A first launch goes to the guide even when auto-login is set, because this check comes
		// before isAutoLogin.
		if (isFirst) {
			// No cached JSON means a network fetch. getAddressData then handles both loading and
			// navigation, with toGuide true so it ends in ToGuide.
			if (address == null) {
				getAddressData(true);
			} else {
				try {

					// On a JSONException the stack trace is printed and the flow continues.
					// initdata still runs with whatever list holds.
					list = AppTool.ParserCityJson(address);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// initdata runs off the main thread. ToGuide reposts the navigation to the
				// main-thread handler, so starting the activity from this worker is not a problem.
				new Thread(new Runnable() {
					public void run() {
						if (isAddress) {
							AppTool.initdata(list);
						}
						ToGuide();
					}
				}).start();
			}
		} else {
			// Copies the saved session from preferences into the shared CDApplication.userInfo
			// before going home. This includes token, id, sex, avatar path, member name, nickname
			// and area name and code.
			if (isAutoLogin) {
				CDApplication.LoginState = true;
				CDApplication.userInfo.setToken(PreferenceManager.getInstance(
						context).getToken());
				CDApplication.userInfo.setUserId(PreferenceManager
						.getInstance(context).getMyUID());
				CDApplication.userInfo.setUserSex(PreferenceManager
						.getInstance(context).getMyUserSex());
				CDApplication.userInfo.setAvatar(PreferenceManager
						.getInstance(context).getMyHeadPath());
				CDApplication.userInfo.setMemberName(PreferenceManager
						.getInstance(context).getMyMemberName());
				CDApplication.userInfo.setNickName(PreferenceManager
						.getInstance(context).getMyNickName());
				CDApplication.userInfo.setUserArea(PreferenceManager
						.getInstance(context).getAddressData());
				CDApplication.userInfo.setUserAreaCode(PreferenceManager
						.getInstance(context).getAddressCode());

				// Same cache-or-fetch pattern as the first-launch branch, but it ends in ToHome.
				if (address == null) {
					getAddressData(false);
				} else {
					try {
						list = AppTool.ParserCityJson(address);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					new Thread(new Runnable() {
						public void run() {
							if (isAddress) {
								AppTool.initdata(list);
							}
							ToHome();
						}
					}).start();
				}
			} else {
				// The logged-out path follows the same pattern and ends in ToLogin. getAddressData
				// is called with false, so it also picks ToLogin because isAutoLogin is false.
				if (address == null) {
					getAddressData(false);
				} else {
					try {
						list = AppTool.ParserCityJson(address);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					new Thread(new Runnable() {
						public void run() {
							if (isAddress) {
								AppTool.initdata(list);
							}
							ToLogin();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Fetches the region list with a GET through the shared request object. On success it parses
	 * and caches the response, fills AppTool off the main thread, then navigates. On failure it
	 * navigates straight away without region data. toGuide forces the guide route; otherwise
	 * isAutoLogin picks between home and login.
	 */
	private void getAddressData(final boolean toGuide) {
		String api = "https://203.0.113.10/api.php?r=api/address/region";
		request.Get(api, null, new HttpRequest.Http_Get() {
			@Override
			public void onResponse(String response) {
				try {
					list = AppTool.ParserCityJson(response);
					// This line is inside the try after the parse, so the response is cached only
					// if ParserCityJson did not throw. A bad response is fetched again on the next
					// launch.
					PreferenceManager.getInstance(context).setAddressJSON(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The work is moved to a new thread so initdata does not block the thread
				// delivering the response.
				new Thread(new Runnable() {
					public void run() {
						if (isAddress) {
							AppTool.initdata(list);
						}
						if (toGuide) {
							ToGuide();
						} else {
							if (isAutoLogin) {
								ToHome();
							} else {
								ToLogin();
							}
						}
					}
				}).start();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The error path mirrors the success routing, so a failed fetch never leaves the
				// user stuck on this screen.
				if (toGuide) {
					ToGuide();
				} else {
					if (isAutoLogin) {
						ToHome();
					} else {
						ToLogin();
					}
				}

			}
		}, false);
	}

	/**
	 * Waits 1500 ms on the main handler, then opens login. It clears isWelcome so later instances
	 * of this activity take the quick route in onPreOnCreate.
	 */
	private void ToLogin() {
		handler.postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(context, LoginActivity.class));
				CDApplication.isWelcome = false;
				finish();
			}
		}, 1500);
	}

	/**
	 * After 1000 ms it compares the installed version code with the one last stored. For example,
	 * stored 3 and installed 4 gives 4 > 3: 4 is saved and the guide opens. On the next launch 4 >
	 * 4 is false, so MainActivity opens and the user id and login state are set. isWelcome is
	 * cleared only on the MainActivity branch.
	 */
	private void ToHome() {
		handler.postDelayed(new Runnable() {
			public void run() {
				int nowversion = AppTool.getVersionCode(getApplicationContext());
				int lastVersion = PreferenceManager.getInstance(context).getVersion();
				CDLogger.e(context, "上次版本："+lastVersion);
				CDLogger.e(context, "当前版本："+nowversion);
				if(nowversion>lastVersion) {
					PreferenceManager.getInstance(context).setVersion(nowversion);
					startActivity(new Intent(context, GuideActivity.class));
					finish();
				}else {
					startActivity(new Intent(context, MainActivity.class));
					CDApplication.LoginState = true;
					CDApplication.userInfo.setUserId(PreferenceManager
							.getInstance(context).getMyUID());
					CDApplication.isWelcome = false;
					finish();
				}
			}
		}, 1000);
	}

	/**
	 * Waits 1500 ms, then opens the guide. Unlike ToLogin and ToHome, this does not change
	 * isWelcome.
	 */
	private void ToGuide() {
		handler.postDelayed(new Runnable() {
			public void run() {

				startActivity(new Intent(context, GuideActivity.class));
				finish();
			}
		}, 1500);
	}

	/**
	 * Returning true for the back key keeps it from closing the splash screen. Every other key
	 * returns false without calling the superclass handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
