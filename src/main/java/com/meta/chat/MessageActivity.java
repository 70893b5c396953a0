/*
 * Lists the user's saved conversations from the application's local store. A click opens the chat
 * and marks it read, and a long press offers deleting that conversation or all of them. After each
 * delete the list is reloaded and a "com.meta.chat.action.ta_changed" broadcast is sent. The right
 * title button shows the count of pending ask bottles and opens their screen.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.MessageListAdapter;
import app.model.Visit;
import app.model.Conversation;
import app.widget.ListChoiceDialog;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import java.util.LinkedList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Set once in initViews and never replaced, because the adapter keeps a reference to it.
     */
    ListView messageList;
    List<Conversation> messages;
    List<Visit> friends;
    MessageListAdapter messageAdapter;

    LinearLayout emptyView;
    /**
     * Type 0 reloads from the local store; any other type only runs refreshEmptyView. In both
     * cases the empty view is then hidden if it is showing, whatever the list now holds.
     */
    public void reloadMessages(int type) {
        if (type == 0) {
            this.loadMessages();
        } else {
            this.refreshEmptyView();
        }

        // emptyView is null until initViews has looked it up, so calls made before that return
        // here.
        if (emptyView == null || emptyView.getVisibility() != View.VISIBLE) {
            return;
        }

        emptyView.setVisibility(View.GONE);
    }

    /**
     * Clears and refills the same list the adapter holds, so notifyDataSetChanged is enough to
     * redraw.
     */
    private void loadMessages() {
        messages.clear();
        messages.addAll(MsApplication.getInstance().getLocalStore().getConversations());
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        setTitleText("我的瓶子");
        int count = 0;

        // Three waiting ask bottles give the label "提问瓶(3)"; none gives plain "提问瓶".
        count = MsApplication.getInstance().getLocalStore().getAskBottles().size();
        if (count > 0) {
            setRightButton("提问瓶(" + count + ")", this);
        } else {
            setRightButton("提问瓶", this);
        }
        
        messageList = (ListView) findViewById(R.id.taList);

        // The list must exist before the adapter is built and before loadMessages fills it.
        messages = new LinkedList<Conversation>();
        messageAdapter = new MessageListAdapter(this,  messages);
        messageList.setAdapter(messageAdapter);
        refreshEmptyView();
        this.loadMessages();
        messageList.setOnItemClickListener(this);
        messageList.setOnItemLongClickListener(this);
        
        emptyView = (LinearLayout) findViewById(R.id.msg_nothing_smile);
        // Decided after loadMessages, so the empty view shows only when the store returned no
        // conversations.
        if(messageList.getCount() > 0){
        	emptyView.setVisibility(View.GONE);
        }else{
        	emptyView.setVisibility(View.VISIBLE);
        }

    }

    private void refreshEmptyView() {
    }

    @Override
    protected boolean isTitleBarHidden() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_button:
                startActivity(new Intent(this, AskBottleActivity.class));
                // Drops the count from the label once the ask bottle screen has been opened.
                setRightButton("提问瓶", this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setContentLayout() {
    	setContentView(R.layout.activity_message);
    	// the layout's own header is the Message tab's (MessageFragment); this screen has the title bar
    	findViewById(R.id.msg_header).setVisibility(View.GONE);
    }

    @Override
    public void registerListeners() {
        // Reloads again after initViews, so the list reflects the store when listeners are
        // registered.
        this.loadMessages();
        refreshEmptyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.taList) {
            Conversation ta = (Conversation) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("name", ta.getDisplayName());
            intent.putExtra("user", ta.getUsername());
            startActivity(intent);

            // Marked read after the chat is started, and reloadMessages(0) then redraws the list
            // from the updated store.
            MsApplication.getInstance().getLocalStore().markRead(ta.getUsername());

            reloadMessages(0);
            
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Captured from the backing list at the pressed position so the dialog acts on this row
        // even after the list changes.
        final Conversation item = this.messages.get(position);

        ListChoiceDialog dialog = new ListChoiceDialog(this);
        String[] strings = new String[2];
        strings[0] = "删除对话";
        strings[1] = "删除全部";
        dialog.setItems(strings, new ListChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(int index, Object o) {
                switch (index) {
                    case 0:

                        MsApplication.getInstance().getLocalStore().deleteConversation(item.getUsername());
                        MessageActivity.this.loadMessages();
                        Intent intent = new Intent("com.meta.chat.action.ta_changed");
                        MessageActivity.this.sendBroadcast(intent);

                        break;
                    case 1:

                        MsApplication.getInstance().getLocalStore().deleteAllConversations();
                        MessageActivity.this.loadMessages();
                        Intent intent1 = new Intent("com.meta.chat.action.ta_changed");
                        MessageActivity.this.sendBroadcast(intent1);
                        break;
                    default:
                        break;
                }
            }
        }).show();
        // Returning true consumes the long press, so onItemClick does not also open the chat.
        return true;
    }

    

}
