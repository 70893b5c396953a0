/*
 * Builds a send dialog whose mode is chosen once in the constructor from the stored send style and
 * the user's gender. One mode is a preset word list filled by a GetBottleWords request. The other
 * is free text with style buttons and, for some style types, a coin amount bar. In both modes OK
 * sends only the text field, so picking a preset word copies it there. Views are bound by
 * initViews, then the mode-specific views, and only then is setInputMode called.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.driftbottle.app.R;

import java.util.ArrayList;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.image.Preferences;
import app.util.NumberParser;

/**
 * Subclasses get the trimmed text, the style index and the coin amount through send, or a call to
 * onCancelled when cancel is pressed. The dialog shows either free text input or a list of preset
 * words.
 */
public abstract class BottleTemplateSendDialog extends Dialog implements android.view.View.OnClickListener {

    public Context context;
    public EditText textInput;
    public Button okButton,cancelButton;
    /**
     * numberBar holds the text input and listLayout the preset list; setInputMode shows exactly
     * one of them.
     */
    public LinearLayout numberBar,listLayout;

    public ListView messageList;
    /**
     * The adapter is built over this same list, so loadMessages adds to it and then calls
     * notifyDataSetChanged.
     */
    public ArrayList<String> messages = new ArrayList<String>();
    public ArrayAdapter<String> messageAdapter;

    // 0 = own input, 1 = pick from preset words
    public int viewMode = 1;

    public TextView tipsText;
    public TextView numberText,minusText,plusText,numberTipText;
    /**
     * The amount bar, bound only in the free-input branch and made visible by setMinAmount.
     */
    public LinearLayout numberBar2;
    /**
     * styleIndex is a position in styleViewIds. The amount only moves in steps of minAmount and
     * never drops below it through the minus control.
     */
    public int styleIndex = 0,amount = 0,minAmount = 10;

    /**
     * The order here is the style index passed to send. Indices 3 and 6 are the defaults picked in
     * the styleType 2 branches.
     */
    public int[] styleViewIds = new int[]{R.id.tv_send_happy,R.id.tv_send_trouble,R.id.tv_send_worry,
            R.id.tv_send_loli,R.id.tv_send_maiden,R.id.tv_send_mature,
            R.id.tv_send_boy,R.id.tv_send_young,R.id.tv_send_old};

    /**
     *
     * @param context
     *        styletype 瓶子风格 0经典 1情绪 2多金 3提问
     */
    public BottleTemplateSendDialog(Context context,int styleType){
        super(context, R.style.mian_dialog);
        this.context = context;
        // Back dismisses the dialog without calling onCancelled, which only the cancel button
        // triggers.
        setCancelable(true);
        setContentView(R.layout.dialog_bottle_template_send);
        // This must run after setContentView so the lookups find views, and before setInputMode,
        // which uses numberBar and listLayout.
        initViews();
        // The window attributes are changed after setContentView so the dialog wraps its content
        // instead of taking the theme's size.
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);

