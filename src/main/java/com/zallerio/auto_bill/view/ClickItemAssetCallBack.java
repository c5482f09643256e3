/*
 * Package-private listener that receives the AssetInfo of a tapped asset.
 */
package com.zallerio.auto_bill.view;

import com.zallerio.auto_bill.model.AssetInfo;

interface ClickItemAssetCallBack {
    void clickItemAsset(AssetInfo info);
}
