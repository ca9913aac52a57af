/*
 * Declares the server's endpoints for Retrofit. Each method returns an unexecuted Call that the
 * caller enqueues or executes, and ClientApi creates the implementation. Form posts send their
 * parameters as url-encoded fields and GETs send them as query parameters; callers fill the maps
 * themselves, AUTHID included. Methods taking @Url get an address the caller has already built,
 * with its query string, so their paths and parameters are not fixed here. Gson parses each reply
 * into the named response model.
 */
package apis;

import java.util.List;
import java.util.Map;

import models.AddMemberByGuidResponse;
import models.AppVersionResponse;
import models.BasicResponse;
import models.CommentDeleteResponse;
import models.CommentResponse;
import models.CommentsResponse;
import models.DeleteMemberResponse;
import models.FolderDeleteResponse;
import models.FolderPermissionResponse;
import models.FolderResponse;
import models.FoldersResponse;
import models.ForgotPasswordResponse;
import models.InviteResponse;
import models.IsMobileExistsResponse;
import models.LikeResponse;
import models.LikesResponse;
import models.MembersResponse;
import models.NotificationsResponse;
import models.PhotoResponse;
import models.PhotosResponse;
import models.ProfileResponse;
import models.ResetInviteGuidResponse;
import models.SigninResponse;
import models.SignupResponse;
import models.SubscriptionResponse;
import models.UserNotificationStatusResponse;
import models.UserResponse;
import models.VerifyMobileNumberResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The app server's calls. Every call carries the user's AUTHID; a wrong or missing one answers 401.
 */
public interface NewWebServiceApi {

    /**
     * Relative paths such as "app/version" resolve against the base URL that ClientApi was built
     * with.
     */
    @GET("app/version")
    Call<AppVersionResponse> checkVersionAxbox(@QueryMap Map<String, String> fields);

    // ------------------------------ Account ------------------------------
    @FormUrlEncoded
    @POST("user/isMobileExists")
    Call<IsMobileExistsResponse> isMobileExists(@FieldMap Map<String, String> fields);

