/*
 * Delegate interface for Metrics, declaring nothing beyond Ice's _ObjectDel.
 */
package app.metrics;

public interface MetricsDelegate extends Ice._ObjectDel
{
}
