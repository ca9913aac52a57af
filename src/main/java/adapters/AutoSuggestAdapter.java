/*
 * Feeds a dropdown of users, showing each as full name, email and a round avatar loaded with
 * Glide. setData replaces the stored list under the filter's lock. The filter does not narrow by
 * the typed text: for any non-null prefix it hands back the whole current list. publishResults
 * then refreshes or invalidates the views depending on whether that list is empty.
 */
package adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.axbox.app.R;

import models.User;

public class AutoSuggestAdapter extends ArrayAdapter<User> implements Filterable {

    private Context context;
    private int layoutResId;
    /**
     * The adapter's own list: setData copies into it rather than keeping the caller's list, and
     * getCount and getItem read from it instead of ArrayAdapter's internal storage.
     */
    private ArrayList<User> data = new ArrayList<>();
    private ListFilter filter = new ListFilter();

    public AutoSuggestAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        this.layoutResId = resource;
        this.context = context;
    }

    /**
     * Clearing and refilling happen under filter.lock so that performFiltering, which runs on a
     * background thread, never reads the list halfway through an update. No refresh is triggered
     * here; the views update when the filter publishes its results.
     */
    public void setData(ArrayList<User> data) {
        synchronized (filter.lock) {
            this.data.clear();
            this.data.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public User getItem(int position) {
        return data.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        TextView txtEmail = (TextView) convertView.findViewById(R.id.txtEmail);
        CircleImageView imgUser = (CircleImageView) convertView.findViewById(R.id.imgUser);

        txtName.setText(getItem(position).getName() + " " + getItem(position).getFamily());
        txtEmail.setText(getItem(position).getEmail());

        // While the picture loads, the placeholder is chosen by gender: "0" shows the man icon and
        // any other value shows the woman icon.
        Glide.with(context)
                .load(getItem(position).getPicture())
                .placeholder(getItem(position).getGender().equals("0") ?
                        R.drawable.ic_user_man : R.drawable.ic_user_woman)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgUser);

        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    public class ListFilter extends Filter {

        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // A null prefix leaves count at 0, which makes publishResults invalidate the list. Any
            // non-null prefix, even an empty one, returns every stored user.
            if (prefix != null) {
                synchronized (lock) {
                    results.values = data;
                    results.count = data.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A count above zero refreshes the views. Otherwise the adapter reports its data as
            // invalid.
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
