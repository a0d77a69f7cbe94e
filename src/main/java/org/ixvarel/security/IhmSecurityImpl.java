/*
 * Client for the remote security service: each public method builds a GET URL for one of three
 * calls (logindata, selecthospital, hasrole), fetches the JSON body through MasterClient and reads
 * one field from the parsed map. getIhmSecData does the fetch and the parse, while getIhmSecURI
 * assembles the URL from the scheme, host and port held in static fields. Those fields are shared
 * by every instance and are overwritten from application.properties each time an instance is
 * constructed. Every public method turns any failure into a SecurityException whose message is the
 * original exception's toString, including a missing or mistyped field in the response.
 */
package org.ixvarel.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.ixvarel.util.MasterClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * this class will go out to the interface defined by auth-ws
 * and get the logindata. 
 * 
 */
public class IhmSecurityImpl implements IhmSecurity  {

    private static final Logger logger = LoggerFactory.getLogger(IhmSecurityImpl.class);
    /**
     * One shared Jackson mapper; readValue into Map.class yields nested JSON objects as maps and
     * arrays as lists, which the casts below rely on.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    //defaults, replaced by the values from the properties file in the constructor.
    private static final String PROPERTIES_FILE_NAME = "application.properties";
    private static Properties applicationProperties = null;

    /**
     * Used only if loading the properties file throws an IOException; otherwise the constructor
     * replaces them, and a key absent from the file leaves the field null.
     */
    private static String server_name = "auth-ws";
    private static String server_port = "9090";
    private static String scheme      = "http";

    private static final String baseURI          = "ihmsec/security";
    private static final String baseLoginDataURI = "logindata";
    private static final String EDEG_ADMIN       = "onboardingadmin";

