package com.bratebex.listen.controller.activity;

/**
 * Base of the modal screens shown over the blurred screen that started them (region, sleep timer,
 * in-stream content). Their translucent theme is set in the manifest; the caller blurs itself
 * before starting one and unblurs in onActivityResult when it closes.
 */
public class ListenOverlayActivity extends ListenActivity {
}
