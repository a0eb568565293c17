/*
 * Stand-in for the AS3911 NFC reader on serial port 13 and the cards in its field. The real reader,
 * its controller and its native libraries can't be had here. It speaks the frame format of
 * shared/reader-protocol.md: each line to it is a UNIX-domain socket pair whose far end a thread
 * reads, decodes and answers from the cards' memory.
 */
package com.example.nfc.reader;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

public final class StandInReader {

	public static final int PORT = 13;

	static final int START = 0x02;
	static final int REQUEST = 0x00;
	static final int REPLY = 0x01;

	static final int GROUP_READER = 0x00;
	static final int GROUP_14443A = 0x0A;
	static final int GROUP_MIFARE = 0x0B;
	static final int GROUP_15693 = 0x15;

	static final int DONE = 0x00;
	static final int NO_CARD = 0x01;
	static final int NOT_AUTHENTICATED = 0x02;
	static final int BAD_REQUEST = 0x03;

	private static final String FIRMWARE = "AS3911 NFC reader firmware V1.2.07\r";
	private static final int REPLY_DELAY_MS = 20;

	private static final int MIFARE_BLOCKS = 64;
	private static final byte[] TRAILER = bytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
	private static final int BLOCKS_15693 = 0x1C;
	private static final int BLOCK_SIZE_15693 = 4;

	private static final Map<FileDescriptor, Line> lines = new IdentityHashMap<>();
	private static boolean powered;

	private static byte[] uid14443a;
	private static byte[][] mifare;
	private static int authenticatedSector = -1;

	private static byte[] uid15693;
	private static byte[][] blocks15693;

	static {
		reset();
	}

	private StandInReader() {
	}

	/** Places a new Mifare Classic 1K card with this 4-byte UID (hex) in the field, or none for null. */
	public static synchronized void place14443a(String uidHex) {
		authenticatedSector = -1;
		if (uidHex == null) {
			uid14443a = null;
			mifare = null;
			return;
		}
		uid14443a = bytes(uidHex);
		mifare = new byte[MIFARE_BLOCKS][16];
		System.arraycopy(uid14443a, 0, mifare[0], 0, 4);
		mifare[0][4] = (byte) (uid14443a[0] ^ uid14443a[1] ^ uid14443a[2] ^ uid14443a[3]);
		for (int block = 3; block < MIFARE_BLOCKS; block += 4) {
			mifare[block] = TRAILER.clone();
		}
	}

	/** Places a new 15693 card with this 8-byte UID (hex) in the field, or none for null. */
	public static synchronized void place15693(String uidHex) {
		uid15693 = uidHex == null ? null : bytes(uidHex);
		blocks15693 = uidHex == null ? null : new byte[BLOCKS_15693][BLOCK_SIZE_15693];
	}

	public static synchronized boolean isPowered() {
		return powered;
	}

	public static synchronized boolean isOpen() {
		return !lines.isEmpty();
	}

	/**
	 * Drops every line, powers off and puts back the cards that the system properties
	 * reader.card14443a and reader.card15693 name.
	 */
	public static synchronized void reset() {
		for (Line line : lines.values().toArray(new Line[0])) {
			line.close();
		}
		powered = false;
		place14443a(System.getProperty("reader.card14443a"));
		place15693(System.getProperty("reader.card15693"));
	}

	static synchronized FileDescriptor open(int port) {
		if (port != PORT) {
			return null;
		}
		try {
			Line line = new Line();
			lines.put(line.appFd, line);
			return line.appFd;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("stand-in reader: cannot open a line", e);
		}
	}

	static synchronized void close(FileDescriptor fd) {
		Line line = lines.get(fd);
		if (line != null) {
			line.close();
		}
	}

	/** Powers the reader, which sends one ready frame on each open line. */
	static synchronized void powerOn() {
		powered = true;
		for (Line line : lines.values()) {
			line.send(frame(REPLY, GROUP_READER, 0x00, DONE, new byte[0]));
		}
	}

	static synchronized void powerOff() {
		powered = false;
	}

