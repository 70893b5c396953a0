/*
 * Exposes a user record from JSON through typed getters and turns stored codes into display text:
 * enum codes go through EnumDao, area codes through AreaDict, and bit-flag fields are matched
 * against dictionary lists with hasBit. Nested fields such as cond, counter, tags and the alum
 * photo list stay as JSON text and are re-parsed on each call. The static builders assemble image
 * URLs from ApiConfig.IMAGE_URL, a key and an a parameter chosen by urlSuffix. Both constructors
 * need the MsApplication instance, since they create the two dictionary helpers from its context.
 */
package app.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.meta.chat.app.MsApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import app.config.ApiConfig;
import app.dao.AreaDict;
import app.dao.EnumDao;

public class UserProfile extends JsonRecord {

    /**
     * Indexed by 0-based month in step with constellationDays: entry i is the sign whose start
     * falls in month i.
     */
    public static final String[] constellations = { "水瓶座", "双鱼座", "牡羊座", "金牛座",
            "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座" };
    /**
     * Day of the month on which the sign at the same index begins; earlier days fall to the
     * previous index.
     */
    public static final int[] constellationDays = { 20, 19, 21, 21, 21, 22,
            23, 23, 23, 23, 22, 22 };
    /**
     * One shared static formatter for yyyy-MM-dd, used for parsing and formatting throughout the
     * class.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    /**
     * Created in the constructors; the getters re-create them if a caller sets them to null.
     */
    public AreaDict areaCache;
    public EnumDao dictCache;

    /**
     * Set only through setVip and separate from isVip, which reads the isvip field.
     */
    public boolean vip = false;

    /**
     * Requires the value to be at least mask, so a missing field (-1) never matches a positive
     * mask. With prostate 9 (binary 1001), mask 8 gives 9 & 8 = 8, true; mask 2 gives 9 & 2 = 0,
     * false.
     */
    private Boolean hasBit(String key, int mask) {
        int value = getInt(key);
        return (value >= mask) && ((value & mask) == mask);
    }

    public UserProfile(JSONObject profile) {
        super(profile);
        areaCache = new AreaDict(MsApplication.getInstance()
                .getApplicationContext());
        dictCache = new EnumDao(MsApplication.getInstance()
                .getApplicationContext());
    }

    public UserProfile(String profile) {
        super(profile);
        areaCache = new AreaDict(MsApplication.getInstance()
                .getApplicationContext());
        dictCache = new EnumDao(MsApplication.getInstance()
                .getApplicationContext());
    }

    public static Parser<UserProfile> parser() {
        return new Parser<UserProfile>() {
            @Override
            public UserProfile parse(JSONObject json) {
                return new UserProfile(json);
            }
        };
    }

    /**
     * Falls back to 20 when birthday is absent or not in yyyy-MM-dd form.
     */
    public int getAge() {
        return calcAge(getString("birthday"));
    }

    public static int calcAge(String birthday) {
        int age = 20;
        try {
            // Concatenating with "" turns a null into the text "null", which fails to parse and
            // keeps the default.
            Date date = dateFormat.parse("" + birthday);
            @SuppressWarnings("deprecation")
            Date now = new Date();
            // Only calendar years are subtracted; the month and day of the birthday do not change
            // the result.
            age = now.getYear() - date.getYear();
        } catch (ParseException e) {}
        return age;
    }

    /**
     * Same list as getAlumni; both parse the alum field, whose comma-terminated items addAlum and
     * removeAlum maintain.
     */
    public List<MessagePart> getAlum() {
        return parseAttrList(getString("alum"));
    }

    public List<MessagePart> getAlumni() {
        return parseAttrList(getString("alum"));
    }

    public String getAvatarUrl() {
        return buildUserAvatarUrl(getUsername());
    }

    public int getBalance() {
        return getInt("balance");
    }

    /**
     * Any username containing admin is replaced whole by admin plus the app id, then prefixed with
     * U; a username VU-7 becomes UVU-7, which urlSuffix maps to a=0.
     */
    public static String buildUserAvatarUrl(String username) {
        if (username.contains("admin"))
            username = "admin" + ApiConfig.APP_ID;
        username = "U" + username;
        return ApiConfig.IMAGE_URL + "?key=" + username + "&imgsize=0"
                + urlSuffix(username);
    }

    /**
     * Appends a comma-terminated item, so uid 5 adds "{'item':'5'},"; parseList later strips the
     * last comma and wraps the rest in brackets.
     */
    public void addAlum(String uid) {
        setValue("alum", getString("alum") + "{'item':'" + uid + "'},");
    }

    /**
     * Drops every piece containing the uid in single quotes and puts a comma back after each kept
     * one: "{'item':'a'},{'item':'b'}," without b becomes "{'item':'a'},". Items must contain no
     * commas, since the split is on commas.
     */
    public void removeAlum(String uid) {
        String[] alums = getString("alum").split(",");
        String kept = "";
        for (String s : alums) {
            if (s.indexOf("'" + uid + "'") < 0)
                kept += s + ",";
        }
        setValue("alum", kept);
    }

