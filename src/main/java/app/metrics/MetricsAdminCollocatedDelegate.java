/*
 * Carries out each metrics-admin operation on a servant in the same process, with no marshaling.
 * Every method follows one pattern: it fills a fresh Current with the operation name, Normal mode
 * and the caller's context, then wraps the servant call in an anonymous Direct. It dispatches that
 * Direct through the servant's __collocDispatch, rethrows any user exception the dispatch
 * recorded, and destroys the Direct in a finally block. Results leave the anonymous class through
 * a final holder that the method then returns. The declared MetricsAdminException and system
 * exceptions pass through unchanged; every other throwable goes to
 * LocalExceptionWrapper.throwWrapper.
 */
package app.metrics;

import Ice.Current;
import Ice.DispatchStatus;
import Ice.Instrumentation.InvocationObserver;
import Ice.LongHolder;
import Ice.OperationMode;
import Ice.OperationNotExistException;
import Ice.StringSeqHolder;
import Ice.SystemException;
import Ice.UserException;
import Ice._ObjectDelD;

import IceInternal.Direct;
import IceInternal.LocalExceptionWrapper;

public final class MetricsAdminCollocatedDelegate extends _ObjectDelD implements MetricsAdminOperations
{
    /**
     * Runs disableMetricsView against the local servant; nothing is returned, so no holder is
     * needed and success is simply the absence of an exception.
     */
    @Override
    public void
    disableMetricsView(final String name, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        // A new Current per call; the Direct below reads id, facet and operation from it, so it
        // must be filled by __initCurrent before the Direct is built.
        final Current context = new Current();
        // The operation string set here is what a type mismatch reports in
        // OperationNotExistException, so it must match the servant method that run calls.
        __initCurrent(context, "disableMetricsView", OperationMode.Normal, context_);
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    // A non-null object of any other type cannot serve this interface, so the call
                    // fails with OperationNotExistException naming the target's identity, facet
                    // and operation.
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    try
                    {
                        servant.disableMetricsView(name, context);
                        return DispatchStatus.DispatchOK;
                    }
                    catch(UserException ex)
                    {
                        // The run override declares no checked exceptions, so a UserException from
                        // the servant cannot propagate directly; it is stored here and signalled
                        // through the returned status instead.
                        setUserException(ex);
                        return DispatchStatus.DispatchUserException;
                    }
                }
            };
            try
            {
                // __collocDispatch calls back into run on the servant from getServant, and its
                // status decides whether the stored user exception is rethrown by
                // throwUserException.
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                // In finally so the Direct is torn down whether the dispatch returns, reports a
                // user exception or throws.
                direct.destroy();
            }
        }
        catch(app.metrics.MetricsAdminException ex)
        {
            // The declared exception is rethrown as-is so the Throwable catch below never wraps
            // it; this catch must stay ahead of that one.
            throw ex;
        }
        catch(SystemException ex)
        {
            // System exceptions likewise reach the caller unwrapped.
            throw ex;
        }
        catch(Throwable ex)
        {
            // Anything else, including a user exception of an undeclared type that
            // throwUserException rethrows, is handed to throwWrapper.
            LocalExceptionWrapper.throwWrapper(ex);
        }
    }

    /**
     * Same flow as disableMetricsView; only the operation name and the servant method called
     * inside run differ.
     */
    @Override
    public void
    enableMetricsView(final String name, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        final Current context = new Current();
        __initCurrent(context, "enableMetricsView", OperationMode.Normal, context_);
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    try
                    {
                        // name is captured by the anonymous class, which is why the parameter is
                        // declared final; a captured local must be final or effectively final.
                        servant.enableMetricsView(name, context);
                        return DispatchStatus.DispatchOK;
                    }
                    catch(UserException ex)
                    {
                        setUserException(ex);
                        return DispatchStatus.DispatchUserException;
                    }
                }
            };
            try
            {
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                direct.destroy();
            }
        }
        catch(app.metrics.MetricsAdminException ex)
        {
            throw ex;
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
    }

    /**
     * Returns the MetricsFailures array the local servant reports for the given view and map
     * names.
     */
    @Override
    public app.metrics.MetricsFailures[]
    getMapMetricsFailures(final String viewName, final String mapName, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        final Current context = new Current();
        __initCurrent(context, "getMapMetricsFailures", OperationMode.Normal, context_);
        // The anonymous class cannot assign to a local variable of this method, so the result
        // crosses out through this final holder's value field; it stays null if the servant throws
        // before assigning.
        final MetricsFailuresArrayHolder holder = new MetricsFailuresArrayHolder();
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    try
                    {
                        // Both names reach the servant unchanged, together with the Current built
                        // above.
                        holder.value = servant.getMapMetricsFailures(viewName, mapName, context);
                        return DispatchStatus.DispatchOK;
                    }
                    catch(UserException ex)
                    {
                        setUserException(ex);
                        return DispatchStatus.DispatchUserException;
                    }
                }
            };
            try
            {
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                direct.destroy();
            }
        }
        catch(app.metrics.MetricsAdminException ex)
        {
            throw ex;
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
        // On the normal path this is exactly what the servant returned, null included.
        return holder.value;
    }

    /**
     * Like getMapMetricsFailures but narrowed by id, returning a single MetricsFailures instead of
     * an array.
     */
    @Override
    public app.metrics.MetricsFailures
    getMetricsFailures(final String viewName, final String mapName, final String id, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        final Current context = new Current();
        __initCurrent(context, "getMetricsFailures", OperationMode.Normal, context_);
        // A holder typed for one MetricsFailures, filled by run in the same way as the array
        // holder above.
        final MetricsFailuresHolder holder = new MetricsFailuresHolder();
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    try
                    {
                        holder.value = servant.getMetricsFailures(viewName, mapName, id, context);
                        return DispatchStatus.DispatchOK;
                    }
                    catch(UserException ex)
                    {
                        setUserException(ex);
                        return DispatchStatus.DispatchUserException;
                    }
                }
            };
            try
            {
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                direct.destroy();
            }
        }
        catch(app.metrics.MetricsAdminException ex)
        {
            throw ex;
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
        return holder.value;
    }

    /**
     * timestamp is a holder the servant receives directly, so the servant's write to
     * timestamp.value lands in the caller's own LongHolder with no copy-back; the remote path
     * instead reads it from the reply.
     */
    @Override
    public java.util.Map<String, app.metrics.MetricsView[]>
    getMetricsView(final String viewName, final LongHolder timestamp, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        final Current context = new Current();
        __initCurrent(context, "getMetricsView", OperationMode.Normal, context_);
        // Carries the returned map, keyed by String with MetricsView arrays as values, out of run.
        final MetricsViewMapHolder holder = new MetricsViewMapHolder();
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    try
                    {
                        holder.value = servant.getMetricsView(viewName, timestamp, context);
                        return DispatchStatus.DispatchOK;
                    }
                    catch(UserException ex)
                    {
                        setUserException(ex);
                        return DispatchStatus.DispatchUserException;
                    }
                }
            };
            try
            {
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                direct.destroy();
            }
        }
        catch(app.metrics.MetricsAdminException ex)
        {
            throw ex;
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
        return holder.value;
    }

    /**
     * Declares no MetricsAdminException, so there is no catch for it and run has no UserException
     * handler; viewNames goes straight to the servant as its out-holder while the returned array
     * travels back through holder.
     */
    @Override
    public String[]
    getMetricsViewNames(final StringSeqHolder viewNames, java.util.Map<String, String> context_, InvocationObserver observer)
        throws LocalExceptionWrapper
    {
        final Current context = new Current();
        __initCurrent(context, "getMetricsViewNames", OperationMode.Normal, context_);
        final StringSeqHolder holder = new StringSeqHolder();
        try
        {
            Direct direct = new Direct(context)
            {
                @Override
                public DispatchStatus run(Ice.Object object)
                {
                    MetricsAdminDisp servant = null;
                    if(object != null && !(object instanceof MetricsAdminDisp))
                    {
                        throw new OperationNotExistException(context.id, context.facet, context.operation);
                    }
                    servant = (MetricsAdminDisp)object;
                    assert(servant != null);
                    // For this operation run reaches DispatchOK whenever the servant call returns
                    // normally.
                    holder.value = servant.getMetricsViewNames(viewNames, context);
                    return DispatchStatus.DispatchOK;
                }
            };
            try
            {
                if(direct.getServant().__collocDispatch(direct) == DispatchStatus.DispatchUserException)
                {
                    direct.throwUserException();
                }
            }
            finally
            {
                direct.destroy();
            }
        }
        catch(SystemException ex)
        {
            throw ex;
        }
        catch(Throwable ex)
        {
            LocalExceptionWrapper.throwWrapper(ex);
        }
        return holder.value;
    }
}
