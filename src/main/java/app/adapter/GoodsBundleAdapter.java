/*
 * Binds a list of GoodsBundle entries to shop rows that show a picture, title, price and optional
 * description. Rows whose items are long enough also get a nested five-column grid of the bundle's
 * MessagePart items. getView fills each row through a recycled view holder and starts an
 * asynchronous picture load. The load drops stale results by comparing the view's tag. The same
 * adapter instance listens for taps in every nested grid and opens a dialog for the tapped item,
 * so the context passed in must be an Activity.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.IconView;

import java.util.LinkedList;
import java.util.List;

import app.config.ApiConfig;
import app.image.ImageLoader;
import app.model.GoodsBundle;
import app.model.MessagePart;
import app.util.DateFormatter;

/**
 * Grid of goods bundles. A row may embed a package grid, and this adapter handles taps in that
 * grid.
 */
public class GoodsBundleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Caches a row's child views so a recycled row is rebound without repeated findViewById calls;
     * picture is a TextView, and the loaded image becomes its background.
     */
    public static class GoodsViewHolder {
        public TextView picture;
        public TextView description;
        public TextView goodsName;
        public TextView price;
        public GridView packageList;
    }

    /**
     * goods is read on every getCount and getView call, so changes to the list reach the grid only
     * after notifyDataSetChanged.
     */
    public Context context;
	public LayoutInflater inflater;
	public List<GoodsBundle> goods;
	
    /**
     * The inflater is fetched once from the context's system service and reused for every row.
     */
    public GoodsBundleAdapter(Context context, List<GoodsBundle> goods) {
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

	/**
	 * The position doubles as the id, so ids do not stay stable when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The view is tagged with the url it is waiting for. A late callback for a url the recycled
	 * view no longer shows is dropped.
	 */
	private void loadPicture(final GoodsViewHolder holder, final ViewGroup parent, final int position, String url) {
		// The tag is written before the load starts, so the callback compares against the url this
		// row is waiting for now.
		final TextView picture = holder.picture;
		picture.setTag(url);

		// The requested size is the view's current width and height; the fourth argument is fixed
		// at 0.
		ImageLoader.getInstance(context)
			.loadImage(url, picture.getWidth(), picture.getHeight(), 0,
				new ImageLoader.ImageCallback() {
					@Override
					public void onLoaded(Bitmap bitmap, String url) {
						// stop update image if list was updated while fetching image
						if (bitmap == null) return;
						if (!picture.getTag().toString().equals(url)) return;
						// Set as the background because picture is a TextView, not an ImageView.
						picture.setBackgroundDrawable(new BitmapDrawable( bitmap));
					}
					@Override
					public void onProgress(int loaded) {}
				});
	}

	/**
	 * Each branch below sets visibility both ways because a recycled row keeps whatever state its
	 * previous bundle left on it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsViewHolder holder;
		GoodsBundle bundle = goods.get(position);
		if (convertView == null) {
			// Inflating with a null parent means the root's layout attributes are not resolved
			// against a parent.
			convertView = inflater.inflate(R.layout.item_shop_good, null);
			holder = new GoodsViewHolder();
			holder.picture = (TextView) convertView.findViewById(R.id.pic);
            holder.description = (TextView) convertView.findViewById(R.id.des);
            holder.goodsName = (TextView) convertView.findViewById(R.id.goodname);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.packageList = (GridView) convertView.findViewById(R.id.goodsPackageList);
            convertView.setTag(holder);
		} else {
			holder = (GoodsViewHolder) convertView.getTag();
		}

		// An empty or null description hides the view. VISIBLE is set again for recycled rows that
		// had it hidden.
		if(TextUtils.isEmpty(bundle.getDescription())){
			holder.description.setVisibility(View.GONE);
		}
		else{
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(Html.fromHtml(bundle.getDescription()));
		}
		// The price is shown in its string form followed by the unit 元, e.g. 30 gives "30元".
		holder.price.setText(bundle.getPrice()+"元");
		// Title and description may carry HTML markup, which Html.fromHtml turns into styled text.
		holder.goodsName.setText(Html.fromHtml(bundle.getTitle()));
		// This runs on every bind, so a recycled row is retagged with the new url before any older
		// callback lands.
		loadPicture(holder, parent, position, bundle.getImageUrl());
		
		// The package grid is bound only when the text form of the items is longer than 10
		// characters; otherwise it is hidden.
		if(bundle.getItems().toString().length()>10){
			bindPackageList(convertView,parent,holder,bundle);
			// Setting the listener on every bind just replaces the previous one; onItemClick tells
			// grids apart by view id.
			holder.packageList.setOnItemClickListener(this);
			holder.packageList.setVisibility(View.VISIBLE);
		}else{
			holder.packageList.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Every nested grid shares the goodsPackageList id, so taps from any of them are accepted and
	 * other AdapterViews are ignored. The cast expects the grid's adapter to return the
	 * MessagePart entries that bindPackageList gave it.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// 礼包
		if(adapterView.getId() == R.id.goodsPackageList){
			MessagePart goodsItem = (MessagePart) adapterView.getItemAtPosition(pos);
			showGoodsDialog(goodsItem);
		}
	}

	/**
	 * 绑定礼包内的物品
	 * @param convertView
	 * @param parent
	 * @param holder
	 * @param goods
     */
	private void bindPackageList(View convertView, ViewGroup parent, final GoodsViewHolder holder, GoodsBundle goods) {
		// Five columns and 35dp per row, with the row count rounded up. For example, 7 items give
		// 2 rows, so 70dp high and 250dp wide.
		int columns = 5;
		// The items are copied into a new list, so the grid holds its own list rather than the
		// bundle's.
		List<MessagePart> package_items = new LinkedList<MessagePart>();
		int rows = goods.getItems().size()%columns==0?goods.getItems().size()/columns:goods.getItems().size()/columns+1;
		// The width is fixed at 250dp whatever the item count.
		holder.packageList.setNumColumns(columns);
		holder.packageList.getLayoutParams().width = DateFormatter
			.dpToPx(250);
		holder.packageList.getLayoutParams().height = DateFormatter
				.dpToPx(rows*35);
		package_items.addAll(goods.getItems());
		
		// A new PackageAdapter is built on every bind, recycled rows included, so the grid always
		// shows the current bundle's items.
		PackageAdapter adapter = new PackageAdapter(context, package_items);
		holder.packageList.setAdapter(adapter);
	}
	
	/**
	 * 奖品描述
	 * @param goodsItem
     */
	private void showGoodsDialog(MessagePart goodsItem) {
		// Builds the dialog content from the item's string fields pic, des, id, qty and name,
		// starts the picture load, and then shows the dialog.
		View dialogLayout = LayoutInflater.from(context).inflate(
			R.layout.dialog_goods_info, null);
		final TextView goodsName  = (TextView) dialogLayout.findViewById(R.id.goods_name);
		final ImageView pic  = (ImageView) dialogLayout.findViewById(R.id.iv_img);
		final TextView des = (TextView) dialogLayout.findViewById(R.id.goods_des);
		IconView btnCancel = (IconView) dialogLayout.findViewById(R.id.btn_cancel);
		
		String imgurl = goodsItem.getString("pic");
		if(imgurl.length() > 0 && !imgurl.startsWith("http://")){
			imgurl = ApiConfig.BASE_URL+imgurl;
		}
		String description = goodsItem.getString("des");
		// These three ids show the quantity in front of the name. The first two also insert "个月"
		// between them.
		if(goodsItem.getString("id").equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1")){
			// For example, qty "3" and name "VIP" show "3个月VIP".
			goodsName.setText(goodsItem.getString("qty")+"个月"+goodsItem.getString("name"));
		}
		else if(goodsItem.getString("id").equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc")){
			goodsName.setText(goodsItem.getString("qty")+"个月"+goodsItem.getString("name"));
		}else if(goodsItem.getString("id").equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")){
			// Here the quantity is joined directly, e.g. qty "100" and name "金币" give "100金币".
			goodsName.setText(goodsItem.getString("qty")+goodsItem.getString("name"));
		}else{
			goodsName.setText(goodsItem.getString("name"));
		}
		
			
		// A non-empty server description always wins. The built-in texts per id are used only when
		// it is empty.
		if(description.length()>0){
			des.setText(Html.fromHtml(description));
		}
		else{
			if(goodsItem.getString("id").equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1")){
				des.setText(Html.fromHtml("<font color='#ff0033'>VIP服务特权："+"</font>"+"<br>1、VIP尊贵徽章；<br/>2、无限制使用发语音、图片、小视频等功能。"));
			}
			else if(goodsItem.getString("id").equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc")){
				des.setText(Html.fromHtml("<font color='#ff0033'>" + "享受的特权：" + "</font>" +"<br>1、在服务期内和心仪的人可以无限制的畅聊。<br/>"));
			}
			else if(goodsItem.getString("id").equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")){
				des.setText(Html.fromHtml("金币可以用来购买心仪的礼物送给你喜欢的TA，向TA表明你的心意。"));
			}else{
				// This fallback is plain text and does not pass through Html.fromHtml.
				des.setText("送给心仪的Ta，表达你的心意");
			}
		}
		// Same stale-result check as in the list, in case the callback arrives late.
		pic.setTag(imgurl);
		// The image is requested at a fixed 500 by 500, independent of the dialog's size.
		ImageLoader.getInstance(context)
			.loadImage(imgurl, 500, 500, 0,
				           new ImageLoader.ImageCallback() {
					           @Override
					           public void onLoaded(Bitmap bitmap, String url) {
						           // stop update image if list was updated while fetching image
						           if (bitmap == null) return;
						           if (!pic.getTag().toString().equals(url)) return;
						           pic.setImageBitmap(bitmap);
					           }
					
					           @Override
					           public void onProgress(int loaded) {
					
					           }
				           });
		
		// The dialog is shown first, then its content is replaced with a square 4/5 of the display
		// width, e.g. 1080px gives 864x864. The context must be an Activity or the cast throws.
		final AlertDialog alertDialog = new AlertDialog.Builder(context).show();
		int w= ((Activity)context).getWindowManager().getDefaultDisplay().getWidth()*4/5;
		alertDialog.getWindow().setContentView(dialogLayout,
			new FrameLayout.LayoutParams(w, w));
		
		// The layout has its own cancel control, so the dialog is dismissed from here.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
}
