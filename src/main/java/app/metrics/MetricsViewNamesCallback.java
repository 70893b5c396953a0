/*
 * Adapts an asynchronous getMetricsViewNames completion into one viewNamesReceived call,
 * collecting enabled views as the return value and disabled views through an out holder.
 */
package app.metrics;

import Ice.AsyncResult;
import Ice.LocalException;
import Ice.StringSeqHolder;
import Ice.TwowayCallback;

public abstract class MetricsViewNamesCallback extends TwowayCallback
{
    public abstract void viewNamesReceived(String[] enabledViews, String[] disabledViews);

    @Override
    public final void __completed(AsyncResult __result)
    {
        MetricsAdminAsyncPrx __proxy = (MetricsAdminAsyncPrx)__result.getProxy();
        String[] enabledViews;
        StringSeqHolder disabledViews = new StringSeqHolder();
        try
        {
            enabledViews = __proxy.end_getMetricsViewNames(disabledViews, __result);
        }
        catch(LocalException ex)
        {
            // A local exception goes to exception and returns early, so viewNamesReceived runs
            // only after a successful end call.
            exception(ex);
            return;
        }
        viewNamesReceived(enabledViews, disabledViews.value);
    }
}
