/*
 * Screen for ISO 14443A and MIFARE cards: the user fetches the UID, authenticates a sector with
 * key A or B, then reads or writes a 16-byte block. Each action button broadcasts this activity's
 * name on the service action, builds a hex payload, stores its bytes in a static Consts field and
 * starts NFCService with the matching command code, which is also kept in cmdCode. Results come
 * back as a broadcast on this activity's own action, and MyBroadcast reads the "result" string
 * according to the most recent cmdCode. After each resume, authenticate, read and write stay
 * disabled until a UID is returned.
 */
package com.example.nfcdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.nfc.service.NFCService;
import com.example.nfc.util.Consts;
import com.example.nfc.util.Tools;

import java.util.regex.Pattern;

public class Card14443A extends Activity{
	private EditText editUID, editPassword, editReadData, editWriteData;
	private Button buttonSector, buttonBlock, buttonGetUID, buttonAuth, buttonRead, buttonWrite, buttonClear;
	private RadioGroup radioGroup;
	private RadioButton radioPasswordA, radioPasswordB;
	private MyBroadcast myBroadcast;
	/**
	 * Code of the last command sent; MyBroadcast uses it to decide what a result string means.
	 */
	private int cmdCode = 0;
	/**
	 * "00" selects key A and "01" key B; it becomes the first byte of the authentication payload.
	 */
	private String passwordType = "00";
	private static final String TAG = "Card14443A";
	/**
	 * Decimal labels parsed with parseInt; block offsets stop at 02, so offset 3 of a sector
	 * cannot be picked from the dialog.
	 */
	private static final String[] sector = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15"};
	private static final String[] block = {"00", "01", "02"};
	private boolean flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// vendor-specific window flag (0x80000000)
		getWindow().addFlags(Integer.MIN_VALUE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_14443a);
		init();
	}
	
	private void init(){
		editUID = (EditText)findViewById(R.id.edit_14443a_card_id);
		editPassword = (EditText)findViewById(R.id.edit_password);
		buttonSector = (Button)findViewById(R.id.button_14443a_sector);
		buttonBlock = (Button)findViewById(R.id.button_14443a_block);
		radioGroup = (RadioGroup)findViewById(R.id.radiogroup_password);
		radioPasswordA = (RadioButton)findViewById(R.id.radio_password_a);
		radioPasswordB = (RadioButton)findViewById(R.id.radio_password_b);
		editReadData = (EditText)findViewById(R.id.edit_14443a_read_data);
		editWriteData = (EditText)findViewById(R.id.edit_14443a_write_data);
		buttonGetUID = (Button)findViewById(R.id.button_get_uid);
		buttonAuth = (Button)findViewById(R.id.button_14443a_authentication);
		buttonRead = (Button)findViewById(R.id.button_14443a_read_data);
		buttonWrite = (Button)findViewById(R.id.button_14443a_write_card);
		buttonClear = (Button)findViewById(R.id.button_clear_data);
		
		buttonSector.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				singleChoiceDialog(Card14443A.this, R.id.button_14443a_sector);
			}
		});
		
		buttonBlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				singleChoiceDialog(Card14443A.this, R.id.button_14443a_block);
			}
		});
		
		// All four action buttons share one listener class that dispatches on the view id.
		buttonGetUID.setOnClickListener(new MyOnClickListner());
		buttonAuth.setOnClickListener(new MyOnClickListner());
		buttonRead.setOnClickListener(new MyOnClickListner());
		buttonWrite.setOnClickListener(new MyOnClickListner());
		radioGroup.setOnCheckedChangeListener(new MyOnCheckChangeListener());
	}
	
	private class MyOnCheckChangeListener implements RadioGroup.OnCheckedChangeListener{
		public void onCheckedChanged(RadioGroup group,int checkId){
			if (checkId == R.id.radio_password_a) {
				passwordType = "00";
			} else {
				passwordType = "01";
			}
		}
	}
	
	@Override
	protected void onResume(){
		// The receiver of an earlier resume is dropped and a new one registered, so each result
		// from NFCService, which comes back on this action, is handled once.
		if (myBroadcast != null) {
			unregisterReceiver(myBroadcast);
		}
		myBroadcast = new MyBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.nfcdemo.Card14443A");
		registerReceiver(myBroadcast, filter);
		setButtonClickable(false);
		clearView();
		super.onResume();
	}
	
	/**
	 * Clickability and text colour change together, grey marking the disabled state.
	 */
	private void setButtonClickable(boolean flag) {
		buttonAuth.setClickable(flag);
		buttonRead.setClickable(flag);
		buttonWrite.setClickable(flag);
		if (!flag) {
			buttonAuth.setTextColor(getResources().getColor(R.color.gray));
			buttonRead.setTextColor(getResources().getColor(R.color.gray));
			buttonWrite.setTextColor(getResources().getColor(R.color.gray));
		} else {
			buttonAuth.setTextColor(getResources().getColor(R.color.black));
			buttonRead.setTextColor(getResources().getColor(R.color.black));
			buttonWrite.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, keyCode + "");
		// Home does the same as Get UID: announce this activity, then start the service with
		// Init_14443a.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction("com.example.nfc.service.NFCService");
			intent.putExtra("activity", "com.example.nfcdemo.Card14443A");
			Log.e(TAG, "com.example.nfcdemo.Card14443A");
			this.sendBroadcast(intent);
			Log.e(TAG,"send broadcast");
			
			Intent i = new Intent(this, NFCService.class);
			cmdCode = Consts.Init_14443a;
			i.putExtra("cmd", cmdCode);
			startService(i);
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy(){
		// Sends "stopflag" on the service action, then drops the receiver registered in onResume.
		flag = false;
		Intent intent = new Intent();
		intent.setAction("com.example.nfc.service.NFCService");
		intent.putExtra("stopflag", true);
		this.sendBroadcast(intent);
		Log.e(TAG,"send stop");
		unregisterReceiver(myBroadcast);
		super.onDestroy();
	}
	
	private class MyOnClickListner implements View.OnClickListener{
		public void onClick(View v){
			// Every click first broadcasts this activity's action name in the "activity" extra;
			// MyBroadcast listens on that same action.
			Intent intent = new Intent();
			intent.setAction("com.example.nfc.service.NFCService");
			intent.putExtra("activity", "com.example.nfcdemo.Card14443A");
			sendBroadcast(intent);
			Log.e(TAG,"send broadcast");
			
			Intent i = new Intent(Card14443A.this, NFCService.class);
			// The sector is parsed on every click, even for Get UID. sec is the sector's first
			// block in hex: sector 10 gives 40, which is "28"; sector 1 gives 4, which is "4".
			String sectorString = buttonSector.getText().toString();
			int sectorInt = Integer.parseInt(sectorString);
			String sec = Integer.toString(sectorInt*4, 16);
			String cardId = editUID.getText().toString();
			switch (v.getId()) {
			case R.id.button_get_uid:
				cmdCode = Consts.Init_14443a;
				i.putExtra("cmd", cmdCode);
				startService(i);
				break;
			case R.id.button_14443a_authentication:
				// UID length in bytes is half its hex length. For an 8-digit UID "01020304", key
				// type "00", sector 10 and key "FFFFFFFFFFFF", info is
				// "0028FFFFFFFFFFFF0401020304", which is 13 bytes.
				int uidLen = cardId.length()/2;
				String password = editPassword.getText().toString();
				String info = null;
				// A one-digit hex block number is padded so the payload stays in whole bytes.
				if (sec.length() < 2) {
					info = passwordType+"0"+sec+password+"0"+uidLen+cardId;
				} else {
					info = passwordType+sec+password+"0"+uidLen+cardId;
				}
				// The payload has to be in Consts before startService, because the intent carries
				// only the command code.
				Consts.AUTH_INFO_14443A = Tools.HexString2Bytes(info);
				cmdCode = Consts.Mifare_14443aAuth;
				i.putExtra("cmd", cmdCode);
				startService(i);
				Log.e(TAG, "AuthInfo :" + info);
				break;
			case R.id.button_14443a_read_data:
				// The absolute block is sector*4 plus the offset: sector 10, block 2 gives 42,
				// which is "2a"; sector 0, block 0 gives "0", padded to "00".
				int blockInt = sectorInt*4 + Integer.parseInt(buttonBlock.getText().toString());
				String blockStr = Integer.toString(blockInt, 16);
				if (blockStr.length() <2) {
					blockStr = "0"+blockStr;
				}
				Consts.READ_INFO_14443A = Tools.HexString2Bytes(blockStr);
				cmdCode = Consts.Mifare_14443aRead;
				i.putExtra("cmd", cmdCode);
				startService(i);
				Log.e(TAG, "block : " + blockInt);
				break;
			case R.id.button_14443a_write_card:
				int blockInt2 = sectorInt*4 + Integer.parseInt(buttonBlock.getText().toString());
				String blockStr2 = Integer.toString(blockInt2, 16);
				if (blockStr2.length() <2) {
					blockStr2 = "0"+blockStr2;
				}
				String data = editWriteData.getText().toString();
				// Anything other than exactly 32 hex digits shows a toast and leaves without
				// starting the service, so cmdCode keeps its previous value.
				if (!checkWriteData(data)){
					Toast.makeText(Card14443A.this, "请输入正确32位十六进制数据", Toast.LENGTH_SHORT).show();
					break;
				}
				// One block byte followed by 16 data bytes, which is 17 bytes in all.
				String writeInfo = blockStr2 + data;
				Consts.WRITE_INFO_14443A = Tools.HexString2Bytes(writeInfo);
				cmdCode = Consts.Mifare_14443aWrite;
				i.putExtra("cmd", cmdCode);
				startService(i);
				Log.e(TAG, "write info " + writeInfo);
				break;
			}
		}
	}
	
	/**
	 * Pattern.matches needs the whole string to match, so 31 or 33 digits are rejected.
	 */
	private boolean checkWriteData(String data){
		boolean flag = false;
		String regex = "[a-f0-9A-F]{32}";
		flag = Pattern.matches(regex, data);
		return flag;
	}
	
	/**
	 * Defaults are all-zero write data, a key of twelve F's, sector "10" and block "0"; parseInt
	 * reads "0" the same as "00".
	 */
	private void clearView(){
		editUID.setText("");
		editReadData.setText("");
		editWriteData.setText("00000000000000000000000000000000");
		editPassword.setText("FFFFFFFFFFFF");
		buttonSector.setText("10");
		buttonBlock.setText("0");
	}
	
	/**
	 * The dialog always opens with item 0 checked, whatever the button shows. Picking an item
	 * copies its label to the button and closes the dialog, and Cancel leaves the label unchanged.
	 */
	private void singleChoiceDialog(Context context, int id){  
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		String chosePlease = "";
		if (R.id.button_14443a_sector == id) {
			chosePlease = getString(R.string.sector_tip);
		builder.setTitle(chosePlease);
		builder.setSingleChoiceItems(sector, 0, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	buttonSector.setText(sector[which]);
	            	dialog.dismiss();
	            }
	        });
		} else if (R.id.button_14443a_block == id) {
			chosePlease = getString(R.string.block_tip);
			builder.setTitle(chosePlease);
			builder.setSingleChoiceItems(block, 0, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	buttonBlock.setText(block[which]);
		            	dialog.dismiss();
		            }
		        });
		}
	     
	    builder.setNegativeButton(getString(R.string.cancel), null);  
	    builder.create().show();  
	}  
	
	/**
	 * Results without a "result" extra are ignored. For Get UID, "FF" means failure; any other
	 * value is taken as the UID and enables the action buttons. Authentication counts as
	 * successful only on "03", and reads and writes fail on "FF".
	 */
	private class MyBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedata  = intent.getStringExtra("result");
			if (receivedata != null) {
				Log.e(TAG, receivedata);
				// cmdCode is read when the result arrives, so if another button is pressed before
				// the reply, the reply is interpreted as the newer command.
				if (cmdCode == Consts.Init_14443a) {
					if ("FF".equals(receivedata)) {
						Log.e(TAG, "**************get uid errer*****************");
					} else {
						editUID.setText(receivedata);
						setButtonClickable(true);
					}
				} else if (cmdCode == Consts.Mifare_14443aAuth) {
					if ("03".equals(receivedata)) {
						Toast.makeText(Card14443A.this,"认证成功" , Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Card14443A.this,"认证失败" , Toast.LENGTH_SHORT).show();
					}
				} else if (cmdCode == Consts.Mifare_14443aRead) {
					if ("FF".equals(receivedata)) {
						Toast.makeText(Card14443A.this,"读数据失败" , Toast.LENGTH_SHORT).show();
					} else {
						editReadData.setText(receivedata);
						Toast.makeText(Card14443A.this,"读数据成功" , Toast.LENGTH_SHORT).show();
					}
				} else if (cmdCode == Consts.Mifare_14443aWrite) {
					if ("FF".equals(receivedata)) {
						Toast.makeText(Card14443A.this,"写数据失败" , Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Card14443A.this,"写数据成功" , Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
}
