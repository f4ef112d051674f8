/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.cytatro.CommonPresenter.Base.GetEnergy;

public interface IPreGetEnergy
{
}
