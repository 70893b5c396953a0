/*
 * Shows the signed-in user's own profile page: name, generated ID, avatar, follow/fan/coin counts
 * and up to three recent visitors, with buttons that open related screens. refresh rebuilds the
 * local Preferences snapshot and redraws from it; the request* methods dispatch calls through
 * ChatApi with this activity as listener, and onResponse fills the views as replies arrive. The
 * fields account, rawUserInfo and visitors are shared state that these paths overwrite. Results
 * coming back from the profile, edit and album screens are handled in onActivityResult using the
 * request codes 1000 and 2000 set in onClick.
 */
package com.meta.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.VisitAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.config.ApiConfig;
import app.image.ImageLoader;
import app.image.Preferences;
import app.model.Visit;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;
import app.wechat.ShareDialog;
import app.wechat.WeixinShareSender;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ProfileViewPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile screen for the signed-in user. initViews draws what Preferences already holds, then
 * registerListeners asks the server for fresher values. onResponse routes each reply by its request method name.
 */
public class MeActivity extends BaseActivity implements View.OnClickListener, ApiRequest.ResponseListener {

    /**
     * Local snapshot of the account; replaced by refresh and again whenever sharing fails, so
     * later reads see freshly loaded values.
     */
    Preferences account;
    UserProfile userInfo;
    /**
     * Stays empty until a getUserInfo reply with status 1 fills rawUserInfo, so the edit screen
     * can receive an empty string if opened before that reply.
     */
    String userId = "";
    String rawUserInfo = "";
    TextView goldAmountView;
    /**
     * Holds at most three entries, rebuilt on every GetVisit reply.
     */
    List<Visit> visitors;
    VisitAdapter visitAdapter;
    ModifyGridView visitGridView;

    @Override
    public void onClick(View v) {
        // One Intent is filled by whichever case matches; ids with no case leave it unused and
        // start nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.lay_userinfo:
                intent.setClass(MeActivity.this, MyProfileActivity.class);
                // Request code 1000 is shared with the edit screen; onActivityResult then shows
                // the name returned under "name" when resultCode is 1.
                startActivityForResult(intent, 1000);
                break;
            case R.id.tv_editmyinfo:
                intent.setClass(MeActivity.this, MyProfileEditActivity.class);
                // Passes the raw getUserInfo reply text so the edit screen starts from the
                // server's copy rather than the local snapshot.
                intent.putExtra("userInfo", rawUserInfo);
                startActivityForResult(intent, 1000);
                break;

            case R.id.tv_myhome:
                intent.setClass(MeActivity.this, TaProfileActivity.class);
                intent.putExtra("user", account.getUserName());
                intent.putExtra("name", account.getProfile().getName());
                // Marks the profile as the user's own, passing the same extras another user's
                // profile would use.
                intent.putExtra("nochat", "1");
                startActivity(intent);
                break;

            case R.id.lay_Attents:
                intent.setClass(MeActivity.this, UserListActivity.class);
                // sty selects the list kind: 0 here, 1 for fans below, and 2 for visitors in
                // showVisitors.
                intent.putExtra("sty", 0);
                startActivity(intent);
                break;
            case R.id.lay_fans:
                intent.setClass(MeActivity.this, UserListActivity.class);
                intent.putExtra("sty", 1);
                startActivity(intent);
                break;
            case R.id.lay_talks:
                intent.setClass(MeActivity.this, MessageActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_myalum:
                intent.setClass(MeActivity.this, MySuccessActivity.class);
                intent.putExtra("profileType", "photo");
                // Request code 2000 makes onActivityResult evict the cached avatar and redraw it
                // when the album screen returns resultCode 1.
                startActivityForResult(intent, 2000);
                break;
            case R.id.tv_mygift:
                intent.setClass(MeActivity.this, MySuccessActivity.class);
                intent.putExtra("profileType", "gift");
                startActivity(intent);
                break;
            case R.id.tv_mypraise:
                intent.setClass(MeActivity.this, MySuccessActivity.class);
                intent.putExtra("profileType", "praise");
                startActivity(intent);
                break;
            case R.id.tv_myservice:
                intent.setClass(MeActivity.this, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.letter_monthly:
                // The target activity class comes from the application object, so each of these
                // three buttons opens whatever screen it supplies.
                intent.setClass(this, MsApplication.getInstance().getBuyCardActivity());
                startActivity(intent);
                break;
            case R.id.senior_member:
                intent.setClass(this, MsApplication.getInstance().getVipActivity());
                startActivity(intent);
                break;
            case R.id.gold_amount:
            // Both the amount text and its surrounding layout lead to the same recharge screen.
            case R.id.lay_gold:
                intent.setClass(this, MsApplication.getInstance().getRechargeActivity());
                startActivity(intent);
                break;
            case R.id.share:

                // The dialog only collects a target; the actual send happens in the listener below
                // once one is chosen.
                ShareDialog shareDialog = new ShareDialog(this, null);
                shareDialog.setListener(new ShareDialog.ShareListener() {

                    @Override
                    public void onShareTargetSelected(MessagePart info, int target) {

                        WeixinShareSender shareSender = new WeixinShareSender(MeActivity.this);
                        // 分享未成功时重新加载账户
                        if (!shareSender.shareWebpage(MeActivity.this, target, info)) {

                            account = new Preferences(MeActivity.this);

                        }
                    }
                });
                shareDialog.show();
                // The dismiss listener is attached after show() and has an empty body, so closing
                // the dialog has no side effect.
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                break;
            case R.id.tv_coupon:
                intent.setClass(this, CouponListActivity.class);
                intent.putExtra("gid", "0");
                startActivity(intent);
                break;

            case R.id.toAccount:
                intent.setClass(this, AccountActivity.class);
                startActivity(intent);
                break;

        }
    }

    @Override
    protected void initViews() {
        setTitleText("我");
        // The right title button always opens settings and does not go through onClick.
        setRightButton("设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, SettingsActivity.class);
                MeActivity.this.startActivity(intent);
            }
        });

