/*
 * A Runnable that binds an ASActivity to an int kind and, when run, passes that activity to one
 * static ASActivity method: consent check, game start fallback, inset request, or notification
 * setup.
 */
package com.bririmex.core;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final ASActivity activity;

    public ActivityRunnable(ASActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are matched exactly; any other value runs the notification setup.
        switch (this.kind) {
            case 0:
                ASActivity.runConsentCheck(this.activity);
                return;
            case 1:
                ASActivity.startGameFallback(this.activity);
                return;
            case 2:
                ASActivity.requestApplyInsets(this.activity);
                return;
            default:
                ASActivity.setupNotifications2(this.activity);
                return;
        }
    }
}
