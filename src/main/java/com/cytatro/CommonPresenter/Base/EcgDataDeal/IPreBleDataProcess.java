/*
 * Interface with a single destroy call for tearing down an implementer.
 */
package com.cytatro.CommonPresenter.Base.EcgDataDeal;

public interface IPreBleDataProcess
{
    void destroy();
}
