/*
 * Binds a list of Room meet entries to item_meet rows showing the organiser's name and avatar, the
 * subject, time, fee and after-plans. Each row takes one of two shapes from the meet's "flag".
 * With flag 0 it lists the joined users in a horizontal GridView filled by MeetUserAdapter.
 * Otherwise it shows a request button whose look comes from "state". Subclasses supply
 * onRequestMeet, which is reached only after ensureProfilePhoto passes, and taps on grid avatars
 * come back through this adapter's onItemClick.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.MySuccessActivity;
import com.meta.chat.TaProfileActivity;
import com.meta.chat.app.MsApplication;

import app.config.ApiConfig;
import app.image.ImageLoader;
import app.image.Preferences;
import app.model.MessagePart;
import app.model.Room;
import app.model.UserProfile;
import app.util.DateFormatter;
import app.util.DialogHelper;
import app.util.ImageUtils;
import app.util.Logger;

import java.util.LinkedList;
import java.util.List;

public abstract class MeetListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	/**
	 * Stored in each row's tag so that a recycled row skips the findViewById lookups.
	 */
	public static class MeetViewHolder {
		public ImageView avatar;
		public TextView dateline;
		public TextView name;
		public TextView subject;
		public TextView time;
		public TextView fee;
		public TextView plans;
		public TextView requestButton;
		public TextView usersCount;
		public View lock;
		public GridView usersList;
	}

	public Context context;
	public LayoutInflater inflater;
	public List<Room> meets;
	public Drawable defaultAvatar;
	/**
	 * Avatar edge length in dp, used both for the rounded placeholder and as the size passed to
	 * the image loader.
	 */
	public int avatarSize = 40;
	public Preferences session;

	public MeetListAdapter(Context context, List<Room> meets) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.meets = meets;
		this.context = context;
		this.session = new Preferences(context);
		if (ApiConfig.APP_ID.equals("6")) {
			avatarSize = 40;
		}
	}

	/**
	 * Builds the rounded R.drawable.head placeholder on first use and hands the same drawable to
	 * every row after that.
	 */
	private Drawable getDefaultAvatar() {
		if (defaultAvatar == null) {
			// default avatar
			defaultAvatar = ImageUtils
					.roundDrawable((BitmapDrawable) context.getResources()
							.getDrawable(R.drawable.head), DateFormatter
							.dpToPx(avatarSize));
		}
		return defaultAvatar;
	}

	@Override
	public int getCount() {
		return meets.size();
	}

	@Override
	public Object getItem(int position) {
		return meets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetViewHolder holder;
		final Room meet = meets.get(position);
		if (convertView == null) {
			holder = new MeetViewHolder();
			convertView = inflater.inflate(R.layout.item_meet, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.dateline = (TextView) convertView
					.findViewById(android.support.v4.R.id.time);
			holder.subject = (TextView) convertView
					.findViewById(R.id.tv_subject);
			holder.time = (TextView) convertView.findViewById(R.id.tv_meet_time);
			holder.fee = (TextView) convertView.findViewById(R.id.tv_pay);
			holder.plans = (TextView) convertView.findViewById(R.id.tv_end);

			holder.requestButton = (TextView) convertView
					.findViewById(R.id.btn_request_meet);
			holder.usersCount = (TextView) convertView
					.findViewById(R.id.tv_meetUsersCount);
			holder.usersList = (GridView) convertView
					.findViewById(R.id.meetUsersList);
			holder.lock = convertView.findViewById(R.id.Lock);
			convertView.setTag(holder);
		} else {
			holder = (MeetViewHolder) convertView.getTag();
		}
		// The listener is replaced on every bind so that a recycled row opens the profile for its
		// current meet. Tapping your own meet does nothing, because the owner's username equals
		// the session username.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences sess = new Preferences(context);
				String toid = meet.getUser().getString("username");
				String username = sess.getUsername();
				if (!username.equals(toid)) {
					Intent intent = new Intent(context, TaProfileActivity.class);
					intent.putExtra("name", meet.getUser().getString("name"));
					intent.putExtra("user", toid);
					context.startActivity(intent);
				}
			}
		});

		holder.dateline.setText(meet.getString("dateline"));
		holder.name.setText(meet.getUser().getString("name"));
		holder.subject.setText(meet.getString("subject"));
		holder.time.setText("时    间：" + meet.getString("time"));
		holder.fee.setText("付    款：" + meet.getString("fee"));
		holder.plans.setText("结束后：" + meet.getString("plans"));

		// The placeholder replaces whatever a reused row was showing before the loader is asked
		// for this owner's avatar.
		holder.avatar.setImageDrawable(getDefaultAvatar());
		String avatar = UserProfile.buildUserAvatarUrl(meet.getUser().getString("username"));
		ImageLoader.getInstance(context).display(holder.avatar, avatar,
				avatarSize);

		// Flag 0 shows the participant count and grid and hides the request button; any other flag
		// does the reverse.
		if (meet.getInt("flag") == 0) {
			holder.requestButton.setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_meetUsersCount_bar)
					.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.meetUsersListbar).setVisibility(View.VISIBLE);
			holder.usersCount.setText(meet.getUsers().size() + " ");

			// 约会对象
			if (meet.getUsers().size() > 0) {
				holder.usersList.setVisibility(View.VISIBLE);
				bindUsersGrid(convertView, parent, holder, meet);
				
				new Preferences(context);
				holder.usersList.setOnItemClickListener(this);
				holder.lock.setVisibility(View.GONE);
			} else {
				// With no participants the grid is hidden and not rebound, so bindUsersGrid only
				// ever receives a non-empty list.
				holder.usersList.setVisibility(View.GONE);
				holder.lock.setVisibility(View.GONE);
			}
		}
		else {
			convertView.findViewById(R.id.meetUsersListbar).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.tv_meetUsersCount_bar).setVisibility(
					View.GONE);
			holder.requestButton.setVisibility(View.VISIBLE);
			// State 0 shows the button unselected with the request label; any other state shows it
			// selected with the already-requested label.
			if (meet.getInt("state") == 0) {
				holder.requestButton.setSelected(false);
				holder.requestButton.setText("求约会");
			} else {
				holder.requestButton.setSelected(true);
				holder.requestButton.setText("已请求");
			}
			holder.requestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read again at click time. A request reaches onRequestMeet only
					// while the state is still 0 and the photo check passes.
					if (meet.getInt("state") == 0) {
						if (ensureProfilePhoto()) {
							Logger.info("meet.getInt(state)", meet.getInt("state")+"");
							onRequestMeet(v, meet);
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Handles taps only from a participant grid. Its items are the MessagePart objects that
	 * MeetUserAdapter.getItem returns, and the tapped user's profile is opened.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		// 约会
		if (adapterView.getId() == R.id.meetUsersList) {
			MessagePart user = (MessagePart) adapterView
					.getItemAtPosition(pos);
			Intent intent = new Intent(context, TaProfileActivity.class);
			intent.putExtra("name", user.getString("name"));
			intent.putExtra("user", user.getString("username"));
			context.startActivity(intent);
		}
	}

	/**
	 * Only swaps the list reference, so the caller must call notifyDataSetChanged before the rows
	 * redraw.
	 */
	public void setMeets(List<Room> meets) {
		this.meets = meets;
	}

	/**
	 * Returns true when the stored profile passes hasProStateBit8(). Otherwise it shows a confirm
	 * dialog and returns false at once, so the tapped request is dropped, not resumed after the
	 * dialog.
	 */
	private boolean ensureProfilePhoto() {
		if (!new Preferences(context).getProfile().hasProStateBit8()) {
			DialogHelper.showConfirm(
					context,
					"为了体现您的约会诚意,请先上传头像!有头像的用户约会成功几率提升3倍",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							Intent intent = new Intent();
							intent.setClass(context, MySuccessActivity.class);
							intent.putExtra("profileType", "photo");
							// For app ids 4 and 6, the target becomes the class loaded under the
							// name MainActivity, opened on its Me tag. The profileType extra stays
							// on the intent in both cases.
							if (ApiConfig.APP_ID.equals("4") ||
							    ApiConfig.APP_ID.equals("6")) { 
								intent.setClass(context, MsApplication.getInstance().loadActivityClass("MainActivity"));
								intent.putExtra("tag", "Me");
							}
							context.startActivity(intent);
							return false;
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * Called from a request-button tap, only for meets with state 0 and after the photo check
	 * passes; the subclass carries out the request.
	 */
	abstract public void onRequestMeet(View v, Room meet);

	/**
	 * Gives the grid a fresh MeetUserAdapter over a copy of the meet's users, with one column and
	 * 52 dp of width per user. For example, 3 users make a single row 156 dp wide.
	 */
	private void bindUsersGrid(View convertView, ViewGroup parent,
			final MeetViewHolder holder, Room meet) {
		List<MessagePart> users = new LinkedList<MessagePart>();
		users.addAll(meet.getUsers());
		MeetUserAdapter adapter = new MeetUserAdapter(context, users);
		holder.usersList.setAdapter(adapter);
		holder.usersList.setNumColumns(users.size());
		holder.usersList.getLayoutParams().width = DateFormatter
				.dpToPx(users.size() * 52);
	}
}
