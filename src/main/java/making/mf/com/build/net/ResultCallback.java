package making.mf.com.build.net;

/**
 * Answer of a NetworkClient request, always called on the main thread. The type argument given by
 * the anonymous subclass is what the answer is parsed into; String means the raw text (or, for a
 * download, the local file path).
 */
public abstract class ResultCallback<T>
{
    /**
     * NetworkClient never passes null here and sends a null parse result to onFailure instead.
     */
    public abstract void onSuccess(T result);

    /**
     * Network, HTTP or parse failure. Does nothing unless overridden.
     */
    public void onFailure(Exception e)
    {
    }
}
