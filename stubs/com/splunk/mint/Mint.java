// Stand-in for the crash reporting SDK, which is not available to this build.
// It only logs that crash reporting is not active; nothing is collected or sent.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private Mint() {
    }

    public static void initAndStartSession(Context ctx, String apiKey) {
        Log.i("Mint", "Crash reporting is a stand-in in this build: nothing is collected or sent.");
    }
}