        // Must be set before refresh and the click cases read it; refresh replaces it again right
        // after.
        account = new Preferences(this);

        findViewById(R.id.lay_talks).setOnClickListener(this);
        findViewById(R.id.lay_Attents).setOnClickListener(this);
        findViewById(R.id.lay_fans).setOnClickListener(this);
        findViewById(R.id.lay_gold).setOnClickListener(this);
        findViewById(R.id.tv_myhome).setOnClickListener(this);
        findViewById(R.id.tv_editmyinfo).setOnClickListener(this);

        findViewById(R.id.tv_myalum).setOnClickListener(this);
        findViewById(R.id.tv_mygift).setOnClickListener(this);
        findViewById(R.id.tv_mypraise).setOnClickListener(this);
        findViewById(R.id.tv_myservice).setOnClickListener(this);
        findViewById(R.id.gold_amount).setOnClickListener(this);
        findViewById(R.id.senior_member).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.tv_coupon).setOnClickListener(this);

        // Cached because the fee reply writes to it; the other counts look their views up each
        // time.
        goldAmountView = (TextView) findViewById(R.id.tv_gold_amount);

        refresh();
    }

    /**
     * Order matters: account is reloaded first so the name, ID and photo all read the same
     * snapshot, and the subclass hook runs last.
     */
    public void refresh() {
        account = new Preferences(this);
        refreshUserNameAndId();
        refreshPhoto();
        onRefreshExtra();

    }

    /**
     * Evicts the cache key "px=45&" plus the avatar URL, matching the size 45 used in
     * refreshPhoto, so the next display fetches the new image instead of the stale cached one.
     */
    ProfileViewPhoto.PhotoCallback photoListener = new ProfileViewPhoto.PhotoCallback() {

        @Override
        public void onPhotoUpdated(String uri) {
            ImageLoader.getInstance(MeActivity.this).evict("px=" + 45 + "&" + UserProfile.buildUserAvatarUrl(account.getUserName()));
            refreshPhoto();
            sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            MeActivity.this.startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Empty hook run at the end of refresh; subclasses may override it to redraw extra views.
     */
    protected void onRefreshExtra() {

    }

    protected void refreshPhoto() {
        try {
            ImageView ivMyPhoto = (ImageView) findViewById(R.id.iv_my_photo);
            // display returns a bitmap when one is at hand; on null the placeholder drawable is
            // shown until loading finishes. Any exception here is swallowed and leaves the image
            // view unchanged.
            Bitmap bitmap = ImageLoader.getInstance(this).display(ivMyPhoto, UserProfile.buildUserAvatarUrl(account.getUserName()), 45);

            if (bitmap == null) {
                ivMyPhoto.setImageResource(R.drawable.bg_userinfo);
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected boolean isTitleBarHidden() {
        return false;
    }

    protected void refreshUserNameAndId() {
        ((TextView) findViewById(R.id.userNameTitle)).setText(account.getProfile().getName());

        // The middle digit is 7 when the group id is 384 and 6 otherwise; for user id 123 in group
        // 384 the text reads "I D：" + APP_ID + "7123".
        if(account.getProfile().getGroupId()==384){
            ((TextView) findViewById(R.id.iuseridtxt)).setText("I D：" + ApiConfig.APP_ID+ "7" + account.getProfile().getUserId());
        }
        else
            ((TextView) findViewById(R.id.iuseridtxt)).setText("I D：" + ApiConfig.APP_ID+ "6" + account.getProfile().getUserId());
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_my);
    }

    @Override
    public void registerListeners() {
        // The three requests are sent back to back and their replies may arrive in any order,
        // which is why onResponse tells them apart by method name. requestGold is not sent here,
        // so the fee branch only runs after some other caller sends it.
        requestUserInfo();
        requestUserPack();
        requestVisitors();

    }

    @Override
    public void onResponse(int status, Object resultObject, String requestMethod) {
        // The loading indicator is dismissed on every reply, whatever its method or status.
        dismissLoading();
        // Any exception while handling a reply, such as a missing view or unparsable text, is
        // logged and the reply dropped, so one bad reply leaves the screen as it was.
        try {
            if (requestMethod.equals("getUserInfo")) {
                // Only status 1 is acted on. Replies with any other status are ignored.
                if (status == 1) {
                    // Kept as text for the edit screen; the parsed copy only feeds the title name
                    // here.
                    rawUserInfo = resultObject.toString();
                    userInfo = new UserProfile(resultObject.toString());
                    ((TextView) findViewById(R.id.userNameTitle)).setText(userInfo.getName());
                }
            } else if (requestMethod.equals("fee")) {
                if (status == 1) {
                    // A value below zero is shown as 0, so a reply of "-5" produces "0个金币".
                    int gold = NumberParser.parseInt(resultObject.toString(), 0);
                    if (gold < 0) {
                        gold = 0;
                    }
                    goldAmountView.setText(gold + "个金币");
                }
            } else if (requestMethod.equals("GetUserPack")) {
                if (status == 1) {
                    // Reads the keys follow, fans and balance from the reply object.
                    MessagePart jd = new MessagePart(resultObject.toString());
                    // 消息数固定显示为0
                    ((TextView) findViewById(R.id.tv_talks)).setText("0");
                    // 关注
                    ((TextView) findViewById(R.id.tv_Attents)).setText(jd.getString("follow"));
                    // 粉丝
                    ((TextView) findViewById(R.id.tv_fans)).setText(jd.getString("fans"));
                    // 金币
                    ((TextView) findViewById(R.id.tv_gold)).setText(jd.getString("balance"));
                }
            } else if (requestMethod.equals("GetVisit")) {
                if (status == 1) {
                    // Only the "list" value is passed on; showVisitors parses it into Visit
                    // records.
                    MessagePart jd = new MessagePart(resultObject.toString());
                    this.showVisitors(jd.getString("list"));
                }
            }
        } catch (Exception e) {
            Logger.error("MyProfileActivity", "processData() :" + e.toString());
        }
    }

    /**
     * Rebinds the visitor panel on each GetVisit reply: VIP users get the "查看" label and a click
     * that opens the full visitor list (sty 2), others get a click that opens the VIP screen.
     */
    private void showVisitors(String jsonList) {
        visitGridView = (ModifyGridView) findViewById(R.id.visitList);
        if (account.getProfile().isVip()) {
            ((TextView) findViewById(R.id.tv_visitList_look)).setText("查看");
            findViewById(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MeActivity.this, UserListActivity.class);
                    intent.putExtra("sty", 2);
                    MeActivity.this.startActivity(intent);

                }
            });
        } else {
            findViewById(R.id.lay_visitList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MeActivity.this, MsApplication.getInstance().getVipActivity());
                    MeActivity.this.startActivity(intent);
                }
            });
        }
        // A fresh list is created on each call so the new adapter never shares entries with an
        // earlier one.
        visitors = new ArrayList<Visit>();
        List<Visit> list = new ArrayList<Visit>();
        list = JsonRecord.parseList(jsonList, Visit.creator());
        // 最多显示前三个访客
        if (list.size() > 3) {
            visitors.add(list.get(0));
            visitors.add(list.get(1));
            visitors.add(list.get(2));
        } else {
            visitors.addAll(list);
        }

        // When the reply has no visitors no adapter is set, so the grid keeps whatever it showed
        // before.
        if (visitors.size() != 0) {
            visitAdapter = new VisitAdapter(this, visitors);
            visitGridView.setAdapter(visitAdapter);
        }
    }

    // 获取余额
    public void requestGold() {
        // No parameters are added; the reply text is parsed as a coin count in onResponse.
        ApiRequest request = new ApiRequest(this, this, "fee");
        ChatApi.getInstance().dispatch(request);

    }

    // 获取关注、粉丝和金币数
    public void requestUserPack() {
        ApiRequest request = new ApiRequest(this, this, "GetUserPack");
        // The user id comes from ChatApi, not from the local Preferences snapshot.
        request.addParam("userid", ChatApi.getInstance().getUid());
        ChatApi.getInstance().dispatch(request);
    }

    // 获取访客
    public void requestVisitors() {
        ApiRequest request = new ApiRequest(this, this, "GetVisit");
        ChatApi.getInstance().dispatch(request);
    }

    // 获取帐号信息
    private void requestUserInfo() {
        ApiRequest request = new ApiRequest(this, this, "getUserInfo");
        request.addParam("username", ChatApi.getInstance().getUid());
        // The format string lists the fields wanted back; UserProfile parses the reply, so both
        // the edit screen and the title depend on these fields.
        request.addParam("format",
                "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        ChatApi.getInstance().dispatch(request);
    }

    /**
     * Same request as requestUserInfo with the caller's flag passed to setMode; its format string
     * is a duplicate, so any change to one must be copied to the other.
     */
    public void requestUserInfoWithFlag(int flag) {
        ApiRequest request = new ApiRequest(this, this, "getUserInfo");
        request.addParam("username", ChatApi.getInstance().getUid());
        request.addParam("format",
                "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        request.setMode(flag);
        ChatApi.getInstance().dispatch(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1000) {
                // Reads "name" from data; a null data here throws and is caught below, leaving the
                // title as it was.
                if (resultCode == 1) {
                    ((TextView) findViewById(R.id.userNameTitle)).setText(data.getStringExtra("name"));
                }
            } else if (requestCode == 2000 && resultCode == 1) {
                // Same cache eviction and broadcast as photoListener, so the album screen and the
                // photo callback refresh the avatar the same way.
                ImageLoader.getInstance(this).evict("px=" + 45 + "&" + UserProfile.buildUserAvatarUrl(account.getUserName()));
                refreshPhoto();
                sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
            }

            // Logged for every result, handled or not.
            Logger.debug("onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
