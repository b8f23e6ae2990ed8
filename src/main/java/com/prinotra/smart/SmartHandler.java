package com.prinotra.smart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Connection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.Dynamixel.PKT;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.util.DynamixelSmart;

import java.io.IOException;
import java.util.Arrays;

/**
 * The phone's side of the protocol: SmartConnection feeds it the bytes that arrive, it frames
 * them into packets, drops those with a bad CRC, keeps the ControlTable and hands the controller's
 * writes and reads to its OnPacketListener on the main thread.
 */
public class SmartHandler {

	public interface OnPacketListener {
		void onWritePacket(int[] packet);

		void onReadPacket(int[] packet);
	}

	/** The controller's own ID, the target of sendWritePacket. */
	public static final int CONTROLLER_ID = 200;
	public static final int BROADCAST_ID = 0xFE;

	private static SmartHandler sInstance;

	protected final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ControlTable mControlTable;
	private OnPacketListener mListener;
	private volatile boolean mReady = false;
	private volatile boolean mAllowed = false;
	private volatile long mRecvPacketTime = 0;
	private byte[] mBuffer = new byte[0];

	protected SmartHandler(Context context) {
		mContext = context.getApplicationContext();
		mControlTable = new ControlTable(mContext);
	}

	public static synchronized SmartHandler getInstance(Context context) {
		if (sInstance == null)
			sInstance = new SmartHandler(context);
		return sInstance;
	}

	public void setOnWritePacketListener(OnPacketListener listener) {
		mListener = listener;
	}

	/** Packets reach the listener only once the screen is ready and communication is allowed. */
	public void setReady(boolean ready) {
		mReady = ready;
	}

	public void allowCommunication() {
		mAllowed = true;
	}

	/** Whether a screen takes the packets now; until then others (MotionOffset, RPi) read the link. */
	boolean isAllowed() {
		return mAllowed;
	}

	public void stop() {
		mAllowed = false;
		mListener = null;
	}

	public void resetControlTable() {
		mControlTable = new ControlTable(mContext);
	}

	public synchronized void clearData() {
		mBuffer = new byte[0];
		mRecvPacketTime = 0;
	}

	public ControlTable.Data getData(int address) {
		return mControlTable.getData(address);
	}

	public void setValue(int address, int value) {
		mControlTable.setValue(address, value);
	}

	public void resetValue(int address) {
		mControlTable.resetValue(address);
	}

	/** When the last valid packet arrived, in ms; 0 before the first. */
	public long getRecvPacketTime() {
		return mRecvPacketTime;
	}

	protected Connection getConnection() {
		return ((ApplicationROBOTIS) mContext).mConnection;
	}

	/** Takes the bytes that arrived and hands on every whole packet they complete. */
	public synchronized void onReceive(byte[] data, int length) {
		byte[] buffer = Arrays.copyOf(mBuffer, mBuffer.length + length);
		System.arraycopy(data, 0, buffer, mBuffer.length, length);
		int start = 0;
		while (true) {
			while (start + 2 < buffer.length && !((buffer[start] & 0xFF) == 0xFF && (buffer[start + 1] & 0xFF) == 0xFF && (buffer[start + 2] & 0xFF) == 0xFD))
				start++;
			if (buffer.length - start < PKT.PARAMETER.idx)
				break;
			int total = Dynamixel.makeWord(buffer[start + PKT.LENGTH_L.idx], buffer[start + PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1;
			if (buffer.length - start < total)
				break;
			byte[] packet = Arrays.copyOfRange(buffer, start, start + total);
			if (Dynamixel.isValidPacket(packet)) {
				start += total;
				dispatch(packet);
			} else {
				start++;
			}
		}
		mBuffer = Arrays.copyOfRange(buffer, start, buffer.length);
	}

	private void dispatch(byte[] bytes) {
		mRecvPacketTime = System.currentTimeMillis();
		int id = bytes[PKT.ID.idx] & 0xFF;
		if (id != ControlTable.DEVICE_ID && id != BROADCAST_ID)
			return;
		final int[] packet = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			packet[i] = bytes[i] & 0xFF;
		final int instruction = packet[PKT.INSTRUCTION.idx];
		if (instruction != Dynamixel.INST_READ && instruction != Dynamixel.INST_WRITE)
			return;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnPacketListener listener = mListener;
				if (listener == null || !mReady || !mAllowed)
					return;
				if (instruction == Dynamixel.INST_WRITE)
					listener.onWritePacket(packet);
				else
					listener.onReadPacket(packet);
			}
		});
	}

	/** Answers a read of length bytes at address from the control table. */
	public void sendStatusPacket(int address, int length, ControlTable.Data data, boolean error) {
		send(DynamixelSmart.readStatusPacket(ControlTable.DEVICE_ID, address, mControlTable, length, error ? 1 : 0));
	}

	/** Writes one byte to the controller's own control table. */
	public void sendWritePacket(int address, int value) {
		send(Dynamixel.writeBytePacket(CONTROLLER_ID, address, value));
	}

	private void send(byte[] packet) {
		Connection connection = getConnection();
		if (connection == null)
			return;
		try {
			connection.write(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
