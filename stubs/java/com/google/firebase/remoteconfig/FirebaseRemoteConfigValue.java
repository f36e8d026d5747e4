/* Stand-in for Firebase Remote Config (not served to this build): see stubs/README.md. */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    long asLong();
}
