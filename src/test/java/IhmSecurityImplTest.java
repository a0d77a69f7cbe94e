import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.ixvarel.security.IhmSecurity;
import org.ixvarel.security.IhmSecurityImpl;
import org.ixvarel.util.ServiceHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * IhmSecurityImpl's jobs, against the auth-ws stand-in of stubs/ on the port of application.properties.
 */
public class IhmSecurityImplTest {

    private AuthWs authWs;
    private final IhmSecurity security = new IhmSecurityImpl();

    @Before
    public void startAuthWs() throws IOException {
        // The port comes from ServiceHelper's properties (ihmSec_server_port); if that key is
        // missing, parseInt throws before any test runs.
        int port = Integer.parseInt(new ServiceHelper().getProperties().getProperty("ihmSec_server_port"));
        authWs = new AuthWs(port, "stubs/users.properties");
    }

    @After
    public void stopAuthWs() {
        // Stopping frees the port, so the next test's start can bind to it again.
        authWs.stop();
    }

    @Test
    public void givesTheUsersHospitalsAndCurrentHospital() {
        Map<String, String> hospitals = new HashMap<String, String>();
        hospitals.put("H1", "General Hospital");
        hospitals.put("H2", "Saint Mary");
        assertEquals(hospitals, security.getHospitalNameMap("alice"));
        assertEquals("H1", security.getCurrentHospital("alice"));
    }

    @Test
    public void selectsAHeldHospitalAndRefusesAnother() {
        security.setCurrentHospital("alice", "H2");
        assertEquals("H2", security.getCurrentHospital("alice"));
        try {
            security.setCurrentHospital("alice", "H3");
            fail("a hospital the user doesn't hold was selected");
        } catch (SecurityException expected) {
        }
        // A refused choice must leave the earlier choice, H2, in place.
        assertEquals("H2", security.getCurrentHospital("alice"));
    }

    @Test
    public void checksRolesWithOnboardingadminAsAdmin() {
        assertTrue(security.hasRole("viewer", "alice"));
        assertFalse(security.hasRole("viewer", "bob"));
        assertTrue(security.hasRole("admin", "bob"));
        assertFalse(security.hasRole("admin", "jo+ann"));
    }

    @Test(expected = SecurityException.class)
    public void unknownUserIsASecurityException() {
        security.getHospitalNameMap("nobody");
    }

    @Test
    public void encodesTheUserName() {
        assertEquals(Collections.singletonMap("H3", "Lakeside Clinic"), security.getHospitalNameMap("jo+ann"));
    }
}
