/*
 * Shows and edits the signed-in user's profile screen. loadData sets the layout, setupViews binds
 * the views, and registerListeners shows a progress indicator and sends a getUserInfo request.
 * onResponse parses the reply into currentUser, keeps the raw text in userInfoJson, and fills the
 * name, id, sex and profile views, plus the photo view for most app ids. Renaming goes through a
 * dialog and a setUserinfo request. Full editing passes userInfoJson to MyProfileEditActivity and
 * reads the updated JSON back in onActivityResult. The static helpers select spinner entries by
 * value, text, id or area, and join filters into one label; they use no instance state.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.view.CustomSpinner;
import com.meta.chat.view.ProfileView;
import com.meta.chat.view.ProfileViewPhoto;

import app.base.BaseActivity;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.config.ApiConfig;
import app.dao.AreaDict;
import app.image.Preferences;
import app.model.Category;
import app.model.Filter;
import app.model.UserProfile;
import app.util.Logger;
import app.widget.ProfileNameDialog;

import java.util.List;

/**
 * Both server replies come back through the single onResponse callback, which routes them by
 * method name. Clicks from the rename control and the profile view's edit control both arrive at
 * onClick.
 */
@SuppressLint("SimpleDateFormat")
public class MyProfileActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {
	/**
	 * editNameView opens the rename dialog. uidView and sexView are filled only from a successful
	 * getUserInfo reply.
	 */
	public TextView nameView, editNameView, uidView, sexView;
	public ProfileView profileView;
	public ProfileViewPhoto photoView;
	public Preferences userStore;
	/**
	 * newName holds the name last confirmed in the dialog and is read back when the setUserinfo
	 * reply arrives. userInfoJson is the raw getUserInfo reply, handed unchanged to the edit
	 * screen.
	 */
	public String newName = "", userInfoJson = "";
	public UserProfile currentUser;

	/**
	 * Static accessor that the anonymous dialog subclass in onClick uses to reach nameView.
	 */
	public static TextView getNameView(MyProfileActivity activity) {
		return activity.nameView;
	}

