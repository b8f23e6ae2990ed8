/*
 * Drives the packet path end to end: a controller at the far end of a simulated Bluetooth socket
 * sends packets, SmartConnection receives them, and SmartHandler passes each write or read to a
 * listener that the setup installs. The listener records writes and answers reads with a status
 * packet built from the handler's table, so a test can check both directions. awaitWrites idles
 * the main looper while it waits. The last two tests build packets and status replies directly,
 * without going through the connection.
 */
package com.prinotra.smart;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.CRC16;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.standin.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The packet layer as the runtime joins it: SmartConnection feeds SmartHandler, which hands on. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    Controller controller;
    SmartHandler handler;
    /**
     * Holds every packet passed to onWritePacket, in arrival order; JUnit makes a new instance for
     * each test, so the list starts empty each time.
     */
    final ArrayList<int[]> writes = new ArrayList<int[]>();

    @Before
    public void connect() throws Exception {
        controller = Robot.pair(true);
        assertTrue(SmartConnection.getInstance(RuntimeEnvironment.getApplication()).start(Robot.MAC));
        handler = SmartHandler.getInstance(RuntimeEnvironment.getApplication());
        handler.resetControlTable();
        handler.setOnWritePacketListener(new SmartHandler.OnPacketListener() {
            @Override
            public void onWritePacket(int[] packet) {
                writes.add(packet);
            }

            @Override
            public void onReadPacket(int[] packet) {
                // The address is two bytes, low byte first, at the start of the parameters, and
                // the length follows them; the bytes 0x84, 0x00, 0x04 give address 132 and length
                // 4.
                int address = packet[Dynamixel.PKT.PARAMETER.idx] | packet[Dynamixel.PKT.PARAMETER.idx + 1] << 8;
                handler.sendStatusPacket(address, packet[Dynamixel.PKT.PARAMETER.idx + 2], handler.getData(address), false);
            }
        });
        handler.setReady(true);
        handler.allowCommunication();
    }

    void awaitWrites(int count) throws Exception {
        // Waits at most about 3 s (300 rounds of 10 ms) and returns quietly if the count is not
        // reached, leaving the check to the caller's asserts.
        for (int i = 0; i < 300 && writes.size() < count; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aWriteReachesTheListenerAndAReadGetsItsValue() throws Exception {
        controller.write(ControlTable.CT_DISPLAY_BG, 7, 1);
        awaitWrites(1);
        int[] packet = writes.get(0);
        // Bytes 8 and 9 hold the address, low byte first, and byte 10 holds the first data byte,
        // the same layout as the read packet in builtPacketsMatchTheProtocol.
        assertEquals(ControlTable.CT_DISPLAY_BG, packet[8] | packet[9] << 8);
        assertEquals(7, packet[10]);
        assertTrue(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnected);

        handler.setValue(ControlTable.CT_SCREEN_WIDTH, 1080);
        assertEquals(Integer.valueOf(1080), controller.read(ControlTable.CT_SCREEN_WIDTH, 2));
        handler.setValue(ControlTable.CT_DISPLAY_BG, 9);
        assertEquals(Integer.valueOf(9), controller.read(ControlTable.CT_DISPLAY_BG, 1));
    }

    @Test
    public void splitPacketsAreJoinedAndBadOnesDropped() throws Exception {
        byte[] packet = Controller.writePacket(ControlTable.CT_TTS, 3, 1);
        byte[] bad = packet.clone();
        // Flipping bits in the last byte breaks the CRC, so this copy must be dropped rather than
        // handed on.
        bad[bad.length - 1] ^= 0x55;
        controller.send(bad);
        // The good packet arrives split after 5 bytes with a 50 ms pause, so the receiver must
        // keep the partial bytes and join them to the rest.
        controller.send(Arrays.copyOfRange(packet, 0, 5));
        Thread.sleep(50);
        controller.send(Arrays.copyOfRange(packet, 5, packet.length));
        awaitWrites(1);
        // The second wait runs its full time unless another packet turns up, which shows that the
        // bad copy never gets through late.
        Thread.sleep(50);
        awaitWrites(2);
        assertEquals(1, writes.size());
        assertEquals(3, writes.get(0)[10]);
    }

    @Test
    public void packetsWaitUntilTheScreenIsReady() throws Exception {
        handler.setReady(false);
        controller.setTimeout(300);
        // While the screen is not ready, the packet goes unanswered and the read returns null
        // after 300 ms; the receive time still shows that it arrived.
        assertNull(controller.read(ControlTable.CT_DISPLAY_BG, 1));
        assertTrue(handler.getRecvPacketTime() > 0);
    }

    @Test
    public void valuesAreClampedAndStatusPacketsCarryOneTwoAndFourBytes() {
        ControlTable table = new ControlTable(RuntimeEnvironment.getApplication());
        table.setValue(ControlTable.CT_DISPLAY_FG_SIZE, 0);
        // Setting 0 gives 1, and setting -12 gives -8, so setValue clamps each value to its
        // address's range.
        assertEquals(1, table.getData(ControlTable.CT_DISPLAY_FG_SIZE).currentValue);
        table.setValue(ControlTable.CT_PLAY_AUDIO_1_PITCH, -12);
        assertEquals(-8, table.getData(ControlTable.CT_PLAY_AUDIO_1_PITCH).currentValue);
        table.setValue(ControlTable.CT_SCREEN_WIDTH, 0x1234);
        byte[] word = com.prinotra.smart.util.DynamixelSmart.readStatusPacket(100, ControlTable.CT_SCREEN_WIDTH, table, 2, 0);
        assertEquals(0x34, word[9] & 0xFF);
        assertEquals(0x12, word[10] & 0xFF);
        assertTrue(Dynamixel.isValidPacket(word));
        table.setValue(ControlTable.CT_TOUCH_X_1, 300);
        table.setValue(ControlTable.CT_TOUCH_Y_1, 500);
        byte[] dword = com.prinotra.smart.util.DynamixelSmart.readStatusPacket(100, ControlTable.CT_TOUCH_X_1, table, 4, 0);
        // A 4-byte read at the first touch X covers X and then Y: 300 is 0x012C, giving 44 and 1,
        // and 500 is 0x01F4, giving 0xF4 and 1.
        assertArrayEquals(new byte[]{(byte) 44, 1, (byte) 0xF4, 1}, Arrays.copyOfRange(dword, 9, 13));
        assertTrue(Dynamixel.isValidPacket(dword));

        // Addresses with no entry read as 0, and the bytes after them still come from the table.
        table.setValue(ControlTable.CT_DISPLAY_FG_ITEM, 4);
        table.setValue(ControlTable.CT_DISPLAY_FG_SIZE, 3);
        table.setValue(ControlTable.CT_DISPLAY_FG_AUTO, 2);
        byte[] gap = com.prinotra.smart.util.DynamixelSmart.readStatusPacket(100, ControlTable.CT_DISPLAY_FG_SIZE, table, 4, 0);
        assertArrayEquals(new byte[]{3, 0, 0, 2}, Arrays.copyOfRange(gap, 9, 13));
        byte[] gaps = com.prinotra.smart.util.DynamixelSmart.readStatusPacket(100, ControlTable.CT_DISPLAY_FG_ITEM, table, 8, 0);
        assertArrayEquals(new byte[]{4, 0, 3, 0, 0, 2, 0, 0}, Arrays.copyOfRange(gaps, 9, 17));
        byte[] none = com.prinotra.smart.util.DynamixelSmart.readStatusPacket(100, ControlTable.CT_DISPLAY_FG_AUTO - 1, table, 2, 0);
        assertArrayEquals(new byte[]{0, 2}, Arrays.copyOfRange(none, 9, 11));
        assertTrue(Dynamixel.isValidPacket(none));
    }

    @Test
    public void builtPacketsMatchTheProtocol() {
        // The protocol's own example: a read of 4 bytes at 132 from ID 1.
        byte[] read = Dynamixel.readPacket(1, 132, 4);
        assertEquals("FF FF FD 00 01 07 00 02 84 00 04 00 1D 15", Dynamixel.packetToString(read));
        // The CRC over every byte but the last two is 0x151D, and the packet carries it low byte
        // first as 1D 15; the length field 07 00 counts the 7 bytes after it.
        assertEquals(0x151D, CRC16.update_crc((short) 0, read, read.length - 2));
        assertEquals("FF FF FD 00 01 09 00 03 74 00 00 02", Dynamixel.packetToString(Arrays.copyOf(Dynamixel.writeDWordPacket(1, 116, 512), 12)));
        assertEquals(0xFFFE, Dynamixel.makeWord((byte) 0xFE, (byte) 0xFF));
    }
}
