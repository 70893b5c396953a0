/*
 * Mutable box whose public value field carries a MetricsPrx into and out of calls.
 */
package app.metrics;

public final class MetricsPrxHolder
{
    public
    MetricsPrxHolder()
    {
    }

    public
    MetricsPrxHolder(MetricsPrx value)
    {
        this.value = value;
    }

    public MetricsPrx value;
}
