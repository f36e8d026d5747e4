/*
 * A Runnable that carries only an int code and, when run, calls one static method with no
 * arguments in ASActivity, ASCore, ASNativeCore or the ASRateDialog companion. The caller picks
 * the action by code, for example 0 exits the process, 4 continues the app and 11 pauses native
 * code.
 */
package com.bririmex.core;

public final class DispatchRunnable implements Runnable {
    public final int kind;

    public DispatchRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Codes 0 to 11 are matched exactly; any other value shows the rate dialog. Codes 4, 5, 8,
        // 9 and 10 call native methods, so the library must already be loaded when they run.
        switch (this.kind) {
            case 0:
                ASActivity.exitProcess();
                return;
            case 1:
                ASCore.stopCamOnUi();
                return;
            case 2:
                ASCore.startCamOnCore();
                return;
            case 3:
                ASCore.setIsPayedNative();
                return;
            case 4:
                ASNativeCore.continueApp();
                return;
            case 5:
                ASNativeCore.showASInterstitial();
                return;
            case 6:
                ASCore.updateRemoteConfig();
                return;
            case 7:
                ASCore.moveToBackground();
                return;
            case 8:
                ASNativeCore.resume();
                return;
            case 9:
                ASNativeCore.showInAppInterstitial();
                return;
            case 10:
                ASNativeCore.setInterstitialFinished();
                return;
            case 11:
                ASCore.pauseNative();
                return;
            default:
                ASRateDialog.Companion.showRateDialogOnUi();
                return;
        }
    }
}
