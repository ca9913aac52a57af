package models;

/**
 * The folder that the invite link let the user into.
 */
public class AddMemberByGuidResponse extends FolderResponse {
}
