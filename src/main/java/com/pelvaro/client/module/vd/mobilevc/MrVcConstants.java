/*
 * Defines the shared numeric codes for this module: command, event, capability and component ids,
 * result codes, and value and bit-mask constants for each feature area. It also holds two image
 * MIME types, a channel name and one list of capability ids. Apart from building that list when
 * the class initializes, nothing here runs; every other member is a compile-time constant. Two
 * kinds of int sit side by side: enumerated values, where a field holds exactly one of them, and
 * single-bit flags, which are ORed into masks. In several areas the support bit for value n is 1
 * << (n - 1), which links a support mask to the values it covers.
 */
package com.pelvaro.client.module.vd.mobilevc;

import java.util.ArrayList;
import java.util.List;

/**
 * Each int and String here is static final with a constant initializer, so javac copies the value
 * into every class that reads it. Changing a number therefore means recompiling those classes;
 * otherwise they keep the old value.
 */
public class MrVcConstants
{
    /**
     * These are the text forms of the two image formats. In FORMAT_*, CAPTURE_PICTURE_FORMAT_* and
     * CMP_IMAGE_FORMAT_*, JPEG is always 1 and PNG is always 2, so a code from one of those groups
     * means the same format in the others.
     */
    public static final String JPEG_IMAGE_MIME_TYPE = "image/jpeg";
    public static final String PNG_IMAGE_MIME_TYPE = "image/png";
    
    /**
     * Battery states are plain values 0, 1 and 2, not bits. UNKNOWN is 2 rather than 0, so a
     * zero-initialized field reads as UNPLUGGED.
     */
    public static final int UNPLUGGED = 0;
    public static final int CHARGING = 1;
    public static final int UNKNOWN = 2;

    /**
     * All three packet markers equal 1, so a test against any of them gives the same result.
     */
    public static final int DATA_COMPLETE = 1;
    public static final int DATA_LAST_PACKET = 1;
    public static final int LAST_PACKET_FLAG = 1;

    // DISPLAY ORIENTATION

    public static final int ORIENTATION_DEVICE_SUPPORT = 0x00000001;
    /**
     * In the orientation support mask, bits 0 and 1 are general device and application support,
     * bits 2 to 7 cover the six orientations below, and bits 8 and 9 cover lock and follow-sensor.
     * For an orientation value n from 1 to 6 the bit is 1 << (n + 1); for example, LANDSCAPE_LEFT
     * is 3 and its bit is 1 << 4 = 0x10.
     */
    public static final int ORIENTATION_APPLICATION_SUPPORT = 0x00000002;
    public static final int ORIENTATION_PORTRAIT_UP_SUPPORT = 0x00000004;
    public static final int ORIENTATION_PORTRAIT_DOWN_SUPPORT = 0x00000008;
    public static final int ORIENTATION_LANDSCAPE_LEFT_SUPPORT = 0x00000010;
    public static final int ORIENTATION_LANDSCAPE_RIGHT_SUPPORT = 0x00000020;
    public static final int ORIENTATION_FACE_UP_SUPPORT = 0x00000040;
    public static final int ORIENTATION_FACE_DOWN_SUPPORT = 0x00000080;
    public static final int ORIENTATION_LOCK_UNLOCK_SUPPORT = 0x00000100;
    public static final int ORIENTATION_FOLLOW_SENSOR_SUPPORT = 0x00000200;

    /**
     * Orientation is a single enumerated value from 0 to 6, with 0 meaning unknown. Compare it
     * with ==, because LANDSCAPE_LEFT (3) shares bits with both PORTRAIT (1) and
     * PORTRAIT_UPSIDE_DOWN (2).
     */
    public static final int ORIENTATION_UNKNOWN = 0x0;
    public static final int ORIENTATION_PORTRAIT = 0x1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 0x2;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 0x3;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 0x4;
    public static final int ORIENTATION_FACE_UP = 0x5;
    public static final int ORIENTATION_FACE_DOWN = 0x6;

    /**
     * These flags form a two-bit mask of their own, separate from the support mask. LOCK is 0x1
     * here, while its capability bit is ORIENTATION_LOCK_UNLOCK_SUPPORT at 0x100. ORing both flags
     * gives 0x3.
     */
    public static final int ORIENTATION_FLAG_LOCK = 0x1;
    public static final int ORIENTATION_FLAG_FOLLOW_SENSOR = 0x2;

    // DISPLAY SCROLL MODE

    public static final int SCROLLMODE_MOUSEWHEEL = 0x00000001;
    public static final int SCROLLMODE_DRAG = 0x00000002;
    public static final int SCROLLMODE_PAN = 0x00000003;

    /**
     * Scroll modes are values 1 to 3, and their support bits follow 1 << (n - 1). So PAN, value 3,
     * maps to 0x4, not 0x3; testing a mask against the mode value would wrongly match MOUSEWHEEL |
     * DRAG.
     */
    public static final int SCROLLMODE_MOUSEWHEEL_SUPPORT = 0x00000001;
    public static final int SCROLLMODE_DRAG_SUPPORT = 0x00000002;
    public static final int SCROLLMODE_PAN_SUPPORT = 0x00000004;

    // RECEIVER CONTROLS

    public static final int CONTROLS_ENABLE_DISABLE = 0x00000001;

    // RECEIVER CONTROLS FLAGS

    public static final int RECEIVER_CONTROLS_ENABLED = 0x00000001;

    // DEVICE FLAGS
    
    public static final int CMP_DEVICE_DEFAULTS_RECEIVER_CONTROL = 0x00000001;
    /**
     * Each device-defaults flag takes one bit from 0x1 to 0x80, so eight independent settings fit
     * in the low byte. For example, ORIENTATION | VIEWPORT = 0x4 | 0x10 = 0x14.
     */
    public static final int CMP_DEVICE_DEFAULTS_SCROLL_MODE = 0x00000002;
    public static final int CMP_DEVICE_DEFAULTS_ORIENTATION = 0x00000004;
    public static final int CMP_DEVICE_DEFAULTS_VIEWPORT_ORIGIN = 0x00000008;
    public static final int CMP_DEVICE_DEFAULTS_VIEWPORT = 0x00000010;
    public static final int CMP_DEVICE_DEFAULTS_KEYBOARD = 0x00000020;
    public static final int CMP_DEVICE_DEFAULTS_CAPTURE = 0x00000040;
    public static final int CMP_DEVICE_DEFAULTS_SUPPORTED_ORIENTATIONS = 0x00000080;

