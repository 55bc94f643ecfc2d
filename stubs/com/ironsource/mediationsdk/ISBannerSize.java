// Stand-in for the IronSource mediation SDK (not served here): every load reports "no fill".
package com.ironsource.mediationsdk;

public enum ISBannerSize {
    SMART
}
