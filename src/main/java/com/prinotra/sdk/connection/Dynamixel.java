/*
 * Frames, sends and receives Dynamixel 2.0 packets over a Connection. Static helpers build
 * instruction packets, with makePacket adding header, length and CRC, and check received ones.
 * Instance writes send a packet and then call readStatus, which waits up to mDelay ms for a status
 * packet from the same ID. read clears stale input first, so the status it parses answers this
 * request, then copies the data bytes out of it. A Connection must be set before any I/O call;
 * close drops it.
 */
package com.prinotra.sdk.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Dynamixel protocol 2.0 over a Connection: FF FF FD 00, ID, LEN_L, LEN_H, INSTRUCTION,
 * parameters, CRC_L, CRC_H, where LEN counts the instruction, the parameters and the CRC.
 */
public class Dynamixel {

	/**
	 * Byte offsets of the fixed fields; parameters begin at offset 8.
	 */
	public enum PKT {
		HEADER0(0), HEADER1(1), HEADER2(2), RESERVED(3), ID(4), LENGTH_L(5), LENGTH_H(6), INSTRUCTION(7), PARAMETER(8);

		public final int idx;

		PKT(int idx) {
			this.idx = idx;
		}
	}

	public static final int INST_READ = 0x02;
	public static final int INST_WRITE = 0x03;
	public static final int INST_STATUS = 0x55;

	private Connection mConnection;
	/**
	 * Reply timeout in ms, 500 by default; it bounds both readStatus and readInputStream.
	 */
	private int mDelay = 500;

	public Dynamixel() {
	}

	public Dynamixel(Connection connection) {
		mConnection = connection;
	}

	public Connection getConnection() {
		return mConnection;
	}

	public void setConnection(Connection connection) {
		mConnection = connection;
	}

	/** How long, in ms, a reply is waited for. */
	public void setDelay(int delay) {
		mDelay = delay;
	}

