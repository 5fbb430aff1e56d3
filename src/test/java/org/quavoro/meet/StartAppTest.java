/*
 * The app's start: MainActivity created, started and resumed in Robolectric against the stub
 * server. It prints the home screen, then, for -Dpress="A>B", presses each button in turn and
 * prints the screen that follows. -Daccount=internet or direct starts signed in to a stub account
 * with that meet channel, set up behind the server-key check; linked is direct with this phone
 * linked for Bluetooth. With internet, a second account nearby has sent a hello.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.MeetSession;
import unnamed.UpdateUtils;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startsOnTheSignedOutHome() throws Exception {
        String channel = System.getProperty("account", "");
        if (!channel.isEmpty()) {
            Application context = RuntimeEnvironment.getApplication();
            String pilot = AppDriver.signIn(context, "pilot@example.org", channel.equals("linked") ? "direct" : channel);
            if (channel.equals("linked")) AppDriver.link(MeetSession.get(context));
            if (channel.equals("internet")) {
                // Someone to meet online: visible in this phone's area, with a hello waiting.
                String deniz = AppDriver.register("deniz@example.org", "internet").getString("token");
                String server = AppDriver.server().url();
                ApiClient.requestJson(server, "/v1/presence", new JSONObject().put("mode", "always")
                        .put("cell", UpdateUtils.gridKey(41.01, 28.97)), deniz);
                ApiClient.requestJson(server, "/v1/hello", new JSONObject().put("peer", pilot), deniz);
            }
        }
        AppDriver app = AppDriver.start();
        String home = app.screen();
        System.out.println("=== home\n" + home);
        for (String label : System.getProperty("press", "").split(">")) {
            if (label.isBlank()) continue;
            app.press(label.trim());
            System.out.println("=== " + label.trim() + "\n" + app.screen());
        }
        if (!channel.isEmpty()) return;
        for (String button : new String[] {"[Red SOS  ·  112]", "[Create account]", "[Sign in]",
                "[Language / Dil]", "[Check for updates]"}) {
            assertTrue(button + " missing on:\n" + home, home.contains(button));
        }
    }
}