    // DEVICE OS
    
    public static final int DEVICE_OS_UNKNOWN = 0;
    /**
     * Operating-system ids run from 0 to 12 with 0 as unknown. They are single values, not flags,
     * so a field holds exactly one.
     */
    public static final int DEVICE_OS_ANDROID = 1;
    public static final int DEVICE_OS_IOS = 2;
    public static final int DEVICE_OS_BLACKBERRY = 3;
    public static final int DEVICE_OS_WINDOWS_MOBILE = 4;
    public static final int DEVICE_OS_WINDOWS_PHONE = 5;
    public static final int DEVICE_OS_WEBOS = 6;
    public static final int DEVICE_OS_QNX = 7;
    public static final int DEVICE_OS_BADA = 8;
    public static final int DEVICE_OS_MEEGO = 9;
    public static final int DEVICE_OS_WINDOWS = 10;
    public static final int DEVICE_OS_OSX = 11;
    public static final int DEVICE_OS_LINUX = 12;
    
    // DEVICE TYPE
    
    public static final int DEVICE_TYPE_MOBILE_PHONE = 1;
    /**
     * Device types start at 1, and no constant is defined for 0, so a zero value matches none of
     * them.
     */
    public static final int DEVICE_TYPE_TABLET = 2;
    public static final int DEVICE_TYPE_LAPTOP = 3;
    public static final int DEVICE_TYPE_PC = 4;
    public static final int DEVICE_TYPE_MAC = 5;

    // DISPLAY METRICS

    public static final int DISPLAY_METRICS_ORIENTATION = 0x1;
    /**
     * The six display-metrics flags are single bits from 0x1 to 0x20, so any subset forms one
     * mask; for example, PIXEL_RESOLUTION | COLOR_DEPTH = 0x6.
     */
    public static final int DISPLAY_METRICS_PIXEL_RESOLUTION = 0x2;
    public static final int DISPLAY_METRICS_COLOR_DEPTH = 0x4;
    public static final int DISPLAY_METRICS_PHYSICAL_SIZE = 0x8;
    public static final int DISPLAY_METRICS_PIXELS_PER_INCH = 0x10;
    public static final int DISPLAY_METRICS_PIXELS_PER_INCH_X_Y = 0x20;

    // VDO CONTEXT

    public static final int VDO_CONTEXT_TYPE_DEFAULT = 0x00000000;
    /**
     * The two context types, 0 and 1, are plain values rather than bits.
     */
    public static final int VDO_CONTEXT_TYPE_KEYVALUE = 0x00000001;

    /**
     * Context ids name individual settings: 1 to 5, then ZOOM_FACTOR at 9 even though it is
     * declared last, then 10 to 24. No constant uses 6 to 8.
     */
    public static final int VDO_CONTEXT_ID_UNKNOWN = 0;
    public static final int VDO_CONTEXT_ID_RECEIVER_CONTROLS_FLAGS = 1;
    public static final int VDO_CONTEXT_ID_APPLICATION_ORIENTATION = 2;
    public static final int VDO_CONTEXT_ID_ORIENTATION_FLAGS = 3;
    public static final int VDO_CONTEXT_ID_SCROLLMODE = 4;
    public static final int VDO_CONTEXT_ID_BACK_BUTTON = 5;
    /**
     * The server viewport ids list the edges as top, left, bottom, right (10 to 13), while the
     * viewport origin ids put left (14) before top (15). Match each id by name, not by its
     * position in a sequence.
     */
    public static final int VDO_CONTEXT_ID_SERVER_VIEWPORT_TOP = 10;
    public static final int VDO_CONTEXT_ID_SERVER_VIEWPORT_LEFT = 11;
    public static final int VDO_CONTEXT_ID_SERVER_VIEWPORT_BOTTOM = 12;
    public static final int VDO_CONTEXT_ID_SERVER_VIEWPORT_RIGHT = 13;
    public static final int VDO_CONTEXT_ID_VIEWPORT_ORIGIN_LEFT = 14;
    public static final int VDO_CONTEXT_ID_VIEWPORT_ORIGIN_TOP = 15;
    public static final int VDO_CONTEXT_ID_KEYBOARD_TYPE = 16;
    public static final int VDO_CONTEXT_ID_KEYBOARD_FLAGS = 17;
    public static final int VDO_CONTEXT_ID_KEYBOARD_AUTOCAPS = 18;
    public static final int VDO_CONTEXT_ID_KEYBOARD_RETURN_KEY = 19;
    /**
     * The edit-field edges repeat the top, left, bottom, right order at 20 to 23.
     */
    public static final int VDO_CONTEXT_ID_EDIT_FIELD_TOP = 20;
    public static final int VDO_CONTEXT_ID_EDIT_FIELD_LEFT = 21;
    public static final int VDO_CONTEXT_ID_EDIT_FIELD_BOTTOM = 22;
    public static final int VDO_CONTEXT_ID_EDIT_FIELD_RIGHT = 23;
    public static final int VDO_CONTEXT_ID_SUPPORTED_ORIENTATIONS = 24;
    public static final int VDO_CONTEXT_ID_ZOOM_FACTOR = 9;
    /**
     * Supported orientations use a four-bit space: LANDSCAPE_LEFT 0x1, LANDSCAPE_RIGHT 0x2,
     * PORTRAIT_UP 0x4 and PORTRAIT_DOWN 0x8. The composites are ORs of these: PORTRAIT 0xC = 0x4 |
     * 0x8, LANDSCAPE 0x3 = 0x1 | 0x2, NO_PORTRAIT_DOWN 0x7 (every bit but 0x8) and ALL 0xF. These
     * bits do not match ORIENTATION_*_SUPPORT, where landscape-left is 0x10.
     */
    public static final int CMP_SO_PORTRAIT = 0x000C;        
    public static final int CMP_SO_PORTRAIT_UP = 0x0004;        
    public static final int CMP_SO_PORTRAIT_DOWN = 0x0008;      
    public static final int CMP_SO_LANDSCAPE = 0x0003;       
    public static final int CMP_SO_LANDSCAPE_RIGHT = 0x0002; 
    public static final int CMP_SO_LANDSCAPE_LEFT = 0x0001;  
    public static final int CMP_SO_NO_PORTRAIT_DOWN = 0x0007;
    public static final int CMP_SO_ALL_ORIENTATIONS = 0x000F;
    
