/* Stand-in for Meta Audience Network's AdSettings (not served to this build): see stubs/README.md. */
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options.clone();
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }
}
