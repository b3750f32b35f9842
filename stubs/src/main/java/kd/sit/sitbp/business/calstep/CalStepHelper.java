/*
 * Stand-in for the shared library's CalStepHelper. Placing a form in the page's side drawer is
 * the client's layout; the stand-in has nothing to record for it.
 */
package kd.sit.sitbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class CalStepHelper {

    private CalStepHelper() {
    }

    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
        // the drawer is drawn by the client
    }
}
