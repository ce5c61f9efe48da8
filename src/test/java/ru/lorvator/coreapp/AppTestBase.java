package ru.lorvator.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.widget.ImageView;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.stubs.GameServer;
import ru.lorvator.stubs.SocialApi;
import ru.lorvator.stubs.StartApp;

/**
 * Every job test runs the app that Robolectric made from the manifest, on Wi-Fi, against the
 * stand-in game server on this machine, which also stands in for the VK and OK API hosts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SocialApi.install(GameServer.start());
        // Wi-Fi is reconnected for every test, because some tests switch it off.
        StartApp.connectWifi(app);
        // Static state of the app lives on between tests in one sandbox.
        GameUtil.setProfile(null);
    }

    @After
    public void stopServer() {
        // Every test starts its own server, so every test stops it.
        GameServer.stop();
    }

    /** Waits until the image shows a downloaded photo (the stand-in's are 50 px) cut to a circle. */
    protected static void waitForRoundPhoto(ImageView image) {
        // The 50 px width tells the downloaded photo apart from any placeholder drawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 50);
        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // An opaque centre and a transparent corner show that the circle cut was applied, not just
        // the download.
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
        assertEquals(0, Color.alpha(photo.getPixel(0, 0)));
    }

    /** A request for a part of a page (an image, a script), not for the page itself. */
    protected static WebResourceRequest subresource() {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms make the 10 s limit. The main looper is idled in each round so that
        // posted callbacks run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more after the loop, so a condition first met in the last
        // round still passes.
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }
}
