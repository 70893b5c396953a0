/*
 * Holds a SubscriberMetrics reference that the Ice runtime fills through patch once an
 * unmarshalled class instance is available, with type() giving the id the check uses.
 */
package app.metrics;

public final class SubscriberMetricsHolder extends Ice.ObjectHolderBase<SubscriberMetrics>
{
    public
    SubscriberMetricsHolder()
    {
    }

    public
    SubscriberMetricsHolder(SubscriberMetrics value)
    {
        this.value = value;
    }

    @Override
    public void
    patch(Ice.Object v)
    {
        // A null is accepted and clears the value; a different class is rejected through throwUOE,
        // which is given the expected id.
        if(v == null || v instanceof SubscriberMetrics)
        {
            value = (SubscriberMetrics)v;
        }
        else
        {
            IceInternal.Ex.throwUOE(type(), v);
        }
    }

    @Override
    public String
    type()
    {
        return SubscriberMetrics.ice_staticId();
    }
}
