/*
 * Refreshes the app's local catalogue in the background. It builds a publication-list URL from
 * string resources and app state, downloads the reply into the private file publish.xml, parses it
 * into publications, banners and a theme, and stores them through the repository inside a
 * transaction. doInBackground picks a year-filtered flow or a timestamped flow depending on
 * whether the start-year resource is empty. Both flows then fetch categories and each
 * publication's issue XML, let the current activity handle a pending push, mark owned in-app
 * purchases as bought and, when logged in, download permissions. Both flows reset the App loading
 * flags after the issue step, and also when no publication list was obtained.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.devsmart.android.IOUtils;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask with no parameters, progress or result. All work happens in doInBackground, and its
 * effects reach the rest of the app only through App fields, repository rows and private files.
 */
public class UpdateDataDownloader extends AsyncTask<Void, Void, Void> {
	
        /**
         * Used for resource lookups and for private file I/O through openFileOutput/openFileInput.
         */
        Context context;
	/**
	 * The application object, through which shared state (year, lastcd, loading flags, theme,
	 * billing service) is read and written.
	 */
	MavenFlipApp App;
	/**
	 * Starts as the writable repository. DownloadCategories reassigns it to
	 * App.getDatasourcereadonly() when categories parse, so issue updates made after that call in
	 * the same run go through that repository.
	 */
	Repository datasource;
	
	/**
	 * c itself is cast to MavenFlipApp on the line that fetches the repository, so the caller must
	 * pass the application object; any other Context throws ClassCastException there.
	 */
	public UpdateDataDownloader(Context c) {
		this.context = c;
                this.App= (MavenFlipApp) c.getApplicationContext();
		this.datasource = ((MavenFlipApp) c).getDatasourceWrite();
                
	}
	
