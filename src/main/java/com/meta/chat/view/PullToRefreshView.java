/*
 * Wraps a scrollable child (an AdapterView or a ScrollView) in a vertical LinearLayout with an
 * inflated header above it and an inflated footer below it, and lets the user drag past the top or
 * bottom to trigger a refresh callback. The constructor adds the header with a top margin of minus
 * its height, so it sits hidden above the view, and onFinishInflate then appends the footer after
 * the XML children. All dragging is done by changing that one header top margin: raising it toward
 * 0 reveals the header, and lowering it below -headerHeight pushes the content up and reveals the
 * footer. onInterceptTouchEvent asks canPull whether the child is at an edge and records the mode,
 * then onTouchEvent moves the margin and, on release, either starts a refresh or hides again. The
 * host must call onHeaderRefreshComplete or onFooterRefreshComplete to leave the refreshing state.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.driftbottle.app.R;

public class PullToRefreshView extends LinearLayout {
    /**
     * Raw screen Y of the last handled touch. It is set on ACTION_DOWN in onInterceptTouchEvent
     * and after each move in onTouchEvent, so move deltas there are per-event increments.
     */
    public int lastTouchY;
    /**
     * Measured once at inflation. headerHeight is also the size of the hidden margin, and
     * headerHeight + footerHeight is the margin size at which the footer is fully shown.
     */
    public int headerHeight;
    public int footerHeight;
    public View headerView;
    public View footerView;

    public TextView headerTitle;
    public TextView lastUpdatedText;

    public TextView footerTitle;
    public ProgressBar footerProgress;

    public ImageView arrowImage;
    public ProgressBar headerProgress;
    public AdapterView<?> adapterView;
    public ScrollView scrollView;
    public OnFooterRefreshListener footerListener;
    public OnHeaderRefreshListener headerListener;

    public LayoutInflater inflater;
    public RotateAnimation flipAnimation;
    public RotateAnimation reverseFlipAnimation;

    /**
     * mode holds MODE_FOOTER or MODE_HEADER and is set only by canPull. headerState and
     * footerState hold the STATE_ values, and STATE_REFRESHING in either one blocks new pulls.
     */
    public static final int MODE_FOOTER=0;
    public static final int MODE_HEADER=1;
    public static final int STATE_PULL=2;
    public static final int STATE_RELEASE=3;
    public static final int STATE_REFRESHING=4;
    public int mode;
    public int headerState;
    public int footerState;

    public PullToRefreshView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs after the XML children are added, so the footer lands after them and the scrollable
     * child can be found; the header was already added by init during construction.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initFooter();
        findScrollableView();
    }

    /**
     * Scans every child except the last one (the footer) and keeps the last AdapterView and the
     * last ScrollView it finds. Fewer than 3 children, or neither kind of view, throws
     * IllegalArgumentException.
     */
    private void findScrollableView() {
        int count = getChildCount();
        if (count < 3) {
            throw new IllegalArgumentException(
                    "This layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }
        for (int i = 0; i < count - 1; ++i) {
            View view = getChildAt(i);
            if (view instanceof AdapterView) {
                adapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView) {
                scrollView = (ScrollView) view;
            }
        }
        if (adapterView == null && scrollView == null) {
            throw new IllegalArgumentException(
                    "must contain a AdapterView or ScrollView in this layout!");
        }
    }

    /**
     * Measures a detached header or footer before any layout pass, so its height is known at
     * construction. Width uses an unspecified parent spec of size 0. A positive layout height is
     * measured exactly, and any other value (match_parent, wrap_content) is measured
     * unconstrained. Missing layout params default to match_parent by wrap_content.
     */
    private void measureChild(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Only decides when to take over the gesture. ACTION_DOWN stores the start Y, and a move is
     * intercepted once canPull accepts the distance from that start. After a true return, later
     * events of the gesture go to onTouchEvent instead of the child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 初始化
                lastTouchY= y;
                break;
            case MotionEvent.ACTION_MOVE:
                // 如果拦截
                if(canPull(y-lastTouchY))return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Moves the margin while dragging and settles it on release. Example with headerHeight 60: in
     * header mode, a release at margin -5 hides back to -60, while a release at 0 or above starts
     * the header refresh. In footer mode with a footer height of 50, a margin of -110 or lower
     * starts the footer refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int deltaY = y - lastTouchY;// 下拉为正
                // 当header被显示或者footer被显示时更新header
                if(mode==MODE_HEADER){
                    // With no listener for the current mode, the move is swallowed without moving
                    // the margin, and lastTouchY is not advanced.
                    if(headerListener==null)return true;
                    updateHeaderPull(deltaY);
                }else if(mode==MODE_FOOTER){
                    if(footerListener==null)return true;
                    updateFooterPull(deltaY);
                }
                // 记录上次滑动的点
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int topMargin = getHeaderTopMargin();
                if (mode == MODE_HEADER) {
                    if (topMargin >= 0) {
                        // 开始执行刷新 refreshing...
                        startHeaderRefresh();
                    } else {
                        // 还没有执行刷新，重新隐藏
                        setHeaderTopMargin(-headerHeight);
                    }
                }else if(mode==MODE_FOOTER){
                    // 这里处理footer被显示的情况
                    if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                        // 开始执行footer 刷新
                        startFooterRefresh();
                    } else {
                        // 还没有执行刷新，重新隐藏
                        setHeaderTopMargin(-headerHeight);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shared setup for both constructors. It builds the two 250 ms arrow rotations about the image
     * centre, which setFillAfter keeps in place after they end, and adds the header before any XML
     * child.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        flipAnimation = new RotateAnimation(0, -180,
                                            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);
        reverseFlipAnimation = new RotateAnimation(-180, 0,
                                                   RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);
        inflater=LayoutInflater.from(getContext());
        initHeader();
    }

    /**
     * Called from onFinishInflate, so the footer is appended after every XML child. Its title
     * stays GONE until a footer pull starts.
     */
    private void initFooter(){
        footerView=inflater.inflate(R.layout.refresh_footer,this,false);
        footerTitle=(TextView)footerView.findViewById(R.id.pull_to_load_text);
        footerProgress=(ProgressBar)footerView.findViewById(R.id.pull_to_load_progress);
        measureChild(footerView);
        footerHeight=footerView.getMeasuredHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
        footerTitle.setVisibility(View.GONE);
        addView(footerView,lp);
    }

    /**
     * The header gets an explicit height equal to its measured height and a top margin of minus
     * that, which places it just above the visible area.
     */
    private void initHeader() {
        headerView = inflater.inflate(R.layout.refresh_header,this,false);

        arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerTitle = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        lastUpdatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);

        measureChild(headerView);
        headerHeight = headerView.getMeasuredHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.topMargin = -(headerHeight);
        addView(headerView,lp);
    }

    /**
     * The header's top margin is the single position value for both header and footer pulls. The
     * cast relies on the header being laid out inside this LinearLayout.
     */
    private int getHeaderTopMargin() {
        LayoutParams params=(LayoutParams) headerView.getLayoutParams();
        return params.topMargin;
    }

    /**
     * Sets an absolute margin with no damping; it snaps to the hidden, refreshing or footer
     * positions.
     */
    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params=(LayoutParams) headerView.getLayoutParams();
        params.topMargin=topMargin;
        headerView.setLayoutParams(params);
        invalidate();
    }

    /**
     * 该方法用来更新header被向下滑动且距离为deltaY时候头部的变化,包括箭头以及文字等
     */
    private void updateHeaderPull(int deltaY) {
        // Header state follows the margin. Reaching 0 or above switches once to STATE_RELEASE and
        // plays the flip. Between -headerHeight and 0 the state is STATE_PULL, and the reverse
        // flip plays only when coming back from release. At -headerHeight or lower nothing
        // changes.
        int mHeaderTopMargin = updateHeaderMargin(deltaY);
        // 当超过一个最小高度的时候，箭头向上，显示松开以刷新
        if (mHeaderTopMargin >= 0 && headerState != STATE_RELEASE) {
            headerTitle.setText(R.string.pull_to_refresh_release_label);
            arrowImage.clearAnimation();
            arrowImage.startAnimation(flipAnimation);
            headerState = STATE_RELEASE;
        } else if (mHeaderTopMargin < 0 && mHeaderTopMargin > -headerHeight) {
            // 当距离小于头部的最小高度以后，状态是下拉以刷新
            if (headerState == STATE_RELEASE) {
                arrowImage.clearAnimation();
                arrowImage.startAnimation(reverseFlipAnimation);
            }
            headerTitle.setText(R.string.pull_to_refresh_pull_label);
            headerState = STATE_PULL;
        }
    }

    private void updateFooterPull(int deltaY) {
        // Judged on the margin's magnitude: with header 60 and footer 50, a margin of -110 or
        // lower means release, and anything shallower means pull. The footer title is made visible
        // on every move.
        int mHeaderTopMargin = updateHeaderMargin(deltaY);
        footerTitle.setVisibility(View.VISIBLE);
        // 当超过一个最小高度的时候，显示松开以刷新
        if (Math.abs(mHeaderTopMargin) >= (headerHeight + footerHeight) && footerState!=STATE_RELEASE) {
            footerTitle.setText(R.string.pull_to_refresh_footer_release_label);
            footerState = STATE_RELEASE;
        } else if (Math.abs(mHeaderTopMargin) < (headerHeight + footerHeight)) {
            // 当距离小于最小高度以后，状态是上拉以加载
            footerTitle.setText(R.string.pull_to_refresh_footer_pull_label);
            footerState = STATE_PULL;
        }
    }

    /**
     * 按deltaY调整headerview的topMargin并返回新的topMargin
     */
    private int updateHeaderMargin(int deltaY) {
        // Moves the margin by 30% of the finger movement to damp the drag. For example, margin -60
        // with deltaY +50 becomes -60 + 15 = -45, and the cast truncates toward zero. The two
        // guards stop a footer pull from dragging the header into view and stop a header pull from
        // pushing the content up past the hidden position; in those cases the margin is returned
        // unchanged.
        LayoutParams params=(LayoutParams) headerView.getLayoutParams();
        float newTopMargin=params.topMargin+deltaY*0.3f;
        //这里对上拉做一下限制
        if(deltaY>0&&mode==MODE_FOOTER&&Math.abs(params.topMargin)<=headerHeight){
            return params.topMargin;
        }
        //这里对下拉也做一下限制
        if(deltaY<0&&mode==MODE_HEADER&&Math.abs(params.topMargin)>=headerHeight){
            return params.topMargin;
        }
        params.topMargin=(int)newTopMargin;
        headerView.setLayoutParams(params);
        invalidate();
        return params.topMargin;
    }

    /**
     * Returns false for zero movement, while either refresh is running, or when the child is not
     * at the edge the finger is pulling away from. When it returns true, it also records the mode
     * that onTouchEvent will use.
     */
    private boolean canPull(int deltaY) {
        if (headerState == STATE_REFRESHING || footerState==STATE_REFRESHING) {
            return false;
        }
        if (adapterView != null) {
            // 对于ListView和GridView
            if (deltaY > 0) {
                // An empty AdapterView has no child views, so no pull is possible.
                View child = adapterView.getChildAt(0);
                if (child == null) {
                    return false;
                }
                if (adapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
                    // 如果首个元素的上边缘，距离父控件顶部的距离为0，就说明listview滚动到了最顶部
                    mode = MODE_HEADER;
                    return true;
                }
                // Second check, for lists with top padding: the first item still counts as at the
                // top when its top lies within 8 px of the padding.
                int top = child.getTop();
                int padding = adapterView.getPaddingTop();
                if (adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 8) {
                    mode = MODE_HEADER;
                    return true;
                }

            } else if (deltaY < 0) {
                // A footer pull needs the last adapter item to be on screen, with its bottom
                // within this layout's height.
                View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
                if (lastChild == null) {
                    return false;
                }
                // 最后一个子view的Bottom小于父View的高度说明item的高度小于listview的高度
                if (lastChild.getBottom() <= getHeight() && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
                    mode = MODE_FOOTER;
                    return true;
                }
            }
        }
        if (scrollView != null) {
            // 对于ScrollView
            View child = scrollView.getChildAt(0);
            if (deltaY > 0 && scrollView.getScrollY() == 0) {
                // 子scrollView滚动到最顶部
                mode = MODE_HEADER;
                return true;
            } else if (deltaY < 0 && child.getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
                // 子scrollView滚动到最底部
                mode = MODE_FOOTER;
                return true;
            }
        }
        return false;
    }

    /**
     * Pins the header fully open at margin 0 and swaps the arrow for the progress bar. The arrow
     * drawable is cleared here and is restored only by resetHeader.
     */
    private void startHeaderRefresh() {
        headerState = STATE_REFRESHING;
        // 显示进度
        setHeaderTopMargin(0);
        headerProgress.setVisibility(View.VISIBLE);
        arrowImage.clearAnimation();
        arrowImage.setImageDrawable(null);
        headerTitle.setText(R.string.pull_to_refresh_refreshing_label);
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    /**
     * Holds the margin at -(headerHeight + footerHeight), the point where the footer is fully in
     * view, while the load runs.
     */
    private void  startFooterRefresh() {
        footerState = STATE_REFRESHING;
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerProgress.setVisibility(View.VISIBLE);
        footerTitle.setText(R.string.pull_to_refresh_footer_refreshing_label);
        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }
    }

    /**
     * 刷新调用完要更新updated at字段
     */
    public void setLastUpdated(CharSequence lastUpdated) {
        // A null value hides the label instead of clearing it.
        if (lastUpdated != null) {
            lastUpdatedText.setText(lastUpdated);
        } else {
            lastUpdatedText.setVisibility(View.GONE);
        }
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    /**
     * Returns the header to hidden and STATE_PULL, so canPull accepts pulls again. This is also
     * the only place the arrow image is put back after a refresh.
     */
    public void resetHeader() {
        setHeaderTopMargin(-headerHeight);
        arrowImage.setImageResource(R.drawable.z_arrow_down);
        headerTitle.setText(R.string.pull_to_refresh_pull_label);
        headerProgress.setVisibility(View.GONE);
        headerState = STATE_PULL;
    }

    /**
     * The host must call this after a header refresh. Until then headerState stays
     * STATE_REFRESHING and every pull is refused.
     */
    public void onHeaderRefreshComplete(CharSequence lastUpdated) {
        setLastUpdated(lastUpdated);
        resetHeader();
    }

    /**
     * Hides the footer by restoring the header's hidden margin and frees footerState, so pulls are
     * allowed again.
     */
    public void onFooterRefreshComplete() {
        setHeaderTopMargin(-headerHeight);
        footerTitle.setText(R.string.pull_to_refresh_footer_pull_label);
        footerProgress.setVisibility(View.GONE);
        footerTitle.setVisibility(View.GONE);
        footerState = STATE_PULL;
    }

    /**
     * Called during touch handling when a release passes the threshold. The view stays in the
     * refreshing state until the matching complete method is called.
     */
    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }
}
