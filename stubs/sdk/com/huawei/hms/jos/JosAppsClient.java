// Stand-in for Huawei JOS (not served): init succeeds and does nothing.
package com.huawei.hms.jos;

import com.huawei.hmf.tasks.Task;

public class JosAppsClient {

    public Task<Void> init(AppParams params) {
        return Task.forResult(null);
    }
}
