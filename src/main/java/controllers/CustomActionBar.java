/*
 * Builds the app's top bar from the custom_actionbar layout and stores its views in static fields,
 * so any screen can retitle or restyle the bar through static calls without holding a reference to
 * it. On construction, init inflates the layout, fills the static view fields and calls
 * notifyActionBar. notifyActionBar resets the bar to defaults and then applies the setup chosen by
 * G.currentClassName. A single click handler routes each tap either to G.currentActivity or to a
 * listener registered through one of the static setters. The static view fields stay null until a
 * bar has been constructed, so the static methods need one to exist first.
 */
package controllers;

import activities.UserAccountActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import me.axbox.app.R;

import utils.FileUtils;

@SuppressLint("NewApi")
public class CustomActionBar extends LinearLayout {
    /**
     * Static, so each new bar overwrites these fields; the static methods then act on the views of
     * whichever bar was inflated last.
     */
    public static FrameLayout layHolder;
    public static TextView txtActionbarTitle;
    public static CircleImageView imgUserAccount;
    public static ImageButton btnBack, btnBackListener, btnUserAccount, btnSearch, btnShare;
    public static Button btnSkip;
    public static ImageView imgLogo;
    private Context context;
    /**
     * Listener fields are static, so a listener set here serves every bar instance and replaces
     * any listener set before it.
     */
    private static ButtonClickListener emptyBasketClickListener;
    private static BackButtonClickListener backButtonClickListener;
    private static SkipButtonClickListener skipButtonClickListener;
    private static ShareButtonClickListener shareButtonClickListener;
    private static SearchButtonClickListener searchButtonClickListener;

    public CustomActionBar(Context context) {
        super(context);
        init(context);
    }


    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Stores the listener in the shared static field, replacing any earlier one. A null argument
     * clears it.
     */
    public static void setListener(ButtonClickListener listener) {
        emptyBasketClickListener = listener;
    }

    public static void setBackButtonClickListener(BackButtonClickListener listener) {
        backButtonClickListener  = listener;
    }

    public static void setSkipButtonClickListener(SkipButtonClickListener listener) {
        skipButtonClickListener = listener;
    }

    public static void setShareButtonClickListener(ShareButtonClickListener listener) {
        shareButtonClickListener = listener;
    }

    public static void setSearchButtonClickListener(SearchButtonClickListener listener) {
        searchButtonClickListener = listener;
    }

