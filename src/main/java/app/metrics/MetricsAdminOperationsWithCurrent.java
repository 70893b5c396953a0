/*
 * Server-side operations of the metrics admin interface, each taking the Ice Current that
 * describes the request being dispatched.
 */
package app.metrics;

import Ice.Current;

import java.util.Map;

public interface MetricsAdminOperationsWithCurrent
{
    /**
     * Holder arguments are outputs the implementation sets: disabledViews here, and timestamp in
     * getMetricsView.
     */
    String[] getMetricsViewNames(Ice.StringSeqHolder disabledViews, Current __current);

    void enableMetricsView(String name, Current __current)
        throws MetricsAdminException;

    void disableMetricsView(String name, Current __current)
        throws MetricsAdminException;

    Map<String, MetricsView[]> getMetricsView(String view, Ice.LongHolder timestamp, Current __current)
        throws MetricsAdminException;

    /**
     * Five of the six operations may throw MetricsAdminException; getMetricsViewNames declares no
     * checked exception.
     */
    MetricsFailures getMetricsFailures(String view, String map, String id, Current __current)
        throws MetricsAdminException;

    MetricsFailures[] getMapMetricsFailures(String view, String map, Current __current)
        throws MetricsAdminException;
}
