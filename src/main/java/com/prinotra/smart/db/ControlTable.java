/*
 * Keeps a table of integer entries keyed by numeric address, each with a description, an access
 * tag, a default, a current value, inclusive bounds and a length. The constructor creates the map
 * and fills it once through init, after which getData looks entries up, setValue stores a clamped
 * value and resetValue restores the default. Callers share state through the Data objects held in
 * the map, since getData hands back the stored object itself. A nested enum pairs small color
 * indices with int color values and resolves an index by scanning its constants.
 */
package com.prinotra.smart.db;

import android.content.Context;

import java.util.HashMap;

/**
 * Each instance builds its own map, so two tables never share entries; every address registered
 * below exists from construction on, and no method removes one.
 */
public class ControlTable {
    /**
     * Not final, so any code can change this shared static at run time; the area entries below cap
     * at 25, the square of this default.
     */
    public static int GRID_SIZE = 5;

    public static final int MAX_SYSTEM_NUMBER = 255;   // 0 ~ MAX_SYSTEM_NUMBER
    /**
     * Besides its use as a bound, this also limits the user-data loop in init, which runs i from 0
     * while i is below this value.
     */
    public static final int MAX_CUSTOM_NUMBER = 199;   // 0 ~ MAX_CUSTOM_NUMBER

    public static final int DEVICE_ID = 100;

    /**
     * These constants are the map keys; the number, not the declaration order, identifies an
     * entry, so a new constant must not repeat an existing value or init's later put replaces the
     * earlier entry.
     */
    public static final int CT_DEBUG = 10000;
    public static final int CT_DEBUG_EXP_1 = 10001;
    public static final int CT_DEBUG_EXP_2 = 10002;
    public static final int CT_DEBUG_EXP_3 = 10003;

    public static final int CT_PHONE_ORIENTATION = 10010;
    public static final int CT_CAMERA_DIRECTION = 10020;
    public static final int CT_CAMERA_ZOOM = 10030;
    public static final int CT_CAMERA_FUNCTION = 10040;
    public static final int CT_SET_DETECT_COLOR = 10050;
    public static final int CT_CAMERA_RECORD = 10060;
    public static final int CT_CAMERA_CAPTURE = 10070;
    public static final int CT_FACE_DETECT_AREA = 10080;
    public static final int CT_DETECTED_COLOR = 10090;
    public static final int CT_MOVEMENT_DETECT_AREA = 10100;
    public static final int CT_LINE_DETECT_AREA = 10110;
    public static final int CT_OBJECT_CLASSIFY_ID = 10120;

    public static final int CT_DISPLAY_BG = 10130;

    /**
     * Foreground items use base+0 to +2 plus +5; the shape, text and number groups below repeat
     * the ITEM, AREA, SIZE and COLOR layout at base+0 to +3.
     */
    public static final int CT_DISPLAY_FG_ITEM = 10140;
    public static final int CT_DISPLAY_FG_AREA = 10141;
    public static final int CT_DISPLAY_FG_SIZE = 10142;
    public static final int CT_DISPLAY_FG_AUTO = 10145;

    public static final int CT_DISPLAY_SHAPE_ITEM = 10150;
    public static final int CT_DISPLAY_SHAPE_AREA = 10151;
    public static final int CT_DISPLAY_SHAPE_SIZE = 10152;
    public static final int CT_DISPLAY_SHAPE_COLOR = 10153;

    public static final int CT_DISPLAY_TEXT_ITEM = 10160;
    public static final int CT_DISPLAY_TEXT_AREA = 10161;
    public static final int CT_DISPLAY_TEXT_SIZE = 10162;
    public static final int CT_DISPLAY_TEXT_COLOR = 10163;

    public static final int CT_DISPLAY_NUMBER_ITEM = 10170;
    public static final int CT_DISPLAY_NUMBER_AREA = 10171;
    public static final int CT_DISPLAY_NUMBER_SIZE = 10172;
    public static final int CT_DISPLAY_NUMBER_COLOR = 10173;

