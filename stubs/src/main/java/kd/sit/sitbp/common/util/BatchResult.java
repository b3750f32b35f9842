/*
 * Stand-in for the shared library's BatchResult: whether a batch was handled, and its failed rows.
 */
package kd.sit.sitbp.common.util;

import java.util.List;

public class BatchResult<T> {

    private final boolean success;

    private final List<T> failResult;

    public BatchResult(boolean success, List<T> failResult) {
        this.success = success;
        this.failResult = failResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<T> getFailResult() {
        return failResult;
    }
}
