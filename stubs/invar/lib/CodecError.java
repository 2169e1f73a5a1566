// Stand-in for the invar runtime, with only the members that silo.client calls.
package invar.lib;

public class CodecError extends Exception {
    public CodecError(int code) {
        super("Codec error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private final int code;
}
