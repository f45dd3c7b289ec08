/*
 * Stand-in for the phone's telephony layer, which cannot be had off a phone: only the members
 * Fota calls, as an interface. RadioModule answers them in place of the radio.
 */
package com.android.internal.telephony;

import android.os.Handler;
import android.os.Message;

public interface Phone {
    /** Raw unsolicited OEM data is sent to h under what, as an AsyncResult. */
    void setOnUnsolOemHookRaw(Handler h, int what, Object obj);

    void unSetOnUnsolOemHookRaw(Handler h);

    void registerForSimRecordsLoaded(Handler h, int what, Object obj);

    void unregisterForSimRecordsLoaded(Handler h);

    /** strings = {option, line mode, AT command, ""}; the reply comes back through response. */
    void invokeOemRilRequestStrings(String[] strings, Message response);
}
