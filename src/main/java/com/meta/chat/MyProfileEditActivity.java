/*
 * Lets the user edit a stored profile. The profile arrives as a string extra, and its values are
 * shown in spinners, text fields and two multi-choice dialogs; each selection listener copies its
 * choice into a public field. The confirm button on the title bar passes those fields to
 * submitProfile, which sends a "setUserinfo" request whose answer comes back through onResponse.
 * Traits and hobbies are each kept as one int, the sum of the chosen option ids, and are turned
 * back into names by bit tests. The layout must be set before initViews looks up views, and
 * showProfile runs after initViews so the listeners exist when preselection fires them.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.CustomSpinner;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.base.BaseActivity;
import app.dao.AreaDict;
import app.dao.EnumDao;
import app.image.Preferences;
import app.model.Category;
import app.model.Filter;
import app.model.UserProfile;
import app.util.DateFormatter;
import app.util.Logger;
import app.util.SpinnerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MyProfileEditActivity extends BaseActivity implements
        ApiRequest.ResponseListener, View.OnClickListener {

    /**
     * Parsed from the intent extra. Besides filling the form, it is read again whenever the trait
     * or hobby dialog opens and when either dialog is cancelled.
     */
    public UserProfile userInfo;
    /**
     * Each choice starts at -1, meaning nothing picked, until a spinner listener overwrites it.
     * heightValue also uses 0 for the lowest item and 300 for the highest. regionCode and
     * nativeCode hold city ids handed to the city spinners, and traitSum and hobbySum hold sums of
     * option ids.
     */
    public int heightValue = -1, regionCode, nativeCode, marriageId = -1, tradeId = -1, eduId = -1, incomeId = -1,
            houseId = -1, carId = -1, bloodId = -1, partId = -1, liveId = -1, traitSum = -1, hobbySum = -1;

    /**
     * Both start as the unlimited category and are replaced by the province and city listeners, so
     * each holds the deepest area picked so far; their ids are what gets submitted and checked.
     */
    public Category regionArea = Category.createUnlimited(), nativeArea = Category
            .createUnlimited();
    /**
     * Rebuilt on each opening of the matching dialog and index-aligned with the option list
     * fetched there. The checked arrays are handed to the dialog, which writes each toggle into
     * them before calling the click listener.
     */
    public String[] traitNames, hobbyNames;
    public boolean[] traitChecked, hobbyChecked;
    public TextView birthdayText, traitText, hobbyText;

    public CustomSpinner heightSpinner, regionProvSpinner, regionCitySpinner,
            nativeProvSpinner, nativeCitySpinner, marriageSpinner,
            tradeSpinner, eduSpinner, incomeSpinner, houseSpinner, carSpinner,
            bloodSpinner, partSpinner, liveSpinner;
    public EditText userNameEdit, profileEdit, contactEdit;
    public AreaDict areaDao;
    public EnumDao dictDao;
    /**
     * Saved by submitProfile so that onResponse can store and return the name that was actually
     * sent.
     */
    public String userName = "";
    /**
     * Set by setBirthday, then changed in place by the date picker; the confirm button formats it,
     * so setBirthday must have run before any submit.
     */
    public Date birthday;
    public Context context;

    @Override
    public void setupViews() {
        // Kept so the anonymous listeners below can reach the activity, since inside them this
        // means the listener.
        context = this;
        String info = getIntent().getStringExtra("userInfo");
        // The extra is the profile in text form. Region and native ids are read out first because
        // the province listeners pass regionCode and nativeCode to the city spinners while
        // showProfile runs.
        userInfo = new UserProfile(info);
        regionCode = userInfo.getInt("region");
        nativeCode = userInfo.getInt("native");
        // These seed the sums, so a submit without opening either dialog sends the saved trait and
        // hobby values.
        traitSum = userInfo.getInt("trait");
        hobbySum = userInfo.getInt("hobby");
        // initViews must come before showProfile: it binds the views and sets the adapters that
        // showProfile then selects items in.
        initViews();
        showProfile(userInfo);
    }

    @Override
    public void loadData() {
        // The layout is set here; initViews finds every view with findViewById, which returns null
        // for ids missing from the current layout.
        setContentView(R.layout.dialog_profile);
    }

    // 初始化资料页面
    private void initViews() {
        userNameEdit = (EditText) findViewById(R.id.et_uname);
        birthdayText = (TextView) findViewById(R.id.birthday);
        heightSpinner = (CustomSpinner) findViewById(R.id.height);
        regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
        regionProvSpinner.setItemsTitle("省份");
        regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
        regionCitySpinner.setItemsTitle("城市");
        nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
        nativeProvSpinner.setItemsTitle("省份");
        nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
        nativeCitySpinner.setItemsTitle("城市");
        marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
        marriageSpinner.setItemsTitle("婚史");
        tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
        tradeSpinner.setItemsTitle("行业");
        eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
        eduSpinner.setItemsTitle("学历");
        incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
        incomeSpinner.setItemsTitle("收入");
        houseSpinner = (CustomSpinner) findViewById(R.id.s_hous);
        houseSpinner.setItemsTitle("住房");
        carSpinner = (CustomSpinner) findViewById(R.id.s_car);
        carSpinner.setItemsTitle("汽车");
        bloodSpinner = (CustomSpinner) findViewById(R.id.s_blood);
        bloodSpinner.setItemsTitle("血型");
        partSpinner = (CustomSpinner) findViewById(R.id.s_part);
        partSpinner.setItemsTitle("美丽部位");
        liveSpinner = (CustomSpinner) findViewById(R.id.s_live);
        liveSpinner.setItemsTitle("婚前同居");
        traitText = (TextView) findViewById(R.id.s_trait);
        // Only the birthday view has a branch in onClick; clicks on the name field reach that
        // method but change nothing.
        birthdayText.setOnClickListener(this);
        userNameEdit.setOnClickListener(this);

        setTitle2("基本资料");
        setRightButtonRes(R.string.icon_ok, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty introduction is replaced by a fixed default text before sending.
                String userProfile =profileEdit.getText().toString();
                userProfile = (!userProfile.equals("")) ? profileEdit.getText().toString() : "这人很懒，什么都没写";

                    // Fields are sent as they stand, without calling checkSubmit, so a choice
                    // never made goes out as -1. birthday is formatted as "yyyy-MM-dd", for
                    // example "1990-05-17".
                    submitProfile(userNameEdit.getText().toString(), DateFormatter.format(birthday.getTime(), "yyyy-MM-dd"), heightValue, regionArea.getId(),
                            nativeArea.getId(), marriageId, tradeId, eduId,
                            incomeId, houseId, carId, bloodId, partId,
                            liveId, traitSum, hobbySum,
                            userProfile,
                            contactEdit.getText().toString());
                    // The progress indicator shown here is dismissed at the top of onResponse,
                    // whatever the status.
                    showProgress();
            }
        });

        traitText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opening the dialog resets the sum and rebuilds it from the saved profile. Each
                // opening therefore starts from the saved traits, not from a selection confirmed
                // earlier on this screen.
                traitSum = 0;
                final List<Filter> traitOptions = dictDao
                        .listByType(EnumDao.TYPE_TRAIT);

                traitNames = new String[traitOptions.size()];
                traitChecked = new boolean[traitOptions.size()];
                for (int i = 0; i < traitOptions.size(); i++) {
                    traitNames[i] = traitOptions.get(i).getName();
                    traitChecked[i] = false;
                    // Each saved trait whose id matches option i adds that id and checks the row;
                    // with saved traits 2 and 8, the sum starts at 10.
                    for (int j = 0; j < userInfo.getTraits().size(); j++) {
                        if (userInfo.getTraits().get(j).getId() == traitOptions
                                .get(i).getId()) {
                            traitSum += userInfo.getTraits().get(j).getId();
                            traitChecked[i] = true;
                        }
                    }
                }
                Builder builder = new AlertDialog.Builder(context);

                builder.setMultiChoiceItems(traitNames, traitChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1,
                                                boolean arg2) {
                                // The toggled row's new state is read from traitChecked, which the
                                // dialog has already updated. Checking id 4 on a sum of 10 gives
                                // 14, and unchecking it returns the sum to 10.
                                if (traitChecked[arg1]) {
                                    traitSum += traitOptions.get(arg1).getId();
                                } else {
                                    traitSum -= traitOptions.get(arg1).getId();
                                }
                            }
                        });

                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // A sum of 0, with every row unchecked, leaves the label
                                // unchanged. Otherwise the list's toString, such as "[a, b]", has
                                // its brackets cut off to give "a, b".
                                if (traitSum != 0) {
                                    String s = getTraitsByValue(traitSum).toString();
                                    traitText.setText(s.substring(1,
                                            s.length() - 1));
                                }
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Cancelling restores the saved profile's sum.
                                traitSum = userInfo.getInt("trait");
                            }
                        });
                builder.create().show();
            }
        });
        hobbyText = (TextView) findViewById(R.id.s_hobby);
        hobbyText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Works like the trait dialog: the sum is reset and rebuilt from the saved
                // hobbies, so each opening starts from the profile's hobbies.
                hobbySum = 0;
                final List<Filter> hobbyOptions = dictDao
                        .listByType(EnumDao.TYPE_HOBBY);
                hobbyNames = new String[hobbyOptions.size()];
                hobbyChecked = new boolean[hobbyOptions.size()];
                for (int i = 0; i < hobbyOptions.size(); i++) {
                    hobbyNames[i] = hobbyOptions.get(i).getName();
                    hobbyChecked[i] = false;
                    for (int j = 0; j < userInfo.getHobbies().size(); j++) {
                        if (userInfo.getHobbies().get(j).getId() == hobbyOptions
                                .get(i).getId()) {
                            hobbySum += userInfo.getHobbies().get(j).getId();
                            hobbyChecked[i] = true;
                        }
                    }
                }
                Builder builder = new AlertDialog.Builder(context);

                builder.setMultiChoiceItems(hobbyNames, hobbyChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1,
                                                boolean arg2) {
                                // Adds or removes the toggled option's id using the
                                // already-updated hobbyChecked entry, and prints the running sum
                                // to standard error after each toggle.
                                if (hobbyChecked[arg1]) {
                                    hobbySum += hobbyOptions.get(arg1).getId();
                                    System.err.println(hobbySum);
                                } else {
                                    hobbySum -= hobbyOptions.get(arg1).getId();
                                    System.err.println(hobbySum);
                                }
                            }
                        });

                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // As with traits, a zero sum keeps the old label, and otherwise
                                // the bracket-stripped list of decoded hobby names is shown.
                                if (hobbySum != 0) {
                                    String s = getHobbiesByValue(hobbySum)
                                            .toString();
                                    hobbyText.setText(s.substring(1,
                                            s.length() - 1));
                                }
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Cancelling restores the saved profile's sum.
                                hobbySum = userInfo.getInt("hobby");
                            }
                        });
                builder.create().show();
            }
        });

        profileEdit = (EditText) findViewById(R.id.et_profile);
        contactEdit = (EditText) findViewById(R.id.et_contact_info);
        // The dictionaries are created here, after the dialog listeners that use dictDao are set;
        // those listeners read it only when clicked, by which time it exists.
        dictDao = new EnumDao(context);
        areaDao = new AreaDict(context);
        // Provinces are the areas whose parent is -1, and this one list backs both province
        // spinners.
        final List<Category> rootAreas = areaDao.listByParent(-1);
        regionProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
                R.layout.dialog_list_item, rootAreas));
        regionProvSpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // The province becomes regionArea first, so a province with no cities is
                        // submitted as it is.
                        regionArea = (Category) arg0.getItemAtPosition(arg2);
                        final List<Category> areas = areaDao.listByParent(regionArea
                                .getId());
                        // With no child areas, the link view and city spinner are hidden.
                        // Otherwise a new city adapter for this province is set, and
                        // SpinnerUtils.selectById is passed regionCode, which holds the profile's
                        // region id or the last city picked.
                        if (areas.size() == 0) {
                            findViewById(R.id.rlink).setVisibility(View.GONE);
                            regionCitySpinner.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.rlink).setVisibility(
                                    View.VISIBLE);
                            regionCitySpinner.setVisibility(View.VISIBLE);
                            regionCitySpinner.setAdapter(new ArrayAdapter<Category>(
                                    context, R.layout.dialog_list_item, areas));
                            SpinnerUtils.selectById(regionCitySpinner,
                                    regionCode);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        regionCitySpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // Both branches read the item at the selected position, so regionArea
                        // becomes the chosen city. Copying its id into regionCode makes a later
                        // province change pass this city to selectById.
                        if (arg2 > 0) {
                            regionArea = (Category) arg0.getItemAtPosition(arg2);
                        } else {
                            regionArea = (Category) regionCitySpinner.getSelectedItem();
                        }
                        regionCode = regionArea.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
                R.layout.dialog_list_item, rootAreas));
        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
                R.layout.dialog_list_item, rootAreas));
        nativeProvSpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // Mirrors the region pair: the province becomes nativeArea, and its child
                        // list decides whether the native link view and city spinner are shown.
                        nativeArea = (Category) arg0.getItemAtPosition(arg2);
                        final List<Category> areas = areaDao.listByParent(nativeArea
                                .getId());
                        if (areas.size() == 0) {
                            findViewById(R.id.nlink).setVisibility(View.GONE);
                            nativeCitySpinner.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.nlink).setVisibility(
                                    View.VISIBLE);
                            nativeCitySpinner.setVisibility(View.VISIBLE);
                            nativeCitySpinner
                                    .setAdapter(new ArrayAdapter<Category>(context,
                                            R.layout.dialog_list_item, areas));

                            // nativeCode holds the profile's native id until the native city
                            // listener replaces it with the city last picked.
                            SpinnerUtils.selectById(nativeCitySpinner,
                                    nativeCode);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        nativeCitySpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        if (arg2 > 0) {
                            // As for region, the selected city becomes nativeArea, and its id is
                            // kept in nativeCode for the next province change.
                            nativeArea = (Category) arg0.getItemAtPosition(arg2);
                        } else {
                            nativeArea = (Category) nativeCitySpinner.getSelectedItem();
                        }
                        nativeCode = nativeArea.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        /**
         * 个人独有
         */
        final List<Filter> marriageList = dictDao
                .listByType(EnumDao.TYPE_MARRIAGE);
        final List<Filter> tradeList = dictDao
                .listByType(EnumDao.TYPE_TRADE);
        final List<Filter> eduList = dictDao
                .listByType(EnumDao.TYPE_EDU);
        final List<Filter> incomeList = dictDao
                .listByType(EnumDao.TYPE_INCOME);
        // The house and car lists are fixed two-item lists, 无 then 有; their positions 0 and 1 are
        // what those spinners submit.
        final List<String> houseList = new ArrayList<String>();
        houseList.add("无");
        houseList.add("有");
        final List<String> carList = new ArrayList<String>();
        carList.add("无");
        carList.add("有");
        final List<String> liveList1 = new ArrayList<String>();
        liveList1.add("无");
        liveList1.add("有");
        final List<Filter> bloodList = dictDao
                .listByType(EnumDao.TYPE_BLOOD);
        final List<Filter> partList = dictDao
                .listByType(EnumDao.TYPE_PART);
        final List<Filter> liveList = dictDao
                .listByType(EnumDao.TYPE_LIVE);
        // The height list has 43 entries: "150以下", then 150 through 190, then "190以上".
        final List<String> heightItems = new ArrayList<String>();
        heightItems.add("150以下");
        for (int i = 150; i <= 190; i++) {
            heightItems.add(String.valueOf(i));
        }
        heightItems.add("190以上");
        heightSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, heightItems));
        heightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Position 0 gives 0, position 5 holds "154" and gives 154, and position 42 gives
                // 300.
                String s = heightItems.get(arg2);

                if (s.equals("150以下")) {
                    heightValue = 0;
                } else if (s.equals("190以上")) {
                    heightValue = 300;
                } else {
                    heightValue = Integer.valueOf(s);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        marriageSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, marriageList));
        marriageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Dictionary-backed spinners store the id of the Filter at the selected position,
                // not the position itself, so the list indexed here must be the one given to the
                // adapter.
                marriageId = marriageList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        tradeSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, tradeList));
        tradeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                tradeId = tradeList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        eduSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, eduList));
        eduSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                eduId = eduList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        incomeSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, incomeList));
        incomeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                incomeId = incomeList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        houseSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, houseList));
        houseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The position is the stored value: 0 for 无 and 1 for 有.
                houseId = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        carSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, carList));
        carSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // As with the house spinner, position 0 or 1 is stored directly.
                carId = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        bloodSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, bloodList));
        bloodSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                bloodId = bloodList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        partSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, partList));
        partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                partId = partList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        liveSpinner.setAdapter(new ArrayAdapter<Filter>(context,
                R.layout.dialog_list_item, liveList));
        liveSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Reads from liveList, the dictionary list given to this adapter.
                liveId = liveList.get(arg2).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /**
     * 将用户信息显示到各控件
     */
    private void showProfile(UserProfile data) {
        Logger.info("userInfo", data.toString());
        setBirthday(data);
        // Height is converted to text before matching, the same form the height items use.
        SpinnerUtils.selectByValue(heightSpinner, data.getHeight() + "");
        // Selecting a province fires its listener, which refills the city spinner and passes
        // nativeCode or regionCode to selectById; cities are not selected directly here.
        setAreaSpinner(context,nativeProvSpinner, data.getInt("native"));
        setAreaSpinner(context,regionProvSpinner, data.getInt("region"));
        SpinnerUtils.selectByCode(marriageSpinner, data.getMarriage());
        SpinnerUtils.selectByCode(tradeSpinner, data.getTrade());
        SpinnerUtils.selectByCode(eduSpinner, data.getEducation());
        SpinnerUtils.selectByCode(incomeSpinner, data.getIncome());
        SpinnerUtils.selectByValue(houseSpinner, data.getHouse());
        SpinnerUtils.selectByValue(carSpinner, data.hasCar());
        SpinnerUtils.selectByCode(bloodSpinner, data.getBloodType());
        SpinnerUtils.selectByCode(partSpinner, data.getPart());
        SpinnerUtils.selectByCode(liveSpinner, data.getLiving());

        // The trait and hobby labels are filled from the saved lists, and checkSubmit treats an
        // empty label as missing.
        SpinnerUtils.showList(traitText, data.getTraits());
        SpinnerUtils.showList(hobbyText, data.getHobbies());
        userNameEdit.setText(data.getName());
        profileEdit.setText(data.getProfile());
        contactEdit.setText(data.getMobile());
    }

    /**
     * Keeps each trait option whose id bits are all set in the value and whose id does not exceed
     * it. With ids 1, 2, 4 and 8, a value of 10 yields the options with ids 2 and 8. Results
     * follow the dictionary's order.
     */
    public List<Filter> getTraitsByValue(int traitsValue) {
        List<Filter> traitOptions = dictDao
                .listByType(EnumDao.TYPE_TRAIT);

        List<Filter> traitsList = new LinkedList<Filter>();

        for (Filter e : traitOptions) {
            int val = e.getId();
            if (traitsValue >= val && (traitsValue & val) == val) {
                traitsList.add(e);
            }
        }
        return traitsList;
    }

    /**
     * Decodes a hobby sum the same way, reading the hobby list from the dictionary on every call.
     */
    public List<Filter> getHobbiesByValue(int hobbyValue) {
        List<Filter> hobbyOptions = dictDao
                .listByType(EnumDao.TYPE_HOBBY);

        List<Filter> hobbyList = new LinkedList<Filter>();
        for (Filter e : hobbyOptions) {
            int val = e.getId();
            if (hobbyValue >= val && (hobbyValue & val) == val) {
                hobbyList.add(e);
            }
        }
        return hobbyList;
    }

    @SuppressLint("SimpleDateFormat")
    public void setBirthday(UserProfile data) {
        // The stored birthday must be "yyyy-MM-dd", such as "1990-05-17". A string that fails to
        // parse falls back to today's date twenty years back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            birthday = sdf.parse(
                    data.getString("birthday")
            );
        } catch (ParseException e) {
            e.printStackTrace();
            birthday = new Date();
            // Date years count from 1900, so subtracting 20 from getYear moves the date back
            // twenty years and keeps the month and day.
            birthday.setYear(new Date().getYear() - 20);
        }
        Logger.info("setbirthday", birthday.getYear() + "-"
                + birthday.getMonth() + "-" + birthday.getDay());
        // The date is shown as, for example, "1990年05月17日", while submit sends "yyyy-MM-dd".
        birthdayText.setText( DateFormatter
                .format(birthday.getTime(), "yyyy年MM月dd日"));

    }

    /**
     * Checks the fields in a fixed order, shows a toast for the first one missing only, and
     * returns false. A value of -1 marks an unset spinner field, an id of 0 an unset area, and an
     * empty label an unset trait or hobby list.
     */
    public Boolean checkSubmit() {
        Logger.info("submitCheck","resultHei:"+heightValue
                +" RegionArea:"+regionArea.getId()
                +" NativeArea:"+nativeArea.getId()
                +" resultMar:"+marriageId
                +" resultTrade:"+tradeId
                +" resultEdu:"+eduId
                +" resultIncom:"+incomeId
                +" resultHous:"+houseId
                +" resultCar:"+carId
                +" resultBlood:"+bloodId
                +" resultPart:"+partId
                +" resultLive:"+liveId
                +" s_trait:"+traitText.getText().toString()
                +" s_hobby:"+hobbyText.getText().toString()

        );
        if (heightValue == -1) {
            showToast( "请选择身高" + "，所有资料需完整填写");
            return false;
        } else if (regionArea.getId() == 0) {
            showToast( "请选择故乡"  + "，所有资料需完整填写");
            return false;
        } else if (nativeArea.getId() == 0) {
            showToast( "请选择现居" + "，所有资料需完整填写");
            return false;
        } else if (marriageId == -1) {
            showToast( "请选择婚史" + "，所有资料需完整填写");
            return false;
        } else if (tradeId == -1) {
            showToast( "请选择行业" + "，所有资料需完整填写");
            return false;
        } else if (eduId == -1) {
            showToast( "请选择学历" + "，所有资料需完整填写");
            return false;
        } else if (incomeId == -1) {
            showToast( "请选择收入" + "，所有资料需完整填写");
            return false;
        } else if (houseId == -1) {
            showToast( "请选择住房" + "，所有资料需完整填写");
            return false;
        } else if (carId == -1) {
            showToast( "请选择汽车" + "，所有资料需完整填写");
            return false;
        } else if (bloodId == -1) {
            showToast( "请选择血型" + "，所有资料需完整填写");
            return false;
        } else if (partId == -1) {
            showToast( "请选择魅力部位" + "，所有资料需完整填写");
            return false;
        } else if (liveId == -1) {
            showToast( "请选择婚前同居" + "，所有资料需完整填写");
            return false;
        } else if (traitText.getText().toString().equals("")) {
            showToast("请选择性格" + "，所有资料需完整填写");
            return false;
        } else if (hobbyText.getText().toString().equals("")) {
            showToast( "请选择爱好" + "，所有资料需完整填写");
            return false;
        } else {
            // On success, an empty introduction is padded with two spaces; otherwise an empty
            // contact field is padded instead.
            if (profileEdit.getText().toString().equals("")) {
                profileEdit.setText("  ");
            } else if (contactEdit.getText().toString().equals("")) {
                contactEdit.setText("  ");
            }
            return true;
        }
    }

    /**
     * Builds one "setUserinfo" request. The format key carries a template of {placeholder} fields,
     * and each value follows under its own key using the template's names, such as mar, incom,
     * hous and mob. The reply reaches onResponse because this activity is passed as the listener.
     */
    public void submitProfile(String name, String birth, int heightVal,
                              int region, int natives, int mar, int trade, int edu, int incom, int hous, int car,
                              int blood, int part, int live, int trait, int hobby,
                              String profile, String mob) {
        userName = name;
        ApiRequest request = new ApiRequest(context, this, "setUserinfo");

        // The template string is the same on every call; only the values put below change.
        request.put("format","{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        /* 用户信息 */
        request.put("name", name);
        request.put("birthday", birth);
        request.put("height", heightVal);
        request.put("region", region);
        request.put("native", natives);
        request.put("mar", mar);
        request.put("trade", trade);
        request.put("edu", edu);
        request.put("incom", incom);
        request.put("hous", hous);
        request.put("car", car);
        request.put("blood", blood);
        request.put("part", part);
        request.put("live", live);
        request.put("trait", trait);
        request.put("hobby", hobby);
        request.put("profile", profile);
        request.put("mob",mob);

        ChatApi.getInstance().dispatch(request);
    }

    @Override
    public void onResponse(int statusCode, Object data, String method) {
        // The progress indicator from the confirm button is dismissed first, for any method or
        // status.
        dismissProgress();
        // 上传用户信息
        if (method.equals("setUserinfo")) {
            // Status 1 means success: the name is saved in Preferences, and the caller receives
            // result code 1 with the response text under "u" and the name under "name" before the
            // screen closes. Any other status shows a failure toast and keeps the form open.
            if (statusCode == 1) {
                showToast( "设置成功");
                new Preferences(this).put("name", userName);
                Intent intent = new Intent();
                intent.putExtra("u", data.toString());
                intent.putExtra("name", userName);
                setResult(1, intent);
                finish();
            } else {
                showToast( "设置失败");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the birthday view opens a dialog; its view id is passed as the dialog id, which
        // onCreateDialog does not read.
        if (v.getId() == R.id.birthday) {
            onCreateDialog(v.getId()).show();
        }

    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The picker opens on the current birthday. Date years count from 1900 and months from 0,
        // the same month numbering DatePicker uses, so only the year is shifted.
        return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Picking 1995, month index 2 and day 7 stores year 95, March, day 7, and shows
                // "1995年03月07日". The shared Date is changed in place, so the confirm button sends
                // the new date.
                birthday.setYear(year - 1900);
                birthday.setMonth(month);
                birthday.setDate(dayOfMonth);
                birthdayText.setText(DateFormatter.format(
                        birthday.getTime(), "yyyy年MM月dd日"));

            }
        }, birthday.getYear() + 1900, birthday.getMonth(), birthday.getDate());

    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void registerListeners() {
    }

    // 设置，地区下拉框
    public void setAreaSpinner(Context context, CustomSpinner provSpinner,int citySelect    ) {
        // Selects the province for an area id: a city selects its parent province, a province
        // selects itself, and -1 falls back to the first child of the root area -1. A new AreaDict
        // is made per call, and any exception during lookup is logged while the spinner stays as
        // it was.
        try {
            AreaDict areaDic = new AreaDict(context);
            Category area = areaDic.findById(citySelect == -1 ? areaDic.findById(-1).getChildren().get(0).getId() : citySelect);
            // A parent id above 0 marks the area as a city under a province.
            if (area.getParentId() > 0) {
                Category parent = areaDic.findById(area.getParentId());
                selectArea(provSpinner, parent.getId());
            } else {
                selectArea(provSpinner, area.getId());
            }
        } catch (Exception e) {
            Logger.debug("MyProfileEditActivity", "setArea() :" + e.toString());
        }
    }

    /**
     * 将id对应的条目，设置为选中状态
     *
     * @param cityId
     */
    public void selectArea(CustomSpinner spinner, int cityId) {
        // Scans the adapter in order and selects the first Category whose id equals cityId. A null
        // spinner, an id of -1, a missing adapter or no match leaves the selection unchanged, and
        // exceptions are only logged.
        try {
            if (spinner == null) {
                return;
            }
            if (cityId == -1) {
                return;
            }
            if (spinner.getAdapter() == null) {
                return;
            }

            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (((Category) spinner.getAdapter().getItem(i)).getId() == cityId) {
                    spinner.setSelection(i);
                    break;
                }
            }

        } catch (Exception e) {
            Logger.debug("MyProfileEditActivity", "setSelectionArea() :" + e.toString());
        }
    }
}
