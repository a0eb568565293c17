/*
 * Drives an ISO 15693 card screen step by step. Each button stores a command code, puts any UID
 * and block bytes into shared static fields of Consts, and starts NFCService with that code.
 * Replies arrive as broadcasts whose action is this screen's name, and the receiver reads each one
 * according to the last command sent, filling fields and unlocking the next button. The order is
 * config, then inventory, then system info, then block choice, then read and write. onDestroy
 * tells the service to stop and empties the shared fields.
 */
package com.example.nfcdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.nfc.service.NFCService;
import com.example.nfc.util.Consts;
import com.example.nfc.util.Tools;

import java.util.regex.Pattern;

public class Card15693 extends Activity {

	private EditText editUID, editBlocks, editBlockLength, editRead, editWrite;
	private Button buttonRead, buttonWrite, buttonConfig, buttonInventory,
			buttonGetSysInfo, buttonBlock, buttonClear;
	private BroadcastReceiver myReceiver;
	/**
	 * Block count from the last system-info reply. blocksStr holds its two-digit hex labels for
	 * the block dialog and stays null until that reply arrives.
	 */
	private int blocksInt = 0;
	private String[] blocksStr = null;

	/**
	 * Action name the receiver filters on; it is also sent to the service as the "activity" extra
	 * on every command click.
	 */
	private String activity = "com.example.nfcdemo.Card15693";
	/**
	 * Code of the most recent command; the receiver has nothing else to tell which request a reply
	 * belongs to.
	 */
	private int cmdCode = 0;
	private final String TAG = "Card15693";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_15693);
		init();
	}

	private void init() {
		editUID = (EditText) findViewById(R.id.edit_15693_uid);
		editBlocks = (EditText) findViewById(R.id.edit_15693_blocks);
		editBlockLength = (EditText) findViewById(R.id.edit_15693_blockLength);
		editRead = (EditText) findViewById(R.id.edit_15693_read);
		editWrite = (EditText) findViewById(R.id.edit_15693_write);

		buttonRead = (Button) findViewById(R.id.button_15693_read);
		buttonWrite = (Button) findViewById(R.id.button_15693_write);
		buttonConfig = (Button) findViewById(R.id.button_15693_config);
		buttonInventory = (Button) findViewById(R.id.button_15693_inventory);
		buttonGetSysInfo = (Button) findViewById(R.id.button_15693_getsysInfo);
		buttonBlock = (Button) findViewById(R.id.button_15693_block);

		buttonRead.setOnClickListener(new MyOnClickListener());
		buttonWrite.setOnClickListener(new MyOnClickListener());
		buttonConfig.setOnClickListener(new MyOnClickListener());
		buttonInventory.setOnClickListener(new MyOnClickListener());
		buttonGetSysInfo.setOnClickListener(new MyOnClickListener());
		// The chooser only has labels once system info has set blocksStr, and the block button
		// stays grey until then.
		buttonBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createDialog(Card15693.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		broad();
		// buttonConfig is left clickable because setButtonClickable never touches it, so after
		// every resume the sequence begins again from the config step.
		setButtonClickable(false);
		clearView();
	}

	@Override
	protected void onDestroy() {
		Intent stop = new Intent();
		stop.setAction("com.example.nfc.service.NFCService");
		// 暂停发送数据的标志
		stop.putExtra("stopflag", true);
		sendBroadcast(stop);
		Log.e(TAG, "send stop");

		// Empty the shared static buffers so no UID or block bytes from this card stay in Consts
		// after the screen is gone.
		Consts.Card15693_UID = null;
		Consts.Card15693_UID_Block = null;
		Consts.Card15693_UID_Block_Data = null;
		// The receiver registered in the last onResume is released here, before the activity is
		// torn down.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void broad() {
		// drop the receiver of an earlier resume so only one stays registered
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		myReceiver = new MyBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(activity);
		// From API 33 the receiver is registered as not exported, so only broadcasts from within
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, filter);
		}
	}

	private void setButtonClickable(boolean flag) {
		buttonInventory.setClickable(flag);
		buttonRead.setClickable(flag);
		buttonWrite.setClickable(flag);
		buttonGetSysInfo.setClickable(flag);
		buttonBlock.setClickable(flag);

		if (!flag) {
			buttonInventory.setTextColor(getResources()
					.getColor(R.color.gray));
			buttonRead.setTextColor(getResources().getColor(R.color.gray));
			buttonWrite.setTextColor(getResources().getColor(R.color.gray));
			buttonGetSysInfo.setTextColor(getResources().getColor(
					R.color.gray));
			buttonBlock.setTextColor(getResources().getColor(R.color.gray));

		} else {
			buttonInventory.setTextColor(getResources().getColor(
					R.color.black));
			buttonRead.setTextColor(getResources().getColor(R.color.black));
			buttonWrite.setTextColor(getResources().getColor(R.color.black));
			buttonGetSysInfo
					.setTextColor(getResources().getColor(R.color.black));
			buttonBlock.setTextColor(getResources().getColor(R.color.black));
		}
	}

	private void clearView() {
		editBlocks.setText("");
		editRead.setText("");
		editUID.setText("");
		// The write field starts at eight zero digits, a value checkWriteData accepts.
		editWrite.setText("00000000");
	}

	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// 把广播信息发给后台服务
			Intent ac = new Intent();
			ac.setAction("com.example.nfc.service.NFCService");
			ac.putExtra("activity", activity);
			sendBroadcast(ac);
			Log.e(TAG, "send broadcast");

			Intent cmdIntent = new Intent(Card15693.this, NFCService.class);

			switch (v.getId()) {
			case R.id.button_15693_read:
				cmdCode = Consts.CmdCode_ReadSingleBlock_15693;
				// Hex text of the UID from inventory followed by the block number that the dialog
				// wrote as this button's text.
				String uidAndBlock = editUID.getText().toString()
						+ buttonBlock.getText().toString();
				Consts.Card15693_UID_Block = Tools.HexString2Bytes(uidAndBlock);

				cmdIntent.putExtra("cmd", cmdCode);
				startService(cmdIntent);

				break;

			case R.id.button_15693_write:
				cmdCode = Consts.CmdCode_WriteSingleBlock_15693;
				String writeData = editWrite.getText().toString();

				// A rejected value shows a toast and returns before any bytes are stored or the
				// service is started.
				if (!checkWriteData(writeData)) {
					Toast.makeText(getApplicationContext(),
							"请输入8位正确的十六进制数值", Toast.LENGTH_SHORT).show();
					return;
				}

				// UID, block number and the eight data digits are joined in that order before
				// conversion.
				String uidAndBlockData = editUID.getText().toString()
						+ buttonBlock.getText().toString() + writeData;
				Consts.Card15693_UID_Block_Data = Tools
						.HexString2Bytes(uidAndBlockData);

				cmdIntent.putExtra("cmd", cmdCode);
				startService(cmdIntent);

				break;

			case R.id.button_15693_config:
				cmdCode = Consts.CmdCode_DeInit_15693;
				cmdIntent.putExtra("cmd", cmdCode);
				startService(cmdIntent);

				// DeInit only unlocks inventory here; its reply changes nothing in the receiver.
				setViewClick(buttonInventory, true);
				break;

			case R.id.button_15693_inventory:
				cmdCode = Consts.CmdCode_1_SlotInventory_15693;
				cmdIntent.putExtra("cmd", cmdCode);
				startService(cmdIntent);
				break;

			case R.id.button_15693_getsysInfo:
				cmdCode = Consts.CmdCode_GetSysInfo_15693;
				cmdIntent.putExtra("cmd", cmdCode);
				startService(cmdIntent);
				break;
			}
		}
	}

	private boolean checkWriteData(String writeData) {
		boolean flag = false;

		// Pattern.matches must match the whole string, so exactly eight hex digits of either case
		// pass: 0011AaFF does, while 0011AAF, nine digits or an empty string do not.
		String regString = "[a-f0-9A-F]{8}";
		flag = Pattern.matches(regString, writeData);

		return flag;
	}

	private class MyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedata = intent.getStringExtra("result");
			// Broadcasts without a "result" extra are ignored.
			if (receivedata != null) {
				Log.e(TAG, receivedata);
				// The reply is read as the answer to whatever command was clicked last, so two
				// quick clicks can make the first reply be handled as the second.
				switch (cmdCode) {
				case Consts.CmdCode_DeInit_15693:

					break;

				case Consts.CmdCode_1_SlotInventory_15693:
					editUID.setText(receivedata);
					Consts.Card15693_UID = Tools.HexString2Bytes(receivedata);
					setViewClick(buttonGetSysInfo, true);
					Toast.makeText(getApplicationContext(), "寻卡成功",
							Toast.LENGTH_SHORT).show();
					break;

				case Consts.CmdCode_GetSysInfo_15693:
					// The first two hex characters are the block count and characters 2 to 4 the
					// block length. For a reply starting 1C03 the count is 28, labels 00 to 1b are
					// built, and 03 is shown as the length.
					editBlocks.setText(receivedata.substring(0, 2));
					blocksInt = Integer.parseInt(receivedata.substring(0, 2),
							16);
					Log.e(TAG, blocksInt + "  blocksInt");
					blocksStr = new String[blocksInt];
					for (int i = 0; i < blocksInt; i++) {
						// Integer.toString gives lowercase digits and single digits get a leading
						// zero, so 10 becomes 0a; two hex characters cap the count at 255, so no
						// label is longer than two.
						blocksStr[i] = Integer.toString(i, 16) + "";
						if (blocksStr[i].length() < 2) {
							blocksStr[i] = "0" + blocksStr[i];
						}
					}

					editBlockLength.setText(receivedata.substring(2, 4));
					setViewClick(buttonRead, true);
					setViewClick(buttonWrite, true);
					setViewClick(buttonBlock, true);
					Toast.makeText(getApplicationContext(), "获取卡片系统信息成功",
							Toast.LENGTH_SHORT).show();
					break;

				case Consts.CmdCode_ReadSingleBlock_15693:
					editRead.setText(receivedata);
					Toast.makeText(getApplicationContext(), "读块成功",
							Toast.LENGTH_SHORT).show();
					break;

				case Consts.CmdCode_WriteSingleBlock_15693:
					Toast.makeText(getApplicationContext(), "写块成功",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}

	private void createDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择块号(十六进制)");

		// The first label is preselected; picking one sets it as the block button's text, which
		// read and write then append to the UID.
		builder.setSingleChoiceItems(blocksStr, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						buttonBlock.setText(blocksStr[which]);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * Enables or greys a single button, unlike setButtonClickable, which sets five buttons at
	 * once.
	 */
	private void setViewClick(Button button, boolean flag) {
		if (flag) {
			button.setClickable(true);
			button.setTextColor(getResources().getColor(R.color.black));
		} else {
			button.setClickable(false);
			button.setTextColor(getResources().getColor(R.color.gray));
		}
	}
}
