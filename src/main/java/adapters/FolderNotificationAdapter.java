/*
 * Renders a folder's notification feed as RecyclerView rows. Each row shows a styled title with
 * clickable user names, a gray date, the actor's avatar, an optional photo or member strip and a
 * type icon. onCreateViewHolder inflates a row, and onBindViewHolder casts the list entry to
 * Notification and hands it to ViewHolder.bind, which sets every view afresh because rows are
 * recycled. Unread highlighting reads the new-notification count from G.currentFolder, and every
 * navigation starts from G.currentActivity, so both must be set before rows are bound or tapped.
 * notifyAdapter swaps in a new list and redraws all rows.
 */
package adapters;

import activities.ProfileActivity;
import activities.SinglePhotoActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Notification;
import models.Photo;
import models.User;

/**
 * Elements are typed T but bound as Notification, so the list must hold only Notification objects
 * or binding throws ClassCastException.
 */
public class FolderNotificationAdapter<T> extends RecyclerView.Adapter<FolderNotificationAdapter.ViewHolder> {
    private Context context;
    /**
     * May be null, in which case getItemCount reports zero rows and nothing is bound.
     */
    private ArrayList<T> notifications;
    private View rootView;

    public FolderNotificationAdapter(Context context, ArrayList<T> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent so layout params resolve, but not attached, because
        // RecyclerView adds the row itself; rootView only keeps the most recently inflated row.
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_notification, parent , false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderNotificationAdapter.ViewHolder holder, int position) {
        // The position is passed through so bind can compare it with the folder's unread count.
        holder.bind((Notification) notifications.get(position),position);
    }

    @Override
    public int getItemCount() {
        return this.notifications != null ? this.notifications.size() : 0;
    }

    /**
     * Replaces the list reference outright and redraws every row, with no per-item change
     * animations.
     */
    public void notifyAdapter(ArrayList<T> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    /**
     * Looks up each row view once in the constructor, so bind only has to update the cached views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout holderLayout;
        private LinearLayout contentLayout;
        private LinearLayout photosLayout;
        private LinearLayout lineLayout;
        private LinearLayout newNotifLayout;
        private HorizontalScrollView photosScroll;
        private TextView titleText;
        private CircleImageView userImage;
        private ImageView photoImage;
        private ImageView typeImage;

        private ViewHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.layHolder);
            contentLayout = itemView.findViewById(R.id.layContent);
            photosLayout = itemView.findViewById(R.id.layPhotos);
            lineLayout = itemView.findViewById(R.id.layLine);
            newNotifLayout = itemView.findViewById(R.id.layNewNotif);
            photosScroll = itemView.findViewById(R.id.scrollView);
            titleText = itemView.findViewById(R.id.txtTitle);
            userImage = itemView.findViewById(R.id.imgUser);
            photoImage = itemView.findViewById(R.id.imgPhoto);
            typeImage = itemView.findViewById(R.id.imgType);
        }

        /**
         * Each condition below sets a view's state on both of its branches, because a recycled row
         * still carries the previous notification's visibility, images and child views.
         */
        private void bind(final Notification notification,int position) {
            //set title
            final String userName = notification.getUser().getName()+" "+notification.getUser().getFamily();
            // The trailing newline puts the date, which is appended later, on its own line below
            // the title.
            String title = notification.getTitle()+"\n";
            SpannableString titleSpan = new SpannableString(title);
            // Tapping the actor's name opens ProfileActivity with the actor's id, animating the
            // avatar as the shared element named "imgUser".
            ClickableSpan userSpanClick = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent=new Intent(G.currentActivity, ProfileActivity.class);
                    intent.putExtra("EXTRAS_USER_ID",notification.getUser().getId());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");
                    G.currentActivity.startActivity(intent,options.toBundle());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the base link drawing but turns off the underline, so the names read
                    // as bold colored text.
                    ds.setUnderlineText(false);
                }
            };

