/*
 * Shows a grid for a profile's pictures. Cell 0 holds the avatar, the other cells hold album
 * photos, and "addimg" is the key of an empty cell. Tapping an empty cell picks from the album or
 * camera. Avatar picks first pass through a crop activity. handleActivityResult then decodes the
 * image into uploadBitmap and sends it with ChatApi. onResponse updates photoKeys, the saved
 * session user and the cached images for the "upload" and "delFile" actions; pendingDeleteKey
 * carries the key from deletePhoto to its response. The host must set a PhotoCallback before any
 * pick and forward its activity results to handleActivityResult.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.app.MsApplication;

import android.support.annotation.NonNull;

import app.adapter.ImageGridAdapter;
import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.ImageLoader;
import app.image.Preferences;
import app.model.MessagePart;
import app.model.UserProfile;
import app.util.ImageUtils;
import app.util.Logger;
import app.widget.ListChoiceDialog;

import permission.PermissionUtils;
import permission.PermissionListener;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProfileViewPhoto extends LinearLayout implements ApiRequest.ResponseListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Request codes travel through PhotoCallback.startActivityForResult and come back into
     * handleActivityResult. The two avatar codes lead to a crop. The two photo codes and
     * REQUEST_CROP lead to an upload.
     */
    public static final int REQUEST_PICK_PHOTO = 100;
    public static final int REQUEST_TAKE_PHOTO = 101;
    public static final int REQUEST_PICK_AVATAR = 102;
    public static final int REQUEST_TAKE_AVATAR = 103;
    public static final int REQUEST_RESERVED = 104;
    public static final int REQUEST_CROP = 105;
    public ModifyGridView photoGrid;
    /**
     * Backs photoAdapter, so it is always changed in place. "addimg" marks an empty cell and "U"
     * plus the username marks the avatar. After setUserPhoto it holds exactly four keys, and
     * deletes and uploads keep that size.
     */
    public List<String> photoKeys = new ArrayList<String>();
    public Context context;
    public PhotoCallback callback;
    public UserProfile user;
    public Preferences userSession;
    public boolean hasPendingUpload;
    /**
     * Set by deletePhoto and matched against photoKeys when the delFile response arrives; cleared
     * after a successful response.
     */
    public String pendingDeleteKey;
    public ImageGridAdapter photoAdapter;
    public List<MessagePart> userPhotos;
    /**
     * Non-null from a successful decode until any "upload" response arrives. While it is set,
     * onItemClick refuses new picks. On success its PNG bytes are saved locally under the returned
     * key.
     */
    public Bitmap uploadBitmap;

    public ProfileViewPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    public ProfileViewPhoto(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    private void setupContentView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_profile_photo, this);
        initViews();
    }

    private void initViews() {
        // A fresh list is assigned before the adapter is built, so the adapter and this field
        // share the same list object.
        photoKeys = new ArrayList<String>();

        photoGrid = (ModifyGridView) findViewById(R.id.gv_alum);
        photoAdapter = new ImageGridAdapter(context, photoKeys);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);
        photoGrid.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // An "addimg" cell starts a pick. Choice 0 opens the album and choice 1 the camera. Both
        // target the avatar when the tapped cell is 0 and an album photo otherwise.
        if (photoKeys.get(position).equals("addimg")) {
            if (uploadBitmap != null) {
                Toast.makeText(context, "正在上传图，稍后再试", Toast.LENGTH_LONG).show();
                return;
            }
            new ListChoiceDialog(context).setItems(new String[]{"相册", "相机"},
                    new ListChoiceDialog.OnItemChosenListener() {

                        @Override
                        public void onItemChosen(int index, Object item) {

                            if (index == 0)
                                openAlbumFor(ProfileViewPhoto.this, position == 0 ? REQUEST_PICK_AVATAR : REQUEST_PICK_PHOTO);
                            else if (index == 1) {
                                openCameraFor(ProfileViewPhoto.this, position == 0 ? REQUEST_TAKE_AVATAR : REQUEST_TAKE_PHOTO);
                            }
                        }
                    }
            ).show();
        } else {
            Intent intent = new Intent(context, ViewPagerActivity.class);
            String alum = "";
            // Builds comma-separated single-quoted items and skips placeholders. Keys
            // ["U7","a","addimg","b"] give "{'item':'U7'},{'item':'a'},{'item':'b'}". The index
            // passed on is the tapped photo's place among those items.
            for (String key : photoKeys) {
                if (!key.equals("addimg")) {
                    if (alum.length() > 0)
                        alum += ",";
                    alum += "{'item':'" + key + "'}";
                }
            }
            intent.putExtra("alum", alum);
            intent.putExtra("user", "U" + user.getUsername());
            // Subtracts the empty cells before the tapped one. With keys ["U7","a","addimg","b"],
            // tapping "b" at position 3 passes index 2.
            intent.putExtra("index", position - Collections.frequency(photoKeys.subList(0, position), "addimg"));
            context.startActivity(intent);
        }
    }

    public static void openAlbumFor(ProfileViewPhoto view, int requestId) {
        // Forwards to the private pickFromAlbum of the given view.
        view.pickFromAlbum(requestId);
    }

    public static void openCameraFor(ProfileViewPhoto view, int requestId) {
        view.takePhoto(requestId);
    }

    /**
     * DCIM/Camera on external storage. pickFromAlbum and takePhoto create it before choosing a
     * file name inside it.
     */
    public static final File CAMERA_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal, so names are IMG_ followed by the date and the time to the
        // second, plus ".png". Two calls within the same second give the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".png";
    }

    /**
     * Where the camera writes a capture and the crop activity writes its output.
     * handleActivityResult falls back to this file when the result Intent carries no Uri.
     */
    public File photoFile;
    public File tempFile;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   final int position, long id) {
        // A long press on cell 0 always offers to replace the avatar. On a filled album cell it
        // offers deletion. On an empty cell it shows nothing. Every case returns true, so the
        // press is consumed and no click follows.
        if (position == 0) {
            new ListChoiceDialog(context).setItems(new String[]{"相册", "相机"},
                    new ListChoiceDialog.OnItemChosenListener() {

                        @Override
                        public void onItemChosen(int index, Object item) {

                            if (index == 0)
                                openAlbumFor(ProfileViewPhoto.this, REQUEST_PICK_AVATAR);
                            else if (index == 1)
                                openCameraFor(ProfileViewPhoto.this, REQUEST_TAKE_AVATAR);
                        }
                    }
            ).show();

        } else if (!photoKeys.get(position).equals("addimg")) {

            new ListChoiceDialog(context).setItems(new String[]{"删除照片"},
                    new ListChoiceDialog.OnItemChosenListener() {

                        @Override
                        public void onItemChosen(int index, Object item) {
                            if (index == 0)
                                deletePhotoFor(ProfileViewPhoto.this, photoKeys.get(position));
                        }
                    }
            ).show();
        }

        return true;
    }

    public void setPhotoChangedListener(PhotoCallback callback) {
        this.callback = callback;
    }

    /**
     * Dispatches on action. A successful upload stores the image locally, places the returned key
     * in the grid, tells the callback, sets the prostate flag and saves the session user. Any
     * "upload" response, successful or not, clears uploadBitmap so new picks are allowed again.
     */
    @SuppressLint("ShowToast")
    @Override
    public void onResponse(int status, Object data, String action) {
        if (status == 1) {
            if (action.equals("upload")) {
                if (status == 1 || status > 10) {
                    // This local user hides the field of the same name. It is the signed-in
                    // session user, so the album and flag changes below are saved to the session,
                    // not to the displayed profile.
                    UserProfile user = userSession.getUser();
                    try {
                        // A failure to save the bytes locally is only printed. The grid and user
                        // updates below still run.
                        userSession.saveImage(ImageUtils.toPngBytes(uploadBitmap), data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A returned key starting with "U" is the avatar. Any other key fills the
                    // first empty album cell (cell 0 is the avatar's).
                    if (!data.toString().startsWith("U")) {
                        // Starts at 1 to skip the avatar cell. If no album cell is empty, the key
                        // is not shown, but it is still added to the user's album.
                        for (int i = 1; i < photoKeys.size(); i++) {
                            if (photoKeys.get(i).equals("addimg")) {
                                photoKeys.remove(i);
                                photoKeys.add(i, data.toString());
                                break;
                            }
                        }
                        user.addAlum(data.toString());
                    } else {
                        // Replaces cell 0 with the new avatar key. It then deletes the cached
                        // image files under the username and evicts the avatar URL with the
                        // "px=3&" prefix, so ImageLoader fetches the new avatar.
                        photoKeys.remove(0);
                        photoKeys.add(0, data.toString());
                        Logger.info("uploadImg", "imgid=" + data.toString());
                        MsApplication.getInstance().deleteCachedFiles("images", user.getUsername());
                        ImageLoader.getInstance(context).evict("px=3&" + UserProfile.buildUserAvatarUrl(userSession.getUserId()));
                    }
                    if (callback != null)
                        callback.onPhotoUpdated(data.toString());
                    photoAdapter.notifyDataSetChanged();

                    // 加入图片上传身份标志
                    if (!user.hasProStateBit8()) {
                        // Adds 8 only when hasProStateBit8 reports false. For example, prostate 3
                        // becomes 11.
                        user.put("prostate", user.getProState() + 8);
                    }
                    userSession.saveUser(user);

                }
                uploadBitmap = null;
            } else if (action.equals("delFile")) {
                if (status == 1) {
                    UserProfile user = userSession.getUser();
                    // Removes the first cell that matches pendingDeleteKey and appends "addimg" at
                    // the end, so the list keeps its size and later photos shift left. Deleting
                    // "a" from ["U7","a","b","c"] gives ["U7","b","c","addimg"]. The local file
                    // and album entry are dropped too.
                    for (int i = 0; i < photoKeys.size(); i++) {
                        if (photoKeys.get(i).equals(pendingDeleteKey)) {
                            photoKeys.remove(i);
                            photoKeys.add("addimg");
                            photoAdapter.notifyDataSetChanged();
                            userSession.deleteImage(pendingDeleteKey);
                            user.removeAlum(pendingDeleteKey);
                            userSession.saveUser(user);
                            break;
                        }
                    }
                    pendingDeleteKey = null;
                } else {
                    Toast.makeText(context, "删除失败!", Toast.LENGTH_SHORT).show();
                    photoAdapter.notifyDataSetChanged();
                }

            }

        } else if (action.equals("upload")) {
            // A failed upload only frees uploadBitmap. No message is shown.
            uploadBitmap = null;
        }
    }

    /**
     * Rebuilds the four keys. Cell 0 shows "U" plus the username when the signed-in session user's
     * flag is set, and "addimg" otherwise. Cells 1 to 3 take the first three photos in order. A
     * photo whose item is empty keeps its position as "addimg", so photos [a,"",b] give
     * [avatar,a,"addimg",b].
     */
    public void setUserPhoto(UserProfile user) {
        userSession = new Preferences(context);
        this.user = user;
        this.photoKeys.clear();
        if (userSession.getUser().hasProStateBit8()) {
            this.photoKeys.add("U" + user.getUsername());
        } else {
            this.photoKeys.add("addimg");
        }
        userPhotos = user.getPhotos();
        for (int i = 0; i < 3; i++) {
            if (i < userPhotos.size() && !TextUtils.isEmpty(userPhotos.get(i).getString("item"))) {
                photoKeys.add(userPhotos.get(i).getString("item"));
            } else {
                photoKeys.add("addimg");
            }
        }
        photoAdapter.notifyDataSetChanged();
    }

    public static void deletePhotoFor(ProfileViewPhoto view, String key) {
        view.deletePhoto(key);
    }

    private void pickFromAlbum(int requestId) {
        CAMERA_DIR.mkdirs();// 创建照片的存储目录
        // Prepares photoFile, which handleActivityResult uses if the album result carries no Uri.
        // The ACTION_PICK intent on the external image store lets the user choose one image, and
        // launching it needs callback to be set.
        photoFile = new File(CAMERA_DIR, getPhotoFileName());
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        callback.startActivityForResult(intent, requestId);
    }

    /**
     * Returns true only when camera permission is already held. Otherwise it starts a permission
     * request and returns false. takePhoto does not retry after a grant, so the user has to tap
     * again.
     */
    private boolean checkCameraPermission() {
        if (PermissionUtils.hasPermissions(context, new String[]{"android.permission.CAMERA"})) {
            return true;
        }
        PermissionUtils.TipInfo config = new PermissionUtils.TipInfo(
                "注意:",
                "拍照需要拍摄权限",
                "不拍了",
                "打开权限"
        );
        PermissionUtils.requestPermissions(context, new PermissionListener() {
            @Override
            public void onGranted(@NonNull String[] permissions) {
                Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDenied(@NonNull String[] permissions) {
                Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
            }
        }, new String[]{"android.permission.CAMERA"}, true, config);
        return false;
    }

    private void takePhoto(int requestId) {
        if (checkCameraPermission()) {
            CAMERA_DIR.mkdirs();// 创建照片的存储目录
            photoFile = new File(CAMERA_DIR, getPhotoFileName());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            // for android 24
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                Uri contentUri = FileProvider.getUriForFile(context,
                        "com.driftbottle.app.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            }
            callback.startActivityForResult(intent, requestId);
        }

    }

    /**
     * Ignores results other than RESULT_OK. It uses the Intent's Uri if present, and otherwise the
     * Uri of photoFile. Photo and crop results are decoded and uploaded. Avatar picks and captures
     * go to the cropper, whose result returns here as REQUEST_CROP. Any exception is printed and
     * dropped.
     */
    public void handleActivityResult(int requestId, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (null != data) {
                    uri = data.getData();
                    Logger.info("onActivityResult", "null != data uri =" + uri);
                }
                if (null == uri) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(photoFile);
                    } else {
                        uri = FileProvider.getUriForFile(context,
                                "com.driftbottle.app.fileprovider", photoFile);
                    }
                    Logger.info("onActivityResult", "data uri == null currentFile uri=" + uri);
                }
                switch (requestId) {
                    case REQUEST_PICK_PHOTO:
                    case REQUEST_TAKE_PHOTO:
                    case REQUEST_CROP:
                        // If decoding fails, uploadBitmap stays null, nothing is sent, and new
                        // picks remain allowed.
                        uploadBitmap = ImageUtils.loadBitmapFromUri(uri, context);
                        if (uploadBitmap != null) {
                            // Type 11 marks a cropped avatar and 13 an album photo.
                            uploadStream(requestId == REQUEST_CROP ? 11 : 13, ImageUtils.toJpegStream(uploadBitmap));
                        } else {
                            Logger.info("onActivityResult", "currentUpload == null");
                        }
                        break;

                    case REQUEST_PICK_AVATAR:
                    case REQUEST_TAKE_AVATAR:
                        cropPhoto(uri, REQUEST_CROP);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadStream(int type, InputStream stream) {
        // The response returns to onResponse under the action "upload".
        ApiRequest uploadApi = new ApiRequest(context, ProfileViewPhoto.this, "upload");
        uploadApi.setStream(stream);
        uploadApi.addParam("type", type);
        ChatApi.getInstance().dispatch(uploadApi);
    }

    private void deletePhoto(String key) {
        // Only one pending delete is tracked. A second call before the first response replaces
        // this key.
        this.pendingDeleteKey = key;
        ApiRequest deleteFileApi = new ApiRequest(context, this, "delFile");
        deleteFileApi.addParam("key", key);
        ChatApi.getInstance().dispatch(deleteFileApi);
    }

    /**
     * Asks a crop activity for a 1:1 area scaled to 500x500 and saved as JPEG. The image is
     * written to a new file in the session image directory instead of being returned as data. That
     * file becomes photoFile, so handleActivityResult can locate the crop output when the result
     * has no Uri.
     */
    private void cropPhoto(Uri uri, int requestId) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");// 开启裁剪
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);// 裁剪框比例
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        photoFile = new File(userSession.getImageDir(), getPhotoFileName());
        // 以下是赋值裁剪完保存的路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop activity read a content Uri that came from the FileProvider on API 24
            // and later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        intent.putExtra("return-data", false);

        callback.startActivityForResult(intent, requestId);
    }

    /**
     * Implemented by the host. onPhotoUpdated receives each key returned by an upload.
     * startActivityForResult must launch the intent so that its result reaches
     * handleActivityResult with the same request code.
     */
    public static interface PhotoCallback {

        public void onPhotoUpdated(String result);

        public void startActivityForResult(Intent data, int requestCode);
    }
}
