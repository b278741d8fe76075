package ru.lornelix.client;

import android.os.Looper;

import androidx.core.content.FileProvider;

import net.gotev.uploadservice.observer.request.GlobalRequestObserver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server replacement, per-test state, a bounded wait on background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the server replacement and drops what static fields keep from an earlier test's app:
     * FileProvider's roots (each test has new folders) and all upload observers but this app's.
     */
    public static void setUp() throws Exception {
        server.InspectionServer.start();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        while (GlobalRequestObserver.DELEGATES.size() > 1) GlobalRequestObserver.DELEGATES.remove(0);
    }

    /** Waits, up to 20 s, for background work to post to an idle main looper, then runs that one message alone. */
    public static void runFirstPosted() throws InterruptedException {
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Runs the main looper, up to 20 s, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
