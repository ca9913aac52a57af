/*
 * Shows a grid of photo tiles, each with its preview image and with comment and like counts shown
 * only when above zero. onBindViewHolder casts each list entry to Photo and calls ViewHolder.bind,
 * which resets every view because tiles are recycled. A tap on a tile stores the tile's current
 * position in G.currentPhotoPosition, then reports the photo and that position to the listener
 * registered through setOnItemClickListener.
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

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import controllers.SquareLayout;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Photo;

/**
 * Elements are typed T but bound as Photo, so the list must hold only Photo objects.
 */
public class GalleryPhotoAdapter<T> extends RecyclerView.Adapter<GalleryPhotoAdapter.ViewHolder> {
    private Context context;
    private ArrayList<T> photos;
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored until then.
     */
    private OnItemClickListener itemClickListener;
    private View rootView;

    public GalleryPhotoAdapter(Context context, ArrayList<T> photos) {
        this.context = context;
        this.photos = photos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_photo, parent , false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryPhotoAdapter.ViewHolder holder, int position) {
        holder.bind((Photo) photos.get(position),position);
    }

    @Override
    public int getItemCount() {
        return this.photos != null ? this.photos.size() : 0;
    }

    /**
     * Replaces the list reference and redraws every tile.
     */
    public void notifyAdapter(ArrayList<T> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Photo photo,int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private SquareLayout holderLayout;
        private LinearLayout commentLayout;
        private LinearLayout likeLayout;
        private ImageView photoImage;
        private TextView commentsCountText;
        private TextView likesCountText;

        private ViewHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.layHolder);
            commentLayout = itemView.findViewById(R.id.layComment);
            likeLayout = itemView.findViewById(R.id.layLike);
            photoImage = itemView.findViewById(R.id.imgPhoto);
            commentsCountText = itemView.findViewById(R.id.txtCommentsCount);
            likesCountText = itemView.findViewById(R.id.txtLikesCount);
        }

        /**
         * Both count badges are set on each branch, because a recycled tile may still show the
         * previous photo's counts; the preview loads over an empty-image placeholder.
         */
        private void bind(final Photo photo, int position) {
            //set details
            if(photo.getCommentsCount()>0){
                commentLayout.setVisibility(View.VISIBLE);
                commentsCountText.setText(String.valueOf(photo.getCommentsCount()));
            }else{
                commentLayout.setVisibility(View.GONE);
            }
            if(photo.getLikesCount()>0){
                likeLayout.setVisibility(View.VISIBLE);
                likesCountText.setText(String.valueOf(photo.getLikesCount()));
            }else{
                likeLayout.setVisibility(View.GONE);
            }

            //photo image
            Glide.with(context)
                    .load(photo.getPrevUrl())
                    .placeholder(R.drawable.ic_placeholder_empty_image)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(photoImage);

            // The position is read at tap time with getAdapterPosition rather than taken from
            // bind, so it stays correct after items shift. NO_POSITION, which is returned while
            // the tile is being removed or laid out, skips the tap.
            View.OnClickListener onClickListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.layHolder:
                            if (itemClickListener != null) {
                                int p = GalleryPhotoAdapter.ViewHolder.this.getAdapterPosition();
                                if (p != RecyclerView.NO_POSITION) {
                                    // Stored before the callback runs, so code reading G during
                                    // the callback already sees the tapped position.
                                    G.currentPhotoPosition=p;
                                    itemClickListener.onItemClick(photo,p);
                                }
                            }
                            break;
                    }
                }
            };
            holderLayout.setOnClickListener(onClickListener);
        }
    }
}
