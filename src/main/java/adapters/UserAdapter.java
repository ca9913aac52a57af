/*
 * Lists users in a RecyclerView, each row showing the full name and an avatar. The ViewHolder's
 * bind fills a row from a User and installs one click listener on the row and the avatar: avatar
 * taps open ProfileActivity for that user through G.currentActivity, and row taps go to the
 * callback set with setOnItemClickListener.
 */
package adapters;

import activities.ProfileActivity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.axbox.app.R;

import models.User;

public class UserAdapter<T> extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    private Context context;
    private View currentView;
    private OnItemClickListener itemClickListener;

    /**
     * Elements must be User instances, since onBindViewHolder casts each one; a null list reads as
     * empty in getItemCount.
     */
    private ArrayList<T> users;

    public UserAdapter(Context context, ArrayList<T> users) {

        this.context = context;
        this.users = users;
    }


    @NonNull
    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated against the parent for its layout params but left unattached for the
        // RecyclerView to add.
        currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new ViewHolder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull UserAdapter.ViewHolder viewHolder, int position) {

        viewHolder.bind((User) users.get(position), position);
    }

    @Override
    public int getItemCount() {
        return (users != null) ? users.size() : 0;
    }


    /**
     * @param items Array List
     */
    public void notifyAdapter(ArrayList<T> items) {

        // Swaps in the new list by reference and rebinds every row.
        this.users = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {

        itemClickListener = clickListener;
    }

    public interface OnItemClickListener {

        void onItemClick(User user, int position);
    }


    /**
     * Class View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout holderLayout;
        private TextView nameText;
        private CircleImageView userImage;

        private ViewHolder(View itemView) {
            super(itemView);

            holderLayout = (LinearLayout) itemView.findViewById(R.id.layHolder);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            userImage = (CircleImageView) itemView.findViewById(R.id.imgUser);
        }

        /**
         * @param user     user to show
         * @param position int
         */
        private void bind(User user, int position) {

            nameText.setText(user.getName() + " " + user.getFamily());

            // An empty picture string selects a bundled avatar by gender, "1" for the woman icon
            // and any other value for the man icon; a set picture loads from its URL with a
            // half-size thumbnail shown first.
            if (user.getPicture().equals(""))
                Glide.with(context)
                        .load((user.getGender().equals("1")) ? R.drawable.ic_user_woman
                                : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);
            else
                Glide.with(context)
                        .load(user.getPicture())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);

            // Rebuilt on every bind so it captures the bound user, replacing the listener left by
            // the holder's previous item.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int viewId = v.getId();

                    switch (viewId) {

                        case R.id.imgUser:

                            Intent intent = new Intent(G.currentActivity, ProfileActivity.class);
                            // The user id travels as the "EXTRAS_USER_ID" extra, and the avatar is
                            // the shared element named "imgUser" for the transition into the
                            // profile screen.
                            intent.putExtra("EXTRAS_USER_ID", user.getId());

                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");
                            G.currentActivity.startActivity(intent, options.toBundle());

                            break;

                        case R.id.layHolder:

                            if (itemClickListener != null) {
                                // Read at click time so the index reflects list changes made after
                                // binding; NO_POSITION means the holder is not laid out, and the
                                // click is ignored.
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION)
                                    itemClickListener.onItemClick(user, position);
                            }

                            break;
                    }
                }
            };

            holderLayout.setOnClickListener(onClickListener);
            userImage.setOnClickListener(onClickListener);
        }
    }
}