            // Each added member's name is located by its first occurrence in the title and gets
            // blue color, bold style and its own click span, which opens that member's profile
            // without a transition. For the title "Ann Lee added Bob Ray" and the new user "Bob
            // Ray", indexOf gives 14, so the spans cover characters 14 to 21.
            if(notification.getNewUsers().size()>0){
                for (int i=0;i<notification.getNewUsers().size();i++){
                    final User user=notification.getNewUsers().get(i);
                    String name=user.getName()+" "+user.getFamily();
                    ClickableSpan clickableSpan1 = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent=new Intent(G.currentActivity,ProfileActivity.class);
                            intent.putExtra("EXTRAS_USER_ID",user.getId());
                            G.currentActivity.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    titleSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextBlue)),title.indexOf(name),title.indexOf(name)+name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleSpan.setSpan(new StyleSpan(Typeface.BOLD),title.indexOf(name),title.indexOf(name)+name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleSpan.setSpan(clickableSpan1,title.indexOf(name),title.indexOf(name)+name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The actor's full name, built as name, space, family, gets the same styling, and its
            // click span is userSpanClick; in the example "Ann Lee" covers characters 0 to 7.
            titleSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextBlue)),title.indexOf(userName),title.indexOf(userName)+userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleSpan.setSpan(new StyleSpan(Typeface.BOLD),title.indexOf(userName),title.indexOf(userName)+userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleSpan.setSpan(userSpanClick,title.indexOf(userName),title.indexOf(userName)+userName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The date is styled gray over its whole length in a separate spannable, so it does
            // not share spans with the title.
            String dateTime=notification.getPersianDate();
            SpannableString dateSpan = new SpannableString(dateTime);
            dateSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextGray)),0, dateTime.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Clearing first keeps a recycled row from prefixing the previous title before the
            // appended spans.
            titleText.setText("");
            titleText.append(titleSpan);
            titleText.append(dateSpan);
            // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
            titleText.setMovementMethod(LinkMovementMethod.getInstance());

