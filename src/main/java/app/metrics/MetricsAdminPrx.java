/*
 * Proxy interface that adds no members beyond those MetricsPrx provides.
 */
package app.metrics;

public interface MetricsAdminPrx extends MetricsPrx
{
}
