/*
 * Binds Conversation entries to item_message_ta rows. Each row shows the text from getAvatar, a
 * formatted timestamp, getUserId as the name, an unread badge and an avatar. Avatar images are
 * requested from the shared image loader only when the list is a ModifyListView that is not
 * measuring. Otherwise the row keeps the lazily built rounded placeholder.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.ModifyListView;

import java.net.URLDecoder;
import java.util.List;

import app.image.ImageLoader;
import app.model.Conversation;
import app.model.UserProfile;
import app.util.DateFormatter;
import app.util.ImageUtils;

public class MessageListAdapter extends BaseAdapter {

	public static class MessageViewHolder {
		public TextView unread;
		public TextView lastMsg;
		public TextView taName;
		public TextView lastTime;
		public ImageView avatar;
		public View lastView;
	}

	public LayoutInflater inflater;
	public List<Conversation> conversation;
	public Drawable defaultAvatar;
	public int avatarSize = 40;
    public Context context;

	public MessageListAdapter(Context context, List<Conversation> conversation) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.conversation = conversation;
        this.context = context;
	}

	/**
	 * Creates the rounded R.drawable.head placeholder at avatarSize dp on first use, then reuses
	 * that one drawable for every row.
	 */
	private Drawable getDefaultAvatar() {
		if (defaultAvatar == null) {
			defaultAvatar = ImageUtils
					.roundDrawable((BitmapDrawable) context.getResources()
							.getDrawable(R.drawable.head), DateFormatter
							.dpToPx(avatarSize));
		}
		return defaultAvatar;
	}

	@Override
	public int getCount() {
		return conversation.size();
	}

	@Override
	public Object getItem(int position) {
		return conversation.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		Conversation session = conversation.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_ta, null);
			holder = new MessageViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.photo);
			holder.lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
			holder.lastTime = (TextView) convertView.findViewById(R.id.lastTime);
			holder.taName = (TextView) convertView.findViewById(R.id.taname);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			holder.lastView = convertView.findViewById(R.id.lastView);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		// The value is URL-decoded first and then parsed as HTML, so encoded tags render as
		// styling and are not shown literally.
		Spanned lst = Html.fromHtml(URLDecoder.decode(session.getAvatar()));
		holder.lastMsg.setText(lst);
		holder.lastTime.setText(DateFormatter.formatTimestamp(session
				.getTimestamp()));
		holder.taName.setText(session.getUserId());
		// A count of 0 or less hides the badge with INVISIBLE, not GONE, so it keeps its space and
		// the row layout does not shift.
		if (session.getUnread() > 0) {
			holder.unread.setText(session.getUnread() + "");
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.INVISIBLE);
		}
		
		holder.avatar.setImageDrawable(getDefaultAvatar());
		// With any parent other than ModifyListView no load starts and the row shows only the
		// placeholder. The avatar URL is built from getName, not from the getUserId value shown as
		// the name.
		if (parent instanceof ModifyListView
				&& !((ModifyListView) parent).isMeasuring()) {
			// do not load items that were not rendered by parent
			ImageLoader.getInstance(context).display(holder.avatar,
					UserProfile.buildUserAvatarUrl(session.getName()), avatarSize);
		}

		return convertView;
	}
}
