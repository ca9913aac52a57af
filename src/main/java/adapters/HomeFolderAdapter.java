/*
 * Lists folders as cards showing the name, member and photo counts, an unread badge and a cover
 * image. onBindViewHolder casts each entry to Folder and calls ViewHolder.bind, which resets every
 * view for recycled cards. A tap on a card builds a shared-element transition on the card, named
 * "folderCover", and passes it with the folder to the registered listener, which decides how to
 * open it.
 */
package adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Folder;

/**
 * Elements are typed T but bound as Folder, so the list must hold only Folder objects.
 */
public class HomeFolderAdapter<T> extends RecyclerView.Adapter<HomeFolderAdapter.ViewHolder> {
    private Context context;
    private ArrayList<T> folders;
    /**
     * Stays null until setOnItemClickListener is called, and card taps do nothing until then.
     */
    private OnItemClickListener itemClickListener;
    private View rootView;

    public HomeFolderAdapter(Context context, ArrayList<T> folders) {
        this.context = context;
        this.folders = folders;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_folder, parent , false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeFolderAdapter.ViewHolder holder, int position) {
        holder.bind((Folder) folders.get(position),position);
    }

    @Override
    public int getItemCount() {
        return this.folders != null ? this.folders.size() : 0;
    }

    /**
     * Replaces the list reference and redraws every card.
     */
    public void notifyAdapter(ArrayList<T> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Folder folder, ActivityOptionsCompat optionsCompat);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout holderLayout;
        private CardView cardView;
        private FrameLayout notifCountLayout;
        private TextView nameText;
        private TextView detailsText;
        private TextView notifCountText;
        private ImageView coverImage;

        private ViewHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.layHolder);
            cardView = itemView.findViewById(R.id.card);
            notifCountLayout = itemView.findViewById(R.id.layNofitCount);
            nameText = itemView.findViewById(R.id.txtName);
            detailsText = itemView.findViewById(R.id.txtDetails);
            notifCountText = itemView.findViewById(R.id.txtNotifCount);
            coverImage = itemView.findViewById(R.id.imgCover);
        }

        /**
         * The details line joins the members count, the member string, a dash, the images count
         * and the photo string. For example, 4 members and 12 images give "4 member - 12 photo"
         * when those strings are "member" and "photo".
         */
        private void bind(final Folder folder, int position) {
            //set name
            nameText.setText(folder.getName());

            //set details
            detailsText.setText(folder.getMembersCount()+" "+context.getString(R.string.member)+" - "+String.valueOf(folder.getImagesCount())+" "+context.getString(R.string.photo));

            //set new notif count
            if(folder.getNewNotifCounts()>0){
                // The badge shows only for a positive unread count and is hidden otherwise, so a
                // recycled card never keeps an old badge.
                notifCountLayout.setVisibility(View.VISIBLE);
                notifCountText.setText(String.valueOf(folder.getNewNotifCounts()));
            }else{
                notifCountLayout.setVisibility(View.GONE);
            }

            //set cover image
            Glide.with(context)
                    .load(folder.getCoverUrl())
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImage);

            //set click listener
            holderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is checked at tap time, and NO_POSITION means the card is
                        // leaving the list, so no callback runs; the folder itself comes from the
                        // bind closure.
                        int p = ViewHolder.this.getAdapterPosition();
                        if (p != RecyclerView.NO_POSITION) {
                            // Built from G.currentActivity with the card as the shared element;
                            // the receiver must start its activity with these options for the
                            // animation to run.
                            ActivityOptionsCompat optionsCompat= ActivityOptionsCompat.makeSceneTransitionAnimation(G.currentActivity,
                                    cardView, "folderCover");
                            itemClickListener.onItemClick(folder,optionsCompat);
                        }
                    }
                }
            });
        }

    }
}
