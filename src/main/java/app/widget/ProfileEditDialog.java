/*
 * Lets the user pick age and height ranges, a region and a native place, and marriage, trade,
 * education and income options, plus required free text. On submit it hands these to the
 * subclass's submit as integers and closes. initViews wires every spinner: the option lists get an
 * unlimited entry at index 0, choosing a province loads its cities from AreaDict, and choosing a
 * minimum age or height rebuilds the maximum spinner's list from that value. selectedRegion and
 * selectedNative are kept current by the province and city listeners and are read only at submit
 * time. The dialog covers nine tenths of the screen in each direction.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.dao.AreaDict;
import app.dao.EnumDao;
import app.model.Category;
import app.model.Filter;
import app.util.NumberParser;

import com.driftbottle.app.R;
import com.meta.chat.view.CustomSpinner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 资料填写
 *
 */
public abstract class ProfileEditDialog extends Dialog {

    public Context context;
    public int minAge=0;
    public int maxAge=0;
    /**
     * Overwritten on every submit click: 0 for no limit, 250 for the top band, otherwise the
     * parsed height.
     */
    public int minHeight=0;
    public int maxHeight=0;
    /**
     * Start as unlimited, so a submit without touching the place spinners still has a Category to
     * read an id from.
     */
    public Category selectedRegion= Category.createUnlimited();
    public Category selectedNative=Category.createUnlimited();
    public Button submitButton,cancelButton;

    public CustomSpinner regionProvSpinner ,regionCitySpinner,nativeProvSpinner,nativeCitySpinner,marriageSpinner,tradeSpinner,eduSpinner,incomeSpinner;
    public  CustomSpinner ageMinSpinner,ageMaxSpinner,heightMinSpinner,heightMaxSpinner;

    public EditText contentEdit;
    /**
     * Each list gets an unlimited Filter at index 0 in initViews and is wrapped directly by its
     * spinner's adapter, so a spinner position indexes the list.
     */
    public List<Filter> marriageOptions,tradeOptions,eduOptions,incomeOptions;
    public AreaDict regionDao;
    public EnumDao optionDao;

    public List<Category> regionList = new ArrayList<Category>(),nativeList=new ArrayList<Category>();
    public List<String> ageOptions=new LinkedList<String>(),heightOptions=new LinkedList<String>();


