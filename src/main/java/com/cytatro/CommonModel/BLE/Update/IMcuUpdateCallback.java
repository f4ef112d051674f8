/*
 * Callback through which a firmware upload reports its start, failure, fractional progress and
 * success.
 */
package com.cytatro.CommonModel.BLE.Update;

public interface IMcuUpdateCallback {

        void onInitial();
        /**
         * 数据发送失败
         */
        void onFail();

        /**
         * 数据发送过程中
         * @param progress 发送进度
         */
        void onProcess(float progress);

        void onSuccess();
}
