/*
 * Supplies common request parameters, a channel key and an OpenUDID for a context.
 */
package org.velreren.video.v2;

import android.content.Context;

import java.util.Map;

public interface IParamProvider {

    Map<String, String> getCommonParams(Context context);

    String getChannelKey();

    String getOpenUdid(Context context);
}
