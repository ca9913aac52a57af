package handlers;

public class UrlsHandler {

    /**
     * Both endpoints share one host. UPLOAD_URL sits under the NEW_API_URL path.
     */
    public static final String UPLOAD_URL = "https://api-host.example/api/photo/upload";
    public static final String NEW_API_URL = "https://api-host.example/api/";

}
