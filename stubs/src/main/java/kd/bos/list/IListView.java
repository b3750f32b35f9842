/*
 * Stand-in for the platform's IListView: a page listing the records of a bill.
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