    // CAPABILITY IDS

    public static final int CAPID_UNKNOWN = 0;
    /**
     * Capability ids are plain numbers from 0 to 24, and no constant uses 4, 13, 22 or 23.
     * supportedCapabilityIds lists all the others except CAPID_UNKNOWN.
     */
    public static final int CAPID_INPUT = 1;
    public static final int CAPID_DISPLAY_INFO = 2;
    public static final int CAPID_DEVICE_INFO = 3;
    public static final int CAPID_ORIENTATION = 5;
    public static final int CAPID_SCROLL_MODES = 6;
    public static final int CAPID_BUTTON_SET_TARGET = 7;
    public static final int CAPID_VIEWPORT = 8;
    public static final int CAPID_DYNAMIC_DISPLAY = 9;
    public static final int CAPID_PICKER_CONTROL = 10;
    public static final int CAPID_PHONE_CALL = 11;
    public static final int CAPID_SMS = 12;
    public static final int CAPID_TAKE_PICTURE = 14;
    public static final int CAPID_NOTIFICATION = 15;
    public static final int CAPID_RECEIVER_CONTROLS = 16;
    public static final int CAPID_EVENT_FILTER = 17;
    public static final int CAPID_VIRTUAL_DEVICE = 18;
    public static final int CAPID_CAPTURE = 19;
    public static final int CAPID_DEVICE_DEFAULTS = 20;
    public static final int CAPID_SUPPORTED_ORIENTATIONS = 21;
    public static final int CAPID_BATTERY_STATE = 24;
    
    // COMMAND IDS
    
    public static final int CMD_BIND_REQUEST = 1;
    /**
     * Command ids are grouped by area: button target from 16, camera from 32, receiver controls
     * from 48, device properties from 64, display from 80, keyboard from 128, SMS at 146, phone at
     * 160, picker from 176, event filter at 208, notification at 224, context at 240 and capture
     * from 256. In most groups a response is its request plus 8; for example, DEVICE_STRING_GET is
     * 64 and its response is 72.
     */
    public static final int CMD_BIND_RESPONSE = 2;
    public static final int CMD_BIND_COMMIT = 3;
    public static final int CMD_CAMERA_PICTURE_TAKE_REQUEST = 32;
    public static final int CMD_CAMERA_PICTURE_FILENAME_GET_REQUEST = 33;
    public static final int CMD_CAMERA_PICTURE_STATE_GET_REQUEST = 34;
    public static final int CMD_CAMERA_PICTURE_REMOVE_REQUEST = 37;
    public static final int CMD_CAMERA_PICTURE_FILENAME_GET_RESPONSE = 41;
    public static final int CMD_CAMERA_PICTURE_STATE_GET_RESPONSE = 42;
    /**
     * DISABLE is 49 and ENABLE is 50, although ENABLE is declared first. The GET response, 56, is
     * again the request plus 8.
     */
    public static final int CMD_RECEIVER_CONTROLS_GET_REQUEST = 48;
    public static final int CMD_RECEIVER_CONTROLS_ENABLE_REQUEST = 50;
    public static final int CMD_RECEIVER_CONTROLS_DISABLE_REQUEST = 49;
    public static final int CMD_RECEIVER_CONTROLS_GET_RESPONSE = 56;
    public static final int CMD_DEVICE_STRING_GET_REQUEST = 64;
    public static final int CMD_DEVICE_BOOL_GET_REQUEST = 65;
    public static final int CMD_DEVICE_STRING_GET_RESPONSE = 72;
    public static final int CMD_DEVICE_BOOL_GET_RESPONSE = 73;
    /**
     * Display responses do not follow the plus-8 rule. They are numbered 96 to 101 in the order of
     * the six GET requests, so ORIENTATION_GET (80) pairs with 96 and VIEWPORT_GET (87) with 100.
     * The SET requests 81, 83, 86, 88 and 90 have no response constant.
     */
    public static final int CMD_DISPLAY_ORIENTATION_GET_REQUEST = 80;
    public static final int CMD_DISPLAY_ORIENTATION_SET_REQUEST = 81;
    public static final int CMD_DISPLAY_SCROLL_MODE_GET_REQUEST = 82;
    public static final int CMD_DISPLAY_SCROLL_MODE_SET_REQUEST = 83;
    public static final int CMD_DISPLAY_SETTINGS_GET_REQUEST = 84;
    public static final int CMD_DISPLAY_VIEWPORT_ORIGIN_GET_REQUEST = 85;
    public static final int CMD_DISPLAY_VIEWPORT_ORIGIN_SET_REQUEST = 86;
    public static final int CMD_DISPLAY_VIEWPORT_GET_REQUEST = 87;
    public static final int CMD_DISPLAY_VIEWPORT_SET_REQUEST = 88;
    public static final int CMD_DISPLAY_ORIENTATION_SUPPORTED_GET_REQUEST = 89;
    public static final int CMD_DISPLAY_ORIENTATION_SUPPORTED_SET_REQUEST = 90;
    public static final int CMD_DISPLAY_ORIENTATION_GET_RESPONSE = 96;
    public static final int CMD_DISPLAY_SCROLL_MODE_GET_RESPONSE = 97;
    public static final int CMD_DISPLAY_SETTINGS_GET_RESPONSE = 98;
    public static final int CMD_DISPLAY_VIEWPORT_ORIGIN_GET_RESPONSE = 99;
    public static final int CMD_DISPLAY_VIEWPORT_GET_RESPONSE = 100;
    public static final int CMD_DISPLAY_ORIENTATION_SUPPORTED_GET_RESPONSE = 101;
    /**
     * The state request, 128, pairs with response 136, and show and hide take 129 and 130 in
     * between.
     */
    public static final int CMD_KEYBOARD_STATE_GET_REQUEST = 128;
    public static final int CMD_KEYBOARD_SHOW_REQUEST = 129;
    public static final int CMD_KEYBOARD_HIDE_REQUEST = 130;
    public static final int CMD_KEYBOARD_STATE_GET_RESPONSE = 136;
    public static final int CMD_MESSAGE_SMS_SEND_REQUEST = 146;
    public static final int CMD_PHONE_CALL_REQUEST = 160;
    public static final int CMD_PICKER_CONTROL_SHOW_REQUEST = 176;
    public static final int CMD_PICKER_CONTROL_HIDE_REQUEST = 177;
    public static final int CMD_PICKER_CONTROL_STATE_GET_REQUEST = 178;
    public static final int CMD_PICKER_CONTROL_STATE_GET_RESPONSE = 186;
    /**
     * The button-target group is declared after higher-numbered groups; its response, 24, is
     * request 16 plus 8.
     */
    public static final int CMD_BUTTON_TARGET_GET_REQUEST = 16;
    public static final int CMD_BUTTON_TARGET_SET_REQUEST = 17;
    public static final int CMD_BUTTON_TARGET_GET_RESPONSE = 24;
    /**
     * Capture commands occupy 256 to 259, the only command ids above 255, so none of them fits in
     * one unsigned byte.
     */
    public static final int CMD_CAPTURE_PICTURE_REQUEST = 256;
    public static final int CMD_CAPTURE_VIDEO_REQUEST = 257;
    public static final int CMD_CAPTURE_AUDIO_REQUEST = 258;
    public static final int CMD_CAPTURE_REMOVE_REQUEST = 259;
    public static final int CMD_VDO_CONTEXT_SET_REQUEST = 240;
    public static final int CMD_EVENT_FILTER_REQUEST = 208;
    public static final int CMD_NOTIFY_USER_REQUEST = 224;

