/*
 * Hosts the app's three bottom tabs and keeps their badges in step with pushed messages and
 * app-wide broadcasts. onCreate restores the uid from preferences when needed, registers as a
 * message listener, builds the tabs and applies the launching intent. It then registers
 * changeReceiver, which onDestroy unregisters. A tab change swaps fragments created by reflection
 * from the tab tag; the Beach tab is the exception and opens BeachActivity when selected again.
 * onMessage updates unread flags and badges and shows a tip bar that opens a chat or a profile
 * when tapped.
 */
package com.meta.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.api.ChatApi;
import app.base.EmptyTabContentFactory;
import app.image.Preferences;
import app.model.PushMessage;
import app.util.DateFormatter;
import app.util.Logger;
import app.widget.FloatingTipView;

import chat.MessageListener;

import java.util.LinkedHashMap;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, MessageListener {
    public static final String TAB_BEACH = "Beach";
    public static final String TAB_MESSAGE = "Message";
    public static final String TAB_ME = "Me";

    /**
     * Insertion order sets both the tab order and the TabHost indexes (Beach 0, Message 1, Me 2);
     * handleIntent relies on this to turn a tag into an index.
     */
    public LinkedHashMap<String, String> tabTitles;
    public LinkedHashMap<String, Integer> tabIcons;
    /**
     * Tag of the tab last selected or requested by an intent; it starts at Beach.
     */
    public String currentTab = TAB_BEACH;
    public TabHost tabHost;
    public MsApplication app;
    public TextView messageBadge;
    /**
     * hallBadge and meetBadge may be null, and their refresh methods return early when they are.
     */
    public TextView hallBadge;
    public TextView meBadge;
    public TextView meetBadge;
    public long lastBackTime = 0;
    /**
     * The first Beach selection only sets this flag; every later Beach selection launches
     * BeachActivity instead of showing a fragment.
     */
    public boolean beachVisited = false;
    public FloatingTipView presenter;
    public RelativeLayout messageTipLayout;
    public TextView messageTipText;
    public TextView messageTipClose;

    //
    // 接收页面状态切换的广播
    //
    public BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("BroadcastReceiver", "BroadcastReceiver MainActivity");
            // Each action refreshes only the views it affects; uid_changed refreshes both message
            // sub-tabs, the Me fragment and both badges, because the whole account has changed.
            if ("com.meta.chat.action.visit_changed".equals(intent.getAction())) {
                refreshMessageTab(MainActivity.this, 1);
            } else if ("com.meta.chat.action.ta_changed".equals(intent.getAction())) {
                refreshMessageTab(MainActivity.this, 0);
                updateMessageBadge(MainActivity.this);
            } else if ("com.meta.chat.action.app_changed".equals(intent.getAction())) {
                updateHallBadge(MainActivity.this);
            } else if ("com.meta.chat.action.meet_changed".equals(intent.getAction())) {
                updateMeetBadge(MainActivity.this);
            } else if ("com.meta.chat.action.account_changed".equals(intent.getAction())) {
                updateMeBadge(MainActivity.this);
                updateMeFragment(MainActivity.this);
            } else if ("com.meta.chat.action.uid_changed".equals(intent.getAction())) {
                refreshMessageTab(MainActivity.this, 0);
                refreshMessageTab(MainActivity.this, 1);
                updateMeFragment(MainActivity.this);
                updateMessageBadge(MainActivity.this);
                updateMeBadge(MainActivity.this);
            }
        }
    };

    /**
     * Static forwarders to the private refresh methods. refreshMessageTab returns false when the
     * Message fragment has not been created yet.
     */
    public static Boolean refreshMessageTab(MainActivity activity, int type) {
        return activity.refreshMessageFragment(type);
    }

    public static void updateHallBadge(MainActivity activity) {
        activity.refreshHallBadge();
    }

    public static void updateMeetBadge(MainActivity activity) {
        activity.refreshMeetBadge();
    }

    public static void updateMeBadge(MainActivity activity) {
        activity.resetMeBadge();
    }

    public static void updateMeFragment(MainActivity activity) {
        activity.refreshMeFragment();
    }

    public static void updateMessageBadge(MainActivity activity) {
        activity.refreshMessageBadge();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        app = (MsApplication) getApplication();

        // 检查状态
        if (TextUtils.isEmpty(ChatApi.getInstance().getUid())) {
            Preferences prefs = new Preferences(this);
            ChatApi.getInstance().bindAccount(prefs);
            app.getMsService().bindUid(prefs.getUid());
        }

        if (app.getMsService() != null) {
            app.getMsService().addListener(this);
        }

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because this TabHost is found by id rather
        // than being hosted by a TabActivity.
        tabHost.setup();

        // The listener is set before setupTabs, so the selection made while tabs are added already
        // reaches onTabChanged.
        tabHost.setOnTabChangedListener(this);
        setupTabs();

        // handleIntent runs after setupTabs because it needs tabTitles and the tab indexes.
        handleIntent(getIntent());

        // The badges are refreshed after setupTabs, because messageBadge and meBadge are assigned
        // there.
        refreshMessageBadge();
        refreshMeetBadge();
        refreshHallBadge();
        resetMeBadge();

        // Create filter which filters Broadcast Intent
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.chat.action.ta_changed");
        filter.addAction("com.meta.chat.action_updatedownload_complete");
        filter.addAction("com.meta.chat.action.visit_changed");
        filter.addAction("com.meta.chat.action.meet_changed");
        filter.addAction("com.meta.chat.action.app_changed");
        filter.addAction("com.meta.chat.action.account_changed");
        filter.addAction("com.meta.chat.action.uid_changed");
        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this activity.
        registerReceiver(changeReceiver, filter);

        messageTipLayout = (RelativeLayout) findViewById(R.id.msgTip);
        messageTipText = (TextView) findViewById(R.id.msgView);
        messageTipClose = (TextView) findViewById(R.id.close);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(changeReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onTabChanged(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment fragment;
        // currentTab is updated before the Beach early return, so it always names the last
        // selected tab.
        currentTab = tag;

        if (currentTab.equals(TAB_BEACH)) {
            if (beachVisited) {
                Intent intent = new Intent();
                intent.setClass(this, BeachActivity.class);
                startActivity(intent);
            } else {
                beachVisited = true;
            }
            return;
        }

        // For every tab, the selected tab's fragment is shown and every other existing fragment is
        // hidden. Hidden fragments stay attached and keep their state between switches.
        for (String tabTag : tabTitles.keySet()) {
            fragment = manager.findFragmentByTag(tabTag);
            if (tag.equalsIgnoreCase(tabTag)) {
                if (fragment == null) {
                    try {
                        // The class name is built from the tag; for example, "Message" becomes
                        // com.meta.chat.MessageFragment.
                        fragment = (Fragment) Class.forName("com.meta.chat." + tabTag + "Fragment").newInstance();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The fragment is added under the tab's tag, so later switches and
                    // refreshMessageFragment or refreshMeFragment can find it by that tag.
                    ft.add(R.id.realtabcontent, fragment, tag);
                    continue;
                } else {
                    ft.show(fragment);
                    continue;
                }
            } else {
                if (fragment != null) {
                    ft.hide(fragment);
                }
            }
        }

        // commitAllowingStateLoss lets a switch commit even after state has been saved; the cost
        // is that the change can be lost when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 设置角标
     */
    private void refreshMessageBadge() {
        int unread = MsApplication.getInstance().getChatManager().getUnreadCount();
        // The count is shown as text. Zero hides the badge with INVISIBLE, so it keeps its space
        // in the layout.
        messageBadge.setText(unread + "");
        if (unread == 0) {
            messageBadge.setVisibility(View.INVISIBLE);
        } else {
            messageBadge.setVisibility(View.VISIBLE);
        }
    }

    private void refreshMeFragment() {
        MeFragment f = (MeFragment) getSupportFragmentManager().findFragmentByTag(TAB_ME);
        if (f != null) {
            f.refreshProfile();
        }
    }

    private void refreshHallBadge() {
        if (hallBadge == null) {
            return;
        }
        Preferences prefs = new Preferences(this);
        // onMessage stores 1 when there is unread hall content; a missing key reads as -1, and the
        // badge is hidden for any value other than 1.
        int hall_unread = prefs.getInt("hall_unread", -1);
        if (hall_unread == 1) {
            hallBadge.setVisibility(View.VISIBLE);
        } else {
            hallBadge.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshMeetBadge() {
        if (meetBadge == null) {
            return;
        }
        Preferences prefs = new Preferences(this);
        int meet_unread = prefs.getInt("meet_unread", -1);
        if (meet_unread == 1) {
            meetBadge.setVisibility(View.VISIBLE);
        } else {
            meetBadge.setVisibility(View.INVISIBLE);
        }
    }

    private void resetMeBadge() {
        Preferences prefs = new Preferences(this);
        // Clears the stored account-changed flag and hides the Me badge in one step.
        prefs.clearAccountChanged();
        meBadge.setVisibility(View.INVISIBLE);
    }

    private void handleIntent(Intent intent) {
        // A non-empty "tag" extra picks the tab by name; otherwise the current tab is kept.
        String tag = intent.getStringExtra("tag");
        if (!TextUtils.isEmpty(tag)) {
            currentTab = tag;
        }

        // The tag's position among the keys of tabTitles selects the tab; -1 leaves the selection
        // unchanged.
        int index = DateFormatter.indexOf(currentTab, tabTitles.keySet());
        if (index != -1) {
            tabHost.setCurrentTab(index);
        }

        // A positive "to" extra opens another screen on top: 1 opens TaProfileActivity and 2 opens
        // ChatActivity, each passed the user and name extras.
        int to = intent.getIntExtra("to", 0);
        if (to > 0) {
            String user = intent.getStringExtra("user");
            String name = intent.getStringExtra("name");
            Intent intent1 = new Intent();
            if (to == 1) {
                intent1.setClass(this, TaProfileActivity.class);
            } else if (to == 2) {
                intent1.setClass(this, ChatActivity.class);
            }
            intent1.putExtra("user", user);
            intent1.putExtra("name", name);
            startActivity(intent1);
        }

        refreshMeetBadge();
        refreshHallBadge();
    }

    private void setupTabs() {
        TabWidget tb;

        tabTitles = new LinkedHashMap<String, String>();
        tabTitles.put(TAB_BEACH, getString(R.string.beach));
        tabTitles.put(TAB_MESSAGE, getString(R.string.message));
        tabTitles.put(TAB_ME, getString(R.string.settings));

        tabIcons = new LinkedHashMap<String, Integer>();
        tabIcons.put(TAB_BEACH, R.drawable.tab_xml_wall);
        tabIcons.put(TAB_MESSAGE, R.drawable.tab_xml_message);
        tabIcons.put(TAB_ME, R.drawable.tab_xml_settings);


        // Assumes the TabHost's first child is a LinearLayout whose third child is the TabWidget.
        LinearLayout linear = (LinearLayout) tabHost.getChildAt(0);
        tb = (TabWidget) linear.getChildAt(2);

        for (String s : tabTitles.keySet()) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_tab, tb, false);
            // The children of item_tab are taken by position: 0 is the icon, 1 the title and 2 the
            // badge.
            TextView textView = (TextView) rl.getChildAt(1);
            ImageView iconView = (ImageView) rl.getChildAt(0);
            TextView indicatorView = (TextView) rl.getChildAt(2);


            // Only the Message and Me tabs keep a reference to their badge view.
            if (s.equals(TAB_MESSAGE)) {
                messageBadge = indicatorView;
                messageBadge.setBackgroundResource(R.drawable.tab_icon);
            } else if (s.equals(TAB_ME)) {
                meBadge = indicatorView;
                meBadge.setBackgroundResource(R.drawable.tab_settings_icon_war);
            }

            iconView.setBackgroundResource(tabIcons.get(s));
            textView.setText(tabTitles.get(s));

            TabHost.TabSpec spec = tabHost.newTabSpec(s);
            spec.setIndicator(rl);
            // Tab content is an empty placeholder; the visible content is in realtabcontent,
            // managed through fragments in onTabChanged.
            spec.setContent(new EmptyTabContentFactory(getBaseContext()));
            tabHost.addTab(spec);
        }
    }

    private Boolean refreshMessageFragment(int type) {
        MessageFragment f = (MessageFragment) getSupportFragmentManager().findFragmentByTag(TAB_MESSAGE);
        if (f != null) {
            f.selectTab(type);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onMessage(PushMessage data) {
        final int type = data.getMsgType();
        // Types 0 and 1 switch the Message fragment to the matching sub-tab, the same indexes that
        // ta_changed (0) and visit_changed (1) use.
        if (type < 2) {
            refreshMessageFragment(type);
        }

        Preferences prefs = new Preferences(this);

        // The meet flag takes precedence; the hall flag is set only for type 6 with room 0 when
        // meet is not "1".
        if (data.getOptions().getString("meet").equals("1")) {
            prefs.putInt("meet_unread", 1);
            refreshMeetBadge();
        } else if (data.getMsgType() == 6 && data.getRoom() == 0) {
            prefs.putInt("hall_unread", 1);
            refreshHallBadge();
        }

        // admin tips
        if (data.getTaName().equals("admin")) {
            if (data.getOptions().getString("card").equals("1")) {
                prefs.putString("hascard", "true");
                MsApplication.getInstance().getChatManager().refreshCard();
            }
            if (data.getOptions().getString("vip").equals("1")) {
                prefs.putString("isvip", "true");
            }
        }

        // These values are captured as finals so the click listener below can use them after
        // onMessage returns.
        final String name = data.getName();
        final String user = data.getTaName();
        final int tagType = data.getTagType();
        final String firstPart = data.getTagFirstPart();
        final String secondPart = data.getTagSecondPart();

        // Only types 0 to 5 show the tip bar. A tap on type 0 opens a chat, type 1 opens a
        // profile, and otherwise tag type 5 with a non-empty first part opens that user's profile,
        // with the second part as the name.
        if (type < 6) {
            messageTipLayout.setVisibility(View.VISIBLE);
            messageTipText.setText(data.getDisplayText());
            messageTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 0) {
                        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    } else if (type == 1) {
                        Intent intent = new Intent(MainActivity.this, TaProfileActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    } else if (tagType == 5 && !TextUtils.isEmpty(firstPart)) {
                        Intent intent = new Intent(MainActivity.this, TaProfileActivity.class);
                        intent.putExtra("user", firstPart);
                        intent.putExtra("name", secondPart);
                        startActivity(intent);
                    }
                    // The tip is hidden after every tap, even when no screen was opened.
                    messageTipLayout.setVisibility(View.GONE);
                }
            });
        }
    }
}