	/** A frame in either direction: start, direction, group, command, 00, status, N, payload, check. */
	static byte[] frame(int direction, int group, int cmd, int status, byte[] payload) {
		byte[] frame = new byte[payload.length + 8];
		frame[0] = START;
		frame[1] = (byte) direction;
		frame[2] = (byte) group;
		frame[3] = (byte) cmd;
		frame[5] = (byte) status;
		frame[6] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 7, payload.length);
		frame[frame.length - 1] = check(frame, frame.length - 1);
		return frame;
	}

	/** Whether frame is exactly one whole frame in this direction: start byte, length, check byte. */
	static boolean isWhole(byte[] frame, int direction) {
		return frame != null && frame.length >= 8 && frame[0] == START && frame[1] == direction
				&& frame.length == (frame[6] & 0xFF) + 8 && frame[frame.length - 1] == check(frame, frame.length - 1);
	}

	private static byte check(byte[] frame, int length) {
		byte check = 0;
		for (int i = 0; i < length; i++) {
			check ^= frame[i];
		}
		return check;
	}

	private static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The reply to one whole request frame, or null while the reader is unpowered. */
	static synchronized byte[] answer(byte[] request) {
		if (!powered) {
			return null;
		}
		int group = request[2] & 0xFF;
		int cmd = request[3] & 0xFF;
		byte[] in = Arrays.copyOfRange(request, 7, request.length - 1);
		Reply reply;
		try {
			reply = dispatch(group, cmd, in);
		} catch (ArrayIndexOutOfBoundsException e) {
			reply = new Reply(BAD_REQUEST);
		}
		return frame(REPLY, group, cmd, reply.status, reply.payload);
	}

	private static Reply dispatch(int group, int cmd, byte[] in) {
		switch (group << 8 | cmd) {
		case GROUP_READER << 8 | 0x01:
			return new Reply(FIRMWARE.getBytes(StandardCharsets.US_ASCII));
		case GROUP_14443A << 8 | 0x01:
		case GROUP_14443A << 8 | 0x03:
		case GROUP_MIFARE << 8 | 0x01:
		case GROUP_15693 << 8 | 0x01:
		case GROUP_15693 << 8 | 0x02:
			return new Reply(new byte[] {0});
		case GROUP_14443A << 8 | 0x02:
			return select14443a();
		case GROUP_MIFARE << 8 | 0x02:
			return authMifare(in);
		case GROUP_MIFARE << 8 | 0x03:
			return readMifare(in);
		case GROUP_MIFARE << 8 | 0x04:
			return writeMifare(in);
		case GROUP_15693 << 8 | 0x03:
			return inventory15693();
		case GROUP_15693 << 8 | 0x04:
			return systemInfo15693(in);
		case GROUP_15693 << 8 | 0x05:
			return read15693(in, 9);
		case GROUP_15693 << 8 | 0x06:
			return write15693(in);
		default:
			return new Reply(BAD_REQUEST);
		}
	}

	private static Reply select14443a() {
		authenticatedSector = -1;
		if (uid14443a == null) {
			return new Reply(NO_CARD);
		}
		byte[] out = new byte[12];
		out[1] = 0x04;
		out[3] = 0x08;
		System.arraycopy(uid14443a, 0, out, 7, 4);
		out[11] = (byte) (uid14443a[0] ^ uid14443a[1] ^ uid14443a[2] ^ uid14443a[3]);
		return new Reply(out);
	}

	/** Key type, block, key (6), UID length, UID. */
	private static Reply authMifare(byte[] in) {
		if (uid14443a == null) {
			return new Reply(NO_CARD);
		}
		int block = in[1] & 0xFF;
		int uidLength = in[8] & 0xFF;
		if (in.length != 9 + uidLength || block >= MIFARE_BLOCKS || in[0] > 1 || in[0] < 0) {
			return new Reply(BAD_REQUEST);
		}
		byte[] trailer = mifare[block / 4 * 4 + 3];
		int keyAt = in[0] == 0 ? 0 : 10;
		boolean ok = Arrays.equals(Arrays.copyOfRange(in, 9, in.length), uid14443a)
				&& Arrays.equals(Arrays.copyOfRange(in, 2, 8), Arrays.copyOfRange(trailer, keyAt, keyAt + 6));
		authenticatedSector = ok ? block / 4 : -1;
		return new Reply(new byte[] {(byte) (ok ? 0 : 1)});
	}

	private static Reply readMifare(byte[] in) {
		Reply refused = refuseMifare(in, 1);
		return refused != null ? refused : new Reply(mifare[in[0] & 0xFF].clone());
	}

	private static Reply writeMifare(byte[] in) {
		Reply refused = refuseMifare(in, 17);
		if (refused != null) {
			return refused;
		}
		mifare[in[0] & 0xFF] = Arrays.copyOfRange(in, 1, 17);
		return new Reply(new byte[] {0});
	}

	private static Reply refuseMifare(byte[] in, int length) {
		if (uid14443a == null) {
			return new Reply(NO_CARD);
		}
		if (in.length != length || (in[0] & 0xFF) >= MIFARE_BLOCKS) {
			return new Reply(BAD_REQUEST);
		}
		return (in[0] & 0xFF) / 4 == authenticatedSector ? null : new Reply(NOT_AUTHENTICATED);
	}

	private static Reply inventory15693() {
		if (uid15693 == null) {
			return new Reply(NO_CARD);
		}
		byte[] out = new byte[11];
		System.arraycopy(uid15693, 0, out, 3, 8);
		return new Reply(out);
	}

	private static Reply systemInfo15693(byte[] in) {
		if (in.length != 8) {
			return new Reply(BAD_REQUEST);
		}
		if (!isCard15693(in)) {
			return new Reply(NO_CARD);
		}
		byte[] out = new byte[15];
		out[1] = 0x0F;
		System.arraycopy(uid15693, 0, out, 2, 8);
		out[12] = BLOCKS_15693;
		out[13] = BLOCK_SIZE_15693;
		out[14] = 0x01;
		return new Reply(out);
	}

	/** UID (8), block, and for a write the block's 4 bytes. */
	private static Reply read15693(byte[] in, int length) {
		if (in.length != length) {
			return new Reply(BAD_REQUEST);
		}
		if (!isCard15693(in)) {
			return new Reply(NO_CARD);
		}
		int block = in[8] & 0xFF;
		if (block >= BLOCKS_15693) {
			return new Reply(BAD_REQUEST);
		}
		byte[] out = new byte[1 + BLOCK_SIZE_15693];
		System.arraycopy(blocks15693[block], 0, out, 1, BLOCK_SIZE_15693);
		return new Reply(out);
	}

	private static Reply write15693(byte[] in) {
		Reply reply = read15693(in, 9 + BLOCK_SIZE_15693);
		if (reply.status == DONE) {
			blocks15693[in[8] & 0xFF] = Arrays.copyOfRange(in, 9, 9 + BLOCK_SIZE_15693);
			reply = new Reply(new byte[] {0});
		}
		return reply;
	}

	private static boolean isCard15693(byte[] in) {
		return uid15693 != null && Arrays.equals(Arrays.copyOfRange(in, 0, 8), uid15693);
	}

	private static final class Reply {
		final int status;
		final byte[] payload;

		Reply(byte[] payload) {
			this.status = DONE;
			this.payload = payload;
		}

		Reply(int status) {
			this.status = status;
			this.payload = new byte[0];
		}
	}

	/** One open serial line: the app's end as a descriptor, the reader's end read by a thread. */
	private static final class Line extends Thread {
		final SocketChannel appEnd;
		final SocketChannel readerEnd;
		final FileDescriptor appFd;

		Line() throws IOException, ReflectiveOperationException {
			super("stand-in reader, port " + PORT);
			setDaemon(true);
			Path dir = Files.createTempDirectory("reader");
			UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("port" + PORT));
			try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
				server.bind(address);
				appEnd = SocketChannel.open(address);
				readerEnd = server.accept();
			} finally {
				Files.deleteIfExists(address.getPath());
				Files.deleteIfExists(dir);
			}
			Field fd = appEnd.getClass().getDeclaredField("fd");
			fd.setAccessible(true);
			appFd = (FileDescriptor) fd.get(appEnd);
			start();
		}

		@Override
		public void run() {
			ByteBuffer in = ByteBuffer.allocate(1024);
			try {
				while (readerEnd.read(in) >= 0) {
					in.flip();
					while (in.remaining() >= 7) {
						if (in.get(in.position()) != START) {
							in.get();
							continue;
						}
						int length = (in.get(in.position() + 6) & 0xFF) + 8;
						if (in.remaining() < length) {
							break;
						}
						byte[] request = new byte[length];
						in.get(request);
						if (isWhole(request, REQUEST)) {
							Thread.sleep(REPLY_DELAY_MS);
							send(answer(request));
						}
					}
					in.compact();
				}
			} catch (IOException | InterruptedException e) {
				// the line was dropped
			}
		}

		synchronized void send(byte[] frame) {
			if (frame == null) {
				return;
			}
			try {
				readerEnd.write(ByteBuffer.wrap(frame));
			} catch (IOException e) {
				// the line was dropped
			}
		}

		void close() {
			lines.remove(appFd);
			try {
				readerEnd.close();
				appEnd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
