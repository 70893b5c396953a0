/*
 * Shows a grid of images named by a list of strings. The names "nopic", "addimg" and
 * "obtain_photo" map to built-in drawables. Any other name is turned into a URL by
 * UserProfile.buildImageUrl together with the first list entry, then loaded through ImageLoader,
 * but only when the grid is a ModifyGridView outside a measuring pass. Views are recycled through
 * an ImageHolder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.driftbottle.app.R;
import com.meta.chat.view.ModifyGridView;

import java.util.List;

import app.image.ImageLoader;
import app.image.Preferences;
import app.model.UserProfile;

public class ImageGridAdapter extends BaseAdapter {
    public List<String> items;
    public LayoutInflater inflater;
    public Context context;
    public Preferences loader;
    /**
     * Passed as the last argument to ImageLoader.display for each loaded image; it starts at 3.
     */
    public int columns = 3;

    public ImageGridAdapter(Context context, List<String> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String imgName = items.get(position);
        ImageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_alum, null);
            holder = new ImageHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.iv_alum);
            convertView.setTag(holder);
        }
        else {
            holder = (ImageHolder) convertView.getTag();
        }
        // Entries must not be null, since each name is compared with equals before anything else.
        if (imgName.equals("nopic")) {
            holder.image.setImageResource(R.drawable.head);
        }
        else if (imgName.equals("addimg")) {
            holder.image.setImageResource(R.drawable.add_img);
        }
        else if (imgName.equals("obtain_photo")) {
            holder.image.setImageResource(R.drawable.btn_obtain_photo);
        }
        else {
            // The first entry is always passed along with the current name, so at position 0 both
            // arguments are the same string.
            String img = items.get(0);
            img = UserProfile.buildImageUrl(img, imgName);

            if (parent instanceof ModifyGridView && !((ModifyGridView) parent).isMeasuring()) {
                ImageLoader.getInstance(context).display(holder.image, img, columns);
            }
        }

        return convertView;
    }

    public class ImageHolder {
        public ImageView image;
        public FrameLayout container;
    }
}
