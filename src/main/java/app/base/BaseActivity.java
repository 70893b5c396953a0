/*
 * Wraps each subclass screen in a shared master layout that has a header (title, left and right
 * buttons) and an ad image, and places the subclass's own layout in the content area. init must
 * run first: it sets the master layout, looks up the header views, runs the parent init, then
 * shows an ad. After that, setContentView and findViewById act only on the subclass's content and
 * never on the header.
 */
package app.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.WebActivity;
import com.meta.chat.view.TouchLinearLayout;

import app.image.ImageLoader;

import app.model.Banner;

import java.util.List;

public abstract class BaseActivity extends BaseActivity2 {

    /**
     * Root of the layout inflated by setContentView. findViewById searches only under it, so it
     * stays null until setContentView runs.
     */
    public View contentView;
    public TextView titleView;
    public TextView rightButton;
    public TextView leftButton;
    public TouchLinearLayout contentLayout;
    public ImageView adImage;
    /**
     * Read by the right-swipe listener that setContentView installs.
     */
    public boolean swipeEnabled = true;

    public void setRightButtonRes(int resourceId, View.OnClickListener onClickListener) {
        rightButton.setText(resourceId);
        rightButton.setOnClickListener(onClickListener);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void setTitle2(String title) {
        titleView.setText(title);
    }

    @Override
    public void init() {
        // Calls the parent setContentView because the override below would put the layout inside
        // contentLayout, which does not exist yet.
        super.setContentView(R.layout.activity_master);
        // Header views are looked up through super.findViewById because the override searches only
        // contentView.
        contentLayout = (TouchLinearLayout) super.findViewById(R.id.content);
        leftButton = (TextView) super.findViewById(R.id.top_left_button);
        titleView = (TextView)super.findViewById(R.id.app_title);
        rightButton = (TextView)super.findViewById(R.id.top_right_button);
        adImage = (ImageView) super.findViewById(R.id.iv_ad);
        // The left header button always closes this screen.
        leftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                BaseActivity.this.finish();
            }
        });
        super.init();
        showAd();
    }

    @Override
    public View findViewById(int id) {
        // Any call before setContentView throws NullPointerException, because contentView is still
        // null.
        return contentView.findViewById(id);
    }

    // shows the first banner whose location matches this activity's class name
    public void showAd() {
        String className = getLocalClassName();
        List<Banner> banners = this.getService().ads;
        for (final Banner banner : banners) {
            // The location is matched as-is against the lower-cased class name. So "chat" matches
            // "ui.ChatActivity" (lowered to "ui.chatactivity"), but "Chat" does not.
            if (className.toLowerCase().contains(banner.getLocation())) {
                final String imgUrl = banner.getImageUrl();
                final String url = banner.getUrl();
                final String title = banner.getTitle();
                try {
                    Bitmap bitmap = ImageLoader.getInstance(this).display(adImage, imgUrl, 0);
                    // The loader may return null here, and the image is made visible anyway.
                    if (bitmap != null) {
                        adImage.setImageBitmap(bitmap);
                    }
                    adImage.setVisibility(View.VISIBLE);
                    // Only web addresses get a click handler, which opens WebActivity with the
                    // banner's url and title.
                    if (url.contains("http://") || url.contains("https://")) {
                        adImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setClass(BaseActivity.this, WebActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", title);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops after the first matching banner, even when loading it threw.
                break;
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent and added as contentLayout's only child, so a second call
        // replaces the earlier content.
        contentView = getLayoutInflater().inflate(layoutResID, null);
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
        contentLayout.setOnRightTouchListener(new TouchLinearLayout.OnRightTouchListener() {

            @Override
            public void onRightSwipe() {
                if(swipeEnabled) {
                }
            }
        });
    }

    /**
     * Unlike setRightButtonRes, this also fits the button to its text: 18sp text, 20px side
     * padding and wrap-content width.
     */
    public void setRightButton(String title, View.OnClickListener onClickListener) {
        rightButton.setText(title);
        rightButton.setOnClickListener(onClickListener);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setTextSize(18);
        rightButton.setPadding(20, 0, 20, 0);
        rightButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
