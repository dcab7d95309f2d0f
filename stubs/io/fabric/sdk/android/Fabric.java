/*
 * Stand-in for Fabric, the start-up of the Crashlytics service, which isn't served here. The
 * Crashlytics stand-in writes to Android's log and needs no start-up, so with() only answers.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
