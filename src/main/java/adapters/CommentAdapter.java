/*
 * Shows a RecyclerView list of comments, each with the author's name, the body, a relative date,
 * an avatar, and a delete button shown only when isOwner is true. The list is generic, but every
 * element is cast to Comment when bound. ViewHolder.bind fills the row and attaches one shared
 * click listener to the row, the delete button and the avatar. Row and delete clicks go to the
 * optional listeners set through setOnItemClickListener and setOnDeleteClickListener. Avatar
 * clicks open ProfileActivity for the comment's author with a shared-element transition.
 * notifyAdapter swaps in a whole new list and redraws every row.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Comment;

public class CommentAdapter<T> extends RecyclerView.Adapter<CommentAdapter<T>.ViewHolder> {

    /**
     * Holds only the most recently inflated row: each onCreateViewHolder call overwrites it, and
     * each holder keeps its own view reference.
     */
    private View itemLayout;
    private ArrayList<T> items;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(Comment item, int position);
    }

    private OnItemClickListener itemClickListener;

    public interface OnDeleteClickListener {
        void onDeleteClick(Comment model, int position);
    }

    private OnDeleteClickListener deleteClickListener;

    /**
     * The list is kept by reference, so changes the caller makes to it appear after the next
     * notify call.
     */
    public CommentAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(itemLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Elements must be Comment instances whatever T is; an element of any other type throws
        // ClassCastException here.
        holder.bind((Comment) items.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor or notifyAdapter can set, counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every row. No per-item change is reported, so
     * RecyclerView plays no item animations.
     */
    public void notifyAdapter(ArrayList<T> newData) {
        items = newData;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout holderLayout;
        private CircleImageView avatarView;
        private TextView ownerNameView, commentView, dateView;
        private ImageButton deleteButton;

        private ViewHolder(View itemView) {
            super(itemView);
            holderLayout = (LinearLayout) itemView.findViewById(R.id.layHolder);
            ownerNameView = (TextView) itemView.findViewById(R.id.txtOwnerName);
            commentView = (TextView) itemView.findViewById(R.id.txtComment);
            dateView = (TextView) itemView.findViewById(R.id.txtDate);
            avatarView = (CircleImageView) itemView.findViewById(R.id.imgUser);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
        }

        private void bind(Comment model, int position) {
            ownerNameView.setText(model.getOwner().getName() + " " + model.getOwner().getFamily());
            commentView.setText(model.getBody());
            dateView.setText(model.getRelativeDate());

            // Visibility is set in both branches because holders are recycled. Without the else
            // branch, a row once bound to an owned comment would keep showing its delete button.
            if (model.isOwner()) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            // When the owner has no picture, a local gender icon is shown: "1" gives the woman
            // icon and any other value gives the man icon.
            if (model.getOwner().getPicture().equals("")) {

                Glide.with(context)
                        .load(model.getOwner().getGender().equals("1") ?
                                R.drawable.ic_user_woman : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);

            } else {

                // When the owner has a picture URL, a half-size thumbnail is shown first while the
                // full image loads.
                Glide.with(context)
                        .load(model.getOwner().getPicture())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);

            }

            // A new listener is created on each bind and dispatches on the clicked view's id.
            // Setting it replaces the listeners left from the holder's previous bind, so clicks
            // always refer to the current model.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        case R.id.layHolder:
                            if (itemClickListener != null) {
                                // The position is read at click time rather than taken from bind,
                                // because inserts or removals since binding can move the row.
                                // NO_POSITION means the holder has no current adapter position, so
                                // the click is ignored.
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    itemClickListener.onItemClick(model, position);
                                }
                            }
                            break;

                        case R.id.btnDelete:
                            if (deleteClickListener != null) {
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    deleteClickListener.onDeleteClick(model, position);
                                }
                            }
                            break;

                        case R.id.imgUser:
                            // The author's id is passed under "EXTRAS_USER_ID", and the avatar is
                            // passed as the shared element named "imgUser". For the transition to
                            // animate, the target view needs the same transition name.
                            Intent intent = new Intent(G.currentActivity, ProfileActivity.class);
                            intent.putExtra("EXTRAS_USER_ID", model.getOwner().getId());

                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                                            G.currentActivity, avatarView, "imgUser");
                            G.currentActivity.startActivity(intent, options.toBundle());
                            break;

                    }
                }
            };

            holderLayout.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            avatarView.setOnClickListener(listener);
        }

    }

}
