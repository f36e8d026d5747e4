/*
 * Declares the camera plugin's contract. The plugin receives the activity in init, starts and
 * stops capture, and claims the permission results it asked for.
 */
package com.bririmex.core;

/**
 * The camera plugin, loaded by name in ASCore.initCam.
 */
public interface ASCamWrapper {
    void init(ASActivity activity);

    void startCam();

    void stopCam();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
