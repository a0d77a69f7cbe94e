/*
 * Holds one target URI and performs a JSON GET on it, returning the response body as a string.
 */
package org.ixvarel.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use this to set a single uri.
 */
public class MasterClient {
	private final Logger theLogger = LoggerFactory.getLogger(MasterClient.class);

	//gets and sets
	private String baseURI_Str;
	private ClientConfig clientConfig;
	
	




	public String getBaseURI_Str() {
		return baseURI_Str;
	}






	public void setBaseURI_Str(String baseURI_Str) {
		this.baseURI_Str = baseURI_Str;
	}






	public ClientConfig getClientConfig() {
		return clientConfig;
	}






	public void setClientConfig(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}






	public MasterClient(String baseURI_Str) {
		this.baseURI_Str = baseURI_Str;
	}



	/**
	 * call the resource on the wire.
	 * @return the response body
	 */
	public String callResource() {

		// A fresh config and Jersey client are built on every call, with HTTP redirects followed.
		ClientConfig cc = new DefaultClientConfig();
		cc.getProperties().put(ClientConfig.PROPERTY_FOLLOW_REDIRECTS, true);

		Client c = Client.create(cc);
		WebResource webURI = c.resource(baseURI_Str);

		theLogger.debug("Fetching Resource: " + baseURI_Str);

		// Asks for JSON and sends a fixed extra header; get(String.class) returns the whole body,
		// and Jersey throws UniformInterfaceException for a status of 300 or above.
		return webURI.accept(MediaType.APPLICATION_JSON_TYPE).header("X-FOO", "BAR").get(String.class);
	}// end callResource






}
