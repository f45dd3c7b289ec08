/*
 * Hosts Fota under Robolectric and turns text steps into user actions. act decides whether a step
 * is a menu title, an indication, a preference edit or a typed command. news then idles the main
 * looper so replies arrive, and collects what changed. Preference steps work only after a Settings
 * step, because news builds the settings activity.
 */
package com.android.swifota;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.RadioModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the app's host here. Launches Fota as Android does, then plays the
 * steps of -Dinput, split at '|': an AT command typed into the command box and sent with Enter, a
 * menu item's title, "<preference title>=<value>" on the settings screen that Settings opened, or
 * "+WDSI: <event>[,<data>]" for the module to report. After each it prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    Fota fota;
    /**
     * Null until news sees FotaPerf started; act then finds preferences by title on it.
     */
    FotaPerf settings;
    /**
     * Response text already reported, so news returns only what was added since.
     */
    private String shown = "";
    private int toasts;

    @Test
    public void run() {
        System.out.print(launch());
        for (String step : System.getProperty("input", "").split("\\|")) {
            // An unset property splits into one empty step, which is skipped.
            if (!step.isEmpty()) {
                System.out.print("> " + step + "\n" + act(step));
            }
        }
    }

    /** Starts Fota from the launcher intent; returns its title and what it shows. */
    String launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.android.swifota");
        fota = Robolectric.buildActivity(Fota.class, launcher).setup().visible().get();
        return "[" + fota.getTitle() + "]\n" + news();
    }

    /** Does one step as a user would; returns what came of it. */
    String act(String step) {
        // The options menu is rebuilt on each step so the step can be matched against its titles.
        RoboMenu menu = new RoboMenu(fota);
        fota.onCreateOptionsMenu(menu);
        MenuItem item = menu.findMenuItem(step);
        int eq = step.indexOf('=');
        // Only the text before the first '=' is a title. "Poll time=30" finds Poll time with value
        // 30, while "AT+WDSC=3,60" finds no title AT+WDSC and is typed.
        Preference pref = settings == null || eq < 0
                ? null : find(settings.getPreferenceScreen(), step.substring(0, eq));
        String value = step.substring(eq + 1);
        // Menu titles win over everything else, then indications, then preference edits, and
        // anything left is typed.
        if (item != null) {
            fota.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } else if (step.startsWith("+WDSI:")) {
            String[] event = step.substring(6).trim().split(",", 2);
            ((RadioModule) PhoneFactory.getDefaultPhone()).reportIndication(
                    Integer.parseInt(event[0]), event.length > 1 ? event[1] : "");
        } else if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked(Boolean.parseBoolean(value));
        } else if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(value);
        } else {
            EditText box = fota.findViewById(R.id.edit_cmdstr);
            box.setText(step);
            // Enter in the command box is what sends the text.
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        String out = news();
        if (pref != null) {
            // Reads back what shared preferences now hold for the key, to show the edit was
            // stored.
            out += "stored " + pref.getKey() + "=" + PreferenceManager
                    .getDefaultSharedPreferences(fota).getAll().get(pref.getKey()) + "\n";
        }
        return out;
    }

    String response() {
        return ((EditText) fota.findViewById(R.id.edit_response)).getText().toString();
    }

    /** Lets the module's replies arrive; returns new response text, toasts, started activities. */
    String news() {
        // Replies are posted to the main looper, so they appear only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String now = response();
        // If the box no longer begins with what was shown, it was replaced, and all of it counts
        // as new.
        String out = now.startsWith(shown) ? now.substring(shown.length()) : now;
        shown = now;
        if (!out.isEmpty() && !out.endsWith("\n")) {
            out += "\n";
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // Only the latest toast is reported, even if several were shown since the last step.
            out += "toast: " + ShadowToast.getTextOfLatestToast().toString().trim() + "\n";
        }
        // Drains every activity start since the last call. A FotaPerf start is built so later
        // preference steps can reach it.
        for (Intent started; (started = shadowOf(fota).getNextStartedActivity()) != null; ) {
            out += "started: " + started.getComponent().getShortClassName() + "\n";
            if (started.getComponent().getClassName().equals(FotaPerf.class.getName())) {
                settings = Robolectric.buildActivity(FotaPerf.class, started).setup().get();
            }
        }
        return out;
    }

    /** The preference titled title on the screen, or null. */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // String.valueOf keeps a null title from throwing. The search is depth first and
            // returns the first match.
            if (title.equals(String.valueOf(pref.getTitle()))) {
                return pref;
            }
            if (pref instanceof PreferenceGroup && (pref = find((PreferenceGroup) pref, title)) != null) {
                return pref;
            }
        }
        return null;
    }
}
