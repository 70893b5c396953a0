/*
 * Inflates a profile layout and fills it from a UserProfile. setUser writes each text field
 * through setInfoRow, which hides a row whose value is empty unless the view is in edit mode or
 * the configured app id is "1". Whether contact and login details show depends on the shown
 * username, the editable flag, and whether the signed-in user read from Preferences is a VIP. Tag
 * counts become chip TextViews in a FlowView, whose callback resizes the enclosing container, and
 * the user's gifts fill a grid through GiftAdapter. Call setEditMode before setUser, because
 * setInfoRow and the contact branch both read editable.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.adapter.AwardAdapter;
import app.adapter.GiftAdapter;

import app.api.ApiRequest;
import app.config.ApiConfig;
import app.dao.AreaDict;
import app.dao.EnumDao;
import app.image.Preferences;
import app.model.Filter;
import app.model.JsonRecord;
import app.model.Product;
import app.model.UserProfile;
import app.util.Logger;
import app.util.NumberParser;

import java.util.LinkedList;
import java.util.List;

public class ProfileView extends LinearLayout implements View.OnClickListener, ApiRequest.ResponseListener {
    public TextView nameText;
    public TextView ageText;
    public TextView heightText;
    public TextView nativeText;
    public TextView incomeText;
    public TextView isHousing;
    public TextView isCars;
    public TextView regionText;
    public TextView eduText;
    public TextView marriageText;
    public TextView constellationText;
    public TextView partText;
    public TextView bloodText;
    public TextView traitText;
    public TextView hobbyText;
    public TextView profileText;
    public TextView contactText;
    public TextView loginDateText;
    public TextView tradeText;
    public TextView isLiveText;
    public TextView editMeText;
    public FlowView wordFlow;
    public GridView giftGrid;
    public GiftAdapter giftAdapter;
    /**
     * Shared with giftAdapter, which keeps this list object. setUser clears and refills it in
     * place, so replacing the list would leave the adapter showing the old one.
     */
    public List<Product> gifts = new LinkedList<Product>();
    public Context context;
    public UserProfile user;
    public AwardAdapter awardAdapter;
    /**
     * Set only through setEditMode. It is read by setUser and setInfoRow, so it must be set before
     * setUser runs for the rows to follow it.
     */
    public Boolean editable = false;
    /**
     * Only the AttributeSet constructor creates dataStore and dictionary. A view built with the
     * single-argument constructor has both null, so getRangeText and filterTags need the view
     * inflated from XML.
     */
    public AreaDict dataStore;
    public EnumDao dictionary;

    public ProfileView(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    /**
     * Must run after inflation, because every lookup searches the children that setupContentView
     * has just added.
     */
    private void initViews() {
        nameText = (TextView) findViewById(R.id.tv_name);
        ageText = (TextView) findViewById(R.id.tv_age);
        regionText = (TextView) findViewById(R.id.tv_region);
        marriageText = (TextView) findViewById(R.id.tv_mar);
        tradeText = (TextView) findViewById(R.id.tv_trade);
        heightText = (TextView) findViewById(R.id.tv_height);
        nativeText = (TextView) findViewById(R.id.tv_native);
        eduText = (TextView) findViewById(R.id.tv_edu);
        incomeText = (TextView) findViewById(R.id.tv_incom);
        isHousing = (TextView) findViewById(R.id.tv_isHous);
        constellationText = (TextView) findViewById(R.id.tv_constellation);
        partText = (TextView) findViewById(R.id.tv_part);
        isCars = (TextView) findViewById(R.id.tv_isCar);
        bloodText = (TextView) findViewById(R.id.tv_blood);
        isLiveText = (TextView) findViewById(R.id.tv_isLive);
        traitText = (TextView) findViewById(R.id.tv_trait);
        hobbyText = (TextView) findViewById(R.id.tv_hobby);
        profileText = (TextView) findViewById(R.id.tv_profile);
        contactText = (TextView) findViewById(R.id.tv_profile_contact);
        loginDateText = (TextView) findViewById(R.id.tv_profile_logindate);
        editMeText = (TextView) findViewById(R.id.iv_edit_me);
        wordFlow = (FlowView) findViewById(R.id.tv_wordflow);
        // The FlowView reports a height through a Message whose obj holds the pixel height as
        // text. The callback copies that height onto the wordsflow container's layout params.
        wordFlow.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Text that does not parse falls back to 0, which collapses the container to zero
                // height.
                int height = NumberParser.toInt(msg.obj.toString(), 0);
                LinearLayout wflow = (LinearLayout) findViewById(R.id.wordsflow);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wflow.getLayoutParams();
                lp.height = height;
                wflow.setLayoutParams(lp);
                return false;
            }
        });

        giftGrid = (GridView) findViewById(R.id.gv_gift);
        // The adapter is given the gifts field itself, which is why setUser mutates that list
        // rather than assigning a new one.
        giftAdapter = new GiftAdapter(context, gifts);
        giftGrid.setAdapter(giftAdapter);
    }

    /**
     * Looks up the dictionary name for value within the enum type. A null or empty result is
     * replaced by a fixed placeholder label. Needs dictionary, which is null unless the
     * AttributeSet constructor ran.
     */
    private String getRangeText(int type, int value) {
        String item = dictionary.nameOf(type, value);
        if (TextUtils.isEmpty(item)) {
            item = "不限";
        }
        return item;
    }

    private void setupContentView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout's children to this LinearLayout, so
        // initViews can find them with findViewById.
        inflater.inflate(R.layout.view_profile, this);
        initViews();
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dataStore = new AreaDict(context);
        dictionary = new EnumDao(context);
        setupContentView(context);
    }

    @SuppressLint("ShowToast")
    @Override
    public void onResponse(int status, Object data, String action) {
        // Success needs status 1 and a response body that reads as the integer 1.
        if (status == 1 && Integer.valueOf(data.toString()) == 1) {
            // A body that is not an integer makes Integer.valueOf throw NumberFormatException
            // before this toast can show.
            Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /* 修改编辑个人信息 */
    public void setOnClickListenerEdit(View.OnClickListener listener) {
        this.editMeText.setOnClickListener(listener);
    }

    /**
     * The contact row shows a VIP prompt to non-VIP viewers, so this listener receives taps on
     * that prompt as well as on real contact text.
     */
    public void setOnClickListenerVip(View.OnClickListener listener) {
        this.contactText.setOnClickListener(listener);
    }

    public void setUser(UserProfile user) {
        // Gives the signed-in user, which is compared with the shown user to decide contact
        // visibility and which tag words to use.
        Preferences userpref = new Preferences(context);
        this.user = user;
        //会员显示
        if (this.user.isVip())
            findViewById(R.id.tv_vip).setVisibility(VISIBLE);
        else
            findViewById(R.id.tv_vip).setVisibility(GONE);

        // age gender
        Drawable drawable;
        // Gender value 384 picks the male icon and blue badge. Every other value, unknown ones
        // included, gets the female icon and pink badge.
        if (this.user.getGender() == 384) {
            drawable = context.getResources().getDrawable(R.drawable.male);
            ageText.setBackgroundResource(R.drawable.bg_radius_blue);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.female);
            ageText.setBackgroundResource(R.drawable.bg_radius_pink);
        }
        // A compound drawable is drawn only after its bounds are set. These sizes are raw pixels
        // and do not scale with screen density.
        drawable.setBounds(0, 0, 30, 30);
        ageText.setCompoundDrawables(drawable, null, null, null);

        drawable = context.getResources().getDrawable(R.drawable.addressicon);
        drawable.setBounds(0, 0, 30, 40);
        regionText.setCompoundDrawables(drawable, null, null, null);

        nameText.setText(this.user.getNickname());
        //基本信息
        setInfoRow(R.id.lay_age, ageText, this.user.getAge() + "", "岁");
        setInfoRow(R.id.lay_height, heightText, this.user.getHeight() + "", "cm");
        setInfoRow(R.id.lay_region, regionText, this.user.getRegionName(), "");
        setInfoRow(R.id.lay_native, nativeText, this.user.getNativePlaceName(), "");
        setInfoRow(R.id.lay_mar, marriageText, this.user.getMarriageName(), "");
        setInfoRow(R.id.lay_trade, tradeText, this.user.getTradeName(), "");
        setInfoRow(R.id.lay_edu, eduText, this.user.getEducationName(), "");
        setInfoRow(R.id.lay_incom, incomeText, this.user.getIncomeName(), "");
        setInfoRow(R.id.lay_isHous, isHousing, this.user.getHousingName(), "");
        setInfoRow(R.id.lay_isCar, isCars, this.user.getCarName(), "");
        setInfoRow(R.id.lay_part, partText, this.user.getPartName(), "");
        setInfoRow(R.id.lay_blood, bloodText, this.user.getBloodName(), "");
        setInfoRow(R.id.lay_isLive, isLiveText, this.user.getLiveName(), "");
        setInfoRow(R.id.lay_constellation, constellationText, this.user.getConstellationName(), "");

        String str = "";
        // The admin account and edit mode both hide the contact and login rows entirely, rather
        // than filling them.
        if (this.user.getUsername().equals("admin") || editable) {
            // 联系方式
            findViewById(R.id.lay_contact_info).setVisibility(View.GONE);
            findViewById(R.id.lay_login_info).setVisibility(View.GONE);
        } else {
            // Only a VIP viewer sees the real contact and last login date. Everyone else sees a
            // prompt in a reddish color in both rows.
            if (userpref.getUser().isVip() || editable) {
                contactText.setText(this.user.getContact());
                contactText.setTextColor(getResources().getColor(android.R.color.black));
                loginDateText.setText(this.user.getLoginDate());
                loginDateText.setTextColor(getResources().getColor(android.R.color.black));
            } else {
                contactText.setText("VIP会员可见 >>");
                contactText.setTextColor(Color.parseColor("#ff8080"));
                loginDateText.setText("VIP会员可见 >>");
                loginDateText.setTextColor(Color.parseColor("#ff8080"));
            }
        }
        //性格、爱好
        str = "";
        // Each trait is followed by a space, so three traits give "a b c " with a trailing space.
        // An empty list gives "", and setInfoRow then hides the row.
        for (int i = 0; i < this.user.getTraits().size(); i++)
            str += this.user.getTraits().get(i).toString() + " ";
        setInfoRow(R.id.lay_trait, traitText, str, "");
        str = "";
        for (int i = 0; i < this.user.getHobbies().size(); i++)
            str += this.user.getHobbies().get(i).toString() + " ";
        setInfoRow(R.id.lay_hobby, hobbyText, str, "");
        setInfoRow(R.id.lay_profile, profileText, this.user.getProfile(), "");
        //个人标签
        str = "";
        JsonRecord utags = this.user.getTags();
        int index = 0;
        try {
            // Equal when the viewer is looking at their own profile.
            boolean isself = userpref.getUserId().equals(this.user.getUsername());
            // Viewer gender 385 on their own profile, or viewer gender 384 on another's profile,
            // selects arr_women. All other combinations select arr_man.
            int arrayid = userpref.getUser().getGender() == 385 && isself || userpref.getUser().getGender() == 384 && !isself
                    ? R.array.arr_women : R.array.arr_man;
            String[] words = MsApplication.getInstance().getResources().getStringArray(arrayid);
            wordFlow.removeAllViews();
            index = 0;
            // Tags are read by position as keys "tag0", "tag1" and so on, up to the key count, so
            // the count at tagN labels words[N]. A count of 3 under tag2 gives a chip reading
            // words[2] + " x3". Counts of zero or below add no chip. An index past the end of
            // words throws; the catch below logs it and keeps the chips already added.
            for (int i = 0; i < utags.keys().size(); i++) {
                str = "tag" + i;

                if (utags.getInt(str) <= 0) {

                } else {
                    TextView item = new TextView(context);
                    item.setBackgroundResource(R.drawable.bg_radius_white);
                    item.setPadding(10, 5, 10, 5);
                    item.setText(words[i] + " x" + utags.getString(str));
                    item.setTextColor(Color.parseColor("#666666"));
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    item.setOnClickListener(this);
                    wordFlow.addView(item);
                    index++;
                }
            }
        } catch (Exception e) {
            Logger.debug("ProfileView", e.toString());
        }

        // index counts the chips added. When there is at least one, the empty label is hidden, and
        // a container shorter than 160 px is raised to 300 px. A later FlowView callback can still
        // replace that height.
        if (index != 0) {
            findViewById(R.id.tv_noaward).setVisibility(View.GONE);
            LinearLayout wflow = (LinearLayout) findViewById(R.id.wordsflow);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wflow.getLayoutParams();
            if (lp.height < 160) {
                lp.height = 300;
                wflow.setLayoutParams(lp);
            }
        } else {
            findViewById(R.id.tv_noaward).setVisibility(View.VISIBLE);
        }

        //个人礼物
        gifts.clear();
        // The same list object the adapter holds is refilled here, so notifyDataSetChanged is
        // enough to redraw the grid.
        this.gifts.addAll(this.user.getGifts());
        if (gifts.size() > 0) {
            giftGrid.setVisibility(VISIBLE);
            giftAdapter.notifyDataSetChanged();
            findViewById(R.id.tv_nogift).setVisibility(View.GONE);
        } else {
            // With no gifts, only the grid is hidden. tv_nogift is left at its current visibility
            // in this branch.
            findViewById(R.id.gv_gift).setVisibility(GONE);
        }
    }

    /**
     * edit shows the edit button and hides the award and gift sections. info set to false hides
     * the personal info block. award set to false hides award and gift. None of these sections is
     * set visible again here, so a later call cannot restore them.
     */
    public void setEditMode(Boolean edit, Boolean info, Boolean award) {
        this.editable = edit;
        //编辑资料
        if (this.editable) {
            editMeText.setVisibility(VISIBLE);
            findViewById(R.id.award).setVisibility(View.GONE);
            findViewById(R.id.gift).setVisibility(View.GONE);
        } else
            editMeText.setVisibility(View.GONE);
        if (!info)
            findViewById(R.id.lay_info_me).setVisibility(GONE);
        if (!award) {
            findViewById(R.id.award).setVisibility(GONE);
            findViewById(R.id.gift).setVisibility(View.GONE);
        }
    }

    /**
     * Shows value followed by units: "170" with "cm" gives "170cm". A null or empty value leaves
     * the old text in place. The row is hidden unless the view is in edit mode or APP_ID is "1";
     * in those cases the row stays with its previous text.
     */
    public void setInfoRow(int rowId, TextView tv, String value, String units) {
        if (TextUtils.isEmpty(value)) {
            if (!this.editable && !ApiConfig.APP_ID.equals("1"))
                findViewById(rowId).setVisibility(View.GONE);
        } else
            tv.setText(value + units);
    }

    /**
     * Treats source as a bit set. It keeps the entries of type limits whose id bits are all set in
     * source and whose id is smaller than source. For source 13 (binary 1101), ids 1, 4 and 5
     * pass; 2 fails the bit test; 13 fails source > i. An id of 0 passes whenever source is
     * positive.
     */
    public List<Filter> filterTags(int source, int limits) {
        List<Filter> items = dictionary.listByType(limits);
        List<Filter> tmpitems = new LinkedList<Filter>();
        for (Filter item : items) {
            int i = item.getId();
            if (source > i && (source & i) == i)
                tmpitems.add(item);
        }
        return tmpitems;
    }
}
