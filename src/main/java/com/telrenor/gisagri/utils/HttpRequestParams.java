/*
 * Serializable holder for an HTTP request's method, URI, body and headers. Each setter returns
 * this, so a request can be built with chained calls.
 */
package com.telrenor.gisagri.utils;

import java.io.Serializable;
import java.util.Map;

public class HttpRequestParams implements Serializable {

    private String method;
    private String uri;
    private String body;
    private Map<String, String> headers;

    public String getMethod() {
        return method;
    }

    public HttpRequestParams setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public HttpRequestParams setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Stores the text from the enum constant's toString(), so the URI is whatever
     * PreferenceManager.URLs renders for that constant.
     */
    public HttpRequestParams setUri(PreferenceManager.URLs uri) {
        this.uri = uri.toString();
        return this;
    }

    public String getBody() {
        return body;
    }

    public HttpRequestParams setBody(String body) {
        this.body = body;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the given map reference as is.
     */
    public HttpRequestParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
}
