/*
 * Pairs an application ID with a module ID as a value object whose equality and hash both rest on
 * the two IDs.
 */
package com.welrivex.common.model;

/**
 * 定义了模块的信息
 * 
 */
public class ModuleInfo {
    String appID = null;
    String moduleID = null;

    public ModuleInfo() {

    }

    /**
     * 构造函数
     * 
     * @param strAppID
     *            该模块所属的APP ID号
     * @param strModuleID
     *            该模块的MODULE ID号
     */
    public ModuleInfo(String strAppID, String strModuleID) {
        this.appID = strAppID;
        this.moduleID = strModuleID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getModuleID() {
        return moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }

    @Override
    public String toString() {
        StringBuilder strModuleInfo = new StringBuilder();
        // Formats as appID=...,moduleID=..., with null shown as "null".
        strModuleInfo.append("appID=" + this.appID);
        strModuleInfo.append(",moduleID=" + this.moduleID);
        return strModuleInfo.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof ModuleInfo) {
            ModuleInfo module = (ModuleInfo) obj;
            // Both IDs are compared case-sensitively. A null ID on the other object makes the
            // result false.
            if (this.appID.equals(module.getAppID())
                    && this.moduleID.equals(module.getModuleID())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getHashCode();
    }

    private int getHashCode() {
        // The hash joins both IDs after "@@" with no separator and skips nulls, so ("ab","c") and
        // ("a","bc") collide. Equal objects always build the same string.
        String str = "@@";
        if (null != appID) {
            str += appID;
        }
        if (null != moduleID) {
            str += moduleID;
        }
        return str.hashCode();
    }
}
