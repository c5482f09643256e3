/*
 * Single-method callback interface that hands a parent-level ClassifyInfo to its listener.
 */
package com.zallerio.auto_bill.view;

import com.zallerio.auto_bill.model.ClassifyInfo;

interface SelectedParentClassifyCallBack {
    void selectedData(ClassifyInfo parentClassify);
}
