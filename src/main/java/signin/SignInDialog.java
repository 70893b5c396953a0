/*
 * Shows a daily sign-in dialog. On construction it binds its views and requests the quest list.
 * When the first quest's fun is "SignIn", that quest is drawn as a row of reward steps with a sign
 * button, and the remaining quests are listed below. Sign-in state comes from comparing the
 * quest's last-day value with integer date keys for today and yesterday. A press on the sign
 * button or on a quest's claim button sends a request, and a status 1 reply disables the button
 * and reports the coins through the listener.
 */
package signin;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.view.signin.StepsView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiRequest;
import app.api.ChatApi;

import app.model.JsonRecord;
import app.model.Quest;

import app.util.DateFormatter;
import app.util.NumberParser;

public class SignInDialog extends Dialog {

	public StepsView stepView;
	public TextView clickView;
	public SignInListener listener;
	public Context context;
	/**
	 * One SignStep per shown step, in order; signIn reads the reward at the button's position from
	 * here.
	 */
	public ArrayList<SignStep> steps = new ArrayList<SignStep>();
	public ListView questList;
	public QuestAdapter questAdapter;
	public TextView tipView;
	public List<Quest> quests = new ArrayList<Quest>();
	public Quest signQuest;
	/**
	 * Both keys are the yyMMdd form of a time parsed to an int and matched against
	 * getStateLastDay(); yesterday's time is the current time minus 86,400,000 ms.
	 */
	public int todayKey;
	public int yesterdayKey;

	public SignInDialog(Context context) {
		super(context, R.style.mian_dialog);
		this.context = context;
		this.setCancelable(true);
		this.setContentView(R.layout.activity_signin);

		this.todayKey = NumberParser.parse(DateFormatter.format(System.currentTimeMillis(), "yyMMdd")
				, 1000);
		this.yesterdayKey = NumberParser.parse(DateFormatter.format(
				System.currentTimeMillis() - 1000 * 60 * 60 * 24, "yyMMdd")
				, 1000);
		bindViews();
		// Runs after bindViews because the response handler writes to tipView, stepView and
		// clickView.
		loadQuests();
	}

	private void bindViews() {
		this.stepView = (StepsView) findViewById(R.id.step_view);
		this.clickView = (TextView) findViewById(R.id.tv_sign_click);
		this.tipView = (TextView) findViewById(R.id.tv_sign_tip);
	}

	public void loadQuests() {
		ApiRequest req = new ApiRequest(this.context, new ApiRequest.ResponseListener() {
					@Override
					public void onResponse(int status, Object data, String action) {
						if (action.equals("GetQuests") && status == 1) {
							quests = JsonRecord.parseList(data.toString(), Quest.parser());
							// Only the head of the list is checked. When it is the sign-in quest,
							// it is kept in signQuest, drawn as steps and removed, so the list
							// below holds only the other quests.
							if (quests.get(0).getFun().equals("SignIn")) {
								signQuest = quests.get(0);
								SignInDialog.this.renderSteps(signQuest);
								quests.remove(0);
							}
							SignInDialog.this.setupQuestList(quests);
						}
					}
				}
				, "GetQuests");
		ChatApi api = ChatApi.getInstance();
		api.dispatch(req);
	}

	private void renderSteps(Quest quest) {
		int[] amounts = new int[quest.getMax()];
		// Per-day rewards: days 0 to 6 grow by the factor, and days 7 to 13 repeat day 6. With
		// amount 10 and factor 5 this gives 10, 15, 20, 25, 30, 35, 40, then 40 seven more times.
		int[] text = new int[14];

		int lastKey = quest.getStateLastDay();
		int lastStep = quest.getStateDays();
		for (int i = 0; i < text.length; i++) {
			if (i < 7) {
				text[i] = quest.getAmount() + quest.getFactor() * i;
			} else {
				text[i] = text[6];
			}
		}
		//已开始签
		if (lastKey == yesterdayKey || lastKey == todayKey) {
			this.tipView.setText(lastStep + "天");
			// <= 2天 前3
			if (lastStep <= 2) {
				for (int i = 0; i < amounts.length; i++) {
					amounts[i] = text[i];
					if (i < lastStep) {
						steps.add(new SignStep(1, amounts[i]));
					} else if (i == lastStep) {
						if (lastKey == todayKey) {
							steps.add(new SignStep(-1, amounts[i]));
						} else {
							steps.add(new SignStep(0, amounts[i]));
						}
					} else {
						steps.add(new SignStep(-1, amounts[i]));
					}
				}
				bindSignButton(lastKey, lastStep);
			} else {
				// Longer streaks slide the window so the current day sits at index 2. Past eight
				// days every shown day pays the capped rate text[6], so the amounts are flat.
				if (lastStep > 8) {//后7d 显示固定金额
					for (int i = 0; i < amounts.length; i++) {
						amounts[i] = text[6];
					}
				} else {
					for (int i = 0; i < amounts.length; i++) {
						// If already signed today, index 2 is the day already taken, lastStep - 1;
						// otherwise index 2 is today, lastStep. With lastStep 4 and no sign-in yet
						// today, the steps show text[2] onward and index 2 holds text[4].
						if (lastKey == todayKey) {
							amounts[i] = text[lastStep - 3 + i];
						} else {
							amounts[i] = text[lastStep - 2 + i];
						}
					}
				}
				for (int i = 0; i < amounts.length; i++) {
					if (i < 2) {
						steps.add(new SignStep(1, amounts[i]));
					} else if (i == 2) {
						if (lastKey == todayKey) {
							steps.add(new SignStep(1, amounts[i]));
						} else {
							steps.add(new SignStep(0, amounts[i]));
						}
					} else if (i > 2) {
						steps.add(new SignStep(-1, amounts[i]));
					}
				}
				// In the sliding view the button always targets index 2, where the current day
				// sits.
				bindSignButton(lastKey, 2);
			}
		} else {//重置签到
			this.tipView.setText("0天");
			// The streak restarts, so index 0 is today's sign-in and every later step is locked.
			for (int i = 0; i < amounts.length; i++) {
				amounts[i] = text[i];
				if (i == 0) {
					steps.add(new SignStep(0, amounts[i]));
				} else {
					steps.add(new SignStep(-1, amounts[i]));
				}
			}
			bindSignButton(lastKey, 0);
		}

		this.stepView.setStepNum(steps);
	}

