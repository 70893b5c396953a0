/*
 * Holds a ConnectionMetrics reference that the Ice runtime fills through patch once an
 * unmarshalled class instance is available, with type() supplying the type id that patch checks
 * against.
 */
package app.metrics;

public final class ConnectionMetricsHolder extends Ice.ObjectHolderBase<ConnectionMetrics>
{
    public
    ConnectionMetricsHolder()
    {
    }

    public
    ConnectionMetricsHolder(ConnectionMetrics value)
    {
        this.value = value;
    }

    @Override
    public void
    patch(Ice.Object v)
    {
        // A null is accepted and clears the value; any other class is rejected through throwUOE,
        // which is given the expected id from type().
        if(v == null || v instanceof ConnectionMetrics)
        {
            value = (ConnectionMetrics)v;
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
        return ConnectionMetrics.ice_staticId();
    }
}
