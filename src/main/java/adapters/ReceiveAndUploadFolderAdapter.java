/*
 * Lists folders in a RecyclerView, each row showing the folder name, a member and photo count
 * line, a share badge and a cover image. The adapter inflates rows, the ViewHolder's bind fills
 * them from a Folder, and row clicks are passed with the folder and its current index to a
 * callback the host sets with setOnItemClickListener.
 */
package adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Folder;

public class ReceiveAndUploadFolderAdapter<T> extends RecyclerView.Adapter<ReceiveAndUploadFolderAdapter.ViewHolder> {

    private Context context;
    private View currentView;
    private OnItemClickListener itemClickListener;

    /**
     * Elements must be Folder instances because onBindViewHolder casts them; a null list counts as
     * empty in getItemCount.
     */
    private ArrayList<T> items;

    public ReceiveAndUploadFolderAdapter(Context context, ArrayList<T> items) {

        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // The row is inflated against the parent for its layout params but not attached; the
        // RecyclerView adds it itself.
        currentView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_receive_and_upload_folder, viewGroup, false);

        return new ViewHolder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReceiveAndUploadFolderAdapter.ViewHolder viewHolder, int position) {

        viewHolder.bind((Folder) items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * @param items Array List
     */
    public void notifyAdapter(ArrayList<T> items) {

        // Takes the new list by reference and rebinds every row.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {

        itemClickListener = clickListener;
    }

    public interface OnItemClickListener {

        void onItemClick(Folder folder, int position);
    }


    /**
     * Class View Holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout holderLayout;
        private ImageView shareImage;
        private TextView nameText;
        private TextView detailsText;
        private ImageView coverImage;

        private ViewHolder(View itemView) {
            super(itemView);

            holderLayout = (LinearLayout) itemView.findViewById(R.id.layHolder);
            shareImage = (ImageView) itemView.findViewById(R.id.imgShare);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            detailsText = (TextView) itemView.findViewById(R.id.txtDetails);
            coverImage = (ImageView) itemView.findViewById(R.id.imgCover);
        }

        /**
         * @param folder   folder to show
         * @param position int
         */
        private void bind(Folder folder, int position) {

            nameText.setText(folder.getName());
            // With 3 members and 12 images this reads "3 " plus the member string, then " - 12 "
            // plus the photo string.
            detailsText.setText(folder.getMembersCount() + " "
                    + context.getString(R.string.member)
                    + " - " + String.valueOf(folder.getImagesCount())
                    + " " + context.getString(R.string.photo));

            // The share badge marks folders with more than one member: a count of 1 hides it, 2 or
            // more shows it.
            if (folder.getMembersCount() > 1)
                shareImage.setVisibility(View.VISIBLE);
            else
                shareImage.setVisibility(View.GONE);

            // centerCrop fills the cover view completely, trimming the image's edges rather than
            // leaving empty bands.
            Glide.with(context)
                    .load(folder.getCoverUrl())
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);

            holderLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (itemClickListener != null) {
                        // Reading the adapter position at click time keeps the reported index
                        // current after list changes; clicks while the holder reports NO_POSITION
                        // are ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            itemClickListener.onItemClick(folder, position);
                    }
                }
            });
        }
    }
}
