/*
 * Stand-in for the platform's OperationResult: which records an operation handled and the errors
 * it met; it succeeded when there is no error.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errors = new ArrayList<>();

    private final Map<Object, String> billNos = new HashMap<>();

    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The bill numbers of the records the operation ran on, by id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