    /**
     * Parses cond afresh on each call, so each getCond getter re-parses it; call once and reuse
     * the result when reading several fields.
     */
    public MessagePart getCond() {
        return new MessagePart(getString("cond"));
    }

    public String getCondAge1() {
        return getCond().getString("age1");
    }

    public String getCondAge2() {
        return getCond().getString("age2");
    }

    public String getCondEdu() {
        return getCond().getString("edu");
    }

    public String getCondHeight1() {
        return getCond().getString("hei1");
    }

    public String getCondHeight2() {
        return getCond().getString("hei2");
    }

    public String getCondIncome() {
        return getCond().getString("incom");
    }

    public String getCondMarriage() {
        return getCond().getString("mar");
    }

    public String getCondProfile() {
        return getCond().getString("profile");
    }

    public int getCondRegion() {
        return getCond().getInt("region");
    }

    public String getCondTrade() {
        return getCond().getString("trade");
    }

    public int getCondNative() {
        return getCond().getInt("native");
    }

    /**
     * month is 0-based. Month 0, day 10: 10 < 20 moves month to -1, which skips the array and
     * returns entry 11; month 2, day 25: 25 >= 21 returns entry 2. A birthday that does not parse
     * also returns entry 11.
     */
    public String getConstellation() {
        try {
            Date date = dateFormat.parse(getString("birthday"));

            @SuppressWarnings("deprecation")
            int month = date.getMonth();
            @SuppressWarnings("deprecation")
            int day = date.getDate();
            if (day < constellationDays[month])
                month -= 1;
            if (month >= 0)
                return constellations[month];
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return constellations[11];

    }

    public MessagePart getCounter() {
        return new MessagePart(getString("counter"));
    }

    /**
     * Re-creates the dictionary helper if it was nulled, then maps the blood code to its name;
     * education, income, living, marriage, trade and part follow the same pattern.
     */
    public String getBloodType() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("blood"), EnumDao.TYPE_BLOOD);
    }

    public String getEducation() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("edu"), EnumDao.TYPE_EDUCATION);
    }

    public List<Product> getGifts() {
        return parseList(getString("gifts"), Product.creator());
    }

    public int getGroupId() {
        return getInt("groupid");
    }

    public int getHeight() {
        return getInt("height");
    }

    /**
     * Returns a fixed label for code 1 and an empty string for any other value, including a
     * missing field; hasCar works the same way on car.
     */
    public String getHouse() {
        return getInt("hous") == 1 ? "有" : "";
    }

    public String hasCar() {
        return getInt("car") == 1 ? "有" : "";
    }

    /**
     * Keeps each hobby filter whose id is a bit set in the hobby field; getTraits does the same
     * for trait. With hobby 6, filters with ids 2 and 4 are kept and id 1 is not.
     */
    public List<Filter> getHobbies() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        List<Filter> hobbies = dictCache.listByType(EnumDao.TYPE_HOBBY);
        List<Filter> result = new LinkedList<Filter>();
        for (Filter filter : hobbies) {
            if (hasBit("hobby", filter.getId()))
                result.add(filter);
        }
        return result;
    }

    public String getIncome() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("incom"), EnumDao.TYPE_INCOME);
    }

    public String getLiving() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("live"), EnumDao.TYPE_LIVING);
    }

    /**
     * Falls back to the current day when logindate is empty or unparseable, and always returns
     * yyyy-MM-dd text.
     */
    public String getLoginDate() {
        Date date = new Date();
        try {
            if (!TextUtils.isEmpty(getString("logindate")))
                date = dateFormat.parse(getString("logindate"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormat.format(date);
    }

    public String getMarriage() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("mar"), EnumDao.TYPE_MARRIAGE);
    }

    /**
     * Returns a fixed placeholder when mob is empty; getContact returns the same.
     */
    public String getMobile() {
        return !TextUtils.isEmpty(getString("mob")) ? getString("mob") : "未填写";
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Code 0 means no native place and gives an empty string; getRegion applies the same rule to
     * region. A missing field reads as -1, not 0, so it still goes to the lookup.
     */
    public String getNativePlace() {
        if (getInt("native") != 0) {
            if (areaCache == null)
                areaCache = new AreaDict(MsApplication.getInstance()
                        .getApplicationContext());
            return areaCache.getAreaName(getInt("native"));
        } else
            return "";
    }

    public String getTrade() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("trade"), EnumDao.TYPE_TRADE);
    }

    public List<Filter> getTraits() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        List<Filter> traits = dictCache.listByType(EnumDao.TYPE_TRAIT);
        List<Filter> result = new LinkedList<Filter>();
        for (Filter filter : traits) {
            if (hasBit("trait", filter.getId()))
                result.add(filter);
        }
        return result;
    }

    public String getPart() {
        if (dictCache == null)
            dictCache = new EnumDao(MsApplication.getInstance()
                    .getApplicationContext());
        return dictCache.nameOf(getInt("part"), EnumDao.TYPE_PART);
    }

    public String getProfile() {
        return getString("profile");
    }

    public int getProState() {
        return getInt("prostate");
    }

    public String getRegion() {
        if (getInt("region") != 0) {
            if (areaCache == null)
                areaCache = new AreaDict(MsApplication.getInstance()
                        .getApplicationContext());
            return areaCache.getAreaName(getInt("region"));
        } else
            return "";
    }

    /**
     * The key is lower-cased on lookup, so this reads the relate field.
     */
    public MessagePart getRelate() {
        return new MessagePart(getString("Relate"));
    }

    /**
     * Prefixes the username with W and adds no a parameter.
     */
    public String getKeyUrl() {
        return ApiConfig.IMAGE_URL + "?key=W" + getUsername();
    }

    public int getSex() {
        return getInt("sex");
    }

    public MessagePart getTags() {
        return new MessagePart(getString("tags"));
    }

    public int getUserId() {
        return getInt("userid");
    }

    public String getUsername() {
        return getString("username");
    }

    /**
     * prostate holds flags; these three test masks 1, 2 and 8 through hasBit.
     */
    public Boolean hasProStateBit1() {
        return hasBit("prostate", 0x1);
    }

    public Boolean hasProStateBit2() {
        return hasBit("prostate", 0x2);
    }

    public Boolean hasProStateBit8() {
        return hasBit("prostate", 0x8);
    }

    public Boolean hasCard() {
        return getBoolean("hascard");
    }

    public Boolean isVip() {
        return getBoolean("isvip");
    }

    public void setVip(Boolean vip) {
        this.vip = vip;
    }

    public Boolean getVip() {
        return vip;
    }

    /**
     * Concatenation uses the MessagePart's toString as the key.
     */
    public static String buildRelateUrl(MessagePart relates) {
        return ApiConfig.IMAGE_URL + "?key=" + relates;
    }

    public static String buildKeyUrl(String key) {
        return ApiConfig.IMAGE_URL + "?key=" + key + "&imgsize=" + 0
                + "&a=" + ApiConfig.APP_ID;
    }

    /**
     * Produces the same URL as buildPhotoUrl, and buildVoiceUrl returns it as well.
     */
    public static String buildThumbUrl(String key) {
        return ApiConfig.IMAGE_URL + "?type=1&key=" + key + "&a="
                + ApiConfig.APP_ID;
    }

    public static String buildPhotoUrl(String key) {
        return ApiConfig.IMAGE_URL + "?type=1&key=" + key + "&a="
                + ApiConfig.APP_ID;
    }

    /**
     * Unlike buildUserAvatarUrl, an admin username keeps its text and gets the app id appended;
     * the a value is chosen by key, not by username.
     */
    public static String buildImageUrl(String key, String username) {
        if (username.contains("admin"))
            username = username + ApiConfig.APP_ID;
        return ApiConfig.IMAGE_URL + "?key=" + username + "&imgsize=" + 0
                + urlSuffix(key);
    }

    /**
     * Same as buildImageUrl without imgsize; buildPhotoPath returns this.
     */
    public static String buildDetailUrl(String key, String username) {
        if (username.contains("admin"))
            username = username + ApiConfig.APP_ID;
        return ApiConfig.IMAGE_URL + "?key=" + username + urlSuffix(key);
    }

    /**
     * Only keys starting with UVU- get a=0; every other key gets the app id.
     */
    public static String urlSuffix(String key) {
        return key.startsWith("UV" + "U" + "-") ? "&a=0" : ("&a="
                + ApiConfig.APP_ID);
    }

    /**
     * 根据阳历生日计算星座
     *
     */
    public static String zodiacFromDate(String birthday) {
        // Same sign lookup as getConstellation, applied to a given yyyy-MM-dd string.
        try {
            Date date = dateFormat.parse(birthday);

            @SuppressWarnings("deprecation")
            int month = date.getMonth();
            @SuppressWarnings("deprecation")
            int day = date.getDate();
            if (day < constellationDays[month])
                month -= 1;
            if (month >= 0)
                return constellations[month];
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return constellations[11];
    }

    // Other names callers use for the members above.
    public int getGender() {
        return getSex();
    }

    public String getNickname() {
        return getName();
    }

    public String getRegionName() {
        return getRegion();
    }

    public String getNativePlaceName() {
        return getNativePlace();
    }

    public String getMarriageName() {
        return getMarriage();
    }

    public String getTradeName() {
        return getTrade();
    }

    public String getEducationName() {
        return getEducation();
    }

    public String getIncomeName() {
        return getIncome();
    }

    public String getHousingName() {
        return getHouse();
    }

    public String getCarName() {
        return hasCar();
    }

    public String getPartName() {
        return getPart();
    }

    public String getBloodName() {
        return getBloodType();
    }

    public String getLiveName() {
        return getLiving();
    }

    public String getConstellationName() {
        return getConstellation();
    }

    public String getContact() {
        return getMobile();
    }

    public List<MessagePart> getPhotos() {
        return getAlum();
    }
    // An uploaded avatar/photo sets prostate bit 8 (ProfileViewPhoto).
    public Boolean hasAvatar() {
        return hasProStateBit8();
    }

    public static String buildPhotoPath(String key, String username) {
        return buildDetailUrl(key, username);
    }

    public static String buildVoiceUrl(String key) {
        return buildPhotoUrl(key);
    }

}
