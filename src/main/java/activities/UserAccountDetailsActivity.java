/*
 * Shows the name, mobile, email and picture of the user held in G.user, and opens a separate
 * screen to edit each of them. onResume rebinds from G.user every time this screen comes back, so
 * any change made to G.user while another screen was on top shows on return. Tapping the avatar
 * starts a two-step flow. The photo picker (request 123) returns a path, which goes to the cropper
 * (request 124), and the cropper's uploaded photo becomes G.user's picture. fetchUser reloads the
 * user from the web service and rebinds on success.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import me.axbox.app.R;

import models.Photo;
import models.User;
import models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the user's info and account settings.
 */

public class UserAccountDetailsActivity extends EnhancedActivity {
    private FirebaseAnalytics mFirebaseAnalytics;

    private LinearLayout layContent;
    private ProgressBar progressBar;

    private ViewGroup layBlur;
    private CircleImageView imgUser;
    private TextView txtName;
    private TextView txtMobile;
    private TextView txtEmail;
    /**
     * Background copy of the picture. bindUser blurs it in place and only then makes it visible.
     */
    private ImageView imgUserBack;
    private ImageView imgEditName;
    private ImageView imgEditMobile;
    private ImageView imgEditEmail;
    private ImageView imgChangePassword;

    public String action = "";


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, including after
        // onActivityResult, so the views always reflect G.user as it is at that moment.
        bindUser(G.user);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_details);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        layContent = (LinearLayout) findViewById(R.id.layContent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        layBlur = (ViewGroup) findViewById(R.id.layBlur);

        txtName = (TextView) findViewById(R.id.txtName);
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        imgUser = (CircleImageView) findViewById(R.id.imgUser);
        imgUserBack = (ImageView) findViewById(R.id.imgUserBack);
        imgEditName = (ImageView) findViewById(R.id.imgEditName);
        imgEditMobile = (ImageView) findViewById(R.id.imgEditMobile);
        imgEditEmail = (ImageView) findViewById(R.id.imgEditEmail);
        imgChangePassword = (ImageView) findViewById(R.id.imgChangePassword);

        // One listener serves five views and picks the target screen by view id. A view id not
        // listed here does nothing.
        View.OnClickListener editOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.imgEditName:

                        Intent editNameIntent = new Intent(G.currentActivity, EditNameActivity.class);
                        startActivity(editNameIntent);
                        break;
                    case R.id.imgEditMobile:
                        Intent editMobileIntent = new Intent(G.currentActivity , EditMobileActivity.class);
                        startActivity(editMobileIntent);
                        break;
                    case R.id.imgEditEmail:
                        Intent editEmailIntent = new Intent(G.currentActivity , EditEmailActivity.class);
                        startActivity(editEmailIntent);
                        break;
                    case R.id.imgChangePassword:
                        Intent ChangePasswordIntent = new Intent(G.currentActivity , ChangePasswordActivity.class);
                        startActivity(ChangePasswordIntent);
                        break;
                    case R.id.imgUser :
                        // Shared global set before the picker starts. The result handling below
                        // reads a single photo path.
                        G.maxSelectImageSize = 1;
                        Intent selectPhotosIntent = new Intent(G.currentActivity , SelectPhotosActivity.class);
                        selectPhotosIntent.putExtra("EXTRAS_FOLDER_ID", "0");
                        // Request code 123 routes the picker's answer to the first case in
                        // onActivityResult.
                        startActivityForResult(selectPhotosIntent, 123);
                        break;
                }
            }
        };
        imgEditName.setOnClickListener(editOnClickListener);
        imgEditMobile.setOnClickListener(editOnClickListener);
        imgEditEmail.setOnClickListener(editOnClickListener);
        imgChangePassword.setOnClickListener(editOnClickListener);
        imgUser.setOnClickListener(editOnClickListener);


        Bundle bundle = new Bundle();
        // G.user must already be set when this screen opens, both here and for the bindUser call
        // in onResume. The id is logged as a string.
        bundle.putString("user_id", String.valueOf(G.user.getId()));
        mFirebaseAnalytics.logEvent("open_account_details", bundle);


    }


    /**
     * An empty picture string picks a drawable by gender: "1" gives the woman icon and any other
     * value the man icon, and imgUserBack is left untouched. Otherwise the same URL goes to both
     * the center-cropped round avatar and the background view. getPicture and getGender must not
     * return null.
     */
    private void bindUser(User user) {

        if (user.getPicture().equals(""))
            Glide.with(this).load(user.getGender().equals("1")?R.drawable.ic_user_woman:R.drawable.ic_user_man).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgUser);
        else {
            Glide.with(this).load(user.getPicture()).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgUser);
            Glide.with(this).load(user.getPicture()).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgUserBack);
        }
        // Half a second later the background view is blurred by capturing its own current content,
        // so the blur is of whatever Glide has drawn there by then. A RuntimeException from the
        // blur is only logged, and the view is still made visible.
        G.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Blurry.with(UserAccountDetailsActivity.this).radius(30).sampling(2).async().capture(imgUserBack).into(imgUserBack);
                } catch (RuntimeException e) {
                    Log.e("Log Tag", "Blurry Exception : " + e.getMessage());
                }
                imgUserBack.setVisibility(View.VISIBLE);

            }
        }, 500);


        // Name and family are joined with one space, so an empty family leaves a trailing space.
        txtName.setText(user.getName() + " " + user.getFamily());
        txtMobile.setText(user.getMobileNumber());
        txtEmail.setText(user.getEmail());

    }

    /**
     * Asynchronous: returns at once, and any update happens only inside the callback, on the UI
     * thread.
     */
    public void fetchUser() {
        Map<String, String> options = new HashMap<>();
        options.put("AUTHID", AppConfig.getAuthId());
        NewWebServiceApi newApi = ClientApi.createService(NewWebServiceApi.class);

        Call<UserResponse> call = newApi.getUser(options);
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                if (response.isSuccessful()) {
                    UserResponse userResponse = response.body();
                    // Only a body status of 1 replaces G.user and redraws. Any other status shows
                    // the server's message and keeps the old user.
                    if (userResponse.getStatus() == 1) {
                        G.user = userResponse.getValue();
                        bindUser(G.user);
                    } else {
                        Toast.makeText(UserAccountDetailsActivity.this, userResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Of the HTTP errors only 401 is handled. It shows a token message, opens
                    // sign-in with CLEAR_TOP and finishes whatever activity G.currentActivity
                    // points at. Other codes do nothing.
                    if (response.code() == 401) {
                        Toast.makeText(UserAccountDetailsActivity.this, R.string.upload_with_error_token, Toast.LENGTH_SHORT).show();
                        Intent signInIntent = new Intent(G.currentActivity, SignInActivity.class);
                        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        G.currentActivity.startActivity(signInIntent);
                        G.currentActivity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // Network or parsing failures are logged and shown as a long toast with the
                // throwable's message.
                Log.i("Log Tag", "failure : " + t.getLocalizedMessage());
                Toast.makeText(UserAccountDetailsActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests other than 123 and 124, canceled results and results without data are all
        // ignored.
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("EXTRAS_PHOTO_PATH")) {
                        String photoPath = bundle.getString("EXTRAS_PHOTO_PATH");
                        Intent cropperIntent = new Intent(this, CropperActivity.class);
                        cropperIntent.putExtra("EXTRAS_FOLDER_ID", "0");
                        cropperIntent.putExtra("EXTRAS_PHOTO_PATH", photoPath);
                        // The cropper gets the same folder id "0" the picker got, plus the picked
                        // path, and answers under request 124.
                        startActivityForResult(cropperIntent, 124);
                    }
                }
                break;
            case 124:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && bundle.containsKey("EXTRAS_UPLOADED_PHOTOS")) {
                        ArrayList<Photo> photos = (ArrayList<Photo>) bundle.getSerializable("EXTRAS_UPLOADED_PHOTOS");
                        // Only the first uploaded photo's preview URL is kept, so the list must
                        // hold at least one photo. Nothing is redrawn here; bindUser in onResume,
                        // which runs after this returns, shows the new picture.
                        G.user.setPicture(photos.get(0).getPrevUrl());
                    }
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }
}
