/*
 * Stand-in for the native libraries (devapi, AS3911) behind com.example.nfc.util.AS3911, which
 * can't be had here: a Robolectric shadow whose command calls build the request frames of
 * shared/reader-protocol.md, and whose open gives a line to StandInReader.
 */
package com.example.nfc.reader;

import com.example.nfc.util.AS3911;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.util.Arrays;

@Implements(AS3911.class)
public class ShadowAS3911 {

	@RealObject
	private AS3911 realAS3911;

	@Implementation
	protected static FileDescriptor open(int port, int baud) {
		return StandInReader.open(port);
	}

	@Implementation
	protected void close(int port) {
		StandInReader.close(ReflectionHelpers.<FileDescriptor>getField(realAS3911, "mFd"));
	}

	@Implementation
	protected static void powerOn() {
		StandInReader.powerOn();
	}

	@Implementation
	protected static void powerOff() {
		StandInReader.powerOff();
	}

	/** The payload of one whole reply frame whose status is done; otherwise null. */
	@Implementation
	protected static byte[] resolveResp(byte[] data) {
		if (!StandInReader.isWhole(data, StandInReader.REPLY) || data[5] != StandInReader.DONE) {
			return null;
		}
		return Arrays.copyOfRange(data, 7, data.length - 1);
	}

	@Implementation
	protected static byte[] getHardwareVersion() {
		return request(StandInReader.GROUP_READER, 0x01, null);
	}

	@Implementation
	protected static byte[] card14443aInit() {
		return request(StandInReader.GROUP_14443A, 0x01, null);
	}

	@Implementation
	protected static byte[] card14443aSelect() {
		return request(StandInReader.GROUP_14443A, 0x02, null);
	}

	@Implementation
	protected static byte[] card14443aDeInit() {
		return request(StandInReader.GROUP_14443A, 0x03, null);
	}

	@Implementation
	protected static byte[] mifare14443aInit() {
		return request(StandInReader.GROUP_MIFARE, 0x01, null);
	}

	@Implementation
	protected static byte[] mifare14443aAuth(byte[] data) {
		return request(StandInReader.GROUP_MIFARE, 0x02, data);
	}

	@Implementation
	protected static byte[] mifare14443aRead(byte[] data) {
		return request(StandInReader.GROUP_MIFARE, 0x03, data);
	}

	@Implementation
	protected static byte[] mifare14443aWrite(byte[] data) {
		return request(StandInReader.GROUP_MIFARE, 0x04, data);
	}

	@Implementation
	protected static byte[] card15693Init() {
		return request(StandInReader.GROUP_15693, 0x01, null);
	}

	@Implementation
	protected static byte[] card15693DeInit() {
		return request(StandInReader.GROUP_15693, 0x02, null);
	}

	@Implementation
	protected static byte[] card15693OneSlotInventory() {
		return request(StandInReader.GROUP_15693, 0x03, null);
	}

	@Implementation
	protected static byte[] card15693GetSysInfo(byte[] data) {
		return request(StandInReader.GROUP_15693, 0x04, data);
	}

	@Implementation
	protected static byte[] card15693Read(byte[] data) {
		return request(StandInReader.GROUP_15693, 0x05, data);
	}

	@Implementation
	protected static byte[] card15693Write(byte[] data) {
		return request(StandInReader.GROUP_15693, 0x06, data);
	}

	private static byte[] request(int group, int cmd, byte[] payload) {
		return StandInReader.frame(StandInReader.REQUEST, group, cmd, 0, payload == null ? new byte[0] : payload);
	}
}
