/*
 * Checks the session rules of the UserSessionManager singleton and two PrefsUtils rules. Each
 * session test plants a start time, in epoch seconds, under "auth.session.start" in the "auth"
 * preferences. It then reads back through checkLogin or hash. setUp makes the singleton open this
 * test's preferences and logs out first, so no earlier test's session leaks in.
 */
package ru.lornelix.client.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import ru.lornelix.client.utils.PrefsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Session expiry (20 min) and the 5-minute window for reopening an inspection. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * The same preferences the manager reads, used here to write session starts directly.
     */
    private SharedPreferences auth;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives Robolectric's per-test application: let it open this test's prefs.
        Field prefs = UserSessionManager.class.getDeclaredField("sharedPreferences");
        prefs.setAccessible(true);
        prefs.set(UserSessionManager.getInstance(), null);
        // Clears any session an earlier test stored before the test's own checks start.
        UserSessionManager.getInstance().logout();
        auth = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    /** A session start stored by an earlier run, seconds ago. */
    private boolean checkLoginStartedSecondsAgo(long seconds) {
        UserSessionManager.getInstance().logout();
        // commit() writes synchronously, so checkLogin sees the planted value at once.
        auth.edit().putLong("auth.session.start", System.currentTimeMillis() / 1000 - seconds).commit();
        return UserSessionManager.getInstance().checkLogin();
    }

    @Test
    public void sessionExpiresAfterTwentyMinutes() {
        UserSessionManager usm = UserSessionManager.getInstance();
        assertFalse(usm.checkLogin());
        usm.login("hash");
        assertTrue(usm.checkLogin());

        // 1190 s is still valid and 1200 s is not, so a session is already expired at exactly 20
        // minutes.
        assertTrue(checkLoginStartedSecondsAgo(1190));
        assertFalse(checkLoginStartedSecondsAgo(1200));
        // expiry logs out: the stored start is gone
        assertFalse(auth.contains("auth.session.start"));
        assertFalse(usm.checkLogin());
    }

    @Test
    public void hashHidesPasswordAndExpiredSessionGivesNone() {
        UserSessionManager usm = UserSessionManager.getInstance();
        // The hash is Base64 with NO_WRAP; decoding it must not reveal the password in plain text.
        String hash = UserSessionManager.toHash("А123ВС77", "driver1");
        assertFalse(new String(Base64.decode(hash, Base64.NO_WRAP), StandardCharsets.UTF_8).contains("driver1"));
        usm.login(hash);
        assertEquals(hash, usm.hash());
        // expired since an earlier run: no hash, and the session stays ended
        usm.logout();
        auth.edit().putLong("auth.session.start", System.currentTimeMillis() / 1000 - 1200).commit();
        // hash() applies the same expiry as checkLogin and returns null once 1200 s have passed.
        assertNull(usm.hash());
        assertFalse(usm.checkLogin());
    }

    @Test
    public void locationReadsZeroBeforeAnySave() {
        // A delta of 0 demands exactly zero when no location was ever saved.
        assertEquals(0, PrefsUtils.getLatitude(), 0);
        assertEquals(0, PrefsUtils.getLongitude(), 0);
    }

    @Test
    public void previewIsPermissibleForFiveMinutes() {
        // With no start date stored the window is closed.
        assertFalse(PrefsUtils.isPermissibleDate());
        // This start date is in milliseconds, unlike the session start. 240 000 ms, four minutes,
        // is inside the window, and 300 000 ms, exactly five minutes, is already outside.
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - 240_000);
        assertTrue(PrefsUtils.isPermissibleDate());
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - 300_000);
        assertFalse(PrefsUtils.isPermissibleDate());
    }
}
