/*
 * Callback through which ClassifyView reports the category the user selected.
 */
package com.zallerio.auto_bill.view;

import com.zallerio.auto_bill.model.ClassifyInfo;

interface SelectedClassifyCallBack {
    void selectedData(ClassifyInfo classifyInfo);
}
