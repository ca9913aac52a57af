/*
 * Builds a five-slot bottom bar (feed, gallery, add, notifications, settings) from
 * custom_navigationbar and starts activities from G.currentActivity when a slot is tapped.
 * G.currentClassName decides which slot is drawn as selected and whether a tap does anything, so
 * it must name the screen showing the bar before construction. G.currentFolder supplies the unread
 * count for the badge and the upload permission for the add slot. notifyNavigationBar repaints the
 * selection and badge from that shared state, and can be called again after it changes.
 */
package controllers;

import activities.FeedActivity;
import activities.FolderNotificationsActivity;
import activities.FolderSettingsActivity;
import activities.GalleryActivity;
import activities.SelectPhotosActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.G;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomNavigationBar extends LinearLayout {
    /**
     * Kept as fields so that notifyNavigationBar can restyle the icons and labels after init.
     */
    private ImageView feedIcon, galleryIcon, addIcon, notificationsIcon, settingsIcon;
    private TextView feedLabel, galleryLabel, notificationsLabel, settingsLabel, notifCountLabel;
    private OnFeedClickListener feedClickListener;
    private OnGalleryClickListener galleryClickListener;

    public void setOnFeedClickListener(OnFeedClickListener feedClickListener) {
        this.feedClickListener = feedClickListener;
    }

    public void setOnGalleryClickListener(OnGalleryClickListener galleryClickListener) {
        this.galleryClickListener = galleryClickListener;
    }

    public interface OnFeedClickListener {
        void onFeedClick();
    }

    public interface OnGalleryClickListener {
        void onGalleryClick();
    }


    public CustomNavigationBar(Context context) {
        super(context);
        init(context);
    }

    public CustomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * G.currentFolder must already be set, because notifyNavigationBar reads its notification
     * count during construction.
     */
    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the five slot layouts become children of this bar.
        View v = inflater.inflate(R.layout.custom_navigationbar, this, true);

        FrameLayout layFeed = (FrameLayout) v.findViewById(R.id.layFeed);
        feedIcon = (ImageView) v.findViewById(R.id.imgFeed);
        feedLabel = (TextView) v.findViewById(R.id.txtFeed);
        Button btnFeed = (Button) v.findViewById(R.id.btnFeed);

        FrameLayout layGallery = (FrameLayout) v.findViewById(R.id.layGallery);
        galleryIcon = (ImageView) v.findViewById(R.id.imgGallery);
        galleryLabel = (TextView) v.findViewById(R.id.txtGallery);
        Button btnGallery = (Button) v.findViewById(R.id.btnGallery);

        FrameLayout layAdd = (FrameLayout) v.findViewById(R.id.layAdd);
        addIcon = (ImageView) v.findViewById(R.id.imgAdd);
        Button btnAdd = (Button) v.findViewById(R.id.btnAdd);

        FrameLayout layNotifications = (FrameLayout) v.findViewById(R.id.layNotifications);
        notificationsIcon = (ImageView) v.findViewById(R.id.imgNotifications);
        notificationsLabel = (TextView) v.findViewById(R.id.txtNotifications);
        Button btnNotifications = (Button) v.findViewById(R.id.btnNotifications);
        notifCountLabel = (TextView) v.findViewById(R.id.txtNotifCount);

        FrameLayout laySettings = (FrameLayout) v.findViewById(R.id.laySettings);
        settingsIcon = (ImageView) v.findViewById(R.id.imgSettings);
        settingsLabel = (TextView) v.findViewById(R.id.txtSettings);
        Button btnSettings = (Button) v.findViewById(R.id.btnSettings);

        G.overrideFonts(context, v, "iran_sans");


        // Below a screen width of 500, the four text labels drop to 12 sp. The add slot has no
        // label.
        if (G.screenWidth < 500) {
            feedLabel.setTextSize(12);
            galleryLabel.setTextSize(12);
            notificationsLabel.setTextSize(12);
            settingsLabel.setTextSize(12);
        }

        // Paints the first selection state and badge before any click handling is attached.
        notifyNavigationBar(context);

        // One listener serves all five buttons and dispatches on the id of the clicked view.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnFeed:
                        // Feed and gallery replace the current screen: the old activity is
                        // finished after the new one starts, so Back does not return to it.
                        // Tapping the slot of the screen already showing does nothing.
                        if (!G.currentClassName.equals("FeedActivity")) {
                            Intent intent = new Intent(G.currentActivity, FeedActivity.class);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                        break;
                    case R.id.btnGallery:
                        if (!G.currentClassName.equals("GalleryActivity")) {
                            Intent intent = new Intent(G.currentActivity, GalleryActivity.class);
                            G.currentActivity.startActivity(intent);
                            G.currentActivity.finish();
                        }
                        break;
                    case R.id.btnAdd:
                        // Upload opens only for folders that allow it or for admins; everyone else
                        // gets a short toast. The selection cap is set to 99 before
                        // SelectPhotosActivity starts, the folder id goes in EXTRAS_FOLDER_ID, and
                        // the current activity stays open underneath.
                        if (G.currentFolder.isAllowUpload() || G.currentFolder.isAdmin()) {
                            G.maxSelectImageSize = 99;
                            Intent intent = new Intent(G.currentActivity, SelectPhotosActivity.class);
                            intent.putExtra("EXTRAS_FOLDER_ID", G.currentFolder.getId());
                            G.currentActivity.startActivity(intent);
                        } else {
                            Toast.makeText(context, R.string.msg_is_not_allow_upload, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.btnNotifications:
                        // Notifications and settings open on top without finishing the current
                        // activity, so Back returns to it.
                        if (!G.currentClassName.equals("FolderNotificationsActivity")) {
                            Intent intent = new Intent(G.currentActivity, FolderNotificationsActivity.class);
                            G.currentActivity.startActivity(intent);
                        }
                        break;
                    case R.id.btnSettings:
                        if (!G.currentClassName.equals("FolderSettingsActivity")) {
                            Intent intent = new Intent(G.currentActivity, FolderSettingsActivity.class);
                            G.currentActivity.startActivity(intent);
                        }
                        break;
                }
            }
        };
        btnFeed.setOnClickListener(click);
        btnGallery.setOnClickListener(click);
        btnAdd.setOnClickListener(click);
        btnNotifications.setOnClickListener(click);
        btnSettings.setOnClickListener(click);
    }

    /**
     * The badge shows the folder's new-notification count (a count of 3 shows "3"). It is hidden
     * when the count is zero or when the notifications screen is itself current. Each slot then
     * gets its selected or normal icon, and label colour, by comparing G.currentClassName with one
     * fixed activity name.
     */
    public void notifyNavigationBar(Context context) {
        if (G.currentFolder.getNewNotifCounts() > 0 && !G.currentClassName.equals("FolderNotificationsActivity")) {
            notifCountLabel.setVisibility(VISIBLE);
            notifCountLabel.setText(String.valueOf(G.currentFolder.getNewNotifCounts()));
        } else {
            notifCountLabel.setVisibility(GONE);
        }

        if (G.currentClassName.equals("FeedActivity")) {
            feedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_feed_selected));
            feedLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavSelected));
        } else {
            feedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_feed_normal));
            feedLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavNormal));
        }

        if (G.currentClassName.equals("GalleryActivity")) {
            galleryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_gallery_selected));
            galleryLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavSelected));
        } else {
            galleryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_gallery_normal));
            galleryLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavNormal));
        }

        // The add slot has no label, so only its icon switches here.
        if (G.currentClassName.equals("ActivityAdd"))
            addIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_add_selected));
        else
            addIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_add_normal));

        if (G.currentClassName.equals("FolderNotificationsActivity")) {
            notificationsIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_notifications_selected));
            notificationsLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavSelected));
        } else {
            notificationsIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_notifications_normal));
            notificationsLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavNormal));
        }

        if (G.currentClassName.equals("FolderSettingsActivity")) {
            settingsIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_settings_selected));
            settingsLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavSelected));
        } else {
            settingsIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_nav_settings_normal));
            settingsLabel.setTextColor(context.getResources().getColor(R.color.colorTextNavNormal));
        }
    }
}
