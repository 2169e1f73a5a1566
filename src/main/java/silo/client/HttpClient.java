/*
 * Sends protocol requests to one configured HTTP host over pooled connections and decodes the
 * replies. The public request leases a connection, and the inner overload encodes the request,
 * POSTs it, checks the status, Base64-decodes the body and hands it to the Invar runtime by
 * protocol id. Any throwable is wrapped in ClientException and passed to the callbacks, not
 * thrown, and null is returned. The pool and socket settings are read once, when the pool is first
 * built.
 */
package silo.client;

import invar.lib.CodecError;
import invar.lib.InvarCodec;
import invar.lib.InvarRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.pool.BasicConnFactory;
import org.apache.http.impl.pool.BasicConnPool;
import org.apache.http.impl.pool.BasicPoolEntry;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.pool.ConnPool;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;

public class HttpClient {
    /**
     * Leases a connection, waiting at most poolWaitTimeout ms, and returns what the inner overload
     * returns. A lease timeout or other lease failure reaches both callbacks if given, and null is
     * returned.
     */
    public <T extends InvarCodec.ProtocRequest, R extends InvarCodec.ProtocResponse> R request(T req, Class<R> Resp, OnResponse<R> onResponse, OnError onError) {
        BasicPoolEntry entry = null;
        R resp = null;
        try {
            // The host fields are read on every call, so setHostName and setHostPort take effect
            // on the next request, unlike the pool settings.
            HttpHost host = new HttpHost(hostName, hostPort, hostScheme);
            Future<BasicPoolEntry> future = getPool().lease(host, null, null);
            entry = future.get(poolWaitTimeout, TimeUnit.MILLISECONDS);
            resp = request(req, Resp, onResponse, onError, host, entry);
        } catch (Throwable e) {
            if (onResponse != null) {
                onResponse.err(new ClientException(e));
            }
            if (onError != null) {
                onError.err(new ClientException(e));
            }
        } finally {
            // The entry is handed back as reusable only when the call got its response: a failed
            // call may leave unread data on the connection.
            if (entry != null) {
                getPool().release(entry, resp != null);
            }
        }
        return resp;
    }

    /**
     * Runs one POST on an already leased connection and returns the response the Receiver
     * captured, or null after reporting a failure. It releases the entry only when the server
     * refuses keep-alive.
     */
    public <T extends InvarCodec.ProtocRequest, R extends InvarCodec.ProtocResponse> R request(T req, Class<R> Resp, OnResponse<R> onResponse, OnError onError, HttpHost host, BasicPoolEntry entry) {
        try {
            HttpClientConnection conn = entry.getConnection();
            // With the default format, an id of 42 gives /silo-client-java/42.base64.
            String uri = "/silo-client-java/" + req.getProtocId() + '.' + format;
            BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", uri);
            request.setEntity(new ByteArrayEntity(encode(req), ContentType.APPLICATION_OCTET_STREAM));

            // RequestContent sets Content-Length from the entity, RequestTargetHost builds the
            // Host header from the context's target host, and RequestExpectContinue(true) asks for
            // a 100-continue before the body is sent.
            HttpProcessor processor = HttpProcessorBuilder.create()
                .add(new RequestContent())
                .add(new RequestTargetHost())
                .add(new RequestConnControl())
                .add(new RequestUserAgent("SiloHttpClient"))
                .add(new RequestExpectContinue(true)).build();

            HttpCoreContext coreContext = HttpCoreContext.create();
            // This must be set before preProcess, or RequestTargetHost has no host to put in the
            // Host header.
            coreContext.setTargetHost(host);

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.preProcess(request, processor, coreContext);
            HttpResponse response = executor.execute(request, conn, coreContext);
            executor.postProcess(response, processor, coreContext);

            // Its handle stores the response it is given and forwards it to onResponse.yes; if
            // handle is never called, getResponse returns null.
            Receiver<R> recv = new Receiver<>(Resp, onResponse);
            byte[] bytes = handleResponse(response);
            decode(bytes);

            // When the connection cannot be kept alive, the entry goes back marked not reusable,
            // so the pool closes it rather than leasing it again.
            if (!DefaultConnectionReuseStrategy.INSTANCE.keepAlive(response, coreContext)) {
                getPool().release(entry, false);   
            }

            return recv.getResponse();
        } catch (Throwable e) {
            if (onResponse != null) {
                onResponse.err(new ClientException(e));
            }
            if (onError != null) {
                onError.err(new ClientException(e));
            }
        }

        return null;
    }

    public HttpClient setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public HttpClient setHostPort(int hostPort) {
        this.hostPort = hostPort;
        return this;
    }

