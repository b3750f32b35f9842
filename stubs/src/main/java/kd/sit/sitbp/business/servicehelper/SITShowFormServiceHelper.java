/*
 * Stand-in for the shared library's form helper: the form that lists an operation's results.
 */
package kd.sit.sitbp.business.servicehelper;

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
}
