/*
 * Stand-in for the platform's list view, as the host hands it to the code: a recording view over
 * the records of one bill.
 */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final String billFormId;

    public ListView(String pageId, FormShowParameter formShowParameter, String billFormId) {
        super(pageId, formShowParameter, null);
        this.billFormId = billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
