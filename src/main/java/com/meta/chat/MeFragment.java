/*
 * Shows the signed-in user's own page: name, id text, avatar, counters, gold and a short visitor
 * list, plus entries that open other screens. initViews wires the clicks and fills name and photo
 * from the Preferences kept in userHelper. initData then sends the getUserInfo, GetUserPack and
 * GetVisit requests, and each answer comes back to onResponse, which picks its branch by action
 * name and updates the views. Screens opened with request codes 1000 and 2000 report back through
 * onActivityResult. userInfoJson holds the latest profile text, from either the server or the edit
 * screen, and is handed to the edit screen when it opens.
 */
package com.meta.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ProfileViewPhoto;

import app.adapter.VisitAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.ImageLoader;
import app.image.Preferences;
import app.model.Visit;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;
import app.config.ApiConfig;
import app.wechat.ShareDialog;
import app.wechat.WeixinShareSender;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment implements View.OnClickListener, ApiRequest.ResponseListener {
    public String userName = "";
    public UserProfile userInfo;
    public Preferences userHelper;
    public String userInfoJson = "";
    public ModifyGridView visitGridView;
    public List<Visit> visitUsers;
    public VisitAdapter visitAdapter;

    /**
     * Looked up in initViews; only the gold branch of onResponse writes to it.
     */
    public TextView goldAmountView;

    /**
     * Fills the visitor grid from the JSON list text of a GetVisit reply and picks where the
     * visitor row leads: VIP users go to UserListActivity with int extra 2, others to the package
     * activity that MsApplication names. Only the first three visits are shown: a list of 5 keeps
     * items 0 to 2, and a list of 2 keeps both.
     */
    private void loadVisitList(String list) {
        visitGridView = (ModifyGridView) findView(R.id.visitList);
        if (userHelper.getProfile().isVip()) {
            TextView more = (TextView) findView(R.id.tv_visitList_look);
            more.setText("");
            findView(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(appContext, UserListActivity.class);
                    intent.putExtra("", 2);
                    startActivity(intent);
                }
            });
        } else {
            findView(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(appContext, MsApplication.getInstance().getPackageActivityClass());
                    startActivity(intent);
                }
            });
        }
        visitUsers = new ArrayList<>();
        List<Visit> allUsers = new ArrayList<>();
        allUsers = JsonRecord.parseList(list, Visit.creator());
        // A list of exactly three falls into the else branch, which adds all three, so the result
        // matches the first branch.
        if (allUsers.size() > 3) {
            visitUsers.add(allUsers.get(0));
            visitUsers.add(allUsers.get(1));
            visitUsers.add(allUsers.get(2));

        } else {
            visitUsers.addAll(allUsers);
        }
        // With no visits the adapter is not replaced, so the grid keeps whatever it showed before.
        if (visitUsers.size() != 0) {
            visitAdapter = new VisitAdapter(appContext, visitUsers);
            visitGridView.setAdapter(visitAdapter);
        }
    }

    /**
     * Asks for the current user's profile, sending the field template as the format parameter; the
     * reply lands in the getUserInfo branch of onResponse.
     */
    private void requestUserInfo() {
        ApiRequest req = new ApiRequest(appContext, this, "getUserInfo");
        req.addParam("username", ChatApi.getInstance().getUid());
        req.addParam("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        ChatApi.getInstance().dispatch(req);
    }

    /**
     * Handed to photo views so that a changed photo refreshes this page, and so that requests they
     * start return to this fragment's onActivityResult.
     */
    public ProfileViewPhoto.PhotoCallback photoListener = new ProfileViewPhoto.PhotoCallback() {

        @Override
        public void onPhotoUpdated(final String userid) {
            // The cache key joins the size 45 with the avatar URL, the same size refreshPhoto
            // displays with, so the cached picture is dropped and the next display loads it anew.
            // The broadcast then tells other receivers that the account changed.
            ImageLoader.getInstance(appContext).evict("px=" + 45 + "&" + UserProfile.buildUserAvatarUrl(userHelper.getUserName()));
            refreshPhoto();
            appContext.sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Calls the fragment's own method, so the result is delivered to
            // MeFragment.onActivityResult rather than only to the host activity.
            MeFragment.this.startActivityForResult(intent, requestCode);
        }
    };

    @Override
    public View createView(LayoutInflater inflater, final ViewGroup container) {

        return inflater.inflate(R.layout.activity_my, container, false);
    }

    @Override
    public void initViews() {
        findView(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(appContext, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // userHelper has to exist before refreshProfile below, since refreshName and refreshPhoto
        // read the user name and profile from it.
        userHelper = new Preferences(appContext);
        findView(R.id.lay_userinfo).setOnClickListener(this);
        findView(R.id.lay_talks).setOnClickListener(this);
        findView(R.id.lay_Attents).setOnClickListener(this);
        findView(R.id.lay_fans).setOnClickListener(this);
        findView(R.id.lay_gold).setOnClickListener(this);
        findView(R.id.tv_myhome).setOnClickListener(this);
        findView(R.id.tv_editmyinfo).setOnClickListener(this);
        findView(R.id.tv_myalum).setOnClickListener(this);
        findView(R.id.tv_mygift).setOnClickListener(this);
        findView(R.id.tv_mypraise).setOnClickListener(this);
        findView(R.id.tv_myservice).setOnClickListener(this);
        findView(R.id.gold_amount).setOnClickListener(this);
        findView(R.id.senior_member).setOnClickListener(this);
        findView(R.id.share).setOnClickListener(this);
        findView(R.id.tv_coupon).setOnClickListener(this);
        findView(R.id.tv_gzh).setOnClickListener(this);
        goldAmountView = (TextView) findView(R.id.tv_gold_amount);

        refreshProfile();

    }

    @Override
    public void initData() {
        // Three independent requests, each answered by its own branch in onResponse.
        // requestAccountInfo is not among them, so the gold text is not filled from here.
        requestUserInfo();
        requestUserPack();
        requestVisitList();

    }

    /**
     * Its action name matches the onResponse branch that parses the reply as a number and shows it
     * in goldAmountView.
     */
    public void requestAccountInfo() {
        ApiRequest reqObj = new ApiRequest(appContext, this, "");
        ChatApi.getInstance().dispatch(reqObj);
    }

    /**
     * The reply fills the follow, fans and balance counters in onResponse.
     */
    public void requestUserPack() {
        ApiRequest reqObj = new ApiRequest(appContext, this, "GetUserPack");
        reqObj.addParam("userid", ChatApi.getInstance().getUid());
        ChatApi.getInstance().dispatch(reqObj);
    }

    /**
     * The reply carries a list field that onResponse passes to loadVisitList.
     */
    public void requestVisitList() {
        ApiRequest req = new ApiRequest(appContext, this, "GetVisit");
        ChatApi.getInstance().dispatch(req);
    }

    /**
     * Builds a new Preferences before reading, then redraws name and photo, and ends with the
     * onRefreshEnd hook.
     */
    public void refreshProfile() {
        userHelper = new Preferences(appContext);
        refreshName();
        refreshPhoto();
        onRefreshEnd();
    }

    public void refreshPhoto() {
        // Any exception here, such as a missing view, is swallowed, and the avatar stays as it
        // was.
        try {
            ImageView head = (ImageView) findView(R.id.iv_my_photo);
            // fall back to the default picture when no avatar is available
            if (ImageLoader.getInstance(appContext).display(head, UserProfile.buildUserAvatarUrl(userHelper.getUserName()), 45) == null) {
                head.setImageResource(R.drawable.bg_userinfo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The id line is APP_ID, then a digit chosen by getSex(), then the user id: 7 when getSex()
     * returns 384, otherwise 6. User id 1234 therefore shows as APP_ID followed by 71234 or 61234.
     */
    public void refreshName() {
        ((TextView) findView(R.id.userNameTitle)).setText(userHelper.getProfile().getName());
        if (userHelper.getProfile().getSex() == 384) {
            ((TextView) findView(R.id.iuseridtxt)).setText("" + ApiConfig.APP_ID + "7" + userHelper.getProfile().getUserId());
        } else {
            ((TextView) findView(R.id.iuseridtxt)).setText("" + ApiConfig.APP_ID + "6" + userHelper.getProfile().getUserId());
        }
    }

    /**
     * The 1000 screens (profile view and profile edit) and the 2000 album screen all signal a
     * change with result code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request code 1000 comes from both the profile and the edit screen. With result code
            // 1, a null data intent throws here; the catch prints the trace and the log line below
            // is skipped.
            if (requestCode == 1000) {
                if (resultCode == 1) {
                    // the saved profile, which the next edit starts from
                    userInfoJson = data.getStringExtra("u");
                    ((TextView) findView(R.id.userNameTitle)).setText(data.getStringExtra("name"));
                }
            } else if (requestCode == 2000) {
                if (resultCode == 1) {
                    // Same steps as photoListener.onPhotoUpdated: drop the cached avatar, reload
                    // it and broadcast the change.
                    ImageLoader.getInstance(appContext).evict("px=" + 45 + "&" + UserProfile.buildUserAvatarUrl(userHelper.getUserName()));
                    refreshPhoto();
                    appContext.sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
                }
            }
            // Reached only when nothing above threw.
            Logger.info("onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Only the profile screens (1000) and the album (2000) are started for a result; all other
        // entries are plain starts whose results are not read.
        switch (v.getId()) {
            case R.id.lay_userinfo:
                intent.setClass(appContext, MyProfileActivity.class);
                startActivityForResult(intent, 1000);

                break;
            case R.id.gold_amount:
            case R.id.lay_gold:
                intent.setClass(appContext, MsApplication.getInstance().getPayActivityClass());
                startActivity(intent);
                break;
            case R.id.lay_Attents:
                intent.setClass(appContext, UserListActivity.class);
                // UserListActivity gets an int extra under the same key that loadVisitList uses: 0
                // here, 1 for fans, 2 for the visitor row.
                intent.putExtra("", 0);
                startActivity(intent);
                break;
            case R.id.lay_fans:
                intent.setClass(appContext, UserListActivity.class);
                intent.putExtra("", 1);
                startActivity(intent);
                break;
            case R.id.tv_myhome:
                intent.setClass(appContext, TaProfileActivity.class);
                // Opens the user's own profile page with the nochat extra set to 1.
                intent.putExtra("user", userHelper.getUserName());
                intent.putExtra("name", userHelper.getProfile().getName());
                intent.putExtra("nochat", "1");
                startActivity(intent);
                break;
            case R.id.tv_mypraise:

                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "praise");
                startActivity(intent);
                break;
            case R.id.tv_editmyinfo:
                intent.setClass(appContext, MyProfileEditActivity.class);
                // Passes the latest profile text, from a getUserInfo reply or an earlier edit
                // result; it keeps its initial value if neither has arrived.
                intent.putExtra("userInfo", userInfoJson);
                startActivityForResult(intent, 1000);
                break;
            case R.id.tv_myalum:

                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "photo");
                startActivityForResult(intent, 2000);
                break;
            case R.id.tv_mygift:

                intent.setClass(appContext, MySuccessActivity.class);
                intent.putExtra("profileType", "gift");
                startActivity(intent);
                break;
            case R.id.senior_member:
                intent.setClass(appContext, MsApplication.getInstance().getPackageActivityClass());
                startActivity(intent);
                break;
            case R.id.share:

                // The share dialog sends the chosen content through WeixinShareSender. When
                // sharing fails, only userHelper is rebuilt and nothing is shown to the user.
                ShareDialog shareDialog = new ShareDialog(getActivity(), null);
                shareDialog.setListener(new ShareDialog.ShareListener() {

                    @Override
                    public void onShareTargetSelected(final MessagePart messagePart, final int shareType) {
                        WeixinShareSender weixinShareSender = new WeixinShareSender(appContext);
                        boolean success = weixinShareSender.shareWebpage(appContext, shareType, messagePart);
                        if (! success) {
                            userHelper = new Preferences(appContext);
                        }
                    }
                });
                shareDialog.show();
                // The dismiss listener is attached after show and has an empty body.
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                    }
                });
                break;
            case R.id.tv_coupon:
                intent.setClass(appContext, CouponListActivity.class);
                intent.putExtra("", "0");
                startActivity(intent);
                break;
            case R.id.toAccount:
                intent.setClass(appContext, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_myservice:
                intent.setClass(appContext, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_gzh:
                intent.setClass(appContext, WebActivity.class);
                intent.putExtra("url", ApiConfig.SHARE_URL);
                intent.putExtra("title", "");
                startActivity(intent);
                break;
            case R.id.letter_monthly:
                intent.setClass(appContext, MsApplication.getInstance().getPayPackageActivityClass());
                startActivity(intent);
                break;
        }
    }

    /**
     * Replies to every request of this fragment come here. The progress indicator is dismissed
     * first whatever the action, and only result code 1 updates views.
     */
    @Override
    public void onResponse(int resultCode, Object resultObj, String requestAction) {
        dismissProgress();
        // Any exception, such as a missing view or an unparsable reply, is logged at debug level,
        // and the remaining updates of that reply are dropped.
        try {
            if (requestAction.equals("getUserInfo")) {
                if (resultCode == 1) {
                    userInfoJson = resultObj.toString();
                    userInfo = new UserProfile(resultObj.toString());
                    ((TextView) findView(R.id.userNameTitle)).setText(userInfo.getName());
                }
            } else if (requestAction.equals("")) {
                if (resultCode == 1) {
                    // Negative amounts are clamped, so -5 shows as 0 and 12 shows as 12.
                    int gold_amount = NumberParser.toInt(resultObj.toString(), 0);
                    if (gold_amount < 0) {
                        gold_amount = 0;
                    }
                    this.goldAmountView.setText(gold_amount + "");
                }
            } else if (requestAction.equals("GetUserPack")) {
                if (resultCode == 1) {
                    // tv_talks is always set to 0; the other three counters come straight from the
                    // follow, fans and balance fields.
                    JsonRecord message = new MessagePart(resultObj.toString());
                    ((TextView) findView(R.id.tv_talks)).setText("0");
                    ((TextView) findView(R.id.tv_Attents)).setText(message.getString("follow"));
                    ((TextView) findView(R.id.tv_fans)).setText(message.getString("fans"));
                    ((TextView) findView(R.id.tv_gold)).setText(message.getString("balance"));
                }
            } else if (requestAction.equals("GetVisit")) {
                if (resultCode == 1) {
                    // Only the list field of the reply is used.
                    MessagePart message = new MessagePart(resultObj.toString());
                    loadVisitList(message.getString("list"));
                }
            }
        } catch (Exception e) {
            Logger.debug("MyProfileActivity", "processData() :" + e.toString());
        }
    }

    /**
     * Same request as requestUserInfo, with the same action name and field template, plus the int
     * passed to setAction.
     */
    public void requestUserInfoByAction(int action) {
        ApiRequest req = new ApiRequest(appContext, this, "getUserInfo");
        req.addParam("username", ChatApi.getInstance().getUid());
        req.addParam("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        req.setAction(action);
        ChatApi.getInstance().dispatch(req);
    }

    /**
     * Empty hook called last by refreshProfile; subclasses can override it to act once the name
     * and photo are redrawn.
     */
    public void onRefreshEnd() {

    }
}
