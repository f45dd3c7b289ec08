/*
 * Stand-in for the phone's telephony layer: makes the one Phone of the process, a RadioModule.
 * Under Robolectric each test has its own application, and so its own module.
 */
package com.android.internal.telephony;

import android.content.Context;

/**
 * getDefaultPhone gives null before makeDefaultPhone, where Android's throws
 * IllegalStateException.
 */
public class PhoneFactory {
    private static Context sContext;
    private static Phone sPhone;

    public static void makeDefaultPhone(Context context) {
        if (sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sPhone = new RadioModule();
        }
    }

    public static Phone getDefaultPhone() {
        return sPhone;
    }
}
