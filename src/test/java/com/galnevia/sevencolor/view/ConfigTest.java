/*
 * Checks that the signed-in user held by Config survives an app restart. The setup saves a parsed
 * login reply, and each test then restarts to get a Config that reads its state back from the
 * saved preferences. The restart before saving makes every test begin from the same stored login.
 */
package com.galnevia.sevencolor.view;

import static org.junit.Assert.assertEquals;

import com.galnevia.sevencolor.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static final String REPLY = "{\"result_code\":200,\"result_msg\":\"ok\",\"user_info\":"
            + "{\"user\":\"alice\",\"token\":\"T1\",\"type\":0,\"desc\":\"\",\"Owner\":\"\","
            + "\"name\":\"Acme\",\"contact\":\"Al\",\"phone\":\"13800000000\",\"email\":\"a@x.example\"}}";

    /** A new Config reads everything back from the preferences, as at an app start. */
    private static Config restart() {
        AppDriver.restartApp();
        return Config.getInstance();
    }

    @Before
    public void login() throws Exception {
        Config config = restart();
        // optJSONObject picks the nested user_info object out of the reply; setJson fills the user
        // from it and saveUserObj stores it.
        config.getUserObj().setJson(new JSONObject(REPLY).optJSONObject("user_info"));
        config.saveUserObj();
    }

    @Test
    public void signedInUserIsLoadedAfterRestart() throws Exception {
        Config config = restart();
        assertEquals("T1", config.getToken());
        assertEquals("alice", config.getUserObj().getUser());
        assertEquals("Acme", config.getCompany());
        assertEquals("a@x.example", config.getEmail());
    }

    @Test
    public void replyWithoutUserInfoKeepsTheStoredUser() throws Exception {
        Config config = restart();
        // The reply has no user_info, so optJSONObject returns null and setJson receives null; the
        // token T1 must still be read back after the next restart.
        config.getUserObj().setJson(new JSONObject("{\"result_code\":200}").optJSONObject("user_info"));
        config.saveUserObj();
        assertEquals("T1", restart().getToken());
    }

    @Test
    public void cleanTokenSignsOutButKeepsTheName() throws Exception {
        // cleanToken runs on one instance and the checks run on a fresh one, so they see what was
        // saved, not what was held in memory.
        restart().cleanToken();
        Config config = restart();
        assertEquals("", config.getToken());
        assertEquals("alice", config.getUserObj().getUser());
        // The time flag is reset to zero together with the token.
        assertEquals(0L, config.getTimeFlag());
    }
}
