/*
 * Stands in for: nothing outside; an error answer of the replacement server of the app's backend
 * ({"code":code,"msg":msg,"data":data} inside an HTTP 200).
 */
package replacement.server;

public final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public static final int NOT_LOGGED_IN = 1001;
    public static final int BAD_PARAM = 1002;
    public static final int NOT_FOUND = 1004;
    public static final int FORBIDDEN = 1003;

    final int code;
    final Object data;

    public ApiError(int code, String msg) {
        this(code, msg, null);
    }

    public ApiError(int code, String msg, Object data) {
        super(msg);
        this.code = code;
        this.data = data;
    }
}
