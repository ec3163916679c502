/*
 * Translates an Android key code into the short key value of the ICA protocol, given by the
 * constants below. A code at or above KeyEvent.getMaxKeyCode() plus CITRIX_KEY_OFFSET carries the
 * ICA value directly, as the amount past that base. Every other code goes through a fixed table,
 * and a code the table lacks yields NOT_ICAKEY.
 */
package com.pelvaro.client.module.wd.ica30;

import android.view.KeyEvent;

public class ICAKeyConverter
{
  public static final short ICA_ESCAPE = 0;

  public static final short ICA_BACK_SPACE = 1;

  public static final short ICA_TAB = 2;

  public static final short ICA_ENTER = 3;

  public static final short ICA_CONTROL = 4;

  public static final short ICA_SHIFT = 5;

  public static final short ICA_RIGHT_SHIFT = 6;

  public static final short ICA_MULTIPLY = 7;

  public static final short ICA_ALT = 8;

  public static final short ICA_CAPS_LOCK = 10;

  public static final short ICA_F1 = 11;
  public static final short ICA_F2 = 12;
  public static final short ICA_F3 = 13;
  public static final short ICA_F4 = 14;
  public static final short ICA_F5 = 15;
  public static final short ICA_F6 = 16;
  public static final short ICA_F7 = 17;
  public static final short ICA_F8 = 18;
  public static final short ICA_F9 = 19;
  public static final short ICA_F10 = 20;
  public static final short ICA_SCROLL_LOCK = 21;
  public static final short ICA_NUMPAD7 = 22;
  public static final short ICA_NUMPAD8 = 23;
  public static final short ICA_NUMPAD9 = 24;
  public static final short ICA_NUMPAD4 = 25;
  public static final short ICA_NUMPAD5 = 26;
  public static final short ICA_NUMPAD6 = 27;
  public static final short ICA_NUMPAD1 = 28;
  public static final short ICA_NUMPAD2 = 29;
  public static final short ICA_NUMPAD3 = 30;
  public static final short ICA_NUMPAD0 = 31;

  public static final short ICA_SUBTRACT = 32;

  public static final short ICA_ADD = 33;
  public static final short ICA_DECIMAL = 34;
  public static final short ICA_F11 = 35;
  public static final short ICA_F12 = 36;
  public static final short ICA_NUM_LOCK = 37;
  public static final short ICA_NUMPAD_ENTER = 50;
  public static final short ICA_RIGHT_CONTROL = 51;
  public static final short ICA_DIVIDE = 52;
  public static final short ICA_RIGHT_ALT = 53;
  public static final short ICA_INSERT = 54;
  public static final short ICA_HOME = 55;
  public static final short ICA_PAGE_UP = 56;
  public static final short ICA_DELETE = 57;
  public static final short ICA_END = 58;
  public static final short ICA_PAGE_DOWN = 59;
  public static final short ICA_UP_KEY = 60;
  public static final short ICA_LEFT_KEY = 61;
  public static final short ICA_DOWN_KEY = 62;
  public static final short ICA_RIGHT_KEY = 63;
  public static final short ICA_WINDOWS = 64;
  public static final short ICA_RIGHT_WINDOWS = 65;
  public static final short ICA_PAUSE = 67;
  public static final short ICA_PRINTSCREEN = 68;

  public static final short ICA_HANKAKU = 69;
  public static final short ICA_MUHENKAN = 70;
  public static final short ICA_HENKAN = 71;
  public static final short ICA_HIRAGANA = 72;

  /**
   * The table in getICAKey produces neither of these negative values.
   */
  public static final short ICA_EISU = -2;

  public static final short ICA_INPUT_ON_OFF = -3;

  /**
   * Returned by getICAKey for any key code the table does not list.
   */
  public static final short NOT_ICAKEY = -1;

  /**
   * Gap above the highest Android key code before direct ICA values begin; e.g. keyCode
   * getMaxKeyCode() + 10 + 55 yields 55, ICA_HOME.
   */
  public static final int CITRIX_KEY_OFFSET = 10;

  /**
   * Returns false for every key code without reading the argument.
   */
  public static boolean needSpecialProcess(int keyCode)
  {
    return false;
  }

