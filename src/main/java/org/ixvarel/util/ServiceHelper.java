/*
 * Helpers for web-service request handling: fetching a user's login data from the security
 * service, resolving which hospital a request may use, choosing an indicator list file and loading
 * property files from the classpath. getLoginData builds its URL from application.properties
 * through getProperties, then fetches and parses it with MasterClient.
 * verifyHospitalRequestIsValid expects that parsed login data map. The public message constants
 * are texts for error responses.
 */
package org.ixvarel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHelper {


    private static final Logger theLogger = LoggerFactory.getLogger(ServiceHelper.class);
    private static String appPropFile = "application.properties";
    private static Properties applicationProperties = null;
    public static final String INTERNAL_SERVER_ERROR = "Internal Server Error";
    /**
     * Template for String.format, with the hospital id in place of %s.
     */
    public static final String UNAUTHORIZED = "User is unauthorized to view data for hospital=%s";
    public static final String MISSING_REPORT_DATE = "reportDate is a required parameter";
    public static final String MISSING_PERIOD = "period is a required parameter";
    public static final String MISSING_HOSPITAL_ID = "hospitalId is required";
    public static final String UNKNOWN_PRODUCT_ID = "productId is unknown:";
    public static final String MISSING_PRODUCT_ID = "productId is required";
    public static final String MISSING_INDICATOR = "indicator is a required query parameter.";
    public static final String MISSING_SECTION = "section is a required query parameter.";
    public static final String MISSING_LIMIT = "limit is a required query parameter.";
    public static final String MISSING_START = "start is a required query parameter.";
    private static final ObjectMapper mapper = new ObjectMapper();



    /**
     * Fetches the body with a new MasterClient and parses the JSON into a map; network and parse
     * failures propagate to the caller.
     */
    public Map<String, Object> getLoginData(String user) throws Exception {

        String wsURI = getLoginDataURI(user);

        MasterClient myConnector = new MasterClient(wsURI);
        return mapper.readValue(myConnector.callResource(), Map.class);

    }

    private String getLoginDataURI(String user) throws UnsupportedEncodingException {

        Properties applicationProperties = getProperties();

        String scheme = applicationProperties.getProperty("ihmSec_server_scheme");
        String server_name = applicationProperties.getProperty("ihmSec_server_name");
        String server_port = applicationProperties.getProperty("ihmSec_server_port");
        String baseURI = applicationProperties.getProperty("logindata_service");

        String paramformat = "?user=%s";
        // url-encode the user; null is passed through unchanged.
        String params = String.format(paramformat, user == null ? null : URLEncoder.encode(user, "UTF-8"));

        String uriFormat = "%s://%s:%s/%s%s";

        return String.format(uriFormat, scheme, server_name, server_port, baseURI, params);
    }


    public Properties getProperties() {

        // The static field is only read here; while it is null, each call loads the file again
        // from the class loader root and returns a new Properties. A read error becomes an
        // IllegalStateException.
        if (applicationProperties == null) {
            try {
                InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(appPropFile);
                Properties properties = new Properties();
                properties.load(inStream);
                return properties;
            } catch (IOException ex) {
                theLogger.error("Error reading properties file", ex);
                throw new IllegalStateException(ex.toString());
            }
        } else {
            return applicationProperties;
        }

    }
    
    
    public String verifyHospitalRequestIsValid(
            Map<String, Object> loginDataMap, 
            String hospitalId){
            
            String returnHospitalid = null;
            String defHospital = (String) loginDataMap.get("access.current_hospital_id");
            List<String> hospitalList = (List<String>) loginDataMap.get("access.hospital_ids");
            
            // A null or blank id falls back to the current hospital from the login data; any other
            // id must match an entry of access.hospital_ids exactly, untrimmed. Example: with list
            // [H1, H2] and current H1, " " gives H1, H2 gives H2, and H3 throws
            // AccessControlException.
            if( hospitalId == null || hospitalId.trim().isEmpty()){
                returnHospitalid = defHospital;
                theLogger.info("hospital default used: " + returnHospitalid);
            }else{
                if( hospitalList.contains(hospitalId)){
                    returnHospitalid = hospitalId;
                }else{
                    throw new AccessControlException(String.format("User does not have permission to view data for hospital id=%s", hospitalId));
                }//end inner if - checking the user id for this hospital
            }//end outer if - checking if the parm is null.
            
        theLogger.info("hospitalId returned: " + returnHospitalid);
    
        return returnHospitalid;
    }//end verifyHospitalRequestIsValid


    public String getIndicatorList(String productId) {
        String indicatorListName;
        // Only MU1, case ignored, selects the MU1 file; every other value, unknown ones included,
        // selects MU2, and a null id throws.
        if (productId.equalsIgnoreCase("MU1")) {
            indicatorListName = "indicatorList_MU1.json";
        } else {
            indicatorListName = "indicatorList_MU2.json";
        }

        return indicatorListName;
    }


    public Properties getIndicatorProperties() throws Exception {
        // Read again on each call; an IOException from load is passed to the caller.
        InputStream inStream = this.getClass().getClassLoader().getResourceAsStream("indicator_ws.properties");
        Properties properties = new Properties();
        properties.load(inStream);
        return properties;
    }
}
