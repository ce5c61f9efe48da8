/*
 * Switches Configuration between types and reads the values the app derives from them. DEVELOPMENT
 * makes the launcher fetch game 102's client config, and HOME keeps the base game id and bank URL
 * but changes the more-games path and the client header.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;

import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.StartApp;

/** Job 19: raw/base.xml overlaid by dev.xml or home.xml per configuration type. */
public class ConfigurationTest extends AppTestBase {

    /**
     * Configuration is static and outlives a test in the sandbox, so every test ends back on
     * PRODUCTION, the type the next test expects.
     */
    @After
    public void production() {
        Configuration.init(Configuration.Type.PRODUCTION);
    }

    @Test
    public void developmentOverlayPointsLauncherAtTestGame() {
        // PRODUCTION is the starting type; the development test depends on this.
        assertTrue(Configuration.isProd());
        Configuration.init(Configuration.Type.DEVELOPMENT);
        Activity main = StartApp.launch(app);
        waitFor(() -> main.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        // The launcher only shows Play once the client config has loaded, so that config must be
        // game 102's.
        assertEquals(GameServer.game(102).config.current_version_url, PreferenceHelper.getClientConfig().current_version_url);
        assertEquals("android-app-dev/" + GameUtil.VER_NAME, GameUtil.getClientHeaderValue());
    }

    @Test
    public void homeOverlayKeepsBaseKeysAndProductionDropsIt() {
        Configuration.init(Configuration.Type.HOME);
        // Game id 101 and the bank URL come from the base file and survive the home overlay.
        assertEquals(101, GameUtil.getGameID());
        assertEquals("http://127.0.0.1:8089/more/home/101?channelId=37378", GameUtil.getMoreGamesUrl());
        assertEquals("android-app-home/" + GameUtil.VER_NAME, GameUtil.getClientHeaderValue());
        assertEquals("http://127.0.0.1:8089/game/bank", GameUtil.getBankUrl());

        // Re-initialising replaces the overlay instead of stacking on top of it: the /home part of
        // the path and the -home header suffix are gone.
        Configuration.init(Configuration.Type.PRODUCTION);
        assertEquals("http://127.0.0.1:8089/more/101?channelId=37378", GameUtil.getMoreGamesUrl());
        assertEquals("android-app/" + GameUtil.VER_NAME, GameUtil.getClientHeaderValue());
    }
}
