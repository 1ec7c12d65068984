package com.iqiyi.game.bingo;

/**
 * What one crash report is about: the package, its log name, bug and product type, user ids and time.
 */
public class PackageInfo {
    private String packageName;
    private String logName;
    private String bugType;
    private String productType;
    private String uid;
    private String qpid;
    private String time;

    public PackageInfo(String packageName, String logName, String bugType, String productType, String uid, String qpid, String time) {
        this.packageName = packageName;
        this.logName = logName;
        this.bugType = bugType;
        this.productType = productType;
        this.uid = uid;
        this.qpid = qpid;
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUid() {
        return uid;
    }

    public String getProductType() {
        return productType;
    }
}
