package com.prinotra.sdk.connection;

/**
 * CRC-16 of Dynamixel protocol 2.0 (polynomial 0x8005, no reflection), over the packet from the
 * first header byte up to, not including, the two CRC bytes.
 */
public class CRC16 {

	public static int update_crc(short crc_accum, byte[] data_blk_ptr, int data_blk_size) {
		int crc = crc_accum & 0xFFFF;
		for (int j = 0; j < data_blk_size; j++) {
			crc ^= (data_blk_ptr[j] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) : (crc << 1);
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
