/*
 * A single click listener class whose kind, fixed at construction, picks which static ASAbout
 * handler receives the clicked view. Kinds 0 to 5 go to the Facebook, Instagram, store, consent,
 * pay and Twitter handlers, and any other kind goes to the YouTube handler.
 */
package com.bririmex.core;

import android.view.View;

public final class AboutClickListener implements View.OnClickListener {
    public final int kind;

    public AboutClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Any kind outside 0 to 5, negatives included, falls to the default branch rather than
        // failing.
        switch (this.kind) {
            case 0:
                ASAbout.onFacebookClick(view);
                return;
            case 1:
                ASAbout.onInstagramClick(view);
                return;
            case 2:
                ASAbout.onStoreClick(view);
                return;
            case 3:
                ASAbout.onConsentClick(view);
                return;
            case 4:
                ASAbout.onPayClick(view);
                return;
            case 5:
                ASAbout.onTwitterClick(view);
                return;
            default:
                ASAbout.onYouTubeClick(view);
                return;
        }
    }
}
