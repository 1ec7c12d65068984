package com.velreren.net.adapter;

import java.net.InetAddress;
import java.util.List;

/**
 * Resolves the addresses to connect to for a request. HttpRequest passes the full request URL;
 * null or an empty list leaves it to the system resolver.
 */
public interface IDnsPolicy {
    List<InetAddress> getIpAddressListByHostName(String hostname);
}
