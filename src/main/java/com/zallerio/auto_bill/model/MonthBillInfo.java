/*
 * Holds in and out amounts as strings, both for a time label and for a day.
 */
package com.zallerio.auto_bill.model;

public class MonthBillInfo {
    public String inBillAmount;
    public String outBillAmount;
    public String time;
    public String dayInBillAmount;
    public String dayOutBillAmount;
}
