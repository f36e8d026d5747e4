/*
 * showGoogleReview returns false and does nothing else.
 */
package com.bririmex.core;

public class ASSocialMediaRate {
    public boolean showGoogleReview() {
        return false;
    }
}
