/*
 * View callbacks for the data-clearing screen: occupied space as text, the ECG node list,
 * select-all state, enabling the clear button and a completion notice.
 */
package com.cytatro.CommonView.Interface;

import com.cytatro.Been.RealBean.EcgNode;

import java.util.List;

//这里只在清理数据的界面使用

public interface IViewClearSpace {
    void clearOnComplete();

    void setOccupiedSpaceSize(String sizeStr);

    void setNodeList(List<EcgNode> nodes);

    void setNodeShow();

    void setAllChosen(boolean ischeckAll);//是否全选

    void setClearClickable(boolean isEnable);
}
