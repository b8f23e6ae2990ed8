// Stand-in for the robot's controller, a device this machine lacks. It sits on the other end of
// the Bluetooth serial socket and speaks Dynamixel protocol 2.0 with the phone (ID 100): it sends
// write and read instructions and checks the phone's status packets. Served, it also answers as
// the controller (200), its boot loader and the camera board (201). Packets are composed and
// checked here, not with the app's classes.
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
    private int timeoutMillis = 3000;
    /** The control tables of the controller (200) and the camera board (201) as the phone reads them. */
    private final Map<Integer, byte[]> registers = new HashMap<Integer, byte[]>();
    private volatile byte[] offsetImage;
    private volatile int model = 0x0172;
    private volatile boolean loadAnswered = true;
    static final int IMAGE_SIZE = 0x200;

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

    /** Waits for the next valid packet from id. */
    private byte[] awaitPacket(int id) throws IOException {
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

    /** The next whole packet with a good CRC, or null. */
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
            return packet;
        }
        return null;
    }

    /** Sets bytes of the control table of id (200 or 201), from address on. */
    public void setRegisters(int id, int address, byte... values) {
        synchronized (registers) {
            if (!registers.containsKey(id))
                registers.put(id, new byte[1024]);
            System.arraycopy(values, 0, registers.get(id), address, values.length);
        }
    }

    public byte[] getRegisters(int id, int address, int length) {
        synchronized (registers) {
            if (!registers.containsKey(id))
                registers.put(id, new byte[1024]);
            return Arrays.copyOfRange(registers.get(id), address, address + length);
        }
    }

    /** The model number a PING is answered with (0x0172 unless set). */
    public void setModel(int model) {
        this.model = model;
    }

    /** With false, the boot loader leaves the load command ("ld ...") unanswered. */
    public void setLoadAnswered(boolean answered) {
        loadAnswered = answered;
    }

    /** The 512-byte offset image the boot loader received with a good checksum, or null. */
    public byte[] getOffsetImage() {
        return offsetImage;
    }

    /**
     * Answers the phone on its own thread, as the devices do while a screen of the phone waits on
     * the link: instruction packets to 200 and 201 (PING with the model number, READ and WRITE of
     * their tables), and the boot loader's text exchange ("ld ..." answers "Ready", then the
     * offset image and its checksum byte are taken and answered "Success").
     */
    public void serve() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                ByteArrayOutputStream image = null;
                try {
                    while (true) {
                        int b = fromPhone.read();
                        if (b < 0)
                            return;
                        if (image != null) {
                            image.write(b);
                            if (image.size() == IMAGE_SIZE + 1) {
                                byte[] bytes = image.toByteArray();
                                long sum = 0;
                                for (int i = 0; i < IMAGE_SIZE; i++)
                                    sum += bytes[i];
                                boolean good = (byte) sum == bytes[IMAGE_SIZE];
                                if (good)
                                    offsetImage = Arrays.copyOf(bytes, IMAGE_SIZE);
                                send((good ? "Success\r\n" : "Fail\r\n").getBytes());
                                image = null;
                            }
                            continue;
                        }
                        text.write(b);
                        byte[] got = text.toByteArray();
                        if ((got[0] & 0xFF) == 0xFF) {
                            if (got.length >= 7 && got.length == ((got[5] & 0xFF) | (got[6] & 0xFF) << 8) + 7) {
                                answer(got);
                                text.reset();
                            }
                        } else if (b == '\r' || new String(got).equals("vE")) {
                            String line = new String(got).trim();
                            text.reset();
                            if (line.startsWith("ld ") && loadAnswered) {
                                send("Ready\r\n".getBytes());
                                image = new ByteArrayOutputStream();
                            } else if (line.equals("vE") || line.equals("Download")) {
                                send((line + "\r\n").getBytes());
                            }
                        }
                    }
                } catch (IOException e) {
                    // The phone closed the link.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(byte[] packet) throws IOException {
        int crc = (packet[packet.length - 2] & 0xFF) | (packet[packet.length - 1] & 0xFF) << 8;
        int id = packet[4] & 0xFF;
        if (crc != crc(packet, packet.length - 2) || (id != OWN_ID && id != OWN_ID + 1))
            return;
        int instruction = packet[7] & 0xFF;
        int address = (packet[8] & 0xFF) | (packet[9] & 0xFF) << 8;
        if (instruction == 0x01) {
            send(packet(id, STATUS, (byte) 0, (byte) model, (byte) (model >> 8), (byte) 1));
        } else if (instruction == READ) {
            int length = (packet[10] & 0xFF) | (packet[11] & 0xFF) << 8;
            byte[] params = new byte[length + 1];
            System.arraycopy(getRegisters(id, address, length), 0, params, 1, length);
            send(packet(id, STATUS, params));
        } else if (instruction == WRITE) {
            setRegisters(id, address, Arrays.copyOfRange(packet, 10, packet.length - 2));
            send(packet(id, STATUS, (byte) 0));
        }
    }
}