            //set background color
            if(position<=G.currentFolder.getNewNotifCounts()-1){
                // Rows whose position is below the unread count are tinted as unread. With a count
                // of 3, positions 0, 1 and 2 are tinted and position 3 onward stay transparent; a
                // count of 0 tints nothing.
                contentLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorBackUnReadNotif));
            }else{
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            //set line or new notification text
            if(position==G.currentFolder.getNewNotifCounts()-1){
                // The last unread row replaces its divider with the new-notification marker. With
                // a count of 3 that is position 2, and a count of 0 matches no position, so no row
                // shows the marker.
                lineLayout.setVisibility(View.GONE);
                newNotifLayout.setVisibility(View.VISIBLE);
            }else{
                lineLayout.setVisibility(View.VISIBLE);
                newNotifLayout.setVisibility(View.GONE);
            }

            //set user avatar image
            if(notification.getUser().getPicture().equals("")){
                //default img of male or female
                Glide.with(context)
                        .load(notification.getUser().getGender().equals("1") ? R.drawable.ic_user_woman : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);
            }else{
                // A non-empty picture is loaded from its stored location, with a half-size
                // thumbnail drawn first. An empty picture falls back to a bundled icon chosen by
                // gender, where "1" selects the woman icon.
                Glide.with(context)
                        .load(notification.getUser().getPicture())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);
            }

            //set photos
            if(notification.getPhotos().isEmpty()){
                // With no photos, both the strip and the single image are hidden.
                photosScroll.setVisibility(View.GONE);
                photoImage.setVisibility(View.GONE);
            }else if(notification.getPhotos().size()==1){
                // Exactly one photo goes into the fixed image view, whose tap opens it through the
                // listener attached at the end of bind.
                photosScroll.setVisibility(View.GONE);
                photoImage.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(notification.getPhotos().get(0).getThumbUrl())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(photoImage);
            }else{
                // Two or more photos go into the horizontal strip instead, and the fixed image is
                // hidden.
                photosScroll.setVisibility(View.VISIBLE);
                photoImage.setVisibility(View.GONE);
                // Clears the thumbnails left by a previous binding; otherwise a recycled row would
                // keep adding to them.
                photosLayout.removeAllViews();
                for (int i=0;i<notification.getPhotos().size();i++) {
                    final Photo photo = notification.getPhotos().get(i);
                    // Each thumbnail is a new ImageView, 48 dp square converted to pixels by
                    // G.dpToPixel, with a 20-pixel right margin before the next one.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.width = G.dpToPixel(48f, context);
                    params.height = G.dpToPixel(48f, context);
                    params.setMargins(0, 0, 20, 0);
                    ImageView imageView = new ImageView(context);
                    imageView.setLayoutParams(params);
                    Glide.with(context)
                            .load(photo.getThumbUrl())
                            .thumbnail(0.5f)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                    // Each thumbnail opens SinglePhotoActivity with its own Photo passed as an
                    // extra.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(G.currentActivity, SinglePhotoActivity.class);
                            intent.putExtra("EXTRAS_PHOTO",photo);
                            G.currentActivity.startActivity(intent);
                        }
                    });
                    photosLayout.addView(imageView);
                }
            }

            //set type image
            switch (notification.getType()){
                // The type switch runs after the photo block, so the addMember case can override
                // the photo views set above.
                case "addPhoto":
                    typeImage.setVisibility(View.VISIBLE);
                    typeImage.setImageResource(R.drawable.ic_notif_add);
                    break;
                case "addMember":
                    // A single added member takes over the fixed image with that member's picture,
                    // or with the generic user icon when the picture string is empty.
                    if(notification.getNewUsers().size()==1){
                        typeImage.setVisibility(View.VISIBLE);
                        typeImage.setImageResource(R.drawable.ic_notif_add);

                        photosScroll.setVisibility(View.GONE);
                        photoImage.setVisibility(View.VISIBLE);
                        if(notification.getNewUsers().get(0).getPicture().equals("")){
                            Glide.with(context)
                                    .load(R.drawable.ic_user)
                                    .crossFade()
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(photoImage);
                        }else{
                            Glide.with(context)
                                    .load(notification.getNewUsers().get(0).getPicture())
                                    .thumbnail(0.5f)
                                    .crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(photoImage);
                        }
                    }else{
                        // Several added members hide the type icon and fill the cleared strip with
                        // one 48 dp avatar per member, in list order.
                        typeImage.setVisibility(View.GONE);
                        photosScroll.setVisibility(View.VISIBLE);
                        photoImage.setVisibility(View.GONE);
                        photosLayout.removeAllViews();
                        for (int i=0;i<notification.getNewUsers().size();i++) {
                            final User user = notification.getNewUsers().get(i);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.width = G.dpToPixel(48f, context);
                            params.height = G.dpToPixel(48f, context);
                            params.setMargins(0, 0, 20, 0);
                            ImageView imageView = new ImageView(context);
                            imageView.setLayoutParams(params);
                            // A member without a picture shows ic_user, as a single member does.
                            if (user.getPicture().equals(""))
                                imageView.setImageResource(R.drawable.ic_user);
                            else
                                Glide.with(context)
                                        .load(user.getPicture())
                                        .thumbnail(0.5f)
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imageView);
                            photosLayout.addView(imageView);
                        }
                    }
                    break;
                // Folder creation, cover changes and invitations show no type icon.
                case "createFolder":
                    typeImage.setVisibility(View.GONE);
                    break;
                case "changeCover":
                    typeImage.setVisibility(View.GONE);
                    break;
                case "comment":
                    typeImage.setVisibility(View.VISIBLE);
                    typeImage.setImageResource(R.drawable.ic_notif_comment);
                    break;
                case "like":
                    typeImage.setVisibility(View.VISIBLE);
                    typeImage.setImageResource(R.drawable.ic_notif_like);
                    break;
                case "invitation":
                    typeImage.setVisibility(View.GONE);
                    break;
            }

            //set listener
            View.OnClickListener listener = new View.OnClickListener() {
                // One listener serves both the avatar and the fixed image, which it tells apart by
                // view id.
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.imgPhoto:
                            // For addMember the fixed image shows a member rather than a photo, so
                            // a tap does nothing. For other types the image is visible only when
                            // there is exactly one photo, so the first photo exists when it is
                            // opened.
                            if(!notification.getType().equals("addMember")){
                                Intent intent = new Intent(G.currentActivity, SinglePhotoActivity.class);
                                intent.putExtra("EXTRAS_PHOTO",notification.getPhotos().get(0));
                                G.currentActivity.startActivity(intent);
                            }
                            break;
                        // Tapping the avatar opens the actor's profile with the same
                        // shared-element transition as the name link.
                        case R.id.imgUser:
                            Intent intent=new Intent(G.currentActivity, ProfileActivity.class);
                            intent.putExtra("EXTRAS_USER_ID",notification.getUser().getId());
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");
                            G.currentActivity.startActivity(intent,options.toBundle());
                            break;
                    }
                }
            };
            // The listeners are reattached on every bind so that their closures refer to the
            // notification now shown.
            userImage.setOnClickListener(listener);
            photoImage.setOnClickListener(listener);
        }

    }
}
