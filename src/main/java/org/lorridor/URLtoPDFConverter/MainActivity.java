/*
 * Runs a single-screen browser whose WebView links are sorted into three kinds: site pages shown
 * in place, PDF links saved through the system DownloadManager into the public Downloads folder,
 * and all other links opened in outside apps. PDFWebViewClient makes that choice for each link.
 * The activity fields carry a download across calls: lastDownload holds the queued id, queryString
 * the local path, and PermissionURL a link waiting on the storage permission. When the permission
 * is missing, the link is stored, the permission is requested, and onRequestPermissionsResult
 * restarts the same download steps. onResume registers onComplete and onPause unregisters it; both
 * onComplete and onResume read the tracked download's status through statusMessage, and a finished
 * file is opened by showPdf.
 */
package org.lorridor.URLtoPDFConverter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class MainActivity extends Activity {
	
	private WebView webView;
	/**
	 * Page-load bar driven by the chrome client's progress callback and hidden again in
	 * onPageFinished.
	 */
	ProgressBar Pbar;
	
	/**
	 * True from onCreate until the first page finishes; while true the Loading/Loader startup
	 * indicator is shown and the page-load bar is kept hidden.
	 */
	private boolean showprogress = false;
	/**
	 * Becomes true on the first permission grant, and from then on PDF links skip the
	 * isStoragePermissionGranted check.
	 */
	private boolean initiateDownload = false;
	
	private DownloadManager manager = null;
    /**
     * Id returned by enqueue for the download being tracked; 0 means no download is tracked, and
     * each status check is skipped while it is 0.
     */
    Long lastDownload = 0L;

    /**
     * These three views are looked up in onStart, not onCreate, so they are null until onStart has
     * run.
     */
    TextView downloading;
    TextView Loader;
    ProgressBar Loading;
       
    /**
     * Full local path of the last queued PDF, read by showPdf; null means no known file, and it is
     * kept in the saved instance state.
     */
    String queryString = null;
    String LocalFilename = null;
    /**
     * PDF link stored while the storage permission request is pending, so the grant handler can
     * download it.
     */
    String PermissionURL = null;
    
   
    /**
     * Only Wi-Fi or mobile active networks count; no active network or any other network type
     * returns false.
     */
    private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork != null) {
	      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	        haveConnectedWifi = true;
	      else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
	        haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
    
	   /**
	    * Below Android M, storage permission is granted at install time, so only M and later need
	    * the runtime check.
	    */
	   public boolean isStoragePermissionGranted() {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                    == PackageManager.PERMISSION_GRANTED) {
	                     return true;
	            } else {
	              return false;
	            }
	        }
	        else { 
	            return true;
	        }
	    }
	    
	    public void getAuthorization(){
	    	
	    	// Request code 1 is not checked by onRequestPermissionsResult, which acts on whatever
	    	// result arrives.
	    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	    	
	    }
	    
	    TextView errorText;
	    Button show_downloads;
	    
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	if (errorText.getVisibility() == View.VISIBLE){
            		errorText.setVisibility(View.GONE);
            	}
            	
                initiateDownload = true;
                
                if (PermissionURL != null){
                	
                	show_downloads.setVisibility(View.VISIBLE);
                	
            	    // Without mounted external storage nothing can be written, so the link goes to
            	    // an outside viewer instead.
            	    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PermissionURL));
            	    	startActivity(i);
            	    } else {
            	    	
            	    	try{
            	    		

            		    	Uri source = Uri.parse(PermissionURL);
            	    		
        		    		String fileName = "";
        		    		DownloadManager.Request request;
        		    		
        					// The name comes from downloadName plus ".pdf"; if "report.pdf"
        					// already exists the loop tries "report-1.pdf", "report-2.pdf" and so
        					// on, and the first free name is used.
        					fileName = downloadName(source) + ".pdf";
        					
        					int count = 1;
        					
        					if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + downloadName(source) + ".pdf").exists()) {
        						
        						fileName = downloadName(source) + "-" + count + ".pdf";
        						while (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName).exists()) {
        							count++;
        							fileName = downloadName(source) + "-" + count + ".pdf";
        						}
        						
        					}
        		    		
        					request = new DownloadManager.Request(source);
        		            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        		            request.setAllowedOverRoaming(false);
        		            // The "rurl" query parameter only feeds the notification text; if it
        		            // is absent, string concatenation shows "null".
        		            String convertedUrl = source.getQueryParameter("rurl");
        		            request.setDescription("Downloading " + convertedUrl);
        		            request.setTitle("PDF: " + convertedUrl);
                			// The media scanner and completion-notification settings are only
                			// applied from Honeycomb onward.
                			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                				request.allowScanningByMediaScanner();
                		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                			}
                			
        		            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        		            
        		            // Records the absolute path the DownloadManager will write, so showPdf
        		            // can open it later.
        		            LocalFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
        		            
        		    		boolean success = true;
        					// Only the last folder level is created by mkdir; if creating it
        					// fails, the request is not queued and a toast is shown.
        					File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");
        					if (!folder.exists()) {
        						success = folder.mkdir();
        					}
        					
        		            request.setMimeType("application/pdf");
        		            
        		            if (success){
        		                // The returned id is what onComplete and onResume query to follow
        		                // this download.
        		                lastDownload = manager.enqueue(request);
        		                
        		            } else {
        		            	Toast.makeText(getApplicationContext(), "Unable to download file... Please check that a folder exists.", Toast.LENGTH_LONG).show();
        		            }
        		            

        		            queryString = LocalFilename;
        		            Toast.makeText(getApplicationContext(), "Getting file, Please wait...", Toast.LENGTH_LONG).show();
        		            downloading.setVisibility(View.VISIBLE);
            	    		
            	    	} catch (Exception e) {
            	    		
            	    		try{
               	    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PermissionURL));
                            	startActivity(i);
               	    		} catch (Exception j) {
        	    				downloading.setVisibility(View.GONE);
                	    		Toast.makeText(getApplicationContext(), "Unable to download file... Check if you're online and not roaming...", Toast.LENGTH_LONG).show();
               	    		}
            	    	}
            	    }
                } else {
                     // A grant with no stored link only reloads the current page.
                     webView.reload();
                }
        
            } else {
            	// PermissionURL stays set after a denial, so a later grant still downloads it.
            	errorText.setVisibility(View.VISIBLE);
            	errorText.setText("Unable to download file due to permissions not being granted.");
            }	
        }
        
		

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			// The five item ids, Menu.FIRST to Menu.FIRST+4, must match the cases in
			// onOptionsItemSelected.
			menu.add(0, Menu.FIRST, 0, "Back");
		    menu.add(0, Menu.FIRST + 1, 0, "Refresh");
		    menu.add(0, Menu.FIRST + 2, 0, "Forward");
		    menu.add(0, Menu.FIRST + 3, 0, "Show Downloads");
		    menu.add(0, Menu.FIRST + 4, 0, "Convert a New URL");
		  
		    return true;
		}
		    /* Handles item selections */
		
		    @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		        switch (item.getItemId()) {
		        case Menu.FIRST:
		            if (webView.canGoBack()) {
		            	webView.goBack();
		            } else {
		                // With no history left, Back closes the activity.
		                finish();
		        }
		        return true;
		        case Menu.FIRST+1:
		            webView.reload();
		            return true;
		        case Menu.FIRST+2:
		            if (webView.canGoForward()) {
		            	webView.goForward();
		        }
		        return true;
		        case Menu.FIRST+3:
		        	
		        	// Devices with no activity for the downloads list reach the toast instead of
		        	// crashing.
		        	try{
		        	Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		        	startActivity(showDownloads);
		        	} catch (Exception e) {
			    		Toast.makeText(this, "Unable to view downloads... Maybe there's no download folder?", Toast.LENGTH_SHORT).show();
			    	}
		        	return true;
		        	
		        case Menu.FIRST+4:
		        	webView.loadUrl("file:///android_asset/start.html");
		        	return true;
		        	
		        }
		        // Unknown ids return false so the system can handle them.
		        return false;
		    }

		
		 @Override
		   public boolean onKeyDown(int keyCode, KeyEvent event)
		   {
		       // Back works like the Back menu item; all other keys, and key-up events, go to the
		       // superclass.
		       if (event.getAction() == KeyEvent.ACTION_DOWN) {
		           switch (keyCode)
		           {
		           case KeyEvent.KEYCODE_BACK:
		               if (webView.canGoBack()) {
		            	   webView.goBack();
		               } else {
		                   finish();
		           }
		               return true;
		           }

		       }

		       return super.onKeyDown(keyCode, event);
		   }
		 
		 
	        @Override
	        public void onSaveInstanceState(Bundle savedInstanceState) {
	          super.onSaveInstanceState(savedInstanceState);
	          
	          // The keys "wevView", "queryString" and "lastDownload" must match the reads in
	          // onCreate.
	          savedInstanceState.putString("wevView", webView.getUrl());
	          savedInstanceState.putString("queryString", queryString);
	          savedInstanceState.putLong("lastDownload", lastDownload);

	        }
		 
	  @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView, so this order is required.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			setContentView(R.layout.activity_main);
		    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.header);
		    AdView mAdView = findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		    
		    show_downloads = findViewById(R.id.show_downloads);
		    
		    errorText = findViewById(R.id.errorText);
		    errorText.setVisibility(View.GONE);
		    
		    manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
			
           showprogress = true;
           
			webView = findViewById(R.id.webView1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			
		    // When offline, the placeholder page loads and any saved state is ignored, including
		    // the tracked download.
		    if (!haveNetworkConnection()) {
		    	Toast.makeText(this, "Your internet connection seems to be down. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
				webView.loadUrl("file:///android_asset/missing.html");
			} else { 
				if (savedInstanceState != null) {
					webView.loadUrl(savedInstanceState.getString("wevView"));
					queryString = savedInstanceState.getString("queryString");
					// Restores the tracked download so its status can be checked again after the
					// activity is recreated.
					lastDownload = savedInstanceState.getLong("lastDownload");
					
					if (lastDownload != 0){
					
				        try {
						
				        	DownloadManager.Query q = new DownloadManager.Query();
					        q.setFilterById(lastDownload);
					        Cursor c = manager.query(q);
					        try {
				            if (c.moveToFirst()) {
				        
				                String message = statusMessage(c);
				                
				    			// The three final outcomes (complete, failed and unknown) are
				    			// skipped; only a pending, running or paused download shows the
				    			// indicator and a status toast.
				    			if (!message.equals("Download complete!") && !message.equals("Download failed!")
				    					&& !message.equals("Download is nowhere in sight")) {
				    				downloading.setVisibility(View.VISIBLE);
				    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				    			}
				            }
					        } finally {
					            c.close();
					        }
				        } catch (Exception e) {
						}
					}
					
				} else {
					webView.loadUrl("file:///android_asset/start.html");
				}
	        }
			
			
			// Routing and page-finish handling are installed after the first loadUrl call. The
			// load itself is asynchronous.
			webView.setWebViewClient(new PDFWebViewClient());
			Pbar=findViewById(R.id.progressbar);
			
			
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// The bar is only shown once the startup indicator is done (showprogress
					// false), and only if it is hidden and the page is not yet fully loaded; the
					// progress value is set every time.
					if (progress < 100 && Pbar.getVisibility() == ProgressBar.GONE && !showprogress) {
						Pbar.setVisibility(ProgressBar.VISIBLE);
					}
					Pbar.setProgress(progress);
				}
			});
			
			
			show_downloads.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                	// Opens the system list of downloads, the same target as the "Show Downloads"
                	// menu item.
                	Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                	startActivity(showDownloads);
				}
			});
		}
		
		@Override
	    public void onStart()
	    {
	        super.onStart();  // Always call the superclass method first
	        
			// Views are looked up again on every start, before the startup indicator and the
			// network check use them.
			downloading=findViewById(R.id.textView2);
	        
			Loading=findViewById(R.id.loading);
			Loader=findViewById(R.id.textView1);
			
			if (showprogress){
			Loading.setVisibility(View.VISIBLE);
 			Loader.setVisibility(View.VISIBLE);
			}
			
		    // Each time the activity returns to the foreground while offline, the placeholder page
		    // replaces the current page.
		    if (!haveNetworkConnection()) {
		    	Toast.makeText(this, "Your internet connection seems to be down. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
				webView.loadUrl("file:///android_asset/missing.html");
			} 
	    }
	    
		@Override
		public void onDestroy() {
			super.onDestroy();
			try{
			// unregisterReceiver throws if the receiver is not registered (onPause usually removed
			// it already), so the exception is ignored.
			unregisterReceiver(onComplete);
			} catch (Exception e) {
				//This is okay...
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		
	    /**
	     * Listens for download-complete broadcasts while the activity is resumed. It ignores which
	     * download the broadcast names and always queries lastDownload. Success hides the
	     * indicator and opens the file with showPdf; failure hides the indicator and shows a
	     * toast; any other state keeps the indicator visible and toasts the status.
	     */
	    private BroadcastReceiver onComplete=new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
		            // With no tracked download (id 0), broadcasts for other downloads are ignored.
		            if (lastDownload != 0){

				        
				        DownloadManager.Query q = new DownloadManager.Query();
				        q.setFilterById(lastDownload);
				        Cursor c = manager.query(q);
				            
				            if(c.moveToFirst()){
				        
				                String message = statusMessage(c);
				                
				    			if (message.equals("Download complete!")){
				    				downloading.setVisibility(View.GONE);
				    				
				    				try{
						    			showPdf();
				    				 } catch(Exception e){
				    			
				    				}
				    			} else if (message.equals("Download complete!") || message.equals("Download failed!")) {
				    				downloading.setVisibility(View.GONE);	
				    			} else {
				    				downloading.setVisibility(View.VISIBLE);
				    				
		    						try{
				    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		    						} catch(Exception e){
				    			
		    						}
				    			}
				    			
				    			// The failure toast is shown after the indicator has been hidden
				    			// by the branch above.
				    			if (message.equals("Download failed!")){
				    				try{
				    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				    				 } catch(Exception e){
				    			
				    				}
				    			}
				                
				            }
				            c.close();
				    }
			    }
			};
			
			/**
			 * Maps the DownloadManager status column to fixed strings. Callers branch by comparing
			 * these exact strings, so changing a message changes their behaviour.
			 */
			private String statusMessage(Cursor c) {
				String msg;
		        switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))){
		            case DownloadManager.STATUS_FAILED:
		                msg="Download failed!";
		                break;
		            case DownloadManager.STATUS_PAUSED:
		                msg="Download paused!";
		                break;
		            case DownloadManager.STATUS_PENDING:
		                msg="Download pending!";
		                break;
		            case DownloadManager.STATUS_RUNNING:
		                msg="Download in progress!";
		                break;
		            case DownloadManager.STATUS_SUCCESSFUL:
		                msg="Download complete!";
		                break;
		            default:
		                msg="Download is nowhere in sight";
		                break;
		        		
		        }
		        return(msg);

			}

			private String downloadName(Uri source) {
				// The "fn" query parameter takes priority. Otherwise the last path segment is used
				// with a trailing ".pdf" removed in any case, so ".../files/Report.PDF" gives
				// "Report".
				String name = source.getQueryParameter("fn");
				// String.valueOf turns a missing path segment into the text "null" instead of
				// throwing.
				if (name == null) name = String.valueOf(source.getLastPathSegment()).replaceFirst("(?i)\\.pdf$", "");
				// getName keeps only the part after the last separator, so "fn=a/b/report" gives
				// "report" and the file stays directly inside Downloads.
				return new File(name).getName();
			}

		    /**
		     * Without a known path, or with a value containing no "/", opens the downloads list
		     * (or shows a toast if that fails). With a path, shows the path in a toast and opens a
		     * chooser for a PDF viewer, but only if the file exists. If no viewer starts, it falls
		     * back to the downloads list, then to a toast.
		     */
		    public void showPdf()
		    {
			        if (queryString == null){
			        	try {
	                	Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
	                	startActivity(showDownloads);
			        	} catch (Exception e) {
				        	Toast.makeText(getApplicationContext(), "Your PDF has been downloaded.", Toast.LENGTH_SHORT).show();
			        	}
			        } else if (queryString.contains("/")) {
				            File file = new File(queryString);
				            Toast.makeText(getApplicationContext(), "Your PDF has been downloaded as: " + queryString, Toast.LENGTH_SHORT).show();
				           
				            Intent target = new Intent(Intent.ACTION_VIEW);
				            target.setDataAndType(Uri.fromFile(file),"application/pdf");
				            // NO_HISTORY keeps the viewer activity out of the back stack once the
				            // user leaves it.
				            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				            // A chooser lets the user pick among installed PDF viewers for the
				            // file URI.
				            Intent intent = Intent.createChooser(target, "Open File");
			            
				            if (file.exists()){
							    try {
								    startActivity(intent);
							     } catch (Exception e) {
							    	 try {
							     		Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
							        	startActivity(showDownloads);
							    	 } catch (Exception f) {
							        	Toast.makeText(getApplicationContext(), "Your PDF has been downloaded.", Toast.LENGTH_SHORT).show();
							    	 }
								}
				            }
				            
			        } else {
			        	try {
		                	Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		                	startActivity(showDownloads);
			        	} catch (Exception e) {
				        	Toast.makeText(getApplicationContext(), "Your PDF has been downloaded.", Toast.LENGTH_SHORT).show();
			        	}
			        }
			    
		    }
			
			
			 @Override
			    protected void onResume() {
				 super.onResume();
				try{
				// Registration is paired with the unregister in onPause. A failure here only means
				// no completion broadcasts are received.
				registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				} catch (Exception e) {}
				
				 // Catches up on a download that changed state while the activity was paused.
				 // Unlike onComplete, it toasts every state, including completion, and never opens
				 // the file.
				 if (lastDownload != 0){
				 
		        try {
		        DownloadManager.Query q = new DownloadManager.Query();
		        q.setFilterById(lastDownload);
		        Cursor c = manager.query(q);
		            if(c.moveToFirst()){
		        
		                String message = statusMessage(c);
		                
		                if (message.equals("Download complete!")){
		    				downloading.setVisibility(View.GONE);
		    				
		    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		                } else if (message.equals("Download complete!") || message.equals("Download failed!")) {
		    				downloading.setVisibility(View.GONE);
		    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		    			} else {
		    				downloading.setVisibility(View.VISIBLE);
		    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		    			}
		            }
		            c.close();
		        } catch (Exception e) {}
				 } 
		 	}
			 
			 @Override
			    protected void onPause() {
				 super.onPause();
				    try{
						// Hides the indicator first so it is not left showing for a download that
						// may finish in the background.
						downloading.setVisibility(View.GONE);
				    	unregisterReceiver(onComplete);
				    } catch (Exception e) {
						//This is okay...
					}
			    }
			 
		/**
		 * Decides for each link whether the WebView loads it, the app downloads it, or another app
		 * opens it, and manages the progress and error UI for page loads.
		 */
		private class PDFWebViewClient extends WebViewClient {
			@Override
			public void onPageFinished(WebView view, final String url) {

				// A page that finishes loading clears any permission error left on screen.
				if (errorText.getVisibility() == View.VISIBLE){
					errorText.setVisibility(View.GONE);
				}
				
 			    if (Pbar.getVisibility() == ProgressBar.VISIBLE) {
			    	Pbar.setVisibility(ProgressBar.GONE); 
			    	}
			    // The startup indicator is removed only after the first finished page, after which
			    // showprogress stays false.
			    if (showprogress){
 			    if (Loading.getVisibility() == ProgressBar.VISIBLE) {
			    	Loading.setVisibility(ProgressBar.GONE);
			    	}
			    if (Loader.getVisibility() == TextView.VISIBLE) {
			    	Loader.setVisibility(TextView.GONE);
			    }
			    
			    showprogress = false;
			    }
			    
			}
		    
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
			    // Load errors are only acted on when the device is offline; any other error leaves
			    // the page unchanged.
			    if (!haveNetworkConnection()) {
			    	Toast.makeText(MainActivity.this, "Your internet connection seems to be down. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
					webView.loadUrl("file:///android_asset/missing.html");
				} 
			}
			
			/**
			 * Newer-API form of the error callback with the same offline-only handling.
			 */
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, final WebResourceRequest request, final WebResourceError error) {
				
			    if (!haveNetworkConnection()) {
			    	Toast.makeText(MainActivity.this, "Your internet connection seems to be down. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();
					webView.loadUrl("file:///android_asset/missing.html");
				} 
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean output = true;
				
				final String TDDURL = "lorridor.org";

				// The saver page starts a new session: tracking is cleared, the downloads button
				// is hidden, and the page loads in the WebView.
				if (url.toLowerCase().contains(TDDURL+"/mobile/dropbox/pdf-saver")) {

					lastDownload = 0L;
					queryString = null;
					show_downloads.setVisibility(View.GONE);
					
					output = false;
				}  else if (url.toLowerCase().contains(TDDURL+"/#reset")) {
					// The reset link loads the bundled start page instead of the requested URL.
					view.loadUrl("file:///android_asset/start.html");
					
					output = true;
				}  else if (url.toLowerCase().contains(TDDURL) &&
						!url.toLowerCase().contains(".pdf") && 
						!url.toLowerCase().contains("download.php") &&
						!url.toLowerCase().contains("download-pdf?")) {
					
					// Site pages keep the tracked download only inside the converter path; any
					// other site page clears it.
					if (!url.toLowerCase().contains(TDDURL+"/mobile/url-converter")){
						lastDownload = 0L;
						queryString = null;
					}			
					
					show_downloads.setVisibility(View.GONE);

					output = false;
				} else if (url.toLowerCase().contains(".pdf") || 
						url.toLowerCase().contains("download.php") ||
						url.toLowerCase().contains("download-pdf?")) {
					
		            
					// Either the permission is held now, or it was granted earlier in this
					// activity instance.
					if (isStoragePermissionGranted() || initiateDownload){
						 
					show_downloads.setVisibility(View.VISIBLE);
					
				    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				    {

				    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    	startActivity(i); 
				    } else {
				    	
				    	try{
				    		
				    	Uri source = Uri.parse(url);
				    		
			    		String fileName = "";
			    		DownloadManager.Request request;
			    		
						fileName = downloadName(source) + ".pdf";
						
						int count = 1;
						
						if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + downloadName(source) + ".pdf").exists()) {
							
							fileName = downloadName(source) + "-" + count + ".pdf";
							while (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName).exists()) {
								count++;
								fileName = downloadName(source) + "-" + count + ".pdf";
							}
						}
			    		
						request = new DownloadManager.Request(source);
			            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			            request.setAllowedOverRoaming(false);
			            
			            String convertedUrl = source.getQueryParameter("rurl");
			            request.setDescription("Downloading " + convertedUrl);
			            request.setTitle("PDF: " + convertedUrl);
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        				request.allowScanningByMediaScanner();
	        		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        			}
	            		
			            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			            
			            LocalFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;

			            
			    		boolean success = true;
						File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");
						if (!folder.exists()) {
							success = folder.mkdir();
						}

			            request.setMimeType("application/pdf");
			            
			            if (success){
			                lastDownload = manager.enqueue(request);
			            } else {
			            	Toast.makeText(getApplicationContext(), "Unable to download file... Please check that a folder exists.", Toast.LENGTH_LONG).show();
			            }
			            

			            queryString = LocalFilename;
			            Toast.makeText(getApplicationContext(), "Getting file, Please wait...", Toast.LENGTH_LONG).show();
			            downloading.setVisibility(View.VISIBLE);
				    		
				    	} catch (Exception e) {
				    		
				    		try{
					    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    	startActivity(i); 
				    		} catch (Exception j) {
			    				downloading.setVisibility(View.GONE);
		        	    		Toast.makeText(getApplicationContext(), "Unable to download file... Check if you're online and not roaming...", Toast.LENGTH_LONG).show();
				    		}
				    	}
				    }
					} else {
			    		
						// The link is kept so onRequestPermissionsResult can restart the download
						// once the user answers.
						PermissionURL = url;
						getAuthorization();
			    	}
					
					// Download links always return true, so the WebView never tries to show the
					// PDF itself.
					output = true;
					
				} else {
					// Links off the site, and not PDFs, open in whatever app handles them.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					output = true;
				}
				
				return output;
			}
			
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final WebResourceRequest requestURL) {
				
				boolean output = true;
				String url = requestURL.getUrl().toString();
				
				final String TDDURL = "lorridor.org";
				
				// Same session-reset case as the string form: tracking is cleared and the WebView
				// loads the page.
				if (url.toLowerCase().contains(TDDURL+"/mobile/dropbox/pdf-saver")) {

					lastDownload = 0L;
					queryString = null;
					show_downloads.setVisibility(View.GONE);
					
					output = false;
				} else if (url.toLowerCase().contains(TDDURL+"/#reset")) {
					view.loadUrl("file:///android_asset/start.html");
					
					output = true;
				}  else if (url.toLowerCase().contains(TDDURL) &&
						!url.toLowerCase().contains(".pdf") && 
						!url.toLowerCase().contains("download.php") &&
						!url.toLowerCase().contains("download-pdf?")) {
								
					// Only the converter path keeps lastDownload and queryString; other site pages
					// clear them.
					if (!url.toLowerCase().contains(TDDURL+"/mobile/url-converter")){
						lastDownload = 0L;
						queryString = null;
					}
					
					show_downloads.setVisibility(View.GONE);
					
					output = false;
				} else if (url.toLowerCase().contains(".pdf") || 
						url.toLowerCase().contains("download.php") ||
						url.toLowerCase().contains("download-pdf?")) {
					
					// Same permission gate as the string form; a missing grant stores the link and
					// asks for permission.
					if (isStoragePermissionGranted() || initiateDownload){
						 
						show_downloads.setVisibility(View.VISIBLE);
					
				    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				    {

				    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    	startActivity(i); 
				    } else {
				    	
				    	try{

		    		
			    		Uri source = Uri.parse(url);
			    		
			    		String fileName = "";
			    		DownloadManager.Request request;
			    		
						fileName = downloadName(source) + ".pdf";
						
						int count = 1;
						
						// Same free-name search: the base name first, then the name with -1, -2
						// and so on until no file by that name exists.
						if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + downloadName(source) + ".pdf").exists()) {
							
							fileName = downloadName(source) + "-" + count + ".pdf";
							while (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName).exists()) {
								count++;
								fileName = downloadName(source) + "-" + count + ".pdf";
							}
						}
			    		
						request = new DownloadManager.Request(source);
			            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			            request.setAllowedOverRoaming(false);

			            String convertedUrl = source.getQueryParameter("rurl");
			            request.setDescription("Downloading " + convertedUrl);
			            request.setTitle("PDF: " + convertedUrl);
	        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        				request.allowScanningByMediaScanner();
	        		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	        			}
	            		
			            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			            
			            LocalFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;

			            
			    		boolean success = true;
						File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");
						if (!folder.exists()) {
							success = folder.mkdir();
						}

			            request.setMimeType("application/pdf");
			            
			            if (success){
			                // The queued id replaces any earlier tracked download, so only the
			                // newest download is followed.
			                lastDownload = manager.enqueue(request);
			            } else {
			            	Toast.makeText(getApplicationContext(), "Unable to download file... Please check that a folder exists.", Toast.LENGTH_LONG).show();
			            }
			            

			            queryString = LocalFilename;
			            Toast.makeText(getApplicationContext(), "Getting file, Please wait...", Toast.LENGTH_LONG).show();
			            downloading.setVisibility(View.VISIBLE);
				    		
				    	} catch (Exception e) {
				    		
				    		try{
					    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    	startActivity(i); 
				    		} catch (Exception j) {
			    				downloading.setVisibility(View.GONE);
		        	    		Toast.makeText(getApplicationContext(), "Unable to download file... Check if you're online and not roaming...", Toast.LENGTH_LONG).show();
				    		}
				    	}
				    }
					} else {
			    		
						// The stored link is resumed by the grant handler with the same download
						// steps.
						PermissionURL = url;
						getAuthorization();
			    	}
					
					output = true;
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					
					output = true;
				}

				return output;
			}
		}
	}
