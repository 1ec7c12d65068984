/*
 * Pairs a list of resolved InetAddress values with an int recording the source of the resolution,
 * both replaceable through setters.
 */
package qiyi.extension;

import java.net.InetAddress;
import java.util.List;

public class QYInetAddressList {
    /**
     * list of IP addresses resolved for a host
     */
    private List<InetAddress> originalAddressList;
    /**
     * the source of dns resolving
     */
    private int addressType = 0;


    /**
     * The list is stored as given, not copied, so later changes made by the caller show through
     * getOriginalAddressList.
     */
    public QYInetAddressList(List<InetAddress> addressList, int addressType) {
        originalAddressList = addressList;
        this.addressType = addressType;
    }

    public List<InetAddress> getOriginalAddressList() {
        return originalAddressList;
    }

    public void setOriginalAddressList(List<InetAddress> originalAddressList) {
        this.originalAddressList = originalAddressList;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
