/*
 * Wraps the app's server API in one shared object. Each public method takes an ApiRequest and
 * merges its fields over a base RequestParams that holds the app id, account credentials and a
 * timestamp. It then sets an operation name and runs an ApiTask, which reports back through the
 * request. dispatch picks the method from the request's action string. Most calls need ready to be
 * true and otherwise reply with message 11. Reads may be answered from an in-memory map or a
 * per-account CacheDao, and success callbacks write results back according to the request's cache
 * mode. uid and token, set by bindAccount, login, regist or getAcc, feed every later request.
 */
package app.api;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.meta.chat.app.MsApplication;

import app.api.ApiTask.Callback;
import app.config.ApiConfig;
import app.dao.CacheDao;
import app.dao.RelateDao;
import app.image.DeviceInfo;
import app.image.Preferences;
import app.model.Article;
import app.model.Note;
import app.model.UserProfile;
import app.model.UserRelation;
import app.util.AppUtils;
import app.util.Logger;
import app.util.NumberParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 对API接口的封装，提供的API接口包括登录、注册等
 */
public class ChatApi {
    /**
     * Shared instance, created on the first getInstance call. It is public, so callers can also
     * read or replace it directly.
     */
    public static ChatApi instance;
    /**
     * Username of the bound account. It is sent as the module of every base request and used to
     * scope the relation table. An empty value makes buildParams reload it from preferences on the
     * next request.
     */
    public String uid = "";
    /**
     * Sent as the action of every base request. bindAccount and buildParams set it to the stored
     * password. login, regist and getAcc replace it with the first five characters of uid.
     */
    public String token = "";
    /**
     * Gate for most calls, changed only through setReady or direct field access. While it is
     * false, gated methods reply with message 11 and make no network call.
     */
    public Boolean ready = false;
    /**
     * Responses kept in memory, keyed by the params key. Success callbacks fill it when the cache
     * mode is 1, and replyFromCache reads it in mode 1. Only reset clears it.
     */
    public Map<String, String> cache = new HashMap<String, String>();

    /**
     * Created lazily by getAccountStore, and replaced by buildParams whenever uid is empty.
     */
    public Preferences accountStore;
    /**
     * Database cache for the current account, created by bindAccount. While it is null, saveEntry
     * stores nothing and loadEntry returns null, so cache mode 2 never hits.
     */
    public CacheDao store;

    /**
     * Creates the instance on the first call and returns the same one afterwards. The memory
     * cache, uid, token and ready are therefore shared by every caller.
     */
    public static ChatApi getInstance() {
        if (instance == null) {
            instance = new ChatApi();
        }

        return instance;
    }

    /**
     * Gated pass-through for setAcc with no success callback, so the result only reaches the
     * request and nothing is cached locally.
     */
    public void setAccount(ApiRequest request) {
        if (!ready) {
            // The request gets message 11 in place of a network call. Nothing is queued for a
            // later retry.
            request.sendEmptyMessage(11);
            return;
        }

        // The caller's fields are laid over the base params, which carry appid, sep, version,
        // module, action and timestamp.
        final RequestParams params = newParams(request.getParams());
        params.setOperation("setAcc");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Same gated pass-through pattern as setAccount, with operation setBottle.
     */
    public void setBottle(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setBottle");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Saves the updated profile returned by the server into preferences, then caches the raw
     * result according to the request's cache mode.
     */
    public void setCond(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        // Fixed key with no uid suffix. Every account writes this result under the same key,
        // unlike setUserinfo, which appends uid.
        params.setCacheKey("my_userinfo");
        params.setOperation("setCond");

        // Kept in a final local because the anonymous callback can only capture final locals.
        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile userInfo = new UserProfile(result);
                Preferences preferences = new Preferences(task_request.getContext());
                preferences.saveUserInfo(userInfo);

                // Rule for writing cache entries: mode 1 goes to the memory map and mode 3 stores
                // nothing. Any other value, such as 0 or 2, goes to the database through
                // saveEntry.
                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });

        task.execute();
    }