    public HttpClient setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public HttpClient setPoolMaxTotal(int count) {
        // Values below 8 become 8, so 3 gives 8. The same number caps both per-route and total
        // connections, and it applies only if set before the pool is built.
        this.poolMaxTotal = Math.max(8, count);
        return this;
    }

    public HttpClient setPoolWaitTimeout(int ms) {
        this.poolWaitTimeout = Math.max(100, ms);
        return this;
    }

    public HttpClient setConnectTimeout(int ms) {
        // Clamped to at least 200 ms; it is used only when getPool first builds the connection
        // factory.
        this.connectTimeout = Math.max(200, ms);
        return this;
    }

    public HttpClient setReadTimeout(int ms) {
        // Clamped to at least 200 ms; it applies only if set before the socket config is first
        // built.
        this.readTimeout = Math.max(200, ms);
        return this;
    }

    /**
     * Builds the pool on first use and caches it, so later changes to poolMaxTotal, connectTimeout
     * or readTimeout don't reach it.
     */
    ConnPool<HttpHost, BasicPoolEntry> getPool() {
        if (_pool != null) {
            return _pool;
        }

        _pool = new BasicConnPool(
            new BasicConnFactory(connectTimeout, getSockConfig(), getConnConfig()));
        _pool.setDefaultMaxPerRoute(poolMaxTotal);
        _pool.setMaxTotal(poolMaxTotal);
        _pool.setValidateAfterInactivity(1000);
        return _pool;
    }

    ConnectionConfig getConnConfig() {
        if (_deftConnConfig != null) {
            return _deftConnConfig;
        }

        _deftConnConfig = ConnectionConfig.custom()
            .setCharset(Charset.forName("UTF-8"))
            .setBufferSize(8192)
            .build();
        return _deftConnConfig;
    }

    SocketConfig getSockConfig() {
        if (_deftSockConfig != null) {
            return _deftSockConfig;
        }

        // readTimeout becomes SO_TIMEOUT, the longest a blocking socket read waits for data.
        _deftSockConfig = SocketConfig.custom()
            .setSoKeepAlive(true).setSoReuseAddress(false)
            .setSoTimeout(readTimeout).setBacklogSize(1)
            .setTcpNoDelay(true).build();
        return _deftSockConfig;
    }

    /**
     * Only status 200 with an entity is accepted; any other status, or a 200 without a body,
     * throws ClientException stating why.
     */
    byte[] handleResponse(HttpResponse response) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        if (status == 200) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new ClientException("HttpEntity is null");
            }

            return EntityUtils.toByteArray(entity);
        }

        throw new ClientException("Unexpected response status: " + status);
    }

    /**
     * Decoded bytes must number at least 4, and bytes 2 and 3 hold the protocol id as an unsigned
     * big-endian short: 00 07 01 2C gives 300. The whole buffer, from byte 0, goes to the runtime,
     * and a CodecError is rethrown as ClientException with its code.
     */
    void decode(byte[] data) throws ClientException, IOException {
        data = Base64.decodeBase64(data);
        if (data.length < 4) {
            throw new ClientException("Byte count is less than 4");
        }

        InputStream stream = new ByteArrayInputStream(data);
        DataInput inp = new DataInputStream(stream);
        // DataInputStream adds no buffering, so resetting the underlying stream to this mark at
        // position 0 also rewinds inp after the peek.
        stream.mark(0);
        inp.skipBytes(2);
        int protoc = inp.readUnsignedShort();
        stream.reset();

        try {
            InvarRuntime.handleProtocAsClient(protoc, inp, null, null);
        } catch (CodecError e) {
            throw new ClientException(e.getCode(), e);
        }

        stream.close();
    }

    /**
     * Writes flag 1 plus the session id in writeUTF form (a 2-byte length, then the bytes), or
     * flag 0 when there is none. The request body follows, and the whole is Base64-encoded.
     * Session id ab gives the prefix 01 00 02 61 62.
     */
    byte[] encode(InvarCodec.ProtocRequest req) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(128);
        DataOutputStream out = new DataOutputStream(stream);
        if (sessionId != null && sessionId.length() > 0) {
            out.writeByte(1); out.writeUTF(sessionId);
        } else {
            out.writeByte(0);
        }

        req.write(out);

        return Base64.encodeBase64(stream.toByteArray());
    }

    String hostScheme = "http";
    String hostName = "127.0.0.1";
    int hostPort = 8080;
    String format = "base64";
    /**
     * An empty value means no session: encode writes flag 0 and no id.
     */
    String sessionId = "";
    ConnectionConfig _deftConnConfig;
    SocketConfig _deftSockConfig;
    BasicConnPool _pool;
    int poolMaxTotal = 256;
    int poolWaitTimeout = 10000;
    int connectTimeout = 15000;   // unit: ms
    int readTimeout = 35000;      // unit: ms
}
