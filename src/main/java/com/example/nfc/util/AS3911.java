/*
 * Wraps a native card-reader library: the static initializer loads two shared libraries, and
 * static native methods then drive power, version query, ISO 14443A and MIFARE init, select,
 * authentication, read and write, ISO 15693 inventory, read and write, and I2C register access. An
 * instance opens a port through the native open call and exposes the returned file descriptor as
 * an input and an output stream. The card calls take and return raw byte arrays that Java passes
 * through unchanged.
 */
package com.example.nfc.util;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AS3911 {
	private static final String TAG = "AS3911";
	private boolean trig_on = false;
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	
	
	static {  
        // Runs once when the class is first initialized, before any native method here can be
        // called; if either library is missing, loadLibrary throws and the class fails to
        // initialize.
        System.loadLibrary("devapi");  
        System.loadLibrary("AS3911");  
    } 
	
	/**
	 * Returns null when the port cannot be opened, which the constructor turns into an
	 * IOException.
	 */
	private static native FileDescriptor open(int port, int baud);  
	
	public native void close(int i);
	
	public static native byte[] getHardwareVersion();
	
	public static native byte[] resolveResp(byte[] data);
	
	public static native void powerOn();
	
	public static native void powerOff();
	
	/*****************************************************************************
	 * *********************************14443A APIs*********************************
	 *****************************************************************************/
	public static native byte[] card14443aInit();
	
	public static native byte[] card14443aSelect();
	
	public static native byte[] card14443aDeInit();
	
	public static native byte[] mifare14443aInit();
	
	public static native byte[] mifare14443aAuth(byte[] data);
	
	public static native byte[] mifare14443aRead(byte[] data);
	
	public static native byte[] mifare14443aWrite(byte[] data);
	
	/*****************************************************************************
	 * *********************************15693 APIs**********************************
	 *****************************************************************************/
	public static native byte[] card15693Init();
	
	public static native byte[] card15693DeInit();
	
	public static native byte[] card15693OneSlotInventory();
	
	public static native byte[] card15693GetSysInfo(byte[] data);
	
	public static native byte[] card15693Read(byte[] data);
	
	public static native byte[] card15693Write(byte[] data);
	
	/*****************************************************************************
	 * *********************************RF_UART APIs********************************
	 *****************************************************************************/
	public static native int i2cinit(int enable);
	
	public static native void i2cclose(int enable);
	
	public static native short i2creadreg(int regId);
		
	/**
	 * port and baud go straight to the native open; no stream is created unless a descriptor comes
	 * back.
	 */
	public AS3911 (int port, int baud, int flags) throws SecurityException, IOException {
		mFd = open(port, baud);
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		// Both streams wrap the same descriptor, so reads and writes go through one open port.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}
	
	/**
	 * Returns the same stream object on every call.
	 */
	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

}
