/*
 * Stand-in for the shared library's form helper: the form that lists an operation's results.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SITShowFormServiceHelper {

    private SITShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        params.forEach(parameter::setCustomParam);
        return parameter;
    }

    /** The same form, titled, listing the messages of the operation named. */
    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter parameter = getOperationResultParameter(new HashMap<>());
        parameter.setCustomParam("operateName", opName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", messages);
        return parameter;
    }
}