    // EVENT IDS

    public static final int EVENT_ALL = 65535;
    /**
     * Individual event ids are 0xF800 (63488) plus a small offset; for example,
     * BATTERY_STATE_CHANGED is 0xF800 + 28 = 63516. EVENT_ALL is 0xFFFF, above every individual
     * event id.
     */
    public static final int EVENT_BUTTON_PRESSED = 63488;
    public static final int EVENT_DISPLAY_SETTINGS_CHANGED = 63489;
    public static final int EVENT_ORIENTATION_CHANGED = 63490;
    public static final int EVENT_SCROLL_MODE_CHANGED = 63491;
    public static final int EVENT_KEYBOARD_STATE_CHANGED = 63492;
    public static final int EVENT_VIEWPORT_CHANGED = 63493;
    public static final int EVENT_VIEWPORT_ORIGIN_CHANGED = 63494;
    public static final int EVENT_BUTTON_TARGET_CHANGED = 63495;
    public static final int EVENT_CONTROL_STATE_CHANGED = 63496;
    public static final int EVENT_SMS_STARTED = 63497;
    public static final int EVENT_PHONE_CALL_STARTED = 63499;
    public static final int EVENT_PICKER_CONTROL_STATE_CHANGED = 63500;
    public static final int EVENT_CAMERA_PICTURE_TAKEN = 63501;
    public static final int EVENT_FILTER_CHANGED = 63504;
    public static final int EVENT_USER_NOTIFIED = 63505;
    public static final int EVENT_CAMERA_PICTURE_REMOVED = 63506;
    public static final int EVENT_PICTURE_CAPTURED = 63509;
    public static final int EVENT_VIDEO_CAPTURED = 63510;
    public static final int EVENT_AUDIO_CAPTURED = 63511;
    public static final int EVENT_SUPPORTED_ORIENTATION_CHANGED = 63512;
    public static final int EVENT_VDO_CONTEXT_SWITCHED = 63513;
    public static final int EVENT_CAPTURE_MEDIA_REMOVED = 63514;
    public static final int EVENT_BATTERY_STATE_CHANGED = 63516;

    public static final int EVENT_FILTER_DISABLE_NOTIFICATION = 1;
    public static final int CMP_EVENT_FILTER_SUPPORT = 1;

    // BUTTONS

    public static final int BUTTON_BACK = 1;
    /**
     * Button ids are values 1 to 4, and each has a support bit 1 << (id - 1). So HOME (3) maps to
     * 0x4 and MENU (4) maps to 0x8.
     */
    public static final int BUTTON_SEARCH = 2;
    public static final int BUTTON_HOME = 3;
    public static final int BUTTON_MENU = 4;
    public static final int BUTTON_BACK_SUPPORT = 1;
    public static final int BUTTON_SEARCH_SUPPORT = 2;
    public static final int BUTTON_HOME_SUPPORT = 4;
    public static final int BUTTON_MENU_SUPPORT = 8;
    /**
     * Button targets are the plain values 1 and 2, not a mask of the support bits above.
     */
    public static final int BUTTON_TARGET_HOST = 1;
    public static final int BUTTON_TARGET_CLIENT = 2;
    
    // KEYBOARD FLAGS

    public static final int KYBD_HIDE_SUPPORT = 0x00000001;
    /**
     * The keyboard capability bits 0x1, 0x2, 0x10, 0x20, 0x40, 0x80 and 0x100 never overlap, so
     * they can share one mask. The autocaps values that follow reuse 1 and 2 in a different field.
     */
    public static final int KYBD_AUTO_CORRECT_SUPPORT = 0x00000002;
    /**
     * The autocaps mode is one value: NONE 0, WORDS 1, SENTENCES 2, LETTERS 3. LETTERS equals
     * WORDS | SENTENCES numerically, so compare the mode with == rather than testing bits.
     */
    public static final int KYBD_AUTO_CAPITAL_WORDS = 0x00000001;
    public static final int KYBD_AUTO_CAPITAL_SENTENCES = 0x00000002;
    public static final int KYBD_AUTO_CAPITAL_WORDS_SUPPORT = 0x00000020;
    public static final int KYBD_AUTO_CAPITAL_SENTENCES_SUPPORT = 0x00000040;
    public static final int KYBD_AUTO_CAPITAL_LETTERS = 0x00000003;
    public static final int KYBD_AUTO_CAPITAL_LETTERS_SUPPORT = 0x00000080;
    public static final int KYBD_AUTO_CAPITAL_SUPPORT = 0x00000010;
    public static final int KYBD_AUTO_CAPITAL_NONE = 0x00000000;
    public static final int KYBD_RETURN_KEY_TYPE_SUPPORT = 0x00000100;
    /**
     * Keyboard types are values 0 to 9 with 0 as unknown. Their support bits follow 1 << (type -
     * 1), so URL (5) maps to 0x10 and DECIMAL_POINT (9) maps to 0x100.
     */
    public static final int KYBD_TYPE_PHYSICAL = 0x00000001;
    public static final int KYBD_TYPE_STANDARD = 0x00000002;
    public static final int KYBD_TYPE_NUMBER_PAD = 0x00000003;
    public static final int KYBD_TYPE_PHONE_PAD = 0x00000004;
    public static final int KYBD_TYPE_URL = 0x00000005;
    public static final int KYBD_TYPE_EMAIL = 0x00000006;
    public static final int KYBD_TYPE_PHONE_NAME = 0x00000007;
    public static final int KYBD_TYPE_NUMBERS_PUNC = 0x00000008;
    public static final int KYBD_TYPE_DECIMAL_POINT = 0x00000009;
    public static final int KYBD_TYPE_UNKNOWN = 0x00000000;
    public static final int KYBD_TYPE_PHYSICAL_SUPPORT = 0x00000001;
    public static final int KYBD_TYPE_STANDARD_SUPPORT = 0x00000002;
    public static final int KYBD_TYPE_NUMBER_PAD_SUPPORT = 0x00000004;
    public static final int KYBD_TYPE_PHONE_PAD_SUPPORT = 0x00000008;
    public static final int KYBD_TYPE_URL_SUPPORT = 0x00000010;
    public static final int KYBD_TYPE_EMAIL_SUPPORT = 0x00000020;
    public static final int KYBD_TYPE_PHONE_NAME_SUPPORT = 0x00000040;
    public static final int KYBD_TYPE_NUMBERS_PUNC_SUPPORT = 0x00000080;
    public static final int KYBD_TYPE_DECIMAL_POINT_SUPPORT = 0x00000100;
    
