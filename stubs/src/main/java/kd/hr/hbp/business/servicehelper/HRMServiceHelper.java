/*
 * Stand-in for the shared library's micro-service helper: calls into other modules go through
 * the remote-service stand-in (kd.bos.mservice.RemoteServices).
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.mservice.RemoteServices;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return RemoteServices.invoke(app, service, method, args);
    }
}
