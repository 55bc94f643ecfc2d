package app.config.remote;

/**
 * Settings of the lens catalogue server.
 */
public class ApiConfig {
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * Defaults to this machine; the system property "eye.api.url" points it elsewhere.
     */
    public static String getBaseUrl() {
        return System.getProperty("eye.api.url", "http://localhost:8080/");
    }
}
