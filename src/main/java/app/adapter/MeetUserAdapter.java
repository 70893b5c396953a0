/*
 * Supplies the avatar cells for a meet's participant grid. Each cell inflates item_meet_user,
 * shows R.drawable.head, then asks the shared image loader for the avatar URL built from the
 * user's username. Items are the MessagePart objects themselves, so a grid click handler can read
 * the tapped user back through getItemAtPosition.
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
import app.model.MessagePart;
import app.model.UserProfile;

public class MeetUserAdapter extends BaseAdapter {

    /**
     * Kept in each cell's tag so that recycled cells skip the view lookup.
     */
    public static class MeetUserViewHolder {
        public ImageView avatar;
    }

    public Context context;
    public LayoutInflater inflater;
    public List<MessagePart> users;

    public MeetUserAdapter(Context context, List<MessagePart> users) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        MeetUserViewHolder holder;
        MessagePart user = users.get(position);
        if (convertView == null) {
            holder = new MeetUserViewHolder();
            convertView = inflater.inflate(R.layout.item_meet_user, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.photo);
            convertView.setTag(holder);
        } else {
            holder = (MeetUserViewHolder) convertView.getTag();
        }

        // Resetting to the placeholder first stops a reused cell from keeping the previous user's
        // picture while this user's avatar is requested.
        holder.avatar.setImageResource(R.drawable.head);
        String avatarUrl = UserProfile.buildUserAvatarUrl(user.getString("username"));
        ImageLoader.getInstance(context)
                .display(holder.avatar, avatarUrl, 6);

        return convertView;
    }
}
