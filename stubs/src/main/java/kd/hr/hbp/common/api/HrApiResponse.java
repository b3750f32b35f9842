/*
 * Stand-in for the shared library's HrApiResponse: the answer of an API call.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private final boolean success;

    private final String code;

    private final String message;

    private final T data;

    public HrApiResponse(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), "success", data);
    }

    public static <T> HrApiResponse<T> fail(String message) {
        return new HrApiResponse<>(false, EnumResponseCode.FAIL_501.getCode(), message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
