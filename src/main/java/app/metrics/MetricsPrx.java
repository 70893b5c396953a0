/*
 * Base proxy interface for Metrics objects, adding no operations to ObjectPrx.
 */
package app.metrics;

public interface MetricsPrx extends Ice.ObjectPrx
{
}
