// Stand-in for the invar runtime, with only the members that silo.client calls, and the
// registration that a protocol's generated code makes.
package invar.lib;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class InvarRuntime {
    /** The runtime's own error codes; a code from a message header is passed on as it is. */
    public static final int UNKNOWN_PROTOC = -1;
    public static final int NO_RECEIVER = -2;

    static final Map<Class<?>, RecvResponse<?>> receivers = new ConcurrentHashMap<>();
    static final Map<Integer, Supplier<? extends InvarCodec.ProtocResponse>> responses = new ConcurrentHashMap<>();

    public static void register(int protoc, Supplier<? extends InvarCodec.ProtocResponse> response) {
        responses.put(protoc, response);
    }

    /**
     * Reads one whole message from its start: 2 bytes of error code, the protocol id as an unsigned
     * short, then the fields of the response registered for protoc, which goes with ctx to the
     * receiver made last for its type. The last parameter is not used here.
     */
    @SuppressWarnings("unchecked")
    public static void handleProtocAsClient(int protoc, DataInput in, RecvContext ctx, Object unused) throws CodecError, IOException {
        Supplier<? extends InvarCodec.ProtocResponse> make = responses.get(protoc);
        if (make == null) {
            throw new CodecError(UNKNOWN_PROTOC);
        }
        int code = in.readUnsignedShort();
        if (code != 0) {
            throw new CodecError(code);
        }
        in.readUnsignedShort();

        InvarCodec.ProtocResponse resp = make.get();
        resp.read(in);
        RecvResponse<InvarCodec.ProtocResponse> recv = (RecvResponse<InvarCodec.ProtocResponse>) receivers.get(resp.getClass());
        if (recv == null) {
            throw new CodecError(NO_RECEIVER);
        }
        recv.handle(resp, ctx);
    }
}
