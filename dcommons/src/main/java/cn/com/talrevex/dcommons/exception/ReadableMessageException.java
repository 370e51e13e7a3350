/*
 * Checked exception that only forwards an optional message and cause to Exception's constructors.
 */
package cn.com.talrevex.dcommons.exception;

public class ReadableMessageException extends Exception{
    private static final long serialVersionUID = 1L;

    public ReadableMessageException(){
        super();
    }

    public ReadableMessageException(String message) {
        super(message);
    }

    /**
     * The cause is typed Exception rather than Throwable, so an Error cannot be wrapped here.
     */
    public ReadableMessageException(String message, Exception e){
        super(message,e);
    }
}
