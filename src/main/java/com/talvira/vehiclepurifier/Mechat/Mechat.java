/*
 * Builds a profile map from the signed-in user in CDApplication.userInfo, hands it to the MCClient
 * chat library and opens that library's conversation screen. A second call takes the user offline
 * again. Both methods are static and keep no state of their own, so contect needs userInfo to be
 * filled before it runs.
 */
package com.talvira.vehiclepurifier.Mechat;

import android.content.Context;

import com.talvira.lib.CDApplication;
import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCOnlineConfig;
import com.mechat.mechatlibrary.MCUserConfig;

import java.util.HashMap;
import java.util.Map;

public class Mechat {

	public static void contect(Context context) {
		MCOnlineConfig config = new MCOnlineConfig();
		MCUserConfig userConfig = new MCUserConfig();
		Map<String,String> infoMap = new HashMap<String, String>();
		infoMap.put("realName", CDApplication.userInfo.getNickName());
		infoMap.put("appUserId", CDApplication.userInfo.getUserId()+"");
		infoMap.put("avatar", CDApplication.userInfo.getAvatar());
		infoMap.put("comment", "客户");
		infoMap.put("appNickName", CDApplication.userInfo.getNickName());
		infoMap.put("appUserName", CDApplication.userInfo.getNickName());
		// Any getUserSex() value other than 1 gets the second label.
		infoMap.put("sex", CDApplication.userInfo.getUserSex()==1?"男":"女");
		infoMap.put("tel", CDApplication.userInfo.getMemberName());
		Map<String,String> extraInfoMap = new HashMap<String, String>();
		extraInfoMap.put("extra_key", "extra_value");
		extraInfoMap.put("gold","10000");
        // The profile is passed to the library before startMCConversationActivity opens the chat
        // screen.
        userConfig.setUserInfo(context, infoMap, extraInfoMap, null);
		MCClient.getInstance().startMCConversationActivity(config);
	}

	public static void disconnect() {
		MCClient.getInstance().letUserOffline();
	}
}