	/**
	 * Linear search that compares each adapter item's Filter value with the given value and
	 * selects the first match. If nothing matches, the current selection is left as it is; every
	 * adapter item must be a Filter or the cast fails.
	 */
	public static void selectSpinnerByValue(CustomSpinner spinner,
			String value) {
		for (int i = 0;; i++) {
			if (i >= spinner.getAdapter().getCount())
				return;
			if (((Filter) spinner.getAdapter().getItem(i))
					.getValue().equals(value)) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * Builds and sends the getUserInfo request. onResponse branches on this same method name when
	 * the reply arrives.
	 */
	private void loadUserInfo() {
		ApiRequest request = new ApiRequest(this, this, "getUserInfo");
		StringBuffer formatBuffer = new StringBuffer();
		// The profile requested is always the current ChatApi user, not one passed in.
		request.addParam("username", ChatApi.getInstance().getUid());
		// The format parameter is a template of single-quoted keys, each paired with a placeholder
		// in braces. The birthday placeholder also carries a date pattern.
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
		// Nested sections (cond, tags, gifts, alum, Relate) are double-quoted strings whose
		// contents sit between a matching pair of tags such as <cond>...</cond>. The tags section
		// asks for tag0 through tag21.
		formatBuffer.append("'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",");
		formatBuffer.append("'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",");
		formatBuffer.append("'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",");
		formatBuffer.append("'alum':\"<alum>{'item':'{item}'},</alum>\",");
		// No trailing comma, because this is the last entry before the user record closes.
		formatBuffer.append("'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"");
		formatBuffer.append("},");
		formatBuffer.append("'balance':'{balance}',");
		// No trailing comma, because this is the last entry before the root closes.
		formatBuffer.append("'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'");
		formatBuffer.append("}");
		// The whole template is sent as one string parameter.
		request.addParam("format", formatBuffer.toString());
		ChatApi.getInstance().dispatch(request);
	}

	@Override
	public void setupViews() {
		// Must run after loadData, because findViewById needs the layout set there.
		this.nameView = ((TextView) findViewById(R.id.tv_uname));
		this.editNameView = ((TextView) findViewById(R.id.iv_edit_name));
		this.editNameView.setOnClickListener(this);
		this.uidView = ((TextView) findViewById(R.id.iuseridtxt));
		this.sexView = ((TextView) findViewById(R.id.sextxt));
		this.profileView = ((ProfileView) findViewById(R.id.profileView));
		// The profile view's edit control reports to onClick, which opens MyProfileEditActivity
		// for the iv_edit_me id.
		this.profileView.setOnClickListenerEdit(this);
		// App ids "6" and "9" pass false as the third flag and never bind photoView.
		// onActivityResult and onResponse check the same two ids before touching it.
		if ((ApiConfig.APP_ID.equals("6")) || (ApiConfig.APP_ID.equals("9"))) {
			this.profileView.setEditMode(true,
					true, false);
		} else {
			this.profileView.setEditMode(true,
					true, true);
			this.photoView = ((ProfileViewPhoto) findViewById(R.id.profileViewPhoto));
			this.photoView
					.setPhotoChangedListener(new ProfileViewPhoto.PhotoCallback() {
						@Override
						public void onPhotoUpdated(String photo) {
							Intent intent = new Intent();
							intent.putExtra("name",
									MyProfileActivity.this.newName);
							// Uses the same result code 1 and "name" extra as a successful rename,
							// so the caller sees one kind of result either way.
							MyProfileActivity.this.setResult(1, intent);
						}

						/**
						 * 调用父Activity的startActivityForResult
						 **/
						@Override
						public void startActivityForResult(Intent intent,
								int requestCode) {
							// Forwarding to the activity sends the picker's result to
							// onActivityResult, which passes it back to
							// photoView.handleActivityResult.
							MyProfileActivity.this.startActivityForResult(
									intent, requestCode);
						}
					});
		}

		// Used only to save the confirmed name under the key "name".
		this.userStore = new Preferences(this);
		setTitle2("我的资料");
	}

	@Override
	public void loadData() {
		setContentView(R.layout.activity_profile);
	}

	@Override
	public void registerListeners() {
		// The indicator stays up until onResponse calls dismissProgress.
		showProgress();
		loadUserInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request code 1000 is the one onClick uses to start MyProfileEditActivity. Result 1
			// with extra "u" carries the edited profile JSON, which replaces both the cached text
			// and currentUser.
			if ((requestCode == 1000) && (resultCode == 1)) {
				this.userInfoJson = data.getStringExtra("u");
				this.currentUser = new UserProfile(this.userInfoJson);
				this.profileView.setUser(this.currentUser);
			}
			// Every activity result is offered to photoView, not just code 1000, so the photo view
			// can pick out its own request codes.
			if (!(ApiConfig.APP_ID.equals("6"))
					&& !(ApiConfig.APP_ID.equals("9"))) {
				this.photoView.handleActivityResult(requestCode, resultCode,
						data);
			}
		} catch (Exception e) {
			// A missing extra or unparsable JSON is only printed; the screen keeps its previous
			// data.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.iv_edit_name) {
			// The dialog is prefilled with the name currently shown.
			new ProfileNameDialog(this, nameView.getText().toString()) {
				@Override
				public void onNameConfirmed(String name) {
					newName = name;
					ApiRequest request = new ApiRequest(
							MyProfileActivity.this, MyProfileActivity.this,
							"setUserinfo");
					request.addParam("name", name);
					ChatApi.getInstance().dispatch(request);
					// The label changes at once, before the server answers. onResponse sets it
					// again and saves it only when status is 1.
					MyProfileActivity.getNameView(MyProfileActivity.this)
							.setText(name);
				}
			}.show();
			return;
		} else if (v.getId() == R.id.iv_edit_me) {
			Intent intent = new Intent(this, MyProfileEditActivity.class);
			// Passes the raw reply text, so the edit screen sees the same fields this screen
			// parsed.
			intent.putExtra("userInfo", this.userInfoJson);
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	public void onResponse(int status, Object result, String method) {
		// Called for every reply before branching, so the indicator clears whatever the method or
		// status.
		dismissProgress();
		try {
			// Status 1 means success here. Any other status for setUserinfo shows the failure
			// toast and keeps nothing.
			if (method.equals("setUserinfo")) {
				if (status == 1) {
					this.nameView.setText(this.newName);
					// The name is saved locally only after the server accepts it.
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
					// The raw text is kept so the edit screen can be given exactly what the server
					// returned.
					this.userInfoJson = result.toString();
					this.currentUser = new UserProfile(result.toString());
					if ((!(ApiConfig.APP_ID.equals("6")))
							&& (!(ApiConfig.APP_ID.equals("9")))) {
						this.photoView.setUserPhoto(this.currentUser);
					}
					this.profileView.setUser(this.currentUser);
					this.nameView.setText(this.currentUser.getName());
					// The id shown is APP_ID, then a digit chosen by the sex code, then the user
					// id. For example, APP_ID "2" with user id 45 gives "2745" when the sex code
					// is 384 and "2645" otherwise; any other code gets the second label.
					if (this.currentUser.getSex() == 384) {
						this.uidView.setText(ApiConfig.APP_ID + "7"
								+ this.currentUser.getUserId());
						this.sexView.setText("男");
					} else {
						this.uidView.setText(ApiConfig.APP_ID + "6"
								+ this.currentUser.getUserId());
						this.sexView.setText("女");
					}
				}
			}
		} catch (Exception e) {
			// Parse errors and missing views are only logged, so a bad reply leaves the screen
			// partly filled.
			Logger.debug("MyProfileActivity", "processData() :" + e.toString());
		}
	}

	/**
	 * Sends the same template as loadUserInfo but tags the request with the caller's id. The reply
	 * still arrives in onResponse under "getUserInfo".
	 */
	public void fetchUserInfo(int id) {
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

	/**
	 * Chooses the entry whose text equals the given text. Empty, "0" and "-1" all select the first
	 * entry.
	 */
	public static void setSpinnerByText(
			CustomSpinner spinner,
			String text) {
		if (TextUtils.isEmpty(text) || text.equals("0")
				|| text.equals("-1")) {
			spinner.setSelection(0);
			return;
		}
		// "300" selects the last entry; with 8 entries that is index 7.
		if (text.equals("300")) {
			int selection = spinner.getAdapter().getCount() - 1;
			spinner.setSelection(selection);
			return;
		}
		// Items are matched by toString(). No match leaves the selection unchanged.
		for (int i = 0;; i++) {
			if (i >= spinner.getAdapter().getCount())
				return;
			if (spinner.getAdapter().getItem(i).toString()
					.equals(text)) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * A null spinner, id -1 or a missing adapter does nothing. Otherwise the first Category with
	 * that id is selected and logged, and later duplicates are ignored.
	 */
	public static void setSpinnerById(CustomSpinner spinner, int id) {
		if (spinner == null)
			return;
		if (id != -1 && spinner.getAdapter() != null) {
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				if (((Category) spinner.getAdapter().getItem(i)).getId() == id) {
					spinner.setSelection(i);
					String log = spinner.getSelectedItem().toString() + " pos:"
							+ i + " id:" + id;
					Logger.info("Area set selection", log);
					break;
				}
			}
		}
	}

	/**
	 * Selects the top-level area for an area id. For example, an area 1203 whose parent id is 12
	 * selects the entry with id 12, while an area with parent 0 selects itself.
	 */
	public static void setAreaSpinner(Context context, CustomSpinner spinner,
			int areaId) {
		AreaDict areaDict = new AreaDict(context);
		// 0 and -1 both mean no area, and the first spinner entry is selected.
		if (areaId != -1 && areaId != 0) {
			Category cat = areaDict.findById(areaId);
			// Only one parent step is taken, so the spinner is expected to list the areas whose
			// parent id is 0 or less.
			if (cat.getParentId() > 0) {
				cat = areaDict.findById(cat.getParentId());
				setSpinnerById(spinner, cat.getId());
			} else {
				setSpinnerById(spinner, cat.getId());
			}
		} else {
			spinner.setSelection(0);
		}
	}

	/**
	 * Joins each filter's text followed by a space. For example, filters "a" and "b" give "a b ",
	 * and an empty list clears the view.
	 */
	public static void showProfileTags(TextView view,
			List<Filter> filters) {
		String str = "";
		for (int i = 0;; i++) {
			if (i >= filters.size()) {
				view.setText(str);
				return;
			}
			str = str + filters.get(i).toString() + " ";
		}
	}

	@Override
	public boolean handleBack() {
		return false;
	}

}
