/*
 * Plays Fota's jobs through Start as a user would, with RadioModule answering in place of the
 * cellular module, and checks the replies, toasts, started activities and stored preferences. Each
 * test gets a freshly launched Fota from launch. Module settings outlive a relaunch within a test,
 * because PhoneFactory keeps one module per application.
 */
package com.android.swifota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncResult;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of shared/JOBS.md, played through Start as a user would, with the module answering. */
@RunWith(RobolectricTestRunner.class)
public class FotaTest {
    private final Start app = new Start();
    private String launched;

    @Before
    public void launch() {
        launched = app.launch();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app.fota);
    }

    /** Plays the steps and returns what came of the last. */
    private String play(String... steps) {
        String out = "";
        // Earlier outputs are dropped. Start.news reports only text new since the previous step,
        // so the result covers just the last step, and is "" when no steps are given.
        for (String step : steps) {
            out = app.act(step);
        }
        return out;
    }

    @Test
    public void startShowsRepliesAndLoadsModuleSettings() {
        assertEquals("[FOTA]\nOK\r\nOK\r\n+WDSI: (0-8191)\r\nOK\r\n", launched);
        play("AT+WDSC=3,60", "AT+WDSS=0,\"net\",\"u\"");
        // Relaunching makes Fota read the module's settings back into preferences. Typed commands
        // were upper-cased, so "net" comes back as NET.
        app.launch();
        assertEquals("60", prefs().getString("polltime", null));
        assertEquals("NET", prefs().getString("avmsapn", null));
        assertEquals("U", prefs().getString("avmsuser", null));
    }

    @Test
    public void typedCommandIsStrippedAndUpperCased() {
        // Spaces are removed and letters upper-cased before sending, so the module stores 3,45
        // under WDSC.
        assertEquals("OK\r\n", play(" at + wdsc = 3 , 45 "));
        assertEquals("+WDSC: 3,45\r\nOK\r\n", play("AT+WDSC?"));
    }

    @Test
    public void shortOrRejectedCommandsSayWhy() {
        play("a");
        // play returns only new text, so the whole response box is read for the message about a
        // command too short to send.
        assertEquals("---Invalid command---", app.response());
        // Without the AT prefix, the module fails the request with a CommandException, which Fota
        // prints after "Exception:".
        assertEquals("Exception:com.android.internal.telephony.CommandException: INVALID_ARGUMENTS\n\n",
                play("xyz"));
    }

    @Test
    public void settingsRefreshProfileAndStoreEdits() {
        play("AT+WDSS=0,APN1");
        // Settings first reads the profile from the module, so its reply shows, and then Start
        // builds the started settings screen.
        assertEquals("+WDSS: 0,APN1\r\nOK\r\nstarted: .FotaPerf\n", play("Settings"));
        assertEquals("APN1", prefs().getString("avmsapn", null));
        assertNull(app.settings.findPreference("pdp_settings"));
        assertNull(app.settings.findPreference("authtype"));
        for (String key : new String[] {"polltime", "autodownload", "autoinstall", "avmsapn", "avmsuser", "avmspwd"}) {
            assertNotNull(key, app.settings.findPreference(key));
        }
        play("Poll time=30", "Auto install=false");
        assertEquals("30", prefs().getString("polltime", null));
        assertFalse(prefs().getBoolean("autoinstall", true));
    }

    @Test
    public void applySendsSettingsKeepingUserPlaceBeforePassword() {
        assertEquals("toast: New Configuration Applied !\n",
                play("Settings", "Poll time=60", "Auto download=false", "APN=net", "Password=p", "Apply settings"));
        // Checkboxes go out inverted: auto download set to false is sent as WDSC 1,1, while auto
        // install left checked goes out as 2,0.
        assertEquals("+WDSC: 1,1\r\n+WDSC: 2,0\r\n+WDSC: 3,60\r\nOK\r\n", play("AT+WDSC?"));
        // The empty user still keeps its place between APN and password, giving net,,p.
        assertEquals("+WDSS: 0,net,,p\r\nOK\r\n", play("AT+WDSS?"));
        play("Settings");
        assertEquals("", prefs().getString("avmsuser", null));
    }

    @Test
    public void applyDefaultsSendsCheckedAsZeroAndNoProfile() {
        assertEquals("toast: New Configuration Applied !\n", play("Apply settings"));
        // With the defaults, both checkboxes are checked, so both are sent as 0, and poll time
        // goes out as 1.
        assertEquals("+WDSC: 1,0\r\n+WDSC: 2,0\r\n+WDSC: 3,1\r\nOK\r\n", play("AT+WDSC?"));
        // The module lists no WDSS line, so no profile was sent.
        assertEquals("OK\r\n", play("AT+WDSS?"));
    }

    @Test
    public void startServiceSendsIndexAndBlocksApply() {
        assertEquals("OK\r\n+WDSS: 1,1\r\nOK\r\ntoast: AVMS service started !\n", play("Start service"));
        // Starting set the indication levels to 8191 and the session flag to 1,1. The flag then
        // makes Apply refuse, so no WDSC was sent.
        assertEquals("+WDSI: 8191\r\nOK\r\n", play("AT+WDSI?"));
        assertEquals("toast: AVMS already Connected...\nConfiguration is not allowed!\n", play("Apply settings"));
        assertEquals("OK\r\n", play("AT+WDSC?"));
    }

    @Test
    public void stopServiceAllowsApply() {
        play("Start service");
        assertEquals("OK\r\n+WDSS: 1,0\r\nOK\r\ntoast: AVMS service stopped !\n", play("Stop service"));
        assertEquals("toast: New Configuration Applied !\n", play("Apply settings"));
    }

    @Test
    public void sessionFlagFollowsModuleReplies() {
        // Fota takes the session flag from any WDSS read reply, not only from its own start and
        // stop actions.
        play("AT+WDSS=1,1", "AT+WDSS?");
        assertTrue(play("Apply settings").contains("already Connected"));
        play("AT+WDSS=1,0", "AT+WDSS?");
        assertTrue(play("Apply settings").contains("Applied"));
    }

    @Test
    public void configAndPdpRepliesAreStored() {
        play("AT+WDSC=1,1", "AT+WDSC=2,0", "AT+WDSC=3,60", "AT+WDSC?", "AT+WPPP=1,2,\"u\",\"p\"", "AT+WPPP?");
        // WDSC 1,1 unchecks auto download and 2,0 checks auto install. WPPP values arrive
        // upper-cased and without quotes.
        assertEquals(false, prefs().getAll().get("autodownload"));
        assertEquals(true, prefs().getAll().get("autoinstall"));
        assertEquals("60", prefs().getString("polltime", null));
        assertEquals("1", prefs().getString("authtype", null));
        assertEquals("2", prefs().getString("profileid", null));
        assertEquals("U", prefs().getString("username", null));
        assertEquals("P", prefs().getString("password", null));
    }

    @Test
    public void aboutShowsToast() {
        assertEquals("toast: FOTA Sample App\n", play("About"));
    }

    @Test
    public void indicationShowsTextAndDataAndRaisesFota() {
        // Event 9 prints its text, the data padded to ten characters and a time stamp, then starts
        // Fota.
        assertTrue(play("+WDSI: 9,12345").matches(
                "Package available, size:\r\n12345     \n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\nstarted: .Fota\n"));
        assertTrue(play("+WDSI: 6,12345").matches("Session started\r\n[-\\d]{10} [:\\d]{8}\nstarted: .Fota\n"));
    }

    @Test
    public void rawDataNotStartingWith07ChangesNothing() throws Exception {
        // The handler is private, so reflection reaches it to deliver raw data directly.
        Field status = Fota.class.getDeclaredField("mATCommandStatus");
        status.setAccessible(true);
        // The first byte is 0x01, not the 0x07 that RadioModule.reportIndication puts first, so
        // Fota must show nothing.
        byte[] raw = {0x01, 0x09, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        ((Handler) status.get(app.fota)).obtainMessage(1008, new AsyncResult(null, raw, null)).sendToTarget();
        assertEquals("", app.news());
    }
}
