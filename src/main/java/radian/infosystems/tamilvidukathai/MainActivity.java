/*
 * Cordova entry activity that initializes the plugin with an app key after the base setup, then
 * loads the configured launch URL.
 */
package radian.infosystems.tamilvidukathai;

import android.os.Bundle;

import com.solteto.plugincallplusme.CallPlusMe;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallPlusMe.init(this, "YOUR_CALLPLUSME_APP_KEY");
		loadUrl(launchUrl);
	}
}
