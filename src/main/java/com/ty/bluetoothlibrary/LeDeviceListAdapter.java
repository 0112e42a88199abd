/*
 * List adapter that draws one text row per scan bean in a list the caller owns and mutates. Each
 * row shows the MAC address, RSSI and the scan record as hex. The caller must call
 * notifyDataSetChanged after changing the list.
 */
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
	public Object getItem(int position) {
		// Returns the position itself, not the bean, so click handlers look the bean up in their
		// own list by index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		BluetoothDeviceBean bean =list.get(position);
		// Inflates a row only when no recycled view is offered; a recycled row already carries its
		// ViewHolder as its tag, which skips the findViewById lookup.
		if(null==convertView){
			convertView = LinearLayout.inflate(context, R.layout.item, null);
			holder = new ViewHolder();
			holder.txv = (TextView)convertView.findViewById(R.id.item_txt);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Only logs the cached service UUIDs; getUuids may return null, which the check covers,
		// and the row text does not use them.
		ParcelUuid[] uUids=	 list.get(position).device.getUuids();
		if (uUids!=null) {
			for (int i = 0; i < uUids.length; i++) {
				Log.d("UUIDs", uUids[i]+"---->");
			}
		}
		
		// bean.value must be non-null, since bytes2HexString reads its length.
		holder.txv.setText("MAC:" + bean.device.getAddress() + "\n Rssi:"+bean.Rssi+ "\n Value:"+BaseEntity.bytes2HexString(bean.value));
		System.out.println(BaseEntity.bytes2HexString(bean.value));
		return convertView;
	}

	class ViewHolder{
		TextView txv;
	}
	
	
}