        Preferences prefs = new Preferences(context);
        // The stored style comes from the "sendsty" preference, parsed with 0 as the fallback
        // argument, and is read independently of the styleType argument.
        int sty = NumberParser.parseInt(prefs.getString("sendsty"), 0);
        // Stored style 3 always leads to the preset list; style 1 does so only for gender 384 and
        // style 2 only for gender 385.
        int selfSex = prefs.getUser().getGender();
        // these stored send styles use the preset word list instead of free input
        if( sty == 3 || (sty == 1 && selfSex == 384) || (sty == 2 && selfSex == 385)){
            // In this branch numberBar2, tipsText, numberText, minusText and numberTipText stay
            // null, so setMinAmount and the minus and plus handling must not run.
            setInputMode(false);
            // The words arrive asynchronously. An empty or failed reply switches back to free input.
            loadMessages();
        }else{
            numberBar2 = (LinearLayout)findViewById(R.id.bar_number);
            tipsText = (TextView)findViewById(R.id.tv_sty_tips);
            minusText = (TextView)findViewById(R.id.tv_minus);
            numberText = (TextView)findViewById(R.id.tv_number);
            plusText = (TextView)findViewById(R.id.tv_plus);
            numberTipText = (TextView)findViewById(R.id.tv_number_tip);
            // The dialog's own onClick handles minus and plus.
            minusText.setOnClickListener(this);
            plusText.setOnClickListener(this);
            // styleTypes 0 and 1 leave amount at 0. styleType 2 with a gender other than 384 or
            // 385 matches no branch.
            if(styleType == 0){
                tipsText.setText("缘分从这此开始......");
            }else if(styleType == 1){
                // styleIndex stays 0, which matches the highlighted first view.
                findViewById(R.id.lay_sty_xinqing).setVisibility(View.VISIBLE);
                ((TextView)findViewById(styleViewIds[0])).setBackgroundResource(R.drawable.bg_hello_select);
                tipsText.setText("");
            }else if(styleType == 2 && prefs.getUser().getGender() == 384){
                findViewById(R.id.lay_sty_woman).setVisibility(View.VISIBLE);
                ((TextView)findViewById(styleViewIds[3])).setBackgroundResource(R.drawable.bg_hello_select);
                // styleIndex must match the highlighted view, or send reports a style the user
                // does not see selected.
                styleIndex = 3;
                tipsText.setText("需要"+minAmount+"个金币");
                amount = minAmount;
            }else if(styleType == 2 && prefs.getUser().getGender() == 385){
                findViewById(R.id.lay_sty_man).setVisibility(View.VISIBLE);
                ((TextView)findViewById(styleViewIds[6])).setBackgroundResource(R.drawable.bg_hello_select);
                styleIndex = 6;
                tipsText.setText("需要"+minAmount+"个金币");
                amount = minAmount;
            }else if(styleType == 3){
                tipsText.setText("发起提问瓶");
                // This shows the amount bar starting at minAmount, 10 here, with minus marked as
                // being at the floor.
                setMinAmount(minAmount);
            }
            // Every style view gets the handler, including those in layouts left hidden.
            for(int i = 0;i < styleViewIds.length;i++){
                ((TextView)findViewById(styleViewIds[i])).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All other highlights are cleared, so exactly one style stays highlighted
                        // and styleIndex follows the last click.
                        for(int j = 0;j < styleViewIds.length;j++){
                            if(v.getId() == styleViewIds[j]){
                                ((TextView)findViewById(styleViewIds[j])).setBackgroundResource(R.drawable.bg_hello_select);
                                styleIndex = j;
                            }else{
                                ((TextView)findViewById(styleViewIds[j])).setBackgroundResource(R.color.transparent);
                            }
                        }
                    }
                });
            }

            // Free input is chosen last, after all the style views are set up.
            setInputMode(true);
        }
    }

    /**
     * Binds the input, list and button views used by both modes; it runs before either mode's
     * setup.
     */
    private void initViews(){
        numberBar = (LinearLayout) findViewById(R.id.et_lay);
        listLayout = (LinearLayout) findViewById(R.id.list_lay);
        textInput = (EditText)findViewById(R.id.et_uname);
        messageAdapter = new ArrayAdapter<String>(context ,R.layout.item_message_bottle , messages);
        messageList = (ListView) findViewById(R.id.msgList);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for(int i=0;i<parent.getCount();i++){
                    View v = parent.getChildAt(i);
                    // rows scrolled out of view have no child view
                    if(v == null){
                        continue;
                    }
                    // Children are indexed from the first visible position, e.g. with first
                    // visible 3 and a tap on position 5, child 2 is highlighted and the rest are
                    // cleared.
                    if(position - parent.getFirstVisiblePosition() == i){
                        v.setBackgroundColor(Color.parseColor("#eeeeee"));
                    }else{
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // Picking a row copies it into textInput, because OK sends only that field in both
                // modes.
                textInput.setText(messages.get(position));
            }
        });
        okButton = (Button)findViewById(R.id.btn_ok);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of spaces trims to empty, so a toast is shown and the dialog
                // stays open.
                String s = textInput.getText().toString().trim();
                if(!s.equals("")){
                    // send runs before dismiss.
                    send(s, styleIndex, amount);
                    dismiss();
                }else{
                    Toast.makeText(context, "瓶子是空的，说点什么吧", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancelled runs before dismiss, and only for this button.
                onCancelled();
                dismiss();
            }
        });

    }

    /**
     * Registered only on minus and plus in the free-input branch, where numberText and minusText
     * are bound.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_minus:
                // With minAmount 10, the amount steps 30, 20, 10. At 10 minus is marked selected
                // and further presses do nothing.
                if(amount > minAmount){
                    amount -= minAmount;
                    numberText.setText(""+amount);
                    if(amount <= minAmount){
                        minusText.setSelected(true);
                    }
                }
                break;
            case R.id.tv_plus:
                // There is no upper bound. Any amount above the floor clears the selected mark on
                // minus.
                amount += minAmount;
                numberText.setText(""+amount);
                if(amount > minAmount){
                    minusText.setSelected(false);
                }
                break;
        }
    }

    /**
     * This resets amount to the new minimum. It needs the amount views bound in the free-input
     * branch.
     */
    public void setMinAmount(int minAmount){
        numberBar2.setVisibility(View.VISIBLE);
        this.minAmount = minAmount;
        this.amount = minAmount;
        this.numberTipText.setText("币（至少"+minAmount+"个）");
        this.numberText.setText(""+minAmount);
        minusText.setSelected(true);
    }

    /**
     * viewMode records the choice: 0 for own input, 1 for the list.
     */
    private void setInputMode(boolean isSelf){
        if(isSelf){
            numberBar.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            viewMode = 0;
        }else{
            numberBar.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            viewMode = 1;
        }
    }

    public void loadMessages() {
        // ApiRequest is a Handler on the main looper, so this listener runs on the main thread and
        // can touch views directly.
        ApiRequest req = new ApiRequest(context, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(int code, Object data, String flag) {
                // Only replies tagged with the flag given to this request are handled.
                if(flag.equals("GetBottleWords")){
                    // 1 marks a successful response
                    if(code == 1) {
                        // An empty body on success still falls back to free input, since there is
                        // nothing to pick.
                        if(TextUtils.isEmpty(data.toString())){
                            setInputMode(true);
                        }else{
                            // String.split drops trailing empty parts: "a;b;" gives two rows,
                            // while ";a" keeps an empty first row.
                            for(String m:data.toString().split(";")){
                                // Each part becomes a row as it is, without trimming, e.g. "hi;
                                // yo" gives "hi" and " yo".
                                messages.add(m);
                            }
                            messageAdapter.notifyDataSetChanged();
                            // The post waits until the list has laid out its rows, so
                            // getChildAt(0) exists. The first word is then preselected and copied
                            // into the input.
                            messageList.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageList.performItemClick(messageList.getChildAt(0), 0, messageList.getItemIdAtPosition(0));
                                }
                            });
                        }
                    }else{
                        setInputMode(true);
                    }
                }
            }
        }, "GetBottleWords");
        // The request carries one param, v, with the value 2, and ChatApi routes it under the
        // GetBottleWords action.
        req.addParam("v" , "2");
        ChatApi.getInstance().dispatch(req);
    }

    /**
     * send receives styleIndex as its second argument and amount as its third, despite the names
     * styleType and bonus; amount is 0 unless a branch or the amount bar set it.
     */
    public abstract void send(String message, int styleType, int bonus);
    /**
     * Called only from the cancel button, before dismiss.
     */
    public abstract void onCancelled();
}
