/*
 * Small helpers: a null-or-empty string test, and a dp-to-pixel conversion that hands off to
 * MyView.dip2px.
 */
package com.zallerio.auto_bill;

import android.content.Context;

import com.zallerio.auto_bill.view.MyView;

public class Utils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static int dpToPx(Context context, float dp) {
        return MyView.dip2px(context, dp);
    }
}
