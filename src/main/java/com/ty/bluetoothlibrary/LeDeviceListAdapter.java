package com.ty.bluetoothlibrary;

import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ty.bluetoothlibrary.entity.BaseEntity;

import java.util.List;

/**
 * Shows the list it is given by reference, not a copy, so whoever adds to that list must call
 * notifyDataSetChanged afterwards.
 */
public class LeDeviceListAdapter extends BaseAdapter{

	private Context context;
	private List<BluetoothDeviceBean> list;
	
	public LeDeviceListAdapter(Context context,List<BluetoothDeviceBean> list){
		this.context = context;
		this.list = list;
	}
	
	
	
	@Override
	public int getCount() {
		
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder holder;
		BluetoothDeviceBean bean =list.get(arg0);
		// A recycled row already carries its ViewHolder in the tag, so findViewById runs only when
		// a row is first inflated.
		if(null==arg1){
			arg1 = LinearLayout.inflate(context, R.layout.item, null);
			holder = new ViewHolder();
			holder.txv = (TextView)arg1.findViewById(R.id.item_txt);
			arg1.setTag(holder);
		}else{
			holder = (ViewHolder)arg1.getTag();
		}
		
		// getUuids may return null, so the loop is guarded; the UUIDs are only logged.
		ParcelUuid[] uUids=	 list.get(arg0).device.getUuids();
		if (uUids!=null) {
			for (int aa = 0; aa < uUids.length; aa++) {
				Log.d("UUIDs", uUids[aa]+"---->");
			}
		}
		
		// bytes2HexString throws on null, so every bean shown needs its value set.
		holder.txv.setText("MAC:" + bean.device.getAddress() + "\n Rssi:"+bean.Rssi+ "\n Value:"+BaseEntity.bytes2HexString(bean.value));
		System.out.println(BaseEntity.bytes2HexString(bean.value));
		return arg1;
	}

	class ViewHolder{
		TextView txv;
	}
	
	
}