	private void bindSignButton(int lastKey, int position) {
		// If already signed today, the button stays disabled and gets no click handler. Otherwise
		// a press sends the sign-in for the given step index.
		if (lastKey == todayKey) {
			this.clickView.setSelected(true);
			this.clickView.setClickable(false);
			this.clickView.setText("已签到");
		} else {
			this.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signIn(position);
				}
			});
		}
	}

	public void signIn(final int position) {
		ApiRequest req = new ApiRequest(this.context
				, new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(int status, Object data, String action) {
				// Only a status 1 reply to "SignIn" changes the view; any other reply leaves the
				// button live.
				if (action.equals("SignIn") && status == 1) {
					SignInDialog.this.clickView.setSelected(true);
					SignInDialog.this.clickView.setClickable(false);
					SignInDialog.this.clickView.setText("已签到");
					// The shown count continues the streak only when the last sign-in was
					// yesterday; any older last day restarts it at 1.
					if (signQuest.getStateLastDay() == yesterdayKey) {
						tipView.setText((signQuest.getStateDays() + 1) + "天");
					} else {
						tipView.setText("1天");
					}
					stepView.markSigned(position);
					// listener is used without a check, so setListener must be called before a
					// sign-in succeeds.
					listener.onSigned(steps.get(position).getAmount());
				}

			}
		}, "SignIn");

		ChatApi api = ChatApi.getInstance();
		api.dispatch(req);
	}

	public void setListener(SignInListener listener) {
		this.listener = listener;
	}


	public class QuestAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public List<Quest> quests;
		public Context context;

		public QuestAdapter(Context context, List<Quest> data) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.quests = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return quests.size();
		}

		@Override
		public Object getItem(int position) {
			return quests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Quest quest = quests.get(position);
			ViewHolder holder;
			if (convertView == null) {
				// Rows are recycled: the holder is built once per inflated view and read back from
				// its tag afterwards.
				convertView = inflater.inflate(R.layout.item_quest, null);
				holder = new ViewHolder();
				holder.description = (TextView) convertView.findViewById(R.id.tv_description);
				holder.clickView = (TextView) convertView.findViewById(R.id.tv_quest_click);
				holder.titleView = (TextView) convertView.findViewById(android.support.v4.R.id.title);
				holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int lastKey = quest.getStateLastDay();

			Spanned spanned = Html.fromHtml(URLDecoder.decode(quest.getDescription()));

			holder.description.setText(spanned);

			// Progress counts only when the quest's last activity is today; an earlier day shows 0
			// of the target.
			if (lastKey == todayKey) {
				holder.countView.setText("(" + quest.getStateCount() + "/" + quest.getCount() + ")");
			} else {
				holder.countView.setText("(0/" + quest.getCount() + ")");
			}

			holder.titleView.setText(quest.getTitle());

			// Cleared first because a recycled view may still carry the listener of the quest it
			// showed before.
			holder.clickView.setOnClickListener(null);
			// The reward is claimable only when today's count has reached the target and
			// stateAmount is still 0; a non-zero stateAmount shows the quest as done.
			if (lastKey == todayKey && quest.getStateCount() == quest.getCount()) {
				if (quest.getStateAmount() == 0) {
					holder.clickView.setText("领金币");
					holder.clickView.setSelected(false);
					holder.clickView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ApiRequest req = new ApiRequest(context
									, new ApiRequest.ResponseListener() {
								@Override
								public void onResponse(int status, Object data, String action) {
									if (action.equals("QuestGold") && status == 1) {
										holder.clickView.setSelected(true);
										holder.clickView.setClickable(false);
										holder.clickView.setText("已完成");
										// Reports the quest's own amount through the same listener
										// as the sign-in reward.
										listener.onSigned(quest.getAmount());
									}
								}
							}, "QuestGold");
							req.addParam("id", quest.getId());
							ChatApi api = ChatApi.getInstance();
							api.dispatch(req);
						}
					});
				} else {
					holder.clickView.setText("已完成");
					holder.clickView.setSelected(true);
				}
			} else {
				holder.clickView.setText("未完成");
				holder.clickView.setSelected(true);
			}
			return convertView;
		}

		public class ViewHolder {
			public View root;
			public TextView titleView;
			public ImageView icon;
			public TextView description;
			public TextView clickView;
			public TextView countView;
		}
	}

	private void setupQuestList(List<Quest> data) {
		// Called from the GetQuests response, so the list and its adapter are created only once
		// quests have loaded.
		this.questList = (ListView) super.findViewById(R.id.questList);
		this.questAdapter = new QuestAdapter(this.context, data);
		this.questList.setAdapter(questAdapter);
	}

	public static interface SignInListener {
		public abstract void onSigned(int coins);
	}
}
