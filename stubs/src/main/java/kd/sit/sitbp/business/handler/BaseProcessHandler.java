/*
 * Stand-in for the shared library's progress dialog: opening shows the progress form on the page;
 * closing hands the close data to the page's callback (on the stand-in view, as a closed dialog).
 */
package kd.sit.sitbp.business.handler;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {

    private IFormView view;

    private String callback;

    @Override
    public void open(IFormView view, String title, Map<String, Object> cond) {
        this.view = view;
        this.callback = (String) cond.get("callback");
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("sitbp_processdialog");
        dialog.setCaption(title);
        dialog.getOpenStyle().setShowType(ShowType.Modal);
        cond.forEach(dialog::setCustomParam);
        dialog.setCloseCallBack(new CloseCallBack(null, callback));
        view.showForm(dialog);
    }

    @Override
    public void close(Map<String, Object> cond) {
        if (view instanceof FormView) {
            ((FormView) view).closeDialog(callback, cond);
        }
    }
}
