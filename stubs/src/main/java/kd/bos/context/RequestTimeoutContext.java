/*
 * Stand-in for the platform's RequestTimeoutContext: the app a web request came in through.
 */
package kd.bos.context;

public class RequestTimeoutContext {

    private String appId;

    public String getAppId() {
        return appId;
    }
}
