package com.bratebex.listen.utils;

import android.webkit.JavascriptInterface;

/**
 * The bridge a page's script reaches as "jsinterface": jsinterface.closePanel() closes the
 * full-screen panel that shows the page.
 */
public class JSInterface {

    private OnCloseFullScreenListener onCloseFullScreenListener;

    public void setOnCloseFullScreenListener(OnCloseFullScreenListener onCloseFullScreenListener) {
        this.onCloseFullScreenListener = onCloseFullScreenListener;
    }

    @JavascriptInterface
    public void closePanel() {
        if (onCloseFullScreenListener != null) onCloseFullScreenListener.onClosePanel();
    }
}
