/*
 * Demo activity that opens Bluetooth, scans for BLE devices into a list view and lets a tapped row
 * connect, disconnect or write a fixed request. All of these go through the controller returned by
 * BluetoothController.getInstance. Controller events come back through a BluetoothBroadcast
 * receiver built with this activity as its BluetoothLisentener. Most of the listener methods have
 * empty bodies. The list field is shared by the scan callback and the adapter, and the scan
 * callback adds to it only inside runOnUiThread.
 */
package com.ty.bluetoothlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ty.bluetoothlibrary.entity.BaseEntity;
import com.ty.bluetoothlibrary.entity.CurrentDataRESentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoREQentity;
import com.ty.bluetoothlibrary.entity.DeviceInfoRESentity;
import com.ty.bluetoothlibrary.hxl.BluetoothBroadcast;
import com.ty.bluetoothlibrary.hxl.BluetoothConstants;
import com.ty.bluetoothlibrary.hxl.BluetoothController;
import com.ty.bluetoothlibrary.hxl.BluetoothLisentener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements BluetoothLisentener {
	
	private Context context;
	private Button start_btn,stop_btn;
	private ListView listview;
	private BluetoothController controller;
	private List<BluetoothDeviceBean> list;
	private LeDeviceListAdapter adapter;
	private BluetoothBroadcast receiver;
	
	/**
	 * The list is created here, before onCreate, so the adapter and the scan callback work on one
	 * instance for the activity's life.
	 */
	public MainActivity() {
		this.context = this;
		this.list = new ArrayList<BluetoothDeviceBean>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		controller = BluetoothController.getInstance(context);
		receiver = new BluetoothBroadcast(this);
		// The receiver is built with this activity and registered with the library's shared intent
		// filter; onDestroy unregisters it.
		registerReceiver(receiver, BluetoothConstants.intentFilter);
		
		listview = (ListView)findViewById(R.id.main_listview);
		start_btn = (Button)findViewById(R.id.main_start);
		stop_btn = (Button)findViewById(R.id.main_stop);
		// Bluetooth is opened before the start button can begin a scan.
		controller.OpenBluetooth();
		adapter = new LeDeviceListAdapter(context, list);
		listview.setAdapter(adapter);
		
		start_btn.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				// Each report adds a new bean, so a device that advertises repeatedly shows up
				// once per report. The bean is added and the list refreshed with runOnUiThread
				// because the scan callback may arrive off the UI thread.
				controller.StartSearchByUUID(new BluetoothAdapter.LeScanCallback() {

					@Override
					public void onLeScan(final BluetoothDevice device, final int RSSI, final byte[] scanRecord) {
						System.out.println("MAC:"+device.getAddress()+"onLeScan_RSSI:"+RSSI);
						// The bean keeps a reference to the scanRecord array passed in, and the
						// adapter later formats those bytes as hex.
						BluetoothDeviceBean bean = new BluetoothDeviceBean();  
						bean.device=device;
						bean.value=scanRecord;
						bean.Rssi=RSSI;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								list.add(bean);
								adapter.notifyDataSetChanged();
							}
						});
						
					}
				}, 10);
			}
		});
		
		
		stop_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Stops the scan through the controller.
				controller.StopSearch();	
			}
		});
		
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int positon, long id) {
				
				
				// A fresh dialog is built on every tap; its EditText is placed in the dialog, but
				// no button reads its text.
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				EditText edittext=new EditText(context);
				builder.setView(edittext);
				builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The MAC is read when the button is pressed, using the position captured
						// at the tap, so it names whatever bean is at that index then.
						String mac=list.get(positon).device.getAddress();
						controller.ConnectDevice(mac);
					}
				});
				
				builder.setNegativeButton("断开", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disconnect goes through the controller and does not depend on which row
						// was tapped.
						controller.DisConnect();
						
						
					}
				});

				
				builder.setNeutralButton("写数据", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
								// The RTC, STRTM and LEVTM fields are each set as four bytes,
								// thousand first, the order in which BaseEntity.byte2Long combines
								// such groups.
								DeviceInfoREQentity infoREQentity = new DeviceInfoREQentity();
						        infoREQentity.RTC_thousand = 0x55;
						        infoREQentity.RTC_hundred = 0x51;
						        infoREQentity.RTC_ten = 0x6F;
						        // The cast is required because 0x94 is 148, which is outside the
						        // signed byte range of -128 to 127.
						        infoREQentity.RTC_last = (byte)0x94;
						
						        infoREQentity.STRTM_thousand = 0x55;
						        infoREQentity.STRTM_hundred = 0x51;
						        infoREQentity.STRTM_ten = 0x6F;
						        infoREQentity.STRTM_last = (byte)0x94;
						
						        infoREQentity.LEVTM_thousand = 0x00;
						        infoREQentity.LEVTM_hundred = 0x69;
						        infoREQentity.LEVTM_ten = 0x78;
						        infoREQentity.LEVTM_last = 0x00;
						        
						        // getValue is called once to write and again for the log line.
						        controller.WriteCharacteristic(infoREQentity.getValue());
						        
						        System.out.println("----->写数据------>"+BaseEntity.bytes2HexString(infoREQentity.getValue()));
						        
					}
				});
				
				AlertDialog dialog=	builder.create();
				dialog.show();
				
				
			}
		});
		
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, before the superclass teardown.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onServiceDiscovered() {
		
		
	}

	@Override
	public void onScanStop() {
		
		
	}

	@Override
	public void onStopMusic() {
		
		
	}

	@Override
	public void onResumeMusic() {
		
		
	}

	/**
	 * Receives the typed entity built from a received packet; both branches are empty.
	 */
	@Override
	public void onCharacteristicChanged(BaseEntity baseEntity) {
		
		if(baseEntity instanceof DeviceInfoRESentity){
			
		}else if(baseEntity instanceof CurrentDataRESentity){
			
		}
		
	}

	@Override
	public void onConnect() {
		System.out.println("onConnect---->");
		
	}

	@Override
	public void onDisConnect() {
		System.out.println("onDisConnect---->");
		
	}

	@Override
	public void onConnectFailed() {
		
		
	}

	@Override
	public void onOriginalByte(byte[] value) {
		
		
	}

	@Override
	public void FragmentPause() {
		
		
	}

	@Override
	public void FragmentReuse() {
		
		
	}

	@Override
	public void onbluetoothOpen() {
		
		
	}

	@Override
	public void onbluetoothClose() {
		
		
	}

	@Override
	public void onfwSuccessOrFailed(String mac) {
		
		
	}

	@Override
	public void onCharacteristicWrite(byte[] value) {
		if(value == null){
			System.out.println("onCharacteristicWrite----"+">null");
		}else{
			// Concatenating a byte[] prints the array's identity via Object.toString, not its
			// contents.
			System.out.println("onCharacteristicWrite----"+">"+value);
		}
		
	}

}
