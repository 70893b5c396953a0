/*
 * Declares the metrics admin operations without an Ice.Current argument. The holder arguments are
 * filled by the implementation, and the call that fills them returns its main result as usual.
 * Every operation that takes a view name can throw MetricsAdminException.
 */
package app.metrics;

import java.util.Map;

/**
 * Same operations without Ice.Current; StringSeqHolder and LongHolder arguments are out-parameters
 * filled by the implementation.
 */
public interface MetricsAdminOperationsNoCurrent
{
    String[] getMetricsViewNames(Ice.StringSeqHolder disabledViews);

    void enableMetricsView(String name)
        throws MetricsAdminException;

    void disableMetricsView(String name)
        throws MetricsAdminException;

    /**
     * Returns the view's metrics keyed by map name and sets timestamp through the LongHolder.
     */
    Map<String, MetricsView[]> getMetricsView(String view, Ice.LongHolder timestamp)
        throws MetricsAdminException;

    MetricsFailures getMetricsFailures(String view, String map, String id)
        throws MetricsAdminException;

    MetricsFailures[] getMapMetricsFailures(String view, String map)
        throws MetricsAdminException;
}
