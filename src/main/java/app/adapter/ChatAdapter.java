/*
 * Binds a list of chat messages to recycled row views that all share one layout. The message
 * direction decides whether a row is a received bubble, a sent bubble, a centred time stamp or a
 * centred tip. Inside a bubble, the message type decides which single part shows: text, picture,
 * audio, video or red packet. Taps on these parts open viewers, start voice or video downloads, or
 * open a red packet dialog. Voice playback state is shared across rows through the player, the
 * current animation and the static current key. Each finished voice load calls
 * notifyDataSetChanged, and the rebind that follows resets the speaker icons of other rows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;
import com.meta.chat.MainActivity;
import com.meta.chat.MySuccessActivity;
import com.meta.chat.VideoViewActivity;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.CustomText;

import java.net.URLDecoder;
import java.util.List;

import app.config.ApiConfig;
import app.image.FileCache;
import app.image.ImageLoader;
import app.image.Preferences;
import app.image.VoiceLoader;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserProfile;
import app.util.AudioPlayer;
import app.util.DateFormatter;
import app.util.Logger;
import app.widget.RedPackOpenDialog;

/**
 * Subclasses supply the avatar-tap and resend handling; stopPlayback is the only method here that
 * releases the player.
 */
public abstract class ChatAdapter extends BaseAdapter {
	public Context context;
	/**
	 * The caller's list is stored as given and read directly by getCount, getItem and getView, so
	 * any change to it shows only after notifyDataSetChanged.
	 */
	public List<ChatMessage> messages;
	public LayoutInflater inflater;
	public Preferences dataCache;

	/**
	 * The player is created lazily by the first playVoice call and set back to null by
	 * stopPlayback; the load callback checks for null before playing.
	 */
	public AudioPlayer player;
	/**
	 * This field is static, so every adapter instance shares it. It holds the key of the clip last
	 * started, or null after a clip is toggled off. On rebind, rows whose audio key does not end
	 * with it have their speaker animation rewound.
	 */
	public static String currentKey;
	/**
	 * Holds the speaker animation of the audio row tapped last; a new tap rewinds the previous one
	 * to frame 0 before replacing it.
	 */
	public AnimationDrawable currentAnimation;
	public String talkId;
	public ChatAdapter(Context context, List<ChatMessage> messages, String talkId) {
		// The inflater is fetched from the context's system service once and reused for every new
		// row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messages = messages;
		this.context = context;
		this.talkId = talkId;
		dataCache = new Preferences(context);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id stops pointing at the same message once items are
		// inserted or removed.
		return position;
	}

	/**
	 * Each field keeps the first avatar bitmap the image loader returns and is set directly on
	 * later rows; while a field is null, every bind asks the loader again.
	 */
	public Bitmap pictureBitmap, coverBitmap;
	/**
	 * This value is passed to ImageLoader.display for avatars only; thumbnails pass 0 instead.
	 */
	public int imageSize = 40;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMessage message = messages.get(position);

		ViewHolder holder;
		// A row is inflated once and its child views are looked up once. The holder is stored in
		// the view's tag, so recycled rows skip findViewById. Because a recycled row may have
		// shown another kind of message, each build method sets the visibility of the parts it
		// uses.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_chat_letter, null);

			holder.avatarTa = (ImageView) convertView.findViewById(R.id.head_ta);
			holder.avatarMe = (ImageView) convertView.findViewById(R.id.head_me);
			holder.timeWarning = (TextView) convertView.findViewById(R.id.msgwarning);
			holder.recLayout = (LinearLayout) convertView.findViewById(R.id.lay_rec_chatcontent);
			holder.sendLayout = (LinearLayout) convertView.findViewById(R.id.lay_send_chatcontent);
			holder.chatContent = (CustomText) convertView.findViewById(R.id.chatcontent);
			holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.resendButton = (ImageView) convertView.findViewById(R.id.reSend);

			holder.recImage = (ImageView) convertView.findViewById(R.id.rec_img);
			holder.recAudio = (ImageView) convertView.findViewById(R.id.rec_audio);
			holder.recAudioLoading = (TextView) convertView.findViewById(R.id.rec_audio_loading);
			holder.sendImage = (ImageView) convertView.findViewById(R.id.send_img);
			holder.sendAudio = (ImageView) convertView.findViewById(R.id.send_audio);
			holder.sendAudioLoading = (TextView) convertView.findViewById(R.id.send_audio_loading);

