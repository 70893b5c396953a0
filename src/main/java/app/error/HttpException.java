/*
 * API error carrying a status code plus an optional subcode for finer detail.
 */
package app.error;

public class HttpException extends ApiException {

    /**
     * Constants to compare against the code passed to the constructors; small values 1 to 3 sit
     * beside the HTTP statuses.
     */
    public final static int HTTP_OK = 200;
    public final static int HTTP_BAD_REQUEST = 400;
    public final static int HTTP_UNAUTHORIZED = 401;
    public final static int ERROR_CODE_SPECIAL_A = 205524993;
    public final static int ERROR_CODE_SPECIAL_B = 205524994;
    public final static int HTTP_FORBIDDEN = 403;
    public final static int HTTP_SERVER_ERROR = 500;
    public final static int HTTP_SERVICE_UNAVAILABLE = 503;
    public final static int HTTP_UNAUTHORIZED_TOKEN = 1;
    public final static int HTTP_ERROR_CODE_TWO = 2;
    public final static int HTTP_ERROR_CODE_THREE = 3;
    /**
     * Stays 0 with the two-argument constructor and is set only by the three-argument one.
     */
    public int subcode;

    public HttpException(String msg, int code){
        super(msg, code);
    };

    public HttpException(String msg, int code, int subcode){
        this(msg, code);
        this.subcode = subcode;
    };

    public int getSubcode() {
        return subcode;
    }
}
