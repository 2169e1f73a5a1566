package silo.client;

/**
 * Every failure that reaches OnError.err. The code is the server's or the runtime's error code, 0
 * where there is none; wrapping a ClientException keeps its code.
 */
public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        this(cause instanceof ClientException ? ((ClientException) cause).code : 0, cause);
    }

    public ClientException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private int code;
}