  public static short getICAKey(int keyCode, char ch, int metaState) {
    // Starts at NOT_ICAKEY, so an unmatched code passes through the switch unchanged.
    short icaKey = -1;

    // key codes above the Android range carry an ICA key directly
    if (keyCode >= KeyEvent.getMaxKeyCode() + CITRIX_KEY_OFFSET)
    {
      // The cast keeps only the low 16 bits, so a difference above 32767 wraps to a negative
      // short.
      icaKey = (short)(keyCode - KeyEvent.getMaxKeyCode() - CITRIX_KEY_OFFSET);
    } else {
      switch (keyCode) {
      // Case labels are Android key codes, and each assigned number equals one of the ICA
      // constants above; e.g. 61 is ICA_LEFT_KEY, and 19 to 22 give the four arrow keys.
      case 21:
        icaKey = 61;
        break;
      case 22:
        icaKey = 63;
        break;
      case 19:
        icaKey = 60;
        break;
      case 20:
        icaKey = 62;
        break;
      // Two Android codes share ICA_ENTER.
      case 23:
      case 66:
        icaKey = 3;
        break;
      case 67:
        icaKey = 1;
        break;
      case 61:
        icaKey = 2;
        break;
      // 57 and 58 give ICA_ALT and ICA_RIGHT_ALT, 59 and 60 give the two shifts, and 113 and 114
      // give the two controls.
      case 57:
        icaKey = 8;
        break;
      case 58:
        icaKey = 53;
        break;
      case 59:
        icaKey = 5;
        break;
      case 60:
        icaKey = 6;
        break;
      case 113:
        icaKey = 4;
        break;
      case 114:
        icaKey = 51;
        break;
      case 115:
        icaKey = 10;
        break;
      // 131 to 140 map in order onto ICA_F1 to ICA_F10; ICA_F11 and ICA_F12 come later, from 141
      // and 142.
      case 131:
        icaKey = 11;
        break;
      case 132:
        icaKey = 12;
        break;
      case 133:
        icaKey = 13;
        break;
      case 134:
        icaKey = 14;
        break;
      case 135:
        icaKey = 15;
        break;
      case 136:
        icaKey = 16;
        break;
      case 137:
        icaKey = 17;
        break;
      case 138:
        icaKey = 18;
        break;
      case 139:
        icaKey = 19;
        break;
      case 140:
        icaKey = 20;
        break;
      case 116:
        icaKey = 21;
        break;
      // Number-pad digits do not follow Android code order: 151 to 153 give ICA_NUMPAD7 to 9, 148
      // to 150 give 4 to 6, 145 to 147 give 1 to 3, and 144 gives ICA_NUMPAD0.
      case 151:
        icaKey = 22;
        break;
      case 152:
        icaKey = 23;
        break;
      case 153:
        icaKey = 24;
        break;
      case 148:
        icaKey = 25;
        break;
      case 149:
        icaKey = 26;
        break;
      case 150:
        icaKey = 27;
        break;
      case 145:
        icaKey = 28;
        break;
      case 146:
        icaKey = 29;
        break;
      case 147:
        icaKey = 30;
        break;
      case 144:
        icaKey = 31;
        break;
      // 156 to 158 give ICA_SUBTRACT, ICA_ADD and ICA_DECIMAL; ICA_MULTIPLY and ICA_DIVIDE come
      // from 155 and 154 further down.
      case 156:
        icaKey = 32;
        break;
      case 157:
        icaKey = 33;
        break;
      case 158:
        icaKey = 34;
        break;
      case 141:
        icaKey = 35;
        break;
      case 142:
        icaKey = 36;
        break;
      case 143:
        icaKey = 37;
        break;
      // 160 gives the separate ICA_NUMPAD_ENTER, not ICA_ENTER.
      case 160:
        icaKey = 50;
        break;
      case 154:
        icaKey = 52;
        break;
      // 124, 122, 92, 112, 123 and 93 give ICA_INSERT, ICA_HOME, ICA_PAGE_UP, ICA_DELETE, ICA_END
      // and ICA_PAGE_DOWN.
      case 124:
        icaKey = 54;
        break;
      case 122:
        icaKey = 55;
        break;
      case 92:
        icaKey = 56;
        break;
      case 112:
        icaKey = 57;
        break;
      case 123:
        icaKey = 58;
        break;
      case 93:
        icaKey = 59;
        break;
      // ICA_ESCAPE is 0, which is a valid key here, unlike -1.
      case 111:
        icaKey = 0;
        break;
      case 117:
        icaKey = 64;
        break;
      case 118:
        icaKey = 65;
        break;
      case 121:
        icaKey = 67;
        break;
      case 120:
        icaKey = 68;
        break;
      // 211 and 213 to 215 give ICA_HANKAKU through ICA_HIRAGANA; 212 is not listed and returns
      // NOT_ICAKEY.
      case 211:
        icaKey = 69;
        break;
      case 213:
        icaKey = 70;
        break;
      case 214:
        icaKey = 71;
        break;
      case 215:
        icaKey = 72;
        break;
      case 155:
        icaKey = 7;
        break;
      }
    }

    // The result depends only on keyCode, not on ch or metaState.
    return icaKey;
  }
}
