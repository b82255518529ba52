/*
 * Stand-in for the WebView's script engine (Robolectric's WebView runs no JavaScript): a
 * Robolectric shadow of android.webkit.WebView that runs the page's scripts with Mozilla Rhino.
 * addJavascriptInterface exposes the object's @JavascriptInterface methods under its name,
 * loadDataWithBaseURL runs the page's <script> elements in order, loadUrl("javascript:...") runs
 * that code; other URLs behave as in Robolectric's own WebView. Scripts run on the calling thread.
 * Register it in robolectric.properties: shadows=standin.webview.ShadowScriptWebView
 */
package standin.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final String JAVASCRIPT_SCHEME = "javascript:";

    private ScriptableObject scope;

    @Override
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // The object is visible to scripts at once in this stub, unlike Android's WebView, where
        // an injected object appears only after the next page load; removal below likewise takes
        // effect immediately here.
        ScriptableObject.putProperty(scope(), name, bridge(object));
    }

    @Override
    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        ScriptableObject.deleteProperty(scope(), name);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Matcher matcher = SCRIPT.matcher(data == null ? "" : data);
        // Only inline script bodies run here; a script with a src attribute is not fetched and no
        // DOM exists, unlike Android's WebView, which loads external scripts and provides document
        // and window.
        while (matcher.find()) {
            run(matcher.group(1));
        }
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        if (url != null && url.startsWith(JAVASCRIPT_SCHEME)) {
            run(url.substring(JAVASCRIPT_SCHEME.length()));
        } else {
            super.loadUrl(url);
        }
    }

    /** Runs code in this page's global scope; a script error goes to the console, as a page's would. */
    public Object run(String code) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            return context.evaluateString(scope(), code, "page", 1, null);
        } catch (RhinoException e) {
            console("Uncaught " + e.getMessage(), ConsoleMessage.MessageLevel.ERROR);
            return null;
        } finally {
            Context.exit();
        }
    }

    private synchronized ScriptableObject scope() {
        if (scope == null) {
            Context context = Context.enter();
            try {
                scope = context.initStandardObjects();
                NativeObject console = new NativeObject();
                // This console has only log and passes on only its first argument, dropping the
                // rest, unlike Android's WebView console, which also has methods such as warn and
                // error.
                console.put("log", console, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        console(args.length == 0 ? "" : Context.toString(args[0]), ConsoleMessage.MessageLevel.LOG);
                        return Context.getUndefinedValue();
                    }
                });
                ScriptableObject.putProperty(scope, "console", console);
            } finally {
                Context.exit();
            }
        }
        return scope;
    }

    private void console(String message, ConsoleMessage.MessageLevel level) {
        WebChromeClient client = getWebChromeClient();
        if (client != null) {
            client.onConsoleMessage(new ConsoleMessage(message, "page", 0, level));
        }
    }

    /** A script object whose functions are the @JavascriptInterface methods of the Java object. */
    private static NativeObject bridge(final Object target) {
        NativeObject bridge = new NativeObject();
        for (final Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            bridge.put(method.getName(), bridge, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] javaArgs = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        javaArgs[i] = i < args.length ? Context.jsToJava(args[i], types[i]) : null;
                    }
                    try {
                        method.setAccessible(true);
                        return Context.javaToJS(method.invoke(target, javaArgs), scope);
                    } catch (IllegalAccessException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    } catch (InvocationTargetException e) {
                        throw Context.throwAsScriptRuntimeEx(e.getCause());
                    }
                }
            });
        }
        return bridge;
    }
}
