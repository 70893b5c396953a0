/*
 * Metrics delegate built on Ice's _ObjectDelD, adding no members of its own.
 */
package app.metrics;

public final class MetricsDelegateD extends Ice._ObjectDelD implements MetricsDelegate
{
}