    // RETURN KEY
    
    public static final int KYBD_RETURN_KEY_DEFAULT = 0x00000001;
    /**
     * Return-key types 1 to 9 map to support bits the same way; for example, SEND (8) maps to 0x80
     * and DONE (9) to 0x100. No return-key value is defined for 0.
     */
    public static final int KYBD_RETURN_KEY_GO = 0x00000002;
    public static final int KYBD_RETURN_KEY_GOOGLE = 0x00000003;
    public static final int KYBD_RETURN_KEY_JOIN = 0x00000004;
    public static final int KYBD_RETURN_KEY_NEXT = 0x00000005;
    public static final int KYBD_RETURN_KEY_ROUTE = 0x00000006;
    public static final int KYBD_RETURN_KEY_SEARCH = 0x00000007;
    public static final int KYBD_RETURN_KEY_SEND = 0x00000008;
    public static final int KYBD_RETURN_KEY_DONE = 0x00000009;
    public static final int KYBD_RETURN_KEY_DEFAULT_SUPPORT = 0x00000001;
    public static final int KYBD_RETURN_KEY_GO_SUPPORT = 0x00000002;
    public static final int KYBD_RETURN_KEY_GOOGLE_SUPPORT = 0x00000004;
    public static final int KYBD_RETURN_KEY_JOIN_SUPPORT = 0x00000008;
    public static final int KYBD_RETURN_KEY_NEXT_SUPPORT = 0x00000010;
    public static final int KYBD_RETURN_KEY_ROUTE_SUPPORT = 0x00000020;
    public static final int KYBD_RETURN_KEY_SEARCH_SUPPORT = 0x00000040;
    public static final int KYBD_RETURN_KEY_SEND_SUPPORT = 0x00000080;
    public static final int KYBD_RETURN_KEY_DONE_SUPPORT = 0x00000100;
    
    // PICKER CONTROL STATES

    public static final int PICKER_CONTROL_SUPPORT = 0x00000001;
    public static final int PICKER_CONTROL_TITLE_SUPPORT = 0x00000002;
    /**
     * SELECTED and ABORTED are single bits, but NOT_VISIBLE is 0, so state & NOT_VISIBLE is always
     * 0. Check that state with == instead.
     */
    public static final int PICKER_CONTROL_STATE_NOT_VISIBLE = 0x00000000;
    public static final int PICKER_CONTROL_STATE_VISIBLE = 0x00000001;
    public static final int PICKER_CONTROL_STATE_SELECTED = 0x00000002;
    public static final int PICKER_CONTROL_STATE_ABORTED = 0x00000004;

    // NOTIFICATION STATES
    
    public static final int NOTIFICATION_LIGHT = 0x00000001;
    /**
     * Notification kinds are single bits that can be combined; for example, LIGHT | VIBRATE | TEXT
     * = 0x1 | 0x2 | 0x8 = 0xB.
     */
    public static final int NOTIFICATION_VIBRATE = 0x00000002;
    public static final int NOTIFICATION_AUDIO = 0x00000004;
    public static final int NOTIFICATION_TEXT = 0x00000008;
    
    // IMAGE DATA FORMATS

    public static final int FORMAT_JPEG = 0x0001;
    public static final int FORMAT_PNG = 0x0002;

    // DISPLAY INPUT DEVICE

    public static final int INPUT_DISPLAY_KEYBOARD = 0x00000001;
    /**
     * Input-device kinds are single bits from 0x1 to 0x8. So display keyboard, physical keyboard
     * and mouse together give 0x1 | 0x2 | 0x8 = 0xB.
     */
    public static final int INPUT_PHYSICAL_KEYBOARD = 0x00000002;
    public static final int INPUT_TRACKBALL = 0x00000004;
    public static final int INPUT_MOUSE = 0x00000008;
    
    // DYNAMIC DISPLAY
    
    public static final int VIEWPORT_SUPPORT = 0x00000001;

    // VIRTUAL DEVICE

    public static final int CMP_VIRTUAL_DEVICE_SUPPORT = 0x00000001;
    
    // CAPTURE
    
    public static final int CMP_CAPTURE_PICTURE_SUPPORT = 0x00000001;
    /**
     * The capture support bits are picture 0x1, video 0x2 and audio 0x4, so 0x7 covers all three.
     */
    public static final int CMP_CAPTURE_VIDEO_SUPPORT = 0x00000002;
    public static final int CMP_CAPTURE_AUDIO_SUPPORT = 0x00000004;

    // CAPTURE PICTURE
    
    public static final int CAPTURE_PICTURE_SET_QUALITY = 0x00000001;
    /**
     * The picture option bits 0x1 to 0x10 form one mask. The format codes 1 and 2 that follow
     * belong to a separate space and must not be ORed into it, since JPEG would then look like
     * SET_QUALITY.
     */
    public static final int CAPTURE_PICTURE_SET_RESOLUTION = 0x00000002;
    public static final int CAPTURE_PICTURE_SET_DEFAULT_CAMERA = 0x00000004;
    public static final int CAPTURE_PICTURE_CREATE_THUMBNAIL = 0x00000008;
    public static final int CAPTURE_PICTURE_CUSTOM_THUMBNAIL = 0x00000010;
    public static final int CAPTURE_PICTURE_FORMAT_JPEG = 0x00000001;
    public static final int CAPTURE_PICTURE_FORMAT_PNG = 0x00000002;

