/*
 * Shows one section of the signed-in user's profile (photos, received gifts or received tag
 * counts), chosen by the "profileType" intent extra. loadData sets the layout first, then
 * setupViews binds the photo view, the tag flow view and the gift grid. registerListeners then
 * starts a getUserInfo request behind a progress indicator. onResponse parses the reply into
 * currentUser, passes it to the photo view and calls showProfile, which adds one label per
 * positive tag count and refills the gift list. Photo picking goes out through
 * startActivityForResult and returns via onActivityResult to the photo view.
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
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import com.meta.chat.view.ProfileViewPhoto;

import app.base.BaseActivity;
import app.adapter.AwardAdapter;
import app.adapter.GiftAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.Preferences;
import app.model.JsonRecord;
import app.model.Product;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;

import java.util.LinkedList;
import java.util.List;

/**
 * Replies are routed in onResponse by method name. Only getUserInfo is sent from this class, but
 * the setUserinfo branch is handled the same way as on the profile screen.
 */
@SuppressLint("SimpleDateFormat")
public class MySuccessActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {
	public Preferences userStore;
	public UserProfile currentUser;
	public String newName = "", userInfoJson = "";
	public ProfileViewPhoto photoView;
	public FlowView wordFlowView; // 印象标签
	public GridView giftGridView; // 礼物列表
	public AwardAdapter unusedView;
	public GiftAdapter giftAdapter;
	/**
	 * The same list object is given to GiftAdapter in setupViews. showProfile therefore refills it
	 * in place rather than replacing it.
	 */
	public List<Product> giftList = new LinkedList<>();

	/**
	 * Shows the progress indicator itself, then sends the same field template the profile screen
	 * uses.
	 */
	private void loadUserInfo() {
		showProgress();
		ApiRequest request = new ApiRequest(this, this, "getUserInfo");
		StringBuffer formatBuffer = new StringBuffer();
		// The profile requested is always the current ChatApi user.
		request.addParam("username", ChatApi.getInstance().getUid());
		formatBuffer.append("{'userid':'{userid}',");
		formatBuffer.append("'username':'{username}',");
		formatBuffer.append("'groupid':'{groupid}',");
		formatBuffer.append("'name':'{name}',");
		formatBuffer.append("'appid':'{appid}',");
		formatBuffer.append("'mob':'{mob}',");
		formatBuffer.append("'birthday':'{birthday  t=yyyy-MM-dd}',");
		formatBuffer.append("'sex':'{sex}',");
		formatBuffer.append("'height':'{height}',");
		formatBuffer.append("'region':'{region}',");
		formatBuffer.append("'native':'{native}',");
		formatBuffer.append("'mar':'{mar}',");
		formatBuffer.append("'edu':'{edu}',");
		formatBuffer.append("'trade':'{trade}',");
		formatBuffer.append("'incom':'{incom}',");
		formatBuffer.append("'hous':'{hous}',");
		formatBuffer.append("'car':'{car}',");
		formatBuffer.append("'blood':'{blood}',");
		formatBuffer.append("'part':'{part}',");
		formatBuffer.append("'live':'{live}',");
		formatBuffer.append("'trait':'{trait}',");
		formatBuffer.append("'hobby':'{hobby}',");
		formatBuffer.append("'profile':'{profile}',");
		formatBuffer.append("'logindate':'{logindate}',");
		formatBuffer.append("'totalview':'{totalview}',");
		formatBuffer.append("'prostate':'{prostate}',");
		formatBuffer.append("'hascard':'{card}',");
		formatBuffer.append("'isvip':'{isvip}',");
		formatBuffer.append("'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",");
		formatBuffer.append("'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",");
		formatBuffer.append("'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",");
		formatBuffer.append("'alum':\"<alum>{'item':'{item}'},</alum>\",");
		formatBuffer.append("'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"");
		formatBuffer.append("},");
		formatBuffer.append("'balance':'{balance}',");
		formatBuffer.append("'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'");
		formatBuffer.append("}");
		// The reply arrives in onResponse with method "getUserInfo".
		request.addParam("format", formatBuffer.toString());
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void onResponse(int status, Object result, String method) {
		// Runs for every reply before branching, so the indicator shown in loadUserInfo always
		// clears.
		dismissProgress();
		try {
			if (method.equals("setUserinfo")) {
				if (status == 1) {
					this.userStore.putString("name", this.newName);
					Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("name", this.newName);
					setResult(1, intent);
				} else {
					Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
				}
			} else if (method.equals("getUserInfo")) {
				if (status == 1) {
					// Status 1 is success. The raw text is kept and also parsed, and the parsed
					// profile drives both the photo view and showProfile.
					this.userInfoJson = result.toString();
					this.currentUser = new UserProfile(result.toString());
					this.photoView.setUserPhoto(this.currentUser);
					showProfile(currentUser);
				}
			}
		} catch (Exception e) {
			// Parsing or view errors are only logged, so the sections may stay empty.
			Logger.debug("MyProfileActivity", "processData() :" + e.toString());
		}
	}

	@Override
	public void setupViews() {
		userStore = new Preferences(this);

		// The extra selects which one of three sections is visible. A value other than "photo",
		// "gift" or "praise" leaves every section as the layout defines it.
		String profileType = getIntent().getStringExtra("profileType");

		if (profileType.equals("photo")) {
			setTitle2("我的相册");
			findViewById(R.id.lay_photo).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_wordsflow).setVisibility(View.GONE);
			findViewById(R.id.lay_gift).setVisibility(View.GONE);
		} else if (profileType.equals("gift")) {
			setTitle2("收到对礼物");
			findViewById(R.id.lay_gift).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_photo).setVisibility(View.GONE);
			findViewById(R.id.lay_wordsflow).setVisibility(View.GONE);
		} else if (profileType.equals("praise")) {
			setTitle2("收到的印象");
			findViewById(R.id.lay_wordsflow).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_photo).setVisibility(View.GONE);
			findViewById(R.id.lay_gift).setVisibility(View.GONE);
		}

		// The photo view is bound whatever the profile type, because onResponse and
		// onActivityResult always call it.
		this.photoView = (ProfileViewPhoto) findViewById(R.id.profileViewPhoto);
		this.photoView
				.setPhotoChangedListener(new ProfileViewPhoto.PhotoCallback() {
					@Override
					public void onPhotoUpdated(String photo) {
						Intent intent = new Intent();
						intent.putExtra("name", MySuccessActivity.this.newName);
						MySuccessActivity.this.setResult(1, intent);
					}

					/**
					 * 调用父Activity的startActivityForResult
					 **/
					@Override
					public void startActivityForResult(Intent intent,
							int requestCode) {
						MySuccessActivity.this.startActivityForResult(intent,
								requestCode);
					}
				});
		wordFlowView = (FlowView) findViewById(R.id.tv_wordflow);
		// The flow view posts a message whose obj is parsed as an int, with 0 if it does not
		// parse. That value becomes the section's height in pixels.
		wordFlowView.setCallback(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int rowCount = NumberParser.toInt(msg.obj.toString(), 0);
				LinearLayout flowLayout = (LinearLayout) MySuccessActivity.this.findViewById(R.id.lay_wordsflow);
				//将高度设为消息给出的值
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flowLayout.getLayoutParams();
				layoutParams.height = rowCount;
				flowLayout.setLayoutParams(layoutParams);
				// Returning false reports the message as not handled by this callback.
				return false;
			}
		});
		giftGridView = (GridView) findViewById(R.id.gv_gift);
		// The grid starts empty; showProfile fills giftList and notifies the adapter.
		giftAdapter = new GiftAdapter(this, giftList);
		giftGridView.setAdapter(giftAdapter);
	}

