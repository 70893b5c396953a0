/*
 * A MessageDialog with a draw button and a cancel button. The draw button dispatches a GetPrize
 * ApiRequest with this dialog as its response listener. onResponse turns the status into a toast
 * and, when coins were won, a PrizeListener call.
 */
package prize;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.api.ApiRequest;
import app.api.ChatApi;
import app.model.MessagePart;
import app.widget.MessageDialog;

/**
 * Prize draw on the beach. The server draws the prize ("GetPrize"); its reply
 * {title, gold} is shown, and the coins won are handed to the listener.
 */
public class PrizeDialog extends MessageDialog implements ApiRequest.ResponseListener {

	public interface PrizeListener {
		void onSigned(int coins);
	}

	public Context context;
	public PrizeListener listener;

	public PrizeDialog(Context context) {
		super(context);
		this.context = context;
		setTitleText("抽奖");
		setMessage("试试手气，抽取金币和约会券");
		setLeftButton2("抽奖", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChatApi.getInstance().dispatch(new ApiRequest(PrizeDialog.this.context, PrizeDialog.this, "GetPrize"));
			}
		});
		setRightButton("取消", null);
	}

	public void setListener(PrizeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(int status, Object data, String action) {
		// Status 1 carries a result, which is parsed from the string form of data.
		if (status == 1) {
			MessagePart prize = new MessagePart(data.toString());
			Toast.makeText(context, prize.getString("title"), Toast.LENGTH_LONG).show();
			int gold = prize.getInt("gold");
			// Only a positive gold amount reaches the listener; a prize without coins is only
			// toasted.
			if (gold > 0 && listener != null) {
				listener.onSigned(gold);
			}
		} else if (status == 4) {
			Toast.makeText(context, "什么都没抽到", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "抽奖失败，请重试", Toast.LENGTH_SHORT).show();
		}
	}
}