			holder.recVideoLayout = (RelativeLayout) convertView.findViewById(R.id.rec_video_layout_data);
			holder.recVideo = (ImageView) convertView.findViewById(R.id.rec_video);
			holder.recVideoLoading = (CircleProgress) convertView.findViewById(R.id.rec_video_loading);
			holder.recVideoDuration = (TextView) convertView.findViewById(R.id.rec_video_duration);
			holder.sendVideoLayout = (RelativeLayout) convertView.findViewById(R.id.send_video_layout_data);
			holder.sendVideo = (ImageView) convertView.findViewById(R.id.send_video);
			holder.sendVideoLoading = (CircleProgress) convertView.findViewById(R.id.send_video_loading);
			holder.sendVideoDuration = (TextView) convertView.findViewById(R.id.send_video_duration);

			holder.recRedpackLayout = (RelativeLayout) convertView.findViewById(R.id.rec_redpack_layout);
			holder.recRedpackTitle = (TextView) convertView.findViewById(R.id.rec_redpack_title);
			holder.recRedpackTip = (TextView) convertView.findViewById(R.id.rec_redpack_tip);
			holder.recRedpackLayer = convertView.findViewById(R.id.rec_redpack_transparent_layer);

			holder.sendRedpackLayout = (LinearLayout) convertView.findViewById(R.id.send_redpack_layout);
			holder.sendRedpackTitle = (TextView) convertView.findViewById(R.id.send_redpack_title);

