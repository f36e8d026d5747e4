/*
 * A click listener that calls one ASAbout handler with the clicked view: kind 0 closes through an
 * ASAbout target, and any other kind opens the privacy policy using the target as a Context.
 */
package com.bririmex.core;

import android.content.Context;
import android.view.View;

public final class ContextClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ContextClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The target is cast only here, so it must be an ASAbout for kind 0 and a Context for any
        // other kind, or the click throws ClassCastException.
        switch (this.kind) {
            case 0:
                ASAbout.onCloseClick((ASAbout) this.target, view);
                return;
            default:
                ASAbout.onPrivacyPolicyClick((Context) this.target, view);
                return;
        }
    }
}
