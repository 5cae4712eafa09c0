package com.zendavio.iwla.session;

import com.zendavio.iwla.entities.Profile;
import com.zendavio.iwla.entities.ProviderConfiguration;

/******************************************************************************* 
 * 
 *  Session class containing information about the logged in user, the
 *  profile, the provider configuration and the REST base url.
 *  
 *  Currently simple and not thread safe. 
 * 
 ******************************************************************************/
public class Session {
	
	/**
	 * While true, GsonRequest logs method, URL and status of every response.
	 */
	private boolean debug = true;
	/**
	 * Initial socket timeout in ms for each request's retry policy. It is read only when a request
	 * is built.
	 */
	private int timeout = 30000;
	
	private Login login;
	private Profile profile;
	
	private ProviderConfiguration providerConfiguration;
	
	private String baseURL = null;
	
	private Cache cache = new Cache();
	
	private String bbcodeUrlPrefix = "";
	
	/**
	 * Drop the session cache: an empty one takes its place.
	 */
	public void clear() {
		cache = new Cache();
	}
	
	/**
	 * @return true if a base url has been set
	 */
	public boolean isInitialized() {
		return baseURL != null;
	}
	
	/**
	 * Initialize the session. This needs to be called before the session can be used.
	 * 
	 * @param baseUrl
	 * 		the base url for the REST controller
	 */
	public void initialize(String baseUrl) {
		// Initialization is one-shot. A second call throws, even with the same URL.
		if ( baseURL != null ) {
			throw new IllegalStateException("Session already initialized!");
		}
		
		baseURL = baseUrl;
		//append slash, if not already there.
		if ( !baseURL.endsWith("/") ) {
			baseURL += "/";
		}
	}
	
	public String getBaseURL() {
		return baseURL;
	}
	
	public Login getLogin() {
		return this.login;
	}
	
	public void setLogin(Login login) {
		this.login = login;
	}
	
	public ProviderConfiguration getProviderConfiguration() {
		return this.providerConfiguration;
	}	
	
	public void setProviderConfiguration(ProviderConfiguration providerConfiguration) {
		this.providerConfiguration = providerConfiguration;
	}
	
	public Profile getProfile() {
		return this.profile;
	}
	
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	public Cache getCache() {
		return this.cache;
	}
	
	/**
	 * set the bbcode url prefix.
	 * @param prefix
	 */
	public void setBbcodeUrlPrefix(String prefix) {
		bbcodeUrlPrefix = prefix;
	}
	
	/**
	 * 
	 * @return the bbcode url prefix
	 */
	public String getBbcodeUrlPrefix() {
		return bbcodeUrlPrefix;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isDebug() {
		return this.debug;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
