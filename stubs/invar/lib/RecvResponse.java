// Stand-in for the invar runtime, with only the members that silo.client calls.
package invar.lib;

/** Each new receiver takes over the responses of its type from the one made before it. */
public abstract class RecvResponse<R extends InvarCodec.ProtocResponse> {
    public RecvResponse(Class<R> type) {
        InvarRuntime.receivers.put(type, this);
    }

    public abstract void handle(R resp, RecvContext ctx);
}
