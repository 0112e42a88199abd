/*
 * Binds a list of Bluetooth purifier devices to swipeable rows and turns the row buttons into
 * device actions. generateView inflates a row once and attaches a swipe listener that reports the
 * open layout to CloseSwipe. fillValues then calls filldata for the labels and wires the delete,
 * connect and refresh buttons on every bind. Connect drives the shared BluetoothController
 * directly and keeps CDApplication.listcopy and the user's current device in step, while delete
 * and refresh go to the ToogleListener as action 1 or 2. Refresh clicks on every row share one
 * exitTime, so the one-second gate covers all rows together.
 */
package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvira.lib.CDApplication;
import com.talvira.lib.util.CDLogger;
import com.talvira.lib.util.netstate.CDNetWorkUtil;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.AnimationUtil;
import com.talvira.vehiclepurifier.entity.DeviceBlue;
import com.talvira.vehiclepurifier.entity.DeviceState;
import com.talvira.vehiclepurifier.entity.SimpleSwipeListener;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.manager.PreferenceManager;
import com.talvira.vehiclepurifier.service.BluetoothService;
import com.talvira.vehiclepurifier.tool.ToastUtil;
import com.talvira.vehiclepurifier.view.Viewgroupholder;
import com.ty.bluetoothlibrary.hxl.BluetoothController;

import java.util.List;

public class DeviceAdapter extends BaseSwipeAdapter {
    /**
     * Held by reference, not copied, so the caller's changes show after notifyDataSetChanged;
     * getCount and every click read it by row position.
     */
    private List<DeviceBlue> list;
    private Context mContext;
    private ToogleListener toogleListener;
    private CloseSwipe closeSwipe;
    private BluetoothController controller;

    /**
     * Row last chosen to connect, or the last row filldata bound while connected; exposed through
     * ClickPosition.
     */
    private int clickPosition = 0;

    /**
     * action is 1 for the delete button and 2 for the refresh button; position is the bound row.
     */
    public interface ToogleListener {
        void toogle(int action, int position);

    }

    /**
     * closeswipe gets the opened layout, or null on close; onConnect fires just before a connect
     * is started.
     */
    public interface CloseSwipe {
        void closeswipe(SwipeLayout layout);

        void onConnect();
    }

