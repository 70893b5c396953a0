/*
 * Base for API errors that carry a numeric code next to a message, both readable through getters
 * and joined by getMessage.
 */
package app.error;

public abstract class ApiException extends  Exception{

    public int code;
    public String errorMessage;

    public ApiException(String msg, int code){
        this.code = code;
        this.errorMessage = msg;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    @Override
    public String getMessage() {
        // Combines both fields with a leading space; code 401 with "denied" gives " code: 401
        // message: denied".
        return " code: " + code + " message: " + errorMessage;
    }
}
