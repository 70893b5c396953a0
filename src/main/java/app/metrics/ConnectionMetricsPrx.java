/*
 * Typed proxy interface for ConnectionMetrics objects, adding no operations to MetricsPrx.
 */
package app.metrics;

public interface ConnectionMetricsPrx extends MetricsPrx
{
}