    // CAPTURE VIDEO

    public static final int CAPTURE_VIDEO_SET_QUALITY = 0x00000001;
    /**
     * Video options use bits 0x1 to 0x8. Each encoding mask is 1 << (value - 1) of its
     * CMP_VIDEO_ENCODING_* value, so H263 is value 3 and mask 0x4.
     */
    public static final int CAPTURE_VIDEO_SET_RESOLUTION = 0x00000002;
    public static final int CAPTURE_VIDEO_SET_DEFAULT_CAMERA = 0x00000004;
    public static final int CAPTURE_VIDEO_SET_DURATION = 0x00000008;
    public static final int CAPTURE_VIDEO_ENCODING_MPEG4 = 0x00000001;
    public static final int CAPTURE_VIDEO_ENCODING_H264 = 0x00000002;
    public static final int CAPTURE_VIDEO_ENCODING_H263 = 0x00000004;
    public static final int CAPTURE_VIDEO_ENCODING_3GPP = 0x00000008;

    // CAPTURE AUDIO

    public static final int CAPTURE_AUDIO_SET_QUALITY = 0x00000001;
    public static final int CAPTURE_AUDIO_SET_DURATION = 0x00000002;
    /**
     * The audio encoding masks follow the same rule against CMP_AUDIO_ENCODING_*: WAV is value 4
     * and mask 0x8, and AMR_WB is value 7 and mask 0x40.
     */
    public static final int CAPTURE_AUDIO_ENCODING_MPEG4 = 0x00000001;
    public static final int CAPTURE_AUDIO_ENCODING_MP3 = 0x00000002;
    public static final int CAPTURE_AUDIO_ENCODING_3GPP = 0x00000004;
    public static final int CAPTURE_AUDIO_ENCODING_WAV = 0x00000008;
    public static final int CAPTURE_AUDIO_ENCODING_AAC_ADTS = 0x00000010;
    public static final int CAPTURE_AUDIO_ENCODING_AMR_NB = 0x00000020;
    public static final int CAPTURE_AUDIO_ENCODING_AMR_WB = 0x00000040;

    /**
     * Encoding values use 0 for the default and 1 upward for specific encodings. Value 0 has no
     * bit in the CAPTURE_*_ENCODING_* masks.
     */
    public static final int CMP_VIDEO_ENCODING_DEFAULT = 0;
    public static final int CMP_VIDEO_ENCODING_MPEG4 = 1;
    public static final int CMP_VIDEO_ENCODING_H264 = 2;
    public static final int CMP_VIDEO_ENCODING_H263 = 3;
    public static final int CMP_VIDEO_ENCODING_3GPP = 4;

    public static final int CMP_AUDIO_ENCODING_DEFAULT = 0;
    public static final int CMP_AUDIO_ENCODING_MPEG4 = 1;
    public static final int CMP_AUDIO_ENCODING_MP3 = 2;
    public static final int CMP_AUDIO_ENCODING_3GPP = 3;
    public static final int CMP_AUDIO_ENCODING_WAV = 4;
    public static final int CMP_AUDIO_ENCODING_AAC_ADTS = 5;
    public static final int CMP_AUDIO_ENCODING_AMR_NB = 6;
    public static final int CMP_AUDIO_ENCODING_AMR_WB = 7;

    // DEVICE STRING PROPERTIES

    public static final int CMP_DEVICE_MANUFACTURER = 1;
    /**
     * String property ids run from 1 to 6, well below the boolean property ids that start above
     * 0x1000, so the two sets never collide.
     */
    public static final int CMP_DEVICE_MODEL = 2;
    public static final int CMP_DEVICE_SERIAL_NUMBER = 3;
    public static final int CMP_DEVICE_GIVEN_NAME = 4;
    public static final int CMP_DEVICE_WIFI_MAC_ADDRESS = 5;
    public static final int CMP_DEVICE_BLUETOOTH_MAC_ADDRESS = 6;

    // DEVICE BOOLEAN PROPERTIES

    public static final int CMP_DEVICE_COMPASS = 0x100A;
    /**
     * Boolean property ids lie between 0x1001 and 0x101E and are not declared in numeric order.
     * BATTERY (0x1005) and CAMERA_FRONT (0x1009) belong to the same range but are declared further
     * down.
     */
    public static final int CMP_DEVICE_GYROSCOPE = 0x100F;
    public static final int CMP_DEVICE_MICROPHONE = 0x1012;
    public static final int CMP_DEVICE_MOUSE = 0x1014;
    public static final int CMP_DEVICE_MULTI_TOUCH = 0x1015;
    public static final int CMP_DEVICE_ORIENTATION_CHANGES = 0x1016;
    public static final int CMP_DEVICE_PHYSICAL_KEYBOARD = 0x1017;
    public static final int CMP_DEVICE_SENSOR_LIGHT = 0x1018;
    public static final int CMP_DEVICE_SIM = 0x1019;
    public static final int CMP_DEVICE_SMS = 0x101A;
    public static final int CMP_DEVICE_TOUCH_SCREEN = 0x101B;
    public static final int CMP_DEVICE_TRACKBALL = 0x101C;
    public static final int CMP_DEVICE_WIFI = 0x101D;
    public static final int CMP_DEVICE_WIRELESS_PHONE = 0x101E;
    public static final int CMP_DEVICE_CAMERA = 0x1007;
    public static final int CMP_DEVICE_ACCELEROMETER = 0x1003;
    public static final int CMP_DEVICE_GPS = 0x100E;
    public static final int CMP_DEVICE_CAMERA_BACK = 0x1008;
    public static final int CMP_DEVICE_3G = 0x1001;
    public static final int CMP_DEVICE_4G = 0x1002;
    public static final int CMP_DEVICE_AUDIO_OUTPUT = 0x1004;
    public static final int CMP_DEVICE_BLUETOOTH = 0x1006;
    public static final int CMP_DEVICE_COMPONENT_VIDEO = 0x100B;
    public static final int CMP_DEVICE_COMPOSITE_VIDEO = 0x100C;
    public static final int CMP_DEVICE_HDMI_VIDEO = 0x1010;
    public static final int CMP_DEVICE_MICRO_SD_CARD = 0x1011;
    public static final int CMP_DEVICE_MMS = 0x1013;

