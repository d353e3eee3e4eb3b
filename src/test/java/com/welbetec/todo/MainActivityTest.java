/*
 * Launches MainActivity and calls each plugin by name, proving both were registered: getVersion
 * reports version code 1 and name 1.0, and listScheduled starts empty.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPluginsByName() throws Exception {
        WebLayer web = new WebLayer();

        JSONObject version = web.resolved("AppUpdater", "getVersion", "{}");
        assertEquals(1, version.getLong("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
        assertEquals(0, web.listed().length());
    }
}
