package models;

/**
 * The photos that the upload made.
 */
public class UploadResponse extends PhotosResponse {
}
