/* Stand-in for the AdMob mediation adapter (not served to this build): see stubs/README.md. Used by class literal only. */
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the real adapter class.
 */
public final class AdMobAdapter {
}