	/**
	 * Chooses the flow. An empty filtro_ano_inicial resource selects the timestamp flow, and any
	 * other value selects the year flow. The method always returns null.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		if (context.getResources().getString(R.string.filtro_ano_inicial).equals("")){
			// Not recursion: with no arguments Java prefers the fixed-arity private overload
			// doInBackground() over this varargs override.
			doInBackground();
		}
		else{
			doInBackgroundByYear();
		}
		return null;
	}
	
	 /**
	  * Year-filtered refresh. It fetches the publication list for App.year, stores it, then
	  * requests each publication's issues for that same year. Failures before or during parsing
	  * leave result null, which ends the method early after clearing both loading flags.
	  */
	 private void doInBackgroundByYear(){
		// 50 * 1024 = 51200-byte copy chunk.
		int BUFFER = 50 * 1024;
		// Stays null unless parseXml returns, and the check after the outer catch depends on that.
		ArrayList<Publish> result = null;
		ArrayList<Banner> banners = null;

		try {

			URL url = null;

				// The query starts from cd if that resource is set, else from ep, else from the
				// year alone. Example: cd empty, ep = E and App.lastcd = C gives
				// base?ep=E&ano=<year>&cd=C.
				String url_webservice_publish = 
                                        context.getResources().getString(
                                                        R.string.urlWebservicePublish);

                                if(!context.getResources().getString(
						R.string.cd).equals(""))
                                    url_webservice_publish = url_webservice_publish + "?cd=" + context
	                                            .getResources()
	                                            .getString(R.string.cd) + "&ano=" + this.App.year;
                                else if(!context.getResources().getString(
						R.string.ep).equals("")){
                                	url_webservice_publish = url_webservice_publish + "?ep=" + context
	                                            .getResources()
	                                            .getString(R.string.ep) + "&ano=" + this.App.year;
                                    
                                    String cd = this.App.lastcd;
                                    if(cd != null && !cd.isEmpty())
                                        url_webservice_publish = url_webservice_publish + "&cd=" + cd;
                                }
                                else
					url_webservice_publish = url_webservice_publish
							+ "?ano=" + this.App.year;
                                
                                // Each branch above has already added a '?', so later parameters
                                // always start with '&'.
                                if("true".equals(context.getResources().getString(R.string.enable_test_mode)))
					url_webservice_publish += "&test=yes";
                                
                                
                                // The username is appended only when the send_username_to_service
                                // resource is "true" and the stored USER config is non-empty, and
                                // it passes through MavenFlipApp.enc first.
                                boolean useUserName = "true".equals(context.getResources().getString(R.string.send_username_to_service));
                                if (useUserName) {
                                    String username = this.App.getDatasourcereadonly().getConfig("USER");
                                    if (username != null && !username.isEmpty())
                                            url_webservice_publish += "&username=" + MavenFlipApp.enc(username);
                                }
				
				url = new URL(url_webservice_publish);
				Log.i("URLFLIP by year", url.toString());

			InputStream in = null;
			HttpURLConnection urlConnection = null;
			OutputStream output = null;
			try {
				// An https URL yields an HttpsURLConnection, which is a subclass, so the cast
				// holds. A scheme that isn't http or https throws ClassCastException, which the
				// outer catch absorbs with result still null.
				urlConnection = (HttpURLConnection) url.openConnection();

				if (urlConnection != null) {

				// Both timeouts come from integer resources and are in milliseconds, as
				// URLConnection expects.
				urlConnection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
				urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
				urlConnection.connect();
				
				// download the file
				in = new BufferedInputStream(urlConnection.getInputStream());
				int lenghtOfFile = urlConnection.getContentLength();
				
				// MODE_PRIVATE truncates, so each run replaces the previous publish.xml.
				output = context.openFileOutput("publish.xml",
						Context.MODE_PRIVATE);

				byte data[] = new byte[BUFFER];

				long total = 0;

				int count;
				// Copies the body in chunks until read returns -1 at end of stream; total counts
				// the bytes.
				while ((count = in.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				}
			} finally {
				// Streams are closed and the connection dropped even when the download throws. The
				// exception still reaches the outer catch, so a failed download never gets parsed.
				if (output != null) {
					output.flush();
					output.close();
				}
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			// The parser reads the file just written rather than the network stream.
			FileInputStream fis = context.openFileInput("publish.xml");
			PublishsXmlParser pub = new PublishsXmlParser(context);
			result = pub.parseXml(fis);
			banners = pub.getBanners();
			// The theme is saved and its zip fetched only when the reply carried one; otherwise
			// App.mavenTheme becomes null.
			App.mavenTheme = pub.getTheme();
			if (App.mavenTheme != null) {
				App.mavenTheme.saveTheme(context.getApplicationContext());
				DownloadZipTheme(pub.getTheme());
			}

		// All repository writes below share one transaction, and endTrans runs in the finally even
		// when a step throws.
		try {
			datasource.beginTran();

			int size = result.size();
			// Only the first publication is read for the install-wide URLs and flags; an empty
			// list skips them but still clears and reloads banners.
			if (size > 0) {
				// Salva as url de instalacao
				datasource.setConfig("installURL", result.get(0)
						.getInstallUrl());
				datasource.setConfig("postIt", result.get(0).getPostItUrl());
				datasource.setConfig("pushURL", result.get(0).getPushUrl());

				datasource.setConfig("registerUrl", result.get(0)
						.getRegisterUrl());
				datasource.setConfig("cadastroUrl", result.get(0)
						.getCadastroUrl());
				datasource.setConfig("permissionUrl", result.get(0)
						.getPermissionUrl());
				// Only ever sets isPermission to true; an empty permission URL leaves any earlier
				// value in place.
				if (!result.get(0).getPermissionUrl().equals(""))
					App.isPermission = true;

				datasource.setConfig("forgetUrl", result.get(0).getForgetUrl());
				datasource.setConfig("urlForgetUsername", result.get(0)
						.getUrlForgetUsername());
				datasource.setConfig("allowRegister", result.get(0)
						.getAllowRegister() ? "true" : "false");
				datasource.setConfig("allowForget", result.get(0)
						.getAllowForget() ? "true" : "false");
				datasource.setConfig("contactUrl", result.get(0)
						.getContactUrl());

				this.App.allowRegister = result.get(0).getAllowRegister();
				this.App.allowForget = result.get(0).getAllowForget();
				this.App.contactUrl = result.get(0).getContactUrl();

				// Atualiza o mavenId
				String mavenID = datasource.getConfig("MAVEN_ID");
				// With no stored MAVEN_ID and a cd or ep configured, the device registers.
				// Otherwise, if no TOKEN_ID is stored, a non-empty REG_ID is sent to the backend,
				// and an empty one is only logged.
				if (mavenID.equals("")
						&& (!context.getResources().getString(R.string.cd)
								.equals("") || !context
								.getResources().getString(R.string.ep)
								.equals(""))) {
					// Cadastra o MavenID
					App.registerInMavenFlip();
				} else {
					String token = datasource.getConfig("TOKEN_ID");

					if (token != null && token.length() != 0) {
						Log.d("Maven", "Token ID presente");
					} else {
						// Registra o aparelho no backend
						if (!datasource.getConfig("REG_ID").isEmpty()) {
							String deviceToken = datasource
									.getConfig("REG_ID");
							App.sendRegistrationIdToBackend(deviceToken);
						} else {
							Log.d("Maven", "Nao consegui pegar o REG_ID do MyC2DM");
						}
					}
				}

			}

			// grava no datasource as publicacoes lidas
			for (int i = 0; i < result.size(); i++) {
				// Each parsed item is replaced by what updatePublish returns, so the issue loop
				// below uses the stored record (getDbId).
				result.set(i, datasource.updatePublish(result.get(i)));
			}

			// App banners are replaced wholesale. Each stored banner of type Zip has its archive
			// downloaded synchronously inside the open transaction.
			datasource.deleteAllAppBanners();
			for (Banner banner : banners) {
				banner.setPlace("App");
				Banner b = datasource.createBanner(banner);

				if (b.getType().equals("Zip"))
					DownloadZipBanner(b);

			}

		} finally {
			datasource.endTrans();
		}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// No publication list, so both loading flags are cleared here because the code that clears
		// them later is skipped.
		if (result == null) {
			App.loadingPublishs = false;
			App.loadingIssues = false;
			return;
		}
		

		// Runs after the publication transaction has ended, and may switch datasource to the
		// read-only repository.
		DownloadCategories();

		// Publications count as loaded before issues are fetched; loadingIssues stays true until
		// the loop below ends.
		App.loadingPublishs = false;
		// Registra o Maven Id no Backend
		App.registerInstallMavenId();
		
		// One request per publication, query ?cd=<cd>&ano=<year>. Each iteration has its own try,
		// so one failing publication doesn't stop the others.
		if (result != null) {
			for (Publish pub : result) {
				try {
					int buffer = 50 * 1024;
					InputStream in = null;
					OutputStream output = null;

					// Obtem os issues de cada banca
					String url_webservice_publish = 
                                                context.getResources()
								.getString(R.string.urlWebservicePublish);
					url_webservice_publish = url_webservice_publish + "?cd="
							+ pub.getCd() + "&ano=" + this.App.year;
					
					
					if("true".equals(context.getResources().getString(R.string.enable_test_mode)))
						url_webservice_publish += "&test=yes";
                                        
                                        boolean useUserName = "true".equals(context.getResources().getString(R.string.send_username_to_service));
                                        if (useUserName) {
                                            String username = this.App.getDatasourcereadonly().getConfig("USER");
                                            if (username != null && !username.isEmpty())
                                                    url_webservice_publish += "&username=" + MavenFlipApp.enc(username);
                                        }

					URL url = new URL(url_webservice_publish);
					URLConnection urlConnection = url.openConnection();
					urlConnection
							.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
					urlConnection
							.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
					urlConnection.connect();
					// download the file
					in = new BufferedInputStream(urlConnection.getInputStream());
					int lenghtOfFile = urlConnection.getContentLength();

					// Each publication's reply goes into its own file, issue-<cd>.xml, overwritten
					// on every run.
					output = context.openFileOutput("issue-" + pub.getCd()
							+ ".xml", Context.MODE_PRIVATE);

					byte data[] = new byte[buffer];

					long total = 0;

					int count;
					while ((count = in.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}

					// Close connection
					output.flush();
					output.close();
					in.close();

					// An empty body means the publication has nothing for that year. Parsing and
					// the issue update happen only when at least one byte arrived.
					if (total > 0) {

						FileInputStream fis = context.openFileInput("issue-"
								+ pub.getCd() + ".xml");
						IssuesXmlParser issuesParser = new IssuesXmlParser();
						ArrayList<Issue> issues = issuesParser.parseXml(fis);
						datasource.updateIssueFromXMLissues(pub.getDbId(),
								issues);
						// Runs once per publication that had issues, clearing and re-queuing
						// automatic downloads after each update.
						this.App.deleteAutoDownloads();
						this.App.autoDownloadIssues();
					}
					else{
						Log.d("maven", "Publicacao " + pub.getCd() + " nao possui edicoes para o ano " + this.App.year);
					}

				} catch (Exception e) {
					Log.e("maven","erro ao atualizar ",e);
					e.printStackTrace();
				}
			}
                        // Only an activity of type MavenFlipBaseActivity can take the push
                        // hand-off. Any other activity type raises ClassCastException, which is
                        // logged like any other failure.
                        try{
				 MavenFlipBaseActivity mca = (MavenFlipBaseActivity)this.App.getCurrentActivity();
                                 if (mca != null)
                                    mca.tratarOpenPush();
                        }catch(Exception ex){
                                Log.e("maven",ex.getMessage(),ex);
                        }
		}
                
                // Cleared before the purchase check, so the UI is not held waiting on the billing
                // service.
                App.loadingIssues = false;
                // checa se o usuario ja possuia compras na base do Play
                if (App.mService != null) {
                        try {
                                // Play billing AIDL call with API version 3 for "inapp" items. A
                                // null continuation token asks for the first page.
                                Bundle ownedItems = App.mService
                                                .getPurchases(3, App.getPackageName(), "inapp", null);
                                // 0 is the billing API's OK response code; any other code skips
                                // the purchase sync.
                                int response = ownedItems.getInt("RESPONSE_CODE");
                                if (response == 0) {
                                        ArrayList<String> ownedSkus = ownedItems
                                                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                        ArrayList<String> purchaseDataList = ownedItems
                                                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                        ArrayList<String> signatureList = ownedItems
                                                        .getStringArrayList("INAPP_DATA_SIGNATURE");
                                        String continuationToken = ownedItems
                                                        .getString("INAPP_CONTINUATION_TOKEN");
                                        // The item and data lists are parallel by index. Each
                                        // owned SKU that maps to a stored issue is marked bought
                                        // (setBuy(1)) and saved by SKU.
                                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                                                String purchaseData = purchaseDataList.get(i);
                                                String sku = ownedSkus.get(i);
                                                Issue issue = App.getDatasourcereadonly().getIssueBySku(sku);
                                                if( issue != null ){
                                                    issue.setBuy(1);
                                                    App.getDatasourcereadonly().updateIssuePricePlayBySku(issue);
                                                }
                                        }
                                }
                            
                        } catch (RemoteException e) {
                                e.printStackTrace();
                        }
                }

                 // verifica o login
		 if(App.isLogin)	 {
                 	// Permissions are refreshed only for a logged-in user.
                 	App.DownloadPermission(context);
		 }
	}
        
	 /**
	  * Timestamped refresh with no year filter. It downloads the publication list with a timestamp
	  * parameter, stores it, then loads issues. With one publication it reuses publish.xml as the
	  * issue file; with more, it requests each one. A run opened from a push forces a fresh
	  * timestamp and adds the Purge-Page-Flip header.
	  */
	 private void doInBackground(){
		 	String timestamp_webservice = "";
		 	String url_webservice_publish = "";
		 	int buffer = 50 * 1024;
		 	long l = 0;
		 	ArrayList<Publish> result = null;
		 	// Captured up front because the finally below resets App.openFromPush to "", while the
		 	// per-publication loop still needs to know whether this run came from a push.
		 	boolean fromPush = "yes".equals(App.openFromPush);
			try {
				
                                // renova o timestamp se abriu por push ou se passaram mais de 10 minutos
                                int tenMinutes = (60 * 1000) * 10;
                                // With no stored LASTIMESTAMP, l stays 0, so the ten-minute test
                                // below always picks a new timestamp.
                                String lasttimestamp = App.getDatasourcereadonly().getConfig("LASTIMESTAMP");
                                if (lasttimestamp != null && !lasttimestamp.isEmpty())
                                    l = Long.parseLong(lasttimestamp);
                                // Query base: cd if set, else ep (plus &cd=App.lastcd when that is
                                // non-empty), else service=banca. Every branch adds the '?'.
                                if ( !context.getResources().getString(R.string.cd).equals("") ) {
                                    url_webservice_publish = context.getResources().getString(R.string.urlWebservicePublish) + "?cd=" + context.getResources().getString(R.string.cd);
                                }else if ( !context.getResources().getString(R.string.ep).equals("") ) {
                                    url_webservice_publish = context.getResources().getString(R.string.urlWebservicePublish) + "?ep=" + context.getResources().getString(R.string.ep);
                                    String cd = App.lastcd;
                                    if(cd != null && !cd.isEmpty())
                                        url_webservice_publish = url_webservice_publish + "&cd=" + cd; }
				else{
                                        url_webservice_publish = context.getResources().getString(R.string.urlWebservicePublish) + "?service=banca";
                                }
                                
                                if("true".equals(context.getResources().getString(R.string.enable_test_mode)))
					url_webservice_publish += "&test=yes";

                                boolean useUserName = "true".equals(context.getResources().getString(R.string.send_username_to_service));
                                if (useUserName) {
                                    String username = App.getDatasourcereadonly().getConfig("USER");
                                    if (username != null && !username.isEmpty())
                                        url_webservice_publish += "&username=" + MavenFlipApp.enc(username);
                                }
                                // Example with stored l = 1000000: at now = 1300000 the gap of
                                // 300000 is under 600000, so 1000000 is reused; at now = 1700000
                                // the gap of 700000 exceeds it, so now is sent and stored. A push
                                // run always sends and stores now.
                                long templ = System.currentTimeMillis();
                                
                                if("yes".equals(App.openFromPush)){
                                    l = templ;
                                    timestamp_webservice =  "&timestamp=" + l;
                                    App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(l));
                                }
				else if( templ - l > tenMinutes){ //set novo timestamp
                                    l = templ;
                                    timestamp_webservice =  "&timestamp=" + l;
                                    App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(l));
                                }
                                else{
                                    timestamp_webservice =  "&timestamp=" + l;
                                }
				url_webservice_publish = url_webservice_publish + timestamp_webservice;
                                
                                
                                URL url = new URL(url_webservice_publish);
				Log.i("URLFLIP", url.toString());
				URLConnection conn = url.openConnection();

                                
                                
                                // The scheme decides the cast. Both branches disable caches, set
                                // timeouts and keep-alive, add Purge-Page-Flip only for a push
                                // run, and connect before getInputStream is read.
                                if(url_webservice_publish.startsWith("https")){
					
					HttpsURLConnection sslcon = (HttpsURLConnection) conn;
					sslcon.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
					
					sslcon.setUseCaches(false);
					sslcon.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
					sslcon.setRequestProperty("Connection", "keep-alive");
                                        if("yes".equals(App.openFromPush)){
                                            sslcon.setRequestProperty("Purge-Page-Flip", "1");
				}
				sslcon.connect(); 

				int tamanhoconteudo = sslcon.getContentLength();
				}else{
					HttpURLConnection ch = (HttpURLConnection) conn;
					ch.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
					ch.setUseCaches(false);
					ch.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
					ch.setRequestProperty("Connection", "keep-alive");
                                        if("yes".equals(App.openFromPush)){
                                            ch.setRequestProperty("Purge-Page-Flip", "1");
					}
					ch.connect(); 
					
					int tamanhoconteudo = ch.getContentLength();
				}

                                
				// download the file
				InputStream in = new BufferedInputStream(conn.getInputStream());


				// Overwrites publish.xml. The streams are closed only after a complete copy, so an
				// exception here leaves them to the outer catch.
				OutputStream output = context.openFileOutput("publish.xml",
						Context.MODE_PRIVATE);

				byte data[] = new byte[buffer];

				long total = 0;

				int count;
				while ((count = in.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}

				// Close connection

				output.flush();
				output.close();
				in.close();
				
				FileInputStream fis = context.openFileInput("publish.xml");
				PublishsXmlParser pub = new PublishsXmlParser(context);
				result = pub.parseXml(fis);
				// NullPointerException here if the parser returned null, which the outer catch
				// absorbs with result already assigned null.
				Log.d("maven","DEBUG ACHEI " + result.size());
				
				ArrayList<Banner> banners = pub.getBanners();

				// salva o tema da banca
				try{
					App.mavenTheme = pub.getTheme();
					if (App.mavenTheme != null) {
						App.mavenTheme.saveTheme(context.getApplicationContext());
						DownloadZipTheme(pub.getTheme());
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// Same storage sequence as the year flow: install settings from the first item,
				// device registration, publication upsert and banner replacement, all in one
				// transaction.
				try {
					
					datasource.beginTran();

					int size = result.size();
					if (size > 0) {
						// Salva as url de instalacao
						datasource.setConfig("installURL", result.get(0)
								.getInstallUrl());
						datasource.setConfig("postIt", result.get(0)
								.getPostItUrl());
						datasource.setConfig("pushURL", result.get(0)
								.getPushUrl());

						datasource.setConfig("registerUrl", result.get(0)
								.getRegisterUrl());
						datasource.setConfig("cadastroUrl", result.get(0)
								.getCadastroUrl());
						datasource.setConfig("permissionUrl", result.get(0)
								.getPermissionUrl());
						if (!result.get(0).getPermissionUrl().equals(""))
							App.isPermission = true;

						datasource.setConfig("forgetUrl", result.get(0)
								.getForgetUrl());
						datasource.setConfig("urlForgetUsername", result.get(0)
								.getUrlForgetUsername());
						datasource.setConfig("allowRegister", result.get(0)
								.getAllowRegister() ? "true" : "false");
						datasource.setConfig("allowForget", result.get(0)
									.getAllowForget() ? "true" : "false");
						datasource.setConfig("contactUrl", result.get(0)
								.getContactUrl());
						
						App.allowRegister = result.get(0).getAllowRegister();
						App.allowForget = result.get(0).getAllowForget();
						App.contactUrl = result.get(0).getContactUrl();

						// Atualiza o mavenId
						String mavenID = datasource.getConfig("MAVEN_ID");
						if (mavenID.equals("")
								&& (!context.getResources().getString(R.string.cd)
										.equals("") || !context
										.getResources().getString(R.string.ep)
										.equals(""))) {
							// Cadastra o MavenID
							App.registerInMavenFlip();
						} else {
							String token = datasource.getConfig("TOKEN_ID");

							if (token != null && token.length() != 0) {
								Log.d("Maven", "Token ID presente");
							} else {
								// Registra o aparelho no backend
								if (!datasource.getConfig("REG_ID").isEmpty()) {
									String deviceToken = datasource
											.getConfig("REG_ID");
									App.sendRegistrationIdToBackend(deviceToken);
								} else {
									Log.d("Maven", "Nao consegui pegar o REG_ID do MyC2DM");
								}
							}
						}

					}

					// grava no datasource as publicacoes lidas
					for (int i = 0; i < result.size(); i++) {
						Log.d("maven d", "DEBUG PUBLISH " + i);
						// The returned record replaces the parsed one so later steps see its
						// database id.
						result.set(i, datasource.updatePublish(result.get(i)));
					}


					// Zip banners are downloaded while the transaction is still open.
					datasource.deleteAllAppBanners();
					for(Banner banner : banners){
						banner.setPlace("App");
						Banner b = datasource.createBanner(banner);
						
						if(b.getType().equals("Zip"))
							DownloadZipBanner(b);
						
					}

				} finally {
					datasource.endTrans();
				}

			} catch (Exception e) {
                            try {
				Log.e("maven error", "erro ao baixar",e);
				e.printStackTrace(System.out);
                            } catch (Exception ex) {
                                Log.e("Downloader maven", ex.getLocalizedMessage(), ex);
                                ex.printStackTrace(System.out);
                            }
			}finally{
                            // Runs on success and failure alike, so the push marker is consumed by
                            // exactly one refresh.
                            App.openFromPush = "";
                        }

			// Reached when the list download or parse failed before result was assigned.
			if (result == null) {
                            Log.d("maven debug","Publish e nulo!");
				App.loadingPublishs = false;
				App.loadingIssues = false;
				return;
			}
                        
			
			DownloadCategories();

			App.loadingPublishs = false;
			// Registra o Maven Id no Backend
			App.registerInstallMavenId();
			
			if (result != null) {
                                // More than one publication selects the per-publication requests;
                                // exactly one reuses the existing reply. An empty list reaches
                                // result.get(0), which throws and is logged by the catch below.
                                boolean isOnePublished =false;
                                if ( result.size() > 1)
                                   isOnePublished = true;

                                if(!isOnePublished){
                                        InputStream istream = null;
                                        try {
                                            Publish pub = result.get(0);
                                            File sourceLocation = new File(context.getFilesDir(),"publish.xml");
                                            File targetLocation = new File(context.getFilesDir(),"issue-" +pub.getCd()
                                                            + ".xml");
                                            //copia o publish.xml para o xml de issues da banca
                                            IOUtils.copyFile(sourceLocation, targetLocation);
                                            Log.d("maven","Abrindo xml "+ targetLocation.getAbsolutePath() + " existe " + targetLocation.exists());
                                            // Parses only if the copy produced the file.
                                            if(targetLocation.exists() ){ 
                                                    istream = context.openFileInput("issue-"
                                                                    + pub.getCd() + ".xml");
                                                    IssuesXmlParser issuesParser = new IssuesXmlParser();
                                                            ArrayList<Issue> issues = issuesParser
                                                                    .parseXml(istream);
                                                            datasource
                                                                    .updateIssueFromXMLissues(pub.getDbId(),
                                                                                    issues);
                                                            this.App.deleteAutoDownloads();
                                                            this.App.autoDownloadIssues();
                                            }
                                        }catch(Exception ex){
                                            Log.e("maven",ex.getMessage(),ex);
                                        }finally{
                                            // Close failures are ignored, including the case where
                                            // istream was never opened.
                                            try{
                                                istream.close();
                                            }catch(Exception ex){
                                            }
                                        }
                                }
                                else{

                                // Each publication gets its own try, so one failure only skips
                                // that publication.
                                for (Publish pub : result) {
					try {
						int BUFFER = 50 * 1024;
						InputStream in = null;
						OutputStream output = null;

						// Obtem os issues de cada banca
						url_webservice_publish = 
                                                        context.getResources()
									.getString(R.string.urlWebservicePublish);

						url_webservice_publish = url_webservice_publish + "?cd="
								+ pub.getCd();
						
						if("true".equals(context.getResources().getString(R.string.enable_test_mode)))
							url_webservice_publish += "&test=yes";
                                                
                                                boolean useUserName = "true".equals(context.getResources().getString(R.string.send_username_to_service));
                                                if (useUserName) {
                                                    String username = this.App.getDatasourcereadonly().getConfig("USER");
                                                    if (username != null && !username.isEmpty())
                                                            url_webservice_publish += "&username=" + MavenFlipApp.enc(username);
                                                }
                                                
                                                // In a push run each publication gets a fresh
                                                // current time, which is stored as LASTIMESTAMP and
                                                // carried in its query. Otherwise l is the value
                                                // chosen for the publication-list request.
                                                if(fromPush){
                                                    l = System.currentTimeMillis();
                                                    url_webservice_publish = url_webservice_publish + "&timestamp=" + l;
                                                    App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(l));
                                                }

                                                url_webservice_publish = url_webservice_publish + "&timestamp=" + l;

                                                URL url = new URL(url_webservice_publish);
                                                URLConnection urlConnection = url.openConnection();

                                                urlConnection
								.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));

                                                urlConnection.setUseCaches(false);

                                                urlConnection
							.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                                                // Matches the list request's connection setup,
                                                // including the push-only header.
                                                urlConnection.setRequestProperty("Connection","Keep-Alive");
                                                if(fromPush)
                                                    urlConnection.setRequestProperty("Purge-Page-Flip", "1");
						urlConnection.connect();
						// download the file
						in = new BufferedInputStream(urlConnection.getInputStream());
						int lenghtOfFile = urlConnection.getContentLength();

						output = context.openFileOutput("issue-" + pub.getCd()
								+ ".xml", Context.MODE_PRIVATE);

						byte data[] = new byte[BUFFER];

						long total = 0;

						int count;
						while ((count = in.read(data)) != -1) {
							total += count;
							output.write(data, 0, count);
						}

						// Close connection
						output.flush();
						output.close();
						in.close();

						// Unlike the year flow, the file is parsed even when the body was empty.
						FileInputStream fis = context.openFileInput("issue-"
								+ pub.getCd() + ".xml");
						IssuesXmlParser issuesParser = new IssuesXmlParser();
						ArrayList<Issue> issues = issuesParser.parseXml(fis);
						datasource
								.updateIssueFromXMLissues(pub.getDbId(),
										issues);
                        
						// Runs after each publication's issue update.
						this.App.deleteAutoDownloads();
						this.App.autoDownloadIssues();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                                }
                                
                        // Runs after issues are stored, so the push handler sees current data.
                        try{
				 MavenFlipBaseActivity mca = (MavenFlipBaseActivity)this.App.getCurrentActivity();
                                 if (mca != null)
                                    mca.tratarOpenPush();
                        }catch(Exception ex){
                                Log.e("maven",ex.getMessage(),ex);
                        }
			}

			// Cleared even if individual publications failed above.
			App.loadingIssues = false;
			// checa se o usuario ja possuia compras na base do Play
			if (App.mService != null) {
				// Same purchase sync as the year flow. The finally also registers the Maven Id
				// install whenever the billing service exists.
				try {
					Bundle ownedItems = App.mService
							.getPurchases(3, App.getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE");
						String continuationToken = ownedItems
								.getString("INAPP_CONTINUATION_TOKEN");
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String sku = ownedSkus.get(i);
							Issue issue = App.getDatasourcereadonly().getIssueBySku(sku);
							if( issue != null ){
								issue.setBuy(1);
								App.getDatasourcereadonly().updateIssuePricePlayBySku(issue);
							}
						}
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finally{
					// registra a instalacao do Maven Id
					 App.registerInstallMavenId(); 
				}
			}

			// verifica o login
			 if(App.isLogin)	 {
			 	// Runs only for a logged-in user.
			 	App.DownloadPermission(context);
			 }
	}
        
	//Download dos Banners para a pasta ZIP
	private void DownloadZipBanner(Banner banner){
		// Downloads a Zip banner's archive into files/Zip/<dbId>/<dbId> and unzips it into
		// files/Zip/<dbId>/. For example, dbId 7 gives archive files/Zip/7/7. The buffer is 64 *
		// 1024 = 65536 bytes.
		int BUFFER = 64 * 1024;
		URL url = null;
		try {
	
			// Callers pass only banners whose type is Zip, so the URL is always set on the paths
			// shown.
			if(banner.getType().equals("Zip"))
				url = new URL(banner.getSrc());
			URLConnection urlConnection = url.openConnection();
	
			urlConnection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
			urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
			urlConnection.connect();
			// download the file
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			int lenghtOfFile = urlConnection.getContentLength();
	
			String path = context.getFilesDir() + "/Zip/"  + banner.getDbId()  + "/";
			File file = new File(path);
			// mkdirs creates files/Zip/<dbId>/ and any missing parents.
			file.mkdirs();
	
			String ArquivoZIP = path + "" + banner.getDbId() ;
			// Append mode: the new bytes are added after any content the archive file already has.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(ArquivoZIP,true));
	
			byte data[] = new byte[BUFFER];
			int count;
	
			while ((count = in.read(data)) != -1) {
				output.write(data, 0, count);
			}
			// Close connection
			output.flush();
			output.close();
			in.close();
	
	
			//cria a pasta onde o zip sera descompactado
			file = new File(context.getFilesDir() + "/Zip/"  +  banner.getDbId() + "/" + banner.getDbId() );
			file.mkdirs();
	
			//Descompacta o zip
			Decompress decompact = new Decompress(ArquivoZIP,context.getFilesDir() + "/Zip/"  +  banner.getDbId() + "/");
	
			decompact.unzip();
	
	
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces stored categories with the ones from the category web service. An empty
	 * urlWebserviceCategory resource turns the step off, and any failure is logged and leaves the
	 * stored categories alone.
	 */
	private void DownloadCategories(){
		
		InputStream in = null;
		OutputStream output = null;
		
		 try{
		String url_webservice_categories = context.getResources().getString(R.string.urlWebserviceCategory);
        if(url_webservice_categories == null || url_webservice_categories.isEmpty())
            return;

		 URL url = new URL(url_webservice_categories);
		 URLConnection urlConnection = url.openConnection();
		
		 urlConnection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
		 urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
		 urlConnection.connect();
		 // download the file
		 in = new BufferedInputStream(urlConnection.getInputStream());
		 
		int lenghtOfFile = urlConnection.getContentLength();

		output = context.openFileOutput("category.xml",
				Context.MODE_PRIVATE);

		// 51200 bytes, the same 50 * 1024 chunk the other downloads use.
		byte data[] = new byte[51200];

		long total = 0;

		int count;
		while ((count = in.read(data)) != -1) {
			total += count;
			output.write(data, 0, count);
		}

		// Close connection
		output.flush();
		output.close();
		in.close();

		// Parses the saved copy rather than the network stream.
		FileInputStream fis = context.openFileInput("category.xml");
		CategoriesXmlParser categoryParser = new CategoriesXmlParser();
		ArrayList<Category> categories = categoryParser.parseXml(fis);

		// A null parse result leaves the existing categories untouched; a non-null list, even an
		// empty one, replaces them all.
		if(categories != null){
			//append category data
			datasource = App.getDatasourcereadonly();
			
			datasource.deleteAllCategories();
			for(Category c : categories){
				datasource.createCategory(c);
			}
		}
            }catch(Exception ld){
                ld.printStackTrace();
            }
            
	}

	
	//Download do Tema
	private void DownloadZipTheme(Theme theme){
		// Downloads the theme archive to files/theme, empties files/Theme/, unzips into it, and
		// reloads the theme images. An invalid URL skips all of this.
		int BUFFER = 64 * 1024;
		URL url = null;
		try {
	
			// URLUtil.isValidUrl rejects null or malformed values, so nothing is downloaded or
			// deleted in that case.
			if (URLUtil.isValidUrl(theme.getUrlTheme())) {
				url = new URL(theme.getUrlTheme());
				URLConnection urlConnection = url.openConnection();
			
				urlConnection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
				urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
				urlConnection.connect();
				// download the file
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				int lenghtOfFile = urlConnection.getContentLength();
		
				String path = context.getFilesDir() + "/";
				String ArquivoZIP = path + "theme";
				// apaga o arquivo anterior, se existir
				File f = new File(ArquivoZIP);
				// The archive stream opens in append mode, so the old file is deleted first so
				// that only the new download is written. delete on a missing file just returns
				// false.
				f.delete();

				OutputStream output = new BufferedOutputStream(
						new FileOutputStream(ArquivoZIP, true));
		
				byte data[] = new byte[BUFFER];
				int count;
		
				while ((count = in.read(data)) != -1) {
					output.write(data, 0, count);
				}
				// Close connection
				output.flush();
				output.close();
				in.close();
		
		
				//cria a pasta onde o zip sera descompactado
				File file = new File(context.getFilesDir() + "/Theme/" );
				file.mkdirs();
		
				// apaga todos os arquivos que existirem na pasta de temas
				for (File temp : file.listFiles())
				    temp.delete();
		
				// Descompacta o zip
				Decompress decompact = new Decompress(ArquivoZIP,
						context.getFilesDir() + "/Theme/");
				// Images are loaded only after the archive has been extracted.
				decompact.unzip();
		
				// carrega as imagens do tema
				App.loadThemeImages();
			}
		} catch (MalformedURLException e1) {
			// Logs the rejected theme URL before the stack trace.
			Log.e("THEME","Error on loading: " + theme.getUrlTheme());
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
