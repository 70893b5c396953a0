/*
 * Chat input bar that inflates its own layout and routes user actions outward. Typing swaps the
 * send button in for the send-more button, and the face panel feeds emoticon codes and deletes
 * into the text box through the FaceView listener. Text sends and send-more requests go to the
 * OnSendListener, while book-play taps and theme-background picks go to the Handler.Callback.
 * Hosts set the listener and callback after construction; while the listener is null, send and
 * send-more produce no message.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;

import app.base.BaseActivity2;

import app.config.ApiConfig;

import app.model.MessageType;
import app.model.Product;

import app.util.TextFilter;

import app.widget.GoodsDialog;

public class SendView extends LinearLayout implements View.OnClickListener,com.meta.chat.view.FaceView.OnFaceInputListener {
    public CustomEditText textBox;
    public TextView sendButton;
    public TextView faceButton;
    public TextView sendMoreButton;
    public TextView bookPlayButton;
	public ImageView themeBackground;

    public Context context;
    public FaceView faceView;
    public FaceView secondFaceView;
    public OnSendListener sendListener;

    public BaseActivity2 hostActivity;

    /**
     * Receives a null message when book play is tapped, and a message with what 0 and the product
     * image URL as obj when a theme background is picked.
     */
    public Handler.Callback callback;
    public String[] sampleTexts = new String[]{
            "能说说你的工作吗，平时都做些什么",
            "看到你的资料，有些心动，希望能从朋友开始，彼此了解",
            "在感情上，我迈出了第一步，期待你的回复",
            "用一封信给你一个小惊喜，赐我一个幸福的机会吧",
            "我感觉你是很稳重的人，希望牵着你的手，不再迷路",
            "看一下我的照片吧，我身上有你未来的TA的影子吗",
            "合不合适，只有聊过才知道，希望我的真诚能够打动你",
            "看了你的资料，觉得如果能够认识你，真好",
            "看了你的资料，觉得我们的共同点很多，有机会可以多多交流",
            "你的气质吸引了我，可能这就是所谓的眼缘吧，呵呵",
            "感觉你是个充满阳光的人",
            "感谢这个软件向我推荐了你，我想我们应该进一步了解彼此",
            "我不是很帅，但是我很温柔，给个机会吧",
            "你的眼神明亮美丽，我心动了",
            "你喜欢看电影吗",
            "喜欢你照片上淡淡的笑，很温暖",
            "我是一个真诚的人，希望也能找到同样真诚的你，如果是，请回复我吧",
            "不知道该说什么，就是很想认识你"
    };
    
    public SendView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only this constructor inflates and binds the children, so the widget fields are filled only
     * for views created with attributes.
     */
    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    private void setupContentView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_send, this);
        textBox = (CustomEditText) findViewById(R.id.textbox);
        sendButton = (TextView) findViewById(R.id.send);
        faceButton = (TextView) findViewById(R.id.face);
        sendMoreButton = (TextView) findViewById(R.id.sendmore);
        bookPlayButton = (TextView) findViewById(R.id.bookPlay);
        themeBackground = (ImageView)findViewById(R.id.bg_theme);
        sendMoreButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);
        bookPlayButton.setOnClickListener(this);
        themeBackground.setOnClickListener(this);
        findViewById(R.id.tv_gzh).setOnClickListener(this);

        faceView = (FaceView) findViewById(R.id.faceView);
        faceView.setOnFaceInputListener(this);
        // Exactly one of send and send-more is visible. Any text shows send and hides send-more,
        // and an empty box does the reverse, so the send button is reachable only with text in the
        // box.
        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    sendButton.setVisibility(VISIBLE);
                    sendMoreButton.setVisibility(GONE);
                } else {
                    sendButton.setVisibility(GONE);
                    sendMoreButton.setVisibility(VISIBLE);

                }
            }
        });
        // Tapping back into the text box closes an open face panel, so the panel and the typing
        // area are not both active.
        textBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(faceView.getVisibility()==View.VISIBLE){
                    faceView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The code comes from FaceView and is turned into an emoticon by CustomEditText.insertEmoticon
     * at the cursor.
     */
    @Override
    public void onFaceSelected(int code) {
        textBox.insertEmoticon(code);
    }

    /**
     * The panel's delete key removes the last character through CustomEditText, not a key event.
     */
    @Override
    public void onDelete() {
        textBox.deleteLastChar();
    }

    public void hideFaceView(){
        faceView.setVisibility(View.GONE);
    }

    /**
     * Returns a View visibility constant such as VISIBLE or GONE, letting the host check whether
     * the panel is open.
     */
    public int getFaceViewState(){
        return faceView.getVisibility();
    }

    @Override
    public void onClick(View v) { 
    	if (v.getId() == R.id.send) {
            if (sendListener != null) {
                // The text passes through TextFilter before sending, and the box is cleared only
                // when a listener took it; with no listener the text stays.
                String msg = TextFilter.filter(textBox.getTxt()
                        );
                sendListener.onSend(MessageType.Text, msg);
                textBox.setText("");
            }
        }else if (v.getId() == R.id.face) {
            // Toggles the panel, and opening it also hides the soft keyboard so the two do not
            // overlap.
            if (faceView.getVisibility() == View.VISIBLE) {
                faceView.setVisibility(View.GONE);
            } else {
                faceView.setVisibility(View.VISIBLE);
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            }
        } else if (v.getId() == R.id.sendmore) {
            // The keyboard is hidden even when no listener is set; the ToMore request itself
            // carries an empty string.
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            if (sendListener != null) {
                sendListener.onSend(MessageType.ToMore, "");
            }
        } else if (v.getId() == R.id.bookPlay) {
            // The callback gets null here, so a handler must check for null before reading what or
            // obj.
            if(callback!=null){
                callback.handleMessage(null);
            }
        }else if(v.getId() == R.id.tv_gzh){
			// Opens the in-app web page at ApiConfig.SHARE_URL with its title passed as an extra.
			Intent intent=new Intent();
			intent.setClass(context, WebActivity.class);
			intent.putExtra("url", ApiConfig.SHARE_URL);
			intent.putExtra("title", "学聊天");
			context.startActivity(intent);
        }else if(v.getId()==R.id.bg_theme){
            // The dialog reports through onResult; statuses other than 1 and 3 are ignored.
            GoodsDialog dialog = new GoodsDialog(context) {
                @Override
                public void onResult(int status, Product product) {
                    // 1: a product was picked, 3: open the pay screen
                    if(status==1){
                        if(callback!=null){
                            // what 0 marks a background pick, and obj holds the chosen product's
                            // image URL for the callback to load.
                            Message message = new Message();
                            message.what = 0;
                            message.obj = product.getImageUrl();
                            callback.handleMessage(message);
                        }
                    }else if(status==3){
                        context.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
                    }
                }
            };
            dialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Null hides the book-play button, but a later non-null callback does not show it again.
     */
    public void setCallback(Handler.Callback callback) {
        if(callback == null){
            bookPlayButton.setVisibility(View.GONE);
        }
        this.callback = callback;
    }

    public void setSendEditListener(OnSendListener listener) {
        sendListener = listener;
    }
    
    public void setSendViewContext(BaseActivity2 context) {
        this.hostActivity = context;
    }

    /**
     * Both types sent here carry a String as content: the filtered text for Text and an empty
     * string for ToMore.
     */
    public interface OnSendListener {
        public void onSend(MessageType type, Object content);
    }
}
