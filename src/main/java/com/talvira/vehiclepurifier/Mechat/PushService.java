package com.talvira.vehiclepurifier.Mechat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talvira.lib.util.CDLogger;

/**
 * Started service that keeps the app alive in the background while a customer-service chat is
 * open, so chat messages can still reach the user. Start it with {@link #actionStart(Context)}.
 */
public class PushService extends Service {
	private static final String ACTION_START = "com.talvira.vehiclepurifier.Mechat.PushService.START";

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, PushService.class);
		intent.setAction(ACTION_START);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CDLogger.i(this, "started: " + (intent == null ? null : intent.getAction()));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
