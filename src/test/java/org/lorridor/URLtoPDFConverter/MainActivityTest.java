/*
 * Robolectric tests that drive MainActivity through its WebView client, chrome client, permission
 * callback, download-complete broadcast, lifecycle, options menu and back key, then check the URL
 * it loads, the views it shows, its toasts and the intents it starts. The static helpers reach the
 * client installed on the shadow WebView, feed it fake requests, and prepare shadow storage,
 * DownloadManager and connectivity. Download tests need a set order of calls: grantStorage before
 * LINK is followed, lastRequest to read the newest request, then complete to set its status,
 * create the file, broadcast and idle the main looper so the receiver runs.
 */
package org.lorridor.URLtoPDFConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String START = "file:///android_asset/start.html";
	static final String MISSING = "file:///android_asset/missing.html";
	static final String CONVERTER = "https://lorridor.org/mobile/url-converter?rurl=example.com";
	static final String LINK = "https://lorridor.org/download-pdf?fn=report&rurl=example.com";
	static final String OFFLINE = "Your internet connection seems to be down. Please connect to the internet and try again.";

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own controller;
	 * pause, resume and recreate in the tests all act on this one.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	static WebResourceRequest request(final String url) {
		// Every call on the proxy, whatever the method, answers with Uri.parse(url). That suits
		// getUrl, so the activity's client must read only the URL from requests built here.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webView1);
	}

	static WebViewClient client(MainActivity activity) {
		// The client is read back from the shadow, so helpers reach the callbacks the activity
		// itself installed on R.id.webView1.
		return shadowOf(webView(activity)).getWebViewClient();
	}

	static boolean follow(MainActivity activity, String url) {
		// The tests read true as "the activity handled it" (reset, browser or download) and false
		// as "let the WebView load it".
		return client(activity).shouldOverrideUrlLoading(webView(activity), request(url));
	}

	static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	static DownloadManager.Request lastRequest(MainActivity activity) {
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Index count minus one is the newest request. After grantStorage's enqueue and one
		// followed LINK, the count is 2, so index 1 is the LINK request.
		return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
	}

	/** Storage as a device gives an app that targets SDK 23, and one download before so that the app's is not 0. */
	static void grantStorage(MainActivity activity) {
		// Each step removes one reason for the activity to refuse a download: permission granted,
		// storage mounted, and legacy external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/other.pdf")));
	}

	static MainActivity download(MainActivity activity) {
		grantStorage(activity);
		follow(activity, LINK);
		// RUNNING is the status a later resume or recreation sees; the tests expect it to bring
		// back "Download in progress!" and textView2.
		shadowOf(lastRequest(activity)).setStatus(DownloadManager.STATUS_RUNNING);
		return activity;
	}

	static void complete(MainActivity activity, int status) throws Exception {
		// The status is set before the broadcast because the receiver decides by it. The file is
		// created so that the PDF the view intent names exists.
		shadowOf(lastRequest(activity)).setStatus(status);
		new File(downloads(), "report.pdf").createNewFile();
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The broadcast goes through the main looper, so without idling the receiver would not
		// have run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline case for the activity, both at start and on page
		// errors.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	// Job 1: start

	@Test
	public void startShowsTheStartPageWhileItLoads() throws Exception {
		MainActivity activity = controller.setup().get();
		assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(activity, R.id.loading));
		assertEquals(View.VISIBLE, visibility(activity, R.id.textView1));
		assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
		// The window's left icon must have a drawable set.
		ImageView icon = activity.getWindow().getDecorView().findViewById(com.android.internal.R.id.left_icon);
		assertNotNull(icon.getDrawable());
		// Both pages the activity switches between must exist as assets, or opening them throws.
		assertNotNull(activity.getAssets().open("start.html"));
		assertNotNull(activity.getAssets().open("missing.html"));
	}

	// Job 2: offline

	@Test
	public void offlineAtStartShowsTheMissingPage() {
		// This must come before setup so that onCreate already sees no network.
		goOffline();
		MainActivity activity = controller.setup().get();
		assertEquals(MISSING, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageErrorShowsTheMissingPageOnlyWhenOffline() {
		MainActivity activity = controller.setup().get();
		// A null WebResourceError is passed on purpose. While online the error changes nothing,
		// and START stays the last loaded URL.
		client(activity).onReceivedError(webView(activity), request(CONVERTER), null);
		assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
		goOffline();
		client(activity).onReceivedError(webView(activity), request(CONVERTER), null);
		assertEquals(MISSING, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
	}

	// Job 3: browse the converter

	@Test
	public void converterPagesStayResetGoesHomeAndOtherSitesOpenInTheBrowser() {
		MainActivity activity = controller.setup().get();
		assertFalse(follow(activity, CONVERTER));
		// The "#reset" URL is handled in the activity and sends it back to START, so the result is
		// true.
		assertTrue(follow(activity, "https://lorridor.org/#reset"));
		assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(follow(activity, "https://example.com/page"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/page"), browser.getData());
		// The older String overload of shouldOverrideUrlLoading must route other sites to the
		// browser too.
		assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/page"));
	}

	@Test
	public void progressBarShowsWhileAPageLoads() {
		MainActivity activity = controller.setup().get();
		// Any finished page hides the loading spinner and its text.
		client(activity).onPageFinished(webView(activity), START);
		assertEquals(View.GONE, visibility(activity, R.id.loading));
		assertEquals(View.GONE, visibility(activity, R.id.textView1));
		// Progress 40 is below 100, so the bar shows. It is hidden again only when the next page
		// finishes.
		shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 40);
		assertEquals(View.VISIBLE, visibility(activity, R.id.progressbar));
		client(activity).onPageFinished(webView(activity), CONVERTER);
		assertEquals(View.GONE, visibility(activity, R.id.progressbar));
	}

	@Test
	public void onlyConverterPagesKeepTheLastDownload() {
		// The download is left RUNNING, so a later resume reports it while the activity still
		// keeps it.
		MainActivity activity = download(controller.setup().get());
		assertFalse(follow(activity, CONVERTER));
		controller.pause().resume();
		assertEquals("Download in progress!", ShadowToast.getTextOfLatestToast());
		// A page other than the converter drops the kept download. show_downloads hides, and the
		// next resume gives no toast.
		assertFalse(follow(activity, "https://lorridor.org/mobile/dropbox/pdf-saver?fn=report"));
		assertEquals(View.GONE, visibility(activity, R.id.show_downloads));
		ShadowToast.reset();
		controller.pause().resume();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// Job 4: download the PDF

	@Test
	public void pdfLinkAsksForStorageThenDownloadsUnderAFreeName() throws Exception {
		MainActivity activity = controller.setup().get();
		assertTrue(follow(activity, LINK));
		// Request code 1 is the one later passed back to onRequestPermissionsResult.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		grantStorage(activity);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		DownloadManager.Request first = lastRequest(activity);
		// The file name comes from fn=report plus ".pdf", and the title comes from
		// rurl=example.com.
		assertEquals(new File(downloads(), "report.pdf").getPath(), shadowOf(first).getDestination().getPath());
		assertEquals("PDF: example.com", shadowOf(first).getTitle());
		assertEquals("Getting file, Please wait...", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(activity, R.id.textView2));
		assertEquals(View.VISIBLE, visibility(activity, R.id.show_downloads));
		// Once report.pdf exists, the next download of the same link must take report-1.pdf
		// instead of overwriting it.
		new File(downloads(), "report.pdf").createNewFile();
		assertTrue(follow(activity, LINK));
		assertEquals(new File(downloads(), "report-1.pdf").getPath(), shadowOf(lastRequest(activity)).getDestination().getPath());
	}

	@Test
	public void deniedStorageSaysWhy() {
		MainActivity activity = controller.setup().get();
		follow(activity, LINK);
		// Permission is not granted on the shadow application, so the denial is the only result
		// the activity gets.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		TextView errorText = activity.findViewById(R.id.errorText);
		assertEquals(View.VISIBLE, errorText.getVisibility());
		assertEquals("Unable to download file due to permissions not being granted.", errorText.getText().toString());
	}

	@Test
	public void unmountedStorageOpensTheLinkInTheBrowser() {
		MainActivity activity = controller.setup().get();
		// Permission is granted, but unlike grantStorage the storage state is not set to mounted,
		// so the link goes to the browser.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(follow(activity, LINK));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(LINK), browser.getData());
	}

	// Job 5: download complete

	@Test
	public void completedDownloadOpensThePdf() throws Exception {
		// The activity passes through a pause and resume cycle before the download, and the
		// completion must still be handled.
		MainActivity activity = download(controller.setup().pause().resume().get());
		complete(activity, DownloadManager.STATUS_SUCCESSFUL);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The PDF view intent is wrapped inside a chooser and is read back from EXTRA_INTENT.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(new File(downloads(), "report.pdf")), view.getData());
		assertEquals("Your PDF has been downloaded as: " + new File(downloads(), "report.pdf"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, visibility(activity, R.id.textView2));
	}

	@Test
	public void failedOrUnfinishedDownloadIsToasted() throws Exception {
		MainActivity activity = download(controller.setup().get());
		// A paused download is only toasted. textView2 stays visible because the download is not
		// over.
		complete(activity, DownloadManager.STATUS_PAUSED);
		assertEquals("Download paused!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(activity, R.id.textView2));
		complete(activity, DownloadManager.STATUS_FAILED);
		assertEquals("Download failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, visibility(activity, R.id.textView2));
		// Neither paused nor failed downloads may start any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// Job 6: coming back

	@Test
	public void runningDownloadIsShownAgainOnResumeAndAfterRecreation() throws Exception {
		MainActivity activity = download(controller.setup().get());
		webView(activity).loadUrl(CONVERTER);
		controller.pause();
		// Pausing hides the download text, and resuming must bring it back from the download's
		// status.
		assertEquals(View.GONE, visibility(activity, R.id.textView2));
		controller.resume();
		assertEquals("Download in progress!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(activity, R.id.textView2));
		ShadowToast.reset();
		// After recreation, the page, the toast and textView2 must all come back, and the
		// completed download must still open the PDF.
		MainActivity recreated = controller.recreate().get();
		assertEquals(CONVERTER, shadowOf(webView(recreated)).getLastLoadedUrl());
		assertEquals("Download in progress!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(recreated, R.id.textView2));
		complete(recreated, DownloadManager.STATUS_SUCCESSFUL);
		Intent view = shadowOf(recreated).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(downloads(), "report.pdf")), view.getData());
		// Only one chooser is started, so a download is not opened twice after recreation.
		assertNull(shadowOf(recreated).getNextStartedActivity());
	}

	// Job 7: menu and keys

	@Test
	public void menuKeysAndShowDownloadsButton() {
		MainActivity activity = controller.setup().get();
		WebView webView = webView(activity);
		// Item indexes used below are 0 Back, 1 reload, 2 forward, 3 view downloads and 4 "Convert
		// a New URL".
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Back", menu.getItem(0).getTitle());
		assertEquals("Convert a New URL", menu.getItem(4).getTitle());
		shadowOf(webView).pushEntryToHistory(START);
		shadowOf(webView).pushEntryToHistory(CONVERTER);
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		activity.onOptionsItemSelected(menu.getItem(2));
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		// A second forward with no entry ahead must not finish the activity.
		activity.onOptionsItemSelected(menu.getItem(2));
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.getItem(1));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		activity.onOptionsItemSelected(menu.getItem(4));
		assertEquals(START, shadowOf(webView).getLastLoadedUrl());
		activity.onOptionsItemSelected(menu.getItem(3));
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.show_downloads).performClick();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// downloads item must catch it and toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.onOptionsItemSelected(menu.getItem(3));
		assertEquals("Unable to view downloads... Maybe there's no download folder?", ShadowToast.getTextOfLatestToast());
		// With history left, the back key goes back in the WebView. With none left, the next back
		// key finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
