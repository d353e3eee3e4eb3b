// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import org.json.JSONArray;

/** One call from the web layer: its options, and the way back for its outcome. Usable from any thread. */
public class PluginCall {

    /** The web layer's side of the call: receives the result, or the error message of a rejection. */
    public interface Callback {
        void done(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public JSArray getArray(String key) {
        Object value = data.opt(key);
        if (!(value instanceof JSONArray)) {
            return null;
        }
        JSONArray source = (JSONArray) value;
        JSArray array = new JSArray();
        for (int i = 0; i < source.length(); i++) {
            array.put(source.opt(i));
        }
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.done(result, null);
    }

    public void reject(String message) {
        callback.done(null, message);
    }

    public void reject(String message, Exception e) {
        reject(message);
    }
}
