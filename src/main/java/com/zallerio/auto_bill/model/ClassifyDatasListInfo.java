/*
 * Holds two category lists, one under in and one under out.
 */
package com.zallerio.auto_bill.model;

import java.util.List;

public class ClassifyDatasListInfo {
    public List<ClassifyInfo> in;
    public List<ClassifyInfo> out;
}
