/*
 * Declares the input callbacks a consumer receives: key events inherited from KeyEvent.Callback
 * plus touch, generic-motion and trackball events, with an optional onUpdate hook. InputLogger
 * decorates a listener so each callback logs a description of its arguments, delegates to the
 * wrapped listener, then logs the value it returned.
 */
package com.pelvaro.hdx.client.gui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvaro.hdx.client.LogHelper;

import java.util.Arrays;

public interface InputListener extends KeyEvent.Callback
{
    public class InputLogger
    {
        /**
         * Each extra argument is prefixed by ", " before the closing parenthesis; with none, only
         * ")" is added.
         */
        private static StringBuilder appendArgs(StringBuilder builder, String... args)
        {
            for (String arg : args)
            {
                builder.append(", ");
                builder.append(arg);
            }

            builder.append(")");

            return builder;
        }

        /**
         * The character for the event's own meta state, for no meta state, and for meta state 1,
         * which is shift on.
         */
        private static int[] unicodeChars(KeyEvent event)
        {
            return new int[] {event.getUnicodeChar(), event.getUnicodeChar(0), event.getUnicodeChar(1)};
        }

        private static String describeKeyEvent(String methodName, int keyCode, KeyEvent event, String... args)
        {
            // getCharacters can return null, which is logged as an empty string.
            String chars = event.getCharacters();
            StringBuilder builder = new StringBuilder(methodName)
                    .append("(")
                    .append(keyCode)
                    .append(", ")
                    .append(event.toString())
                    .append(", characters=\"").append(chars != null ? chars : "").append("\"")
                    .append(", unicodeChar=").append(Arrays.toString(unicodeChars(event)));

            // Example: onKeyMultiple with key code 29 and "count=3" yields onKeyMultiple(29,
            // <event>, characters="", unicodeChar=[...], count=3).
            return appendArgs(builder, args).toString();
        }

        private static String describeMotionEvent(String methodName, MotionEvent event, String... args)
        {
            StringBuilder builder = new StringBuilder(methodName)
                    .append("(")
                    .append(event.toString());

            return appendArgs(builder, args).toString();
        }

        /**
         * A null logger returns the listener itself, so there is no wrapping when logging is off.
         */
        public static InputListener wrapWithLogging(InputListener wrapped, LogHelper.Logger logger)
        {
            if (logger == null)
            {
                return wrapped;
            }

            return new InputListener()
            {
                @Override
                public boolean onGenericMotionEvent(MotionEvent event)
                {
                    // Scroll actions also log the horizontal and vertical scroll axis values.
                    if (event.getAction() != MotionEvent.ACTION_SCROLL)
                    {
                        logger.log(describeMotionEvent("onGenericMotionEvent", event));
                    }
                    else
                    {
                        logger.log(describeMotionEvent("onGenericMotionEvent", event,
                                "axis_hscroll=" + event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                                "axis_vscroll=" + event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
                    }

                    // If the wrapped call throws, the exception passes through and no result line
                    // is logged.
                    boolean ret = wrapped.onGenericMotionEvent(event);

                    logger.log("onGenericMotionEvent() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    logger.log(describeKeyEvent("onKeyDown", keyCode, event));

                    boolean ret = wrapped.onKeyDown(keyCode, event);

                    logger.log("onKeyDown() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onKeyLongPress(int keyCode, KeyEvent event)
                {
                    logger.log(describeKeyEvent("onKeyLongPress", keyCode, event));

                    boolean ret = wrapped.onKeyLongPress(keyCode, event);

                    logger.log("onKeyLongPress() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
                {
                    logger.log(describeKeyEvent("onKeyMultiple", keyCode, event, "count=" + repeatCount));

                    boolean ret = wrapped.onKeyMultiple(keyCode, repeatCount, event);

                    logger.log("onKeyMultiple() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event)
                {
                    logger.log(describeKeyEvent("onKeyUp", keyCode, event));

                    boolean ret = wrapped.onKeyUp(keyCode, event);

                    logger.log("onKeyUp() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onTouchEvent(MotionEvent event)
                {
                    logger.log(describeMotionEvent("onTouchEvent", event));

                    boolean ret = wrapped.onTouchEvent(event);

                    logger.log("onTouchEvent() returned " + ret);

                    return ret;
                }

                @Override
                public boolean onTrackballEvent(MotionEvent event)
                {
                    logger.log(describeMotionEvent("onTrackballEvent", event));

                    boolean ret = wrapped.onTrackballEvent(event);

                    logger.log("onTrackballEvent() returned " + ret);

                    return ret;
                }
            };
        }
    }

    /**
     * One shared event with times 0, action 0 (ACTION_DOWN), position 0,0 and meta state 0,
     * created once when the interface is initialized.
     */
    public static final MotionEvent NO_MOTION_EVENT = MotionEvent.obtain(0,0,0,0,0,0);

    boolean onTouchEvent(MotionEvent event);
    boolean onGenericMotionEvent(MotionEvent event);
    boolean onTrackballEvent(MotionEvent event);

    /**
     * Empty default, so implementations override it only when they react to updates.
     */
    default void onUpdate(BaseImeConnection touchInputController) {
    }
}
