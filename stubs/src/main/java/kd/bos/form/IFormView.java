/*
 * Stand-in for the platform's IFormView: the page a plug-in works on. The host hands it in; the
 * stand-in implementation (kd.bos.mvc.form.FormView) records what the code shows on it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    Object getControl(String key);

    String getPageId();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void invokeOperation(String opKey);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);
}
