/*
 * Callback the overlay's MyView uses to close the overlay on a touch outside it.
 */
package com.zallerio.auto_bill.view;

interface TouchOutCallback {
    void onTouchOut();
}
