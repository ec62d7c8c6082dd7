/*
 * Holds the service host and the endpoint URLs built from it as mutable static fields. setAPI
 * replaces the host and rebuilds every endpoint. Call it before reading any URL, because the field
 * initializers build the URLs from API before it has been assigned.
 */
package keller.com.takemeout.network.http;

/**
 * Service configuration. Use setAPI to use other address
 */
public class Config {
    public static String API;
    public static final String API_BETA = "beta.api.example";
    public static final String API_PROD = "203.0.113.24";
    public static String API_ADDRESS = "https://" + API + "/api/";
    public static String EVENT_MINE = API_ADDRESS + "event/mine";
    public static String EVENT_ALL = API_ADDRESS + "event/";
    public static String TAGS = API_ADDRESS + "tag";
    public static String CITIES = API_ADDRESS + "city";
    public static String IM_IN = API_ADDRESS + "event/imin";
    public static String LOGIN = API_ADDRESS + "auth/facebook";

    /**
     * Rebuilds the URLs in the same order as the initializers; any endpoint field added above must
     * also be rebuilt here, or it keeps the old host.
     */
    public static void setAPI(String apiAddress) {
        API = apiAddress;
        API_ADDRESS = "https://" + API + "/api/";
        EVENT_MINE = API_ADDRESS + "event/mine";
        EVENT_ALL = API_ADDRESS + "event/";
        TAGS = API_ADDRESS + "tag";
        CITIES = API_ADDRESS + "city";
        IM_IN = API_ADDRESS + "event/imin";
        LOGIN = API_ADDRESS + "auth/facebook";
    }
}
