/*
 * Stand-in for the shared library's micro-service utility: calls into other modules go through
 * the remote-service stand-in (kd.bos.mservice.RemoteServices).
 */
package kd.sit.sitbp.common.util;

import kd.bos.mservice.RemoteServices;

public final class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return RemoteServices.invoke(app, service, method, args);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return RemoteServices.invoke(app, service, method, args);
    }
}
