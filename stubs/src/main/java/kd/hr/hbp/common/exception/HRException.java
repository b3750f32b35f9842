/*
 * Stand-in for the shared library's HRException: an unchecked HR-library error.
 */
package kd.hr.hbp.common.exception;

public class HRException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HRException(String message) {
        super(message);
    }
}
