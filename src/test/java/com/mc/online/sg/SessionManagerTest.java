/*
 * Parses a login reply from the portal with SessionManager.parseSession. A module whose icon has
 * no drawable falls back to R.drawable.module for both its list and grid image. A reply that lacks
 * sch_name is rejected with UserDataInvalidException.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mc.online.ph.R;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.data.UserSession;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.service.UserService;

import org.json.JSONObject;
import org.junit.Test;

public class SessionManagerTest extends PortalTest
{
    @Test
    public void parseSessionFallsBackToTheModuleIconAndRejectsAMissingKey() throws Exception
    {
        storeCountry();
        JSONObject data = new UserService(app).login("amy", "101", "amy1234").getJSONObject("data");
        // amy's first module has the icon "news", for which the app has no drawable
        UserSession session = SessionManager.parseSession(app, data.toString());
        assertEquals("News", session.getModules().get(0).getTitle());
        assertEquals(R.drawable.module, session.getModules().get(0).getListImage());
        assertEquals(R.drawable.module, session.getModules().get(0).getGridImage());

        // Removing this one key is enough to make parsing throw.
        data.remove("sch_name");
        assertThrows(UserDataInvalidException.class, () -> SessionManager.parseSession(app, data.toString()));
    }
}
