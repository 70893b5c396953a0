/*
 * Runs the beach home screen. It binds the scene's views, loops background sea audio and animates
 * the boat, the balloon and the bottles drifting on the beach. Taps are routed to bottle sending,
 * bottle fishing, sign-in, prizes and the MainActivity tabs. setupViews, loadData and
 * registerListeners are overrides of BaseActivity2: registerListeners registers the broadcast
 * receiver and message listener and starts the server calls, and onDestroy undoes the receiver
 * registration. Fishing is limited by the fishingCount and shareCount preferences, which sharing
 * raises. Pushed messages arrive through onMessage, and on one channel owned in-app purchases are
 * confirmed with the server and then consumed.
 */
package com.meta.chat;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.support.api.client.Status;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity2;
import app.image.ImageLoader;
import app.image.Preferences;
import app.model.ChatMessage;
import app.model.JsonRecord;
import app.model.MessagePart;
import app.model.PushMessage;
import app.model.UserProfile;
import app.model.VersionInfo;
import app.util.DateUtils;
import app.util.Logger;
import app.util.NumberParser;
import app.widget.BottleSendDialog;
import app.widget.FloatingTipView;
import app.widget.MessageDialog;
import app.widget.WaveView;
import app.wechat.ShareDialog;
import app.wechat.WeixinShareSender;
import signin.SignInDialog;

import prize.PrizeDialog;

import java.util.List;
import java.util.Random;

import chat.MessageListener;

import org.json.JSONException;

/**
 *
 * 主屏幕-海滩
 */