    public static final int CMP_IMAGE_FORMAT_JPEG = 0x0001;
    public static final int CMP_IMAGE_FORMAT_PNG = 0x0002;

    /**
     * For camera selection, 0 is the default choice, 1 is front and 2 is back.
     */
    public static final int CMP_CAPTURE_CAMERA_DEFAULT = 0;
    public static final int CMP_CAPTURE_CAMERA_FRONT = 1;
    public static final int CMP_CAPTURE_CAMERA_BACK = 2;

    /**
     * Capture quality rises in steps of 25 from 25 to 100, with 0 as the default value.
     */
    public static final int CMP_CAPTURE_QUALITY_DEFAULT = 0;
    public static final int CMP_CAPTURE_QUALITY_LOW = 25;
    public static final int CMP_CAPTURE_QUALITY_MEDIUM = 50;
    public static final int CMP_CAPTURE_QUALITY_HIGH = 75;   
    public static final int CMP_CAPTURE_QUALITY_MAXIMUM = 100;

    public static final int CMP_DEVICE_BATTERY = 0x1005;


	/**
     * A list of all capability IDs that are supported by this module.
     */
    static final List<Integer> supportedCapabilityIds = new ArrayList<Integer>()
    {{
            // Double-brace initialization builds an anonymous ArrayList subclass whose initializer
            // adds these 20 ids in this order. final fixes only the reference, so the list stays
            // modifiable, and any package code that changes it changes it for every reader. The
            // elements are boxed Integers, so remove(int) deletes by index, not by id.
            add(MrVcConstants.CAPID_INPUT);
            add(MrVcConstants.CAPID_DISPLAY_INFO);
            add(MrVcConstants.CAPID_DEVICE_INFO);
            add(MrVcConstants.CAPID_ORIENTATION);
            add(MrVcConstants.CAPID_SCROLL_MODES);
            add(MrVcConstants.CAPID_BUTTON_SET_TARGET);
            add(MrVcConstants.CAPID_VIEWPORT);
            add(MrVcConstants.CAPID_DYNAMIC_DISPLAY);
            add(MrVcConstants.CAPID_PICKER_CONTROL);
            add(MrVcConstants.CAPID_PHONE_CALL);
            add(MrVcConstants.CAPID_SMS);
            add(MrVcConstants.CAPID_TAKE_PICTURE);
            add(MrVcConstants.CAPID_NOTIFICATION);
            add(MrVcConstants.CAPID_RECEIVER_CONTROLS);
            add(MrVcConstants.CAPID_EVENT_FILTER);
            add(MrVcConstants.CAPID_VIRTUAL_DEVICE);
            add(MrVcConstants.CAPID_CAPTURE);
            add(MrVcConstants.CAPID_DEVICE_DEFAULTS);
            add(MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS);
            add(MrVcConstants.CAPID_BATTERY_STATE);
        }
    };
    
    /**
     * Component ids number the functional areas from 0 to 20, and no constant uses 6. They are
     * independent of the capability numbering; for example, COMPONENT_DISPLAY is 5 while
     * CAPID_DISPLAY_INFO is 2.
     */
    public static final int COMPONENT_COMMON                       = 0;
    public static final int COMPONENT_BUTTON                       = 1;
    public static final int COMPONENT_CAMERA                       = 2;
    public static final int COMPONENT_RECEIVER                     = 3;
    public static final int COMPONENT_DEVICE                       = 4;
    public static final int COMPONENT_DISPLAY                      = 5;
    public static final int COMPONENT_KEYBOARD                     = 7;
    public static final int COMPONENT_MESSAGE                      = 8;
    public static final int COMPONENT_PHONE                        = 9;
    public static final int COMPONENT_PICKER                       = 10;
    public static final int COMPONENT_TOKEN                        = 11;
    public static final int COMPONENT_EVENT                        = 12;
    public static final int COMPONENT_CHANNEL                      = 13;
    public static final int COMPONENT_NOTIFY                       = 14;
    public static final int COMPONENT_SESSION                      = 15;
    public static final int COMPONENT_CAPS                         = 16;
    public static final int COMPONENT_CONTROLS                     = 17;
    public static final int COMPONENT_GVCH                         = 18;
    public static final int COMPONENT_VDO                          = 19;
    public static final int COMPONENT_CAPTURE                      = 20;
    
    // Channel that Receiver will use to send messages inside of
    public static final String CTXMOB_VIRTUAL_CHANNEL_NAME          = "CTXMOB";
    
    // General Response Return Codes

    public static final int CMP_NO_ERROR = 0;
    /**
     * Result codes are reused across groups: 0 means no error in each group, but a nonzero code
     * means something different in each. For example, 1 is INVALID_FUNCTION here, SET_SCROLL_MODE
     * for display and UNSUPPORTED_BUTTON_ID for buttons, so read a code together with the group of
     * the response it came from.
     */
    public static final int CMP_ERROR_INVALID_FUNCTION = 1;    
    public static final int CMP_ERROR_NOT_FOUND = 2;
    public static final int CMP_ERROR_NOT_SUPPORTED = 3;
    public static final int CMP_ERROR_NULL_PARAMETER = 5;
    public static final int CMP_ERROR_CONVERTING_UTF8 = 8;
    public static final int CMP_ERROR_CONVERTING_UTF16_TO_UTF8 = 9;
    public static final int CMP_ERROR_REGISTERING_INTERFACES = 13;
    public static final int CMP_ERROR_NO_UNICODE_TRANSLATION = 43;
    
    public static final int CMP_ERROR_ACCESS_DENIED = 12;
    
