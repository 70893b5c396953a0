// Stand-in for the Huawei update SDK (not served): info on an available update. The stand-in check
// never finds one, so none is ever made.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