    public static final int CT_TTS = 10180;
    public static final int CT_MUSICAL_INSTRUMENT_SCALE = 10190;
    /**
     * Declared after OCTAVE although its address, 10192, is one above OCTAVE's 10191.
     */
    public static final int CT_MUSICAL_INSTRUMENT_ITEM = 10192;
    public static final int CT_MUSICAL_INSTRUMENT_OCTAVE = 10191;

    public static final int CT_PLAY_AUDIO_1 = 10200;
    /**
     * Second audio slot sits at 10380, far from the first at 10200; the video pause entry likewise
     * sits at 10410 rather than next to 10210.
     */
    public static final int CT_PLAY_AUDIO_2 = 10380;
    public static final int CT_PLAY_VIDEO = 10210;
    public static final int CT_PLAY_VIDEO_PAUSE = 10410;

    public static final int CT_VOICE_INPUT = 10220;
    public static final int CT_VOICE_INPUT_RESULT = 10230;

    public static final int CT_VOLUME = 10240;

    public static final int CT_SENSOR_SHAKE = 10250;
    public static final int CT_SENSOR_SLOPE_L = 10260;
    public static final int CT_SENSOR_SLOPE_R = 10261;
    public static final int CT_SENSOR_SLOPE_U = 10262;
    public static final int CT_SENSOR_SLOPE_D = 10263;
    public static final int CT_SENSOR_LIGHT = 10270;
    public static final int CT_SENSOR_MAGNETIC_FIELD = 10280;
    public static final int CT_SENSOR_ORIENTATION = 10290;
    public static final int CT_SENSOR_DECIBEL = 10300;

    public static final int CT_TOUCH_AREA_1 = 10310;
    public static final int CT_TOUCH_AREA_2 = 10400;

    public static final int CT_SMS_NUMBER = 10320;
    public static final int CT_SMS_CONTEXT = 10321;
    public static final int CT_STATUSBAR_CONTEXT = 10330;

    public static final int CT_TIMER = 10340;
    public static final int CT_VIBRATION = 10350;
    public static final int CT_FLASH = 10360;

    public static final int CT_RUN_APP = 10370;
    public static final int CT_CURRENT_TIME = 10390;

    public static final int CT_SEND_GMAIL = 10420;
    public static final int CT_PRINT = 10430;
    public static final int CT_PRINT_EXP_1 = 10431;
    public static final int CT_PRINT_EXP_2 = 10432;
    public static final int CT_PRINT_EXP_3 = 10433;
    public static final int CT_PRINTLN = 10440;
    public static final int CT_PRINTLN_EXP_1 = 10441;
    public static final int CT_PRINTLN_EXP_2 = 10442;
    public static final int CT_PRINTLN_EXP_3 = 10443;
    public static final int CT_GESTURE = 10450;

    /**
     * Height is two above width, as are the touch coordinates and display positions below; all of
     * these are registered with length 2.
     */
    public static final int CT_SCREEN_WIDTH = 10460;
    public static final int CT_SCREEN_HEIGHT = 10462;

    public static final int CT_TOUCH_X_1 = 10470;
    public static final int CT_TOUCH_Y_1 = 10472;
    public static final int CT_TOUCH_X_2 = 10474;
    public static final int CT_TOUCH_Y_2 = 10476;

    public static final int CT_DISPLAY_POSITION_X = 10480;
    public static final int CT_DISPLAY_POSITION_Y = 10482;

    /**
     * Pitch and speed entries are the only ones with a negative range, from -8 to 8 around a
     * default of 0.
     */
    public static final int CT_PLAY_AUDIO_1_PITCH = 10600;
    public static final int CT_PLAY_AUDIO_1_SPEED = 10601;
    public static final int CT_PLAY_AUDIO_2_PITCH = 10610;
    public static final int CT_PLAY_AUDIO_2_SPEED = 10611;


    public static final int CT_RPI_CAMERA = 10700;

