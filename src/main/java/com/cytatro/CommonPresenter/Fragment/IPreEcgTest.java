/*
 * Contract with start, scale-click and teardown calls for an ECG test presenter.
 */
package com.cytatro.CommonPresenter.Fragment;

public interface IPreEcgTest
{
    void onStart();

    void scaleOnClick();

    void destroy();
}
