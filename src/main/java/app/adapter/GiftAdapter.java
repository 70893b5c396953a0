/*
 * Shows gift products as rows of an image and a quantity, recycling views through a GiftHolder
 * kept in the view tag. Each row's image is loaded through ImageLoader from the product's image
 * URL.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driftbottle.app.R;

import java.util.ArrayList;
import java.util.List;

import app.image.ImageLoader;
import app.model.Product;

public class GiftAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<Product> gifts = new ArrayList<Product>();
    public Context context;

    public GiftAdapter(Context context, List<Product> gifts) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.gifts = gifts;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gift, null);
            holder = new GiftHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_img);
            // The square image size is fixed once when a row is inflated, at one sixth of the
            // parent width: 720 px gives 120 by 120. If the parent has no width yet, the image
            // gets 0 by 0 and keeps it on reuse.
            int width = parent.getWidth();
            int imgwidth = width/6;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgwidth,imgwidth);
            holder.image.setLayoutParams(params);
            convertView.setTag(holder);
        }
        else {
            holder = (GiftHolder) convertView.getTag();
        }

        Product gift = gifts.get(position);
        // Concatenating with "" turns the quantity into text, so setText takes the text overload
        // rather than reading the number as a resource id.
        holder.name.setText("" + gift.getQty());
        ImageLoader.getInstance(context).display(holder.image, gift.getImageUrl(), 0);
        return convertView;
    }

    public class GiftHolder {
        public TextView name;
        public ImageView image;
    }

}