    /**
     * Grouped with the face constants by name, but its address, 10590, lies below the audio pitch
     * group.
     */
    public static final int CT_FACE_EYES_DISTANCE = 10590;
    public static final int CT_FACE_DETECT_DIRECTION = 10800;
    public static final int CT_FACE_DETECT_LEFT_EYE_OPEN = 10801;
    public static final int CT_FACE_DETECT_RIGHT_EYE_OPEN = 10802;
    public static final int CT_FACE_DETECT_SMILE = 10803;

    /**
     * Only a base; the registered keys are this value plus 0 through 198.
     */
    public static final int CT_USER_DATA = 20001;

    public static final int CT_HEART_BEAT = 60000;

    Context context;
    /**
     * Keyed by the same int stored in each entry's address field, as init always passes the
     * constant twice.
     */
    HashMap<Integer, Data> mMap;

    /**
     * init must run after the map is created, because every put in it writes into mMap.
     */
    public ControlTable(Context c) {
        context = c;

        mMap = new HashMap<Integer, Data>();

        init();
    }

    /**
     * Returns the stored object itself, so a change to its currentValue through the result skips
     * the clamping in setValue; returns null for an unregistered address such as 20200.
     */
    public Data getData(int address) {
        return mMap.get(address);
    }

    /**
     * Clamps into the entry's inclusive range: for CT_PHONE_ORIENTATION (0 to 2) a value of 7
     * stores 2 and -3 stores 0, and for a pitch entry -12 stores -8. The access tag is not
     * consulted, so entries tagged "R" are written the same way.
     */
    public void setValue(int address, int value) {

        // An address with no entry is ignored without error, so a mistyped address leaves the
        // table unchanged.
        if (mMap.get(address) == null) {
            return;
        }

        // Comparisons are strict, so a value equal to min or max is stored unchanged through the
        // last branch.
        if (value < mMap.get(address).min) {
            mMap.get(address).currentValue = mMap.get(address).min;
        } else if (value > mMap.get(address).max) {
            mMap.get(address).currentValue = mMap.get(address).max;
        } else {
            mMap.get(address).currentValue = value;
        }
    }

    /**
     * Restores the default, which need not be the minimum: CT_DISPLAY_SHAPE_SIZE ranges 0 to 255
     * but resets to 50.
     */
    public void resetValue(int address) {

        if (mMap.get(address) == null) {
            return;
        }

        mMap.get(address).currentValue = mMap.get(address).defaultValue;
    }

