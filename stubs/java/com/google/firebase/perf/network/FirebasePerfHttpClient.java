/*
 * Stand-in for Firebase Performance's Apache HTTP wrapper (com.google.firebase.perf.network.FirebasePerfHttpClient;
 * firebase-perf is not served). execute(HttpClient, HttpUriRequest) hands the request on to the Apache client
 * and returns its response, with no tracing.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class FirebasePerfHttpClient {
    public static HttpResponse execute(HttpClient httpClient, HttpUriRequest request) throws IOException {
        return httpClient.execute(request);
    }
}
