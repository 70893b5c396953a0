// Stand-in for Huawei HMS (not served): the status carried by a failed HMS call. The stand-ins
// never offer a resolution (no HMS screen to open), so hasResolution() is false.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // HMS opens the resolution screen here; this stub always throws.
        throw new IntentSender.SendIntentException("no resolution");
    }
}
