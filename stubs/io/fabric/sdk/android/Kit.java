/* Stand-in for Fabric's Kit type (a crash-reporting SDK module). The app only declares an empty list of kits. */
package io.fabric.sdk.android;

public abstract class Kit {
}
