/*
 * Encodes and decodes arrays of MetricsView class instances as a count followed by one object
 * reference per element.
 */
package app.metrics;

import IceInternal.BasicStream;
import IceInternal.SequencePatcher;

/**
 * MetricsViewArrayHelper is a set of static methods that read and
 * write a sequence of type MetricsView[].
 **/
public final class MetricsViewArrayHelper
{
    public static void
    writeMetricsViews(BasicStream os, app.metrics.MetricsView[] v)
    {
            // A null array is written as size 0, so it reads back as an empty array, not null.
            if(v == null)
            {
                os.writeSize(0);
            }
            else
            {
                os.writeSize(v.length);
                for(int i0 = 0; i0 < v.length; i0++)
                {
                    os.writeObject(v[i0]);
                }
            }
    }

    public static app.metrics.MetricsView[]
    readMetricsViews(BasicStream is)
    {
        app.metrics.MetricsView[] v;
        // Passing 1 as the minimum encoded size per element lets the stream reject a count larger
        // than the remaining data could hold.
        int sz0 = is.readAndCheckSeqSize(1);
        String type0 = app.metrics.MetricsView.ice_staticId();
        v = new app.metrics.MetricsView[sz0];
        for(int i0 = 0; i0 < sz0; i0++)
        {
            // Each slot is filled by a SequencePatcher once its object is unmarshaled.
            is.readObject(new SequencePatcher(v, MetricsView.class, type0, i0));
        }
        return v;
    }
}
