package making.mf.com.momo.widget;

/**
 * Result of a PhotoPicker pick: the bitmap and the plain local file path, or an error code and
 * message.
 */
public interface PickCallback<A, B> {
    void onResult(A bitmap, B path);

    /**
     * code is the request code of the failed pick.
     */
    void onError(int code, String msg);
}
