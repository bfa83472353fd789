/* Stand-in of the host platform's UrlService, not the real one. */
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    /** the request's context path followed by the path */
    public static String getAttachmentFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + path;
    }
}
