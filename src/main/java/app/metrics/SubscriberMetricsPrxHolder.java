/*
 * Mutable box for a MetricsAdminPrx, the type that SubscriberMetricsPrxHelper's casts return.
 */
package app.metrics;

public final class SubscriberMetricsPrxHolder
{
    public
    SubscriberMetricsPrxHolder()
    {
    }

    public
    SubscriberMetricsPrxHolder(MetricsAdminPrx value)
    {
        this.value = value;
    }

    public MetricsAdminPrx value;
}