    /**
     * Arguments to each Data are address, description, access tag, default, min, max and length,
     * in that order; changing a range here changes what setValue accepts for that address.
     */
    private void init() {

        mMap.put(CT_DEBUG, new Data(CT_DEBUG, "CT_DEBUG", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_DEBUG_EXP_1, new Data(CT_DEBUG_EXP_1, "CT_DEBUG_EXP_1", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_DEBUG_EXP_2, new Data(CT_DEBUG_EXP_2, "CT_DEBUG_EXP_2", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_DEBUG_EXP_3, new Data(CT_DEBUG_EXP_3, "CT_DEBUG_EXP_3", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_PHONE_ORIENTATION, new Data(CT_PHONE_ORIENTATION, "CT_PHONE_ORIENTATION", TYPE_RW, 0, 0, 2, 1));
        mMap.put(CT_CAMERA_DIRECTION, new Data(CT_CAMERA_DIRECTION, "CT_CAMERA_DIRECTION", TYPE_RW, 0, 0, 2, 1));
        mMap.put(CT_CAMERA_ZOOM, new Data(CT_CAMERA_ZOOM, "CT_CAMERA_ZOOM", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_CAMERA_FUNCTION, new Data(CT_CAMERA_FUNCTION, "CT_CAMERA_FUNCTION", TYPE_RW, 0, 0, 5, 1));
        mMap.put(CT_SET_DETECT_COLOR, new Data(CT_SET_DETECT_COLOR, "CT_SET_DETECT_COLOR", TYPE_RW, 0, 0, 5, 1));
        mMap.put(CT_CAMERA_RECORD, new Data(CT_CAMERA_RECORD, "CT_CAMERA_RECORD", TYPE_RW, 0, 0, 1, 1));
        mMap.put(CT_CAMERA_CAPTURE, new Data(CT_CAMERA_CAPTURE, "CT_CAMERA_CAPTURE", TYPE_RW, 0, 0, 1, 1));
        // Area entries share the range 0 to 25, matching the 25 areas implied by GRID_SIZE's
        // default.
        mMap.put(CT_FACE_DETECT_AREA, new Data(CT_FACE_DETECT_AREA, "CT_FACE_DETECT_AREA", TYPE_R, 0, 0, 25, 1));
        // Entries whose max exceeds 255 use length 2 and all others use length 1; 65535 is the
        // largest unsigned value of two bytes and 255 of one.
        mMap.put(CT_FACE_EYES_DISTANCE, new Data(CT_FACE_EYES_DISTANCE, "CT_FACE_EYES_DISTANCE", TYPE_R, 0, 0, 65535, 2));

        mMap.put(CT_DETECTED_COLOR, new Data(CT_DETECTED_COLOR, "CT_DETECTED_COLOR", TYPE_R, 0, 0, 5, 1));
        mMap.put(CT_MOVEMENT_DETECT_AREA, new Data(CT_MOVEMENT_DETECT_AREA, "CT_MOVEMENT_DETECT_AREA", TYPE_R, 0, 0, 25, 1));
        mMap.put(CT_LINE_DETECT_AREA, new Data(CT_LINE_DETECT_AREA, "CT_LINE_DETECT_AREA", TYPE_R, 0, 0, 25, 1));
        // Max 1000 needs more than one byte, so this entry takes length 2 even though it is far
        // below 65535.
        mMap.put(CT_OBJECT_CLASSIFY_ID, new Data(CT_OBJECT_CLASSIFY_ID, "CT_OBJECT_CLASSIFY_ID", TYPE_R, 0, 0, 1000, 2));

        mMap.put(CT_DISPLAY_BG, new Data(CT_DISPLAY_BG, "CT_DISPLAY_BG", TYPE_RW, 0, 0, 200, 1));

        mMap.put(CT_DISPLAY_FG_ITEM, new Data(CT_DISPLAY_FG_ITEM, "CT_DISPLAY_FG_ITEM", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_DISPLAY_FG_AREA, new Data(CT_DISPLAY_FG_AREA, "CT_DISPLAY_FG_AREA", TYPE_RW, 0, 0, 25, 1));
        // Only entry whose minimum is above zero; setValue with 0 stores 1 and reset also gives 1.
        mMap.put(CT_DISPLAY_FG_SIZE, new Data(CT_DISPLAY_FG_SIZE, "CT_DISPLAY_FG_SIZE", TYPE_RW, 1, 1, 20, 1));
        // Its upper bound is MAX_CUSTOM_NUMBER, 199, rather than a literal.
        mMap.put(CT_DISPLAY_FG_AUTO, new Data(CT_DISPLAY_FG_AUTO, "CT_DISPLAY_FG_AUTO", TYPE_RW, 0, 0, MAX_CUSTOM_NUMBER, 1));

        mMap.put(CT_DISPLAY_SHAPE_ITEM, new Data(CT_DISPLAY_SHAPE_ITEM, "CT_DISPLAY_SHAPE_ITEM", TYPE_RW, 0, 0, 3, 1));
        mMap.put(CT_DISPLAY_SHAPE_AREA, new Data(CT_DISPLAY_SHAPE_AREA, "CT_DISPLAY_SHAPE_AREA", TYPE_RW, 0, 0, 25, 1));
        // Shape, text and number sizes all default to 50 while allowing 0 to 255.
        mMap.put(CT_DISPLAY_SHAPE_SIZE, new Data(CT_DISPLAY_SHAPE_SIZE, "CT_DISPLAY_SHAPE_SIZE", TYPE_RW, 50, 0, 255, 1));
        mMap.put(CT_DISPLAY_SHAPE_COLOR, new Data(CT_DISPLAY_SHAPE_COLOR, "CT_DISPLAY_SHAPE_COLOR", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_DISPLAY_TEXT_ITEM, new Data(CT_DISPLAY_TEXT_ITEM, "CT_DISPLAY_TEXT_ITEM", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_DISPLAY_TEXT_AREA, new Data(CT_DISPLAY_TEXT_AREA, "CT_DISPLAY_TEXT_AREA", TYPE_RW, 0, 0, 25, 1));
        mMap.put(CT_DISPLAY_TEXT_SIZE, new Data(CT_DISPLAY_TEXT_SIZE, "CT_DISPLAY_TEXT_SIZE", TYPE_RW, 50, 0, 255, 1));
        mMap.put(CT_DISPLAY_TEXT_COLOR, new Data(CT_DISPLAY_TEXT_COLOR, "CT_DISPLAY_TEXT_COLOR", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_DISPLAY_NUMBER_ITEM, new Data(CT_DISPLAY_NUMBER_ITEM, "CT_DISPLAY_NUMBER_ITEM", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_DISPLAY_NUMBER_AREA, new Data(CT_DISPLAY_NUMBER_AREA, "CT_DISPLAY_NUMBER_AREA", TYPE_RW, 0, 0, 25, 1));
        mMap.put(CT_DISPLAY_NUMBER_SIZE, new Data(CT_DISPLAY_NUMBER_SIZE, "CT_DISPLAY_NUMBER_SIZE", TYPE_RW, 50, 0, 255, 1));
        mMap.put(CT_DISPLAY_NUMBER_COLOR, new Data(CT_DISPLAY_NUMBER_COLOR, "CT_DISPLAY_NUMBER_COLOR", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_TTS, new Data(CT_TTS, "CT_TTS", TYPE_RW, 0, 0, 200, 1));
        // The description string here, CT_PLAY_INSTRUMENT_SCALE, differs from the constant name,
        // as does the octave entry below, so look entries up by address rather than by
        // description.
        mMap.put(CT_MUSICAL_INSTRUMENT_SCALE, new Data(CT_MUSICAL_INSTRUMENT_SCALE, "CT_PLAY_INSTRUMENT_SCALE", TYPE_RW, 0, 0, 12, 1));
        mMap.put(CT_MUSICAL_INSTRUMENT_ITEM, new Data(CT_MUSICAL_INSTRUMENT_ITEM, "CT_MUSICAL_INSTRUMENT_ITEM", TYPE_RW, 0, 0, 128, 1));
        mMap.put(CT_MUSICAL_INSTRUMENT_OCTAVE, new Data(CT_MUSICAL_INSTRUMENT_OCTAVE, "CT_PLAY_INSTRUMENT_OCTAVE", TYPE_RW, 0, 0, 10, 1));

        mMap.put(CT_PLAY_AUDIO_1, new Data(CT_PLAY_AUDIO_1, "CT_PLAY_AUDIO_1", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_PLAY_AUDIO_2, new Data(CT_PLAY_AUDIO_2, "CT_PLAY_AUDIO_2", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_PLAY_VIDEO, new Data(CT_PLAY_VIDEO, "CT_PLAY_VIDEO", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_PLAY_VIDEO_PAUSE, new Data(CT_PLAY_VIDEO_PAUSE, "CT_PLAY_VIDEO_PAUSE", TYPE_RW, 0, 0, 1, 1));

        mMap.put(CT_VOICE_INPUT, new Data(CT_VOICE_INPUT, "CT_VOICE_INPUT", TYPE_RW, 0, 0, 1, 1));
        mMap.put(CT_VOICE_INPUT_RESULT, new Data(CT_VOICE_INPUT_RESULT, "CT_VOICE_INPUT_RESULT", TYPE_R, 0, 0, 200, 1));

        mMap.put(CT_VOLUME, new Data(CT_VOLUME, "CT_VOLUME", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_SENSOR_SHAKE, new Data(CT_SENSOR_SHAKE, "CT_SENSOR_SHAKE", TYPE_R, 0, 0, 255, 1));
        mMap.put(CT_SENSOR_SLOPE_L, new Data(CT_SENSOR_SLOPE_L, "CT_SENSOR_SLOPE_L", TYPE_R, 0, 0, 90, 1));
        mMap.put(CT_SENSOR_SLOPE_R, new Data(CT_SENSOR_SLOPE_R, "CT_SENSOR_SLOPE_R", TYPE_R, 0, 0, 90, 1));
        mMap.put(CT_SENSOR_SLOPE_U, new Data(CT_SENSOR_SLOPE_U, "CT_SENSOR_SLOPE_U", TYPE_R, 0, 0, 90, 1));
        mMap.put(CT_SENSOR_SLOPE_D, new Data(CT_SENSOR_SLOPE_D, "CT_SENSOR_SLOPE_D", TYPE_R, 0, 0, 90, 1));
        mMap.put(CT_SENSOR_LIGHT, new Data(CT_SENSOR_LIGHT, "CT_SENSOR_LIGHT", TYPE_R, 0, 0, 65535, 2));
        mMap.put(CT_SENSOR_MAGNETIC_FIELD, new Data(CT_SENSOR_MAGNETIC_FIELD, "CT_SENSOR_MAGNETIC_FIELD", TYPE_R, 0, 0, 65535, 2));
        // Range 0 to 359 exceeds one byte, hence length 2.
        mMap.put(CT_SENSOR_ORIENTATION, new Data(CT_SENSOR_ORIENTATION, "CT_SENSOR_ORIENTATION", TYPE_R, 0, 0, 359, 2));
        mMap.put(CT_SENSOR_DECIBEL, new Data(CT_SENSOR_DECIBEL, "CT_SENSOR_DECIBEL", TYPE_R, 0, 0, 255, 1));

        mMap.put(CT_TOUCH_AREA_1, new Data(CT_TOUCH_AREA_1, "CT_TOUCH_AREA_1", TYPE_R, 0, 0, 25, 1));
        mMap.put(CT_TOUCH_AREA_2, new Data(CT_TOUCH_AREA_2, "CT_TOUCH_AREA_2", TYPE_R, 0, 0, 25, 1));

        mMap.put(CT_SMS_NUMBER, new Data(CT_SMS_NUMBER, "CT_SMS_NUMBER", TYPE_R, 0, 0, 255, 1));
        mMap.put(CT_SMS_CONTEXT, new Data(CT_SMS_CONTEXT, "CT_SMS_CONTEXT", TYPE_R, 0, 0, 255, 1));
        mMap.put(CT_STATUSBAR_CONTEXT, new Data(CT_STATUSBAR_CONTEXT, "CT_STATUSBAR_CONTEXT", TYPE_R, 0, 0, 255, 1));

        mMap.put(CT_TIMER, new Data(CT_TIMER, "CT_TIMER", TYPE_RW, 0, 0, 65535, 2));
        mMap.put(CT_VIBRATION, new Data(CT_VIBRATION, "CT_VIBRATION", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_FLASH, new Data(CT_FLASH, "CT_FLASH", TYPE_RW, 0, 0, 1, 1));

        mMap.put(CT_RUN_APP, new Data(CT_RUN_APP, "CT_RUN_APP", TYPE_RW, 0, 0, 200, 1));
        mMap.put(CT_CURRENT_TIME, new Data(CT_CURRENT_TIME, "CT_CURRENT_TIME", TYPE_R, 0, 0, 65535, 2));

        mMap.put(CT_SEND_GMAIL, new Data(CT_SEND_GMAIL, "CT_SEND_GMAIL", TYPE_RW, 0, 0, 3, 1));

        mMap.put(CT_PRINT, new Data(CT_PRINT, "CT_PRINT", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINT_EXP_1, new Data(CT_PRINT_EXP_1, "CT_PRINT_EXP_1", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINT_EXP_2, new Data(CT_PRINT_EXP_2, "CT_PRINT_EXP_2", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINT_EXP_3, new Data(CT_PRINT_EXP_3, "CT_PRINT_EXP_3", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_PRINTLN, new Data(CT_PRINTLN, "CT_PRINTLN", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINTLN_EXP_1, new Data(CT_PRINTLN_EXP_1, "CT_PRINTLN_EXP_1", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINTLN_EXP_2, new Data(CT_PRINTLN_EXP_2, "CT_PRINTLN_EXP_2", TYPE_RW, 0, 0, 255, 1));
        mMap.put(CT_PRINTLN_EXP_3, new Data(CT_PRINTLN_EXP_3, "CT_PRINTLN_EXP_3", TYPE_RW, 0, 0, 255, 1));

        mMap.put(CT_GESTURE, new Data(CT_GESTURE, "CT_GESTURE", TYPE_RW, 0, 0, 200, 1));

        // screen size
        mMap.put(CT_SCREEN_WIDTH, new Data(CT_SCREEN_WIDTH, "CT_SCREEN_WIDTH", TYPE_R, 0, 0, 65535, 2));
        mMap.put(CT_SCREEN_HEIGHT, new Data(CT_SCREEN_HEIGHT, "CT_SCREEN_HEIGHT", TYPE_R, 0, 0, 65535, 2));

        mMap.put(CT_TOUCH_X_1, new Data(CT_TOUCH_X_1, "CT_TOUCH_X_1", TYPE_R, 0, 0, 65535, 2));
        mMap.put(CT_TOUCH_Y_1, new Data(CT_TOUCH_Y_1, "CT_TOUCH_Y_1", TYPE_R, 0, 0, 65535, 2));
        mMap.put(CT_TOUCH_X_2, new Data(CT_TOUCH_X_2, "CT_TOUCH_X_2", TYPE_R, 0, 0, 65535, 2));
        mMap.put(CT_TOUCH_Y_2, new Data(CT_TOUCH_Y_2, "CT_TOUCH_Y_2", TYPE_R, 0, 0, 65535, 2));

        mMap.put(CT_DISPLAY_POSITION_X, new Data(CT_DISPLAY_POSITION_X, "CT_DISPLAY_POSITION_X", TYPE_RW, 0, 0, 65535, 2));
        mMap.put(CT_DISPLAY_POSITION_Y, new Data(CT_DISPLAY_POSITION_Y, "CT_DISPLAY_POSITION_Y", TYPE_RW, 0, 0, 65535, 2));

        // Tagged "W", the only write-only entries in the table.
        mMap.put(CT_PLAY_AUDIO_1_PITCH, new Data(CT_PLAY_AUDIO_1_PITCH, "CT_PLAY_AUDIO_1_PITCH", TYPE_W, 0, -8, 8, 1));
        mMap.put(CT_PLAY_AUDIO_1_SPEED, new Data(CT_PLAY_AUDIO_1_SPEED, "CT_PLAY_AUDIO_1_SPEED", TYPE_W, 0, -8, 8, 1));
        mMap.put(CT_PLAY_AUDIO_2_PITCH, new Data(CT_PLAY_AUDIO_2_PITCH, "CT_PLAY_AUDIO_2_PITCH", TYPE_W, 0, -8, 8, 1));
        mMap.put(CT_PLAY_AUDIO_2_SPEED, new Data(CT_PLAY_AUDIO_2_SPEED, "CT_PLAY_AUDIO_2_SPEED", TYPE_W, 0, -8, 8, 1));

        // User Data
        for (int i = 0; i < MAX_CUSTOM_NUMBER; i++) {
            // Registers 199 entries at 20001 through 20199, each with the same description, so
            // only the address tells them apart; each accepts 0 to MAX_SYSTEM_NUMBER, 255.
            mMap.put(CT_USER_DATA + i, new Data(CT_USER_DATA + i, "CT_USER_DATA", TYPE_RW, 0, 0, MAX_SYSTEM_NUMBER, 1));
        }

        // A two-state entry: 0 or 1, default 0.
        mMap.put(CT_RPI_CAMERA, new Data(CT_RPI_CAMERA, "CT_RPI_CAMERA", TYPE_RW, 0, 0, 1, 1));

        // Read-only, range 0 to 19; the three face entries after it range 0 to 10.
        mMap.put(CT_FACE_DETECT_DIRECTION, new Data(CT_FACE_DETECT_DIRECTION, "CT_FACE_DETECT_DIRECTION", TYPE_R, 0, 0, 19, 1));
        mMap.put(CT_FACE_DETECT_LEFT_EYE_OPEN, new Data(CT_FACE_DETECT_LEFT_EYE_OPEN, "CT_FACE_DETECT_LEFT_EYE_OPEN", TYPE_R, 0, 0, 10, 1));
        mMap.put(CT_FACE_DETECT_RIGHT_EYE_OPEN, new Data(CT_FACE_DETECT_RIGHT_EYE_OPEN, "CT_FACE_DETECT_RIGHT_EYE_OPEN", TYPE_R, 0, 0, 10, 1));
        mMap.put(CT_FACE_DETECT_SMILE, new Data(CT_FACE_DETECT_SMILE, "CT_FACE_DETECT_SMILE", TYPE_R, 0, 0, 10, 1));

        // Readable and writable with a range of 0 to 255, default 0.
        mMap.put(CT_HEART_BEAT, new Data(CT_HEART_BEAT, "CT_HEART_BEAT", TYPE_RW, 0, 0, 255, 1));
    }



    /**
     * Not static, so construction from outside needs an enclosing table instance, for example
     * table.new Data(...); every field is public and mutable.
     */
    public class Data {
        public int address;
        public String description;
        /**
         * Holds one of the TYPE_ strings; this class only stores it and never checks it.
         */
        public String rw;
        public int defaultValue;
        public int currentValue;
        public int min;
        public int max;
        /**
         * Set to 1 or 2 by init; this class stores it but never reads it.
         */
        public int length;

        public Data(
                int address,
                String description,
                String rw,
                int defaultValue,
                int min,
                int max,
                int length
        ) {
            this.address = address;
            this.description = description;
            this.rw = rw;
            this.defaultValue = defaultValue;
            // Starts at the default; the constructor does not check that the default lies within
            // min and max.
            this.currentValue = defaultValue;
            this.min = min;
            this.max = max;
            this.length = length;
        }

    }

    /**
     * Static finals, so their use inside init above is valid even though they are declared later.
     */
    public static final String TYPE_R = "R";
    public static final String TYPE_RW = "R/W";
    public static final String TYPE_W = "W";

    /**
     * Pairs an index with an int color value; RGB and WHITE share the value -1, and UNKNOWN has
     * index 0 and value 0.
     */
    public enum COLORS {
        RGB(-1, -1),
        UNKNOWN(0, 0),
        WHITE(1, -1),
        BLACK(2, -16777216),
        RED(3, -65536),
        GREEN(4, -16711936),
        BLUE(5, -16776961),
        YELLOW(6, -256),
        LTGRAY(7, -3355444),
        GRAY(8, -7829368),
        DKGRAY(9, -12303292);

        public int index;
        public int value;

        COLORS(int index, int value) {
            this.index = index;
            this.value = value;
        }

        /**
         * Scans constants in declaration order and returns the first whose index matches: index 5
         * gives BLUE's value, while an unmatched index such as 12 falls through to UNKNOWN.value,
         * 0; a result of -1 may come from index -1 or index 1.
         */
        public static int getValue(int index) {
            for (COLORS source : values()) {
                if (source.index == index) {
                    return source.value;
                }
            }
            return UNKNOWN.value;
        }
    }
}