    public DeviceAdapter(Context context, List<DeviceBlue> list) {
        this.mContext = context;
        this.list = list;
        controller = BluetoothController.getInstance(mContext);
        // Bluetooth is opened as soon as the adapter is built, before any row can ask the
        // controller whether it is open.
        controller.OpenBluetooth();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {

        return R.id.swipe;

    }

    public void setSwipeClose(CloseSwipe closeSwipe) {
        this.closeSwipe = closeSwipe;
    }

    public int ClickPosition() {
        return clickPosition;
    }


    public void setToogleListener(ToogleListener toogleListener) {
        this.toogleListener = toogleListener;
    }

    /**
     * Time of the last accepted refresh click in milliseconds; it starts at 0, so the first click
     * always passes.
     */
    private long exitTime;

    @Override
    public View generateView(final int position, ViewGroup parent) {

        final View v = LayoutInflater.from(mContext).inflate(
                R.layout.listview_item, parent, false);
        // The owner receives the opened layout, or null on close, so it can track which row is
        // open. It is added once, when the row is made, not at each bind of a reused row.
        ((SwipeLayout) v.findViewById(R.id.swipe)).addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                if (closeSwipe != null) {
                    closeSwipe.closeswipe(layout);
                }

            }

            @Override
            public void onClose(SwipeLayout layout) {
                if (closeSwipe != null) {
                    closeSwipe.closeswipe(null);
                }
            }
        });
        return v;
    }

    @Override
    public void fillValues(final int position, View convertView, final Viewgroupholder viewgroupholder) {
        filldata(viewgroupholder, position);
        // Each button carries its row position as a tag.
        viewgroupholder.connect.setTag(position);
        viewgroupholder.connect.getTag();
        viewgroupholder.icon_refresh.setTag(position);
        viewgroupholder.icon_refresh.getTag();
        viewgroupholder.connect_state.setTag(position);
        viewgroupholder.connect_state.getTag();
        viewgroupholder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                viewgroupholder.swipeLayout.close();
                if (toogleListener != null) {
                    toogleListener.toogle(1, position);
                }
                // The service is started after the listener has handled the delete.
                mContext.startService(new Intent(mContext, BluetoothService.class));
            }
        });
        viewgroupholder.connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("sansumtag", "ffffffffA");
                // Any state other than DS_Ununited counts as connected here, so the button
                // disconnects; otherwise it connects.
                if (list.get(position).getDeviceState() != DeviceState.DS_Ununited) {


                    CDLogger.e("DeviceAdapter", "断开蓝牙");
                    controller.DisConnect();

                    // drop the current device from the remembered list
                    for (DeviceBlue blue : CDApplication.listcopy) {
                        if (blue.getdeviceMac().equals(CDApplication.userInfo.getMyDevice().getdeviceMac())) {

                            CDApplication.listcopy.remove(blue);
                            // Leaving the loop right after remove keeps the for-each iterator from
                            // throwing ConcurrentModificationException on its next step; only the
                            // first entry with the matching MAC is removed.
                            break;
                        }
                    }
                } else {
                    Log.i("sansumtag", "ffffffffB");
                    // A connect is tried only while the controller reports Bluetooth open;
                    // otherwise a long toast asks the user to turn it on.
                    if (controller.isOpen()) {
                        Log.i("sansumtag", "ffffffffC");
                        clickPosition = position;
                        // BluetoothService.isCan, the onConnect callback and the service state
                        // handconnect are all set before ConnectDevice is called with the row's
                        // MAC.
                        BluetoothService.isCan = true;

                        if (closeSwipe != null) {

                            closeSwipe.onConnect();
                        }
                        BluetoothService.state = BluetoothService.handconnect;
                        controller.ConnectDevice(list.get(position).getdeviceMac());
                        Log.i("sansumtag", "ffffffffD");
                        // Counts listcopy entries with this MAC so the device is added only when
                        // none exists; a second connect to the same device still leaves one entry.
                        int i = 0;
                        for (DeviceBlue blue : CDApplication.listcopy) {
                            if (blue.getdeviceMac().equals(list.get(position).getdeviceMac())) {
                                i++;
                            }
                        }
                        if (i == 0) {
                            CDApplication.listcopy.add(list.get(position));
                        }
                        // The row's device becomes the user's current device, which the disconnect
                        // branch later looks up by MAC.
                        CDApplication.userInfo.setMyDevice(list.get(position));
                    } else {

                        ToastUtil.showLong(mContext, "请打开蓝牙后进行此操作");
                    }
                }
                // The swipe closes after either branch, including when Bluetooth is off.
                viewgroupholder.swipeLayout.close();
            }
        });

        viewgroupholder.icon_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the Wi-Fi switch preference on, a refresh needs a Wi-Fi connection; with it
                // off, the same gate runs without checking the network.
                if (PreferenceManager.getInstance(mContext).isWifiSwitch()) {
                    if (CDNetWorkUtil.isWifiConnected(mContext)) {

                        // ignore clicks within one second of the last one
                        if (System.currentTimeMillis() - exitTime < 1 * 1000) {
                            return;
                        } else {
                            // Example: an accepted click at 5000 ms stores 5000; a click at 5800
                            // is 800 ms later and returns without closing the swipe; one at 6100
                            // passes and stores 6100.
                            exitTime = System.currentTimeMillis();
                        }
                        // The refresh is skipped while CDApplication.isConnecting is set, but the
                        // click still resets the one-second gate and the swipe still closes.
                        if (!CDApplication.isConnecting) {
                            if (toogleListener != null) {
                                toogleListener.toogle(2, position);
                            }
                        }
                        viewgroupholder.swipeLayout.close();
                    } else {
                        ToastUtil.showShort(mContext, "请开启WiFi网络");
                    }
                } else {
                    if (System.currentTimeMillis() - exitTime < 1 * 1000) {
                        return;
                    } else {
                        exitTime = System.currentTimeMillis();
                    }
                    if (!CDApplication.isConnecting) {
                        if (toogleListener != null) {
                            toogleListener.toogle(2, position);
                        }
                    }
                    viewgroupholder.swipeLayout.close();
                }

            }
        });
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the DeviceBlue at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shows alias and MAC. A DS_United device gets the connected text and a disconnect label and
     * also moves clickPosition to this row, so binding alone can change ClickPosition.
     */
    public void filldata(Viewgroupholder viewgroupholder, int position) {
        DeviceBlue blue = list.get(position);
        viewgroupholder.cars_owner.setText(blue.getDeviceAlias());
        viewgroupholder.version_code.setText(blue.getdeviceMac());
        if (list.get(position).getDeviceState() == DeviceState.DS_United) {
            clickPosition = position;

            viewgroupholder.connect_state.setText("已连接");
            viewgroupholder.connect.setText("断开");
        } else {
            viewgroupholder.connect_state.setText("未连接");
            viewgroupholder.connect.setText("连接");
        }
        // isSysno starts the refresh icon animation with 1000 passed to
        // AnimationUtil.initanimaion; otherwise the icon's animation is cleared, since a reused
        // row may still carry one.
        if (list.get(position).isSysno == true) {
            AnimationUtil.initanimaion(viewgroupholder.icon_refresh, mContext, 1000);
        } else {
            viewgroupholder.icon_refresh.clearAnimation();
        }

    }


}
