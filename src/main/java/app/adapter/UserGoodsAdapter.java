/*
 * Binds Order entries to item_usergood rows. The title is rendered from HTML, the second line is
 * either a month-day date or a quantity, and the picture is loaded by the shared image loader into
 * a square sized from the list width.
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

import app.image.ImageLoader;
import app.model.Order;

public class UserGoodsAdapter extends BaseAdapter {
	
	public static class UserGoodsViewHolder {
		public ImageView pic;
		public TextView title;
		public TextView qty;
	}

	public Context context;
	public LayoutInflater inflater;
	public List<Order> goods;
	
    public UserGoodsAdapter(Context context, List<Order> goods) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.goods = goods;
        this.context = context;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		UserGoodsViewHolder holder = new UserGoodsViewHolder();
		Order good = goods.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_usergood, null);
			holder = new UserGoodsViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
            holder.title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
            holder.qty = (TextView) convertView.findViewById(R.id.qty);
            convertView.setTag(holder);
		} else {
			holder = (UserGoodsViewHolder) convertView.getTag();
		}
		
		holder.title.setText(Html.fromHtml(good.getTitle()));
		// Orders where isGoodOne or isGoodTwo is true show a date in the MM月dd日 pattern in place
		// of a quantity.
		if(good.isGoodOne()||good.isGoodTwo()){
			holder.qty.setText(good.formatDate("MM月dd日"));
		}
		else{
			holder.qty.setText("数量："+good.getQty());
		}
		
		// The picture is a square two tenths of the parent's width, using integer division. A 1085
		// px wide list gives w = 108 and a 216 by 216 px image. Before the parent is laid out its
		// width is 0, and so is the image.
		int w = parent.getWidth()/10;
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(w*2, w*2);
		holder.pic.setLayoutParams(params);
		ImageLoader.getInstance(context).display(holder.pic, good.getGoodImage(), 0);
		return convertView;
	}
	
}
