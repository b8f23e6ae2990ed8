/*
 * Produces a byte copy of the fixed template DUMMY_BYTES with a channel byte and two pitch bytes
 * set for each request. The pitch is counted in twelve steps per octave, the same count as the
 * entries of PITCHES and PITCHES_DES. The returned array is newly allocated on each call, so later
 * calls do not change bytes already handed out.
 */
package com.prinotra.smart.util;

import java.io.IOException;

public class MidiMaker {
    public static final int OCTAVE_COUNT = 10;
    public static final String[] PITCHES = {"c", "c#", "d", "d#", "e", "f", "f#", "g", "g#", "a", "a#", "b"};
    public static final String[] PITCHES_DES = {"c\t(do)", "c#\t(do#)", "d\t(re)", "d#\t(re#)", "e\t(mi)", "f\t(pa)", "f#\t(pa#)", "g\t(sol)", "g#\t(sol#)", "a\t(ra)", "a#\t(ra#)", "b\t(si)"};

    /**
     * Entries are ints, so values above 0x7F turn into negative bytes only when copied out. Values
     * that do not fit in a byte keep only their low 8 bits.
     */
    public final static  int[] DUMMY_BYTES = {
            0x4d,
            0x54,
            0x68,
            0x64,
            0x00,
            0x00,
            0x00,
            0x06,
            0x00,
            0x01,
            0x00,
            0x02,
            0x00,
            0xc0,
            //mtrk
            0x4d,
            0x54,
            0x72,
            0x6b,
            0x00,
            0x00,
            0x00,
            0x0e,
            0x00,
            0xff,
            0x03,
            0x02,
            0x61,
            0x31,
            0x00,
            0xff,
            0x01,
            0x00,
            0x00,
            0xff,
            0x2f,
            0x00,
            //mtrk
            0x4d,
            0x54,
            0x72,
            0x6b,
            0x00,
            0x00,
            0x00,
            0x22,
            0x00,
            0xff,
            0x21,
            0x01,
            0x00,
            0x00,
            0xff,
            0x03,
            0x02,
            0x61,
            0x31,
            0x00,
            0xc4,  //channel setting
            0x00,
            0x00,
            0xb4,  //volum, control change
            0x07,
            0x7f,
            0x00,
            0xb4,  //panning, control change
            0x0a,
            0x40,
            0x00,
            0x94, // stat,key ontrol
            0x39, //pitch
            0x7f, // velocity
            0x5e, // duration value
            // stat,key ontrol
            0x94,
            0x39,
            0x00,
            0x00,
            0xff,
            0x2f,
            0x00
    };


    public static byte[] createMidiByte(int channel, int octave,  int note) throws IOException {
        // Every call rewrites the shared template DUMMY_BYTES, and the result carries the values of
        // the latest call.
        byte[] midiBytes = new byte[DUMMY_BYTES.length];

        // An octave contributes 12 pitch steps, so octave 4 starts at 48.
        int index = PITCHES.length * octave;
        // channel is taken as 1-based, so channel 5 stores 4.
        DUMMY_BYTES[57] = channel - 1; // when open control change channel

        // note is 1-based, so octave 4 with note 10 gives 48 + 9 = 57.
        index += note - 1;

        // Both template positions, 68 and 72, receive the same pitch value.
        DUMMY_BYTES[72] = DUMMY_BYTES[68] = index;
        for (int i = 0; i < DUMMY_BYTES.length; i++) {
            midiBytes[i] = (byte) DUMMY_BYTES[i];
        }
        return midiBytes;
    }
}
