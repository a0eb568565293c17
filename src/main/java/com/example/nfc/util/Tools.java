package com.example.nfc.util;

/**
 * Hex helpers for the reader's frames. The resolve methods take the hex of a reply's payload (as
 * AS3911.resolveResp gives it) and pick out the same bytes that NFCcmdManager reads.
 */
public class Tools {

	/**
	 * The first size bytes of b, two upper-case hex digits each.
	 */
	public static String Bytes2HexString(byte[] b, int size) {
		// size must not exceed b.length. For example, {0x0A, (byte) 0xFF} with size 2 gives
		// "0AFF".
		StringBuilder ret = new StringBuilder(size * 2);
		for (int i = 0; i < size; i++) {
			ret.append(String.format("%02X", b[i] & 0xFF));
		}
		return ret.toString();
	}

	/**
	 * Two hex digits, in either case, make one byte.
	 */
	public static byte[] HexString2Bytes(String src) {
		// An odd-length string loses its last digit, and a non-hex pair throws
		// NumberFormatException. Values above 7F wrap, so "FF" gives -1.
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * The 14443A UID, bytes 7 to 10 of a select reply; null when the reply is not longer than 11
	 * bytes.
	 */
	public static String resolveUID(String data) {
		// A select reply needs at least 12 bytes (24 digits). The UID is digits 14 to 21, as in
		// "000400080000" + "00A1B2C3D404", which gives "A1B2C3D4".
		if (data.length() <= 11 * 2) {
			return null;
		}
		return data.substring(7 * 2, 11 * 2);
	}

	/**
	 * The 15693 UID: the inventory reply after its first 3 bytes.
	 */
	public static String resolve15693UID(String data) {
		return data.substring(3 * 2);
	}

	/**
	 * Block count and block size: the two bytes before the system info reply's final byte.
	 */
	public static String resolve15693sysyInfo(String data) {
		int len = data.length();
		// For example, a reply ending "…1C0401" gives "1C04".
		return data.substring(len - 3 * 2, len - 1 * 2);
	}

	/**
	 * The block's data: the read reply after its first (flags) byte.
	 */
	public static String resolve15693Read(String data) {
		return data.substring(1 * 2);
	}

	/**
	 * Compares frameHex with one whole frame of payload length dataLen (hex): 1 when it holds
	 * exactly that frame, -1 when it holds more, 0 when fewer.
	 */
	public static int checkData(String dataLen, String frameHex) {
		// A frame is the payload plus 8 bytes of framing, so dataLen "01" means 9 bytes, which is
		// 18 hex digits.
		int frameChars = (Integer.parseInt(dataLen, 16) + 8) * 2;
		if (frameHex.length() == frameChars) {
			return 1;
		}
		return frameHex.length() > frameChars ? -1 : 0;
	}
}
