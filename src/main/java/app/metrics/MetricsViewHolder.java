/*
 * Patch-target holder for MetricsView: null or a MetricsView instance is stored, and any other
 * object goes to Ex.throwUOE with MetricsView's static type id.
 */
package app.metrics;

import Ice.ObjectHolderBase;

import IceInternal.Ex;

public final class MetricsViewHolder extends ObjectHolderBase<MetricsView>
{
    public
    MetricsViewHolder()
    {
    }

    public
    MetricsViewHolder(MetricsView value)
    {
        this.value = value;
    }

    @Override
    public void
    patch(Ice.Object __v)
    {
        if(__v == null || __v instanceof MetricsView)
        {
            value = (MetricsView)__v;
        }
        else
        {
            Ex.throwUOE(type(), __v);
        }
    }

    @Override
    public String
    type()
    {
        return MetricsView.ice_staticId();
    }
}
