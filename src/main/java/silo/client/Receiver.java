/*
 * Response handler that keeps the response it is given for getResponse and forwards it to an
 * optional OnResponse.
 */
package silo.client;

import invar.lib.InvarCodec;
import invar.lib.RecvContext;
import invar.lib.RecvResponse;

public class Receiver<R extends InvarCodec.ProtocResponse> extends RecvResponse<R> {
    @Override
    public void handle(R resp, RecvContext ctx) {
        // Client-side handling expects no receive context; a non-null one fails when assertions
        // are enabled.
        assert(ctx == null);
        this.response = resp;

        if (onResponse != null) {
            onResponse.yes(resp);
        }
    }

    public R getResponse() {
        return response;
    }

    public Receiver(Class<R> type, OnResponse<R> onResponse) {
        super(type);
        this.onResponse = onResponse;
    }

    private final OnResponse<R> onResponse;
    private R response;
}
