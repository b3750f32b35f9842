/*
 * Stand-in for the platform's BeforeDoOperationEventArgs: a plug-in may cancel the operation.
 */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
