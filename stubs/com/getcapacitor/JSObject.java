// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the web layer and a plugin. */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
