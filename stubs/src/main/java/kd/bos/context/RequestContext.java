/* Stand-in of the host platform's RequestContext, not the real one: the host sets one per request thread. */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long currUserId;
    private final String userName;
    private final String clientFullContextPath;

    public RequestContext(long currUserId, String userName, String clientFullContextPath) {
        this.currUserId = currUserId;
        this.userName = userName;
        this.clientFullContextPath = clientFullContextPath;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
