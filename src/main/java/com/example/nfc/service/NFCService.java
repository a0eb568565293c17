/*
 * Drives a serial-attached reader through the AS3911 helper. A start intent carries a command
 * code, and exeCmd builds and writes the matching frame. A background thread collects reply bytes
 * as hex text and posts each accepted frame to mHandler. The handler decodes the frame according
 * to the shared cmdCode field. Some replies chain into the next command by updating cmdCode and
 * calling exeCmd again (14443A init, then select, deinit and Mifare init; 15693 deinit, then
 * init). Others broadcast a "result" extra to the action last set through MyReceiver.
 */
package com.example.nfc.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.example.nfc.util.AS3911;
import com.example.nfc.util.Consts;
import com.example.nfc.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NFCService extends Service{

	private static final String TAG = "NFCService";
	private AS3911 as3911;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	/**
	 * Action used for result broadcasts; every MyReceiver broadcast replaces it, with null when
	 * the extra is absent.
	 */
	private String activity = "";
	private MyReceiver myReceive;
	private String data = null;
	/**
	 * Hex text accumulated across reads until Tools.checkData accepts or rejects it; written only
	 * by ReadThread after onCreate creates it.
	 */
	private StringBuffer data_buffer;
	/**
	 * Volatile so the value onDestroy writes is seen by ReadThread, which checks it only between
	 * reads, so a blocked read keeps the thread alive until the stream returns.
	 */
	private volatile boolean run = true;
	/**
	 * Command whose reply is awaited; onStartCommand and the handler write it, and the handler
	 * reads it to choose a decoding branch, setting it to 0 when a sequence ends.
	 */
	private int cmdCode;
	

	/**
	 * Created with the no-argument constructor during service construction, so messages run on the
	 * main thread, away from ReadThread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			byte[] respByte = null;
			Intent recvIntent = new Intent();
			recvIntent.setAction(activity);
			// Limits the broadcast to receivers in this app's own package.
			recvIntent.setPackage(NFCService.this.getPackageName());
			String recvData = msg.getData().getString("recvData");
			
			if(recvData != null || !"".equals(recvData)){
			Log.i(TAG, "mHandler: "+recvData);			
			// The hex frame is turned back into bytes and reduced by AS3911.resolveResp; when that
			// yields null, most branches do nothing and cmdCode is left unchanged.
			respByte = AS3911.resolveResp(Tools.HexString2Bytes(recvData));				
			switch (cmdCode) {
				
			case Consts.Init_14443a:
				if(respByte != null){
					// Only a payload of the single byte 0x00, shown as hex "00", advances the
					// chain; any other payload leaves cmdCode as it was.
					if("00".equals(Tools.Bytes2HexString(respByte, respByte.length)))
					{
						respByte = null;
						exeCmd(Consts.GetUID_14443a);
						// Setting cmdCode after the write is still in time: the reply can only be
						// handled as a later message on this same thread.
						cmdCode = Consts.GetUID_14443a;
					}
				}
				break;
			case Consts.GetUID_14443a:		
				if(respByte != null){
					Log.i(TAG,Tools.Bytes2HexString(respByte, respByte.length));
					String recvBuffer = Tools.Bytes2HexString(respByte, respByte.length);
					Log.i("recvLength", recvBuffer+"********"+recvBuffer.length());
					recvIntent.putExtra("result", Tools.resolveUID(recvBuffer));
					respByte = null;
					NFCService.this.sendBroadcast(recvIntent);
					exeCmd(Consts.DeInit_14443a);
					cmdCode = Consts.DeInit_14443a;
				}else{
					respByte = null;
					recvIntent.putExtra("result", "FF");
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}			
				break;
			case Consts.DeInit_14443a:
				if(respByte != null){
					if("00".equals(Tools.Bytes2HexString(respByte, respByte.length))){
						respByte = null;
						exeCmd(Consts.Mifare_14443aInit);
						cmdCode = Consts.Mifare_14443aInit;
						Log.i(TAG, "DeInit success");
					}else{
						cmdCode = 0;
					}					
				}				
				break;
			case Consts.Mifare_14443aInit:
				if(respByte != null){
					if("00".equals(Tools.Bytes2HexString(respByte, respByte.length))){
						respByte = null;
						cmdCode = 0;
						Log.i(TAG, "Mifare init success");
					}					
				}				
				break;
			// Authentication reports "03" when the payload is "00" and "FF" for any other non-null
			// payload.
			case Consts.Mifare_14443aAuth:
				if(respByte != null){
					Log.i(TAG, "Mifare Auth success"+Tools.Bytes2HexString(respByte, respByte.length));
					if("00".equals(Tools.Bytes2HexString(respByte, respByte.length))){
						respByte = null;
						cmdCode = 0;
						recvIntent.putExtra("result", "03");
						NFCService.this.sendBroadcast(recvIntent);
						Log.i(TAG, "Mifare Auth success");						
					}else{
						respByte = null;
						recvIntent.putExtra("result", "FF");
						NFCService.this.sendBroadcast(recvIntent);
						cmdCode = 0;
					}					
				}				
				break;
			case Consts.Mifare_14443aWrite:
				if(respByte != null){
					Log.i(TAG, "Mifare Auth success"+Tools.Bytes2HexString(respByte, respByte.length));
					respByte = null;
					// Reports "00" for any non-null payload, whatever its content.
					recvIntent.putExtra("result", "00");
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}
				break;
			case Consts.Mifare_14443aRead:
				if(respByte != null){
					Log.i(TAG, "Read data:"+Tools.Bytes2HexString(respByte, respByte.length));
					String readData = Tools.Bytes2HexString(respByte, respByte.length);
					respByte = null;
					cmdCode = 0;
					recvIntent.putExtra("result", readData);
					NFCService.this.sendBroadcast(recvIntent);
					Log.i(TAG, "Read block success"+readData);					
				}else{
					respByte = null;
					recvIntent.putExtra("result", "FF");
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}	
				break;
			// Ends the 15693 sequence on any non-null payload without broadcasting.
			case Consts.CmdCode_Init_15693:
				if(respByte != null){
					Log.i(TAG, "15693 init success");
					cmdCode = 0;
				}
				break;
			case Consts.CmdCode_DeInit_15693:
				if(respByte != null){
					if("00".equals(Tools.Bytes2HexString(respByte, respByte.length))){
						respByte = null;
						cmdCode = Consts.CmdCode_Init_15693;
						exeCmd(Consts.CmdCode_Init_15693);
					}
				}
				break;
			case Consts.CmdCode_1_SlotInventory_15693:
				if(respByte != null){
					Log.i(TAG, "15693 Inventory : "+Tools.resolve15693UID(Tools.Bytes2HexString(respByte, respByte.length)));
					String card15693UID = Tools.resolve15693UID(Tools.Bytes2HexString(respByte, respByte.length));
					respByte = null;
					recvIntent.putExtra("result", card15693UID);
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}
				break;
			case Consts.CmdCode_GetSysInfo_15693:
				if(respByte != null){
					Log.i(TAG, "15693 GetSysInfo : "+Tools.Bytes2HexString(respByte, respByte.length));
					String sysinfo = Tools.Bytes2HexString(respByte, respByte.length);
					String blocksAndLength = Tools.resolve15693sysyInfo(sysinfo);
					Log.i(TAG, blocksAndLength);
					respByte = null;
					recvIntent.putExtra("result", blocksAndLength);
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}
				break;
			case Consts.CmdCode_ReadSingleBlock_15693:
				if(respByte != null){
					Log.i(TAG, "15693 ReadSingleBlock : "+Tools.Bytes2HexString(respByte, respByte.length));
					// This local shadows the data field used by ReadThread.
					String data = Tools.resolve15693Read(Tools.Bytes2HexString(respByte, respByte.length));
					respByte = null;
					recvIntent.putExtra("result", data);
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}
				break;
			case Consts.CmdCode_WriteSingleBlock_15693:
				if(respByte != null){
					Log.i(TAG, "15693 WriteSingleBlock : "+Tools.Bytes2HexString(respByte, respByte.length));
					recvIntent.putExtra("result", "00");
					NFCService.this.sendBroadcast(recvIntent);
					cmdCode = 0;
				}
				break;
			}
			}

		};
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so clients can only start the service and send commands through intents,
		// not bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			// If opening the port throws, as3911 stays null and onCreate returns at the next
			// check, leaving the streams, buffer, receiver and thread unset; exeCmd then writes
			// nothing because mOutputStream is null.
			as3911 = new AS3911(Consts.PORT, 115200, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(as3911 == null){
			return;
		}
        AS3911.powerOn();
        
        mOutputStream = as3911.getOutputStream();
		mInputStream = as3911.getInputStream();
		data_buffer = new StringBuffer(1);
		
		myReceive = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// Callers set the "activity" and "stopflag" extras on a broadcast with this action.
		filter.addAction("com.example.nfc.service.NFCService");
		this.registerReceiver(myReceive, filter);
		
		mReadThread = new ReadThread();
		mReadThread.start();
		Log.i(TAG, "start thread");
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		// getIntExtra yields 0 when the intent has no "cmd" extra.
		cmdCode = intent.getIntExtra("cmd", 0);
		Log.i(TAG, "CMD CODE :  "+cmdCode);
		exeCmd(cmdCode);
		
		return START_STICKY_COMPATIBILITY;
	}
	private class ReadThread extends Thread
	{
		public void run()
		{
			super.run();
			while(true)
			{
				if(!run) {break;}
				try 
				{
					// A fresh 64-byte buffer on each pass; only the first size bytes are valid.
					byte[] buffer = new byte[64];
					int size;
					if(mInputStream == null) return;
					size = mInputStream.read(buffer);
					if(size > 0)
					{
						// Each byte becomes two hex characters, so a read of 7 bytes adds 14
						// characters, enough to pass the length check below.
						data = Tools.Bytes2HexString(buffer, size);
						data_buffer.append(data);
						data = null;
						if(data_buffer.length() >= 14){
							// characters 12..14 of the hex frame hold the payload length
							String dataLen = data_buffer.substring(12, 14);
							Log.i("datalength", dataLen+"**"+data_buffer.toString());
							// A flag of 1 dispatches the frame and clears the buffer, a negative
							// flag discards it, and any other value keeps appending on later
							// reads.
							int flag = Tools.checkData(dataLen,data_buffer.toString());
							if(flag == 1){
								Log.i(TAG, data_buffer.toString());
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("recvData", data_buffer.toString());
								msg.setData(bundle);
								// Clearing before sendMessage is fine, because the bundle already
								// holds its own string built by toString.
								data_buffer.setLength(0);
								mHandler.sendMessage(msg);
							}else if(flag < 0){
								data_buffer.setLength(0);
							}
						}
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					// Any read error ends the thread for good, so no further replies reach the
					// handler until the service is recreated.
					return;
				}
			}
		}
	};

	private void exeCmd(int cmdcode) {
		byte[] cmdArr = null;
		// A code that matches no case leaves cmdArr null, and nothing is written.
		switch (cmdcode) {
		case Consts.CmdCode_Init_15693:
			cmdArr = AS3911.card15693Init();
			Log.i(TAG, "15693 init "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.CmdCode_DeInit_15693:
			cmdArr = AS3911.card15693DeInit();
			Log.i(TAG, "15693 deinit "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.CmdCode_1_SlotInventory_15693:
			cmdArr = AS3911.card15693OneSlotInventory();
			Log.i(TAG, "15693 inventory "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.CmdCode_GetSysInfo_15693:
			// The card-specific commands take fixed arguments from Consts rather than values from
			// the intent.
			cmdArr = AS3911.card15693GetSysInfo(Consts.Card15693_UID);
			Log.i(TAG, "15693 getsysInfo "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.CmdCode_ReadSingleBlock_15693:
			cmdArr = AS3911.card15693Read(Consts.Card15693_UID_Block);
			Log.i(TAG, "15693 read "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.CmdCode_WriteSingleBlock_15693:
			cmdArr = AS3911.card15693Write(Consts.Card15693_UID_Block_Data);
			Log.i(TAG, "15693 write "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.Init_14443a:
			cmdArr = AS3911.card14443aInit();
			Log.i(TAG, "14443A init "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.GetUID_14443a:
			cmdArr = AS3911.card14443aSelect();
			Log.i(TAG, "14443A select "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.DeInit_14443a:
			cmdArr = AS3911.card14443aDeInit();
			Log.i(TAG, "14443A deinit "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.Mifare_14443aInit:
			cmdArr = AS3911.mifare14443aInit();
			 Log.i(TAG, "Mifare 14443A init "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.Mifare_14443aAuth:
			cmdArr = AS3911.mifare14443aAuth(Consts.AUTH_INFO_14443A);
			Log.i(TAG, "14443A Auth "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.Mifare_14443aRead:
			cmdArr = AS3911.mifare14443aRead(Consts.READ_INFO_14443A);
			Log.i(TAG, "14443A read "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		case Consts.Mifare_14443aWrite:
			cmdArr = AS3911.mifare14443aWrite(Consts.WRITE_INFO_14443A);
			Log.i(TAG, "14443A Write "+ Tools.Bytes2HexString(cmdArr, cmdArr.length));
			break;
		}		
		
		if(null !=  cmdArr && null != mOutputStream){
			try {
				mOutputStream.write(cmdArr);
			} catch (IOException e) {
				// A failed write is only printed; cmdCode keeps the value the caller set.
				e.printStackTrace();
			}		
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the read loop only when onCreate got far enough to start the thread.
		if(mReadThread != null)
		{
			run = false;
		}
		// powerOff runs even when opening the port failed.
		AS3911.powerOff();
		if(as3911 != null){
			as3911.close(Consts.PORT);
			// The receiver is unregistered only when as3911 exists, matching onCreate, which
			// registers it only after a successful open.
			unregisterReceiver(myReceive);
		}
		super.onDestroy();
	}
	
	private class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String ac = intent.getStringExtra("activity");
			if(ac != null){
				Log.i("receive activity", ac);
			}
			activity = ac;
			// When "stopflag" is true, stopSelf leads to onDestroy, which powers off and closes
			// the port.
			if(intent.getBooleanExtra("stopflag", false)){
				NFCService.this.stopSelf();
			}
			Log.i("stop service", intent.getBooleanExtra("stopflag", false)+"");
		}
		
	}
}
