/*
 * Stand-in for the shared library's operation log, over the platform's (LogServiceHelper).
 */
package kd.sit.sitbp.business.helper;

import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public final class SITLogServiceHelper {

    private SITLogServiceHelper() {
    }

    public static void addLog(String appId, String entityNumber, String opName, String description) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(description);
        LogServiceHelper.addLog(logInfo);
    }
}
