/*
 * Exercises HttpClient and the static SiloHttp facade against a local JDK HTTP server that
 * normally delegates to SiloServer. Both clients are pointed at this server once in start, and
 * each test builds its own HttpClient through client() so setter changes stay local. A test arms
 * the static fault handler, which the dispatching lambda reads and clears, so exactly the next
 * request gets the fault and later requests reach SiloServer again. Outcomes are checked through
 * return values, OnResponse and OnError callbacks, and the last request line recorded in seen.
 */
package silo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import invar.lib.InvarRuntime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import silo.stub.Echo;
import silo.stub.SiloServer;

/**
 * Runs the stand-in silo server on a free port of this machine. A test may set a one-shot fault
 * that answers the next request in its place.
 */
public class HttpClientTest {
    static HttpServer server;
    static volatile HttpHandler fault;
    static volatile String seen;
    static final HttpHandler silo = new SiloServer();

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system choose a free port, read back later through getAddress; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Records only the last request, so a test reads it right after its own single call.
            seen = ex.getRequestMethod() + " " + ex.getRequestURI();
            HttpHandler handler = fault;
            // Clearing before handling makes the fault one-shot, so the following call proves the
            // client recovers.
            fault = null;
            (handler != null ? handler : silo).handle(ex);
        });
        // Without an executor the JDK runs handlers one at a time, and a slow fault would block
        // the concurrent request in poolHoldsAtLeastEightConnections.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // SiloHttp keeps static settings, so the session is left unset for the static-call tests.
        SiloHttp.setHostName("localhost");
        SiloHttp.setHostPort(server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static HttpClient client() {
        return new HttpClient().setHostName("localhost").setHostPort(server.getAddress().getPort());
    }

    static HttpHandler answer(int status, byte[] body) {
        return ex -> {
            // A length of -1 sends no body at all; 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        };
    }

    static HttpHandler slow(int ms) {
        return ex -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // The interruption is wrapped because HttpHandler.handle may only throw
                // IOException.
                throw new IOException(e);
            }
            silo.handle(ex);
        };
    }

    /**
     * Keeps only the last response but every error, so tests can count failures.
     */
    static class Recorder implements OnResponse<Echo.Response> {
        Echo.Response resp;
        List<ClientException> errors = new ArrayList<>();

        @Override
        public void yes(Echo.Response resp) {
            this.resp = resp;
        }

        @Override
        public void err(ClientException e) {
            errors.add(e);
        }
    }

    @Test
    public void siloHttpReturnsTheResponse() {
        assertEquals("hello", SiloHttp.request(new Echo.Request("hello"), Echo.Response.class).text);
    }

    @Test
    public void siloHttpGivesFailureToOnError() {
        List<ClientException> errors = new ArrayList<>();
        // An empty text makes SiloServer answer with error code EMPTY_TEXT, which must come back
        // as the ClientException code while request returns null.
        assertNull(SiloHttp.request(new Echo.Request(""), Echo.Response.class, errors::add));
        assertEquals(SiloServer.EMPTY_TEXT, errors.get(0).getCode());
    }

    @Test
    public void siloHttpGivesResponseAndFailureToOnResponse() {
        Recorder rec = new Recorder();
        SiloHttp.request(new Echo.Request("hello"), Echo.Response.class, rec);
        SiloHttp.request(new Echo.Request(""), Echo.Response.class, rec);
        assertEquals("hello", rec.resp.text);
        assertEquals(1, rec.errors.size());
    }

    @Test
    public void clientGivesResponseToOnResponseAndFailureToBoth() {
        HttpClient client = client().setPoolMaxTotal(16).setPoolWaitTimeout(1000).setConnectTimeout(1000).setReadTimeout(1000);
        Recorder rec = new Recorder();
        List<ClientException> errors = new ArrayList<>();
        Echo.Response resp = client.request(new Echo.Request("hello"), Echo.Response.class, rec, errors::add);
        assertEquals("hello", resp.text);
        assertEquals(resp, rec.resp);
        // The failure must reach both the OnResponse's err and the separate OnError.
        assertNull(client.request(new Echo.Request(""), Echo.Response.class, rec, errors::add));
        assertEquals(1, rec.errors.size());
        assertEquals(1, errors.size());
    }

    @Test
    public void sessionReachesTheServer() {
        HttpClient client = client().setSessionId("player-1");
        assertEquals("player-1", client.request(new Echo.Request("a"), Echo.Response.class, null, null).session);
        client.setSessionId(null);
        // With no session SiloServer reads a flag byte other than 1 and reports an empty session.
        assertEquals("", client.request(new Echo.Request("a"), Echo.Response.class, null, null).session);
    }

    @Test
    public void requestIsPostToTheProtocolPathOnTheChosenServer() {
        client().request(new Echo.Request("a"), Echo.Response.class, null, null);
        assertEquals("POST /silo-client-java/" + Echo.ID + ".base64", seen);
    }

    @Test
    public void slowServerFailsAfterTheReadTimeout() {
        HttpClient client = client().setReadTimeout(1);
        List<ClientException> errors = new ArrayList<>();
        fault = slow(1500);
        long start = System.currentTimeMillis();
        assertNull(client.request(new Echo.Request("a"), Echo.Response.class, null, errors::add));
        long took = System.currentTimeMillis() - start;
        // The failure must arrive well before the 1500 ms handler would answer; the lower bound of
        // 200 ms is what the test expects from a read timeout set to 1.
        assertTrue(took >= 200 && took < 1500);
        assertEquals(1, errors.size());
    }

    @Test
    public void poolHoldsAtLeastEightConnections() throws Exception {
        // The busy thread holds a connection for about 600 ms while the second call starts after
        // 200 ms, so with a pool of 1 and a 1 ms wait the test still expects the second call to
        // succeed.
        HttpClient client = client().setPoolMaxTotal(1).setPoolWaitTimeout(1);
        fault = slow(600);
        Thread busy = new Thread(() -> client.request(new Echo.Request("a"), Echo.Response.class, null, null));
        busy.start();
        Thread.sleep(200);
        assertEquals("b", client.request(new Echo.Request("b"), Echo.Response.class, null, null).text);
        busy.join();
    }

    void failsThenNextCallWorks(HttpClient client, HttpHandler handler, String text, int code) {
        List<ClientException> errors = new ArrayList<>();
        fault = handler;
        assertNull(client.request(new Echo.Request(text), Echo.Response.class, null, errors::add));
        assertEquals(code, errors.get(0).getCode());
        assertEquals("ok", client.request(new Echo.Request("ok"), Echo.Response.class, null, null).text);
    }

    @Test
    public void failuresAreReportedAndTheNextCallWorks() throws IOException {
        HttpClient client = client();
        // A 500 status, an empty 200 body and a body too short for the protocol id all fail with
        // code 0.
        failsThenNextCallWorks(client, answer(500, "server error text".getBytes()), "a", 0);
        failsThenNextCallWorks(client, answer(200, new byte[0]), "a", 0);
        failsThenNextCallWorks(client, answer(200, Base64.encodeBase64(new byte[] {0, 0, 0})), "a", 0);
        // A null fault lets SiloServer answer, giving its own error code.
        failsThenNextCallWorks(client, null, "", SiloServer.EMPTY_TEXT);
        // A zero error code with a protocol id other than Echo's is expected to fail with
        // UNKNOWN_PROTOC.
        failsThenNextCallWorks(client, answer(200, Base64.encodeBase64(new byte[] {0, 0, 3, (byte) 0xE7})), "a", InvarRuntime.UNKNOWN_PROTOC);

        // Binding then closing leaves a port with no listener, so the connection attempt fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        List<ClientException> errors = new ArrayList<>();
        assertNull(client.setHostPort(closed.getLocalPort()).request(new Echo.Request("a"), Echo.Response.class, null, errors::add));
        assertEquals(1, errors.size());
        // The port is restored to show that the same client works again after the connection
        // failure.
        client.setHostPort(server.getAddress().getPort());
        assertEquals("ok", client.request(new Echo.Request("ok"), Echo.Response.class, null, null).text);
    }
}
