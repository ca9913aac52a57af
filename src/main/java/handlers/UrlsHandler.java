package handlers;

public class UrlsHandler {

    /**
     * Both endpoints share one host. UPLOAD_URL sits under the NEW_API_URL path.
     */
    public static final String UPLOAD_URL = "https://api-host.example/api/photo/upload";
    public static final String NEW_API_URL = "https://api-host.example/api/";
    public static final String PHOTO_URL = "https://photos.example/api/Photo";
    public static final String PHOTO_UPLOAD_URL = "https://upload.example/api/photo/upload";

    /**
     * The system property axbox.server (e.g. "http://127.0.0.1:8080/") moves every address to that
     * host, keeping its path; without it the addresses above are used as they are.
     */
    public static String getUrl(String url) {
        String server = System.getProperty("axbox.server");
        return server == null ? url : server + url.replaceFirst("^https?://[^/]+/", "");
    }

    public static String getApiUrl() {
        return getUrl(NEW_API_URL);
    }

    public static String getPhotoUrl() {
        return getUrl(PHOTO_URL);
    }
}
