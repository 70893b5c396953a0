/*
 * Lists shop products with an HTML title and a square thumbnail one fifth of the parent width
 * wide. What the second line shows depends on ApiConfig.APP_ID: for "1", "5" and "8" it shows the
 * description, and for any other value a price, or a purchased mark when isPurchased finds an
 * order for that product. Orders come from setPurchases, which may be called at any time; a later
 * redraw picks them up.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;

import java.util.List;

import app.config.ApiConfig;
import app.image.ImageLoader;
import app.model.Order;
import app.model.Product;

public class GoodsAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    public List<Product> goods;

    /**
     * Stays null until setPurchases is called, and isPurchased then treats every product as not
     * bought.
     */
    public List<Order> purchases;

    public GoodsAdapter(Context context, List<Product> goods) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.goods = goods;
        this.context = context;
    }

    public void setPurchases(List<Order> purchases) {
        this.purchases = purchases;
    }

    @Override
    public int getCount() {
        return goods.size();
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Product goods = this.goods.get(position);

        GoodsHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_goods, null);
            holder = new GoodsHolder();

            holder.pic = (ImageView) convertView.findViewById(R.id.pic);
            // The title view is looked up with the support library's title id, not an id from the
            // app's own R class.
            holder.title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.desc = (TextView) convertView.findViewById(R.id.des);
            convertView.setTag(holder);
        } else {
            holder = (GoodsHolder) convertView.getTag();
        }

        holder.title.setText(Html.fromHtml(goods.getTitle()));
        // For example, with APP_ID "3" a product holding a matching order with quantity 2 shows
        // "已购", and without one shows "金币：" followed by its price.
        if ((!ApiConfig.APP_ID.equals("1")) && (!ApiConfig.APP_ID.equals("5")) && (!ApiConfig.APP_ID.equals("8"))) {
            if (isPurchased(goods.getGoodId())) {
                holder.price.setText("已购");
            } else {
                holder.price.setText("金币：" + goods.getPrice());
            }
        } else {
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText(goods.getDescription());
        }

        // Unlike the gift rows, the size is reset on every bind, so a parent width of 1080 px
        // gives a 216 by 216 thumbnail.
        int width = parent.getWidth();
        int imgWidth = width / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
        holder.pic.setLayoutParams(params);
        ImageLoader.getInstance(context).display(holder.pic, goods.getThumbnailUrl(), 0);

        return convertView;
    }

    /**
     * Only the first order whose good id matches decides: if it has quantity 0, the result is
     * false even when a later order for the same id has quantity 3; goodsId must not be null.
     */
    public Boolean isPurchased(String goodsId) {
        if (purchases == null) {
            return false;
        }
        for (int i = 0; i < purchases.size(); i++) {
            if (goodsId.equals(purchases.get(i).getGoodId())) {
                if (purchases.get(i).getQty() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static class GoodsHolder {
        public ImageView pic;
        public TextView title;
        public TextView price;
        public TextView desc;
    }
}
