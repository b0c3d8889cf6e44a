package com.valronor.reaxysapi.interactions;

import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;

/**
 * Proxy settings handed to every PipeReaxys. A null host means a direct connection, and null
 * credentials mean the proxy asks for none.
 */
public interface ProxyDefinition {

	HttpHost getProxyHost();

	CredentialsProvider getCredentialsProvider();
}
