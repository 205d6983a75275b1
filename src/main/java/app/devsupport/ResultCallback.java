/*
 * Listener with error, progress and success hooks, set through setBundleLoadListener.
 */
package app.devsupport;

public interface ResultCallback {
    void onError(Exception exc);

    void onProgress(String str, Integer num, Integer num2, Integer num3);

    void onSuccess();
}
