/*
 * Sends each inset change straight to ASActivity.onApplySafeAreaInsets and returns whatever that
 * method returns.
 */
package com.bririmex.core;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return ASActivity.onApplySafeAreaInsets(view, windowInsets);
    }
}
