/*
 * Holds a MetricsAdminObject and serves as a patch target when a class reference is unmarshaled;
 * patch stores null or a matching instance and passes any other object to Ex.throwUOE with the
 * expected type id.
 */
package app.metrics;

import Ice.ObjectHolderBase;

import IceInternal.Ex;

public final class MetricsAdminObjectHolder extends ObjectHolderBase<MetricsAdminObject>
{
    public
    MetricsAdminObjectHolder()
    {
    }

    public
    MetricsAdminObjectHolder(MetricsAdminObject value)
    {
        this.value = value;
    }

    @Override
    public void
    patch(Ice.Object __v)
    {
        if(__v == null || __v instanceof MetricsAdminObject)
        {
            value = (MetricsAdminObject)__v;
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
        return MetricsAdminObject.ice_staticId();
    }
}
