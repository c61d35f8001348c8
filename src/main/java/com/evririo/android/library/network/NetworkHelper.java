/*
 * Static helpers that read the active network from Android's ConnectivityManager and build base
 * server URLs from the protocol, host, port and path resources.
 */
package com.evririo.android.library.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mobi.valdalia.R;

public class NetworkHelper {

    /**
     * A link that is still connecting counts as available; null network info means offline.
     */
    public static boolean isAnyNetworkConnectionAvailable(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);

        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Only the active network is read, so this is true just when that network is Wi-Fi.
     */
    public static boolean isWifiNetworkConnectionAvailable(Context context) {
        NetworkInfo netInfo = getNetworkInfo(context);

        return (netInfo != null
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo
                .isConnectedOrConnecting());
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo;
    }

    public static String getBaseServerUrl(Resources resources){
        String host = resources.getString(R.string.host);
        int port = resources.getInteger(R.integer.port);
        String protocol = resources.getString(R.string.protocol);
        return protocol+"://"+host+":"+port;
    }

    /**
     * resContext is appended with no separator, so it supplies its own leading slash; with "/res"
     * the result ends in ":443/res".
     */
    public static String getBaseServerUrlWithResources(Resources resources){
        String host = resources.getString(R.string.host);
        int port = resources.getInteger(R.integer.port);
        String resContext = resources.getString(R.string.resContext);
        String protocol = resources.getString(R.string.protocol);
        return protocol+"://"+host+":"+port+resContext;
    }
}
