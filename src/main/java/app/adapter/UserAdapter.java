/*
 * Fills one row per UserProfile by reusing a conversation-row layout through a cached holder. In
 * that layout the time field shows age and height, and the message field shows the profile text.
 * Each bind resets the avatar to the default head drawable, then asks ImageLoader to display the
 * user's avatar URL unless the parent list reports that it is only measuring.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.ModifyListView;

import java.util.List;

import app.image.ImageLoader;
import app.model.UserProfile;

/**
 * User list rows (follows, fans, visitors, the user wall): avatar, name, age and height, and the
 * profile text. Uses the conversation row layout; the unread badge stays hidden.
 */
public class UserAdapter extends BaseAdapter {

	public static class UserViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView info;
		public TextView profile;
	}

	public Context context;
	public LayoutInflater inflater;
	public List<UserProfile> users;
	/**
	 * Passed to ImageLoader.display as the size argument for every row; it is public, so callers
	 * can change it before the list binds.
	 */
	public int avatarSize = 40;

	public UserAdapter(Context context, List<UserProfile> users) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.users = users;
		this.context = context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder;
		UserProfile user = users.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_ta, null);
			holder = new UserViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.taname);
			holder.info = (TextView) convertView.findViewById(R.id.lastTime);
			holder.profile = (TextView) convertView.findViewById(R.id.lastMsg);
			// This runs only when the row is inflated; recycled rows keep the badge hidden because
			// nothing here shows it again. INVISIBLE keeps the badge's space in the layout.
			convertView.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}
		// A VIP user gets " VIP" appended, e.g. name "x" becomes "x VIP".
		holder.name.setText(user.getName() + (user.isVip() ? " VIP" : ""));
		// For example, age 25 and height 170 give "25岁 170cm".
		holder.info.setText(user.getAge() + "岁 " + user.getHeight() + "cm");
		holder.profile.setText(user.getProfile());
		// The reset means a recycled row shows the default head rather than the previous user's
		// picture until the new one loads.
		holder.avatar.setImageResource(R.drawable.head);
		// Rows built only to measure the list are not worth an image download.
		if (!(parent instanceof ModifyListView) || !((ModifyListView) parent).isMeasuring()) {
			ImageLoader.getInstance(context).display(holder.avatar,
					UserProfile.buildUserAvatarUrl(user.getUsername()), avatarSize);
		}
		return convertView;
	}
}
