/*
 * Holds the command codes that identify each reader operation in an intent, plus mutable static
 * byte arrays in which an activity leaves the payload for a command just before starting the
 * service.
 */
package com.example.nfc.util;

public class Consts {
	
	public static final int PORT = 13;

	
	public static final int Get_version = 10000;
	/*************** 14443A CMD**************/
	public static final int Init_14443a = 43000 + 1; 
	public static final int GetUID_14443a = 43000 + 2; 
	public static final int DeInit_14443a = 43000 + 3;
	public static final int Mifare_14443aInit = 43000 + 4;
	public static final int	Mifare_14443aAuth = 43000 + 5;
	public static final int Mifare_14443aRead = 43000 + 6; 
	public static final int Mifare_14443aWrite = 43000 + 7;
	/**
	 * Static and not final, so each write replaces the payload left by any earlier command.
	 */
	public static byte[] AUTH_INFO_14443A;
	public static byte[] READ_INFO_14443A;
	public static byte[] WRITE_INFO_14443A;
	
	
	/**************** 15693 CMD **************/
	public static final int CmdCode_Init_15693         = 560001;
	/**
	 * 15693 codes are offsets from 56000.
	 */
	public static final int CmdCode_DeInit_15693       = 56000 + 2;
	public static final int CmdCode_1_SlotInventory_15693  = 56000 + 3;
	public static final int CmdCode_GetSysInfo_15693   = 56000 + 4;
	public static final int CmdCode_ReadSingleBlock_15693  = 56000 + 5;
	public static final int CmdCode_WriteSingleBlock_15693 = 56000 + 6;
	public static byte[] Card15693_UID;
	public static byte[] Card15693_UID_Block;
	public static byte[] Card15693_UID_Block_Data;    
	
	
}
