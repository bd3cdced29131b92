/*
 * Reports connectivity by scanning every network the ConnectivityManager knows. isOnline counts
 * only mobile and Wi-Fi networks, so a connection of any other type is reported as offline.
 * isWifiConnected looks at Wi-Fi alone.
 */
package com.galmetor.sds.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetworkUtils
{
	public static boolean isOnline(Context context) 
	{
	    NetworkInfo[] netInfo = getConnManager(context).getAllNetworkInfo();

	    ArrayList<NetworkInfo> filteredNetInfo = new ArrayList<NetworkInfo>();

	    for ( NetworkInfo info : netInfo )
	    {
	    	boolean isMobileOrWifi = 
					info.getType() == ConnectivityManager.TYPE_MOBILE ||
					info.getType() == ConnectivityManager.TYPE_WIFI;

	    	// Other network types are dropped before the connected check below.
	    	if ( isMobileOrWifi )
	    	{
	    		filteredNetInfo.add( info );
	    	}
	    }

	    for ( NetworkInfo info : filteredNetInfo )
	    {
	        if ( info.isConnected() )
	        {
				return true;
	        }
	    }

	    return false;
	}

    public static boolean isWifiConnected(Context context)
    {
        boolean wifiConnected = false;
        ConnectivityManager manager = getConnManager(context);
        NetworkInfo[] info = manager.getAllNetworkInfo();

        for(NetworkInfo ni : info){
            // The first connected Wi-Fi network ends the scan.
            if(ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()){
                wifiConnected = true;
                break;
            }
        }
        return wifiConnected;
    }
	private static ConnectivityManager getConnManager(Context context)
	{
		return ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

}
