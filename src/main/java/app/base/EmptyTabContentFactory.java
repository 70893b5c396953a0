/*
 * Supplies each tab of a TabHost with a new blank View built from the stored context, whatever the
 * tag.
 */
package app.base;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabContentFactory implements TabHost.TabContentFactory {

    public Context context;

    public EmptyTabContentFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(context);
    }

}
