/*
 * Holds a title, message and three button slots until the views exist. Setters store their value
 * and call refresh. refresh does nothing until onCreate has found the views, then shows whatever
 * was stored. onCreate inflates the layout, swaps in createBodyView's view when it is not null,
 * and wires each button to call its listener and then dismiss. Setters return this so calls can be
 * chained before or after show.
 */
package app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.driftbottle.app.R;

/**
 * Dialog with a title, a message (or the view from createBodyView) and up to three buttons. A
 * button calls its listener, when one is given, and then closes the dialog. The views are built
 * in onCreate, so subclasses may set the fields their body needs after construction.
 */
public class MessageDialog extends Dialog {
    protected LayoutInflater inflater;

    private String title;
    private String message;
    /**
     * Slot 0 is the left button, 1 the second left and 2 the right, matching the order of buttons
     * in onCreate.
     */
    private String[] buttonTexts = new String[3];
    private DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
    private TextView titleView;
    private TextView messageView;
    private Button[] buttons;

    public MessageDialog(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public MessageDialog(Context context, boolean cancelable) {
        this(context, cancelable, null);
    }

    public MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The body shown in place of the message; null keeps the message text.
     */
    public View createBodyView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        buttons = new Button[] { (Button) findViewById(R.id.dialog_left),
                (Button) findViewById(R.id.dialog_left2), (Button) findViewById(R.id.dialog_right) };
        // Called here, not in the constructor, so a subclass's fields are set and its views can be
        // made with the dialog's context.
        View body = createBodyView();
        if (body != null) {
            ViewGroup bodyLayout = (ViewGroup) findViewById(R.id.dialog_body);
            bodyLayout.removeAllViews();
            bodyLayout.addView(body);
        }
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListeners[index] != null) {
                        buttonListeners[index].onClick(MessageDialog.this,
                                index == 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
                    }
                    // Dismisses even when no listener is set or the listener has already shown
                    // something else.
                    dismiss();
                }
            });
        }
        // Applies every value set before the dialog was shown.
        refresh();
    }

    private void refresh() {
        // Before onCreate the views are null; values wait in the fields until then.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setText(buttonTexts[i]);
            // A null text hides the button, so a slot that was never set stays hidden.
            buttons[i].setVisibility(buttonTexts[i] == null ? View.GONE : View.VISIBLE);
        }
    }

    private MessageDialog setButton(int index, String text, DialogInterface.OnClickListener listener) {
        buttonTexts[index] = text;
        // A null listener is allowed; the button then only closes the dialog.
        buttonListeners[index] = listener;
        refresh();
        return this;
    }

    public MessageDialog setTitleText(String title) {
        this.title = title;
        refresh();
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        refresh();
        return this;
    }

    public MessageDialog setLeftButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(0, text, listener);
    }

    public MessageDialog setLeftButton2(String text, DialogInterface.OnClickListener listener) {
        return setButton(1, text, listener);
    }

    public MessageDialog setRightButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(2, text, listener);
    }
}
