/*
 * Shows a list of folder members in a RecyclerView, one row per Member, with name, post count, an
 * admin badge and an avatar. The adapter inflates rows, and each ViewHolder's bind fills its row
 * and installs one click listener shared by the row, the avatar and the delete button. Row and
 * delete clicks go to callbacks the host sets through the two setters, while avatar clicks open
 * ProfileActivity directly through G.currentActivity. Whether the delete button appears depends on
 * the global G.currentFolder, so that must be set before rows are bound.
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

import models.Member;

public class MemberAdapter<T> extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

    private Context context;
    private View currentView;
    private OnDeleteClickListener deleteClickListener;
    private OnItemClickListener itemClickListener;

    /**
     * Backing list, replaced by notifyAdapter; a null list reads as empty in getItemCount.
     * Elements must be Member instances, since onBindViewHolder casts each one and any other type
     * throws ClassCastException.
     */
    private ArrayList<T> items;

    public MemberAdapter(Context context, ArrayList<T> items) {

        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public MemberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        currentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_member, parent, false);
        return new ViewHolder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberAdapter.ViewHolder viewHolder, int position) {

        viewHolder.bind((Member) items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * @param items Array List
     */
    public void notifyAdapter(ArrayList<T> items) {

        // Takes the new list by reference rather than copying it, then rebinds every row; later
        // edits to that list appear only after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {

        itemClickListener = clickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener clickListener) {

        deleteClickListener = clickListener;
    }

    public interface OnItemClickListener {

        void onItemClick(Member member, int position);
    }

    public interface OnDeleteClickListener {

        void onDeleteClick(Member member, int position);
    }


    /**
     * Class View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout holderLayout;
        private TextView nameText;
        private TextView imagesCountText;
        private TextView adminText;
        private CircleImageView userImage;
        private ImageButton deleteButton;

        private ViewHolder(View itemView) {
            super(itemView);

            holderLayout = (LinearLayout) itemView.findViewById(R.id.layHolder);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            imagesCountText = (TextView) itemView.findViewById(R.id.txtImagesCount);
            adminText = (TextView) itemView.findViewById(R.id.txtIsAdmin);
            userImage = (CircleImageView) itemView.findViewById(R.id.imgUser);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
        }

        /**
         * @param member   member to show
         * @param position int
         */
        private void bind(Member member, int position) {

            // The name line is given name, a space, then family name; the count line reads, for 7
            // images, "7 " followed by the localized post string.
            nameText.setText(member.getUser().getName() + " " + member.getUser().getFamily());
            imagesCountText.setText(
                    String.valueOf(member.getImagesCount()) + " " + context.getString(R.string.post));

            if (member.isAdmin())
                adminText.setVisibility(View.VISIBLE);
            else
                adminText.setVisibility(View.GONE);

            // Delete shows only when the current user administers G.currentFolder and the row's
            // member is not an admin: an admin viewer on a plain member sees it, while an admin
            // viewer on another admin, or any non-admin viewer, does not.
            if (G.currentFolder.isAdmin()) {
                if (member.isAdmin()) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            } else
                deleteButton.setVisibility(View.GONE);

            // An empty picture string falls back to a bundled avatar chosen by gender, "1" giving
            // the woman icon and any other value the man icon; a set picture loads from its URL
            // with a half-size thumbnail shown first.
            if (member.getUser().getPicture().equals(""))
                Glide.with(context)
                        .load((member.getUser().getGender().equals("1")) ? R.drawable.ic_user_woman
                                : R.drawable.ic_user_man)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);
            else
                Glide.with(context)
                        .load(member.getUser().getPicture())
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(userImage);

            // Built anew on each bind so it captures this row's member; it replaces the listener
            // left on the three views by the holder's previous item.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int viewId = v.getId();

                    switch (viewId) {

                        case R.id.btnDelete:

                            if (deleteClickListener != null) {
                                // The position is read at click time rather than taken from bind,
                                // since rows may have moved after binding; NO_POSITION means the
                                // holder is not laid out, and the click is dropped.
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION)
                                    deleteClickListener.onDeleteClick(member, position);
                            }

                            break;

                        case R.id.imgUser:

                            Intent intent = new Intent(G.currentActivity, ProfileActivity.class);
                            intent.putExtra("EXTRAS_USER_ID", member.getUser().getId());

                            // The avatar is passed as the shared element named "imgUser", so the
                            // started screen can animate from it when it uses the same transition
                            // name.
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity, userImage, "imgUser");
                            G.currentActivity.startActivity(intent, options.toBundle());

                            break;

                        case R.id.layHolder:

                            if (itemClickListener != null) {
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION)
                                    itemClickListener.onItemClick(member, position);
                            }
                            break;
                    }
                }
            };

            holderLayout.setOnClickListener(onClickListener);
            deleteButton.setOnClickListener(onClickListener);
            userImage.setOnClickListener(onClickListener);
        }
    }
}
