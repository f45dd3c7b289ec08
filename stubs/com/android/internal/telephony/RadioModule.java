/*
 * Stand-in for the cellular module behind the OEM RIL hook, which cannot be had here. It answers
 * AT commands from its own settings: AT+<NAME>=<p0>[,<rest>] stores a setting, one per first
 * parameter; AT+<NAME>? lists them; AT+WDSI=? gives the indication levels; any other AT command
 * answers OK; anything else is rejected. reportIndication sends a +WDSI event as raw OEM data.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioModule implements Phone {
    private static final Pattern SET = Pattern.compile("AT\\+(\\w+)=([^,?]*)(,.*)?");
    private static final Pattern READ = Pattern.compile("AT\\+(\\w+)\\?");

    private final Map<String, TreeMap<String, String>> mSettings = new HashMap<>();
    private Handler mUnsolHandler;
    private int mUnsolWhat;
    private Object mUnsolObj;
    private Handler mSimRecordsHandler;

    @Override
    public void setOnUnsolOemHookRaw(Handler h, int what, Object obj) {
        mUnsolHandler = h;
        mUnsolWhat = what;
        mUnsolObj = obj;
    }

    @Override
    public void unSetOnUnsolOemHookRaw(Handler h) {
        if (mUnsolHandler == h) {
            mUnsolHandler = null;
        }
    }

    @Override
    public void registerForSimRecordsLoaded(Handler h, int what, Object obj) {
        mSimRecordsHandler = h; // there is no SIM, so its records never load
    }

    @Override
    public void unregisterForSimRecordsLoaded(Handler h) {
        if (mSimRecordsHandler == h) {
            mSimRecordsHandler = null;
        }
    }

    @Override
    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        String command = strings[2];
        if (!command.startsWith("AT")) {
            AsyncResult.forMessage(response, null,
                    new CommandException(CommandException.Error.INVALID_ARGUMENTS));
            response.sendToTarget();
            return;
        }
        List<String> result = new ArrayList<>();
        result.add(command);
        Matcher set = SET.matcher(command);
        Matcher read = READ.matcher(command);
        if (command.equals("AT+WDSI=?")) {
            result.add("+WDSI: (0-8191)");
        } else if (set.matches()) {
            String rest = set.group(3) == null ? "" : set.group(3);
            mSettings.computeIfAbsent(set.group(1), k -> new TreeMap<>())
                    .put(set.group(2), set.group(2) + rest);
        } else if (read.matches() && mSettings.containsKey(read.group(1))) {
            for (String value : mSettings.get(read.group(1)).values()) {
                result.add("+" + read.group(1) + ": " + value);
            }
        }
        result.add("OK");
        AsyncResult.forMessage(response, result.toArray(new String[0]), null);
        response.sendToTarget();
    }

    /** Reports +WDSI: event[,data] as raw OEM data: 0x07, the event, data as 10 ASCII bytes. */
    public void reportIndication(int event, String data) {
        byte[] raw = ("\u0007 " + String.format("%-10.10s", data)).getBytes(StandardCharsets.US_ASCII);
        raw[1] = (byte) event;
        if (mUnsolHandler != null) { // else no one listens
            mUnsolHandler.obtainMessage(mUnsolWhat, new AsyncResult(mUnsolObj, raw, null)).sendToTarget();
        }
    }
}
