package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mc.online.sg.data.SessionManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartUpTest extends PortalTest
{
    @Test
    public void liveSessionIsValidatedAndOpensHome() throws Exception
    {
        storeSession();
        String before = SessionManager.getSavedToken(app);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> portal.actions.contains("validate_token") && SessionManager.current == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SessionManager.getSavedToken(app).contains("\"token\""));
    }
}
