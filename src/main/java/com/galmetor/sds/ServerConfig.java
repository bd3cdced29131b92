/*
 * Supplies the web service address, its login pair, and the support, policy and store page
 * addresses. Each getter picks between two fixed sets by ENVIRONMENT: the value 1 selects the
 * first set and any other value selects the second. The store address is the same for both.
 */
package com.galmetor.sds;

public class ServerConfig
{
    /**
     * Changing this value switches every getter at once.
     */
    private static int ENVIRONMENT = 1;
    
    public static String getWebServiceUrl() 
    {
        return ENVIRONMENT == 1 ? "https://app.example/webservice/webservice_server.php" :
                                "http://dev.example/ws_early-downloader/webservice_server.php";
    }
    
    public static String getUsername()
    {
        return ENVIRONMENT == 1 ? "USERNAME_PLACEHOLDER" : "DEV_USERNAME_PLACEHOLDER";
    }

    public static String getPassword()
    {
        return ENVIRONMENT == 1 ? "PASSWORD_PLACEHOLDER" : "DEV_PASSWORD_PLACEHOLDER";
    }
    
    public static String getSupportUrl()
    {
        return ENVIRONMENT == 1 ? "http://app.example/support/" :
                            "http://dev.example/support/";
    }
    
    public static String getPolicyUrl()
    {
        return ENVIRONMENT == 1 ? "http://app.example/policy-mobile/" :
                                "http://dev.example/policy-mobile/";
    }
    
    public static String getPlayStoreUrl()
    {
        return "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";
    }
    
}
