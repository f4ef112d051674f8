/*
 * Declares actions to search and clear space, and to pick or expand items by index.
 */
package com.cytatro.CommonPresenter.Activity;

public interface IPreClearSpace {
    void searchSpace();
    void onClear();
    void onChoose(int itemIndex);
    void onClickExpand(int itemIndex);
}
