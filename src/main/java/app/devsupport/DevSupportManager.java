/*
 * Contract for developer tooling around a React context, with JavaScript exception handling
 * inherited from JSExceptionHandler. It covers reloading the app or its JavaScript, starting a
 * debugger, polling the change endpoint, showing dialogs and loading views, and creating or
 * destroying root views. Implementers supply every abstract method, while getDebugServerHost and
 * the openDebugger$default bridge come with bodies.
 */
package app.devsupport;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import bundle.BundleInfo;

import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.ReactContext;

public interface DevSupportManager extends JSExceptionHandler {

    /**
     * Single-method listener handed to showDevLoadingView.
     */
    interface DismissListener {
        void onDismiss();
    }

    // Bridge for calls that leave out the optional argument of startDebugger.
    static void openDebugger$default(DevSupportManager manager, String host, int mask, Object marker) {
        // A non-null marker means a super call with default arguments, which this bridge rejects
        // instead of guessing the arguments.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: openDebugger");
        }
        // Bit 0 of mask marks host as omitted, so mask 1 turns any passed host into null while
        // mask 0 forwards it unchanged.
        if ((mask & 1) != 0) {
            host = null;
        }
        manager.startDebugger(host);
    }

    /**
     * The default reports no debug server host; implementations override this to supply one.
     */
    default String getDebugServerHost() {
        return null;
    }

    Activity getCurrentActivity();

    BundleInfo getBundleInfo(String str);

    ReactContext getCurrentReactContext();

    DevSettings getDevSettings();

    String getDownloadedJSBundleFile();

    ExecutionMode getJavaScriptExecutionMode();

    StackFrame[] getStackFrames();

    void onNewReactContext(ReactContext reactContext);

    void reloadApp();

    void reloadJs();

    void setReactContext(ReactContext reactContext);

    void loadModule(String str, ModuleReadyCallback moduleReadyCallback);

    void startDebugger(String host);

    void destroyRootView(View view);

    Pair processHeaders(Pair pair);

    void setBundleLoadListener(ResultCallback bundleLoadListener);

    void setHotModuleReplacement(boolean enabled);

    void setRemoteJSDebugEnabled(boolean enabled);

    void setDevSupportEnabled(boolean enabled);

    void showDevLoadingView(String str, DismissListener dismissListener);

    void startPollingOnChangeEndpoint();

    void stopPollingOnChangeEndpoint();

    View createRootView(String str);

    void dismissRedBox();

    String getPackagerUrl();

    String getSourceUrl();

    boolean isDevSupportEnabled();

    boolean isPackagerRunning();

    boolean isRemoteJSDebugEnabled();

    void showDevOptionsDialog();

    void toggleElementInspector();
}
