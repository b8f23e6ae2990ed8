// Stand-in for the robot's controller, a device this machine lacks. It sits on the other end of
// the Bluetooth serial socket and speaks Dynamixel protocol 2.0 with the phone (ID 100): it sends
// write and read instructions, checks the phone's status packets, and keeps the values the phone
// writes to the controller's own ID (200). Packets are composed and checked here, not with the
// app's classes.
package com.prinotra.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Controller {

    public static final int PHONE_ID = 100;
    public static final int OWN_ID = 200;
    static final int READ = 0x02, WRITE = 0x03, STATUS = 0x55;

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final Runnable pump;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<Integer, Integer> ownTable = new HashMap<Integer, Integer>();
    private int timeoutMillis = 3000;

    /** pump runs while a reply is awaited, so that the phone's side gets to work. */
    public Controller(InputStream fromPhone, OutputStream toPhone, Runnable pump) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        this.pump = pump;
    }

    public void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    /** CRC-16 of protocol 2.0: polynomial 0x8005, initial 0, no reflection. */
    public static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** FF FF FD 00, id, length, instruction, params, CRC. */
    public static byte[] packet(int id, int instruction, byte... params) {
        byte[] p = new byte[10 + params.length];
        p[0] = (byte) 0xFF;
        p[1] = (byte) 0xFF;
        p[2] = (byte) 0xFD;
        p[4] = (byte) id;
        p[5] = (byte) (params.length + 3);
        p[6] = (byte) ((params.length + 3) >> 8);
        p[7] = (byte) instruction;
        System.arraycopy(params, 0, p, 8, params.length);
        int crc = crc(p, p.length - 2);
        p[p.length - 2] = (byte) crc;
        p[p.length - 1] = (byte) (crc >> 8);
        return p;
    }

    /** A write of value, length bytes little-endian, at address of the phone. */
    public static byte[] writePacket(int address, int value, int length) {
        byte[] params = new byte[2 + length];
        params[0] = (byte) address;
        params[1] = (byte) (address >> 8);
        for (int i = 0; i < length; i++)
            params[2 + i] = (byte) (value >> (8 * i));
        return packet(PHONE_ID, WRITE, params);
    }

    public static byte[] readPacket(int address, int length) {
        return packet(PHONE_ID, READ, (byte) address, (byte) (address >> 8), (byte) length, (byte) 0);
    }

    public void send(byte[] bytes) throws IOException {
        toPhone.write(bytes);
        toPhone.flush();
    }

    public void write(int address, int value, int length) throws IOException {
        send(writePacket(address, value, length));
    }

    /**
     * Reads length bytes at address of the phone: the value, little-endian, or null when no valid
     * status packet came in time.
     */
    public Integer read(int address, int length) throws IOException {
        send(readPacket(address, length));
        byte[] status = awaitPacket(PHONE_ID);
        if (status == null || (status[7] & 0xFF) != STATUS || status.length != 11 + length)
            return null;
        int value = 0;
        for (int i = 0; i < length; i++)
            value |= (status[9 + i] & 0xFF) << (8 * i);
        return value;
    }

    /** The value the phone last wrote at address of the controller, or null. */
    public Integer ownValue(int address) throws IOException {
        drain();
        return ownTable.get(address);
    }

    /** Waits for the next valid packet from id; those for the controller's own ID are kept. */
    public byte[] awaitPacket(int id) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            byte[] packet = nextPacket();
            if (packet != null && (packet[4] & 0xFF) == id)
                return packet;
            if (packet == null) {
                pump.run();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return null;
    }

    private void drain() throws IOException {
        pump.run();
        while (nextPacket() != null) {
        }
    }

    /** The next whole packet with a good CRC, or null; packets to OWN_ID update its table. */
    private byte[] nextPacket() throws IOException {
        int n = fromPhone.available();
        if (n > 0) {
            byte[] buffer = new byte[n];
            n = fromPhone.read(buffer);
            received.write(buffer, 0, n);
        }
        byte[] bytes = received.toByteArray();
        for (int start = 0; start + 7 <= bytes.length; start++) {
            if ((bytes[start] & 0xFF) != 0xFF || (bytes[start + 1] & 0xFF) != 0xFF || (bytes[start + 2] & 0xFF) != 0xFD)
                continue;
            int total = ((bytes[start + 5] & 0xFF) | (bytes[start + 6] & 0xFF) << 8) + 7;
            if (bytes.length - start < total)
                return null;
            byte[] packet = Arrays.copyOfRange(bytes, start, start + total);
            received.reset();
            received.write(bytes, start + total, bytes.length - start - total);
            int crc = (packet[total - 2] & 0xFF) | (packet[total - 1] & 0xFF) << 8;
            if (crc != crc(packet, total - 2))
                return null;
            if ((packet[4] & 0xFF) == OWN_ID && (packet[7] & 0xFF) == WRITE) {
                int address = (packet[8] & 0xFF) | (packet[9] & 0xFF) << 8;
                ownTable.put(address, packet[10] & 0xFF);
            }
            return packet;
        }
        return null;
    }
}
