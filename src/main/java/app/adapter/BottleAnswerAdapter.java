/*
 * Lists answers to a bottle as rows showing a URL-decoded HTML message, its time, the sender's
 * name, an avatar and an accept button, recycling views through a BottleAnswerHolder kept in the
 * view tag. Tapping accept sends an "Accept" request with the answer's id and bottle id through
 * ChatApi. It then at once stores tag 1 on the answer, sets acceptDisabled and redraws, so each
 * row whose fetchTag is not 1 hides its button. The round default avatar is built once and shown
 * before any network avatar loads.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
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

import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.ImageLoader;
import app.model.Bottle;
import app.model.UserProfile;
import app.util.DateFormatter;
import app.util.ImageUtils;

public class BottleAnswerAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    public List<Bottle> answers;
    public Drawable defaultPhoto;
    /**
     * Once true it stays true; the adapter only ever sets it, through disableAccept or after a
     * local accept.
     */
    public boolean acceptDisabled = false;
    /**
     * Passed to DateFormatter.dipToPx for the default photo and to ImageLoader.display for loaded
     * avatars.
     */
    public int avatarSize = 40;

    public BottleAnswerAdapter(Context context, List<Bottle> answers) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.answers = answers;
        this.context = context;
    }

    /**
     * Builds the default photo on first use and reuses it for every row; R.drawable.head must
     * resolve to a BitmapDrawable or the cast throws.
     */
    private Drawable loadDefaultPhoto() {
        if (defaultPhoto == null) {
            defaultPhoto = ImageUtils.roundDrawable(
                    (BitmapDrawable)context.getResources().getDrawable(R.drawable.head),
                    DateFormatter.dipToPx(avatarSize));
        }
        return defaultPhoto;
    }

    public void disableAccept() {
        acceptDisabled = true;
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public Object getItem(int position) {
        return answers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Bottle bottle = answers.get(position);
        BottleAnswerHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bottle_answer, null);
            holder = new BottleAnswerHolder();
            holder.lastTime = (TextView) convertView.findViewById(R.id.lastTime);
            holder.lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
            holder.lastView = convertView.findViewById(R.id.lastView);
            holder.taName=(TextView)convertView.findViewById(R.id.taname);
            holder.photo=(ImageView)convertView.findViewById(R.id.photo);
            holder.unread=(TextView)convertView.findViewById(R.id.unread);
            holder.acceptButton = (TextView)convertView.findViewById(R.id.tv_accept);

            convertView.setTag(holder);
        } else {
            holder = (BottleAnswerHolder) convertView.getTag();
        }

        // The message is URL-decoded before HTML parsing, so "Hi+%3Cb%3Eyou%3C%2Fb%3E" becomes "Hi
        // <b>you</b>" and renders "you" in bold.
        holder.lastMsg.setText(Html.fromHtml(URLDecoder.decode(bottle.getMessage())));
        holder.lastTime.setText(bottle.getCreateTime());
        holder.taName.setText(bottle.getName());

        // An accepted answer shows the selected state with no listener, which also clears any
        // listener the recycled view got from an earlier row.
        if (bottle.fetchTag() == 1) {
            holder.acceptButton.setText("已采纳");
            holder.acceptButton.setSelected(true);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(null);
        }
        else {
            holder.acceptButton.setText("采纳");
            // After any accept, or a call to disableAccept, every answer not yet accepted loses
            // its button on the next bind.
            if (acceptDisabled) {
                holder.acceptButton.setVisibility(View.GONE);
            }
            else {
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.acceptButton.setSelected(false);
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiRequest request = new ApiRequest(context, new ApiRequest.ResponseListener() {
                            @Override
                            public void onResponse(int status, Object result, String tag) {
                                if (tag.equals("Accept") && status == 1) {
                                    result.toString();
                                }
                            }
                        }, "Accept");

                        request.addParam("id", bottle.getId());
                        request.addParam("bid", bottle.getBottleId());
                        ChatApi.getInstance().dispatch(request);

                        // The local state changes without waiting for the server reply; the
                        // response listener makes no change to the rows.
                        acceptDisabled = true;
                        answers.get(position).put("tag", 1);
                        notifyDataSetChanged();
                    }
                });
            }
        }

        // Set before any load so a recycled row never keeps the previous sender's avatar while the
        // new one is fetched.
        holder.photo.setImageDrawable(loadDefaultPhoto());

        // Avatars load only when the parent is a ModifyListView outside a measuring pass; under
        // any other parent the default photo stays.
        if (parent instanceof ModifyListView && !((ModifyListView) parent).isMeasuring()) {
            ImageLoader.getInstance(context).display(
                    holder.photo, UserProfile.buildUserAvatarUrl(bottle.getUsername()), avatarSize);
        }

        return convertView;
    }

    public static class BottleAnswerHolder {
        public TextView lastMsg;
        public TextView lastTime;
        public View lastView;
        public TextView taName;
        public ImageView photo;
        public TextView unread;
        public TextView acceptButton;
    }
}
