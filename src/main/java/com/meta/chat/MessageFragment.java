/*
 * Shows the locally stored conversations in a list, opens a chat on tap and offers to delete one
 * or all conversations on long press. The list given to MessageListAdapter is shared:
 * loadConversations clears and refills that same list and notifies the adapter, and every refresh
 * goes through it. Each delete reloads the list and sends a "com.meta.chat.action.ta_changed"
 * broadcast.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.adapter.MessageListAdapter;

import app.model.Visit;
import app.model.Conversation;

import app.widget.ListChoiceDialog;

import java.util.LinkedList;
import java.util.List;

public class MessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

  public MessageListAdapter adapter;
  public LinearLayout      emptyView;
  public List<Conversation>           conversations;
  public List<Visit> contacts;
  public ListView  listView;
  public TextView  rightButton;

  /**
   * Static shortcut that reloads the given fragment's conversations.
   */
  public static void refreshFragment(MessageFragment fragment)
  {
    fragment.loadConversations();
  }

  public void selectTab(int index)
  {
    // Index 0 reloads from the local store; any other index calls refreshEmptyState, whose body is
    // empty. Either way, a visible empty view is hidden.
    if (index == 0)
    {
      loadConversations();
    } else
    {
      refreshEmptyState();
    }
    if ((emptyView != null) && (emptyView.getVisibility() == View.VISIBLE)) {
      emptyView.setVisibility(View.GONE);
    }
  }

  private void loadConversations()
  {
    // Refills the same list instance instead of replacing it, because the adapter holds that
    // instance. It must not run before initViews creates the list and the adapter.
    conversations.clear();
    conversations.addAll(MsApplication.getInstance().getLocalStore().getConversations());
    adapter.notifyDataSetChanged();
  }

  private void refreshEmptyState() {
  }

  @Override
  public void initData()
  {
    loadConversations();
    refreshEmptyState();
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.top_right_button) {
      Intent intent = new Intent(appContext, AskBottleActivity.class);
      startActivity(intent);
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Only taps on the conversation list are handled. The chat opens with the display name and
    // username, the store marks the conversation read, and selectTab(0) reloads the list so the
    // change shows.
    if (parent.getId() == R.id.taList) {
      final Conversation conversation = (Conversation)parent.getItemAtPosition(position);

      Intent intent = new Intent(appContext, ChatActivity.class);
      intent.putExtra("name", conversation.getDisplayName());
      intent.putExtra("user", conversation.getUsername());
      startActivity(intent);
      MsApplication.getInstance().getLocalStore().markRead(conversation.getUsername());
      selectTab(0);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The item is taken from conversations by position, which matches the adapter's rows because
    // both use the same list.
    final Conversation conversation = conversations.get(position);
    new ListChoiceDialog(getActivity()).setItems(new String[] { "删除对话", "删除全部" }, new ListChoiceDialog.OnItemChosenListener()
    {
      @Override
      public void onItemChosen(int it, Object obj) {
        // Option 0 deletes this conversation and option 1 deletes all of them; both reload the
        // list and send the same broadcast.
        switch (it) {
        case 0:
          MsApplication.getInstance().getLocalStore().deleteConversation(conversation.getUsername());
          MessageFragment.refreshFragment(MessageFragment.this);
          Intent intent = new Intent("com.meta.chat.action.ta_changed");
          getActivity().sendBroadcast(intent);
          break;
        case 1:
          MsApplication.getInstance().getLocalStore().deleteAllConversations();
          MessageFragment.refreshFragment(MessageFragment.this);
          Intent intent2 = new Intent("com.meta.chat.action.ta_changed");
          getActivity().sendBroadcast(intent2);
        }
      }
    }).show();
    // Returning true consumes the long press, so onItemClick does not also fire.
    return true;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.activity_message, container, false);
  }

  @Override
  public void initViews()
  {
    rightButton = ((TextView)findView(R.id.top_right_button));

    rightButton.setOnClickListener(this);
    // The store's conversations are initialised before the first loadConversations below reads
    // them.
    MsApplication.getInstance().getLocalStore().initConversations();
    listView = ((ListView)findView(R.id.taList));
    // The list and the adapter must exist before loadConversations, which uses both.
    conversations = new LinkedList<>();
    adapter = new MessageListAdapter(appContext, conversations);

    listView.setAdapter(adapter);
    refreshEmptyState();
    loadConversations();

    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    // emptyView is found only after the first load, so the check below sees the loaded count: the
    // empty view shows when the list has no rows and is hidden otherwise.
    emptyView = ((LinearLayout)findView(R.id.msg_nothing_smile));

    if (listView.getCount() > 0)
    {
      emptyView.setVisibility(View.GONE);
    }
    else
      emptyView.setVisibility(View.VISIBLE);
  }
}
