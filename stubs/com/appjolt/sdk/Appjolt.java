// Stand-in for the uninstall-ad SDK: starting it does nothing the app can see.
package com.appjolt.sdk;

import android.app.Activity;

public class Appjolt {
    public static void init(Activity activity) {
    }
}