    /**
     * Builds a chat text from the gift fields before the request is sent. Only after the server
     * reports success is that text sent to the recipient.
     */
    public void setGift(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setGift");

        ApiTask task = new ApiTask(params, request);
        String title_t = "我送了你";
        String title_e = "个\"";
        String title_te = "\"";

        // Worked example: qty "3" and title "Rose" give 我送了你3个"Rose". Integer.valueOf throws
        // NumberFormatException when qty is missing or not a number. Under dispatch that exception
        // is logged and the task never runs.
        final String title = title_t + Integer.valueOf(params.get("qty")) + title_e + params.get("title") + title_te;
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                // Sent to the username field with the name field as the display name. Because it
                // runs in onSuccess, a failed gift sends no chat message.
                MsApplication.getInstance().getChatManager().sendMessage(params.get("username"), params.get("name"), title, null);
            }

        });

        task.execute();
    }

    /**
     * Gated pass-through for setMeet with no local caching.
     */
    public void setMeet(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setMeet");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated pass-through for setMsg. This is different from sendMsg, which uses operation send.
     */
    public void setMsg(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setMsg");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated pass-through for setTag. Its success callback changes no local state.
     */
    public void setTag(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setTag");

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {

            }

        });

        task.execute();
    }

    /**
     * Gated call for setUser. On success it may also open a chat with the target user.
     */
    public void setUser(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("setUser");

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                // The default of -1 means a missing or non-numeric type never matches 0. Type "0"
                // sends the greeting; "1" or no type sends nothing.
                if(NumberParser.parseInt(params.get("type"), -1)==0){
                    MsApplication.getInstance().getChatManager().sendMessage(params.get("username"), params.get("name"), "我关注了你，认识一下吧", null);
                }
               
            }

        });
        task.execute();
    }

    /**
     * Works like setCond, but the cache key carries uid. That is the same key getUserInfo uses for
     * the bound user's own profile, so a later read of that profile can be served from this entry.
     */
    public void setUserinfo(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        // Example: uid "u1001" gives the key "my_userinfou1001".
        params.setCacheKey("my_userinfo" + uid);
        params.setOperation("setUserinfo");

        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile userInfo = new UserProfile(result);
                Preferences preferences = new Preferences(task_request.getContext());
                preferences.saveUserInfo(userInfo);

                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });

        task.execute();
    }

    /**
     * Not gated by ready, so tracking is sent even before setup finishes. Module and action are
     * overwritten with "track", so uid and token are not sent in those slots. The request's path
     * is replaced by the web root, and the request's extra is passed to the task.
     */
    public void track(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("track");
        params.setModule("track");
        params.setAction("track");
        params.setPath(ApiConfig.WEB_ROOT);
        // The three-argument ApiTask constructor also receives the request's extra value.
        ApiTask task = new ApiTask(params, request, request.getExtra());
        task.execute();
    }

    /**
     * Gated upload. Like track, it hands the request's extra value to the task along with the
     * params.
     */
    public void upload(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("upload");

        ApiTask task = new ApiTask(params, request, request.getExtra());
        task.execute();
    }

    /**
     * Lazily builds account preferences from the application context and then reuses them.
     * buildParams may replace the object later.
     */
    public Preferences getAccountStore() {
        if (this.accountStore == null) {
            this.accountStore = new Preferences(MsApplication.getInstance());
        }

        return this.accountStore;
    }

    /**
     * Gated pass-through for buyMeet.
     */
    public void buyMeet(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("buyMeet");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    public String getUid() {
        return uid;
    }

    /**
     * Fetches the account summary. On success it adopts the returned username as uid, derives
     * token and stores the profile in preferences.
     */
    public void getAcc(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        // Version, module, action and timestamp are set again here, so "account" replaces the uid
        // and token that buildParams put in module and action.
        params.setVersion("appv2");
        params.setModule("account");
        params.setAction("account");
        params.setTimestamp(String.valueOf(System.currentTimeMillis()));
        // Response template sent in the format field. It lists the account fields wanted,
        // including a nested chat counter.
        params.put("format", "{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
        params.setOperation("getAcc");
        // Device fields are added last, after the caller's fields.
        this.addDeviceParams(request.getContext(), params);

        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile user = new UserProfile(result);
                // A result with no username changes nothing, so uid, token and preferences keep
                // their old values.
                if (!TextUtils.isEmpty(user.getUsername())) {
                    uid = user.getUsername();
                    // token is the first five characters of uid, so uid "u100123" gives "u1001". A
                    // uid shorter than five characters makes substring throw
                    // StringIndexOutOfBoundsException inside the callback.
                    token = getUid().substring(0, 5);
                    Preferences preference = new Preferences(task_request.getContext());

                    preference.setUid(uid);
                    preference.saveUserInfo(user);
                }
            }

        });
        task.execute();
    }

    /**
     * Gated pass-through for getBottle, with no cache lookup and no cache write.
     */
    public void getBottle(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("getBottle");
        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Not gated by ready and not cached, so configuration can be fetched before the API is marked
     * ready. Device fields are included.
     */
    public void getConfig(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("config");
        this.addDeviceParams(request.getContext(), params);
        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Fetches full article content with cache-first lookup and no ready gate. Every success is
     * written to the database, whatever the cache mode.
     */
    public void getContent(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("GetCon");
        params.put("format", Article.FULL_TEMPLATE);
        // On a memory or database hit, the cached body is sent to the request and no task is
        // created.
        if (replyFromCache(request, params)) {
            return;
        }

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                // Writes to the database regardless of cache mode. Even mode 1 or 3 requests leave
                // a database row here.
                saveEntry(params.getKey(), result);
            }

        });

        task.execute();
    }

    /**
     * Checks the cache before the ready gate, so a cached result is served even while ready is
     * false. Only cache misses are turned away with 11.
     */
    public void getGoodSet(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("getGoodSet");
        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                // Same cache write rule as the other mode-driven callbacks: 1 to memory, 3
                // skipped, anything else to the database.
                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });
        task.execute();
    }

    /**
     * Same cache-first, then gated, flow as getGoodSet. It adds a format template describing each
     * good's id, title, description, price and thumbnail path.
     */
    public void getGoods(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("getGoods");
        params.put("format", "{'id':'{id}','goodid':'{contentid}','title':'{subject}','des':'{description}','price':'{shopprice t=0}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>' }");

        // The format field is added before the lookup. If params.getKey depends on the fields,
        // requests with different templates would cache under different keys.
        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });
        task.execute();
    }

    /**
     * Article list with the short template. Cache-first, then gated, and every success is saved to
     * the database regardless of mode.
     */
    public void getList(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("GetList");
        params.put("format", Article.SHORT_TEMPLATE);
        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                saveEntry(params.getKey(), result);
            }

        });

        task.execute();
    }

    /**
     * Gated pass-through for getMeets. dispatch reaches it only for the exact action "GetMeets".
     */
    public void getMeets(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("getMeets");
        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated app query with device fields. dispatch reaches it through the action "getUpdate", not
     * "getApp".
     */
    public void getApp(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("getApp");

        this.addDeviceParams(request.getContext(), params);

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Fetches the current user's goods with a nested good template. On success the result is saved
     * both to the cache database and to the application's local store.
     */
    public void getUserGoods(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());
        params.setOperation("getUserGoods");
        params.put("format", "{'goodid':'{goodid}','good':\"<good>{'id':'{id}','title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>','des':'{description}'}</good>\",'qty':'{deposit}','date':'{expiredate}'}");
        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                saveEntry(params.getKey(), result);
                // The raw result string is also handed to the local store after the cache write.
                MsApplication.getInstance().getLocalStore().saveUserGoods(result);
            }

        });

        task.execute();
    }

    /**
     * Loads a user's profile. For the bound user it refreshes preferences; for anyone else it
     * records the relation flags in the relation table, then caches by mode.
     */
    public void getUserInfo(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());

        params.setOperation("getUserinfo");

        // Only a lookup of the bound user's own username switches to the uid-suffixed key. That
        // matches the key setUserinfo writes, so an update and a later read share one entry.
        if (!TextUtils.isEmpty(params.get("username")) && params.get("username").equals(uid)) {
            params.setCacheKey("my_userinfo" + uid);
        }

        // The key is chosen before the cache lookup so that own-profile reads can hit that shared
        // entry.
        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final ApiRequest taskRequest = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new ApiTask.Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile info = new UserProfile(result);
                // Comparing with the current uid decides where the profile goes: preferences for
                // the bound user, the relation table for everyone else.
                if (info.getUsername().equals(uid)) {// 判断个人信息与用户信息来源
                    Preferences preferences = new Preferences(taskRequest.getContext());
                    preferences.saveUserInfo(info);

                } else {
                    // The relation table is opened for the current uid, so relations are stored
                    // per account.
                    RelateDao relateDao = new RelateDao(MsApplication.getInstance(), uid);
                    UserRelation userRelation = relateDao.findRelate(info.getUsername());
                    // A row is inserted first when none exists, so the update below always has a
                    // row to change.
                    if (userRelation == null) {
                        userRelation = new UserRelation(info.getUsername(), uid);
                        relateDao.insertRelate(userRelation);
                    }
                    // fav is checked before denys. With fav 1 and denys 1, only attention is set.
                    // With neither flag at 1, the row is written back unchanged.
                    if (info.getRelate().getInt("fav")==1) {//关注
                        userRelation.setAttention(1);

                    } else if (info.getRelate().getInt("denys") == 1) {

                        userRelation.setShield("取消屏蔽");
                    
                    }
                    relateDao.updateRelate(info.getUsername(), userRelation);
                }

                // Cache write rule: mode 1 to memory, 3 skipped, any other value to the database.
                int cache_mode = taskRequest.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });

        task.execute();
    }

    /**
     * User list with cache-first lookup, then the ready gate, then mode-driven caching of the
     * result.
     */
    public void getUsers(ApiRequest request) {
        final RequestParams params = newParams(request.getParams());

        params.setOperation("getUserlist");

        if (replyFromCache(request, params)) {
            return;
        }

        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });

        task.execute();
    }

    /**
     * Operation, module and action are all set to the request's action name, so module and action
     * do not carry uid and token here. Device fields are added.
     */
    public void sendCode(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation(request.getAction());
        params.setModule(request.getAction());
        params.setAction(request.getAction());
        this.addDeviceParams(request.getContext(), params);

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Routes a request by its action string to the matching method. Any action not listed goes to
     * the generic request method.
     */
    public void dispatch(ApiRequest request) {
        try {
            // Matching is exact and case-sensitive, so "SendCode" and "GetMeets" must keep this
            // capitalisation. "getUpdate" maps to getApp.
            if (request.getAction().equals("login")) {
                login(request);
            } else if (request.getAction().equals("regist")) {
                regist(request);
            } else if (request.getAction().equals("SendCode")) {
                sendCode(request);
            } else if (request.getAction().equals("getConfig")) {
                getConfig(request);
            } else if (request.getAction().equals("getUsers")) {
                getUsers(request);
            } else if (request.getAction().equals("getUserInfo")) {
                getUserInfo(request);
            } else if (request.getAction().equals("setMsg")) {
                setMsg(request);
            } else if (request.getAction().equals("setUserinfo")) {
                setUserinfo(request);
            } else if (request.getAction().equals("setCond")) {
                setCond(request);
            } else if (request.getAction().equals("getUpdate")) {
                getApp(request);
            } else if (request.getAction().equals("setUser")) {
                setUser(request);
            } else if (request.getAction().equals("upload")) {
                upload(request);
            } else if (request.getAction().equals("delFile")) {
                delFile(request);
            } else if (request.getAction().equals("setAcc")) {
                setAccount(request);
            } else if (request.getAction().equals("getAcc")) {
                getAcc(request);
            } else if (request.getAction().equals("getGoodSet")) {
                getGoodSet(request);
            } else if (request.getAction().equals("getGoods")) {
                getGoods(request);
            } else if (request.getAction().equals("getUserGoods")) {
                getUserGoods(request);
            } else if (request.getAction().equals("buy")) {
                buy(request);
            } else if (request.getAction().equals("setGift")) {
                setGift(request);
            } else if (request.getAction().equals("sendMsg")) {
                sendMsg(request);
            } else if (request.getAction().equals("setTag")) {
                setTag(request);
            } else if (request.getAction().equals("track")) {
                track(request);
            } else if (request.getAction().equals("fee")) {
                fee(request);
            } else if (request.getAction().equals("getList")) {
                getList(request);
            } else if (request.getAction().equals("getContent")) {
                getContent(request);
            } else if (request.getAction().equals("recharge")) {
                recharge(request);
            } else if (request.getAction().equals("GetMeets")) {
                getMeets(request);
            } else if (request.getAction().equals("setMeet")) {
                setMeet(request);
            } else if (request.getAction().equals("addToMeet")) {
                addToMeet(request);
            } else if (request.getAction().equals("buyMeet")) {
                buyMeet(request);
            } else if (request.getAction().equals("click")) {
                click(request);
            } else if (request.getAction().equals("sendBottle")) {
                sendBottle(request);
            } else if (request.getAction().equals("getBottle")) {
                getBottle(request);
            } else if (request.getAction().equals("setBottle")) {
                setBottle(request);
            } else {
                // Fallback for actions not named above. The action string becomes the operation.
                request(request);
            }
        } catch (Exception e) {
            // Exceptions thrown while the chosen method builds or starts its call are logged with
            // the action and swallowed. The request gets no message from here in that case.
            Logger.info("task", "ERROR:" + request.getAction(), e);
        }
    }

    /**
     * Logs in with the credentials stored in preferences. On success uid, token and the saved
     * profile are updated from the response.
     */
    public void login(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final Preferences preference = new Preferences(request.getContext());

        // Preferences are loaded before the username and password are read from them.
        preference.load();

        RequestParams params = newParams(request.getParams());
        params.setVersion("appv2");
        // Here module and action carry the stored username and password, replacing the uid and
        // token that buildParams set.
        params.setModule(preference.getUsername());
        params.setAction(preference.getPassword());
        params.setTimestamp(String.valueOf(System.currentTimeMillis()));
        params.put("format", "{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}");
        params.setOperation("login");
        this.addDeviceParams(request.getContext(), params);

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile user = new UserProfile(result);
                // An empty username in the response leaves the current uid, token and preferences
                // unchanged.
                if (!TextUtils.isEmpty(user.getUsername())) {
                    uid = user.getUsername();
                    // Same rule as getAcc: token is the first five characters of uid.
                    token = getUid().substring(0, 5);
                    preference.setUid(uid);
                    // The stored profile is parsed again from the same result string.
                    preference.saveUserInfo(new UserProfile(result));
                }

            }

        });
        task.execute();
    }

    /**
     * Gated recharge, sent as operation "pay".
     */
    public void recharge(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("pay");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Registers with the username and password from preferences, sent as fields. Module and action
     * are fixed to "regist". On success it adopts uid and token just as login does.
     */
    public void regist(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final Preferences preference = new Preferences(request.getContext());
        preference.load();

        RequestParams params = newParams(request.getParams());
        params.setVersion("appv2");
        params.setModule("regist");
        params.setAction("regist");
        params.put("username", preference.getUsername());
        params.put("password", preference.getPassword());
        params.setTimestamp(String.valueOf(System.currentTimeMillis()));
        params.put("format", "{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}");
        params.setOperation("regist");
        this.addDeviceParams(request.getContext(), params);

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                UserProfile user = new UserProfile(result);
                if (!TextUtils.isEmpty(user.getUsername())) {
                    uid = user.getUsername();
                    token = getUid().substring(0, 5);
                    preference.setUid(uid);
                    preference.saveUserInfo(new UserProfile(result));
                }

            }

        });
        task.execute();
    }

    /**
     * Gated pass-through for sendBottle.
     */
    public void sendBottle(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("sendBottle");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated message send, sent as operation "send".
     */
    public void sendMsg(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("send");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated pass-through for click.
     */
    public void click(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("click");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated pass-through for addToMeet.
     */
    public void addToMeet(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("addToMeet");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Binds the account held in preferences: uid and token come from its username and password. It
     * opens a database cache scoped to that uid.
     */
    public void bindAccount(Preferences account) {
        this.uid = account.getUsername();
        this.token = account.getPassword();
        // A new CacheDao is created for each bind, so database cache entries are separate per
        // account. Before the first bind, database caching is a no-op.
        this.store = new CacheDao(MsApplication.getInstance(), this.uid);
    }

    /**
     * Gated purchase, sent as operation "buy".
     */
    public void buy(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("buy");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Gated fee query, sent as operation "getfee".
     */
    public void fee(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("getfee");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Creates the base params and then puts each caller field. Caller fields come after the
     * defaults, so a caller "appid" or "sep" key is put after the default one.
     */
    private RequestParams newParams(Map<String, String> fields) {
        RequestParams params = this.buildParams();
        Set<String> keys = fields.keySet();
        for (String key : keys) {
            params.put(key, fields.get(key));
        }

        return params;
    }

    public Boolean getReady() {
        return ready;
    }

    /**
     * Deletes every row in the current account's database cache. The memory map, uid and token are
     * left as they are; reset handles those.
     */
    public void release() {
        if (store != null) {
            store.deleteAll();
        }

    }

    /**
     * Adds device and environment fields to params. Empty values are left out, so the server sees
     * only the keys it has data for.
     */
    public void addDeviceParams(Context context, RequestParams params) {
        DeviceInfo device = new DeviceInfo(context);

        // The app version code, sent as a decimal string.
        params.put("v", "" + AppUtils.getVersionCode(context));

        String tmp;
        tmp = device.getImsi();
        // Empty values and "unknown" in any letter case, such as "UNKNOWN", are not sent.
        if (!TextUtils.isEmpty(tmp) && !tmp.toLowerCase().equals("unknown")) {
            params.put("is", tmp);
        }

        tmp = device.getDeviceKey();
        if (!TextUtils.isEmpty(tmp) && !tmp.toLowerCase().equals("unknown")) {
            params.put("ie", tmp);
        }

        tmp = device.getModel();
        if (!TextUtils.isEmpty(tmp)) {
            params.put("t", tmp);
        }

        tmp = android.os.Build.VERSION.RELEASE;
        if (!TextUtils.isEmpty(tmp)) {
            params.put("os", tmp);
        }

        tmp = device.getSimOperator();
        if (!TextUtils.isEmpty(tmp)) {
            params.put("p", tmp);
        }

        tmp = MsApplication.getInstance().getChatManager().getNetworkType();
        if (!TextUtils.isEmpty(tmp)) {
            params.put("net", tmp);
        }

        // Channel name read from application metadata, sent only when it is set.
        tmp = MsApplication.getInstance().getMetaData("UMENG_CHANNEL");
        if (!TextUtils.isEmpty(tmp)) {
            params.put("b", tmp);
        }

        // vm is set to "1" when any one of the three checks is true. Otherwise the key is left
        // out; it is never sent as "0".
        if (DeviceInfo.lacksLightSensor(context)
                || DeviceInfo.isEmulator() || DeviceInfo.isX86Cpu()) {
            params.put("vm", "1");
        }
    }

    /**
     * Gated file deletion. dispatch reaches it through the "delFile" action.
     */
    public void delFile(ApiRequest request) {
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }

        final RequestParams params = newParams(request.getParams());
        params.setOperation("delFile");

        ApiTask task = new ApiTask(params, request);
        task.execute();
    }

    /**
     * Handle requests out of standard api.
     */
    public void request(ApiRequest request) {
        // The raw action name is the operation. The cache lookup uses params built before the path
        // is set.
        final RequestParams params = newParams(request.getParams());
        params.setOperation(request.getAction());
        if (replyFromCache(request, params)) {
            return;
        }

        // Checked only after a cache miss, so cached responses are still returned while the API is
        // not ready.
        if (!ready) {
            request.sendEmptyMessage(11);
            return;
        }
        // The request's own path is applied only to calls that go to the network.
        params.setPath(request.getPath());
        final ApiRequest task_request = request;

        ApiTask task = new ApiTask(params, request);
        task.setCallback(new Callback() {

            @Override
            public void onSuccess(String result) {
                int cache_mode = task_request.getCacheMode();
                if (cache_mode == 1) {
                    cache.put(params.getKey(), result);
                } else if (cache_mode != 3) {
                    // Default save to db
                    saveEntry(params.getKey(), result);
                }
            }

        });
        task.execute();
    }

    /**
     * Upsert into the account's database cache. When an existing note is found by title it is
     * updated, otherwise it is inserted. With no bound store, the value is dropped.
     */
    private void saveEntry(String key, String value) {
        if (store != null) {
            Note note = new Note(key, value);
            Note cn = store.find(note.getTitle());

            if (cn != null) {
                store.update(note);

            } else {
                store.insert(note);
            }
        }
    }

    /**
     * Returns the cached note for the key, or null when nothing is stored or no account store is
     * bound.
     */
    private Note loadEntry(String key) {
        Note note = null;
        if (store != null) {
            note = store.find(key);
        }

        return note;
    }

    /**
     * Answers a request from the cache when possible and returns true so the caller skips the
     * network. Modes other than 1 and 2, such as 0 or 3, always return false.
     */
    private Boolean replyFromCache(ApiRequest request, RequestParams params) {
        Boolean reply = false;
        String cache_key = params.getKey();

        // Cache mode 1 reads from memory, 2 from the database
        int cache_mode = request.getCacheMode();
        if (cache_mode == 1) {
            // An entry holding an empty string counts as a miss, so the request still goes to the
            // server.
            if (cache.containsKey(cache_key)
                    && !TextUtils.isEmpty(cache.get(cache_key))) {
                Message msg = new Message();
                msg.obj = cache.get(cache_key);
                // A cache hit is delivered as message 1 with the cached string in obj, on the
                // request's own handler.
                msg.what = 1;
                request.sendMessage(msg);

                reply = true;
            }

        } else if (cache_mode == 2) {
            // Mode 2 reads from the account database. With no bound store, loadEntry returns null
            // and this is a miss.
            Note cn = loadEntry(cache_key);

            // Notes with empty content are treated as misses.
            if (cn != null && !TextUtils.isEmpty(cn.getContent())) {
                String body = cn.getContent();

                Message msg = new Message();
                msg.obj = body;
                msg.what = 1;
                request.sendMessage(msg);

                reply = true;
            }
        }

        return reply;
    }

    /**
     * Builds the defaults every call starts from. When uid is empty, for example after reset, it
     * first reloads the username and password from preferences into uid and token.
     */
    private RequestParams buildParams() {
        RequestParams params = new RequestParams();
        params.setVersion("appv2");
        if (TextUtils.isEmpty(uid)) {
            accountStore = new Preferences(MsApplication.getInstance());
            uid = accountStore.getUsername();
            token = accountStore.getPassword();
        }
        params.put("appid", ApiConfig.APP_ID);
        // Module and action carry uid and token by default. Several callers overwrite them, for
        // example login with the stored credentials and track with "track".
        params.setModule(uid);
        params.setAction(token);
        params.put("sep", ",");
        // Timestamp in milliseconds, taken each time params are built.
        params.setTimestamp(String.valueOf(System.currentTimeMillis()));

        return params;
    }

    /**
     * Clears the memory cache and forgets uid and token. The database store and ready are
     * untouched. The next buildParams reloads credentials from preferences.
     */
    public void reset() {
        cache.clear();
        uid = "";
        token = "";
    }

    /**
     * The only setter for the gate checked by most request methods.
     */
    public void setReady(Boolean ready) {
        this.ready = ready;
    }

}
