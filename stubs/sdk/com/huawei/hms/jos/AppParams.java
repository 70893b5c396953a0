// Stand-in for Huawei JOS (not served): parameters for the JOS init. Nothing is read from them.
package com.huawei.hms.jos;

import com.huawei.hms.support.account.request.AccountAuthParams;

public class AppParams {

    public AppParams(AccountAuthParams params) {
    }
}
