// Stand-in for Huawei Account Kit (not served): sign-in parameters. The sign-in stand-in refuses
// every sign-in, so the parameters carry nothing.
package com.huawei.hms.support.account.request;

public class AccountAuthParams {

    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams();
}
