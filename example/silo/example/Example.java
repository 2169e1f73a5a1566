package silo.example;

import silo.client.SiloHttp;
import silo.stub.Echo;

/**
 * Sends one Echo request per text to a silo server and prints each response or failure.
 * Arguments: host port session text...
 */
public class Example {
    public static void main(String[] args) {
        SiloHttp.setHostName(args[0]);
        SiloHttp.setHostPort(Integer.parseInt(args[1]));
        SiloHttp.setSessionId(args[2]);
        for (int i = 3; i < args.length; i++) {
            Echo.Response resp = SiloHttp.request(new Echo.Request(args[i]), Echo.Response.class,
                e -> System.out.println("failed: " + e.getMessage() + " (code " + e.getCode() + ")"));
            if (resp != null) {
                System.out.println("text: " + resp.text + ", session: " + resp.session);
            }
        }
    }
}
