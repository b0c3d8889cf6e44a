/*
 * Supplies one shared proxy definition whose proxy host and credentials provider are both null;
 * the node model passes it to each PipeReaxys it creates.
 */
package com.valronor.reaxysapi;

import com.valronor.reaxysapi.interactions.ProxyDefinition;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;

final class NoOpProxyDefinition implements ProxyDefinition {

	private final static NoOpProxyDefinition INSTANCE = new NoOpProxyDefinition();
	
	public static NoOpProxyDefinition getInstance(){
		return INSTANCE;
	}
	
	private NoOpProxyDefinition(){
		
	}
	
	@Override
	public HttpHost getProxyHost() {
		return null;
	}

	@Override
	public CredentialsProvider getCredentialsProvider() {
		return null;
	}
}