    /**
     * Takes the inflater from the given context, then reads every static view field before
     * notifyActionBar uses them.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated views become children of this LinearLayout and
        // findViewById on the returned view finds them.
        View view = inflater.inflate(R.layout.custom_actionbar, this, true);

        this.context = context;
        layHolder = (FrameLayout) view.findViewById(R.id.layHolder);
        txtActionbarTitle = (TextView) view.findViewById(R.id.txtActionbarTitle);
        btnBack = (ImageButton) view.findViewById(R.id.btnBack);
        btnBackListener = (ImageButton) view.findViewById(R.id.btnBackListener);
        btnUserAccount = (ImageButton) view.findViewById(R.id.btnUserAccount);
        btnSearch = (ImageButton) view.findViewById(R.id.btnSearch);
        btnSkip = (Button) view.findViewById(R.id.btnSkip);
        btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        imgUserAccount = (CircleImageView) view.findViewById(R.id.imgUserAccount);

        // Must run after all the view fields are assigned, because notifyActionBar reads every one
        // of them.
        notifyActionBar(context);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One handler serves all seven clickable views and tells them apart by view id.
                switch (view.getId()) {
                    case R.id.btnUserAccount:
                    // Both the avatar image and the account button open UserAccountActivity,
                    // started from G.currentActivity rather than from this view's own context.
                    case R.id.imgUserAccount: {
                        Intent intent = new Intent(G.currentActivity, UserAccountActivity.class);
                        G.currentActivity.startActivity(intent);
                        break;
                    }
                    case R.id.btnBack:
                        // Hands the back press to whatever activity is current, so that activity's
                        // own back handling applies.
                        G.currentActivity.onBackPressed();
                        break;

                    case R.id.btnBackListener:
                        // Unlike btnBack, this button leaves the activity alone and calls the
                        // registered back listener. That listener is called with no null check, so
                        // it has to be set before the button can be tapped.
                        backButtonClickListener.onBackButtonClickListener();
                        break;

                    case R.id.btnSearch:
                        // Looks the search button up again in the current activity's window and
                        // reassigns the static field to it before changing its icon.
                        btnSearch = (ImageButton) G.currentActivity.getWindow().getDecorView().findViewById(R.id.btnSearch);

                        // If FileUtils.checkImageResource holds for btnSearch and ic_search_close,
                        // the icon becomes ic_search; otherwise it becomes ic_search_close. The
                        // search listener runs in both cases.
                        if (FileUtils.checkImageResource(context, btnSearch, R.drawable.ic_search_close)) {
                            btnSearch.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_search));
                        } else {
                            btnSearch.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_search_close));
                        }

                        searchButtonClickListener.onSearchButtonClickListener();
                        break;

                    case R.id.btnSkip:
                        // Like the skip and share listeners, this one is called with no null
                        // check, so it must be registered before its button is tapped.
                        skipButtonClickListener.onSkipButtonClickListener();
                        break;

                    case R.id.btnShare:
                        shareButtonClickListener.onShareButtonClickListener();
                        break;
                }
            }
        };

        // layHolder, the title and the logo get no click listener; only these seven views react to
        // taps.
        btnBack.setOnClickListener(clickListener);
        btnBackListener.setOnClickListener(clickListener);
        btnUserAccount.setOnClickListener(clickListener);
        imgUserAccount.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnSkip.setOnClickListener(clickListener);
        btnShare.setOnClickListener(clickListener);
    }

    /**
     * Takes a string resource id. Like every static method here, it needs a constructed bar,
     * because txtActionbarTitle is null until init runs.
     */
    public static void notifyTitle(int textId) {
        txtActionbarTitle.setText(textId);
    }

    public static void notifyTitle(String text) {
        txtActionbarTitle.setText(text);
    }