    public IhmSecurityImpl(){
        Properties props = new Properties();
        try {
            // The leading slash makes the lookup start at the classpath root. If load throws, the
            // assignments below are skipped, so the previous static values stay in force.
            props.load(IhmSecurityImpl.class.getResourceAsStream("/" + PROPERTIES_FILE_NAME));
            applicationProperties = props;

            //set from the properties file.
            server_name = applicationProperties.getProperty("ihmSec_server_name");
            server_port = applicationProperties.getProperty("ihmSec_server_port");
            scheme      = applicationProperties.getProperty("ihmSec_server_scheme");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /* (non-Javadoc)
     * @see org.ixvarel.security.IhmSecurity#getHospitalNameMap(java.lang.String)
     * reads "hospital_name_map" from the "loginData" section of the logindata response.
     */
    @Override
    public Map<String, Object> getHospitalNameMap(String user) {
        try{
            logger.info("getHospitalNameMap user={}", user);

            Map<String, Object> loginDataMapOverall = getIhmSecData(baseLoginDataURI, user, null, null);
            // The host map sits one level down, under loginData; if that section is absent the get
            // on the next line throws and the caller receives a SecurityException.
            Map<String, Object> loginDataMap        = (Map) loginDataMapOverall.get("loginData");
            return (Map) loginDataMap.get("hospital_name_map");
        }catch (Exception ex){
            logger.error("getHospitalNameMap ex={}", ex.toString());
            throw new SecurityException(ex.toString());
        }
    }// end getHospitalNameMap

    /* (non-Javadoc)
     * @see org.ixvarel.security.IhmSecurity#getCurrentHospital(java.lang.String)
     */
    @Override
    public String getCurrentHospital(String user) {
        try{
            logger.info("getCurrentHospital user={}", user);
            Map<String, Object> loginDataMapOverall = getIhmSecData(baseLoginDataURI, user, null, null);
            Map<String, Object> loginDataMap        = (Map) loginDataMapOverall.get("loginData");
            // Returns null when the key is absent; a non-string value fails the cast and becomes a
            // SecurityException.
            return (String) loginDataMap.get("access.current_hospital_id");      
        }catch (Exception ex){
            logger.error("getCurrentHospital ex={}", ex.toString());
            throw new SecurityException(ex.toString());
        }
    }// end getCurrentHospital

    /* (non-Javadoc)
     * @see org.ixvarel.security.IhmSecurity#setCurrentHospital(java.lang.String, java.lang.String)
     */
    @Override
    public void setCurrentHospital(String user, String hospitalId) {
        try{
            logger.info("setCurrentHospital() called with user={}&hosptialId={}", user, hospitalId);

            Map<String, Object> map = getIhmSecData("selecthospital", user, null, hospitalId);
            String status = (String) map.get("status");
            // A null status makes equals throw. The SecurityException thrown for a non-ok status
            // is caught by the catch below and wrapped again, so its message carries the inner
            // exception's toString.
            if( ! status.equals("ok") ){
                logger.error("setCurrentHospital status={}", status);
                throw new SecurityException(String.format("status: %s", status));
            }//end if 
            //if ok get out.
        }catch (Exception ex){
            logger.error("setCurrentHospital ex={}", ex.toString());
            throw new SecurityException(ex.toString());
        }
    }//end setCurrentHospital

    /* (non-Javadoc)
     * @see org.ixvarel.security.IhmSecurity#hasRole(java.lang.String, java.lang.String)
     */
    @Override
    public boolean hasRole(String role, String user) {
        try{
            logger.info("hasRole() called with user={}&role={}", user, role);

            Map<String, Object> map = getIhmSecData("hasrole", user, role, null);
            // Unboxing a missing hasRole value throws, which ends up as a SecurityException rather
            // than false.
            boolean hasRole = (Boolean) map.get("hasRole");
            logger.info("user={} has role={} is {}", new Object[]{user, role, hasRole});    
            // A second call for onboardingadmin is made only when an admin check (case ignored) is
            // denied; its answer replaces the first, so either role grants admin.
            if( ! hasRole && role.equalsIgnoreCase("admin") ){
                logger.info("2nd chance looking for: user={} has role={}", user, EDEG_ADMIN);
                map = getIhmSecData("hasrole", user, EDEG_ADMIN, null);
                hasRole = (Boolean) map.get("hasRole");
                logger.info("2nd results: user={} has role={} is {}", new Object[]{user, EDEG_ADMIN, hasRole});
            }//end if - second chance as onboardingadmin
            return hasRole;
        }catch (Exception ex){
            logger.error("hasRole ex={}", ex.toString());
            throw new SecurityException(ex.toString());
        }
    }//end hasRole

    /***
     * make the call. & parse the data
     * @param uri - logindata - selecthospital - hasrole
     * @param user
     * @param role - hasRole
     * @param hospitalId - selecthospital
     * @return
     * @throws Exception
     */
    public Map<String, Object> getIhmSecData(String uri, String user, String role, String hospitalId) throws Exception {
        String wsURI = getIhmSecURI(uri, user, role, hospitalId);
        logger.info(String.format("Making security service call: %s",  wsURI));

        // A new client is created per call; the body is read as a string and parsed into a map.
        MasterClient myConnector = new MasterClient(wsURI);
        return mapper.readValue(myConnector.callResource(), Map.class);
    }

    /***
     * build the call to the server
     * @param call
     * @param user
     * @param role
     * @param hospitalId
     * @return
     */
    private String getIhmSecURI(String call, String user, String role, String hospitalId) throws UnsupportedEncodingException {

        String paramformat = null;
        String params = null;

        String uriFormat = "%s://%s:%s/%s/%s?%s";

        if( role != null && hospitalId != null ){
            paramformat = "user=%s&role=%s&hospitalId=%s";
            params = String.format(paramformat, encode(user), encode(role), encode(hospitalId));

        }else if( role != null ){
            paramformat = "user=%s&role=%s";
            params = String.format(paramformat, encode(user), encode(role));

        }else if( hospitalId != null ){
            paramformat = "user=%s&hospitalId=%s";
            params = String.format(paramformat, encode(user), encode(hospitalId));

        }else{
            paramformat = "user=%s";
            params = String.format(paramformat, encode(user));
        }

        // A null user comes through encode as null, and String.format writes it as the text null.
        return String.format(uriFormat, scheme, server_name, server_port, baseURI, call, params);
    }

    // url-encode a query parameter value; null is passed through unchanged.
    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

}// end classs
