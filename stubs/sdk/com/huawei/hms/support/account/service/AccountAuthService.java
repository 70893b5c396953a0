// Stand-in for Huawei Account Kit (not served): sign-in refuses. silentSignIn fails with an
// exception that is not an HMS ApiException (no Huawei account service here), so callers do not
// go on to the sign-in screen.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.result.AuthAccount;

public class AccountAuthService {

    public Task<AuthAccount> silentSignIn() {
        return Task.forException(new IllegalStateException("Huawei account sign-in is not available"));
    }

    /** There is no Huawei sign-in screen; the intent names no activity. */
    public Intent getSignInIntent() {
        return new Intent();
    }
}
