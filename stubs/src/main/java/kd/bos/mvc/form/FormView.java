/*
 * Stand-in for the platform's form view, as the host hands it to the code: a page over one data
 * object that records what the code does on it (forms shown, notifications, confirm boxes,
 * operations invoked), so a run can read it back.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.TipsSupport;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {

    private final String pageId;

    private final FormShowParameter formShowParameter;

    private final DynamicObject dataEntity;

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<String> invokedOperations = new ArrayList<>();

    private final Map<String, Object> closedDialogs = new LinkedHashMap<>();

    public FormView(String pageId, FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.pageId = pageId;
        this.formShowParameter = formShowParameter;
        this.dataEntity = dataEntity;
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public DynamicObjectType getDataEntityType() {
                return dataEntity.getDataEntityType();
            }

            @Override
            public DynamicObject getDataEntity() {
                return dataEntity;
            }

            @Override
            public void setValue(String name, Object value) {
                dataEntity.set(name, value);
            }
        };
    }

    @Override
    public Object getControl(String key) {
        return (TipsSupport) tips -> {
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void invokeOperation(String opKey) {
        invokedOperations.add(opKey);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        notifications.add(message + " [" + callBack.getCallBackId() + "] " + buttonNames.values());
    }

    /** A dialog shown from this page closed: its callback action receives the data. */
    public void closeDialog(String actionId, Object returnData) {
        closedDialogs.put(actionId, returnData);
    }

    /** The data each closed dialog handed to its callback action. */
    public Map<String, Object> getClosedDialogs() {
        return closedDialogs;
    }

    /** The forms the code asked this view to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The notifications and confirm boxes shown, in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
