/*
 * Shows another user's profile and the actions a viewer can take on it: greeting, gifting,
 * chatting, following, reporting, blocking and asking for photos. registerListeners starts a
 * getUserInfo request and a separate ban check; the profile reply arrives in onResponse, which
 * re-runs setupViews, fills the photo keys and rebuilds the photo pager and profile view. Requests
 * sent by the button handlers also reply through onResponse, told apart by method name, and a
 * result code of 2 from any of them closes the screen. Greeting, follow, block and photo-request
 * state live in a relation record kept in RelateDao, which the handlers update locally as they
 * act. A handler loop started in onResume and stopped in onPause pages through the album every
 * three seconds.
 */
package com.meta.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.DotView;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ProfileView;

import app.base.BaseActivity;
import app.base.GoodsDialog;

import app.adapter.ImageGridAdapter;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.config.ApiConfig;

import app.dao.RelateDao;

import app.image.ImageLoader;
import app.image.Preferences;
import app.image.Quota;

import app.model.MessagePart;
import app.model.Product;
import app.model.UserProfile;
import app.model.UserRelation;

import app.util.DialogHelper;
import app.util.Logger;

import app.widget.ListChoiceDialog;
import app.widget.MessageDialog;
import app.widget.PopupMenu;
import app.widget.PraiseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示他人信息
 */
