/*
 * Turns the device into a Wi-Fi hotspot by passing a WPA configuration to WifiManager's
 * setWifiApEnabled, which is looked up by reflection. The return value is the Boolean that call
 * reports.
 */
package nortetia.android.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Android手机无线共享类
 */
public class Wifi {	
	/**
	 * Uses a fixed built-in password.
	 */
	public static boolean ShareWIFI(Context context) {
		return ShareWIFI(context, "PLACEHOLDER_PASSWORD");
	}
	
	public static boolean ShareWIFI(Context context, String pwd) {
        WifiManager wifimanage=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off before the hotspot is started and is not switched back on here,
        // even when starting fails.
        wifimanage.setWifiEnabled(false);
        boolean success=false;
        try {
            WifiConfiguration myConfig=new WifiConfiguration();
            // The network name is the package name, a hyphen, and the result of Util.getRandom(3).
            myConfig.SSID=String.format("%s-%s", context.getPackageName(), nortetia.java.util.Util.getRandom(3));//配置分享的无线名字
            myConfig.preSharedKey=pwd;//配置分享的密码
            myConfig.status=WifiConfiguration.Status.ENABLED;
            myConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            myConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            myConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); 
            myConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            myConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            myConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            myConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            // Any reflection or invocation failure is swallowed by the empty catch, leaving
            // success false.
            Method method=wifimanage.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            success=(Boolean)method.invoke(wifimanage, myConfig, true);
        } catch (Exception e) {            
        }
        return success;
    }
}
