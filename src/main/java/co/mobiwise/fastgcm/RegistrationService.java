/*
 * Fetches a GCM token for the app's default sender ID through InstanceID on the IntentService
 * worker thread. It writes the token and a has_token flag to default shared preferences. It
 * forwards the token to the backend only when it differs from the stored REG_ID or no DEVICE_ID is
 * stored. Whatever the outcome, it broadcasts "registration_completed" locally so waiting
 * components can continue.
 */
package co.mobiwise.fastgcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.lancamentos.R;

import com.google.android.gms.iid.InstanceID;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class RegistrationService extends IntentService {
    private static final String tag = "RegistrationService.class.getSimpleName()";

    public RegistrationService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String token = null;
            Log.d("maven gcm", "RegistrationService onHandleIntent" );
            InstanceID instanceID = InstanceID.getInstance(this);
            Log.d("maven gcm", "RegistrationService onHandleIntent " + instanceID);
            String sender = getString(R.string.gcm_defaultSenderId);
            Log.d("maven gcm", "RegistrationService sender " + sender);
            // This is a blocking call; onHandleIntent runs off the main thread, so waiting on the
            // network here does not stall the UI.
            token = instanceID.getToken(sender, "GCM", null);
            Log.d("maven gcm", "RegistrationService token " + token +" - " + intent);
            // Both keys are written before the null check below, so a null token is still stored
            // with has_token set to true.
            sharedPreferences.edit().putBoolean("has_token", true).apply();
            sharedPreferences.edit().putString("token", token).apply();
            //Envia o token para o backend, caso seja um novo, salva na base o novo registro
            if(token != null) {
                MavenFlipApp App = (MavenFlipApp) getApplicationContext();
                Repository datasource = App.getDatasourceWrite();

                String savedRegId = datasource.getConfig("REG_ID");
                String deviceId = datasource.getConfig("DEVICE_ID");
                // The send is skipped only when a device ID exists and the token matches. With
                // REG_ID "abc", DEVICE_ID "7" and token "abc", the send is skipped; with an empty
                // DEVICE_ID the same token is sent again.
                if(deviceId != null && !deviceId.isEmpty() && savedRegId != null && savedRegId.equals(token) ){
                    Log.d("maven gcm", "TOKEN ja existia " + token + " - " + deviceId);
                }else{
                    Log.d("maven gcm", "Novo registro REG_ID " + token);
                    App.sendRegistrationIdToBackend(token);
                    // The token is stored after the send call so the next run compares against it.
                    datasource.setConfig("REG_ID",token);
                }
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            Log.d("maven gcm", "ERRO RegistrationService onHandleIntent" + e.getMessage());
            // On failure only the flag is reset; the "token" key keeps whatever value it held
            // before.
            sharedPreferences.edit().putBoolean("has_token", false).apply();
        }
        // This sits outside the try, so listeners are notified on success and on failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registration_completed"));
    }

}
