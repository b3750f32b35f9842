/*
 * Stand-in for the shared library's ProcessHandler: the progress dialog of a long job.
 */
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {

    void open(IFormView view, String title, Map<String, Object> cond);

    void close(Map<String, Object> cond);
}