	@Override
	public void loadData() {
		// Must run before setupViews, which looks up views in this layout.
		setContentView(R.layout.activity_my_success);
	}

	@Override
	public void registerListeners() {
		loadUserInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request code 1000 with result 1 and extra "u" replaces the cached profile JSON and
			// currentUser. The sections are not redrawn here.
			if ((requestCode == 1000) && (resultCode == 1)) {
				this.userInfoJson = data.getStringExtra("u");
				this.currentUser = new UserProfile(this.userInfoJson);
			}
			// Every result is offered to the photo view so it can react to its own request codes.
			this.photoView.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.iv_edit_name) {

		} else if (v.getId() == R.id.iv_edit_me) {

		}
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	/**
	 * Fills the tag and gift sections from the given profile and stores it as currentUser. Views
	 * are added to wordFlowView without removing earlier ones, so each call appends labels.
	 */
	public void showProfile(UserProfile user) {
		Preferences userStorage = new Preferences(this);
		currentUser = user;
		JsonRecord rcd = this.currentUser.getTags();
		int validTagCount = 0;
		try {
			// me is true when the stored username matches the profile's username.
			boolean me = userStorage.getUsername().equals(
					this.currentUser.getUsername());
			int arrId = R.array.arr_man;
			// The women's label array is used when the stored user's sex code is 385 and the
			// profile is their own, or 384 and it is someone else's. Every other case uses the
			// men's array.
			if ((userStorage.getUser().getSex() == 385 && me)
					|| (userStorage.getUser().getSex() == 384 && !me)) {
				arrId = R.array.arr_women;// 显示女选项
			}
			String[] texts = MsApplication.getInstance().getResources()
					.getStringArray(arrId);
			validTagCount = 0;
			// Reads keys tag0, tag1 and onward, as many as the tags record has keys, and uses the
			// label text at the same index.
			for (int i = 0; i < rcd.getKeys().size(); i++) {
				String key = "tag" + i;
				long val = rcd.getLong(key);
				// Only positive counts get a label. For example, tag3 = 2 produces texts[3]
				// followed by " x2".
				if (val > 0) {
					TextView awardTag = new TextView(this);
					awardTag.setBackgroundResource(R.drawable.bg_radius_white);
					awardTag.setPadding(10, 5, 10, 5);
					String tag = texts[i] + " x" + rcd.getString(key);
					awardTag.setText(tag);
					awardTag.setTextColor(Color.parseColor("#666666"));
					// The text is 14sp; the padding above is in raw pixels.
					awardTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					awardTag.setOnClickListener(this);
					wordFlowView.addView(awardTag);
					validTagCount++;
				}
			}
		} catch (Exception e) {
			// An exception stops adding labels, but validTagCount still counts those already
			// added, so the empty-state choice below stays consistent with what is shown.
			Logger.debug("ProfileView", e.toString());
		}
		if (validTagCount != 0) {
			findViewById(R.id.tv_noaward).setVisibility(View.GONE);
			//高度不足160时设为300
			LinearLayout flowLayout = (LinearLayout) findViewById(R.id.lay_wordsflow);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flowLayout.getLayoutParams();
			// WRAP_CONTENT and MATCH_PARENT are negative constants, so a section sized either way
			// also gets the fixed 300 pixels here.
			if (layoutParams.height < 160) {
				layoutParams.height = 300;
				flowLayout.setLayoutParams(layoutParams);
			}
		} else {
			findViewById(R.id.tv_noaward).setVisibility(View.VISIBLE);
		}

		// Clearing first means a repeated call does not duplicate gifts.
		giftList.clear();
		giftList.addAll(this.currentUser.getGifts());
		//gift
		if (giftList.size() > 0) {
			giftGridView.setVisibility(View.VISIBLE);
			giftAdapter.notifyDataSetChanged();
			findViewById(R.id.tv_nogift).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gv_gift).setVisibility(View.GONE);
			findViewById(R.id.tv_nogift).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same request as loadUserInfo, tagged with the caller's id; the reply still arrives in
	 * onResponse as "getUserInfo".
	 */
	public void fetchUserInfo(int id) {
		showProgress();
		ApiRequest request = new ApiRequest(this, this, "getUserInfo");
		request.addParam("username", ChatApi.getInstance().getUid());
		StringBuffer formatBuffer = new StringBuffer();
		formatBuffer.append("{'userid':'{userid}',");
		formatBuffer.append("'username':'{username}',");
		formatBuffer.append("'groupid':'{groupid}',");
		formatBuffer.append("'name':'{name}',");
		formatBuffer.append("'appid':'{appid}',");
		formatBuffer.append("'mob':'{mob}',");
		formatBuffer.append("'birthday':'{birthday  t=yyyy-MM-dd}',");
		formatBuffer.append("'sex':'{sex}',");
		formatBuffer.append("'height':'{height}',");
		formatBuffer.append("'region':'{region}',");
		formatBuffer.append("'native':'{native}',");
		formatBuffer.append("'mar':'{mar}',");
		formatBuffer.append("'edu':'{edu}',");
		formatBuffer.append("'trade':'{trade}',");
		formatBuffer.append("'incom':'{incom}',");
		formatBuffer.append("'hous':'{hous}',");
		formatBuffer.append("'car':'{car}',");
		formatBuffer.append("'blood':'{blood}',");
		formatBuffer.append("'part':'{part}',");
		formatBuffer.append("'live':'{live}',");
		formatBuffer.append("'trait':'{trait}',");
		formatBuffer.append("'hobby':'{hobby}',");
		formatBuffer.append("'profile':'{profile}',");
		formatBuffer.append("'logindate':'{logindate}',");
		formatBuffer.append("'totalview':'{totalview}',");
		formatBuffer.append("'prostate':'{prostate}',");
		formatBuffer.append("'hascard':'{card}',");
		formatBuffer.append("'isvip':'{isvip}',");
		formatBuffer.append("'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",");
		formatBuffer.append("'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",");
		formatBuffer.append("'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",");
		formatBuffer.append("'alum':\"<alum>{'item':'{item}'},</alum>\",");
		formatBuffer.append("'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"");
		formatBuffer.append("},");
		formatBuffer.append("'balance':'{balance}',");
		formatBuffer.append("'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'");
		formatBuffer.append("}");
		request.addParam("format", formatBuffer.toString());
		request.setRequestId(id);
		ChatApi.getInstance().dispatch(request);
	}
}
