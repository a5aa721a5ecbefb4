/*
 * Singleton switch for debug logging: setEnabled flips one flag shared by every caller, and both
 * log methods write to Log.d only while it is on.
 */
package com.calnonex.koala.koalahttp;

import android.util.Log;

public class KoalaLogger {

    private static KoalaLogger instance;

    /**
     * Off until setEnabled(true) is called, so nothing is logged by default.
     */
    private boolean enabled = false;

    private KoalaLogger() {
    }

    static KoalaLogger getInstance() {
        if (instance == null) {
            synchronized (KoalaLogger.class) {
                if (instance == null) {
                    instance = new KoalaLogger();
                }
            }
        }
        return instance;
    }

    public static void setEnabled(boolean enabled) {
        getInstance().enabled = enabled;
    }

    void logText(String tag, String msg) {
        if (getInstance().enabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Serializes with JsonUtil before logging; a serialization exception is logged as a message
     * instead of being thrown.
     */
    void logObject(String tag, Object object) {
        if (getInstance().enabled) {
            try {
                final String msg = JsonUtil.toJson(object);
                Log.d(tag, msg);
            } catch (Exception e) {
                String err = "Println Error e = " + e.getMessage();
                Log.d(tag, err);
            }
        }
    }

}
