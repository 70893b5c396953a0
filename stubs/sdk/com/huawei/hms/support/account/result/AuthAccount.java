// Stand-in for Huawei Account Kit (not served): a signed-in account. The sign-in stand-in refuses
// every sign-in, so no account is ever made and every field is empty.
package com.huawei.hms.support.account.result;

import android.net.Uri;

public class AuthAccount {

    public String getDisplayName() {
        return null;
    }

    public String getAvatarUriString() {
        return null;
    }

    public Uri getAvatarUri() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getOpenId() {
        return null;
    }

    public String getUnionId() {
        return null;
    }

    public String getAccessToken() {
        return null;
    }

    public String getIdToken() {
        return null;
    }
}
