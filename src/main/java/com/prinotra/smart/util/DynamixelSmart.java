/*
 * Builds a status packet that answers a read of length bytes at address for device id, with the
 * data taken from ctrl_table. The header, id, instruction and error byte are written first. One
 * branch per length (2, 4 or 8, with any other length treated as one byte) then fills in the data
 * and the LENGTH field. A CRC-16 over everything before it closes the packet. Whether neighbouring
 * control table entries exist decides whether an entry is sent as one byte or split into two.
 */
package com.prinotra.smart.util;

import com.prinotra.sdk.connection.CRC16;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.Dynamixel.PKT;
import com.prinotra.smart.db.ControlTable;

public class DynamixelSmart {

	/**
	 * The array holds 11 framing bytes plus length data bytes, but for lengths other than 2, 4 or
	 * 8 only one data byte is filled in.
	 */
	public static byte[] readStatusPacket(int id, int address, ControlTable ctrl_table, int length, int error) {

		byte[] packet = new byte[length + 11];

		int index = 0;
		int total_packet_length = 0;
		int total_length = 0;

		packet[PKT.HEADER0.idx] = (byte) 0xFF;
		packet[PKT.HEADER1.idx] = (byte) 0xFF;
		packet[PKT.HEADER2.idx] = (byte) 0xFD;
		// For a non-negative address this falls in 1 to 0xFC; for example, address 0x100 gives 256
		// % 252 + 1 = 5.
		packet[PKT.RESERVED.idx] = (byte) ((address % 0xFC) + 1);
		packet[PKT.ID.idx] = (byte) id;
		// LENGTH counts the instruction, the error byte, the data and the two CRC bytes, so one
		// data byte gives 5. The branches below raise it to 6, 8 or 12.
		packet[PKT.LENGTH_L.idx] = (byte) 5;
		packet[PKT.LENGTH_H.idx] = (byte) 0;
		packet[PKT.INSTRUCTION.idx] = (byte) Dynamixel.INST_STATUS;
		packet[PKT.PARAMETER.idx] = (byte) error;

		if (length == 2) {
			packet[PKT.LENGTH_L.idx] = (byte) 6;
			// When address + 1 has an entry, or address has none, each address supplies a byte (0
			// for one with no entry). Otherwise the entry at address is split into its low and
			// high bytes.
			if ((ctrl_table.getData(address) == null) || ctrl_table.getData(address + 1) != null) {
				packet[PKT.PARAMETER.idx + 1] = (byte) ((ctrl_table.getData(address) != null) ? ctrl_table.getData(address).currentValue : 0);
				packet[PKT.PARAMETER.idx + 2] = (byte) ((ctrl_table.getData(address + 1) != null) ? ctrl_table.getData(address + 1).currentValue : 0);
			} else {
				packet[PKT.PARAMETER.idx + 1] = Dynamixel.getLowByte(ctrl_table.getData(address).currentValue);
				packet[PKT.PARAMETER.idx + 2] = Dynamixel.getHighByte(ctrl_table.getData(address).currentValue);
			}
			// index is the offset from PARAMETER of the first CRC byte, which is the error byte
			// plus the data bytes, here 1 + 2 = 3.
			index = 3;
		} else if (length == 4) {
			packet[PKT.LENGTH_L.idx] = (byte) 8;
			// When entries exist at both address and address+2, each is taken as a two-byte value
			// and written low byte first.
			if ((ctrl_table.getData(address) != null) && ctrl_table.getData(address + 2) != null) {
				packet[PKT.PARAMETER.idx + 1] = Dynamixel.getLowByte(ctrl_table.getData(address).currentValue);
				packet[PKT.PARAMETER.idx + 2] = Dynamixel.getHighByte(ctrl_table.getData(address).currentValue);
				packet[PKT.PARAMETER.idx + 3] = Dynamixel.getLowByte(ctrl_table.getData(address + 2).currentValue);
				packet[PKT.PARAMETER.idx + 4] = Dynamixel.getHighByte(ctrl_table.getData(address + 2).currentValue);
			} else {
				// Each of four consecutive addresses supplies one byte, or 0 where it has no
				// entry. The post-increment moves address on, while getData(address - 1) reads the
				// entry that was just tested.
				packet[PKT.PARAMETER.idx + 1] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 2] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 3] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 4] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
			}
			index = 5;
		} else if (length == 8) {
			packet[PKT.LENGTH_L.idx] = (byte) 12;
			// The same rule applies for eight bytes, but all four entries at address, +2, +4 and
			// +6 must exist for the two-byte split.
			if ((ctrl_table.getData(address) != null) && ctrl_table.getData(address + 2) != null && ctrl_table.getData(address + 4) != null && ctrl_table.getData(address + 6) != null) {
				packet[PKT.PARAMETER.idx + 1] = Dynamixel.getLowByte(ctrl_table.getData(address).currentValue);
				packet[PKT.PARAMETER.idx + 2] = Dynamixel.getHighByte(ctrl_table.getData(address).currentValue);
				packet[PKT.PARAMETER.idx + 3] = Dynamixel.getLowByte(ctrl_table.getData(address + 2).currentValue);
				packet[PKT.PARAMETER.idx + 4] = Dynamixel.getHighByte(ctrl_table.getData(address + 2).currentValue);
				packet[PKT.PARAMETER.idx + 5] = Dynamixel.getLowByte(ctrl_table.getData(address + 4).currentValue);
				packet[PKT.PARAMETER.idx + 6] = Dynamixel.getHighByte(ctrl_table.getData(address + 4).currentValue);
				packet[PKT.PARAMETER.idx + 7] = Dynamixel.getLowByte(ctrl_table.getData(address + 6).currentValue);
				packet[PKT.PARAMETER.idx + 8] = Dynamixel.getHighByte(ctrl_table.getData(address + 6).currentValue);

			} else {
				packet[PKT.PARAMETER.idx + 1] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 2] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 3] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 4] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 5] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 6] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 7] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
				packet[PKT.PARAMETER.idx + 8] = (byte) ((ctrl_table.getData(address++) != null) ? ctrl_table.getData(address - 1).currentValue : 0);
			}
			index = 9;
		} else {
			// The single data byte comes from address, or is 0 when address has no entry.
			packet[PKT.PARAMETER.idx + 1] = (byte) ((ctrl_table.getData(address) != null) ? ctrl_table.getData(address).currentValue : 0);
			index = 2;
		}

		// Adding LENGTH to LENGTH_H's position plus one gives the full packet size, so
		// total_length covers every byte before the two CRC bytes.
		total_packet_length = (Dynamixel.makeWord(packet[PKT.LENGTH_L.idx], packet[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1);
		total_length = total_packet_length - 2;
		// The CRC is seeded with 0 and runs from the start of the array, so the header bytes are
		// included.
		int crc = CRC16.update_crc((short) 0, packet, total_length);
		// The CRC is written low byte first, right after the last data byte; for length 2 that is
		// PARAMETER+3 and PARAMETER+4.
		packet[PKT.PARAMETER.idx + index] = Dynamixel.getLowByte(crc);
		packet[PKT.PARAMETER.idx + index + 1] = Dynamixel.getHighByte(crc);

		return packet;
	}
}