    public ProfileEditDialog(final Context context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_profile_ta);
        // initViews must follow setContentView because it looks up views in that layout.
        initViews();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Integer math multiplies before dividing: a 1080 by 1920 display gives 972 by 1728.
        lp.width = width * 9 / 10;
        lp.height = height * 9 / 10;
        getWindow().setAttributes(lp);
    }

    /**
     * Looks up every view, fills the option lists and attaches every listener; called once from
     * the constructor.
     */
    @SuppressLint("WrongViewCast")
    private void initViews(){
        this.ageMinSpinner = (CustomSpinner) findViewById(R.id.age1);
        this.ageMaxSpinner= (CustomSpinner) findViewById(R.id.age2);
        this.heightMinSpinner= (CustomSpinner) findViewById(R.id.hei1);
        this.heightMaxSpinner= (CustomSpinner) findViewById(R.id.hei2);
        this.regionProvSpinner=findViewById(R.id.region_prov);
        this.regionCitySpinner=findViewById(R.id.region_city);
        this.nativeProvSpinner=findViewById(R.id.native_prov);
        this.nativeCitySpinner=findViewById(R.id.native_city);
        this.marriageSpinner=findViewById(R.id.s_mar);
        this.tradeSpinner=findViewById(R.id.s_trade);
        this.eduSpinner=findViewById(R.id.s_edu);
        this.incomeSpinner=findViewById(R.id.s_incom);
        this.contentEdit=findViewById(R.id.et_ta_profile);

        submitButton=(Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The free text is required; an empty field shows a toast and keeps the dialog
                // open with nothing submitted.
                if(!contentEdit.getText().toString().equals("") ){
                    int minHeightIndex,maxHeightIndex;
                    // For the minimum, position 0 ('150以下') is sent as 0, meaning no limit. The
                    // last position ('190以上') is sent as 250. Any other position is parsed from
                    // its text. The maximum list is rebuilt from the minimum, so it is matched by
                    // its entries' text rather than by position in heightOptions.
                    minHeightIndex=heightMinSpinner.getSelectedItemPosition();
                    // The maximum is 0 only when its text equals heightOptions' first entry
                    // '150以下', which rebuilt maximum lists never contain, so that case matches
                    // only while the spinner still holds heightOptions. The last position is
                    // '190以上' in every list form and maps to 250.
                    maxHeightIndex=heightMaxSpinner.getSelectedItemPosition();
                    //最小身高
                    if(minHeightIndex==0){
                        //不限
                        minHeight=0;
                    }else if(minHeightIndex==heightOptions.size()-1){
                        //190以上
                        minHeight=250;
                    }else{
                        minHeight = NumberParser.toInt(heightMinSpinner.getSelectedItem().toString(), 0);
                    }
                    //最大身高
                    if(heightOptions.get(0).equals(heightMaxSpinner.getSelectedItem())){
                        //不限
                        maxHeight=0;
                    }else if(maxHeightIndex==heightMaxSpinner.getCount()-1){
                        //190以上
                        maxHeight=250;
                    }else{
                        // Any other maximum entry is a plain number in both list forms, parsed
                        // with 0 passed as the default.
                        maxHeight = NumberParser.toInt(heightMaxSpinner.getSelectedItem().toString(), 0);
                    }
                    int age1,age2,height1,height2,region,nativeRegion,marriage,edu,tra,inc;
                    // Ages are parsed from the selected text with 0 passed as the default; '不限' is
                    // the first entry in both age list forms.
                    age1=NumberParser.toInt(ageMinSpinner.getSelectedItem().toString(),0);
                    age2=NumberParser.toInt(ageMaxSpinner.getSelectedItem().toString(),0);
                    height1=minHeight;
                    height2=maxHeight;

                    // Holds whatever the listeners stored last: a city when one is picked,
                    // otherwise the province or the unlimited entry.
                    region=selectedRegion.getId();
                    nativeRegion=selectedNative.getId();

                    // Positions map straight into the option lists, whose index 0 is the unlimited
                    // Filter.
                    marriage=marriageOptions.get(marriageSpinner.getSelectedItemPosition()).getId();
                    edu=eduOptions.get(eduSpinner.getSelectedItemPosition()).getId();
                    tra=tradeOptions.get(tradeSpinner.getSelectedItemPosition()).getId();
                    inc=incomeOptions.get(incomeSpinner.getSelectedItemPosition()).getId();
                    String yq=contentEdit.getText().toString();
                    // Education comes before trade in this call's argument order.
                    submit(age1,age2,height1,height2,region,nativeRegion,marriage,edu,tra,inc,yq);
                    // The dialog closes only after submit returns.
                    dismiss();
                }else{
                    Toast.makeText(context, "请重新填写", Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancelButton=(Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //省市
        regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
        regionProvSpinner.setItemsTitle("省份");
        regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
        regionCitySpinner.setItemsTitle("城市");
        nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
        nativeProvSpinner.setItemsTitle("省份");
        nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
        nativeCitySpinner.setItemsTitle("城市");

        //婚姻、行业、学历、收入
        marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
        marriageSpinner.setItemsTitle("婚史");
        tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
        tradeSpinner.setItemsTitle("行业");
        eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
        eduSpinner.setItemsTitle("学历");
        incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
        incomeSpinner.setItemsTitle("收入");

        // Both lookup objects are built here, before any list is read from them.
        optionDao=new EnumDao(context);
        regionDao = new AreaDict(context);
        // The unlimited Category inserted at 0 makes position 0 mean no limit; this one list backs
        // both province spinners.
        List<Category> provinceList = regionDao.listByParent(-1);
        provinceList.add(0, Category.createUnlimited());
        ArrayAdapter<Category> provitemArrayAdapter = new ArrayAdapter<Category>(context,R.layout.dialog_list_item, provinceList);
        regionProvSpinner.setAdapter(provitemArrayAdapter);
        // Sets the city spinner's starting visibility from the province spinner's selection right
        // after its adapter is set.
        if (regionProvSpinner.getSelectedItemPosition() != 0) {
            regionCitySpinner.setVisibility(View.VISIBLE);
        } else {
            regionCitySpinner.setVisibility(View.GONE);
        }
        regionProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 如果是不限 则隐藏<城市> 否则显示
                if(position==0){
                    selectedRegion=Category.createUnlimited();
                    // The rlink view is hidden and shown together with the region city spinner in
                    // every branch.
                    findViewById(R.id.rlink).setVisibility(View.GONE);
                    regionCitySpinner.setVisibility(View.GONE);
                }else{
                    selectedRegion=(Category)parent.getItemAtPosition(position);
                    // Cities are looked up by the chosen province's id; each pick builds a fresh
                    // list and adapter.
                    List<Category> cityesList = regionDao.listByParent(selectedRegion.getId());
                    // The unlimited entry goes first, so setting the adapter selects it and the
                    // province stays the region. A province with no cities leaves a list of size 1.
                    cityesList.add(0, Category.createUnlimited());
                    // Size 1 means the only entry is the added '不限'. There is nothing to pick,
                    // so the city row stays hidden.
                    if (cityesList.size() == 1) {
                        // 如果城市map只有<不限>一个选项,则隐藏<城市> 否则显示
                        findViewById(R.id.rlink).setVisibility(View.GONE);
                        regionCitySpinner.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rlink).setVisibility(View.VISIBLE);
                        regionCitySpinner.setVisibility(View.VISIBLE);

                        ArrayAdapter<Category> cityitemArrayAdapter = new ArrayAdapter<Category>(context, R.layout.dialog_list_item,cityesList);
                        // The new adapter replaces the previous province's cities.
                        regionCitySpinner.setAdapter(cityitemArrayAdapter);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        regionCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A city is taken as the region. The leading '不限', which the new list selects
                // by itself, goes back to the province.
                if(position>0){
                    selectedRegion=(Category)parent.getItemAtPosition(position);

                }else{
                    selectedRegion=(Category)regionProvSpinner.getSelectedItem();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Uses the same provinceList instance as the region province spinner.
        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,R.layout.dialog_list_item, provinceList));
        if (nativeProvSpinner.getSelectedItemPosition() != 0) {
            nativeCitySpinner.setVisibility(View.VISIBLE);
        } else {
            nativeCitySpinner.setVisibility(View.GONE);
        }
        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,R.layout.dialog_list_item, provinceList));
        nativeProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 如果是不限 则隐藏<城市> 否则显示
                if(position==0){
                    selectedNative=Category.createUnlimited();
                    // nlink is hidden and shown together with the native city spinner, as rlink is
                    // for region.
                    findViewById(R.id.nlink).setVisibility(View.GONE);
                    nativeCitySpinner.setVisibility(View.GONE);
                }else{
                    // Same rules as the region pair: the province stands until a city is picked,
                    // and the unlimited entry goes first.
                    selectedNative=(Category)parent.getItemAtPosition(position);
                    List<Category> cityesList = regionDao.listByParent(selectedNative.getId());
                    cityesList.add(0, Category.createUnlimited());
                    if (cityesList.size() == 1) {
                        // 如果城市map只有<不限>一个选项,则隐藏<城市> 否则显示
                        findViewById(R.id.nlink).setVisibility(View.GONE);
                        nativeCitySpinner.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.nlink).setVisibility(View.VISIBLE);
                        nativeCitySpinner.setVisibility(View.VISIBLE);

                        ArrayAdapter<Category> cityitemArrayAdapter = new ArrayAdapter<Category>(context, R.layout.dialog_list_item,cityesList);
                        nativeCitySpinner.setAdapter(cityitemArrayAdapter);
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nativeCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position>0){
                    selectedNative=(Category)parent.getItemAtPosition(position);

                }else{
                    // Falls back to the native province when '不限' is selected.
                    selectedNative=(Category)nativeProvSpinner.getSelectedItem();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The submit handler relies on these unlimited entries at index 0 when it reads each list
        // by spinner position.
        marriageOptions = optionDao.listByType(EnumDao.CODE_5);
        marriageOptions.add(0, Filter.createUnlimited());
        tradeOptions = optionDao.listByType(EnumDao.CODE_6);
        tradeOptions.add(0, Filter.createUnlimited());
        eduOptions = optionDao.listByType(EnumDao.CODE_2);
        eduOptions.add(0, Filter.createUnlimited());
        incomeOptions = optionDao.listByType(EnumDao.CODE_3);
        incomeOptions.add(0, Filter.createUnlimited());

        // heightOptions ends up with 41 entries: '150以下' at 0, 151 to 189 at 1 to 39, and '190以上'
        // at 40, the last index checked on submit.
        heightOptions.add("150以下");
        for(int i=151;i<190;i++){
            heightOptions.add(String.valueOf(i));
        }
        heightOptions.add("190以上");
        //年龄
        ageOptions.add("不限");
        // ageOptions ends up with 85 entries: '不限', then 16 to 99.
        for(int i=16;i<100;i++){
            ageOptions.add(String.valueOf(i));
        }

        heightMinSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,heightOptions));
        heightMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,heightOptions));
        // Both height spinners start at position 0, the no-limit entry.
        heightMinSpinner.setSelection(0);
        heightMaxSpinner.setSelection(0);
        heightMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> tempList = new LinkedList<String>();
                // Parses the chosen minimum with 150 passed as the default, then lists every
                // height from it up to 189 plus '190以上'. Choosing '170' gives '170' to '189' and
                // '190以上', 21 entries; this list has no no-limit entry.
                int minHeight = NumberParser.toInt(parent.getItemAtPosition(position).toString(),150);
                for(int i=minHeight;i<190;i++){
                    tempList.add(String.valueOf(i));
                }
                tempList.add("190以上");
                // A new adapter replaces the maximum list, so the earlier maximum choice is not
                // kept.
                heightMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,tempList));
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ageMinSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,ageOptions));
        ageMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,ageOptions));
        ageMinSpinner.setSelection(0);
        ageMaxSpinner.setSelection(0);
        ageMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> tempList = new LinkedList<String>();
                tempList.add("不限");
                // The rebuilt age list keeps '不限' first, then runs from the parsed minimum (16
                // passed as default) to 99. Choosing '30' gives '不限' and 30 to 99, 71 entries.
                int minAge = NumberParser.toInt(parent.getItemAtPosition(position).toString(),16);
                for(int i=minAge;i<100;i++){
                    tempList.add(i+"");
                }
                // As with height, the earlier maximum age selection is dropped.
                ageMaxSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item,tempList));
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Each adapter wraps its option list directly, and position 0 selects the unlimited entry.
        marriageSpinner.setAdapter(new ArrayAdapter<Filter>(context, R.layout.dialog_list_item,marriageOptions));
        marriageSpinner.setSelection(0);
        tradeSpinner.setAdapter(new ArrayAdapter<Filter>(context, R.layout.dialog_list_item,tradeOptions));
        tradeSpinner.setSelection(0);
        eduSpinner.setAdapter(new ArrayAdapter<Filter>(context, R.layout.dialog_list_item,eduOptions));
        eduSpinner.setSelection(0);
        incomeSpinner.setAdapter(new ArrayAdapter<Filter>(context, R.layout.dialog_list_item,incomeOptions));
        incomeSpinner.setSelection(0);

    }



    /**
     * Receives ages parsed from the spinner text, heights as 0 for no limit or 250 for the top
     * band, and Category ids for region and native place. It also gets Filter ids for marriage,
     * education, trade and income, in that order, plus the free text. Called just before dismiss.
     */
    public abstract void submit(int age1, int age2, int height1,int height2, int region, int nativeRegion, int marriage, int edu,int tra, int inc, String yaoqiu);
}
