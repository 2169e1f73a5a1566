// Stand-in for the invar runtime, with only the members that silo.client calls.
package invar.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface InvarCodec {
    interface ProtocRequest {
        int getProtocId();

        void write(DataOutput out) throws IOException;
    }

    /** Reads the fields that follow the message header. */
    interface ProtocResponse {
        void read(DataInput in) throws IOException;
    }
}
