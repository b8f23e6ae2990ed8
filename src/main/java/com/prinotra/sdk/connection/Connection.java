package com.prinotra.sdk.connection;

import java.io.IOException;

/**
 * A byte stream to the robot's controller: Bluetooth serial (SPP) or BLE UART.
 */
public abstract class Connection {

	public abstract void write(byte[] data) throws IOException;

	/** Reads what has arrived, up to buffer.length bytes; 0 when nothing is waiting. */
	public abstract int read(byte[] buffer) throws IOException;

	public abstract int available() throws IOException;

	public abstract void close() throws IOException;

	public void setUartService(UartService service) {
	}
}
