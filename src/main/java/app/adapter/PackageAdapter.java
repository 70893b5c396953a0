/*
 * Shows package items as rows of a quantity label and a picture, reading each item's "id", "qty"
 * and "pic" as strings. The label rule depends on the id and the parsed quantity. A relative
 * picture path is joined to ApiConfig.BASE_URL, and the picture loads asynchronously, landing only
 * if the image view still carries that URL in its tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;

import java.util.List;

import app.config.ApiConfig;
import app.image.ImageLoader;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.util.NumberParser;

public class PackageAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    public List<MessagePart> packages;

    public PackageAdapter(Context context, List<MessagePart> packages) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.packages = packages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The assignment compiles only because MessagePart is a JsonRecord, so each package is
        // read through JsonRecord getters.
        JsonRecord packet = packages.get(position);

        PackageHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_goods_package, null);
            holder = new PackageHolder();

            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_img);
            convertView.setTag(holder);
        } else {
            holder = (PackageHolder) convertView.getTag();
        }

        // For this one id the quantity is shown in thousands with integer division: "2500" gives
        // "x2千", and a value that fails to parse counts as 0 and gives "x0千".
        if (packet.getString("id").equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")) {
            int amount = NumberParser.parseInt(packet.getString("qty"), 0) / 1000;
            holder.name.setText("x" + amount + "千");
        } else if (NumberParser.parseInt(packet.getString("qty"), 0) > 1000) {
            holder.name.setText("永久");
        } else {
            holder.name.setText("x" + packet.getString("qty"));
        }

        String url = packet.getString("pic");
        // A path such as "/img/a.png" becomes ApiConfig.BASE_URL followed by it, while an empty
        // value is left empty.
        if (url.length() > 0 && !url.startsWith("http://")) {
            url = ApiConfig.BASE_URL + url;
        }

        final ImageView image = holder.image;
        // The tag must be set before loading so the callback can tell whether the row was rebound;
        // clearing the bitmap removes the picture a recycled row showed.
        image.setTag(url);
        image.setImageBitmap(null);

        ImageLoader.getInstance(context).loadImage(url, 500, 500, 0, new ImageLoader.ImageCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                // A null bitmap leaves the view empty, as cleared above.
                if (bitmap != null) {
                    // the view may have been recycled for another url meanwhile
                    if (!image.getTag().toString().equals(url)) {
                        return;
                    }
                    image.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onProgress(int percent) {

            }
        });

        return convertView;
    }

    public static class PackageHolder {
        public ImageView image;
        public TextView name;
    }
}
