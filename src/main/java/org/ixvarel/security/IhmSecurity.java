package org.ixvarel.security;

import java.util.Map;

/**
 *
 * This interface defines the services available from the security web service 
 * (ihm_sec).
 * 
 */
public interface IhmSecurity {
    
    // Get a map which maps hospital ids to hospital names.
    Map getHospitalNameMap(String user);
    
    // Get the id of the user's current hospital.
    String getCurrentHospital(String user);
    
    // Set the user's current hospital.
    void setCurrentHospital(String user, String hospitalId);
    
    // This service determines if the user has the particular role.
    boolean hasRole(String role, String user);
    
}
