/*
 * Lists a fixed set of strings from a string-array resource, one item_praise row each. The
 * constructor picks the array once, from the stored profile's gender value.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.driftbottle.app.R;
import com.meta.chat.app.MsApplication;

import app.image.Preferences;

public class PraiseAdapter extends BaseAdapter{

    public class PraiseViewHolder {
        public TextView label;
    }
    public Context context;
	public LayoutInflater inflater;
	public Preferences session;
	public String[] options;
	
    public PraiseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        session = new Preferences(context);
        
        // Gender 384 selects arr_women and every other value selects arr_man. The choice holds for
        // the adapter's lifetime, so a later profile change needs a new adapter.
        if(session.getProfile().getGender()==384){
        	options = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
        }else{
        	options = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
        }
    }
	
	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Object getItem(int position) {
		// Items are the plain option strings, in resource order.
		return options[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PraiseViewHolder holder;
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_praise, null);
            holder = new PraiseViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.tv_praise);
            convertView.setTag(holder);
        } else {
            holder = (PraiseViewHolder) convertView.getTag();
        }
		holder.label.setText(options[position]);
		return convertView;
	}
}
