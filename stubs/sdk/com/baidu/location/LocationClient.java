// Stand-in for the Baidu location SDK (com.baidu.location): the location device. Here start()
// posts on the main looper a network fix (type 161) at a fixed point, for the city named by the
// system property "stub.location.city" (default "深圳市", read at each fix; the city is only
// filled when the option asked for an address). stop() cancels any report not yet delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final double LATITUDE = 22.5431;
    private static final double LONGITUDE = 114.0579;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private volatile LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            LocationClientOption o = option;
            String city = o.needAddress ? System.getProperty("stub.location.city", "深圳市") : null;
            BDLocation fix = new BDLocation(BDLocation.TypeNetWorkLocation, LATITUDE, LONGITUDE, city);
            for (BDLocationListener l : listeners) {
                l.onReceiveLocation(fix);
            }
            if (started && o.scanSpan >= 1000) {
                main.postDelayed(this, o.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void start() {
        started = true;
        main.removeCallbacks(report);
        main.post(report);
    }

    public void stop() {
        started = false;
        main.removeCallbacks(report);
    }
}
