/*
 * Mutable box for a MetricsView array; the constructor stores the given array reference itself,
 * not a copy.
 */
package app.metrics;

public final class MetricsViewSeqHolder
{
    public
    MetricsViewSeqHolder()
    {
    }

    public
    MetricsViewSeqHolder(MetricsView[] __v)
    {
        value = __v;
    }

    public MetricsView[] value;
}
