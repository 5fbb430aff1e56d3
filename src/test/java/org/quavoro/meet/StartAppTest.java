/*
 * The app's start: MainActivity created, started and resumed in Robolectric against the stub
 * server. It prints the home screen, then, for -Dpress="A>B", presses each button in turn and
 * prints the screen that follows. -Daccount=internet or direct starts signed in to a stub account
 * with that meet channel, set up behind the server-key check.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startsOnTheSignedOutHome() throws Exception {
        String channel = System.getProperty("account", "");
        if (!channel.isEmpty()) {
            AppDriver.signIn(RuntimeEnvironment.getApplication(), "pilot@example.org", channel);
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
