/*
 * Shows the logged-in user's account: a grid of owned goods, a flow of tag words with counts, and
 * a grid of received gifts. registerListeners sends a getUserGoods request and a getUserInfo
 * request. The goods reply gets a new adapter on the goods grid; the profile reply rebuilds the
 * tag words and refills the gift list in place. setupViews has to have run before any reply
 * arrives, because onResponse writes into goodsGrid, wordFlow and the list giftAdapter holds. The
 * flow view reports the height it needs through a callback that resizes its container.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import com.meta.chat.view.UserItemView;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;
import app.adapter.AwardAdapter;
import app.adapter.GiftAdapter;
import app.adapter.UserGoodsAdapter;
import app.image.Preferences;
import app.model.JsonRecord;
import app.model.Order;
import app.model.Product;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;

import java.util.LinkedList;
import java.util.List;

/**
 * Account screen with a goods grid, a gift grid and a flow of tag words. Both requests report to
 * the one onResponse, which tells them apart by action.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {

	public UserItemView userItemView = null;
	/**
	 * Holds the list parsed from the latest getUserGoods reply; each reply replaces it rather than
	 * clearing it, and the goods grid gets a new adapter over the new list.
	 */
	public List<Order> goods;
	public GridView goodsGrid;
	public GridView giftGrid;
	public AwardAdapter unusedAdapter;
	/**
	 * Created once and handed to giftAdapter in setupViews; onResponse refills this same instance,
	 * so assigning a new list here would leave the adapter showing the old one.
	 */
	public List<Product> gifts = new LinkedList<Product>();
	public GiftAdapter giftAdapter;

	public FlowView wordFlow;

	private void requestUserGoods() {
		ApiRequest request = new ApiRequest(this, this, "getUserGoods");
		// The goods request goes out with mode 5 and no parameters beyond its action.
		request.setMode(5);
		ChatApi.getInstance().dispatch(request);
	}

	private void requestUserInfo() {
		showProgress();
		ApiRequest request = new ApiRequest(this, this, "getUserInfo");
		// The account is looked up by the uid ChatApi holds, not by anything on screen.
		request.addParam("username", ChatApi.getInstance().getUid());
		// The format string is a template: each {field} placeholder names a profile field, and
		// tagged sections such as <tags> and <gifts> shape nested blocks; the tags block names
		// tag0 through tag21, the keys the tag loop in onResponse reads.
		request.addParam(
				"format",
				"{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		ChatApi.getInstance().dispatch(request);
	}

	private void gotoLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResponse(int status, Object data, String action) {
		// Only status 1 fills the screen. Any action other than "getUserGoods" is treated as the user
		// info reply.
		if (status == 1) {
			if (action.equals("getUserGoods")) {
				goods = JsonRecord.parseList(data.toString(), Order.creator());
				UserGoodsAdapter adapter = new UserGoodsAdapter(this, goods);
				goodsGrid.setAdapter(adapter);
				if (goods.size() > 0) {
					findViewById(R.id.nogood).setVisibility(View.GONE);
				}
			} else {
				UserProfile user = new UserProfile(data.toString());

				JsonRecord tags = user.getTags();

				int tagIndex = 0;
				int wordCount = 0;
				try {
					String[] arr_Tags = null;
					// The logged-in user's stored sex code picks which string array labels the
					// tags, and a tag's number is its index into that array.
					boolean isMale = new Preferences(this).getLoginUser().getSex() == 384;
					if (isMale) {

						arr_Tags = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
					} else {
						arr_Tags = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
					}

					// Earlier words are removed first so that a repeated reply does not append
					// duplicates.
					wordFlow.removeAllViews();
					// Walks the keys tag0, tag1 and so on, up to one less than the number of
					// values in the tags record; a key gets a word only when its count is above
					// zero.
					while (tagIndex < tags.getValues().size()) {
						String tagKey = "tag" + tagIndex;
						if (tags.getInt(tagKey) > 0) {
							// The digits after the "tag" prefix are parsed back, so val always
							// equals tagIndex; for example, tag2 with count 3 shows the label at
							// arr_Tags[2] followed by " x3".
							int val = NumberParser.stringToInt(tagKey.substring(3), 0);
							TextView word = new TextView(this);
							word.setBackgroundResource(R.drawable.view_button_def);
							word.setPadding(10, 5, 10, 5);
							word.setText(arr_Tags[val] + " x" + tags.getString(tagKey));
							word.setTextColor(Color.parseColor("#ffffff"));
							word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							wordFlow.addView(word);
							wordCount++;
						}
						tagIndex++;
					}
				} catch (Exception e) {
					// Any failure, such as a tag number past the end of the label array, ends the
					// loop; words already added stay, and wordCount still counts them.
					Logger.debug("ProfileView", e.toString());
				}
				if (wordCount != 0) {
					findViewById(R.id.tv_noaward).setVisibility(View.GONE);
					LinearLayout layl = (LinearLayout) findViewById(R.id.wordsflow);
					LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) layl.getLayoutParams();
					// A container shorter than 160 is grown to 300 so the added words have room; a
					// taller container is left as it is.
					if (lp.height < 160) {
						lp.height = 300;
						layl.setLayoutParams(lp);
					}
				} else {
					findViewById(R.id.tv_noaward).setVisibility(View.VISIBLE);
				}

				// Cleared and refilled in place so that notifyDataSetChanged makes the adapter
				// show the new gifts.
				gifts.clear();
				gifts.addAll(user.getGifts());
				if (gifts.size() > 0) {
					giftGrid.setVisibility(View.VISIBLE);
					
					giftAdapter.notifyDataSetChanged();
					findViewById(R.id.tv_nogift).setVisibility(View.GONE);
				} else {
					// With no gifts the grid is hidden, while tv_nogift keeps whatever visibility
					// the layout gave it.
					findViewById(R.id.gv_gift).setVisibility(View.GONE);
				}
			}
		}
		// Runs for every response, including failures and unmatched actions.
		dismissProgress();
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public void setupViews() {

		userItemView = (UserItemView) findViewById(R.id.userSpan);
		goodsGrid = (GridView) findViewById(R.id.goodsList);
		setTitle2("我的服务");

		giftGrid = (GridView) findViewById(R.id.gv_gift);
		giftAdapter = new GiftAdapter(this, gifts);
		giftGrid.setAdapter(giftAdapter);
		wordFlow = (FlowView) findViewById(R.id.tv_wordflow);
		// The flow view reports its needed height here: msg.obj is parsed as an int, 0 if it is
		// not a number, and the wordsflow container is set to exactly that height.
		wordFlow.setCallback(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int height = NumberParser.stringToInt(msg.obj.toString(), 0);
				LinearLayout layl = (LinearLayout) findViewById(R.id.wordsflow);
				LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) layl.getLayoutParams();
				lp.height = height;
				layl.setLayoutParams(lp);
				return false;
			}
		});
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_account);
	}

	@Override
	public boolean handleBack() {
		// Back closes the activity and returns true to report the key as handled.
		AccountActivity.this.finish();
		return true;
	}

	@Override
	public void registerListeners() {
		// Progress is shown here and again in requestUserInfo; onResponse calls dismissProgress
		// once per reply, so the two replies trigger two dismiss calls.
		showProgress();
		requestUserGoods();
		requestUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_right_button:
			// The top right button opens the payment package screen whose class the application
			// supplies, then closes this screen.
			startActivity(new Intent(this, MsApplication.getInstance().getPayPackageActivityClass()));
			AccountActivity.this.finish();
			break;
		default:
			break;
		}
	}

}
