package jp.co.garrebex.knavi.model;

/**
 * A route search label given by the route server: which API (method + url) searches the routes of that label.
 */
public class RouteLabel {
    private String mRouteName;
    private String mRouteLabel;
    private String mMethod;
    private String mUrl;

    public void setRouteName(String routeName) {
        mRouteName = routeName;
    }

    public String getRouteLabel() {
        return mRouteLabel;
    }

    public void setRouteLabel(String routeLabel) {
        mRouteLabel = routeLabel;
    }

    /**
     * The HTTP method given by the server, used with getUrl() to call the search API of this
     * label.
     */
    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
