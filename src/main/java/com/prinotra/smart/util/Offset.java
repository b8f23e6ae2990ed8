/*
 * Builds a fixed 512-byte offset stream and converts between int and BitSet. makeOffsetStream
 * writes a name, header fields and a 0x55 table. It then fills three 64-byte per-joint blocks
 * starting at 0x40, and last puts a checksum over the whole buffer at byte 31.
 */
package com.prinotra.smart.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.BitSet;

public class Offset
{
	static final int MAX_JOINT_NUM = 26;
	
	/**
	 * arr needs at least MAX_JOINT_NUM entries, and only the low 16 bits of each are kept. Bytes
	 * 0x100 to 511 stay zero.
	 */
	public static byte[] makeOffsetStream(int[] arr) throws UnsupportedEncodingException {
		byte[] offsetStream = new byte[512];
		
		
		
		for (int i = 0; i < offsetStream.length; i++) {
			offsetStream[i] = 0x00;
		}
		
		String name = "Offset";
		name = URLDecoder.decode(name, "UTF-8");
		byte[] nameByteArr = name.getBytes();
		
		//make Offset name
		for (int i = 0; i < 14; i++) {
			if(i == nameByteArr.length)
				break;
			offsetStream[i] = nameByteArr[i];
		}
		//make Offset modelNum
		offsetStream[0+15] = 1; // main 
		offsetStream[0+16] = 10;// sub
		// offsetType 1byte (offset type)
		offsetStream[0+20] = 2;
		//data address
		offsetStream[0+22] = 0x20;
		//data size
		offsetStream[0+24] = 32;  // 32 byte 
		offsetStream[0+25] = 0;
		offsetStream[0+26] = 0;
		
		//make Table
		//0x55 / 2byte ...  32 byte(32,33,34...63 etc)
		for (int i = 0; i < MAX_JOINT_NUM; i++) {
			offsetStream[i+32] = (byte)0x55;
		}
		offsetStream[63] = (byte)0x55;
		
		// make 3 * Curr / Home / Offset
		for (int i = 0; i < 3; i++) {
			if(i == 2) //for offset value
			{
				for (int j = 0; j < MAX_JOINT_NUM; j++) {
					int value = arr[j];
					// Here i is 2, so the offset block starts at 0xC0, and joint 3 goes to 0xC6
					// and 0xC7.
					int block = i * (0x40);
					offsetStream[block + 0x40 +(j*2) ] = (byte)(value & 0xff);
					offsetStream[block + 0x40 +(j*2) +1] = (byte)((value & 0xff00) >> 8);
				}
			}
			else //for Curr / Home
			{
				int modeNum = 2;
				for (int j = 0; j < MAX_JOINT_NUM; j++) {
					int block = i * (0x40);
					
					offsetStream[block + 0x40 +(j*2) ] = 0;
					offsetStream[block + 0x40 +(j*2) +1] = (byte)modeNum; // mode number
					
					
				}
			}
			
			//crc
			offsetStream[0x40 +(i*0x40) + 62 ] = 0x00;
			offsetStream[0x40 +(i*0x40) + 63] = 0x00;
			
		}
		
		//CheckSUM
		int sum = 0x00;
		// Bytes are signed, so values from 0x80 up add negatively; byte 31 is still 0 during the
		// sum.
		for (int i = 0; i < offsetStream.length; i++) {
			sum =  sum+offsetStream[i];
		}
		
		offsetStream[32-1] = (byte) (0xff-sum);
		
		
		return offsetStream;
	}
	
	public static BitSet convert(int value) {
		
		BitSet bits = new BitSet();
		
		int index = 0;
		
		// The unsigned shift lets negative values finish after 32 steps; for example, 6 sets bits
		// 1 and 2.
		while(value != 0){
			
			if(value%2 != 0){
				
				bits.set(index);
				
			}
			
			index++;
			
			value = value >>> 1;
			
		}
		
		return bits;
		
	}
	
	public static int convert(BitSet bits) {
		
		int value = 0;
		
		for(int i=0; i<bits.length(); i++){
			
			// Bit 31 makes the result negative, and a bit at 32 or above wraps to a lower bit
			// because Java masks the shift count.
			value += bits.get(i)? (1<<i) : 0;
			
		}
		
		return value;
		
	}
}
