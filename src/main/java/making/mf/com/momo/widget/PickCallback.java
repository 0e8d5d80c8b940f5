package making.mf.com.momo.widget;

/**
 * Result of a PhotoPicker pick: the bitmap and the plain local file path, or an error code and
 * message. Implementers name the result onResult or onPhotoSelected and the error onError2 or
 * onError; PhotoPicker calls onResult and onError2, which fall through to the other names.
 */
public interface PickCallback<A, B> {
    default void onResult(A result1, B result2) { onPhotoSelected(result1, result2); }

    default void onPhotoSelected(A result1, B result2) {}

    default void onError2(int code, String msg) { onError(code, msg); }

    default void onError(int code, String msg) {}
}