    /**
     * First restores a baseline: primary-colour background, back button shown with no background,
     * search, share and logo hidden, title shown. This stops one screen's setup from carrying over
     * to the next. A class name that matches no case keeps the baseline and the title text already
     * there. Because a switch on a null String throws NullPointerException, G.currentClassName
     * must be set before this runs.
     */
    public static void notifyActionBar(Context context) {
        layHolder.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        btnSearch.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        // Clears the circle backdrop that the FeedActivity case puts on btnBack; btnShare is
        // cleared the same way two lines below.
        btnBack.setBackground(null);
        btnShare.setVisibility(View.GONE);
        btnShare.setBackground(null);
        imgLogo.setVisibility(View.GONE);
        txtActionbarTitle.setVisibility(View.VISIBLE);

        switch (G.currentClassName) {
            // The home screen shows the logo and search button in place of the title and back
            // button. The title text is still set, even though it stays hidden.
            case "HomeActivity":
                btnSearch.setVisibility(View.VISIBLE);
                imgLogo.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                txtActionbarTitle.setVisibility(View.GONE);
                txtActionbarTitle.setText(R.string.actionbar_home);

                // The baseline never touches imgUserAccount, so this case is the only place its
                // visibility changes.
                imgUserAccount.setVisibility(View.VISIBLE);

                // With no user, the avatar keeps whatever image it has. Otherwise an empty picture
                // string loads the bundled ic_user drawable, and any other value is handed to
                // Glide as the image source. getPicture() must not return null, since equals is
                // called on it.
                if (G.user != null) {
                    if (G.user.getPicture().equals("")) {
                        Glide
                                .with(context)
                                .load(R.drawable.ic_user)
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imgUserAccount);

                    } else {
                        Glide
                                .with(context)
                                .load(G.user.getPicture())
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(imgUserAccount);
                    }
                }
                break;

            // The sign-in flow screens here and in the next two cases only hide the back button
            // and keep the baseline title text.
            case "SignInActivity":
                btnBack.setVisibility(View.GONE);
                break;

            case "SelectSignInMethodActivity":
                btnBack.setVisibility(View.GONE);
                break;

            case "VerifyCodeActivity":
                btnBack.setVisibility(View.GONE);
                break;

            // Colour 0 is fully transparent ARGB, so the bar's background disappears. The back and
            // share buttons get a circle_black_transparent backdrop instead.
            case "FeedActivity":
                btnShare.setVisibility(View.VISIBLE);
                layHolder.setBackgroundColor(0);
                btnBack.setBackground(context.getResources().getDrawable(R.drawable.circle_black_transparent));
                btnShare.setBackground(context.getResources().getDrawable(R.drawable.circle_black_transparent));
                txtActionbarTitle.setText(R.string.actionbar_feed);
                break;

            // Titles the bar with the current folder's name, so G.currentFolder must not be null
            // for this case or SinglePhotoActivity.
            case "GalleryActivity":
                btnShare.setVisibility(View.VISIBLE);
                txtActionbarTitle.setText(G.currentFolder.getName());
                break;

            case "SinglePhotoActivity":
                txtActionbarTitle.setText(G.currentFolder.getName());
                break;

            case "SelectPhotosActivity":
                txtActionbarTitle.setText(R.string.actionbar_gallery);
                break;

            case "FolderNotificationsActivity":
                txtActionbarTitle.setText(R.string.actionbar_notifications);
                break;

            case "FolderSettingsActivity":
                txtActionbarTitle.setText(R.string.actionbar_settings);
                break;

            case "CreateFolderActivity":
                txtActionbarTitle.setText(R.string.actionbar_createFolder);
                break;

            case "AddMembersActivity":
                txtActionbarTitle.setText(R.string.actionbar_selectFriends);
                break;

            case "SelectPhotoActivity":
                txtActionbarTitle.setText(R.string.actionbar_select_photo);
                break;

            case "RenameFolderActivity":
                txtActionbarTitle.setText(R.string.actionbar_rename_folder);
                break;

            case "EditFolderDescriptionActivity":
                txtActionbarTitle.setText(R.string.actionbar_edit_folder_description);
                break;

            // Both account screens share one title.
            case "UserAccountActivity":
            case "UserAccountDetailsActivity":
                txtActionbarTitle.setText(R.string.actionbar_user_account);
                break;

            case "UserNotificationsConfigActivity":
                txtActionbarTitle.setText(R.string.actionbar_user_notifications_config);
                break;

            case "ContactUsActivity":
                txtActionbarTitle.setText(R.string.actionbar_contact_us);
                break;

            case "HelpActivity":
                txtActionbarTitle.setText(R.string.actionbar_help);
                break;

            case "AboutUsActivity":
                txtActionbarTitle.setText(R.string.actionbar_about_us);
                break;

            case "TermOfUseActivity":
                txtActionbarTitle.setText(R.string.actionbar_term_of_use);
                break;

            case "CommentsActivity":
                txtActionbarTitle.setText(R.string.actionbar_comments);
                break;

            case "LikesActivity":
                txtActionbarTitle.setText(R.string.actionbar_likes);
                break;

            case "SubscriptionActivity":
                txtActionbarTitle.setText(R.string.actionbar_subscription);
                break;

            case "ChangePasswordActivity":
                txtActionbarTitle.setText(R.string.actionbar_change_password);
                break;

            case "EditEmailActivity":
                txtActionbarTitle.setText(R.string.actionbar_edit_email);
                break;

            case "EditMobileActivity":
                txtActionbarTitle.setText(R.string.actionbar_edit_mobile);
                break;

            case "MembersActivity":
                txtActionbarTitle.setText(R.string.actionbar_members);
                break;

            case "ShareLinkActivity":
                txtActionbarTitle.setText(R.string.actionbar_share_link);
                break;
        }
    }

    /**
     * Called by nothing in this class; setListener only stores it.
     */
    public interface ButtonClickListener {
        void onEmptyBasketButtonClickListener();
    }

    /**
     * Implemented by a screen that handles btnBackListener taps itself.
     */
    public interface BackButtonClickListener {
        void onBackButtonClickListener();
    }

    public interface SkipButtonClickListener {
        void onSkipButtonClickListener();
    }

    public interface ShareButtonClickListener {
        void onShareButtonClickListener();
    }

    /**
     * Called after the search icon has been swapped.
     */
    public interface SearchButtonClickListener {
        void onSearchButtonClickListener();
    }
}
