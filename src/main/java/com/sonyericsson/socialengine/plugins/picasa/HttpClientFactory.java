/*
 * Hands out HttpClient objects: create builds a new DefaultHttpClient on each call unless
 * setHttpClient has stored a client.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Factory class which creates HttpClient:s. This is to be able to mock the objects
 * when testing
 */
public final class HttpClientFactory {

    /**
     * When non-null, this single instance is returned by every create call until replaced or
     * cleared with null.
     */
    private static HttpClient sMockedHttpClient;

    /**
     * Creates and returns a new HttpClient object unless a mocked one has been set
     * @return HttpClient object created
     */
    public static HttpClient create() {
        return sMockedHttpClient == null ? new DefaultHttpClient() : sMockedHttpClient;
    }

    /**
     * Set HttpClient that always be used when creating HttpClient objects
     * @param httpClient mocked HttpClient
     */
    public static void setHttpClient(final HttpClient httpClient) {
        sMockedHttpClient = httpClient;
    }
}
