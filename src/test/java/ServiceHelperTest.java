import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Map;

import org.ixvarel.util.ServiceHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ServiceHelper's jobs; the login data comes from the auth-ws stand-in of stubs/.
 */
public class ServiceHelperTest {

    private static AuthWs authWs;
    private final ServiceHelper helper = new ServiceHelper();

    @BeforeClass
    public static void startAuthWs() throws IOException {
        int port = Integer.parseInt(new ServiceHelper().getProperties().getProperty("ihmSec_server_port"));
        authWs = new AuthWs(port, "stubs/users.properties");
    }

    @AfterClass
    public static void stopAuthWs() {
        authWs.stop();
    }

    private Map<String, Object> loginData(String user) throws Exception {
        // The user's data is nested under the "loginData" key, and the cast to Map is unchecked.
        return (Map<String, Object>) helper.getLoginData(user).get("loginData");
    }

    @Test
    public void givesTheUsersLoginData() throws Exception {
        Map<String, Object> loginData = loginData("alice");
        // Keys such as "access.current_hospital_id" are single flat keys with a dot in them, not
        // nested paths.
        assertEquals("H1", loginData.get("access.current_hospital_id"));
        // List equality depends on order: H1 then H2.
        assertEquals(Arrays.asList("H1", "H2"), loginData.get("access.hospital_ids"));
    }

    @Test
    public void checksTheRequestedHospital() throws Exception {
        Map<String, Object> loginData = loginData("alice");
        // A null or blank request falls back to the current hospital, H1.
        assertEquals("H1", helper.verifyHospitalRequestIsValid(loginData, null));
        assertEquals("H1", helper.verifyHospitalRequestIsValid(loginData, " "));
        assertEquals("H2", helper.verifyHospitalRequestIsValid(loginData, "H2"));
        try {
            // H3 is not in alice's access.hospital_ids, so the check throws
            // AccessControlException.
            helper.verifyHospitalRequestIsValid(loginData, "H3");
            fail("a hospital the user doesn't hold was allowed");
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void namesTheIndicatorListOfAProduct() {
        // The product name is upper-cased either way: "mu1" becomes "indicatorList_MU1.json".
        assertEquals("indicatorList_MU1.json", helper.getIndicatorList("mu1"));
        assertEquals("indicatorList_MU2.json", helper.getIndicatorList("MU2"));
    }

    @Test
    public void loadsTheIndicatorSettings() throws Exception {
        // Only checks that the settings load at all, not what they contain.
        assertNotNull(helper.getIndicatorProperties());
    }
}
