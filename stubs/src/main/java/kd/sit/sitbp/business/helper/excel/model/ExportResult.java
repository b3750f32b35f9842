/*
 * Stand-in for the shared library's ExportResult: the problems an export met.
 */
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

public class ExportResult {

    private final List<String> messages = new ArrayList<>();

    private final int errorCount;

    public ExportResult(int errorCount) {
        this.errorCount = errorCount;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    /** The messages joined by line breaks, cut to maxLength characters. */
    public String generateMessage(int maxLength) {
        String text = String.join("\n", messages);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
