/*
 * Sends each metrics-admin operation to a remote server and decodes the reply. Every method takes
 * an Outgoing from __handler, marshals the in-parameters in sliced format, invokes, and on a false
 * result rethrows the reply's user exception. MetricsAdminException passes through and any other
 * user exception becomes UnknownUserException. Out-parameters and the return value are then read
 * in the exact order the reply holds them, with local exceptions during reading wrapped in
 * LocalExceptionWrapper. The Outgoing goes back to the handler in finally on every path.
 */
package app.metrics;

import Ice.FormatType;
import Ice.Instrumentation.InvocationObserver;
import Ice.LocalException;
import Ice.LongHolder;
import Ice.OperationMode;
import Ice.StringSeqHelper;
import Ice.StringSeqHolder;
import Ice.UnknownUserException;
import Ice.UserException;
import Ice._ObjectDelM;

import IceInternal.BasicStream;
import IceInternal.LocalExceptionWrapper;
import IceInternal.Outgoing;

public final class MetricsAdminRemoteDelegate extends _ObjectDelM implements MetricsAdminOperations
{
    @Override
    public void
    disableMetricsView(String name, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        // getOutgoing binds the operation name, mode, context and observer; the Outgoing must be
        // handed back through reclaimOutgoing, which the outer finally guarantees.
        Outgoing __og = __handler.getOutgoing("disableMetricsView", OperationMode.Normal, context, observer);
        try
        {
            try
            {
                // Parameters are written between startWriteParams and endWriteParams in the order
                // the server reads them; here only the view name.
                BasicStream __os = __og.startWriteParams(FormatType.SlicedFormat);
                __os.writeString(name);
                __og.endWriteParams();
            }
            catch(LocalException ex)
            {
                // A local exception while marshaling is passed to abort on the Outgoing rather
                // than escaping from this inner block.
                __og.abort(ex);
            }
            // True means a normal reply with results; false means the reply carries a user
            // exception.
            boolean __ok = __og.invoke();
            try
            {
                if(!__ok)
                {
                    try
                    {
                        // Decodes and throws the exception from the reply so the catches below can
                        // sort it by type.
                        __og.throwUserException();
                    }
                    catch(app.metrics.MetricsAdminException ex)
                    {
                        throw ex;
                    }
                    catch(UserException ex)
                    {
                        // Only MetricsAdminException may reach the caller, so any other user
                        // exception is reported as UnknownUserException carrying its Ice name.
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                // Even a void operation reads its empty result block so the reply is consumed in
                // full.
                __og.readEmptyParams();
            }
            catch(LocalException __ex)
            {
                // These arise only after invoke returned, so the request was already sent; they
                // are wrapped with false as the second argument rather than thrown bare.
                throw new LocalExceptionWrapper(__ex, false);
            }
        }
        finally
        {
            // Runs on success, user exception and local exception alike.
            __handler.reclaimOutgoing(__og);
        }
    }

    @Override
    public void
    enableMetricsView(String name, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        // Identical to disableMetricsView apart from the operation name passed here.
        Outgoing __og = __handler.getOutgoing("enableMetricsView", OperationMode.Normal, context, observer);
        try
        {
            try
            {
                BasicStream __os = __og.startWriteParams(FormatType.SlicedFormat);
                __os.writeString(name);
                __og.endWriteParams();
            }
            catch(LocalException ex)
            {
                __og.abort(ex);
            }
            boolean __ok = __og.invoke();
            try
            {
                if(!__ok)
                {
                    try
                    {
                        __og.throwUserException();
                    }
                    catch(app.metrics.MetricsAdminException ex)
                    {
                        throw ex;
                    }
                    catch(UserException ex)
                    {
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                __og.readEmptyParams();
            }
            catch(LocalException __ex)
            {
                throw new LocalExceptionWrapper(__ex, false);
            }
        }
        finally
        {
            __handler.reclaimOutgoing(__og);
        }
    }

    @Override
    public app.metrics.MetricsFailures[]
    getMapMetricsFailures(String viewName, String mapName, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        Outgoing __og = __handler.getOutgoing("getMapMetricsFailures", OperationMode.Normal, context, observer);
        try
        {
            try
            {
                BasicStream __os = __og.startWriteParams(FormatType.SlicedFormat);
                // viewName then mapName: this write order must match the order the server reads
                // them.
                __os.writeString(viewName);
                __os.writeString(mapName);
                __og.endWriteParams();
            }
            catch(LocalException ex)
            {
                __og.abort(ex);
            }
            boolean __ok = __og.invoke();
            // Declared outside the inner try so the decoded value can be returned after the read
            // succeeds.
            app.metrics.MetricsFailures[] __ret = null;
            try
            {
                if(!__ok)
                {
                    try
                    {
                        __og.throwUserException();
                    }
                    catch(app.metrics.MetricsAdminException ex)
                    {
                        throw ex;
                    }
                    catch(UserException ex)
                    {
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                BasicStream __is = __og.startReadParams();
                // The helper decodes the whole sequence of MetricsFailures values from the reply.
                __ret = MetricsFailuresArrayHelper.read(__is);
                __og.endReadParams();
            }
            catch(LocalException __ex)
            {
                throw new LocalExceptionWrapper(__ex, false);
            }
            return __ret;
        }
        finally
        {
            __handler.reclaimOutgoing(__og);
        }
    }

    @Override
    public app.metrics.MetricsFailures
    getMetricsFailures(String viewName, String mapName, String id, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        Outgoing __og = __handler.getOutgoing("getMetricsFailures", OperationMode.Normal, context, observer);
        try
        {
            try
            {
                BasicStream __os = __og.startWriteParams(FormatType.SlicedFormat);
                __os.writeString(viewName);
                __os.writeString(mapName);
                __os.writeString(id);
                __og.endWriteParams();
            }
            catch(LocalException ex)
            {
                __og.abort(ex);
            }
            boolean __ok = __og.invoke();
            app.metrics.MetricsFailures __ret = null;
            try
            {
                if(!__ok)
                {
                    try
                    {
                        __og.throwUserException();
                    }
                    catch(app.metrics.MetricsAdminException ex)
                    {
                        throw ex;
                    }
                    catch(UserException ex)
                    {
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                BasicStream __is = __og.startReadParams();
                // A single MetricsFailures is decoded in place into a fresh instance rather than
                // through a helper.
                __ret = new app.metrics.MetricsFailures();
                __ret.read(__is);
                __og.endReadParams();
            }
            catch(LocalException __ex)
            {
                throw new LocalExceptionWrapper(__ex, false);
            }
            return __ret;
        }
        finally
        {
            __handler.reclaimOutgoing(__og);
        }
    }

    @Override
    public java.util.Map<String, app.metrics.MetricsView[]>
    getMetricsView(String viewName, LongHolder timestamp, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper,
               app.metrics.MetricsAdminException
    {
        Outgoing __og = __handler.getOutgoing("getMetricsView", OperationMode.Normal, context, observer);
        try
        {
            try
            {
                BasicStream __os = __og.startWriteParams(FormatType.SlicedFormat);
                __os.writeString(viewName);
                __og.endWriteParams();
            }
            catch(LocalException ex)
            {
                __og.abort(ex);
            }
            boolean __ok = __og.invoke();
            java.util.Map<String, app.metrics.MetricsView[]> __ret = null;
            try
            {
                if(!__ok)
                {
                    try
                    {
                        __og.throwUserException();
                    }
                    catch(app.metrics.MetricsAdminException ex)
                    {
                        throw ex;
                    }
                    catch(UserException ex)
                    {
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                BasicStream __is = __og.startReadParams();
                // The timestamp out-parameter precedes the return value in the reply, so it is
                // read first; swapping these reads would misparse both.
                timestamp.value = __is.readLong();
                __ret = MetricsViewMapHelper.read(__is);
                // The map's MetricsView elements are class instances; readPendingObjects completes
                // them, so it must run before endReadParams and before __ret is returned.
                __is.readPendingObjects();
                __og.endReadParams();
            }
            catch(LocalException __ex)
            {
                throw new LocalExceptionWrapper(__ex, false);
            }
            return __ret;
        }
        finally
        {
            __handler.reclaimOutgoing(__og);
        }
    }

    @Override
    public String[]
    getMetricsViewNames(StringSeqHolder disabledViews, java.util.Map<String, String> context, InvocationObserver observer)
        throws LocalExceptionWrapper
    {
        Outgoing __og = __handler.getOutgoing("getMetricsViewNames", OperationMode.Normal, context, observer);
        try
        {
            // No in-parameters, so an empty parameter block is written.
            __og.writeEmptyParams();
            boolean __ok = __og.invoke();
            String[] __ret = null;
            try
            {
                if(!__ok)
                {
                    try
                    {
                        __og.throwUserException();
                    }
                    catch(UserException ex)
                    {
                        // This operation declares no user exception, so any user exception in the
                        // reply becomes UnknownUserException.
                        throw new UnknownUserException(ex.ice_name(), ex);
                    }
                }
                BasicStream __is = __og.startReadParams();
                // The disabled-view list is an out-parameter and precedes the returned array in
                // the reply; the caller receives it through its holder.
                disabledViews.value = StringSeqHelper.read(__is);
                __ret = StringSeqHelper.read(__is);
                __og.endReadParams();
            }
            catch(LocalException __ex)
            {
                throw new LocalExceptionWrapper(__ex, false);
            }
            return __ret;
        }
        finally
        {
            __handler.reclaimOutgoing(__og);
        }
    }
}
