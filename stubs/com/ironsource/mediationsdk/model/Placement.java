// Stand-in for the IronSource mediation SDK (not served here): every load reports "no fill".
// No reward is ever granted, so a placement carries nothing.
package com.ironsource.mediationsdk.model;

public class Placement {
}
