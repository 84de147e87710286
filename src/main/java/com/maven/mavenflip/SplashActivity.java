/*
 * Runs the app's launch screen and decides how to leave it. onCreate either calls startApp at once
 * (session already logged in, or the paginaNoticias flag is off) or calls tentaLogin, which
 * fetches labels through the Retrofit service and saves each one in the repository. A TipoAcesso
 * label from the server, or after repeated failures a stored one equal to "L", leads to startApp.
 * Otherwise dialogerror shows a blocking retry-or-quit dialog. startApp first copies
 * push-notification extras from the launch intent into static App fields, then opens
 * PosSplashActivity or TutorialActivity, at once or after the configured delay, and finishes this
 * activity.
 */
package com.maven.mavenflip;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.model.Labels;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Sits before the main screens; every path out of it either starts another activity and finishes,
 * or exits the process.
 */
public class SplashActivity extends MavenFlipBaseActivity {
    public SessionManager session;
    public Repository datasource;
    private boolean openTutorial;
    private boolean openPosSplash;
    /**
     * Number of consecutive network failures in the current login attempt; reset to 0 only by the
     * retry button.
     */
    private int count = 0;
    /**
     * Holds the last TipoAcesso value found by getTipoAcesso; starts empty.
     */
    public String tipoacesso = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        count=0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        session = new SessionManager(getApplication().getApplicationContext());
        datasource = App.getDatasourceWrite();



