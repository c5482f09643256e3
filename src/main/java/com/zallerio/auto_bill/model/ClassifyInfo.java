/*
 * Category node with id, name, icon URL and type; children nests further nodes, forming a tree.
 */
package com.zallerio.auto_bill.model;

import java.util.List;

public class ClassifyInfo {
    public List<ClassifyInfo> children;
    public String categoryId;
    public String categoryName;
    public String categoryImgUrl;
    public String categoryType;
    public boolean isCustom;
}
