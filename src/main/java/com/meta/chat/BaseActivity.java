/*
 * Adapts screens written with setContentLayout and initViews to app.base.BaseActivity by
 * forwarding loadData and setupViews to them. It also gives them default back handling, a title
 * setter and a way to close the progress display.
 */
package com.meta.chat;

/**
 * Base of screens written against the older hooks, mapped onto app.base.BaseActivity's:
 * setContentLayout sets the layout (loadData), initViews finds the views (setupViews), and the
 * subclass's registerListeners then asks the server for data.
 */
public abstract class BaseActivity extends app.base.BaseActivity {

    protected abstract void setContentLayout();

    protected abstract void initViews();

    @Override
    public void loadData() {
        setContentLayout();
    }

    @Override
    public void setupViews() {
        initViews();
    }

    @Override
    public boolean handleBack() {
        // Returning false means this class does not consume the back press.
        return false;
    }

    /**
     * The master frame's title bar is always shown; subclasses answer false.
     */
    protected boolean isTitleBarHidden() {
        return false;
    }

    public void setTitleText(String title) {
        setTitle2(title);
    }

    public void dismissLoading() {
        dismissProgress();
    }
}
