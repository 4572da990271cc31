// Stands in for FlycoDialog's OnBtnClickL: what a NormalDialog button runs.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
