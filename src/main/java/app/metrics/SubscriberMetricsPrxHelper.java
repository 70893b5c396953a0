/*
 * Converts generic Ice proxies into MetricsAdminPrx references and serializes them, while the
 * checked casts test the remote object against the SubscriberMetrics type id. A plain Java cast
 * returns an already typed proxy without a network call. Otherwise an ice_isA request decides
 * whether a new helper, filled by __copyFrom, is returned or null. Unchecked casts wrap without
 * asking. __write and __read move proxies through a BasicStream.
 */
package app.metrics;

public final class SubscriberMetricsPrxHelper extends Ice.ObjectPrxHelperBase implements MetricsAdminPrx
{
    /**
     * ice_staticId reads index 2, so checked casts ask the target about the SubscriberMetrics
     * entry.
     */
    public static final String[] __ids =
    {
        "::Ice::Object",
        "::IceMX::Metrics",
        "::IceMX::SubscriberMetrics"
    };

    public static MetricsAdminPrx
    checkedCast(Ice.ObjectPrx __obj)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            // The local cast is tried first, and only a ClassCastException leads to the remote
            // check.
            try
            {
                __d = (MetricsAdminPrx)__obj;
            }
            catch(ClassCastException ex)
            {
                // Only a positive answer from the target produces a wrapper; a negative answer or
                // a null input gives null.
                if(__obj.ice_isA(ice_staticId()))
                {
                    SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
                    __h.__copyFrom(__obj);
                    __d = __h;
                }
            }
        }
        return __d;
    }

    public static MetricsAdminPrx
    checkedCast(Ice.ObjectPrx __obj, java.util.Map<String, String> __ctx)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            try
            {
                __d = (MetricsAdminPrx)__obj;
            }
            catch(ClassCastException ex)
            {
                // Like the one-argument form, but the context map accompanies the ice_isA request.
                if(__obj.ice_isA(ice_staticId(), __ctx))
                {
                    SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
                    __h.__copyFrom(__obj);
                    __d = __h;
                }
            }
        }
        return __d;
    }

    public static MetricsAdminPrx
    checkedCast(Ice.ObjectPrx __obj, String __facet)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            // The facet proxy is a different proxy, so the remote check always runs on it.
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            // A missing facet gives null; other exceptions from ice_isA reach the caller.
            try
            {
                if(__bb.ice_isA(ice_staticId()))
                {
                    SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch(Ice.FacetNotExistException ex)
            {
            }
        }
        return __d;
    }

    public static MetricsAdminPrx
    checkedCast(Ice.ObjectPrx __obj, String __facet, java.util.Map<String, String> __ctx)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                // The check runs on the facet proxy and sends the given context.
                if(__bb.ice_isA(ice_staticId(), __ctx))
                {
                    SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch(Ice.FacetNotExistException ex)
            {
            }
        }
        return __d;
    }

    public static MetricsAdminPrx
    uncheckedCast(Ice.ObjectPrx __obj)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            // No remote call: a proxy that already casts is returned unchanged, and anything else
            // is wrapped unchecked.
            try
            {
                __d = (MetricsAdminPrx)__obj;
            }
            catch(ClassCastException ex)
            {
                SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    public static MetricsAdminPrx
    uncheckedCast(Ice.ObjectPrx __obj, String __facet)
    {
        MetricsAdminPrx __d = null;
        if(__obj != null)
        {
            // Always builds a new wrapper around the facet proxy, even when __obj is already
            // typed.
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            SubscriberMetricsPrxHelper __h = new SubscriberMetricsPrxHelper();
            __h.__copyFrom(__bb);
            __d = __h;
        }
        return __d;
    }

    public static String
    ice_staticId()
    {
        // Index 2 of __ids, the third entry.
        return __ids[2];
    }

    @Override
    public Ice._ObjectDelM
    __createDelegateM()
    {
        // Factories the runtime uses to obtain the delegates that carry out invocations.
        return new SubscriberMetricsDelegateM();
    }

    @Override
    public Ice._ObjectDelD
    __createDelegateD()
    {
        return new SubscriberMetricsDelegateD();
    }

    public static void
    __write(IceInternal.BasicStream __os, MetricsAdminPrx v)
    {
        __os.writeProxy(v);
    }

    public static MetricsAdminPrx
    __read(IceInternal.BasicStream __is)
    {
        // A null proxy on the stream yields null; otherwise it is wrapped without a type check.
        Ice.ObjectPrx proxy = __is.readProxy();
        if(proxy != null)
        {
            SubscriberMetricsPrxHelper result = new SubscriberMetricsPrxHelper();
            result.__copyFrom(proxy);
            return result;
        }
        return null;
    }

    public static final long serialVersionUID = 0L;
}
