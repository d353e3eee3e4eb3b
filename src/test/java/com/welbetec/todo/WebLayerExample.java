package com.welbetec.todo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity, then makes the web layer's calls from the file named by
 * -Dcalls, one "Plugin.method {options}" a line, and prints each outcome, event and started activity.
 * -DunknownApps=allowed plays the user's grant of "install unknown apps".
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {

    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        shadowOf(web.activity.getPackageManager())
            .setCanRequestPackageInstalls("allowed".equals(System.getProperty("unknownApps")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "sample-calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.trim().split(" ", 2);
            String[] call = parts[0].split("\\.");
            String outcome = web.call(call[0], call[1], parts.length > 1 ? parts[1] : "{}");
            web.events.forEach(System.out::println);
            web.events.clear();
            for (Intent started; (started = shadowOf(web.activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started.toUri(0));
            }
            System.out.println(parts[0] + " " + outcome);
        }
    }
}
