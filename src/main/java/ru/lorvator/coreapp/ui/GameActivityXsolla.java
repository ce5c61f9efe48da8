/*
 * Game screen that changes only the resume step. When preferences hold a clear request, it
 * reinitializes the web view, wipes the cache and cookies, and resets the request. It then loads
 * the start page for a VK session, or else for an OK session, or else the plain start page.
 * Without a request, the base resume logic runs.
 */
package ru.lorvator.coreapp.ui;

import android.widget.Toast;

import com.vk.sdk.VKAccessToken;

import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class GameActivityXsolla extends GameActivityBase {
    @Override
    protected void processOnResumeLogic() {
        if (PreferenceHelper.getNeedClear()) {
            initWebView();
            webView.clearCache(true);
            CacheUtils.clearCookie(this);
            // The flag is reset before any token is checked, so an expired session still counts as
            // handled.
            PreferenceHelper.setNeedClear(false);

            VKAccessToken vkToken = VKAccessToken.currentToken();
            if (vkToken != null) {
                // An expired VK token only shows a toast; nothing loads and the OK session is not
                // tried.
                if (vkToken.isExpired()) {
                    Toast.makeText(this, "ВК :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                } else {
                    loadUrl(GameUtil.getGameStartVKUrl());
                }
            } else {
                OkAccessToken okToken = PreferenceHelper.getOkAccessToken();
                if (okToken != null) {
                    if (okToken.isExpired()) {
                        Toast.makeText(this, "ОД :: Время жизни сессии истекло, пожалуйста, авторизуйтесь снова", Toast.LENGTH_SHORT).show();
                    } else {
                        loadUrl(GameUtil.getGameStartOKUrl());
                    }
                } else {
                    loadUrl(GameUtil.getGameStartUrl());
                }
            }
        } else super.processOnResumeLogic();
    }
}
