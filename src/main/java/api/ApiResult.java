package api;

import com.bravora.android.sdk.api.errors.ItsMeError;

/**
 * The outcome of a server call. A successful result holds the server's data; a failed one holds the error
 * (and, for calls answering a BaseResponse, a data() with success false and the message). A cached result
 * is the last data fetched, served while the server cannot be reached: successful, and its error says why.
 */
public class ApiResult<T> {
    private final T data;
    private final ItsMeError error;
    private final boolean cached;

    private ApiResult(T data, ItsMeError error, boolean cached) {
        this.data = data;
        this.error = error;
        this.cached = cached;
    }

    public static <T> ApiResult<T> success(T data) {
        return new ApiResult<>(data, null, false);
    }

    public static <T> ApiResult<T> failure(T data, ItsMeError error) {
        return new ApiResult<>(data, error, false);
    }

    public static <T> ApiResult<T> cached(T data, ItsMeError error) {
        return new ApiResult<>(data, error, true);
    }

    public boolean isSuccessful() {
        return error == null || cached;
    }

    public boolean isCached() {
        return cached;
    }

    public T data() {
        return data;
    }

    public ItsMeError getError() {
        return error;
    }
}
