package resources;

import com.driftbottle.app.R;

/**
 * 自定义控件的属性
 */
public final class ResourceIds {
    public static final class Styleable {
        public static final int[] minx = R.styleable.minx;
    }
}
