/*
 * Drives an NFC card reader over a serial link. Each card operation asks AS3911 for a command
 * frame, writes it with sendCMD, polls for the reply with read, and unwraps the payload with
 * AS3911.resolveResp before checking a status byte or copying out fields. One shared instance
 * lives in a static field: getNFCcmdManager creates it, and close clears it. Commands and replies
 * share one pair of streams, so a reply is matched to whichever command was written last.
 * authMifare14443A takes the UID that inventory_14443A returned, and the 15693 read, write and
 * system-info calls take the UID from inventory15693.
 */
package com.android.hdhe.nfc;

import android.util.Log;

import com.example.nfc.util.AS3911;
import com.example.nfc.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NFCcmdManager {

	private AS3911 serialPort;
	/**
	 * Stay null until the constructor gets them from the port. If the constructor throws, no
	 * instance is stored at all.
	 */
	private InputStream serialportInputStream = null;
	private OutputStream serialportOutputStream = null;
	/**
	 * The single shared instance. Only close resets it to null.
	 */
	private static NFCcmdManager manager = null;

	/**
	 * 此NFC读卡器控制类,负责与NFC读卡器进行通讯，进行卡片操作
	 * @param SerialPort
	 * @param baudrate
	 * @param flags
	 * @throws SecurityException
	 * @throws IOException
	 */
	private NFCcmdManager(int  SerialPort,int baudrate, int flags) throws SecurityException, IOException {
		serialPort = new AS3911(SerialPort, baudrate, flags);
		if (serialPort != null) {
			serialportInputStream = serialPort.getInputStream();
			serialportOutputStream = serialPort.getOutputStream();
		}
	}

	/**
	 * 获取NFC读卡器实体对象
	 * @param serialPort:串口
	 * @param baudrate:串口波特率
	 * @param flags：标志
	 * @return NFC读卡器操作实体对象
	 */
	public static NFCcmdManager getNFCcmdManager(int  serialPort,int baudrate, int flags) {
		// Only the first successful call's port, baudrate and flags are used; later calls return
		// the existing instance whatever they pass. If construction throws, the exception is
		// printed and null is returned, so callers must check the result.
		if (manager == null) {
			try {
				manager = new NFCcmdManager(serialPort, baudrate, flags);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return manager;
	}

	/**
	 * 读卡器上电
	 * @return true:表示读卡器初始化成功 ；false:表示读卡器初始化失败
	 */
	public boolean readerPowerOn() {
		boolean flag = false;
		byte[] data = new byte[16];
		if (serialPort != null) {
				// Returns true as soon as a port exists. The later sleep and read do not affect
				// the result.
				AS3911.powerOn();
				flag = true;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					// Reads up to 16 bytes that arrived after power-on and discards them, so they
					// are not left in the stream where the next read() would pick them up.
					serialportInputStream.read(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return flag;

	}

	/**
	 * 关闭读卡器上电
	 * @return true:表示读卡器下电成功；false：表示读卡器下电失败
	 */
	public boolean readerPowerOff() {
		boolean flag = false;
		if (serialPort != null) {
			// The result is true whenever a port exists; nothing from the power-off call is
			// checked.
			AS3911.powerOff();
			flag = true;
		}
		return flag;
	}

	/**
	 * 连接NFC读卡器设备
	 * @return true：连接NFC读卡器设备成功；false：连接NFC读卡器设备失败
	 */
	public boolean connectReader() {
		boolean flag = false;
		byte[] recv = null;
		byte[] data = null;
		byte[] bGCMD = AS3911.getHardwareVersion();
		sendCMD(bGCMD);
		data = read();
		// Success only means some bytes came back. The resolved payload is just printed to
		// standard output and does not decide the result.
		if (data != null) {
			flag = true;
			recv = AS3911.resolveResp(data);
			if (recv != null)
				System.out.println(new String(recv));
		}
		return flag;

	}
     /**
      * 读取NFC读卡器NFC版本信息
      * @return NFC读卡器NFC版本信息
     */
	public String getVersion(){
		
		String version = null;
		byte[] recv =null;
		byte[] data = null;
		byte[] bGCMD = AS3911.getHardwareVersion();
		Log.i("getversion cmd", Tools.Bytes2HexString(bGCMD, bGCMD.length));
		sendCMD(bGCMD);
		recv = read();
		if (recv != null) {
			data = AS3911.resolveResp(recv);
			if (data != null){	 
			   // Decodes the payload with the platform default charset before slicing it.
			   String str = new String(data);
			   int len= str.length();
				if (str.length() > 8){
					// Keeps the 7 characters before the last one. For a 20-character string this
					// is substring(12, 19). Strings of 8 characters or fewer give null.
					version = str.substring(len - 8, len - 1);
				}
			}
		}	
		return version;
	}

	/**
	 * 14443A卡初始化
	 * @return true:初始化成功；false：初始化失败
	 */
	public boolean init_14443A() {
		boolean flag = false;
		byte[] data = null;
		byte[] bMifareInit = AS3911.card14443aInit();
		sendCMD(bMifareInit);
		data = read();
		if (data != null) {
			byte[] recv = AS3911.resolveResp(data);
			if (recv != null){
				// A first payload byte of 0 is taken as success. Any other value, no reply, or a
				// null payload gives false.
				if (recv[0] == 0){
					flag = true;
				}
				
			}
		}
		return flag;
	}
	
	/**
	 *  释放Mifare卡
	 * @return true：释放Mifare卡成功；false释放Mifare卡失败
	 */
	public boolean deInit_14443A(){
		boolean flag = false;
		byte[] data = null;
		byte[] bMifare14443aDeInit = AS3911.card14443aDeInit();
		Log.i("14443 deinit", Tools.Bytes2HexString(bMifare14443aDeInit, bMifare14443aDeInit.length));
		sendCMD(bMifare14443aDeInit);
		data = read();
		if (data != null) {
			byte[] recv = AS3911.resolveResp(data);
           if (recv != null){
        	   if (recv[0] == 0){
					flag = true;
				}
			}
		}
		return flag;
		
	}

	/**
	 *  14443A寻卡
	 * @return null：代表读取Mifare卡失败NFCID；其它值：代表读取Mifare卡成功的NFCID
	 */
	public byte[] inventory_14443A() {
		byte[] data = null;
		byte[] nfcid = null;
		byte[] bMifaress = AS3911.card14443aSelect();
		sendCMD(bMifaress);
		Log.i("14443A inventory", Tools.Bytes2HexString(bMifaress, bMifaress.length));
		data = read();
		if (data != null) {
			byte[] bTmpNfcid = AS3911.resolveResp(data);
			nfcid = new byte[4];
			// The payload must be longer than 11 bytes. Bytes 7 to 10 become the 4-byte id, so a
			// 12-byte payload yields indices 7, 8, 9 and 10. Shorter payloads, and no reply at
			// all, give null.
			if (bTmpNfcid != null && bTmpNfcid.length > 11) {
				System.arraycopy(bTmpNfcid, 7, nfcid, 0, 4);
				Log.i("uid ", Tools.Bytes2HexString(nfcid, nfcid.length));
			} else
				nfcid = null;
		}
		return nfcid;
	}

	/**
	 *  mifare卡初始化
	 * @return true：初始化mifare卡成功；false：初始化mifare卡失败
	 */
	public boolean initMifare14443A(){
		boolean flag = false;
		byte[] data = null;
		byte[] bMifareInit = AS3911.mifare14443aInit();
		Log.i("mifare init", Tools.Bytes2HexString(bMifareInit, bMifareInit.length));
		sendCMD(bMifareInit);
		data = read();
		if (data != null) {
			byte[] recv = AS3911.resolveResp(data);
			if (recv != null){
				Log.i("mifare 14443A init", Tools.Bytes2HexString(recv, recv.length));
			if (recv[0] == 0){
				flag = true;
			}
		}
		}
		return flag;	
	}
	
	/**
	 *  认证Mifare卡
	 * @param nKeyAorB  密钥类型
	 * @param blockNum  扇区号
	 * @param key       秘钥
	 * @param uidLength  UID长度
	 * @param uid        UID（该参数为选卡后，获取的Nfcid）
	 * @return true：认证成功；false：认证失败
	 */
	public boolean authMifare14443A(int nKeyAorB,int blockNum,byte[] key,int uidLength, byte uid[]){
		boolean flag = false;
		byte[] data = null;
		// Frame layout is key type, block, key bytes, uidLength, then UID bytes. With a 6-byte key
		// and 4-byte UID that is 13 bytes, with uidLength at index 8 and the UID at 9 to 12.
		byte[] cmd =new byte[3+key.length+uid.length];
		cmd[0] = (byte)nKeyAorB;
		// Turns the sector number into a block number by multiplying by 4, so sector 2 becomes
		// block 8. The byte cast keeps only the low 8 bits, so sectors above 63 wrap around.
		blockNum=blockNum*4;
		cmd[1] = (byte)blockNum;
		System.arraycopy(key, 0, cmd, 2,key.length);
		cmd[key.length+2] = (byte)uidLength;
		System.arraycopy(uid, 0, cmd, 3+key.length, uid.length);
		
		byte[] bAuth = AS3911.mifare14443aAuth(cmd);
		Log.i("mifare Auth", Tools.Bytes2HexString(bAuth, bAuth.length));
		sendCMD(bAuth);
		data = read();
		if (data != null) {
			byte[] recv = AS3911.resolveResp(data);
			if (recv != null){
				if (recv[0] == 0){
					flag = true;
					Log.i("mifare init", Tools.Bytes2HexString(recv, recv.length));		
				}
			}
		}
		return flag;
	}
	
	/***
	 * 读Mifare卡数据
	 * @param blockNum 块号
	 * @return  null：表示读取数据失败；其它数据：表示读取出来的Mifare卡数据
	 */
	public byte[] readMifare14443A(byte[] blockNum){
		byte[] data = null;
		byte[] recv =null;
		// The block bytes are passed through unchanged. The resolved payload, or null when nothing
		// arrives, is returned as is.
		byte[] bMifareRead = AS3911.mifare14443aRead(blockNum);
		Log.i("mifare read", Tools.Bytes2HexString(bMifareRead, bMifareRead.length));
		sendCMD(bMifareRead);
		recv = read();
		if (recv != null)
			data = AS3911.resolveResp(recv);

	    return data;
	}
	
	/**
	 * 向Mifare卡写数据
	 * @param blockNum	块号
	 * @param data	需要写入的数据
	 * @return false：表示写Mifare卡失败；true：表示写Mifare卡成功
	 */
	public boolean writeMifare14443A(int blockNum,byte[] data){
		boolean flag = false;
		byte[]recv = null;
		byte[]recv1=null;
		byte[]data_send = new byte[1+data.length];
		// The block number is cast to one byte and placed before the data.
		data_send[0]=(byte)blockNum;
		System.arraycopy(data, 0, data_send, 1, data.length);
		byte[] bMifareWrite = AS3911.mifare14443aWrite(data_send);
		Log.i("mifare write", Tools.Bytes2HexString(bMifareWrite, bMifareWrite.length));
		sendCMD(bMifareWrite);
		recv=read();
		if (recv != null)
		{
			recv1 = AS3911.resolveResp(recv);
			// Success here only needs a non-null resolved reply. Unlike init and auth, no status
			// byte is checked.
			if (recv1 != null){
				Log.i("mifare write", Tools.Bytes2HexString(recv1, recv1.length));
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 释放15693卡
	 * @return  固定返回false
	 */
    public boolean deinit15693(){
    	boolean flag = false;
    	byte[] data = null;
    	byte[] bTmpDeInit = AS3911.card15693DeInit();
    	Log.i("15693 deinit", Tools.Bytes2HexString(bTmpDeInit, bTmpDeInit.length));
    	sendCMD(bTmpDeInit);
    	// The reply is read only to drain it from the stream. Its content never changes the
    	// result, which stays false.
    	data = read();
		return flag;
    }

 /**
  * 15693卡初始化
  * @return 固定返回false
  */
	public boolean init15693(){
		boolean flag = false;
		byte[] data = null;
		byte[] bTmpInit = AS3911.card15693Init();
		Log.i("15693 init", Tools.Bytes2HexString(bTmpInit, bTmpInit.length)); 
		sendCMD(bTmpInit);
		// As with deinit15693, the reply is drained but ignored.
		data = read();
		return flag;
	}
   /**
    * 15693卡检卡
    * @return ISO15693卡信息
    */
	public byte[] inventory15693(){
		byte[] uid = null;
		byte[] data = null;
		byte[] bTmpinventory = AS3911.card15693OneSlotInventory();
		Log.i("15693 inventory", Tools.Bytes2HexString(bTmpinventory, bTmpinventory.length));
		sendCMD(bTmpinventory);
		data = read();
		if (data != null) {
			byte[] recv = AS3911.resolveResp(data);
			// The first 3 payload bytes are dropped and the rest is the UID, so an 11-byte payload
			// yields 8 bytes. Payloads of 3 bytes or fewer give null.
			if (recv != null && recv.length > 3){
				uid = new byte[recv.length - 3];
				System.arraycopy(recv, 3, uid, 0, (recv.length - 3));
				Log.i("15693 uid", Tools.Bytes2HexString(uid, uid.length));
			}
		}
		return uid;
	}
	
	/**
	 * 获取15693卡系统信息
	 * @param uid 15693卡UID
	 * @return 15693卡系统信息
	 */
	public byte[] getsystemInfo15693(byte[] uid){
		// Starts as two zero bytes and is returned unchanged when uid is null or the reply is too
		// short.
		byte[] systeminfo =new byte[2];
		byte[] data = null;
		byte[] recv = null;
		
		if (uid == null){
			return systeminfo;
		}

		byte[] bTmpSystemInfo = AS3911.card15693GetSysInfo(uid);
		Log.i("15693 getSysInfo", Tools.Bytes2HexString(bTmpSystemInfo, bTmpSystemInfo.length));
		sendCMD(bTmpSystemInfo);
		recv = read();
		if (recv != null) {
			data = AS3911.resolveResp(recv);
			if (data != null && data.length > 3){
				// Copies the two bytes just before the last one. For a 15-byte payload these are
				// indices 12 and 13.
				System.arraycopy(data,data.length - 3, systeminfo, 0, 2);
				Log.i("15693 getSystem", Tools.Bytes2HexString(systeminfo, systeminfo.length));
			}
		}
		return systeminfo;
		
	}
	
	/**
	 * 读取15693卡中块的内容
	 * @param nBlockNo 块值
	 * @param uid 15693卡UID
	 * @return 15693卡块内容
	 */
	public byte[] readSingleBlock15693(int nBlockNo,byte[] uid){
		byte[] data = null;
		byte[] recv = null;
		byte[] data1=new byte[4];
		byte[] senddata= new byte[1+uid.length];
		// The block number sits right after the UID. Writing it before the UID copy is harmless
		// because the copy never reaches index uid.length.
		senddata[uid.length] = (byte)nBlockNo;
		System.arraycopy(uid, 0, senddata, 0, uid.length);
		byte[] bTmpReadSingleBlock = AS3911.card15693Read(senddata);
		Log.i("15693 Read", Tools.Bytes2HexString(bTmpReadSingleBlock, bTmpReadSingleBlock.length));
		sendCMD(bTmpReadSingleBlock);
		recv = read();
		if (recv != null){
			data=AS3911.resolveResp(recv);
			// Needs more than 4 payload bytes and copies bytes 1 to 4, skipping the first. With no
			// reply, or a short one, four zero bytes are returned.
			if (data != null && data.length > 4){
				System.arraycopy(data, 1, data1, 0, 4);
			}
		}
		return data1;	
	}
	
	/**
	 * 向15693卡写内容	
	 * @param uid 15693卡UID
	 * @param nBlockNo 块值
	 * @param data 需要写入的数据
	 * @return true:向15693卡写入数据成功；false：向15693卡写入数据失败
	 */
	public boolean writeSingleBlock15693(byte uid[],int nBlockNo,byte[] data){
		boolean flag = false;
		byte[] recv=null;
		byte[] recv1 = null;
		// Layout is UID, block number, then data. An 8-byte UID and 4 data bytes give 13 bytes,
		// with the block at index 8.
		byte[] data_send= new byte[uid.length+1+data.length];
		System.arraycopy(uid, 0, data_send, 0, uid.length);
		data_send[uid.length] = (byte)nBlockNo;
		System.arraycopy(data, 0, data_send, uid.length+1, data.length);
		byte[] bTmpWrite = AS3911.card15693Write(data_send);
		Log.i("15693 Write", Tools.Bytes2HexString(bTmpWrite, bTmpWrite.length));
		sendCMD(bTmpWrite);
		recv=read();
		if (recv != null){
			recv1 = AS3911.resolveResp(recv);
			if (recv1 != null){
				Log.i("15693 write", Tools.Bytes2HexString(recv1, recv1.length));
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 关闭串口
	 * @param SerialPort 串口
	 */
	public void close(int SerialPort) {
		// Clearing the shared instance first means the next getNFCcmdManager opens a new port even
		// if closing below fails.
		manager = null;
		if (serialPort != null) {
			try {
				serialportInputStream.close();
				serialportOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Power-off runs after the streams are closed, then the port is closed using the
			// number the caller passes.
			readerPowerOff();
			serialPort.close(SerialPort);
		}
	}

   /**
    * 获取串口返回数据byte[]（底层使用）
    * @return 串口返回数据
    */
	private byte[] read() {
		int size = 0;
		int count = 0;
		byte[] data = null;
		try {
			// Polls available() every 10 ms. count rises once per check, and when a check finds
			// count above 50 it returns null. That happens on the 52nd check, after about 510 ms
			// of sleeping, and that check's size is ignored.
			while (size < 1) {
				size = serialportInputStream.available();
				if (count > 50) {
					return null;
				}else{
					count ++;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Asks again because more bytes may have come in since the loop exit. A single read
			// may return fewer bytes than asked, which leaves trailing zeros.
			size = serialportInputStream.available();
			data = new byte[size];
			serialportInputStream.read(data);
			try {
				// Each reply that is read adds a 130 ms pause before returning.
				Thread.sleep(130);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (data != null)
			Log.e("recvData", Tools.Bytes2HexString(data, data.length));
		return data;
	}

	/**
	 * 向串口发送命令（底层使用）
	 * @param data 需要向串口发送的byte[]
	 */
	private void sendCMD(byte[] data) {

		try {
			// Write errors are only printed. The caller goes on to read() and will usually see
			// null after the timeout.
			serialportOutputStream.write(data);
			serialportOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