        boolean mostraNoticias = getResources().getBoolean(R.bool.paginaNoticias);
        if (session.checkLoginBoolean() || !mostraNoticias)
            startApp();
        else
            tentaLogin();


    }

    /**
     * The request is asynchronous, so callbacks arrive later. A success with labels saves all of
     * them and starts the app when a TipoAcesso label is seen. A failure retries or falls back to
     * stored labels.
     */
    public void tentaLogin(){

        MavenFlipApp.getService(0,this).labels(MavenFlipApp.API_KEY).enqueue(new Callback<ArrayList<Labels>>() {
            @Override
            public void onResponse(Response<ArrayList<Labels>> response, Retrofit retrofit) {

                if (response.body() != null && response.body().size() > 0) {
                    Labels tipoAcesso = new Labels();
                    for (Labels l : response.body()) {
                        datasource.saveLabel(l);

                        // The name is matched ignoring case. startApp runs inside the loop, once
                        // for each such label, while saving continues for the remaining labels.
                        if (l.getName().equalsIgnoreCase("TipoAcesso")) {
                            tipoAcesso.setValue(l.getValue());
                            Log.d("SPLASHCALL", " onResponse: " + response.body().get(response.body().size() - 1)+"");
                            startApp();
                        }
                    }
                    // without a TipoAcesso label the app can't start: the error dialog offers a retry
                    if (tipoAcesso.getValue() == null)
                        dialogerror();
                } else
                    dialogerror();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("SPLASHCALL", " onFail: " );
                {
                    // Worked count: the failures at count 0, 1 and 2 each enqueue a new request,
                    // and count ends at 3. The fourth failure takes the stored-label branch below,
                    // so the server is tried four times before any fallback.
                    if(count<=2) {
                        Log.d("SPLASHCALL", " tentalogin" );
                        tentaLogin();
                    }

                    if(count>2){
                        // Offline fallback: only a previously saved TipoAcesso equal to "L" (any
                        // case) lets the app start without the server.
                        if (!datasource.getAllLabels().isEmpty() && datasource.doesLabelExists("TipoAcesso")){
                          Log.d("SPLASHCALL", " loginByBd: " );
                            String tipoacesso = getTipoAcesso(datasource.getAllLabels());
                            if (tipoacesso.equalsIgnoreCase("L")) {
                                Log.d("SPLASHCALL", " é L: " );
                                startApp();
                            }else{
                                dialogerror();
                            }

                        }
                        else
                            dialogerror();
                    }
                    // Incremented after the retry is enqueued; it still runs before that request's
                    // callback, so the next failure sees the new value.
                    count++;
                }
            }
        });

    }

    /**
     * The message depends on whether any network is connected at the moment the dialog is built.
     */
    public void dialogerror(){

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        if (isOnline())
            alertDialog.setMessage("Serviço indisponível temporariamente, por favor tente novamente mais tarde.").setTitle("AVISO");
        else
            alertDialog.setMessage("É necessário estar conectado a internet para realizar o primeiro acesso.").setTitle("AVISO");

        alertDialog.setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                    // Resetting the counter gives the new attempt the full set of retries before
                    // the offline fallback.
                    count=0;
                    tentaLogin();

            }
        });

        alertDialog.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
        });
        // Back and outside taps can't dismiss it, so the user must pick retry or quit.
        alertDialog.setCancelable(false);
        AlertDialog alert = alertDialog.create();
        alert.show();
    }



    /**
     * Stores push data in static App fields for later screens. It does nothing when the extras are
     * missing or empty, so the earlier values stay. With extras present, each of ed, cd and url is
     * copied or cleared to "". openFromPush becomes "yes" only when a message key is present.
     */
    @Override
        public void onNewIntent(Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (!bundle.isEmpty()) {
                    if (bundle.containsKey("message")) {

                        // Any failure to report the analytics event is logged and does not stop
                        // the push fields from being set.
                        try {
                            App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Clientes Flip - " + getResources().getString(R.string.ga_costumer)).setAction("Abriu Push").setLabel(bundle.getString("message")).build());
                        } catch(Exception e) {
                            Log.e("maven", "Erro ao registrar analytics do push " + e.getMessage(), e);
                        }

                        MavenFlipApp.OPENAPPFROMPUSH = true;


                    } else {
                       MavenFlipApp.OPENAPPFROMPUSH = false;
                    }
                    App.openFromPush = MavenFlipApp.OPENAPPFROMPUSH ? "yes" : "";
                    if (bundle.containsKey("ed")){
                        App.openEdFromPush = bundle.getString("ed");
                    } else {
                        App.openEdFromPush = "";
                    }
                    if (bundle.containsKey("cd")) {
                        App.openCdFromPush = bundle.getString("cd");
                    } else {
                        App.openCdFromPush = "";
                    }
                    if (bundle.containsKey("url")) {
                        App.openUrlFromPush = bundle.getString("url");
                    } else {
                        App.openUrlFromPush = "";
                    }
                }
            }
        }

    /**
     * finish removes the splash from the back stack, so Back from the next screen does not return
     * here.
     */
    void openPosSplash() {
        Log.d("Splash","openPosSplash");
        startActivity(new Intent(SplashActivity.this, PosSplashActivity.class));
        finish();
    }

    void openTutorial() {
        Log.d("Splash","openTutorial");
        startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The fragment is found by the same tag startLogin uses, the layout id as a string; the
        // result is passed on only when that fragment is present.
        if (getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash)) != null) {
            getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash)).onActivityResult(requestCode, resultCode, data);
        }

    }



    /**
     * Called from onCreate, and from the label callbacks after a successful or stored TipoAcesso.
     */
    public void startApp(){

        // Feeds the launch intent through the push handling, so extras that started the activity
        // are recorded.
        onNewIntent(getIntent());

        if (getString(R.string.timeSplash).equals("0")) {

            openPosSplash = true;
            openPosSplash();
        }


        else {
        final boolean tutoralEnabled = "true".equals(getResources().getString(R.string.tutorial_slider_enabled));
         // The tutorial shows only when enabled and TUTORIAL_READ is not "true".
         if(tutoralEnabled && !"true".equals(App.getDatasourcereadonly().getConfig("TUTORIAL_READ"))) {

                // The string is parsed as milliseconds for postDelayed; for example "2000" opens
                // the tutorial two seconds later.
                int delay = Integer.valueOf(getString(R.string.timeSplash));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        openTutorial = true;
                        openTutorial();
                    }

                }, delay);


            }
            else {
                int delay = Integer.valueOf(getString(R.string.timeSplash));
                openPosSplash = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        openPosSplash();
                    }

                }, delay);
            }

        }



    }



    /**
     * Shows the login dialog fragment and adds it to the back stack under the layout-id tag that
     * onActivityResult looks up.
     */
    public void startLogin(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        LoginDialogSplash newFragment = new LoginDialogSplash();
        ft.addToBackStack(String.valueOf(R.layout.fragment_login_splash));
        newFragment.show(ft, String.valueOf(R.layout.fragment_login_splash));
    }

    /**
     * The loop does not stop at the first match, so the last label named tipoacesso (any case)
     * wins. With no match the field keeps its earlier value, which is "" only if no earlier call
     * found one.
     */
    public String getTipoAcesso(ArrayList<Labels> listaLables){

        for(Labels l : listaLables){
            if(l.getName().equalsIgnoreCase("tipoacesso")){
                tipoacesso = l.getValue();
            }
        }
        return tipoacesso;

    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


}
