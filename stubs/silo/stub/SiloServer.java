// Stand-in silo server, not a game server: serves the Echo protocol over the JDK's HTTP server, on
// 127.0.0.1 and the port given as its argument (8080 when none), until stopped.
package silo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;

public class SiloServer implements HttpHandler {
    /** The error code of the response to an empty text. */
    public static final int EMPTY_TEXT = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SiloServer());
        server.start();
        System.out.println("Stand-in silo server listening on " + server.getAddress());
    }

    /**
     * Reads the session header as HttpClient.encode writes it, then the request, and answers with
     * the response header (error code, protocol id) and the response.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/silo-client-java/" + Echo.ID + ".base64")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }

        DataInputStream in = new DataInputStream(new Base64InputStream(ex.getRequestBody()));
        Echo.Response resp = new Echo.Response();
        resp.session = in.readByte() == 1 ? in.readUTF() : "";
        Echo.Request req = new Echo.Request(null);
        req.read(in);
        resp.text = req.text;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(req.text.isEmpty() ? EMPTY_TEXT : 0);
        out.writeShort(Echo.ID);
        resp.write(out);
        byte[] body = Base64.encodeBase64(bytes.toByteArray());
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
