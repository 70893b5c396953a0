// Stand-in for Huawei Account Kit (not served): builds sign-in parameters. The sign-in stand-in
// refuses every sign-in, so the requested fields (e-mail, id token) are not kept.
package com.huawei.hms.support.account.request;

public class AccountAuthParamsHelper {

    private final AccountAuthParams params;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        this.params = params;
    }

    public AccountAuthParamsHelper setEmail() {
        return this;
    }

    public AccountAuthParamsHelper setIdToken() {
        return this;
    }

    public AccountAuthParams createParams() {
        return params;
    }
}