	public void close() {
		try {
			if (mConnection != null)
				mConnection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mConnection = null;
	}

	public static byte getLowByte(int value) {
		return (byte) (value & 0xFF);
	}

	public static byte getHighByte(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static int makeWord(int low, int high) {
		// Little-endian; masking undoes the sign extension of Java bytes, so low 0x34 and high
		// 0x12 give 0x1234.
		return (low & 0xFF) | ((high & 0xFF) << 8);
	}

	/** Builds a whole packet around the instruction and its parameters, CRC included. */
	public static byte[] makePacket(int id, int instruction, byte[] params) {
		// Ten fixed bytes: four header bytes, ID, two length bytes, instruction and two CRC bytes.
		// LEN counts the instruction, the parameters and the CRC, hence params+3. A read request
		// with 4 parameters is 14 bytes with LEN 7.
		byte[] packet = new byte[params.length + 10];
		int length = params.length + 3;
		packet[PKT.HEADER0.idx] = (byte) 0xFF;
		packet[PKT.HEADER1.idx] = (byte) 0xFF;
		packet[PKT.HEADER2.idx] = (byte) 0xFD;
		packet[PKT.RESERVED.idx] = 0;
		packet[PKT.ID.idx] = (byte) id;
		packet[PKT.LENGTH_L.idx] = getLowByte(length);
		packet[PKT.LENGTH_H.idx] = getHighByte(length);
		packet[PKT.INSTRUCTION.idx] = (byte) instruction;
		System.arraycopy(params, 0, packet, PKT.PARAMETER.idx, params.length);
		// The CRC runs from the first header byte to the last parameter byte.
		int crc = CRC16.update_crc((short) 0, packet, packet.length - 2);
		packet[packet.length - 2] = getLowByte(crc);
		packet[packet.length - 1] = getHighByte(crc);
		return packet;
	}

	public static byte[] readPacket(int id, int address, int length) {
		// Parameters are the start address, then the byte count, each as two little-endian bytes.
		return makePacket(id, INST_READ, new byte[]{getLowByte(address), getHighByte(address), getLowByte(length), getHighByte(length)});
	}

	public static byte[] writePacket(int id, int address, byte[] data) {
		byte[] params = new byte[data.length + 2];
		params[0] = getLowByte(address);
		params[1] = getHighByte(address);
		System.arraycopy(data, 0, params, 2, data.length);
		return makePacket(id, INST_WRITE, params);
	}

	public static byte[] writeBytePacket(int id, int address, int value) {
		return writePacket(id, address, new byte[]{(byte) value});
	}

	public static byte[] writeWordPacket(int id, int address, int value) {
		return writePacket(id, address, new byte[]{getLowByte(value), getHighByte(value)});
	}

	public static byte[] writeDWordPacket(int id, int address, int value) {
		// Four little-endian bytes: 0x12345678 goes out as 78 56 34 12.
		return writePacket(id, address, new byte[]{getLowByte(value), getHighByte(value), getLowByte(value >> 16), getHighByte(value >> 16)});
	}

	public static String packetToString(byte[] packet) {
		if (packet == null)
			return null;
		int[] values = new int[packet.length];
		for (int i = 0; i < packet.length; i++)
			values[i] = packet[i];
		return packetToString(values);
	}

	public static String packetToString(int[] packet) {
		if (packet == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int b : packet)
			sb.append(String.format("%02X ", b & 0xFF));
		return sb.toString().trim();
	}

	/**
	 * Checks a whole packet: the header, a length that fits and the CRC over all but its last two
	 * bytes.
	 */
	public static boolean isValidPacket(byte[] packet) {
		if (packet == null || packet.length < 10)
			return false;
		if ((packet[0] & 0xFF) != 0xFF || (packet[1] & 0xFF) != 0xFF || (packet[2] & 0xFF) != 0xFD)
			return false;
		// Total size is LEN plus the 7 bytes up to and including LENGTH_H; a 14-byte packet must
		// carry LEN 7.
		if (makeWord(packet[PKT.LENGTH_L.idx], packet[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 != packet.length)
			return false;
		int crc = CRC16.update_crc((short) 0, packet, packet.length - 2);
		return makeWord(packet[packet.length - 2], packet[packet.length - 1]) == crc;
	}

	public void write(byte[] packet) throws IOException {
		mConnection.write(packet);
	}

	public void write(int id, int address, int value) throws IOException {
		// Delegates to writeByte, so only the low byte of value is sent.
		writeByte(id, address, value);
	}

	public void write(int id, int address, byte[] data) throws IOException {
		mConnection.write(writePacket(id, address, data));
		// Consumes the status reply so it does not stay in the input; its content is not used, and
		// the call returns normally whether a valid reply came or not.
		readStatus(id);
	}

	public void writeByte(int id, int address, int value) throws IOException {
		mConnection.write(writeBytePacket(id, address, value));
		readStatus(id);
	}

	/** The data of a read of length bytes, each as 0-255, or null when no valid reply came. */
	public int[] read(int id, int address, int length) throws IOException {
		// Drops bytes already waiting, so an earlier unread reply is not taken for this one's
		// status.
		clearInputStream();
		mConnection.write(readPacket(id, address, length));
		byte[] status = readStatus(id);
		// A status packet is 11 bytes plus data: 4 header, ID, 2 length, instruction, error byte
		// and 2 CRC. Data starts after the error byte, at offset 9.
		if (status == null || status.length < 11 + length)
			return null;
		int[] data = new int[length];
		for (int i = 0; i < length; i++)
			data[i] = status[PKT.PARAMETER.idx + 1 + i] & 0xFF;
		return data;
	}

	/** One byte read, or -1 when no valid reply came. */
	public int readByte(int id, int address) throws IOException {
		int[] data = read(id, address, 1);
		return data == null ? -1 : data[0];
	}

	/** Waits up to the delay for one status packet from id; null when none or a bad one came. */
	private byte[] readStatus(int id) throws IOException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Wall-clock deadline; when it passes without a full packet, the result is null.
		long end = System.currentTimeMillis() + mDelay;
		while (System.currentTimeMillis() < end) {
			int n = mConnection.read(buffer);
			if (n > 0)
				received.write(buffer, 0, n);
			byte[] bytes = received.toByteArray();
			int start = findHeader(bytes);
			// Seven bytes from the header are needed before LEN can be read.
			if (start >= 0 && bytes.length - start >= 7) {
				int total = makeWord(bytes[start + PKT.LENGTH_L.idx], bytes[start + PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1;
				if (bytes.length - start >= total) {
					byte[] packet = new byte[total];
					System.arraycopy(bytes, start, packet, 0, total);
					// The first complete packet after the first header decides the result: a bad
					// CRC or another ID returns null at once, and no later packet is tried.
					if (!isValidPacket(packet) || (packet[PKT.ID.idx] & 0xFF) != (id & 0xFF))
						return null;
					return packet;
				}
			}
			// Sleeps only when nothing arrived, so after a partial packet the next read comes at
			// once.
			if (n <= 0)
				sleep(5);
		}
		return null;
	}

	private static int findHeader(byte[] bytes) {
		// Returns the first FF FF FD, or -1 when there is none or fewer than three bytes.
		for (int i = 0; i + 2 < bytes.length; i++) {
			if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xFF && (bytes[i + 2] & 0xFF) == 0xFD)
				return i;
		}
		return -1;
	}

	/** All bytes that arrive within the delay, each as 0-255; null when none came. */
	public int[] readInputStream() throws IOException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		long end = System.currentTimeMillis() + mDelay;
		// Unlike readStatus, this always waits the full delay and keeps everything that arrives.
		while (System.currentTimeMillis() < end) {
			int n = mConnection.read(buffer);
			if (n > 0)
				received.write(buffer, 0, n);
			else
				sleep(5);
		}
		byte[] bytes = received.toByteArray();
		if (bytes.length == 0)
			return null;
		int[] data = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = bytes[i] & 0xFF;
		return data;
	}

	public void clearInputStream() throws IOException {
		byte[] buffer = new byte[1024];
		// Stops as soon as available reports nothing or a read returns nothing.
		while (mConnection.available() > 0 && mConnection.read(buffer) > 0) {
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the surrounding wait loops still run to
			// their deadline.
			Thread.currentThread().interrupt();
		}
	}
}
