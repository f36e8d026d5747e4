/* Stand-in for Google Mobile Ads (not served to this build): see stubs/README.md. */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String adapterClassName;

    ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() { return adapterClassName; }
}