    /**
     * Most display GET failures have a timeout code one higher, such as GET_SCROLL_MODE 6 and its
     * timeout 7. The exception is GET_ORIENTATION 3, whose timeout is 5.
     */
    public static final int CMP_DISPLAY_NO_ERROR = 0;        
    public static final int CMP_ERROR_SET_SCROLL_MODE = 1;
    public static final int CMP_ERROR_SET_ORIENTATION = 2;
    public static final int CMP_ERROR_GET_ORIENTATION = 3;
    public static final int CMP_ERROR_SET_VIEWPORT_ORIGIN = 4;
    public static final int CMP_ERROR_GET_ORIENTATION_TIMEOUT = 5;
    public static final int CMP_ERROR_GET_SCROLL_MODE = 6;
    public static final int CMP_ERROR_GET_SCROLL_MODE_TIMEOUT = 7;
    public static final int CMP_ERROR_GET_VIEWPORT_ORIGIN = 8;
    public static final int CMP_ERROR_GET_VIEWPORT_ORIGIN_TIMEOUT = 9;
    public static final int CMP_ERROR_GET_DISPLAY_SETTINGS = 10;
    public static final int CMP_ERROR_GET_DISPLAY_SETTINGS_TIMEOUT = 11;
    public static final int CMP_ERROR_GET_VIEWPORT = 12;
    public static final int CMP_ERROR_GET_VIEWPORT_TIMEOUT = 13;
    public static final int CMP_ERROR_SET_VIEWPORT = 14;
    public static final int CMP_ERROR_SET_ORIENTATION_SUPPORTED = 15;
    public static final int CMP_ERROR_GET_ORIENTATION_SUPPORTED = 16;
    public static final int CMP_ERROR_GET_ORIENTATION_SUPPORTED_TIMEOUT = 17;

    public static final int CMP_BUTTON_NO_ERROR = 0;
    public static final int CMP_ERROR_UNSUPPORTED_BUTTON_ID = 1;
    public static final int CMP_ERROR_SET_BUTTON_TARGET = 2;
    public static final int CMP_ERROR_GET_BUTTON_TARGET = 3;
    public static final int CMP_ERROR_GET_BUTTON_TARGET_TIMEOUT = 4;

    /**
     * For device properties, the GET failures 3 and 5 have timeouts 4 and 6.
     */
    public static final int CMP_DEVICE_NO_ERROR = 0;
    public static final int CMP_ERROR_INVALID_PROP_ID = 1;
    public static final int CMP_ERROR_INVALID_PROPERTY_TYPE = 2;
    public static final int CMP_ERROR_GET_DEVICE_STRING = 3;
    public static final int CMP_ERROR_GET_DEVICE_STRING_TIMEOUT = 4;
    public static final int CMP_ERROR_GET_DEVICE_BOOL = 5;
    public static final int CMP_ERROR_GET_DEVICE_BOOL_TIMEOUT = 6;
    public static final int CMP_ERROR_UNSUPPORTED_PROP_ID = 7;

    public static final int CMP_PHONE_NO_ERROR = 0;
    public static final int CMP_ERROR_START_PHONE_CALL = 1;
    public static final int CMP_ERROR_INVALID_PHONE_NUMBER = 2;
    public static final int CMP_ERROR_PHONE_NUMBER_TOO_LONG = 3;

    public static final int CMP_SMS_NO_ERROR = 0;
    public static final int CMP_ERROR_SEND_SMS = 1;
    
    public static final int CMP_CAMERA_NO_ERROR = 0;
    public static final int CMP_ERROR_TAKE_PICTURE = 1;
    public static final int CMP_ERROR_UNSUPPORTED_IMAGE_FORMAT = 3;
    public static final int CMP_ERROR_INVALID_PARAMETER = 4;
    public static final int CMP_ERROR_CAPTURE_REMOVE = 5;
    public static final int CMP_ERROR_CANCEL_TAKE_PICTURE = 6;
    public static final int CMP_ERROR_REMOVE_PICTURE = 7;

    public static final int CMP_ERROR_GET_PICTURE_STATE = 9;
    public static final int CMP_ERROR_GET_PICTURE_STATE_TIMEOUT = 8;
    public static final int CMP_ERROR_GET_PICTURE_FILENAME = 4;
    public static final int CMP_ERROR_GET_PICTURE_FILENAME_TIMEOUT = 5;
    
    /**
     * Capture results are not declared in numeric order. Picture, video and audio failures are 1
     * to 3, cancel is 6, and the remaining codes reach up to 42.
     */
    public static final int CMP_CAPTURE_NO_ERROR = 0;
    public static final int CMP_ERROR_CAPTURE_OPTIONS_TOO_LONG = 4;
    public static final int CMP_ERROR_AUDIO_RECORDING_DISABLED = 7;
    public static final int CMP_ERROR_CAPTURE_PICTURE = 1;
    public static final int CMP_ERROR_CAPTURE_VIDEO = 2;
    public static final int CMP_ERROR_CAPTURE_AUDIO = 3;
    public static final int CMP_ERROR_CAPTURE_CANCEL = 6;
    public static final int CMP_ERROR_NO_CAMERA = 2;
    public static final int CMP_ERROR_MISSING_INTERFACE = 10;
    public static final int CMP_ERROR_INVALID_SIZE = 11;
    public static final int CMP_ERROR_UTF8_TO_UTF16_LENGTH = 15;
    public static final int CMP_ERROR_UTF16_TO_UTF8_LENGTH = 16;
    public static final int CMP_ERROR_INVALID_FLAGS = 42;

    public static final int CMP_ERROR_COM_CREATE_INSTANCE = 7;
    public static final int CMP_ERROR_COM_INITIALIZE = 6;

    public static final int CMP_ERROR_UNRECOGNIZED_STORAGE_PATH = 27;
    public static final int CMP_ERROR_CLIENT_DRIVE_UNAVAILABLE = 44;
    public static final int CMP_ERROR_SD_CARD_UNMOUNTED = 45;
    /**
     * Picture availability is 0 for unavailable and 1 for available, so a zero-initialized value
     * reads as unavailable.
     */
    public static final int CMP_PICTURE_UNAVAILABLE = 0;
    public static final int CMP_DEVICE_CAMERA_FRONT = 0x1009;
    public static final int CMP_PICTURE_AVAILABLE = 1;
    public static final int CMP_ERROR_TIMEOUT = 14;
    
    /**
     * Thumbnail sizes are enumerated values from 0 to 5, not bits. MEDIUM (3) equals DEFAULT |
     * SMALL numerically, so compare with ==.
     */
    public static final int CMP_THUMBNAIL_NONE = 0x00000000;
    public static final int CMP_THUMBNAIL_DEFAULT = 0x00000001;
    public static final int CMP_THUMBNAIL_SMALL = 0x00000002;
    public static final int CMP_THUMBNAIL_MEDIUM = 0x00000003;
    public static final int CMP_THUMBNAIL_LARGE = 0x00000004;
    public static final int CMP_THUMBNAIL_CUSTOM = 0x00000005;

}
