/*
 * Shows one avatar per Visit. Each bind resets the image to the default head drawable and then has
 * ImageLoader display the visiting user's avatar URL.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.driftbottle.app.R;

import java.util.List;

import app.image.ImageLoader;
import app.model.Visit;
import app.model.UserProfile;

/**
 * Avatars of the latest visitors on the Me page.
 */
public class VisitAdapter extends BaseAdapter {

	public Context context;
	public LayoutInflater inflater;
	public List<Visit> visits;

	public VisitAdapter(Context context, List<Visit> visits) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.visits = visits;
		this.context = context;
	}

	@Override
	public int getCount() {
		return visits.size();
	}

	@Override
	public Object getItem(int position) {
		return visits.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept, so the avatar view is looked up on every bind; a recycled view is
		// reused as it is.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_meet_user, null);
		}
		ImageView avatar = (ImageView) convertView.findViewById(R.id.photo);
		avatar.setImageResource(R.drawable.head);
		UserProfile user = visits.get(position).getUser();
		// The size argument is fixed at 6 here, unlike UserAdapter's avatarSize.
		ImageLoader.getInstance(context).display(avatar, UserProfile.buildUserAvatarUrl(user.getUsername()), 6);
		return convertView;
	}
}