public class BeachActivity extends BaseActivity2 implements View.OnClickListener, MessageListener, PrizeDialog.PrizeListener, SignInDialog.SignInListener
{
    public static int [] fishIds = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33};
    public static int [] rewardIds = {11,12,13,14,15,16};
    public static int combinationCount = 0;
    public static int maxShakes = 3;

    public Preferences prefs;
    public Context context;
    public TextView sendLabel;
    public TextView getLabel;
    public TextView msgLabel;
    public TextView myLabel;
    public ImageView boatView;
    public ImageView balloonView;
    public ImageView fishingView;
    public ImageView sendingBottle;
    public ImageView gettingBottle;
    public ImageView musicIcon;
    public Button actionButton;
    public RelativeLayout bottleGroup;
    public RelativeLayout  msgTipLayout;
	public TextView msgView;
    public WaveView waveView;
	public PopupWindow rewardPopup;
    public SoundPool soundPool;
    public PrizeDialog prizeDialog;
    public ImageView langIcon,waterIcon;
    public TextView signinBadge;
    /**
     * Fixed once, when the activity is constructed, to five minutes after that moment.
     * registerListeners passes it with sendLimit to the local store's getBottles to pick the
     * stored bottles drawn on the beach.
     */
    public long expireTime = System.currentTimeMillis() + 5 * 60 * 1000;
    public int sendLimit = 10;
    public FloatingTipView extraState;
    public long lastBackTime = 0;
    public int goldCount = 0 ;
    /**
     * Maps each custom broadcast action to the refresh helpers below. A uid change runs the reward
     * checks and the boat, gold and account refreshes together. It is registered in
     * registerListeners and unregistered in onDestroy, so those two calls must pair up.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BroadcastReceiver", "BroadcastReceiver SigninActivity");
            if("com.meta.chat.action.visit_changed".equals(intent.getAction())) {
                checkReward(BeachActivity.this, 1);
            }else if("com.meta.chat.action.ta_changed".equals(intent.getAction())) {
                checkReward(BeachActivity.this, 0);
                refreshGold(BeachActivity.this);
            }else if("com.meta.chat.action.app_changed".equals(intent.getAction())){
                refreshMessages(BeachActivity.this);
            }else if("com.meta.chat.action.meet_changed".equals(intent.getAction())){
                refreshMeet(BeachActivity.this);
            }else if("com.meta.chat.action.account_changed".equals(intent.getAction())){
                refreshAccount(BeachActivity.this);
                refreshBoat(BeachActivity.this);
            }else if("com.meta.chat.action.uid_changed".equals(intent.getAction())){
                checkReward(BeachActivity.this, 0);
                checkReward(BeachActivity.this, 1);
                refreshBoat(BeachActivity.this);
                refreshGold(BeachActivity.this);
                refreshAccount(BeachActivity.this);
            }else if("com.meta.chat.action.wx_share".equals(intent.getAction())) {
                afterShare();
            }else if("com.meta.chat.action_updatedownload_complete".equals(intent.getAction())) {
                onUpdateDownloaded();
            }
        }
    };
    public String lastSentText = "";
    public long lastSentTime = 0;

    @Override
	public void setupViews()
	{
        // This field is the Context handed to ApiRequest in castRod and loadFee.
        context = this;
		msgTipLayout = (RelativeLayout)findViewById(R.id.msgTip);
		msgView = (TextView)findViewById(R.id.msgView);
        musicIcon = (ImageView)findViewById(R.id.iv_music);
        sendingBottle = (ImageView)findViewById(R.id.bottle_sending);
        gettingBottle = (ImageView)findViewById(R.id.bottle_getting);
        fishingView = (ImageView)findViewById(R.id.iv_fishing);
        boatView = (ImageView)findViewById(R.id.iv_boat);
        balloonView = (ImageView)findViewById(R.id.iv_balloon);
        langIcon = (ImageView)findViewById(R.id.beach_lang);
        waterIcon = (ImageView)findViewById(R.id.beach_shui);

        bottleGroup = (RelativeLayout)findViewById(R.id.bottle_Group);
        findViewById(R.id.view_icon_send).setOnClickListener(this);
        findViewById(R.id.view_icon_get).setOnClickListener(this);
        findViewById(R.id.view_icon_msg).setOnClickListener(this);
        findViewById(R.id.view_icon_my).setOnClickListener(this);
        boatView.setOnClickListener(this);
        musicIcon.setOnClickListener(this);
        findViewById(R.id.iv_signin).setOnClickListener(this);
        signinBadge = (TextView) findViewById(R.id.tv_signin_new);
        findViewById(R.id.iv_prize).setOnClickListener(this);
        sendLabel = (TextView)findViewById(R.id.tv_icon_send);
        getLabel = (TextView)findViewById(R.id.tv_icon_get);
        msgLabel = (TextView)findViewById(R.id.tv_icon_msg);
        myLabel = (TextView)findViewById(R.id.tv_icon_my);
        // goldView is declared further down the class but must be bound here, before loadFee's
        // response or onSigned writes to it.
        goldView = (TextView)findViewById(R.id.tv_gold);

       // One Animation instance drives both icons, so they move in step.
       Animation anim = AnimationUtils.loadAnimation(this,R.anim.anim_wave);
        langIcon.startAnimation(anim);
        waterIcon.startAnimation(anim);
        prefs = new Preferences(this);
        // updateMusic reads prefs and sets musicIcon, so it has to run after both are assigned
        // above.
        updateMusic();

        // A single WaveView is created once and reused by every reward popup; showRewardPopup
        // detaches it again on dismiss.
        waveView = new WaveView(this);
        prizeDialog = new PrizeDialog(this);
        prizeDialog.setListener(this);


	}
    /**
     * Preference bg_music 0 means music on and 1 means off. The first call with music on builds a
     * SoundPool of up to five streams and loads the sea sound; later calls only autoResume. With
     * music off, all streams are paused but the pool is kept, so turning music on again resumes
     * it.
     */
    public void updateMusic()
    {
        if (prefs.getInt("bg_music",0) == 0) {
            if (soundPool != null) {
                soundPool.autoResume();
            } else {
                soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
                // SoundPool.load completes asynchronously, so playing at once could find the
                // sample not ready; the 500 ms delay leaves time for loading. Loop -1 repeats the
                // sound until it is paused or the pool is released.
                final int soundId = soundPool.load(this, R.raw.sea, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through the static accessor to reach this instance's pool from
                        // inside the Runnable.
                        getSoundPool(BeachActivity.this).play(soundId, 5, 5, 2, -1, 1);
                    }
                }, 500);
            }
            musicIcon.setImageResource(R.drawable.yyk);
        } else {
            if (soundPool != null) {
                soundPool.autoPause();
            }
            musicIcon.setImageResource(R.drawable.yyg);
        }
    }
    @Override
    public void onResume(){

        // Re-applies the music preference, so playback paused in onPause resumes, or stays off if
        // it was toggled.
        updateMusic();
        super.onResume();
    }
    @Override
    public void onPause(){
        if (soundPool != null) {
            soundPool.autoPause();
        }
        super.onPause();
    }

    public void onSigninCheck()
    {

    }

    @Override
    public void loadData()
    {
        setContentView(R.layout.activity_beach);
    }


    @Override
	public boolean handleBack()
	{
		return false;
	}

    @Override
    public void onDestroy()
    {
        if (soundPool != null) {
            // Frees the pool and its loaded samples as the activity ends.
            soundPool.release();
        }

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on registerListeners having run first.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {

            // lastBackTime starts at 0, so the first back press always shows the hint toast and
            // records the time. A second press within 2000 ms exits: presses at 0 and 1500 ms
            // exit, while presses 2500 ms apart just show the toast again.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
                return true;
            } else {
                Preferences p  = new Preferences(this);
                // The "first" flag is saved as 1 before every activity is closed through the
                // application object.
                p.putInt("first",1);
                finish();
                app.finishAllActivities();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These fields mirror the preferences of the same names; castRod reloads them before each cast
     * and afterShare writes the new values back.
     */
    public int fishingCount = 0;
    public int shareCount = 1;
    /**
     * Asks the server for the newest version. The prompt appears only when the response status is
     * 1 and the installed version code is below the one returned.
     */
    public void checkUpdate(){
        ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(int status, Object result, String tag) {

                if (tag.equals("getUpdate") && status == 1) {
                    VersionInfo v = new VersionInfo(result.toString());
                    if (!UpdateService.isInstalledVersionAtLeast(BeachActivity.this, v.getVersionCode())) {
                        showUpdatePrompt(v);
                    }

                }
            }
        }, "getUpdate");
        ChatApi.getInstance().dispatch(request);
    }

    /**
     * Runs when the download-complete broadcast arrives. The version info comes from the
     * application, and null means there is nothing to install. A forced update launches the
     * installer intent and finishes at once; otherwise the user is asked first.
     */
    public void onUpdateDownloaded(){
       VersionInfo ver =  ((MsApplication)getApplication()).getUpdateInfo();
        if (ver == null) {
            return;
        }

        if (ver.isForced()) {
            Toast.makeText(this, "下载完成，退出程序安装", Toast.LENGTH_SHORT).show();
            startActivity(UpdateService.buildInstallIntent(this));
            finish();
        } else {
            showUpdateDialog();
        }
    }
    public MessagePart shareInfo = null;
    /**
     * Called after a share, from the share dialog or from the share broadcast. It fetches share
     * content using the in-memory shareCount as index, reports the share, resets the cast counter
     * and stores shareCount plus one. That widens the limit in castRod: with topcount 5 it goes
     * from 5 to 10.
     */
    public void afterShare(){
        loadShareInfo(shareCount);
        reportShared();
        fishingCount = 0;
        prefs.putInt("fishingCount",fishingCount);
        prefs.putInt("shareCount",shareCount+1);
    }
    public void reportShared(){
        ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(int status, Object result, String tag) {
                if (tag.equals("Shared")) {

                }
            }
        }, "Shared");
        ChatApi.getInstance().dispatch(request);
    }
    @SuppressLint("NewApi")
    public void castRod() {
        // 渔具、瓶子都不在可视范围时才能打捞
        if(gettingBottle.isShown() || fishingView.isShown() || sendingBottle.isShown()){
            return;
        }
        //需分享次数
        int needShareCount = NumberParser.parseInt(prefs.getString("topcount"), 5);
        fishingCount = prefs.getInt("fishingCount", 0);
        shareCount = prefs.getInt("shareCount", 1);
        // Non-VIP users are stopped once fishingCount exceeds needShareCount*shareCount. With 5
        // and shareCount 1, counts 0 through 5 pass, so six casts succeed and the seventh shows
        // the share prompt. VIP profiles skip the check.
        if ((fishingCount > needShareCount*shareCount) && !prefs.getProfile().isVip()) {
            new MessageDialog(this).setTitleText("提示").setMessage("分享后获得更多捕捞机会，朋友助力越多，获得次数越多哦！\n开通vip次数不限哦！")
                    .setLeftButton("分享", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showShareDialog();
                        }
                    }).show();
            return;
        }
        // The cast is counted and persisted before any animation or request, so a cast the server
        // rejects still counts toward the limit.
        fishingCount = fishingCount + 1;
        prefs.putInt("fishingCount", fishingCount);

        final AnimationSet animationSet = new AnimationSet(false);
        Animation tran = AnimationUtils.loadAnimation(this, R.anim.anim_fishingrod);
        animationSet.addAnimation(tran);
        gettingBottle.setVisibility(View.VISIBLE);
        gettingBottle.setAnimation(animationSet);
        tran.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getGettingBottle(BeachActivity.this).setVisibility(View.GONE);
                // The shake moves fishingView 100 px right and back, one second per leg, and
                // repeats until the response clears it; setFillAfter keeps the last frame in
                // place.
                TranslateAnimation anim = new TranslateAnimation(0, 100, 0, 0);
                anim.setDuration(1000);
                Random r = new Random();
                // shakeC is 0 to 4, so the request fires on the repeat after shakeC + 1 shakes
                // have been counted.
                int shakeC = r.nextInt(5);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(android.view.animation.Animation.REVERSE);

                //sets whether a view should continue to show its content after animation has ended
                anim.setFillAfter(true);

                getFishingView(BeachActivity.this).setVisibility(View.VISIBLE);
                getFishingView(BeachActivity.this).startAnimation(anim);
                // shakeCount is a field shared by all casts; resetting it here starts a fresh
                // count for this cast.
                shakeCount = 0;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Trace with shakeC 2: repeats take shakeCount to 1, 2 and then 3, which
                        // exceeds 2 and sends the request.
                        if (shakeCount <= shakeC) {
                            shakeCount++;
                        }

                        // 摇动次数够了才去请求打捞结果
                        if (shakeCount > shakeC) {
                            // The shake keeps repeating until the reply arrives, so the counter is
                            // pushed to -100. It would need over a hundred more repeats to pass
                            // shakeC again, so one cast sends one request.
                            shakeCount = -100;
                            ApiRequest request = new ApiRequest(context, new ApiRequest.ResponseListener() {
                                @Override
                                public void onResponse(int status, final Object result, String tag) {
                                    // Every reply, success or not, stops the shake and hides
                                    // fishingView, which frees the guard at the top of castRod and
                                    // openSendDialog.
                                    getFishingView(BeachActivity.this).clearAnimation();
                                    getFishingView(BeachActivity.this).setVisibility(View.GONE);
                                    if (tag.equals("getBottle")) {
                                        if (status == 1) {
                                            PushMessage note = new PushMessage(result.toString());
                                            // Message type 4 is a coin reward, and its msg text is
                                            // shown as the coin count in the reward popup; any
                                            // other type is opened as a bottle.
                                            if (note.getMsgType() == 4) {
                                                showRewardPopupFor(BeachActivity.this, getFishingView(BeachActivity.this), note.getMsg(), "", false);
                                            } else {
                                                ChatMessage bottle = new ChatMessage(note);

                                                showBottleDetail(bottle);
                                            }
                                        } else if (status == 4) {

                                            // The toast text depends on the stored cast count:
                                            // more than three casts suggests throwing a bottle
                                            // instead, otherwise it suggests fishing again.
                                            if (fishingCount>3) {
                                                if (!isFinishing())
                                                    showToast("什么都没捞到，去扔一个瓶子去吧！");
                                            } else {
                                                showToast("什么都没捞到，再捞一次吧！");
                                            }

                                        }else {
                                            showErrorCode(status);
                                        }
                                    }

                                }
                            }, "getBottle");
                            request.put("tv", "1");
                            ChatApi.getInstance().dispatch(request);
                        }

                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

    }
    /**
     * Plays the throw animation on sendingBottle. While it is visible, fishing and sending are
     * blocked; when it ends the bottle hides and a toast says it drifted away.
     */
    public void throwBottleAnimation(){
        final AnimationSet animationSet = new AnimationSet(false);
        Animation tran = AnimationUtils.loadAnimation(this, R.anim.anim_throw_bottle);
        animationSet.addAnimation(tran);
        sendingBottle.setVisibility(View.VISIBLE);
        sendingBottle.setAnimation(animationSet);
        tran.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                showToast("瓶子已漂向远方");
                getSendingBottle(BeachActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }
    @Override
	public void registerListeners()
	{

        // app is assigned here, before anything in this class uses it.
        app = (MsApplication) getApplication();
        // With no uid in the API yet, the account saved in preferences is bound and the message
        // service logs in with it before the listener is added.
        if(TextUtils.isEmpty(ChatApi.getInstance().getUid()))
        {
            Preferences p = new Preferences(this);
            ChatApi.getInstance().bindAccount(p);
            app.getMsService().login(p.getUid());
        }
        if(app.getMsService()!=null){
            app.getMsService().addMessageListener(this);
        }
        // The filter must list every action the receiver tests; an action missing here never
        // reaches it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.chat.action.ta_changed");
        filter.addAction("com.meta.chat.action_updatedownload_complete");
        filter.addAction("com.meta.chat.action.visit_changed");
        filter.addAction("com.meta.chat.action.meet_changed");
        filter.addAction("com.meta.chat.action.app_changed");
        filter.addAction("com.meta.chat.action.account_changed");
        filter.addAction("com.meta.chat.action.uid_changed");
        filter.addAction("com.meta.chat.action.wx_share");
        registerReceiver(refreshReceiver, filter);
        // Local state is refreshed first (badges, avatar, sign-in badge, stored bottles), then the
        // network calls start for the update check, share info at index 0 and the gold balance.
        updateMsgCount();
        updateMeetBadge();
        updateHallBadge();
        refreshMyAvatar();
        updateSigninBadge(false);
        showBottles(MsApplication.getInstance().getLocalStore().getBottles(expireTime, sendLimit));
        checkUpdate();
        loadShareInfo(0);
        loadFee();
        openUrlFromIntent();
        startBalloonAnimation();
        // 华为渠道时查询未完成的华为支付
        if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
            queryOwnedPurchases();
        }
	}

    /**
     * Shows the gold balance returned under the fee tag. A non-numeric result displays 0 and
     * leaves goldCount as it was; a null result changes nothing. goldCount is the base that
     * onSigned adds to.
     */
    public void loadFee(){
        ApiRequest request = new ApiRequest(context, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(int status, final Object result, String tag) {
                if (result == null) return;
                String feeAmount = "0";
                if (NumberParser.isNumeric(result.toString())) {
                    feeAmount = result.toString();
                    goldCount =  NumberParser.parseInt(feeAmount, 0);
                }
                goldView.setText( feeAmount);

            }
        }, "fee");
        ChatApi.getInstance().dispatch(request);
    }
    public static RelativeLayout getBottleGroup(BeachActivity beach){
        return beach.bottleGroup;
    }

    /**
     * Handles extras from the launching intent. A non-empty url opens WebActivity with its title,
     * and a positive "to" extra forwards a copy of the whole intent to MainActivity; both can
     * happen for one intent.
     */
    private void openUrlFromIntent(){
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");

        if(!TextUtils.isEmpty(url)){
            Intent intent2 = new Intent();
            intent2.setClass(this, WebActivity.class);
            intent2.putExtra("url", url);
            intent2.putExtra("title",title);
            startActivity(intent2);
        }
        // a tapped message notification (MsService.showNotification): MainActivity opens the chat or profile
        if (intent.getIntExtra("to", 0) > 0) {
            startActivity(new Intent(intent).setClass(this, MainActivity.class));
        }
    }

    public void sendBottle(int type) {


        // The chosen type is passed to SendBottleDialog for both of its type arguments.
        new SendBottleDialog(BeachActivity.this,BeachActivity.this,type,type).show();
    }
    public static PopupWindow showRewardPopupFor(BeachActivity activity,View target, String title, String tip, boolean infinite) {
        return activity.showRewardPopup(target,title,tip,infinite);
    }



    /**
     * Uses the same visibility guard as castRod, so sending and fishing never overlap; the type
     * picked in the dialog goes to sendBottle.
     */
    public void openSendDialog() {
        if(gettingBottle.isShown() || fishingView.isShown() || sendingBottle.isShown()){
            return;
        }

        new BottleSendDialog(this) {
            @Override
            public void onTypeSelected(int type) {
                sendBottle(type);
            }
        }.show();
    }

    public void showShareDialog() {
        // shareInfo holds whatever loadShareInfo last stored, and it is null until the first
        // status 1 GetShare reply.
        ShareDialog dialog = new ShareDialog(this, shareInfo);
        dialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onShareTargetSelected(MessagePart info, int target) {
                WeixinShareSender sender = new WeixinShareSender(BeachActivity.this);
                // afterShare, and with it the reset of the cast counter, runs only when
                // shareWebpage returns true.
                if(sender.shareWebpage(BeachActivity.this, target, info)){
                    afterShare();
                }
            }
        });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Shown for non-forced updates once the package has downloaded. The only button launches the
     * installer and finishes this activity; dismissing the dialog leaves the app running.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("更新包下载完成，退出程序进行安装");




        builder.setTitle("更新");

        //设置正面按钮
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(UpdateService.buildInstallIntent(BeachActivity.this));
                finish();
            }
        });
        AlertDialog alertDialog2 = builder.create();
        alertDialog2.show();
    }

    /**
     * These static wrappers are what the broadcast receiver calls; refreshGold forwards to
     * updateMsgCount.
     */
    public static Boolean checkReward(BeachActivity activity, int type){
        return activity.hasReward(type);
    }
    public static void refreshGold(BeachActivity activity){
        activity.updateMsgCount();
    }
    public static void refreshMessages(BeachActivity activity){
       activity.updateHallBadge();
    }
    public static void refreshMeet(BeachActivity activity){
        activity.updateMeetBadge();
    }
    public static void refreshAccount(BeachActivity activity){
        activity.refreshMyAvatar();
    }
    public static void refreshBoat(BeachActivity activity){
        activity.updateBoatBadge();
    }
    private void updateMsgCount(){

        // The label shows the local unread count. Zero hides it with INVISIBLE, which keeps its
        // layout space so the neighbouring icons don't shift.
        int count = MsApplication.getInstance().getLocalStore().getUnreadCount();
        msgLabel.setText("" + count);
        if(count==0){
            msgLabel.setVisibility(View.INVISIBLE);
        }else{
            msgLabel.setVisibility(View.VISIBLE);
        }
    }
    private void refreshMyAvatar(){
        // The cached avatar entry for the user's URL is evicted before the display call below
        // loads the same URL at size 40, so an account change shows the current picture.
        ImageLoader.getInstance(this).evict("px=40&"+UserProfile.buildUserAvatarUrl(prefs.getUid()));

        final UserProfile up = prefs.getProfile();
        ImageView iconView = (ImageView) findViewById(R.id.iv_icon_my);
        ImageLoader.getInstance(this).display(iconView, UserProfile.buildUserAvatarUrl(prefs.getUid()), 40);
        if(up.hasProStateBit2()){

        }

    }
    /**
     * Builds a full-screen, focusable popup that shows the coin amount from title, hosts the
     * shared waveView and plays the shake sound. Unless infinite is true, it closes itself after 3
     * s. The popup is returned and also stored in rewardPopup, which both dismiss paths read.
     */
    @SuppressLint("NewApi")
    private PopupWindow showRewardPopup(final View v,String title,String tip,boolean infinite){
        View pv = getLayoutInflater().inflate(R.layout.view_login_reward, null);
        TextView tipView = (TextView)pv.findViewById(R.id.tv_tip);
        TextView titleView = (TextView)pv.findViewById(R.id.tv_money);
        tipView.setText("您人品爆发，打捞到金币"+ title +"枚");
        titleView.setText(title);
        final LinearLayout container = (LinearLayout)pv.findViewById(R.id.container);
        // A View can have only one parent, so the shared waveView must be detached from the
        // previous popup's container before it is added here. Both dismiss paths clear the
        // container for that reason.
        container.addView(waveView);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        waveView.setSpeed(8);
        waveView.setLayerType(View.LAYER_TYPE_NONE, null);
        View btn = pv.findViewById(R.id.btn_ikow);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if(container!=null){
                    container.removeAllViews();
                }
                // Dismisses whatever popup rewardPopup holds, which is the most recently shown
                // one.
                getRewardPopup(BeachActivity.this).dismiss();
            }
        });
        rewardPopup = new PopupWindow(pv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ColorDrawable cd=new ColorDrawable(getResources().getColor(R.color.half_color));
        rewardPopup.setBackgroundDrawable(cd);
        rewardPopup.setOutsideTouchable(true);
        rewardPopup.setFocusable(true);
        rewardPopup.showAtLocation(v, Gravity.CENTER,0,0);
        // 3秒后自动关闭
        Thread thread =new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(container!=null){
                                container.removeAllViews();
                            }
                            getRewardPopup(BeachActivity.this).dismiss();
                        }
                    });
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        });
        // With infinite true the thread is built but never started, so the popup stays until the
        // button or an outside touch closes it.
        if(!infinite) {
            thread.start();
        }
        MediaPlayer player = MediaPlayer.create(this, R.raw.shake);
        player.start();
        return rewardPopup;
    }

    public static SoundPool getSoundPool(BeachActivity beach) {
        return beach.soundPool;
    }

    public static PopupWindow getRewardPopup(BeachActivity beach) {
        return beach.rewardPopup;
    }


    public static ImageView getBoatView(BeachActivity beach) {
        return beach.boatView;
    }
    /**
     * Slides the boat from x = -200 to 1500 at constant speed over 20 s, then jumps back and
     * repeats forever; for example, at 10 s the boat sits at x = 650.
     */
    public void startBoatSway() {
        //X轴平移
        ValueAnimator translate = ValueAnimator.ofFloat(-200,1500);

        translate.setInterpolator(new LinearInterpolator());
        translate.setDuration(20000);//执行时间
        translate.setRepeatCount(ValueAnimator.INFINITE);//重复次数
        translate.setRepeatMode(ValueAnimator.RESTART);//重复模式
        translate.start();

        //添加监听器
        translate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getBoatView(BeachActivity.this).setX((float)animation.getAnimatedValue());
            }
        });
    }

    public TextView goldView;

    @Override
    public void onSigned(int coins) {
        // Adds the sign-in coins to the balance last loaded by loadFee and shows the sum without
        // asking the server.
        goldCount += coins;
        goldView.setText("" + goldCount);
    }

    private Boolean hasReward(int type){
        return false;
    }
    public int shakeCount = 0;

    private void printCombinations(int pos) {
        printCombinationsRec(0, 1, "", pos, rewardIds);
        System.out.println("total : " + combinationCount + " result : " );
    }

    private void printCombinationsRec(int index, int pos, String text, int n, int[] elements) {
        for (; index < elements.length + pos - n; index++) {
            if (pos < n) {
                printCombinationsRec(index+1, pos+1, elements[index]+" ", n, elements);
            } else {
                if (pos != n) {
                    combinationCount +=1;
                    System.out.print(",");
                    return;
                }
                String item = "" + elements[index];
                System.out.print(item);
                printCombinationsRec(index+1, pos+1, item, n, elements);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent();
        // Routes taps by view id. The boat, message and profile icons open MainActivity with a tag
        // extra naming the tab to show.
        switch (view.getId())
        {

            case R.id.iv_signin:
                SignInDialog signinDialog = new SignInDialog(this);
                signinDialog.show();
                signinDialog.setListener(this);
                // Opening sign-in stores today's date, so the badge hides until the date changes.
                updateSigninBadge(true);
                onSigninCheck();
                break;
            case R.id.iv_prize:
                prizeDialog.show();
                break;

            case R.id.iv_music:
                // Flips bg_music between 0 (on) and 1 (off) and applies the change at once.
                if(prefs.getInt("bg_music",0) == 0){
                    prefs.putInt("bg_music", 1);

                }else{
                    prefs.putInt("bg_music", 0);
                }
                updateMusic();
                break;
            case R.id.iv_boat:

                intent.putExtra("tag", "Meet");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.view_icon_send:

                openSendDialog();
                break;
            case R.id.view_icon_get:

                castRod();
                break;

            case R.id.view_icon_msg:

                intent.putExtra("tag", "Message");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.view_icon_my:

                intent.putExtra("tag", "Me");
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    private void showBottles(List<ChatMessage> msgs){
        // Draws one beach bottle for each message the local store returned.
        for (ChatMessage msg : msgs) {
            addBottleView(msg);
        }
    }
     public static ImageView getFishingView(BeachActivity beach) {
		return beach.fishingView;
	}
     public static ImageView getGettingBottle(BeachActivity beach) {
		return beach.gettingBottle;
	}


    public static ImageView getSendingBottle(BeachActivity beach) {
		return beach.sendingBottle;
	}
    public void addBottleView(final ChatMessage msg){
		// Places a 60x60 bottle at a random spot in bottleGroup: x from 20 to screenWidth - 81 and
		// y from 0 to 199. On a 1080 px screen, x lands between 20 and 999. A screen 100 px wide
		// or less would make nextInt throw.
		RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(60, 60);
		//新建一个显示图片的控件
		final ImageView newImageView = new ImageView(this);
		//给ImageView设置要显示的内容
        newImageView.setImageResource(R.drawable.bottle_h);
		//获取屏幕的宽度
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();

		//设定图片控件左上角的位置
		int x = new Random().nextInt(screenWidth-100)+20;//设定图片左上角的X坐标
		int y = new Random().nextInt(200);//设定图片左上角的Y坐标
        Logger.info("newImageView",x+" "+y+" 50 50");
		layoutParams.setMargins(x, y ,50,50);

		//点击后打开瓶子并从海滩上移除
		newImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Opening a bottle also deletes it from the local store, keyed by sender, and
                // removes its view, so it isn't drawn again on the next start.
                showBottleDetail(msg);
                MsApplication.getInstance().getLocalStore().removeBottle(msg.getSender());
                getBottleGroup(BeachActivity.this).removeView(newImageView);
			}
		});
		// The sender is also stored as the view's tag.
		newImageView.setTag(msg.getSender());
		//将创建的图形图层添加至主屏幕中
		bottleGroup.addView(newImageView, layoutParams);
	}
	public void showBottleDetail(final ChatMessage msg){
        // Opens PickBottleDialog with the message's attachment and sender. Showing is skipped
        // while the activity is finishing, and the message tip bar is hidden either way.
        final String name =  msg.getAttachment();
        final String user = msg.getSender();
        Dialog dialog = new PickBottleDialog(BeachActivity.this, BeachActivity.this, msg, name, user);
        if(!isFinishing()) {
            dialog.show();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
         if (msgTipLayout != null){
            msgTipLayout.setVisibility(View.GONE);
        }
	}

    public static void consumePurchaseFor(BeachActivity beach, String dataStr) {
        beach.consumePurchase(dataStr);
    }

    /**
     * Parses the purchase JSON for its token and consumes the purchase through the IAP client, so
     * the consumable can be bought again. Outcomes are only logged; a parse failure is printed and
     * nothing is consumed.
     */
    private void consumePurchase(String dataStr) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        try {
            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(dataStr);
            req.setPurchaseToken(inAppPurchaseDataBean.getPurchaseToken());
            Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(this).consumeOwnedPurchase(req);
            task.addOnSuccessListener(result -> Logger.info("createPurchaseIntentWithPrice", inAppPurchaseDataBean.getProductId() + ": consumeOwnedPurchase success"))
                    .addOnFailureListener(e -> {
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            Status status = apiException.getStatus();
                            int returnCode = apiException.getStatusCode();
                            Logger.info("createPurchaseIntentWithPrice", inAppPurchaseDataBean.getProductId() + ": consumeOwnedPurchase failed: " + returnCode);
                        } else {
                            Logger.info("createPurchaseIntentWithPrice", inAppPurchaseDataBean.getProductId() + ": consumeOwnedPurchase failed");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the IAP client for owned consumable purchases. Each one in the PURCHASED state goes to
     * completePayment, which confirms with the server before consuming. Entries that fail to parse
     * are skipped, and a failed query is only logged.
     */
    public void queryOwnedPurchases() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(req);
        task.addOnSuccessListener(result -> {
            if(result != null && result.getInAppPurchaseDataList() != null) {
                for(int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                    String inAppDataSignature = result.getInAppSignature().get(i);
                    try {
                        InAppPurchaseData inAppPurchaseDataBean =
                                new InAppPurchaseData(inAppPurchaseData);

                        if(inAppPurchaseDataBean.getPurchaseState() == InAppPurchaseData.PurchaseState.PURCHASED) {
                            completePayment(inAppPurchaseData);
                        }
                    } catch (JSONException ex) {
                    }
                }
            }
        }).addOnFailureListener(e -> {
            if (e instanceof IapApiException) {
                IapApiException apiException = (IapApiException) e;
                Status status = apiException.getStatus();
                int returnCode = apiException.getStatusCode();
                Logger.info("createPurchaseIntentWithPrice", "obtainOwnedPurchases failed: " + returnCode);
            } else {
                Logger.info("createPurchaseIntentWithPrice", "obtainOwnedPurchases failed");
            }
        });

    }

    /**
     * Compares today's yyMMdd string with the signin preference. A match hides the badge; anything
     * else, including no stored value, shows it. Passing true stores today first, so the badge
     * hides at once.
     */
    private void updateSigninBadge(boolean yes){
        String now = DateUtils.formatMillis(System.currentTimeMillis(),"yyMMdd");
        if(yes){
            prefs.putString("signin",now);
        }
        if(now.equals(prefs.getString("signin", ""))){
            signinBadge.setVisibility(View.INVISIBLE);
        }else{
            signinBadge.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onMessage(PushMessage note)
    {
        // Handles a pushed message. A meet option of "1" sets meet_unread; otherwise type 6 in
        // room 0 sets hall_unread. Type 2 also drops a new bottle on the beach, and types below 6
        // show the tip bar.
        int type = note.getMsgType();
        String name = note.getName();
        String user = note.getTaName();
        final int tagType = note.getTagType();
        String tagFirst = note.getTagFirstPart();
        String tagSecond = note.getTagSecondPart();
        // This local Preferences shadows the prefs field inside this method.
        Preferences prefs = new Preferences(this);
        if(note.getOptions().getString("meet").equals("1")){
            prefs.putInt("meet_unread", 1);
            updateMeetBadge();
        }else if(note.getMsgType()==6&&note.getRoom()==0){
            prefs.putInt("hall_unread",1);
            updateHallBadge();
        }
        if(type==2)
        {
            addBottleView(new ChatMessage(note));
        }

        if(type<6)

    {
        msgTipLayout.setVisibility(View.VISIBLE);
        msgView.setText(note.getDisplayText());
        msgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tip opens the chat for type 0 and the sender's profile for type 1.
                // Other types open a profile only for tag type 5 with a non-empty first tag part
                // as the user. The bar hides after any tap.
                if (type == 0) {
                    Intent intent = new Intent(BeachActivity.this, ChatActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }else if(type == 1){
                    Intent intent = new Intent(BeachActivity.this, TaProfileActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }else{
                    if(tagType==5&&!TextUtils.isEmpty(tagFirst)){
                        Intent intent = new Intent(BeachActivity.this, TaProfileActivity.class);
                        intent.putExtra("user", tagFirst);
                        intent.putExtra("name", tagSecond);
                        startActivity(intent);
                    }
                }
                msgTipLayout.setVisibility(View.GONE);
            }
        });

        // Hides the tip after 30 s if no tap has done so first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (msgTipLayout != null) {
                    msgTipLayout.setVisibility(View.GONE);
                }
            }
        }, 30000);
    }
	}

    /**
     * Fetches share content for index. Only a status 1 GetShare reply replaces shareInfo, so a
     * failed call keeps the previous content.
     */
    public void loadShareInfo(int index) {
        ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {

            @Override
            public void onResponse(int status, final Object result, String tag) {
                if (tag.equals("GetShare") && status == 1) {
                    shareInfo = new MessagePart(result.toString());
                }

            }
        }, "GetShare");
        request.put("index",index);
        ChatApi.getInstance().dispatch(request);
    }

    /**
     * Reports the purchase to the server with product id, token, order ids and the orderno saved
     * in preferences. The purchase is consumed only after a status 1 HwPayed reply, so an
     * unconfirmed one stays owned and queryOwnedPurchases picks it up again. The progress
     * indicator closes on any reply.
     */
    private void completePayment(final String receipt) {
        showProgress();
        // The receipt JSON is wrapped as a JsonRecord only to read its fields by name.
        final JsonRecord purchaseData = new MessagePart(receipt);

        final String productId = purchaseData.getString("productId");
        final String token = purchaseData.getString("purchaseToken");
        final String orderNo = purchaseData.getString("orderId");
        final String payorderId = purchaseData.getString("payOrderId");

        ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {

            @Override
            public void onResponse(int requestId, final Object result, String tag) {
                dismissProgress();
                if (tag.equals("HwPayed") && requestId == 1) {
                    consumePurchaseFor(BeachActivity.this, receipt);
                    MsApplication.getInstance().getMsService().sendVisit("admin");
                }
            }
        }, "HwPayed");
        request.put("productid", productId);
        request.put("token", token);
        request.put("orderno", prefs.getString("orderno",""));
        request.put("orderid",orderNo);
        request.put("payorderid",payorderId);
        ChatApi.getInstance().dispatch(request);
    }

    public void startBalloonAnimation() {
        //定义一个动画
        TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,Animation.RELATIVE_TO_PARENT, 0.8f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        an2.setDuration(60000);//设置时间
        an2.setRepeatCount(android.view.animation.Animation.INFINITE);
        an2.setRepeatMode(android.view.animation.Animation.REVERSE);
        an2.setFillAfter(true); //sets whether a view should continue to show its content after animation has ended
        balloonView.startAnimation(an2); //设置开始动画
    }

    private void updateMeetBadge(){

    }
    private void updateHallBadge(){

    }
    private void updateBoatBadge(){

    }

    /**
     * Offers the new version with its description, and the update button is handled by
     * UpdateInstallListener. Declining dismisses the dialog, and for a forced update it also
     * finishes this activity, so a forced update can't be put off.
     */
    public void showUpdatePrompt(final VersionInfo ver){
        final MessageDialog dialog = new MessageDialog(this).setTitleText("更新提示");
        dialog.setMessage("发现新版本！"+ver.getDescription());
        dialog.setLeftButton2("更新", new UpdateInstallListener(this, ver));
        dialog.setRightButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(ver.isForced()){
                    finish();
                }
            }
        });
        dialog.show();
    }
}