			// A freshly inflated row has no clip load pending.
			holder.voicePlaying = false;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Direction selects the row kind: 0 is received, 3 is a time stamp, 4 is a tip. Any other
		// value, including 2, is drawn as a sent bubble.
		if (message.getDirection() == 0) {
			return buildReceiveView(message, convertView, holder);
		} else if (message.getDirection() == 3) {
			return buildTimeView(message, convertView, holder);
		} else if (message.getDirection() == 4) {
			return buildTipView(message, convertView, holder);
		} else {
			return buildSendView(message, convertView, holder);
		}
	}

	/**
	 * Shows only the send half of the row and binds the user's own avatar. For media type 0,
	 * exactly one of the text, audio, video, picture or red packet parts is shown. A non-empty
	 * extra text becomes a tappable line under the bubble.
	 */
	private View buildSendView(final ChatMessage message, View convertView, final ViewHolder holder) {
		// The time view is hidden and the body shown because a recycled row may have been a time
		// row or a tip row.
		convertView.findViewById(android.support.v4.R.id.time).setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.item_chat_letter_receiver).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_chat_letter_send).setVisibility(View.VISIBLE);

		loadCover(holder.avatarMe);
		holder.avatarMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMessageClick(v, message);
			}
		});
		// Direction 2 gets a resend button. Its listener is rebound on every bind because the
		// recycled view may still hold another message's listener.
		if (message.getDirection() == 2) {
			holder.resendButton.setVisibility(View.VISIBLE);
			holder.resendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onResendClick(message);
				}
			});
		} else {
			holder.resendButton.setVisibility(View.GONE);
		}
		if (message.getMediaType() == 0) {
			MessageType type = message.getMessageType();
			// Picture, video and red packet parts draw their own content, so the bubble background
			// is cleared for them; text and audio keep the bubble.
			if (type == MessageType.Picture || type == MessageType.Video || type == MessageType.Redpack) {
				holder.sendLayout.setBackgroundResource(R.color.transparent);
			} else {
				holder.sendLayout.setBackgroundResource(R.drawable.msg_me);
			}
			if (type == MessageType.Audio) {
				holder.sendAudio.setVisibility(View.VISIBLE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);
				// The keyid option names the voice clip; playVoice uses it to build the download
				// URL and compares it with currentKey.
				final String keyId = message.getOptions().getString("keyid");
				final AnimationDrawable background = (AnimationDrawable) holder.sendAudio.getBackground();
				// A recycled row may still be animating for a different clip. Its animation is
				// stopped on the first frame unless this clip's key ends with currentKey. While
				// currentKey is null, nothing is reset here.
				if (currentKey != null && !keyId.endsWith(currentKey)) {
					background.stop();
					background.selectDrawable(0);
				}
				holder.sendAudio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The previously tapped row's speaker is rewound, then this row's
						// animation becomes current. On the first tap the player is still null, so
						// this assignment is what passes the animation to the AudioPlayer
						// constructor inside playVoice.
						if (null != currentAnimation) {
							currentAnimation.stop();
							currentAnimation.selectDrawable(0);
						}
						currentAnimation = background;
						if (null != player) {
							player.setAnimation(background);
						}
						playVoice(message.getSender(), holder, holder.sendAudioLoading, keyId);
					}
				});
			} else if (type == MessageType.Video) {
				holder.sendVideoLayout.setVisibility(View.VISIBLE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);

				final String videoKey = message.getOptions().getString("videokeyid");
				final String coverKey = message.getOptions().getString("coverkeyid");
				// Integer division by 1000 drops the remainder: 7500 becomes 7, which is then
				// padded to "07".
				int duration = message.getOptions().getInt("duration");
				duration /= 1000;
				String timeStr = duration + "";
				if (duration < 10) {
					timeStr = "0" + duration;
				}
				// The duration view stays hidden here; playVideo reuses it to show a text when the
				// download returns no data.
				holder.sendVideoDuration.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(coverKey)) {
					loadThumbnail(holder.sendVideo, coverKey);
				}
				holder.sendVideoLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						playVideo(message, holder.sendVideoDuration, holder.sendVideoLoading, videoKey);
					}
				});
			} else if (type == MessageType.Picture) {
				holder.sendImage.setVisibility(View.VISIBLE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				holder.contentLayout.setVisibility(View.GONE);

				final String key = message.getOptions().getString("keyid");
				// An empty key leaves the image view showing whatever the recycled row had loaded.
				if (!TextUtils.isEmpty(key)) {
					loadThumbnail(holder.sendImage, key);
				}
				holder.sendImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, ViewPagerActivity.class);
						// The viewer receives a one-item alum string built from this key, the
						// sender prefixed with U, and index 0. For key abc the alum value is
						// {'item':'abc'}, including the trailing comma.
						String alum = "{'item':'" + key + "'},";
						i.putExtra("alum", alum);
						i.putExtra("user", "U" + message.getSender());
						i.putExtra("index", 0);
						context.startActivity(i);
					}
				});
			} else if (type == MessageType.Redpack) {
				holder.sendImage.setVisibility(View.GONE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);

				// The red packet is rebuilt from the redpackobj option text on every bind; the
				// send side shows only its title.
				String redpackjson = message.getOptions().getString("redpackobj");
				RedPacket pack = new RedPacket(redpackjson);
				holder.sendRedpackTitle.setText(pack.getTitle());
			} else {
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				// A new CustomText with the chatcontent id replaces all children of the content
				// layout on each bind, so a recycled row never shows two texts.
				CustomText t = new CustomText(context);
				t.setTextColor(Color.parseColor("#303030"));
				t.setId(R.id.chatcontent);
				t.setText(message.getContent());
				holder.contentLayout.removeAllViews();
				holder.contentLayout.addView(t);

			}
		}

		// When the utype option is sharebook, a tap sends the url and name options to background
		// playback.
		if (message.getOptions().getString("utype").equals("sharebook")) {
			holder.contentLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startBackgroundPlayback(message.getOptions().getString("url"), message.getOptions().getString("name"));
				}
			});
		}

		// The extra text is URL-decoded and then rendered as HTML, so any markup in it shows as
		// styled text.
		if (!TextUtils.isEmpty(message.getExtra())) {
			holder.timeWarning.setVisibility(View.VISIBLE);
			String txt = URLDecoder.decode(message.getExtra());
			Spanned result = Html.fromHtml(txt);
			holder.timeWarning.setText(result);
			holder.timeWarning.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					// The tap target is picked by comparing the raw, undecoded extra with three
					// string resources; any other text opens MainActivity.
					if (message.getExtra().equals(context.getString(R.string.gzh_text))) {
						intent.setClass(context, WebActivity.class);
						intent.putExtra("url", ApiConfig.SHARE_URL);
						intent.putExtra("title", "关注公众号");
					} else if (message.getExtra().equals(context.getString(R.string.profile_text))) {
						intent.putExtra("tag", "Me");
						intent.setClass(context, MainActivity.class);
					} else if (message.getExtra().equals(context.getString(R.string.photo_text))) {
						intent.setClass(context, MySuccessActivity.class);
						intent.putExtra("profileType", "photo");
					} else {
						intent.setClass(context, MainActivity.class);
					}
					context.startActivity(intent);
				}
			});
		} else {
			holder.timeWarning.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Shows only the receive half of the row and binds the sender's avatar. Content type 2 is
	 * drawn as a locked message. Otherwise media type 0 picks one part as on the send side, and
	 * adds red packet state and paid-message taps.
	 */
	private View buildReceiveView(final ChatMessage message, View convertView, final ViewHolder holder) {
		convertView.findViewById(android.support.v4.R.id.time).setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.item_chat_letter_receiver).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.item_chat_letter_send).setVisibility(View.GONE);

		loadPicture(holder.avatarTa, message.getSender());
		holder.avatarTa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessageClick(v, message);
			}
		});
		// For a locked message, the extra text takes the place of the content and every media part
		// is hidden.
		if (message.getContentType() == 2) {
			holder.chatContent.setVisibility(View.VISIBLE);
			holder.recLayout.setBackgroundResource(R.drawable.msg_ta_lock);
			holder.chatContent.setText(message.getExtra());
			holder.timeWarning.setVisibility(View.GONE);
			holder.recAudio.setVisibility(View.GONE);
			holder.recImage.setVisibility(View.GONE);
			holder.recVideoLayout.setVisibility(View.GONE);
			holder.recRedpackLayout.setVisibility(View.GONE);

			holder.recLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pay screen opens only after the shake ends. Its activity class comes
					// from the application object, not from this adapter.
					Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
					holder.recLayout.startAnimation(shakeAnimation);
					shakeAnimation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							Class<?> clazz = MsApplication.getInstance().getPayPackageActivityClass();
							context.startActivity(new Intent(context, clazz));
						}
					});
				}
			});
		} else {
			// Clears the lock listener a recycled locked row may have left behind.
			holder.recLayout.setOnClickListener(null);
			if (TextUtils.isEmpty(message.getExtra())) {
				holder.timeWarning.setVisibility(View.GONE);
			} else if (message.getContentType() < 2) {
				holder.timeWarning.setVisibility(View.VISIBLE);
				holder.timeWarning.setText(message.getExtra());
			}
			holder.chatContent.setGravity(Gravity.LEFT);
			if (message.getMediaType() == 0) {
				MessageType type = message.getMessageType();
				if (type == MessageType.Picture || type == MessageType.Video || type == MessageType.Redpack) {
					holder.recLayout.setBackgroundResource(R.color.transparent);
				} else {
					holder.recLayout.setBackgroundResource(R.drawable.msg_ta);
				}
				if (type == MessageType.Audio) {
					holder.recAudio.setVisibility(View.VISIBLE);
					holder.recImage.setVisibility(View.GONE);
					holder.recVideoLayout.setVisibility(View.GONE);
					holder.recRedpackLayout.setVisibility(View.GONE);
					holder.chatContent.setVisibility(View.GONE);

					// This is the same keyid lookup and speaker reset as on the send side; see the
					// rule above.
					final String keyId = message.getOptions().getString("keyid");
					final AnimationDrawable background = (AnimationDrawable) holder.recAudio.getBackground();
					if (currentKey != null && !keyId.endsWith(currentKey)) {
						background.stop();
						background.selectDrawable(0);
					}
					holder.recAudio.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (null != currentAnimation) {
								currentAnimation.stop();
								currentAnimation.selectDrawable(0);
							}
							currentAnimation = background;
							if (null != player) {
								player.setAnimation(background);
							}
							playVoice(message.getSender(), holder, holder.recAudioLoading, keyId);
						}
					});
				} else if (type == MessageType.Picture) {
					holder.recImage.setVisibility(View.VISIBLE);
					holder.recAudio.setVisibility(View.GONE);
					holder.recVideoLayout.setVisibility(View.GONE);
					holder.recRedpackLayout.setVisibility(View.GONE);
					holder.chatContent.setVisibility(View.GONE);

					final String key = message.getOptions().getString("keyid");
					if (!TextUtils.isEmpty(key)) {
						loadThumbnail(holder.recImage, key);
					}
					holder.recImage.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(context, ViewPagerActivity.class);
							String alum = "{'item':'" + key + "'},";
							i.putExtra("alum", alum);
							i.putExtra("user", "U" + message.getSender());
							i.putExtra("index", 0);
							context.startActivity(i);
						}
					});
				} else if (type == MessageType.Video) {
					holder.recVideoLayout.setVisibility(View.VISIBLE);
					holder.recAudio.setVisibility(View.GONE);
					holder.recImage.setVisibility(View.GONE);
					holder.recRedpackLayout.setVisibility(View.GONE);
					holder.chatContent.setVisibility(View.GONE);

					// Video binding matches the send side: whole seconds, a hidden duration view,
					// and a cover loaded only for a non-empty key.
					final String videoKey = message.getOptions().getString("videokeyid");
					final String coverKey = message.getOptions().getString("coverkeyid");
					int duration = message.getOptions().getInt("duration");
					duration /= 1000;
					String timeStr = duration + "";
					if (duration < 10) {
						timeStr = "0" + duration;
					}
					holder.recVideoDuration.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(coverKey)) {
						loadThumbnail(holder.recVideo, coverKey);
					}
					holder.recVideoLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							playVideo(message, holder.recVideoDuration, holder.recVideoLoading, videoKey);
						}
					});
				} else if (type == MessageType.Redpack) {
					holder.recImage.setVisibility(View.GONE);
					holder.recAudio.setVisibility(View.GONE);
					holder.recVideoLayout.setVisibility(View.GONE);
					holder.recRedpackLayout.setVisibility(View.VISIBLE);
					holder.chatContent.setVisibility(View.GONE);

					String redpackjson = message.getOptions().getString("redpackobj");
					RedPacket pack = new RedPacket(redpackjson);
					holder.recRedpackTitle.setText(pack.getTitle());
					// State 0 leaves the packet uncovered with an invitation tip. States 1 and 2
					// put the transparent layer over it, each with its own tip. A tap calls
					// openRedpack whatever the state.
					if (pack.getState() == 0) {
						holder.recRedpackTip.setText("查看红包");
						holder.recRedpackLayer.setVisibility(View.GONE);
					} else if (pack.getState() == 1) {
						holder.recRedpackTip.setText("红包已被领取");
						holder.recRedpackLayer.setVisibility(View.VISIBLE);
					} else if (pack.getState() == 2) {
						holder.recRedpackTip.setText("红包已过期");
						holder.recRedpackLayer.setVisibility(View.VISIBLE);
					}
					holder.recRedpackLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							openRedpack(context, message);
						}
					});
				} else {
					holder.chatContent.setVisibility(View.VISIBLE);
					holder.recAudio.setVisibility(View.GONE);
					holder.recVideoLayout.setVisibility(View.GONE);
					holder.recImage.setVisibility(View.GONE);
					holder.recRedpackLayout.setVisibility(View.GONE);
					// The audio data layout is not in the holder, so it is looked up on every
					// bind.
					convertView.findViewById(R.id.rec_audio_layout_data).setVisibility(View.GONE);

					// Any message type not handled above shows a fixed notice instead of its
					// content.
					if (type == MessageType.Text) {
						holder.chatContent.setText(message.getContent());
					} else {
						holder.chatContent.setText("不支持的消息类型");
					}
				}
			}
			if (message.getOptions().getString("utype").equals("sharebook")) {
				holder.chatContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startBackgroundPlayback(message.getOptions().getString("url"), message.getOptions().getString("name"));
					}
				});
			}
			// paid messages stay clickable for roughly five days after creation
			if (message.getOptions().getInt("pay") == 1 && (System.currentTimeMillis() - message.getCreateTime() < 432500000L)) {
				// On a paid row still inside the time window, this listener is set after the
				// sharebook one and so replaces it. When the application returns no launch intent,
				// the tap keeps whatever listener it already had.
				final Intent intent = MsApplication.getInstance().getLaunchIntent(context);
				if (intent != null) {
					holder.chatContent.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							context.startActivity(intent);
						}
					});
				}
			}
		}
		return convertView;
	}

	/**
	 * Time stamp row: hides the message body and the warning line, and shows the creation time as
	 * month, day, hour and minute.
	 */
	private View buildTimeView(ChatMessage message, View convertView, ViewHolder holder) {
		TextView time = (TextView) convertView.findViewById(android.support.v4.R.id.time);
		time.setVisibility(View.VISIBLE);
		holder.timeWarning.setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.GONE);
		time.setText(DateFormatter.format(message.getCreateTime(), "MM月dd日 HH:mm"));
		return convertView;
	}

	/**
	 * Tip row: the message content goes into the warning line and the message body is hidden.
	 */
	private View buildTipView(ChatMessage message, View convertView, ViewHolder holder) {
		TextView time = (TextView) convertView.findViewById(android.support.v4.R.id.time);
		time.setVisibility(View.VISIBLE);

		holder.timeWarning.setVisibility(View.VISIBLE);
		holder.timeWarning.setText(message.getContent());
		convertView.findViewById(R.id.msg_content).setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * The own avatar URL is built from the photo stored in Preferences. The bitmap the loader
	 * returns is cached in coverBitmap and set directly on later binds.
	 */
	private void loadCover(ImageView image) {
		if (coverBitmap != null) {
			image.setImageBitmap(coverBitmap);
		} else {
			String photo = dataCache.getPhoto();
			ImageLoader imageLoader = ImageLoader.getInstance(context);
			coverBitmap = imageLoader.display(image, UserProfile.buildUserAvatarUrl(photo), imageSize);
		}
	}

	/**
	 * buildReceiveView passes the sender as the photo value, and whichever sender's avatar loads
	 * first fills pictureBitmap.
	 */
	private void loadPicture(ImageView image, String photo) {
		if (pictureBitmap != null) {
			image.setImageBitmap(pictureBitmap);
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance(context);
			pictureBitmap = imageLoader.display(image, UserProfile.buildUserAvatarUrl(photo), imageSize);
		}
	}

	/**
	 * Thumbnails are not cached in the adapter; every bind asks the loader again, with size 0.
	 */
	private void loadThumbnail(ImageView image, String keyid) {
		ImageLoader imageLoader = ImageLoader.getInstance(context);
		imageLoader.display(image, UserProfile.buildPhotoUrl(keyid), 0);
	}

	/**
	 * Downloads the video through VoiceLoader with the progress ring visible and updated. With
	 * data, it opens VideoViewActivity on the cached file path. Without data, it shows an expiry
	 * text in the duration view, sets sort order 1 and saves the message. The ring is hidden in
	 * both cases.
	 */
	private void playVideo(final ChatMessage message, final TextView view, final CircleProgress progress, final String key) {
		final String url = UserProfile.buildThumbUrl(key);
		progress.setVisibility(View.VISIBLE);
		VoiceLoader.getInstance(context).load(url, new VoiceLoader.VoiceCallback() {
			@Override
			public void onProgress(int value) {
				progress.setMainProgress(value);
			}

			@Override
			public void onComplete(final byte[] data, final String sid) {
				if (data != null) {
					Logger.info("videoUrl", url);
					final String lastFileName = VoiceLoader.getFileName(url);
					notifyDataSetChanged();
					Intent intent = new Intent(context, VideoViewActivity.class);
					// The path joins the file cache directory with the file name VoiceLoader
					// derives from the same URL used for the download.
					intent.putExtra("dataPath", FileCache.getInstance(context).getDirPath() + "/" + lastFileName);
					context.startActivity(intent);
				} else {
					view.setText("文件已过期");
					view.setVisibility(View.VISIBLE);
					message.setSortOrder(1);
					MsApplication.getInstance().getLocalStore().updateMessage(message);
				}
				progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * One holder exists per inflated row, stored in the view's tag. The rec fields belong to the
	 * receive half and the send fields to the send half.
	 */
	public static class ViewHolder {
		public ImageView avatarTa, avatarMe;
		public TextView timeWarning;
		public LinearLayout recLayout, sendLayout;
		public CustomText chatContent;
		public RelativeLayout contentLayout;

		public ImageView recImage;
		public ImageView recAudio;
		public TextView recAudioLoading;
		public RelativeLayout recVideoLayout;
		public ImageView recVideo;
		public CircleProgress recVideoLoading;
		public TextView recVideoDuration;

		public ImageView sendImage;
		public ImageView sendAudio;
		public TextView sendAudioLoading;
		public RelativeLayout sendVideoLayout;
		public ImageView sendVideo;
		public CircleProgress sendVideoLoading;
		public TextView sendVideoDuration;

		public RelativeLayout recRedpackLayout;
		public TextView recRedpackTitle;
		public TextView recRedpackTip;
		public View recRedpackLayer;

		public LinearLayout sendRedpackLayout;
		public TextView sendRedpackTitle;

		public ImageView resendButton;
		/**
		 * True from the start of a clip load in playVoice until its callback runs, so repeated
		 * taps on this row during a load start no second load.
		 */
		public boolean voicePlaying;
	}

	/**
	 * Called for taps on either avatar, with the tapped view and the row's message.
	 */
	public abstract void onMessageClick(View msgView, ChatMessage message);

	/**
	 * Called when the resend button on a direction 2 row is tapped.
	 */
	public abstract void onResendClick(ChatMessage message);

	/**
	 * Toggles or starts a voice clip. A playing clip is stopped first, and tapping the clip that
	 * is current only clears currentKey. Otherwise the key becomes current, the loading text
	 * shows, and the clip is fetched and played from its cache file. Example: tap A, then tap B
	 * while A plays: A stops, currentKey becomes B, and B loads.
	 */
	private void playVoice(final String userId, final ViewHolder holder, final TextView loading, final String key) {
		if (player == null) {
			// The player is built with the animation the click handler has just made current.
			player = new AudioPlayer(currentAnimation);
		}
		if (player.isPlaying()) {
			player.stopPlaying();
			if (key.equals(currentKey)) {
				currentKey = null;
				return;
			}
		}
		// This check runs after the stop, so a second tap while this row is still downloading
		// stops any other clip but does not start another load.
		if (holder.voicePlaying) {
			return;
		}
		holder.voicePlaying = true;
		currentKey = key;

		loading.setVisibility(View.VISIBLE);
		VoiceLoader.getInstance(context).load(UserProfile.buildVoiceUrl(key), new VoiceLoader.VoiceCallback() {
			@Override
			public void onComplete(final byte[] data, final String sid) {
				// The player is gone once the screen is destroyed; a late clip is not played.
				if (data != null && player != null) {
					Logger.info("getVoiceUrl", UserProfile.buildVoiceUrl(key));
					String lastfilename = VoiceLoader.getFileName(UserProfile.buildVoiceUrl(key));
					player.play(0, FileCache.getInstance(context).getDirPath() + "/" + lastfilename);
					currentAnimation.start();
					// The rebind rewinds the speaker of every row whose key does not end with the
					// new currentKey.
					notifyDataSetChanged();
				}
				// The flag is cleared whether or not data arrived, so a failed load can be retried
				// by tapping again.
				holder.voicePlaying = false;
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onProgress(int value) {

			}
		});
	}

	/**
	 * Shows the open dialog for a received red packet; closing the dialog changes nothing.
	 */
	private void openRedpack(final Context context, final ChatMessage message) {
		RedPackOpenDialog d = new RedPackOpenDialog(context, message) {
			@Override
			public void onClosed() {
			}

			@Override
			public void onPackOpened(RedPacket pack) {
				// The opened packet's text is embedded in a u tag whose opt carries utype redpack
				// and the redpackobj, and the message's options JSON is emptied.
				String content = "<u opt=utype::redpack;redpackobj::" + pack.toString() + "></u>";
				message.setOptionsJson("");
				// Any "state":"0" in the packet text becomes "state":"1" before the content is
				// saved and the rows are rebound.
				content = content.replace("\"state\":\"0\"", "\"state\":\"1\"");
				message.setContent(content);
				MsApplication.getInstance().getLocalStore().updateMessage(message);
				notifyDataSetChanged();
			}
		};
		d.show();
	}

	/**
	 * Stops any playing clip, releases the player and rewinds the current speaker animation to its
	 * first frame.
	 */
	public void stopPlayback() {
		if (null != player && player.isPlaying()) {
			player.stopPlaying();
		}
		if (null != player) {
			player.release();
			// With the player set to null, the next playVoice builds a new one, and a late load
			// callback skips playing.
			player = null;
		}
		if (null != currentAnimation) {
			currentAnimation.stop();
			currentAnimation.selectDrawable(0);
		}
	}

	/**
	 * Hands playback to VoiceService with the "url", "tit" and "MSG"=MSG_PLAY extras, and tells the user
	 * that playback can be controlled from the notification bar.
	 */
	private void startBackgroundPlayback(String url, String title) {
		Intent play = new Intent(context, VoiceService.class);
		play.putExtra("url", url);
		play.putExtra("tit", title);
		play.putExtra("MSG", VoiceService.MSG_PLAY);
		context.startService(play);
		Toast.makeText(context, "进入后台播放，(停止或播放)可以在通知栏操作", Toast.LENGTH_LONG).show();
	}
}
