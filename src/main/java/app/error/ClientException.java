/*
 * API error carrying a message and a code, ERROR_LOCAL or ERROR_REMOTE.
 */
package app.error;

public class ClientException extends ApiException {
    public final static int ERROR_LOCAL = 0;
    public final static int ERROR_REMOTE = 1;

    public ClientException(String msg, int code){
        super(msg, code);
    };
}
