/*
 * Shows a received bottle message in a dialog and lets the user reply or close it through two
 * abstract callbacks. The constructor inflates the layout, binds views into fields and a
 * ChatViewHolder, then fills them from the message. That means the sender avatar and name, a tag
 * row for bottle types above 0, and a body that is a clickable promotion, an audio clip, a picture
 * or plain text. Audio goes through one lazily created AudioPlayer per dialog, while a static
 * playingKey records the clip in progress across all dialogs; dismiss stops and releases the
 * player first. Shared-book items are handed to VoiceService for background playback.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.TaProfileActivity;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CustomText;

import app.image.FileCache;
import app.image.ImageLoader;
import app.image.VoiceLoader;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.UserProfile;
import app.util.AudioPlayer;
import app.util.Logger;

public abstract class BottleReceiveDialog extends Dialog {

    public Context context;
    /**
     * The OK and photo listeners read this field at click time, by which point the constructor has
     * assigned it.
     */
    public ChatMessage bottle;
    public TextView nameView, profileView;
    public ImageView photo;

    public EditText replyInput;
    public ChatViewHolder chatViews;
    public Button okButton, cancelButton;

    // 音频播放状态
    public static String playingKey;// 正在播放的录音key
    /**
     * Holds the animation of the clip tapped last; a new tap stops it first, and stopPlayback
     * returns it to its first frame.
     */
    public AnimationDrawable voiceAnimation;// 播放动画
    /**
     * Created on first play and released and nulled by stopPlayback, so a later play builds a
     * fresh player.
     */
    public AudioPlayer voicePlayer;// 播放器

    public TextView age, vipIcon;

    public BottleReceiveDialog(Context context, ChatMessage bottle) {
        super(context, R.style.mian_dialog);
        chatViews = new ChatViewHolder();
        this.context = context;
        // Back closes the dialog without calling onReply or onCancelled, but playback still stops
        // because cancelling goes through dismiss.
        setCancelable(true);
        setContentView(R.layout.dialog_bottle_receiver);
        // Views must be bound before bindBottle fills them.
        bindViews();

        this.bottle = bottle;

        bindBottle(bottle);

        // Makes the window wrap its content in both directions.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    public abstract void onReply(String reply);

    public abstract void onCancelled();

    private void bindViews() {

        photo = (ImageView) findViewById(R.id.photo);
        age = (TextView) findViewById(R.id.age);
        vipIcon = (TextView) findViewById(R.id.vip_icon);
        nameView = (TextView) findViewById(R.id.taname);
        profileView = (TextView) findViewById(R.id.profile);

        replyInput = (EditText) findViewById(R.id.et_uname);

        chatViews.content = (CustomText) findViewById(R.id.chatcontent);
        chatViews.photoView = (ImageView) findViewById(R.id.rec_img);
        chatViews.audioView = (ImageView) findViewById(R.id.rec_audio);
        chatViews.audioLoading = (TextView) findViewById(R.id.rec_audio_loading);
        chatViews.loading = false;

        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String reply = replyInput.getText().toString().trim();
                // An empty reply is refused only for bottle type 3, the type whose bindBottle path
                // reveals the reply input; for example, type 1 with blank input still calls
                // onReply("").
                if (!reply.equals("") || bottle.getBottleType() != 3) {
                    onReply(reply);
                    dismiss();
                } else {
                    Toast.makeText(context, "回复是空的，说点什么吧", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancelled runs before dismiss, so it sees the dialog still open and playback
                // not yet stopped.
                onCancelled();
                dismiss();
            }
        });

    }

    @Override
    public void dismiss() {
        stopPlayback();
        super.dismiss();
    }

    private void bindBottle(ChatMessage bottle) {
        ImageLoader.getInstance(context).display(photo,
                UserProfile.buildUserAvatarUrl(bottle.getSender()),
                6);
        // The attachment field carries the sender's display name here; the profile intent below
        // passes it again as "name".
        nameView.setText(bottle.getAttachment());

        if (bottle.getBottleType() > 0) {
            // Each row pairs a drawable with a string and is indexed by getArgs(); types 1 and 2
            // read a row, so args must lie in 0 to 8 for them, while type 3 ignores it.
            int[][] styleResources = new int[][]{{R.drawable.send_happy, R.string.send_happy}, {R.drawable.send_trouble, R.string.send_trouble}, {R.drawable.send_worry, R.string.send_worry},
                    {R.drawable.send_loli, R.string.send_loli}, {R.drawable.send_maiden, R.string.send_maiden}, {R.drawable.send_mature, R.string.send_mature},
                    {R.drawable.send_boy, R.string.send_boy}, {R.drawable.send_young, R.string.send_young}, {R.drawable.send_old, R.string.send_old}};
            ImageView ivArgs = (ImageView) findViewById(R.id.iv_args);
            TextView tvArgs = (TextView) findViewById(R.id.tv_args);
            findViewById(R.id.lay_args).setVisibility(View.VISIBLE);
            String text = "";
            int argsId = bottle.getArgs();
            // Type 3 carries gold: it reveals the reply input and shows the gold count with a gold
            // icon instead of a style row.
            if (bottle.getBottleType() == 3) {
                replyInput.setVisibility(View.VISIBLE);
                ivArgs.setBackgroundResource(R.drawable.ic_gold_icon);
                text = "赏金币" + bottle.getGold() + "个";

            } else if (bottle.getBottleType() == 2) {
                // Type 2 prefixes the row's label with fixed text, while type 1 below shows the
                // label alone.
                ivArgs.setBackgroundResource(styleResources[argsId][0]);
                text = "期待" + context.getResources().getString(styleResources[argsId][1]);

            } else if (bottle.getBottleType() == 1) {
                ivArgs.setBackgroundResource(styleResources[argsId][0]);
                text = context.getResources().getString(styleResources[argsId][1]);
            }
            // Types above 3 leave the text empty and set no icon, though the row is already
            // visible.
            tvArgs.setText(text);
        }

        bindContent(bottle);


        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,TaProfileActivity.class);
                intent.putExtra("user", bottle.getSender());
                intent.putExtra("name", bottle.getAttachment());
                intent.putExtra("nochat","1");
                context.startActivity(intent);
            }
        });

    }

    private void bindContent(final ChatMessage bottle) {
        // Content type 2 shows the extra text and opens the application's pay package activity on
        // tap; audio and photo views are hidden.
        if (bottle.getContentType() == 2) {// 广告 - 充值VIP
            chatViews.content.setVisibility(View.VISIBLE);
            chatViews.content.setText(bottle.getExtra());
            chatViews.audioView.setVisibility(View.GONE);
            chatViews.photoView.setVisibility(View.GONE);
            chatViews.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, MsApplication.getInstance().getPayPackageActivityClass());
                    context.startActivity(intent);
                }
            });

        } else {// 普通信息

            chatViews.content.setGravity(Gravity.LEFT);
            // Only media type 0 picks a body view by message type; other media types keep the
            // views as the layout declares them, though the sharebook and pay checks below still
            // run.
            if (bottle.getMediaType() == 0) {

                MessageType tp = bottle.getMessageType();
                if (tp == MessageType.Audio) {
                    chatViews.audioView.setVisibility(View.VISIBLE);
                    chatViews.photoView.setVisibility(View.GONE);
                    chatViews.content.setVisibility(View.GONE);

                    // The "keyid" option names the clip; both the play-state check below and the
                    // voice loader use it.
                    final String key = bottle.getOptions().getString("keyid");
                    final AnimationDrawable animation = (AnimationDrawable) chatViews.audioView
                            .getBackground();

                    // Resets this clip's animation to its first frame unless key ends with
                    // playingKey; with no clip playing, the animation is left as it is.
                    if (playingKey != null) {
                        if (!key.endsWith(playingKey)) {
                            animation.stop();
                            animation.selectDrawable(0);
                        }
                    }

                    chatViews.audioView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Returns the previously tapped clip's animation to its first
                                    // frame before this clip's animation becomes current.
                                    if (voiceAnimation != null) {
                                        voiceAnimation.stop();
                                        voiceAnimation.selectDrawable(0);

                                    }
                                    voiceAnimation = animation;
                                    // An existing player is pointed at this animation; a new
                                    // player gets it from its constructor in playVoiceInternal.
                                    if (voicePlayer != null)
                                        voicePlayer.setAnimation(animation);
                                    playVoiceMessage(BottleReceiveDialog.this,
                                            bottle.getSender(), chatViews,
                                            chatViews.audioLoading, key);
                                }
                            });
                } else if (tp == MessageType.Picture) {// 图片
                    chatViews.photoView.setVisibility(View.VISIBLE);
                    chatViews.audioView.setVisibility(View.GONE);
                    chatViews.content.setVisibility(View.GONE);

                    final String key = bottle.getOptions().getString("keyid");

                    // With an empty key no image is requested, but the tap handler is still
                    // attached and opens the viewer with that key.
                    if (!TextUtils.isEmpty(key))
                        loadImage(chatViews.photoView, key);
                    chatViews.photoView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,
                                    ViewPagerActivity.class);
                            // Builds a one-item album string for the viewer; key abc gives
                            // {'item':'abc'}, with a trailing comma, and the user extra prefixes
                            // the sender id with U.
                            intent.putExtra("alum", "{'item':'" + key + "'},");
                            intent.putExtra(
                                    "user",
                                    "U" + bottle.getSender());
                            intent.putExtra("index", 0);
                            context.startActivity(intent);
                        }
                    });

                } else {
                    chatViews.content.setVisibility(View.VISIBLE);
                    chatViews.photoView.setVisibility(View.GONE);
                    // Text messages also hide the whole audio row container, not just the audio
                    // view.
                    findViewById(R.id.rec_audio_layout_data).setVisibility(
                            View.GONE);
                    chatViews.content.setText(bottle.getContent());
                }
            }

            // Checked for every content type except 2; when "utype" is "sharebook", a tap on the
            // body starts background playback of the item's url under its name.
            if (bottle.getOptions().getString("utype").equals("sharebook")) {
                chatViews.content.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        openSharebook(BottleReceiveDialog.this, bottle
                                .getOptions().getString("url"), bottle
                                .getOptions().getString("name"));
                    }
                });
            }

            // A paid message younger than 432500000 ms gets a tap that opens the application's
            // launch intent; being attached after the sharebook listener, it replaces that one
            // when both apply.
            if (bottle.getOptions().getInt("pay") == 1
                    && System.currentTimeMillis() - bottle.getCreateTime() < 432500000L) {

                final Intent launchIntent = MsApplication.getInstance().getLaunchIntent(context);
                // A null launch intent leaves any earlier body listener in place.
                if (launchIntent != null) {
                    chatViews.content.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            context.startActivity(launchIntent);
                        }
                    });
                }
            }

        }
    }

    /**
     * Groups the body views so the play path can take them together and track whether a clip is
     * still loading.
     */
    public static class ChatViewHolder {

        public CustomText content;
        public ImageView photoView;
        public ImageView audioView;
        public TextView audioLoading;
        /**
         * Set while a clip downloads; playVoiceInternal returns early on taps until the load
         * callback clears it.
         */
        public boolean loading;
    }

    /**
     * Static entry used by the sharebook click listener; it forwards to the instance's
     * background-playback method.
     */
    public static void openSharebook(BottleReceiveDialog bottleReceiveDialog,
                                     String url, String name) {
        bottleReceiveDialog.startBackgroundPlayback(url, name);

    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        // Stops the player only if playing, then always releases and drops it so the next play
        // creates a new one; the animation goes back to its first frame.
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        if (voiceAnimation != null) {
            voiceAnimation.stop();
            voiceAnimation.selectDrawable(0);

        }
    }

    /**
     * Picture keys become URLs through buildKeyUrl, while voice keys use buildPhotoUrl.
     */
    private void loadImage(ImageView imageView, String key) {
        ImageLoader.getInstance(context).display(imageView,
                UserProfile.buildKeyUrl(key), 0);
    }

    /**
     * 播放音频 *
     */
    private void playVoiceInternal(String sender, ChatViewHolder views,
                                   TextView audioLoading, String keyid) {
        // Created on first play with the animation current at that moment.
        if (voicePlayer == null)
            voicePlayer = new AudioPlayer(voiceAnimation);
        // Tapping the clip that is playing stops it and clears playingKey, acting as a toggle;
        // tapping another clip stops the current one and goes on to load the new one.
        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
            if (keyid.equals(playingKey)) {
                playingKey = null;
                return;
            }
        }
        // A load in progress blocks further taps, including taps on a different clip, because
        // every clip in this dialog shares one ChatViewHolder.
        if (views.loading) {
            return;
        }
        views.loading = true;
        // Recorded when loading starts, so a second tap on this clip while it plays is treated as
        // a stop.
        playingKey = keyid;
        audioLoading.setVisibility(View.VISIBLE);
        VoiceLoader.getInstance(context).load(UserProfile.buildPhotoUrl(keyid),
                new VoiceLoader.VoiceCallback() {

                    @Override
                    public void onLoaded(byte[] data, String file) {
                        // Null data, or a dialog already dismissed (its player released), plays
                        // nothing, but the loading flag and indicator are still cleared.
                        if (data != null && voicePlayer != null) {
                            Logger.info(
                                    "getVoiceUrl",
                                    UserProfile
                                            .buildPhotoUrl(keyid));
                            // The clip plays from the file cache directory under the file name the
                            // loader derives from the URL, not from the returned bytes.
                            String voiceUrl = VoiceLoader
                                    .fileNameOf(UserProfile
                                            .buildPhotoUrl(keyid));
                            getVoicePlayer(BottleReceiveDialog.this).play(
                                    0,
                                    FileCache.getInstance(context).getDirPath() + "/" + voiceUrl);
                            voiceAnimation.start();
                        }
                        views.loading = false;
                        audioLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(int status) {
                    }
                });

    }

    /**
     * 后台播放 *
     */
    private void startBackgroundPlayback(String url, String name) {

        // VoiceService gets the url, the title under "tit", and MSG = MSG_PLAY.
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("url", url);
        intent.putExtra("tit", name);
        intent.putExtra("MSG", VoiceService.MSG_PLAY);
        context.startService(intent);
        Toast.makeText(context, "进入后台播放，(停止或播放)可以在通知栏操作", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Static wrapper used by the audio click listener; it forwards every argument to the
     * instance's playVoiceInternal.
     */
    public static void playVoiceMessage(BottleReceiveDialog bottleReceiveDialog,
                                        String sender, ChatViewHolder views, TextView audioLoading, String keyid) {

        bottleReceiveDialog.playVoiceInternal(sender, views, audioLoading,
                keyid);
    }

    /**
     * Returns the dialog's current player, which is null after stopPlayback; the load callback
     * calls it only after checking voicePlayer is not null.
     */
    public static AudioPlayer getVoicePlayer(BottleReceiveDialog bottleReceiveDialog) {
        return bottleReceiveDialog.voicePlayer;
    }
}
