// Stand-in for Fabric of the Fabric SDK (not served here): starts once with the kits the app gives it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
            Log.i("Fabric", "started with " + singleton.kits.size() + " kit(s)");
        }
        return singleton;
    }
}
