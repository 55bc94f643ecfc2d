package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of AdBannerManager: how the attempt limit grows, and the interval between requests. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerManagerTest {
    private final AdBannerManager manager = AdBannerManager.getInstance();

    /** The limit grows by the base once attempts reach it, up to the maximum. */
    @Test
    public void limitGrowsInStepsUpToTheMaximum() {
        manager.setInitialLimit(2);
        manager.setMaxLimit(5);
        manager.reset();
        StringBuilder left = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            manager.adjustLimit();
            left.append(manager.hasAttemptsLeft() ? 'y' : 'n');
            manager.recordAttempt();
        }
        assertEquals("yyyyyn", left.toString());
    }

    /** A request is due only when more than the interval has passed since the last one. */
    @Test
    public void intervalCountsFromTheLastRequest() {
        manager.setIntervalMinutes(1.0);
        manager.recordAttempt();
        SystemClock.sleep(59_000);
        assertFalse(manager.isIntervalElapsed());
        SystemClock.sleep(2_000);
        assertTrue(manager.isIntervalElapsed());
    }
}
