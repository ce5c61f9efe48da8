/*
 * Checks updates. One test covers the update button, which opens the config's current_version_url
 * and is hidden when that URL is null. The other checks needUpdate and hasUpdate against the app's
 * own version code, with each case written to preferences by rule.
 */
package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.stubs.GameServer;

/** Job 12: the update button opens the client config's update URL; the config's update rules. */
public class UpdateTest extends AppTestBase {

    @Test
    public void updateButtonOpensUpdateUrl() {
        // A current_version above the app's makes an update available, so the button shows.
        GameServer.game(101).config.current_version = 2;
        Activity main = PlayTest.launched(app);
        main.findViewById(R.id.btn_update).performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(GameServer.game(101).config.current_version_url, update.getDataString());

        // With no URL the button stays hidden even though an update exists.
        GameServer.game(101).config.current_version_url = null;
        main = PlayTest.launched(app);
        assertEquals(View.GONE, main.findViewById(R.id.btn_update).getVisibility());
    }

    @Test
    public void requiredBelowMinOptionalBelowCurrent() {
        // With no saved config neither check reports an update.
        assertNull(PreferenceHelper.getClientConfig());
        assertFalse(GameUtil.needUpdate(app) || GameUtil.hasUpdate(app));
        int code = GameUtil.getVerCode(app);
        // With the code as c: min c+1 means required; min at or below c with current c+1 means
        // only available; min and current at or below c mean neither.
        rule(code + 1, code + 1, true, false);
        rule(code, code + 1, false, true);
        rule(code - 1, code + 1, false, true);
        rule(code, code, false, false);
        rule(code - 1, code - 1, false, false);
    }

    private void rule(int min, int current, boolean need, boolean has) {
        ClientConfig config = new ClientConfig();
        config.min_version = min;
        config.current_version = current;
        PreferenceHelper.saveClientConfig(config);
        // The failure message names the min and current pair, e.g. "need 6/6" for code 5.
        assertEquals("need " + min + "/" + current, need, GameUtil.needUpdate(app));
        assertEquals("has " + min + "/" + current, has, GameUtil.hasUpdate(app));
    }
}
