/*
 * Exposes itself to page scripts under BRIDGE_NAME and dispatches their calls to annotated module
 * methods by reflection. The constructor gives each module the host context and the WebView, then
 * indexes each public @JSBridgeMethod method under a module-qualified key. call looks the key up,
 * converts the JSON argument array to the Java parameter types with toArgs, and invokes the method
 * on the main thread. destroy passes release on to the modules.
 */
package com.yolanda.jsbridgelib.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.yolanda.jsbridgelib.jsbridge.module.JBArray;
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback;
import com.yolanda.jsbridgelib.jsbridge.module.JBMap;
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod;
import com.yolanda.jsbridgelib.jsbridge.module.JsModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * jsbridge：把对象 QNBridge 注入页面，页面通过它调用各模块中标了 @JSBridgeMethod 的方法。
 * <p>
 * 页面调用：QNBridge.call(moduleName, methodName, jsonArgs)
 * <ul>
 * <li>moduleName：模块名；静态模块（JsStaticModule）传 ""，也可以把 "模块名.方法名" 整个放在 methodName 里</li>
 * <li>jsonArgs：JSON数组，按方法声明的参数顺序给出：JBMap 对应JSON对象，JBArray 对应JSON数组，
 * JBCallback 对应回调id（字符串或数字），String/int/long/double/boolean 对应同类值；缺的参数取空对象/空数组/无操作回调/null/0/false。
 * JBMap 中的回调同样用回调id表示（JBMap.getCallback）</li>
 * <li>返回：找到方法为 true</li>
 * </ul>
 * 例：QNBridge.call("", "setStorage", '[{"key":"a","value":"1"},"cb1","cb2"]')
 * <p>
 * 回调在主线程以 webView.evaluateJavascript 执行 QNBridgeCallback("回调id", 参数...)（见 JBUtils），
 * 字符串带引号，数字和布尔原样，Map 和对象为JSON。
 */
public class QNJsbridge {
    public static final String BRIDGE_NAME = "QNBridge";

    private final WebView webView;
    private final JsModule[] modules;
    /**
     * Both maps use the key from methodKey and are filled together, so a found method always has
     * its module.
     */
    private final Map<String, JsModule> moduleOfMethod = new HashMap<>();
    private final Map<String, Method> methods = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public QNJsbridge(WebView webView, JsModule... modules) {
        this.webView = webView;
        this.modules = modules;
        // Modules receive the hosting Activity found by unwrapping the WebView's context, or that
        // context itself when no Activity is found.
        Context context = findActivity(webView.getContext());
        for (JsModule module : modules) {
            module.setContext(context);
            module.setWebView(webView);
            String moduleName = module.getModuleName();
            // getMethods lists only public methods, inherited ones included, so a bridge method
            // must be public to be found.
            for (Method method : module.getClass().getMethods()) {
                if (method.isSynthetic() || !method.isAnnotationPresent(JSBridgeMethod.class)) {
                    continue;
                }
                // A static module has an empty name, so its methods are keyed by bare name, such
                // as setStorage; other modules give keys such as player.play.
                String key = methodKey(moduleName, method.getName());
                // 同名方法以先注册的模块为准
                if (!methods.containsKey(key)) {
                    // Lets invoke reach public methods declared in non-public module classes.
                    method.setAccessible(true);
                    methods.put(key, method);
                    moduleOfMethod.put(key, module);
                }
            }
        }
        webView.addJavascriptInterface(this, BRIDGE_NAME);
    }

    private static String methodKey(String moduleName, String methodName) {
        return TextUtils.isEmpty(moduleName) ? methodName : moduleName + "." + methodName;
    }

    /**
     * 承载页面的Activity（取不到时为WebView的context）
     */
    private static Context findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? c : context;
    }

    /**
     * 页面调用入口，格式见类注释。方法在主线程执行。
     */
    @JavascriptInterface
    public boolean call(String moduleName, String methodName, String jsonArgs) {
        // call("", "setStorage", ...) and call(null, "setStorage", ...) both use key setStorage,
        // and call("", "player.play", ...) matches the same key as call("player", "play", ...).
        String key = methodKey(moduleName, methodName);
        final Method method = methods.get(key);
        final JsModule module = moduleOfMethod.get(key);
        if (method == null) {
            Log.w(BRIDGE_NAME, "no bridge method " + key);
            return false;
        }
        final Object[] args;
        try {
            // An empty or null jsonArgs becomes an empty array, so every parameter takes its
            // missing default; malformed JSON returns false at once.
            args = toArgs(method.getParameterTypes(),
                    TextUtils.isEmpty(jsonArgs) ? new JSONArray() : new JSONArray(jsonArgs));
        } catch (Exception e) {
            Log.e(BRIDGE_NAME, "bad arguments for " + key + ": " + jsonArgs, e);
            return false;
        }
        // Exceptions from the invoked method are logged and not passed to the page.
        Runnable invoke = new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(module, args);
                } catch (Exception e) {
                    Log.e(BRIDGE_NAME, "bridge method " + method.getName() + " failed", e);
                }
            }
        };
        // Off the main thread the method runs later, so true means the method was found and its
        // arguments parsed, not that it finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke.run();
        } else {
            mainHandler.post(invoke);
        }
        return true;
    }

    /**
     * Element i fills parameter i; extra elements are ignored, and absent ones or JSON null count
     * as missing.
     */
    private Object[] toArgs(Class<?>[] types, JSONArray json) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            Object value = json.opt(i);
            boolean missing = value == null || value == JSONObject.NULL;
            if (type == JBMap.class) {
                // JBMap and JBArray parameters are never null: a missing or mismatched value
                // becomes an empty object or array.
                args[i] = new JBMap(value instanceof JSONObject ? (JSONObject) value : new JSONObject(), webView);
            } else if (type == JBArray.class) {
                args[i] = new JBArray(value instanceof JSONArray ? (JSONArray) value : new JSONArray(), webView);
            } else if (type == JBCallback.class) {
                // A callback id is kept as text, so 7 becomes "7"; missing gives a callback whose
                // apply does nothing.
                args[i] = new JBCallback(missing ? null : value.toString(), webView);
            } else if (missing && !type.isPrimitive()) {
                args[i] = null;
            } else if (type == String.class) {
                args[i] = value.toString();
            } else if (type == int.class || type == Integer.class) {
                // optInt converts numeric strings and truncates decimals, so "5" and 5.9 both give
                // 5.
                args[i] = json.optInt(i);
            } else if (type == long.class || type == Long.class) {
                args[i] = json.optLong(i);
            } else if (type == double.class || type == Double.class) {
                args[i] = json.optDouble(i, 0);
            } else if (type == float.class || type == Float.class) {
                args[i] = (float) json.optDouble(i, 0);
            } else if (type == boolean.class || type == Boolean.class) {
                args[i] = json.optBoolean(i);
            } else {
                // Other types receive the wrapped value as is; a type mismatch makes invoke throw,
                // which is only logged.
                args[i] = JBMap.wrap(value, webView);
            }
        }
        return args;
    }

    /**
     * 释放：通知每个模块 onRelease
     */
    public void destroy() {
        for (JsModule module : modules) {
            module.onRelease();
        }
    }
}
