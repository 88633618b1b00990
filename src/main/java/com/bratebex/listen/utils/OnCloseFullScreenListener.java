package com.bratebex.listen.utils;

/**
 * Told by JSInterface when the page's script asks to close the full-screen panel. It is called on
 * the WebView's JavaScript thread, not the main thread.
 */
public interface OnCloseFullScreenListener {
    void onClosePanel();
}