public class TaProfileActivity extends BaseActivity implements View.OnClickListener,
        ApiRequest.ResponseListener, AdapterView.OnItemClickListener {

    /**
     * Looked up again on each buildPhotoPages call and null until the first profile reply, which
     * is why autoScrollTask checks it before paging.
     */
    public ViewPager photoPager;

    /**
     * Local store of the relation record between the local user and this profile, opened with the
     * uid from ChatApi; created in setupViews.
     */
    public RelateDao relationStore;

    public int state;

    public UserProfile userInfo; // UserProfile 资料信息
    public ProfileView profileView; // 个人所有资料信息
    public ModifyGridView photoGrid; // 他人个人相册列表
    public ImageGridAdapter photoAdapter; // 显示列表的适配器

    /**
     * 右上角menu 中的 举报 和 屏蔽
     */
    public String[] reportOptions = {"举报", "屏蔽"};

    /**
     * Set by the PraiseDialog choice and read later in onResponse to index the impression string
     * array, so it must still hold the chosen index when the setTag reply arrives.
     */
    public int selectedTagIndex = 0; // 打招呼成功 发送吐槽文字的数组的下标
    public PopupMenu profileMenu;

    // 相册滑动
    public int pageCount;

    public List<View> pageViews; // 存放滑动图片界面布局的集合

    public DotView pageDots; // 当前页所在

    /**
     * Stays false until autoScrollTask first runs, so that first run only schedules the next tick
     * and does not move the pager.
     */
    public boolean autoScrollReady = false;
    /**
     * Index of the page autoScrollTask shows next; the page listener resets it to the page the
     * user swipes to, so auto play carries on from there.
     */
    public int currentPageIndex = 0;

    /**
     * Created with the activity, so it posts to that thread's looper; onPause removes the pending
     * autoScrollTask from it.
     */
    public Handler handler = new Handler();

    public int progressMax = 100;
    public int progressValue = 0;

    /**
     * Replaced by every buildPhotoPages call, together with a fresh list of page views.
     */
    public PhotoPagerAdapter pagerAdapter;

    public TextView praiseButton,  // 打招呼
                     giftButton,    // 送礼物
                     chatButton,    // 聊天
                     attentionButton, // 加关注
                     nextButton,    // 下一个好友
                     reportButton;  // 右上角举报和屏蔽

    /**
     * 处理页面上各按钮的点击
     */
    @Override
    public void onClick(View v) {
        // Any exception thrown while handling a click is caught below and only logged, so a
        // failing branch leaves the screen as it is.
        try {
            if (v.getId() == R.id.blacklistReport) {
                // The second option's label mirrors the block state, and toggleBlock reads that
                // same label to decide whether to block or unblock.
                new ListChoiceDialog(this).setItems(reportOptions, new ListChoiceDialog.OnItemChosenListener() {
                            @Override
                            public void onItemChosen(int which, Object item) {
                                Intent intent = new Intent();
                                switch (which) {
                                    case 0:
                                        /*
                                         * 举报
                                         */
                                        intent.setClass(TaProfileActivity.this, ReportActivity.class);
                                        // ReportActivity receives the profile's username under the
                                        // "user" key.
                                        intent.putExtra("user", username);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        /*
                                         * 屏蔽
                                         */
                                        toggleBlock();
                                        break;
                                }
                            }
                        }).setTitleText("举报屏蔽")
                        .show();
            } else if (v.getId() == R.id.btn_praise) {
                if (!MsApplication.getInstance().checkLogin(this))// 登录
                    return;
                // With APP_ID "1" the greeting is a plain chat message sent at once, with no
                // setTag request; the praise flag is recorded only in the local relation store.
                if (ApiConfig.APP_ID.equals("1")) {
                    if (relation.getPraise() == 0) {
                        Preferences mpf = new Preferences(this);
                        String pronoun = "他";
                        // The pronoun follows the sex value of the local user from Preferences:
                        // 384 selects 她, anything else keeps 他.
                        if (mpf.getUser().getSex() == 384) {
                            pronoun = "她";
                        }
                        String message = "觉得" + pronoun + "很赞，给" + pronoun + "打了招呼";
                        MsApplication.getInstance().getChatService().sendMessage(username, nickname, message, null);
                        showToast("打招呼成功");
                        relation.setPraise(1);
                        relationStore.updateRelate(username, relation);
                    } else {
                        showToast("您已经打过招呼了");
                    }
                } else {
                    // Elsewhere the greeting goes through the impression dialog and a setTag
                    // request; an already greeted user gets no feedback on this path, and
                    // onResponse does the sending and bookkeeping once the server confirms.
                    if (relation.getPraise() == 0) {
                        if (checkChatQuota()) {
                            new PraiseDialog(this) {
                                @Override
                                public void onPraiseChosen(int which) {
                                    // Kept for onResponse, which uses it to pick the impression
                                    // text after the reply.
                                    selectedTagIndex = which;
                                    ApiRequest request = new ApiRequest(TaProfileActivity.this, TaProfileActivity.this, "setTag");
                                    request.addParam("username", username);
                                    request.addParam("name", nickname);
                                    request.addParam("tag", which);
                                    ChatApi.getInstance().dispatch(request);
                                }
                            }.show();
                        }
                    }
                }
            } else if (v.getId() == R.id.btn_gift) {
                new GoodsDialog(this, username, nickname) {
                    @Override
                    public void onGiftResult(int result, Product goods) {
                        // Result 1 reloads the profile with mode 5; result 3 opens the recharge
                        // screen; any other result is ignored.
                        if (result == 1) {
                            loadUserInfo(5);
                        } else if (result == 3) {
                            TaProfileActivity.this.startActivity(new Intent(context, MsApplication.getInstance().getRechargeActivity()));
                        }
                    }
                }.show();

            } else if (v.getId() == R.id.btn_chat) {
                if (!MsApplication.getInstance().checkLogin(this))// 登录
                    return;

                Intent intent = new Intent();
                intent.setClass(this, ChatActivity.class);
                // ChatActivity is the default target; APP_ID "1" swaps in the class the
                // application returns for "ChatTczaActivity".
                if (ApiConfig.APP_ID.equals("1")) {
                    intent.setClass(this, MsApplication.getInstance().getActivityClass("ChatTczaActivity"));
                }
                intent.putExtra("name", nickname);
                intent.putExtra("user", username);
                startActivity(intent);
            } else if (v.getId() == R.id.btn_next) {

            } else if (v.getId() == R.id.btn_att) {
                if (!MsApplication.getInstance().checkLogin(this))// 登录
                    return;

                /**
                 * 关注状态 ，根据当前的关注状态 来进行与界面的关联
                 */
                if (relation.getAttention() == 0) {
                    if (!checkChatQuota())  // 检测今日发信次数是否已用完
                        return;

                    // 否则 关注成功 反向显示
                    attentionButton.setText("取消关注");
                    // The button text and local flag change before any reply arrives; setUser type
                    // 0 follows and type 2 below unfollows, and onResponse only shows a toast when
                    // the server returns 1.
                    ApiRequest request = new ApiRequest(this, this, "setUser");
                    request.addParam("username", username);
                    request.addParam("name", nickname);
                    request.addParam("type", 0);
                    ChatApi.getInstance().dispatch(request);
                    relation.setAttention(1);
                } else {
                    attentionButton.setText(R.string.icon_att_text);
                    ApiRequest request = new ApiRequest(this, this, "setUser");
                    request.addParam("username", username);
                    request.addParam("name", nickname);
                    request.addParam("type", 2);
                    ChatApi.getInstance().dispatch(request);
                    relation.setAttention(0);
                }
                // Both branches persist the changed attention flag, so the label set by setupViews
                // on the next profile load matches.
                relationStore.updateRelate(username, relation);
            } else if (v.getId() == R.id.tv_profile_contact) {
                // Only a viewer who is not VIP sees "VIP会员可见 >>" here, and goes to the VIP offers.
                if (!new Preferences(this).getUser().isVip()) {
                    startActivity(new Intent(this, MsApplication.getInstance().getPackageActivityClass()));
                }
            }
        } catch (Exception ex) {
            Logger.debug("TaProfileActivity", "onClick() :" + ex.toString());
        }
    }


    // 相册滑动
    public class PhotoPagerAdapter extends PagerAdapter {
        /**
         * The page views handed in by buildPhotoPages, used both as the views and as the keys that
         * isViewFromObject compares.
         */
        public List<View> pages;

        public PhotoPagerAdapter(List<View> views) {
            pages = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            // The count comes from the page list, but the check is on the outer photoItems field;
            // when that field is null the pager shows nothing.
            if (photoItems != null) {
                return pages.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each position maps straight to a prebuilt view, so instantiating adds it and
            // destroying removes it without creating anything.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }

    /**
     * 每3秒自动轮播相册
     */
    public Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {
            // Example with pageCount 3: index 0 shows page 0 and becomes 1, then pages 1 and 2
            // follow, and after page 2 it wraps to 0. With no pages pageCount is 0, so the index
            // stays 0.
            if (autoScrollReady && photoPager != null) {
                photoPager.setCurrentItem(currentPageIndex);
                if (currentPageIndex >= pageCount - 1) {
                    currentPageIndex = 0;
                } else {
                    currentPageIndex = currentPageIndex + 1;
                }
            }
            autoScrollReady = true;
            // Reposts itself every 3000 ms while the activity is resumed; onPause removes the
            // pending run, and onResume calls run directly to restart it.
            handler.postDelayed(autoScrollTask, 3000);
        }
    };


    /**
     * 相册切换滑动
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Nothing
        }

        @Override
        public void onPageSelected(int arg) {
            // Indexes past either end snap back without animation: beyond the last page goes to 0
            // and below 0 goes to the last page; an in-range index is taken as is.
            if (arg > pageCount - 1) {
                currentPageIndex = 0;
                photoPager.setCurrentItem(currentPageIndex, false);
            } else if (arg < 0) {
                currentPageIndex = pageCount - 1;
                photoPager.setCurrentItem(currentPageIndex, false);
            } else {
                currentPageIndex = arg;
            }
            // Keeps the dot indicator on the same page the auto-scroll position now points to.
            pageDots.setPos(currentPageIndex);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Nothing
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the three-second loop so no paging runs while the activity is not visible.
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the task at once, which pages the album after the first run and schedules the next
        // tick.
        autoScrollTask.run();
    }

    /**
     * Filled from the intent extras in loadData and overwritten with the server values on each
     * getUserInfo reply.
     */
    public String username = "";
    public String nickname = "";
    /**
     * Photo keys for the pager: the first entry is "U" plus the username, then up to three album
     * items; an "obtain_photo" entry is treated as a photo request slot by onItemClick and
     * openPhotoViewer.
     */
    public List<String> photoItems = new ArrayList<String>();
    /**
     * Loaded or created in setupViews; the click handlers read it without null checks, so they
     * rely on setupViews having run.
     */
    public UserRelation relation = null;

    private void reloadProfile() {
        // The first load uses mode 2, while refreshes after a gift, a confirmed greeting or the
        // reload button use mode 5.
        loadUserInfo(2);
    }


    private void loadUserInfo(int mode) {
        // Cleared before sending so old photo keys are not kept while the reply is pending.
        photoItems.clear();
        ApiRequest request = new ApiRequest(this, this, "getUserInfo");
        request.addParam("username", username);
        // The format template lists the fields the server should fill in, with nested blocks for
        // search conditions, tags, gifts, album entries (each under 'item', which onResponse
        // reads) and relation counters, plus balance and a chat counter.
        request.addParam("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        request.setMode(mode);
        ChatApi.getInstance().dispatch(request);
    }

    @Override
    public void setupViews() {
        // setupViews runs again on every getUserInfo reply, so the store and relation are reloaded
        // each time and the labels below follow the stored state.
        relationStore = new RelateDao(getApplicationContext(), ChatApi.getInstance().getUid());
        this.relation = relationStore.findRelate(username);
        // 赞
        praiseButton = (TextView) findViewById(R.id.btn_praise);
        // 礼物
        giftButton = (TextView) findViewById(R.id.btn_gift);
        // 聊天
        chatButton = (TextView) findViewById(R.id.btn_chat);
        // 关注
        attentionButton = (TextView) findViewById(R.id.btn_att);
        // 下一个
        nextButton = (TextView) findViewById(R.id.btn_next);
        /**
         * 根据权限, 用户关系 的给出选项举报/加入黑名单
         */
        if (relation != null) {
            // A stored shield value of "屏蔽" means the user is not blocked yet, so the menu offers
            // "屏蔽"; any other value offers "取消屏蔽", matching what toggleBlock stores.
            if (relation.getShield().equals("屏蔽")) {
                reportOptions[1] = "屏蔽";
            } else {
                reportOptions[1] = "取消屏蔽";
            }
            // 是否已经打过招呼
            if (relation.getPraise() == 0) {
                // White marks a user not yet greeted and grey one already greeted, the same grey
                // onResponse applies after a confirmed setTag.
                praiseButton.setTextColor(Color.parseColor("#ffffff"));
            } else {
                praiseButton.setTextColor(Color.parseColor("#cccccc"));
            }
            // 是否已经关注
            if (relation.getAttention() == 0) {
                attentionButton.setText(R.string.icon_att_text);
            } else {
                attentionButton.setText("取消关注");
            }
        } else {
            // First visit to this user: a new relation for this profile and the local uid is
            // inserted so later updateRelate calls have a record to change.
            this.relation = new UserRelation(username, ChatApi.getInstance().getUid());
            relationStore.insertRelate(relation);
        }

        // 举报
        reportButton = (TextView) findViewById(R.id.blacklistReport);
        reportButton.setOnClickListener(this);
        profileView = (ProfileView) findViewById(R.id.profileView);
        profileView.setEditMode(false, true, true);
        profileView.setOnClickListenerVip(this);
        // Replaces the list; onResponse clears and refills it right after calling this method.
        photoItems = new ArrayList<String>();

        // 打招呼
        praiseButton.setOnClickListener(this);
        // 送礼物
        giftButton.setOnClickListener(this);
        // 聊天
        chatButton.setOnClickListener(this);
        // 关注
        attentionButton.setOnClickListener(this);
        // 下一个
        nextButton.setOnClickListener(this);

        // When called from onResponse the nickname is the server value.
        setTitle2(nickname);

        setRightButtonRes(R.string.icon_reload, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops this user's cached images before the reload; showProgress is paired with
                // dismissProgress at the end of onResponse.
                MsApplication.getInstance().deleteCachedFiles("images", username);

                showProgress();

                loadUserInfo(5);
            }
        });

    }


    public boolean banned = false;

    /**
     * 查询该用户是否已被停用，并在页面上显示提示
     */
    public void loadBanStatus() {
        // Uses its own listener rather than onResponse, so the ban check never touches the
        // progress dialog or the profile views; only a status of 1 is acted on.
        ApiRequest request = new ApiRequest(this, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(int status, Object data, String method) {
                if (method.equals("GetUserPack")) {
                    if (status == 1) {
                        MessagePart message = new MessagePart(data.toString());
                        // A true "ban" flag shows the tip view and sets banned; otherwise the tip
                        // is hidden.
                        if (message.getBoolean("ban")) {
                            banned = true;
                            findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.tv_tips).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }, "GetUserPack");
        request.addParam("username", username);
        ChatApi.getInstance().dispatch(request);
    }

    @Override
    public void loadData() {
        // 填写页面需要的布局
        setContentView(R.layout.activity_profile_ta);

        Intent intent = getIntent();
        // The "user" and "name" extras seed username and nickname until the profile reply replaces
        // them.
        username = intent.getStringExtra("user");
        nickname = intent.getStringExtra("name");

        String noChat = intent.getStringExtra("nochat");
        // An extra "nochat" equal to "1" hides the view with id bootbar.
        if (noChat != null && noChat.equals("1")) {
            findViewById(R.id.bootbar).setVisibility(View.GONE);
        }
    }

    @Override
    public void registerListeners() {
        // Opening the "admin" account closes the activity at once, before any request is sent.
        if (username.equals("admin")) {
            finish();
            return;
        }

        // Paired with dismissProgress at the end of onResponse, which runs when the
        // getUserInfo reply arrives.
        showProgress();
        reloadProfile();

        // Runs alongside the profile load and reports only through its own listener.
        loadBanStatus();
    }

    public void buildPhotoPages() {
        // 存放滑动图片界面布局的集合
        pageViews = new ArrayList<View>();

        // The array is only used for its length: one page per photo key.
        int args[] = new int[photoItems.size()];
        // 开始加载图片将其放进集合中
        for (int i = 0; i < args.length; i++) {

            final ImageView photo = new ImageView(this);
            final RelativeLayout rl = new RelativeLayout(this);
            rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Create progress for photo pager of profile page
            final CircleProgress progress = new CircleProgress(this);
            rl.addView(progress);
            rl.addView(photo);

            // The 120x120 ring progress is centred in the page and hidden once its image arrives.
            RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(120, 120);
            lpImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpImage.addRule(RelativeLayout.CENTER_VERTICAL);
            progress.setLayoutParams(lpImage);
            progress.setFill(false);
            progress.setPaintWidth(20);
            progress.setSidePaintInterval(10);
            progress.setPaintColor(Color.parseColor("#A40000"));
            // Each key becomes a path together with the profile's username and is loaded at a
            // 500x500 request size.
            String filename = UserProfile.buildPhotoPath(this.username, photoItems.get(i));
            ImageLoader.getInstance(this).loadImage(filename, 500, 500, 0, new ImageLoader.ImageCallback() {
                @Override
                public void onLoaded(Bitmap bmp, String url) {
                    // Goes through the static setPhotoBitmap, which sizes the image to the screen
                    // width.
                    setPhotoBitmap(TaProfileActivity.this, photo, bmp);
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onProgress(int progressVal) {
                    progress.setMainProgress(progressVal);
                }
            });
            pageViews.add(rl);
        }

        photoPager = (ViewPager) this.findViewById(R.id.guidePages);
        // Four off-screen pages covers the largest album built in onResponse (1 + 3 entries),
        // so every page view stays attached.
        photoPager.setOffscreenPageLimit(4);

        pagerAdapter = new PhotoPagerAdapter(pageViews);

        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(new PageChangeListener());

        // pageCount and the dot count come from the adapter, so they match the number of photo
        // keys.
        pageCount = pagerAdapter.getCount();

        pageDots = (DotView) findViewById(R.id.dot);
        pageDots.setCount(pageCount);
    }

    @Override
    public Boolean shouldPassExtras() {
        return true;
    }

    @Override
    public void onResponse(int resultCode, Object result, String method) {
        do {
            // A result code of 2 on any request means the profile is disabled: a toast is shown
            // and the activity finishes without reaching dismissProgress.
            if (resultCode == 2) {
                showToast("该用户因违反平台规则，已被停用");
                // Close this activity since the user profile has been disabled.
                finish();
                return;
            }
            // Replies are told apart by method name; every path other than the one above falls
            // through to dismissProgress at the end.
            if (method.equals("setUser")) {
                if (resultCode == 1) {
                    // A setUser reply of 1 only triggers a toast; any other value is silent, and
                    // the local state already changed in onClick or toggleBlock is left as it is.
                    int r = Integer.valueOf(result.toString());
                    if (r == 1) {
                        showToast("设置成功!");
                    }
                }
            } else if (method.equals("getUserInfo")) {
                if (resultCode == 1) {
                    Logger.info("GETUSERINFO", result.toString());

                    // 获取用户资料
                    String jsonUser = result.toString();
                    userInfo = new UserProfile(jsonUser);

                    Preferences prop = new Preferences(this);
                    // The server's username and name replace the intent extras, so later requests
                    // and messages use them.
                    username = userInfo.getUsername();
                    nickname = userInfo.getName();

                    // Re-run here so the relation, button labels and reload button reflect this
                    // user.
                    setupViews();

                    // 相册
                    photoItems.clear();

                    // The avatar comes first as "U" plus the username, then at most three album
                    // items follow, so a profile with five album photos gives four pages.
                    photoItems.add("U" + username);
                    List<MessagePart> alumList = userInfo.getAlumni();
                    int min = Math.min(3, alumList.size());
                    for (int i = 0; i < min; i++) {
                        photoItems.add(alumList.get(i).getString("item"));
                    }

                    buildPhotoPages();  // 滑动相册

                    pagerAdapter.notifyDataSetChanged();
                    pageCount = pagerAdapter.getCount();
                    pageDots.setCount(pageCount);

                    profileView.setUser(userInfo);    // 个人资料页面的显示
                }
            } else if (method.equals("setTag")) {

                // A setTag reply of 1 confirms the greeting; only then is the chat message sent
                // and the praise recorded.
                if (resultCode == 1) {
                    int r = Integer.valueOf(result.toString());
                    if (r == 1) {

                        Preferences prop = new Preferences(this);
                        String hint = "";
                        // The impression array follows the local user's sex value: 384 selects
                        // arr_women, otherwise arr_man, indexed by the dialog choice, so choice 2
                        // uses the third entry.
                        if (prop.getUser().getSex() == 384) {
                            hint = "【印象】“" + MsApplication.getInstance().getResources().getStringArray(R.array.arr_women)[selectedTagIndex];
                        } else {
                            hint = "【印象】“" + MsApplication.getInstance().getResources().getStringArray(R.array.arr_man)[selectedTagIndex];
                        }

                        hint += "”，期待回复。";

                        MsApplication.getInstance().getChatService().sendMessage(username, nickname, hint, null);
                        showToast("已发送：" + hint);

                        relation.setPraise(1);
                        praiseButton.setTextColor(Color.parseColor("#cccccc"));
                        // Each confirmed greeting also raises the relation's views counter by one
                        // before it is saved.
                        relation.setViews(relation.getViews() + 1);
                        relationStore.updateRelate(username, relation);

                        loadUserInfo(5);
                    }
                }
            }
        } while (false);
        dismissProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The position indexes photoItems directly, so the clicked grid must be backed by the same
        // list.
        if (photoItems.get(position).equals("obtain_photo")) {
            // A photo request is sent at most once per user, tracked by obtainPhoto in the
            // relation record.
            if (relation.getObtainPhoto() == 0) {
                Preferences mpf = new Preferences(this);
                // With APP_ID "1" only VIP users may send the request and others get a dialog
                // leading to the VIP screen; elsewhere the local user needs an avatar.
                if (ApiConfig.APP_ID.equals("1")) {
                    if (mpf.getUser().isVip()) {
                        getService().sendMessage(userInfo.getUsername(), userInfo.getName(), "嗨,想跟你认识下;求照片 求照片啦！", null);
                        showToast("已发送:嗨,想跟你认识下;求照片 求照片啦！");
                        relation.setObtainPhoto(1);
                        relationStore.updateRelate(username, relation);
                        // The request slot is removed from the list after sending, so it cannot be
                        // clicked again.
                        photoItems.remove(position);
                        photoAdapter.notifyDataSetChanged();

                    } else {
                        MessageDialog m = new MessageDialog(this).setTitleText("提示");
                        m.setMessage("需升级为vip会员可用,去看看");
                        m.setLeftButton2("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                startActivity(new Intent(TaProfileActivity.this, MsApplication.getInstance().getVipActivity()));
                            }
                        });
                        m.setRightButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        m.show();
                    }
                } else {
                    if (mpf.getUser().hasAvatar()) {
                        getService().sendMessage(userInfo.getUsername(), userInfo.getName(), "嗨,想跟你认识下;求照片 求照片啦！", null);
                        showToast("已发送:嗨,想跟你认识下;求照片 求照片啦！");
                        relation.setObtainPhoto(1);
                        relationStore.updateRelate(username, relation);
                        photoItems.remove(position);
                        photoAdapter.notifyDataSetChanged();

                    } else {
                        showToast("上传头像后才能向Ta求照片哦！");
                    }
                }
            }
        } else {
            // Any real photo opens the full-screen viewer at the clicked position.
            openPhotoViewer(position);
        }
    }

    public void openPhotoViewer(int index) {
        Intent intent = new Intent(this, ViewPagerActivity.class);
        String alum = "";
        // Builds a comma-separated list of {'item':...} entries; for keys "Uabc" and "p1" the
        // result is {'item':'Uabc'},{'item':'p1'}. Entries equal to "obtain_photo" add no item.
        for (String photo : photoItems) {
            if (alum.length() > 0) {
                alum += ",";
            }
            if (!photo.equals("obtain_photo")) {
                alum += "{'item':'" + photo + "'}";
            }
        }
        intent.putExtra("alum", alum);
        // The viewer gets the "U"-prefixed username and the index as clicked.
        intent.putExtra("user", "U" + userInfo.getUsername());
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /*
     * Fit the bitmap by the width of the screen.
     */
    private void fitImageToWidth(ImageView imageView, Bitmap bitmap) {
        // Get the width of the screen.
        float screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Width and height of the bitmap.
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // Acquire the proportion for the width adjust to the screen width.
        float ratio = screenWidth / bitmapWidth;
        // Example: a 1080-pixel-wide screen and a 540x720 bitmap give a ratio of 2.0 and an image
        // height of 1440.
        float imageHeight = ratio * bitmapHeight;

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        // Accomplish the layout parameters.
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) imageHeight);
        // RelativeLayout params suit the page container built in buildPhotoPages; the image fills
        // the width and is centred vertically.
        imgParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // Set the layout parameters.
        imageView.setLayoutParams(imgParams);
    }

    /**
     * 将图片按屏幕宽度显示在相册页中
     */
    public static void setPhotoBitmap(TaProfileActivity activity, ImageView photo, Bitmap bmp) {
        // Static so the image loader callback can reach the private sizing method through the
        // activity.
        activity.fitImageToWidth(photo, bmp);

    }


    private Boolean checkChatQuota() {
        // With no sending quota left, a confirm dialog offers the buy-card screen and this returns
        // false; callers go on only when it returns true.
        if (!Quota.hasQuota(this)) {
            DialogHelper.showConfirm(this,
                    "您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。",
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            startActivity(new Intent(TaProfileActivity.this, MsApplication.getInstance().getBuyCardActivity()));
                            return false;
                        }
                    });
            return false;
        }
        return true;
    }

    private void toggleBlock() {
        // Works on the relation as read from the store at this moment and writes it back at the
        // end.
        UserRelation relation = relationStore.findRelate(username);
        // The current menu label picks the action: "屏蔽" sends setUser type 1 and flips the stored
        // shield value and the label to "取消屏蔽"; otherwise type 3 flips both back.
        if (reportOptions[1].equals("屏蔽")) {
            ApiRequest request = new ApiRequest(this, this, "setUser");
            request.addParam("username", username);
            request.addParam("type", 1); // 屏蔽
            ChatApi.getInstance().dispatch(request);
            relation.setShield("取消屏蔽");
            reportOptions[1] = "取消屏蔽";
        } else {
            ApiRequest request = new ApiRequest(this, this, "setUser");
            request.addParam("username", username);
            request.addParam("type", 3); // 取消屏蔽
            ChatApi.getInstance().dispatch(request);
            relation.setShield("屏蔽");
            reportOptions[1] = "屏蔽";
        }
        relationStore.updateRelate(username, relation);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public String getAllowedPattern() {
        return null;
    }
}
