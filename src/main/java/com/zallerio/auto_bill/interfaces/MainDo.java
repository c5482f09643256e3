/*
 * Callback contract whose one method, ScreenCapture, implementers carry out.
 */
package com.zallerio.auto_bill.interfaces;

public interface MainDo {
    void ScreenCapture();
}
