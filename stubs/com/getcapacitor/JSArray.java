// Stand-in for Capacitor's Android runtime, which is not served in a form that builds here.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array passed between the web layer and a plugin. */
public class JSArray extends JSONArray {
}
