/*
 * Declares no methods; ModelSyncEcg implements it only as a type.
 */
package com.cytatro.CommonModel.BLE;

public interface IModelSyncEcg {
}
