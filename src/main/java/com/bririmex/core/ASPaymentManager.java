/*
 * Every method returns a fixed default and keeps no state: counts are 0, prices are "", price
 * values are 0.0, all status checks are false, and the purchase, init, resume and destroy calls do
 * nothing.
 */
package com.bririmex.core;

public class ASPaymentManager {
    /**
     * The core argument is not stored.
     */
    public ASPaymentManager(ASCore core) {
    }

    public static void addCustomIAP(String productId, boolean consumable) {
    }

    public void destroy() {
    }

    public void getCheapestPro() {
    }

    public String getCheapestProPrice() {
        return "";
    }

    public int getItemCount() {
        return 0;
    }

    /**
     * The index is not checked or used, so any index, even a negative one, gives "".
     */
    public String getPrice(int index) {
        return "";
    }

    public double getPriceValue(int index) {
        return 0.0d;
    }

    public void getPro() {
    }

    public void getPro(int index) {
    }

    public void init(ASCore core) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isPlayPass() {
        return false;
    }

    public boolean isPro() {
        return false;
    }

    public boolean isProAvailable() {
        return false;
    }

    public void payCustomIAP(String productId) {
    }

    public void payOffer() {
    }

    public void resume() {
    }
}
