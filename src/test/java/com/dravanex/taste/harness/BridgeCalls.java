package com.dravanex.taste.harness;

/**
 * The arguments of the page's bridge entry, QNBridge.call(module, method, jsonArgs): "module.method" or a static
 * module's "method", and the JSON array of the method's arguments (one object alone stands for [object]).
 */
final class BridgeCalls {
    private BridgeCalls() {
    }

    static Object[] arguments(String method, String json) {
        String args = json.trim().startsWith("[") ? json : "[" + json + "]";
        return new Object[]{"", method, args};
    }
}
