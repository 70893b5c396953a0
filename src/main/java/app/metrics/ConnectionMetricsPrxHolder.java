/*
 * Mutable box for a ConnectionMetricsPrx; a callee can hand a proxy back by setting value.
 */
package app.metrics;

public final class ConnectionMetricsPrxHolder
{
    public
    ConnectionMetricsPrxHolder()
    {
    }

    public
    ConnectionMetricsPrxHolder(ConnectionMetricsPrx value)
    {
        this.value = value;
    }

    public ConnectionMetricsPrx value;
}