    /**
     * Takes the same field-map form as isMobileExists and returns only a BasicResponse.
     */
    @FormUrlEncoded
    @POST("user/requestVerifyCode")
    Call<BasicResponse> requestVerifyCode(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/verifyMobileNumber")
    Call<VerifyMobileNumberResponse> verifyMobileNumber(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST
    Call<SigninResponse> signIn(@Url String url, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST
    Call<SignupResponse> signUp(@Url String url, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/forgotPassword")
    Call<ForgotPasswordResponse> forgotPassword(@FieldMap Map<String, String> fields);

    /**
     * A GET to a caller-built URL; any parameters, such as the auth id, must already be in it.
     */
    @GET
    Call<BasicResponse> signOut(@Url String url);

    @GET("user/details")
    Call<UserResponse> getUser(@QueryMap Map<String, String> fields);

    @GET
    Call<BasicResponse> firebaseToken(@Url String url);

    @FormUrlEncoded
    @POST("user/editName")
    Call<BasicResponse> editName(@Field("AUTHID") String authId, @Field("firstName") String firstName, @Field("lastName") String lastName);

    @FormUrlEncoded
    @POST("user/editMobile")
    Call<BasicResponse> editMobile(@Field("AUTHID") String authId, @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("user/editEmail")
    Call<BasicResponse> editEmail(@Field("AUTHID") String authId, @Field("email") String email);

    @FormUrlEncoded
    @POST("user/changePassword")
    Call<BasicResponse> changePassword(@FieldMap Map<String, String> fields);

    /**
     * GET and POST share the path user/notificationStatus: this one reads the setting and
     * postNotificationStatus writes it.
     */
    @GET("user/notificationStatus")
    Call<UserNotificationStatusResponse> getNotificationStatus(@QueryMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/notificationStatus")
    Call<BasicResponse> postNotificationStatus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/uploadQuality")
    Call<BasicResponse> uploadQuality(@FieldMap Map<String, String> fields);

    @GET("user/affiliate")
    Call<InviteResponse> getAffiliateFreePrints(@QueryMap Map<String, String> fields);

    @GET
    Call<SubscriptionResponse> spaceUsageAndSubscriptionPlan(@Url String url);

    // ------------------------------ Folders ------------------------------
    @GET("albums")
    Call<FoldersResponse> getAllAlbum(@QueryMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("albums/create")
    Call<FolderResponse> createAlbum(@FieldMap Map<String, String> fields);

    @GET("albums/details")
    Call<FolderResponse> getAlbumDetails(@QueryMap Map<String, String> fields);

    /**
     * guid carries the folder's id, as the guid part of the photo upload does.
     */
    @FormUrlEncoded
    @POST("albums/rename")
    Call<BasicResponse> renameAlbum(@Field("AUTHID") String authId, @Field("guid") String folderId, @Field("name") String name);

    @FormUrlEncoded
    @POST("albums/description")
    Call<BasicResponse> editAlbumDescription(@Field("AUTHID") String authId, @Field("guid") String folderId, @Field("description") String description);

    @FormUrlEncoded
    @POST("albums/editCover")
    Call<BasicResponse> editCover(@Field("AUTHID") String authId, @Field("guid") String folderId, @Field("photoId") String photoId);

    /**
     * A DELETE whose whole address, including whatever identifies the folder, comes from the
     * caller.
     */
    @DELETE
    Call<FolderDeleteResponse> deleteAlbum(@Url String url);

    /**
     * Each album permission toggle below posts a field map and gets back a
     * FolderPermissionResponse.
     */
    @FormUrlEncoded
    @POST("albums/notificationStatus")
    Call<FolderPermissionResponse> notificationStatus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("albums/allowUpload")
    Call<FolderPermissionResponse> allowUpload(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("albums/allowComment")
    Call<FolderPermissionResponse> allowComment(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("albums/allowEditAlbum")
    Call<FolderPermissionResponse> allowEditAlbum(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("albums/allowAddMember")
    Call<FolderPermissionResponse> allowAddMember(@FieldMap Map<String, String> fields);

    @GET("albums/members")
    Call<MembersResponse> getMembers(@QueryMap Map<String, String> fields);

    /**
     * Not form-encoded: AUTHID and guid travel in the query string, while the member ids go as a
     * JSON array body written by Gson, e.g. [12, 40].
     */
    @POST("albums/deleteMembers")
    Call<DeleteMemberResponse> deleteMember(@Query("AUTHID") String authId, @Query("guid") String folderId, @Body List<Integer> memberIds);

    @FormUrlEncoded
    @POST("albums/resetInviteGuid")
    Call<ResetInviteGuidResponse> resetInviteGuid(@FieldMap Map<String, String> fields);

    /**
     * The reply type extends FolderResponse, so it carries the folder that was joined.
     */
    @FormUrlEncoded
    @POST("albums/addMemberByGuid")
    Call<AddMemberByGuidResponse> addMemberByGuid(@FieldMap Map<String, String> fields);

    @GET("albums/userStatus")
    Call<ProfileResponse> userStatusForAlbum(@QueryMap Map<String, String> fields);

    @GET("albums/notifications")
    Call<NotificationsResponse> notifications(@QueryMap Map<String, String> fields);

    // ------------------------------ Photos ------------------------------
    @GET("albums/photos")
    Call<PhotosResponse> getPhotos(@QueryMap Map<String, String> fields);

    @GET
    Call<PhotoResponse> photoEntity(@Url String url);

    /**
     * Ids go in a JSON body as with deleteMember, but the whole address, query included, comes
     * from the caller.
     */
    @POST
    Call<BasicResponse> deletePhotos(@Url String url, @Body List<Integer> photoIds);

    /**
     * A form POST to photo/like, while getLikes reads photo/likes by GET.
     */
    @FormUrlEncoded
    @POST("photo/like")
    Call<LikeResponse> getLike(@FieldMap Map<String, String> fields);

    @GET("photo/likes")
    Call<LikesResponse> getLikes(@QueryMap Map<String, String> fields);

    @GET("photo/comments")
    Call<CommentsResponse> getComments(@QueryMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("photo/comment")
    Call<CommentResponse> postComment(@FieldMap Map<String, String> fields);

    /**
     * Takes the same caller-built DELETE form as deleteAlbum.
     */
    @DELETE
    Call<CommentDeleteResponse> deleteComment(@Url String url);
}
