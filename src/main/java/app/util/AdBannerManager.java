/*
 * Holds process-wide state for a single IronSource banner: whether it is shown, ready, paused or
 * auto-loading, plus a retry budget and a minimum interval between load requests. Callers are
 * expected to call initialize once with an Activity before using the banner, and getOrCreateBanner
 * then reuses one layout until destroyBanner clears it. The retry budget works as a cycle:
 * hasAttemptsLeft and isIntervalElapsed gate a request, recordAttempt counts it, adjustLimit
 * extends the budget, and reset starts a new cycle.
 */
package app.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateUtils;

import banner.BannerEntry;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import its.myapps.eyecolorchanger.R;

import java.util.ArrayList;
import java.util.List;

public class AdBannerManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares these fields.
     */
    private static final AdBannerManager instance = new AdBannerManager();

    private IronSourceBannerLayout banner;
    private List<BannerEntry> banners = new ArrayList<>();

    private boolean shown;
    private boolean ready;
    private boolean autoLoad = true;
    private boolean paused;
    private boolean initialized;

    /**
     * attempts counts requests in the current cycle, limit is the current cap, baseLimit is the
     * cap that reset restores and the step adjustLimit adds, and maxLimit is the ceiling for
     * extensions.
     */
    private int attempts = 0;
    private int baseLimit = 2;
    private int limit = 2;
    private int maxLimit = 4;
    private float interstitialGapMinutes = 3F;
    private boolean testMode = false;
    private double intervalMinutes = 1.0;
    private long lastRequestTime;

    private Typeface typeface;

    public static AdBannerManager getInstance() {
        return instance;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public void setInitialLimit(int initialLimit) {
        this.baseLimit = initialLimit;
        this.limit = initialLimit;
    }

    public boolean hasAttemptsLeft() {
        return attempts < limit;
    }

    /**
     * Extends the cap only once attempts has reached it, and never past maxLimit; with base 2 and
     * max 4, hitting 2 attempts raises limit to 4, and hitting 4 leaves it at 4. With base 3 and
     * max 4, the step is min(1, 3) = 1.
     */
    public void adjustLimit() {
        if (attempts == limit && attempts < maxLimit) {
            limit += Math.min(maxLimit - attempts, baseLimit);
        }
    }

    public double getInterstitialGapMinutes() {
        return interstitialGapMinutes;
    }

    public void setInterstitialGapMinutes(float interstitialGapMinutes) {
        this.interstitialGapMinutes = interstitialGapMinutes;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setIntervalMinutes(double minutes) {
        this.intervalMinutes = minutes;
    }

    /**
     * Uses uptime, which stops during deep sleep, so sleeping time does not count. lastRequestTime
     * starts at 0, so the first check passes once uptime exceeds the interval, which is 60000 ms
     * at the default of 1 minute.
     */
    public boolean isIntervalElapsed() {
        return SystemClock.uptimeMillis() - lastRequestTime > intervalMinutes * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Stamps the time as well as counting, so isIntervalElapsed measures from the latest request.
     */
    public void recordAttempt() {
        lastRequestTime = SystemClock.uptimeMillis();
        attempts++;
    }

    public void reset() {
        attempts = 0;
        limit = baseLimit;
    }

    public IronSourceBannerLayout getBanner() {
        return banner;
    }

    public List<BannerEntry> getBanners() {
        return banners;
    }

    public void setBanners(List<BannerEntry> banners) {
        this.banners = banners;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Builds the layout lazily with the first Activity passed; later calls return that same layout
     * whatever Activity they pass.
     */
    public IronSourceBannerLayout getOrCreateBanner(Activity activity) {
        if (banner == null) {
            banner = IronSource.createBanner(activity, ISBannerSize.SMART);
        }
        return banner;
    }

    /**
     * Drops the reference even when the layout was already destroyed, so the next
     * getOrCreateBanner builds a fresh one.
     */
    public void destroyBanner() {
        if (banner != null && !banner.isDestroyed()) {
            IronSource.destroyBanner(banner);
        }
        banner = null;
    }

    /**
     * The flag makes IronSource.init run once per process; the app key comes from a string
     * resource.
     */
    public void initialize(Activity activity) {
        if (!initialized) {
            String appKey = activity.getResources().getString(R.string.is_init_id);
            IronSource.init(activity, appKey, IronSource.AD_UNIT.BANNER);
            initialized = true;
        }
    }
}
