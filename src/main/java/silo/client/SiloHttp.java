/*
 * Static front for one shared HttpClient. Every method is synchronized on the class, so requests
 * run one at a time and the setters never change settings during a request.
 */
package silo.client;

import invar.lib.InvarCodec;

public class SiloHttp {
    /**
     * Errors are dropped: a failed call shows only as a null result.
     */
    static synchronized public <T extends InvarCodec.ProtocRequest, R extends InvarCodec.ProtocResponse> R request(T req, Class<R> Resp) {
        return client.request(req, Resp, null, null);
    }

    static synchronized public <T extends InvarCodec.ProtocRequest, R extends InvarCodec.ProtocResponse> R request(T req, Class<R> Resp, OnError onError) {
        return client.request(req, Resp, null, onError);
    }

    /**
     * Returns nothing: the response arrives only through onResponse.yes, and failures through
     * onResponse.err.
     */
    static synchronized public <T extends InvarCodec.ProtocRequest, R extends InvarCodec.ProtocResponse> void request(T req, Class<R> Resp, OnResponse<R> onResponse) {
        client.request(req, Resp, onResponse, null);
    }

    static synchronized public void setHostName(String hostName) {
        client.setHostName(hostName);
    }

    static synchronized public void setHostPort(int hostPort) {
        client.setHostPort(hostPort);
    }

    static synchronized public void setSessionId(String sessionId) {
        client.setSessionId(sessionId);
    }

    /**
     * Like setConnectTimeout and setReadTimeout, this has effect only before the first request,
     * when the pool is built and kept.
     */
    static synchronized public void setPoolMaxTotal(int count) {
        client.setPoolMaxTotal(count);
    }

    static synchronized public void setPoolWaitTimeout(int ms) {
        client.setPoolWaitTimeout(ms);
    }

    static synchronized public void setConnectTimeout(int ms) {
        client.setConnectTimeout(ms);
    }

    static synchronized public void setReadTimeout(int ms) {
        client.setReadTimeout(ms);
    }

    private static final HttpClient client = new HttpClient();
}
