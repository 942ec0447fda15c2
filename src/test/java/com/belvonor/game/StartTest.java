/*
 * Launches the activity under Robolectric, checks that all nine named plugins are registered on
 * its bridge, then calls DeviceIdentity's identity with an empty JSON object and expects success
 * with a 40-character installKey.
 */
package com.belvonor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belvonor.game.host.AppHost;
import com.belvonor.game.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersTheNinePluginsAndAnswersACall() throws Exception {
        MainActivity activity = AppHost.launch();
        for (String plugin : new String[] {"CrashReport", "GameData", "GoogleSignIn", "DeviceIdentity",
                "ExternalLink", "InstallSource", "Referral", "StoreReview", "LiveUpdate"}) {
            // The plugin name is the assertion message, so a failure reports which plugin was
            // missing.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        Page.Answer answer = new Page(activity.getBridge(), null).call("DeviceIdentity", "identity", new JSONObject());
        assertTrue(answer.ok());
        assertEquals(40, answer.data.getString("installKey").length());
    }
}
