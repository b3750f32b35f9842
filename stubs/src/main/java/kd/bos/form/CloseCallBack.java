/*
 * Stand-in for the platform's CloseCallBack: the plug-in class and action id called back when a
 * shown form closes.
 */
package kd.bos.form;

public class CloseCallBack {

    private final String className;

    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
