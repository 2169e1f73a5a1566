// Stand-in protocol of the stand-in silo server, as an application's protocol rules would give it:
// one request with a text, and its response with the text and the session that the server read.
package silo.stub;

import invar.lib.InvarCodec;
import invar.lib.InvarRuntime;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class Echo {
    public static final int ID = 1;

    public static final class Request implements InvarCodec.ProtocRequest {
        // The runtime learns the response type as soon as its request is loaded.
        static {
            InvarRuntime.register(ID, Response::new);
        }

        public String text;

        public Request(String text) {
            this.text = text;
        }

        @Override
        public int getProtocId() {
            return ID;
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(text);
        }

        public void read(DataInput in) throws IOException {
            text = in.readUTF();
        }
    }

    public static final class Response implements InvarCodec.ProtocResponse {
        public String text;
        public String session;

        @Override
        public void read(DataInput in) throws IOException {
            text = in.readUTF();
            session = in.readUTF();
        }

        public void write(DataOutput out) throws IOException {
            out.writeUTF(text);
            out.writeUTF(session);
        }
    }
}
