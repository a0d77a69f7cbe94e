/*
 * One short example of the library's use, as a caller writes it. Run it while auth-ws (here, its
 * stand-in stubs/AuthWs.java) listens, with a user, a hospital id and a role:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=Example -Dexec.args="alice H2 admin"
 */
import java.util.Map;

import org.ixvarel.security.IhmSecurity;
import org.ixvarel.security.IhmSecurityImpl;
import org.ixvarel.util.ServiceHelper;

public class Example {

    public static void main(String[] args) throws Exception {
        // Three arguments are needed (user, hospital id, role); fewer ends the run with
        // ArrayIndexOutOfBoundsException.
        String user = args[0];
        String hospitalId = args[1];
        String role = args[2];

        IhmSecurity security = new IhmSecurityImpl();
        ServiceHelper helper = new ServiceHelper();

        System.out.println("hospitals of " + user + ": " + security.getHospitalNameMap(user));
        System.out.println("current hospital: " + security.getCurrentHospital(user));
        System.out.println("has role " + role + ": " + security.hasRole(role, user));

        // A hospital the user does not hold makes this throw SecurityException, so the run stops
        // before the next line.
        security.setCurrentHospital(user, hospitalId);
        System.out.println("current hospital after selecting " + hospitalId + ": " + security.getCurrentHospital(user));

        // getLoginData returns the whole response; the access keys that
        // verifyHospitalRequestIsValid reads sit in its "loginData" section.
        Map<String, Object> loginData = (Map<String, Object>) helper.getLoginData(user).get("loginData");
        System.out.println("hospital request " + hospitalId + " gives: " + helper.verifyHospitalRequestIsValid(loginData, hospitalId));
    }
}
