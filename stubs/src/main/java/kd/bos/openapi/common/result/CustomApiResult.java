/* Stand-in of the host platform's CustomApiResult, not the real one: the host answers it as JSON. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    public final boolean status;
    public final String errorCode;
    public final String message;
    public final T data;

    private CustomApiResult(boolean status, String errorCode, String message, T data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static <T> CustomApiResult<T> success(T data) {
        return new CustomApiResult<>(true, null, null, data);
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        return new CustomApiResult<>(false, errorCode, message, null);
    }
}
