// Stand-in for the Facebook Audience Network SDK (not served here): every load reports "no fill".
package com.facebook.ads;

public enum AdSize {
    RECTANGLE_HEIGHT_250
}
