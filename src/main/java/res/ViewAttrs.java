package res;

import com.driftbottle.app.R;

/**
 * 自定义控件的属性
 */
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] CircleScaleProgress = R.styleable.CircleScaleProgress;
    }
}
