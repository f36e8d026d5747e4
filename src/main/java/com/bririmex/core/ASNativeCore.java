/*
 * Declares the Java side of a bridge into native code in the "ASApp" library, through which the
 * app pushes lifecycle events, drawing, touch, key, controller and sensor input, camera frames,
 * config, ad and purchase state. loadApp must run before any other member is used, because calling
 * a native method whose library is not loaded throws UnsatisfiedLinkError. Most entry points are
 * static, but seven are instance methods and must be called through INSTANCE.
 */
package com.bririmex.core;

import java.nio.ByteBuffer;

public final class ASNativeCore {
    /**
     * The only instance, because the constructor is private; it is the receiver for the instance
     * native methods such as preloadCore, sensorChanged and handleBackKey.
     */
    public static final ASNativeCore INSTANCE = new ASNativeCore();

    private ASNativeCore() {
    }

    public static final native void HTTPRequestResult(int requestId, int responseCode, String response);

    public static final native void addParameter(String parameter);

    public static final native void configChanged();

    public static final native void continueApp();

    public static final native void customIAPavailable(String productId, String price, double priceValue);

    public static final native void customIAPisPayed(String productId);

    public static final native boolean customIAPprocessPayment(String productId);

    public static final native void customIAPprocessingFinish(String productId);

    public static final native void draw(boolean redraw, boolean visible, boolean active);

    public static final native boolean hasASInterstitial();

    public static final native boolean hasInAppInterstitial();

    public static final void loadApp() {
        // Loading the library must come first: preloadCore is native, so calling it before this
        // line would throw UnsatisfiedLinkError.
        System.loadLibrary("ASApp");
        // The preload runs on the shared INSTANCE right after the library loads, so by the time
        // loadApp returns, native code has been both linked and preloaded.
        INSTANCE.preloadCore();
    }

    public static final native void init(int platform, String appName);

    public static final native void keyInput(int downKey, int upKey);

    public static final native void onSurfaceCreated(int width, int height);

    public static final native void resume();

    public static final native void rewardedAdCallback(int adIndex, int result, String rewardType, int rewardAmount);

    public static final native void setAdVisible(boolean visible);

    public static final native void setBannerHeight(int height);

    /**
     * The frame arrives as a ByteBuffer with its width, height and rotation, so native code can
     * read the pixels in place.
     */
    public static final native void setCamImageData(int width, int height, ByteBuffer buffer, int rotation);

    public static final native void setConfig(String key, String value);

    public static final native void setControllerValues(float leftX, float leftY, float leftTrigger, float rightX, float rightY, float rightTrigger);

    public static final native void setHasVibrator();

    public static final native void setInterstitialFinished();

    public static final native void setIsPayed(boolean payed);

    public static final native void setNeededBannerHeight(int height);

    public static final native void setOfferPrice(String price);

    public static final native void setPositionInput(int x, int y, int action, int pointerId);

    public static final native void setRewardedAdLoadedState(int adIndex, boolean loaded);

    public static final native void showASInterstitial();

    public static final native void showInAppInterstitial();

    /**
     * Passes the usable size, the raw size and the four safe-area insets together, so native code
     * gets all layout values in one call.
     */
    public static final native void sizeChanged(int width, int height, int rawWidth, int rawHeight, int safeAreaTop, int safeAreaBottom, int safeAreaLeft, int safeAreaRight);

    public static final native void start();

    public static final native void stop();

    public static final native void updatePro();

    public static final native void uploadCamImage();

    public final native void destroy();

    public final native void drawLoading();

    public final native boolean handleBackKey();

    public final native void preloadCore();

    public final native void sensorChanged(float x, float y, float z);

    public final native void setIsPayable(boolean payable);

    public final native void setPlayPassUser(boolean playPassUser);
}
