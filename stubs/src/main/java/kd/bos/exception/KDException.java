/*
 * Stand-in for the platform's KDException: an unchecked exception carrying an ErrorCode, whose
 * message is the code's message filled with the arguments.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode.getMessage();
        return args.length == 0 || message == null ? message : MessageFormat.format(message, args);
    }
}
