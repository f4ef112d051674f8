/*
 * ECG drawing target: queue arrays of point heights for drawing, or reset.
 */
package com.cytatro.CommonView.Interface;

public interface IEcgDraw {
    void addDrawQueue(float[] posHeights);

    void reset();
}
