/*
 * Hosts the drawing screen. A GraffitiView fills a FrameLayout with an ad banner on top,
 * accelerometer events are forwarded to the view, and menu handling is delegated to it. Request
 * code 0 picks a gallery image for the canvas background, and request code 1 runs
 * TwitterOAuthActivity. With no stored token, tweet keeps the image path and message, authorizes,
 * and retries from onActivityResult. The screen receiver lives from onCreate to onDestroy, and the
 * sensor listener from onResume to onStop.
 */
package com.ixdano.stargraffiti;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import twitter4j.Twitter;

import java.io.InputStream;
import java.util.List;

public class MainActivity extends Activity implements SensorEventListener{

	GraffitiView canvasView = null;
	private Menu optionsMenu;
	private SensorManager sensorManager;
	private AdView adView = null;
	private FrameLayout rootLayout = null;
	/**
	 * Receives screen on and off broadcasts; it is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private ScreenStateReceiver mReceiver = null;
	

	UnlockReceiver unlockReceiver = new UnlockReceiver(this);
	public static boolean enabled = false;
	
	void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * True while the lock screen is restricting input.
	 */
	final boolean isKeyguardLocked() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}
	
	private void setupAdView(){
		// AdViewを生成してrootLayoutにaddViewする
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.a); 
		rootLayout.addView(adView);
		// AdRequestを作成する
		AdRequest adRequest = new AdRequest.Builder()
		.a();
		// 広告読込
		adView.loadAd(adRequest);
		// Gives the banner its full-width, top-aligned layout with no bottom margin.
		setAdBottomMargin(0);
	}
	
	public void openImagePicker(){
		//ギャラリーの画像を取得する処理
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 0 is handled in onActivityResult, which decodes the chosen image as the
		// canvas background.
		startActivityForResult(intent,0);
	}
	
	public void setAdBottomMargin(int margin){
		if (adView == null) {
			return;
		}
		// Fresh LayoutParams replace the banner's old ones on every call, so only the bottom
		// margin varies; it is full width, wrapped in height and pinned to the top.
		LayoutParams lp = new LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		
		lp.setMargins(0, 0, 0, margin);
		rootLayout.updateViewLayout(adView,lp);
	}

	private ProgressDialog progressDialog = null;
	Twitter twitter;
	/**
	 * Holds the most recently started TweetTask.
	 */
	AsyncTask tweetTask = null; 
	public void tweet(final String imagePath, final String message){
		Log.i("","tweet!");
		EasyTracker.b().sendEvent("proc", "tweet", "start", 0L);
		// Without a stored token, the path and message wait in the pending fields until the
		// authorization activity returns with request code 1.
		if (!TwitterUtils.hasAccessToken(this)) {
			pendingImagePath = imagePath;
			pendingMessage = message;
			startAuthorize();
		}
		else{
			// The client is created once, only after a token exists, so createTwitter loads that
			// token into it.
			if (twitter == null) {
				twitter = TwitterUtils.createTwitter(this);
			}
			// Dialog id 0 is the non-cancelable spinner built in onCreateDialog.
			showDialog(0);
			tweetTask = new TweetTask(this);
			tweetTask.execute(new String[]{imagePath, message});
		}
	}
	
	private String pendingImagePath;
	private String pendingMessage;
	public void startAuthorize(){
		Log.i("","startAuthorize!");
		Intent i = new Intent(this, TwitterOAuthActivity.class);
		   startActivityForResult(i, 1);
	}
	
	
	public void performMenuItem(int menuId){
 		// The item is performed only once onCreateOptionsMenu has stored the menu; while
 		// optionsMenu is still null nothing happens.
 		openOptionsMenu();
 		if(optionsMenu != null){
            optionsMenu.performIdentifierAction(menuId, 0);
        }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("","onActivityResult! request=" + requestCode 
				+ ", result=" + resultCode + ", data=" 
				+ (data == null ? "null" : data.getDataString()));
		// A picker result other than RESULT_OK, such as a cancelled pick, is ignored.
		if(requestCode == 0 && resultCode == RESULT_OK){
			Bitmap bitmap = null;
			try{
				Uri uri = data.getData();
				InputStream is = getContentResolver().openInputStream(uri);
				try{
					bitmap = BitmapFactory.decodeStream(is);
				}
				catch(OutOfMemoryError e){
					// After an OutOfMemoryError, bitmaps held by the view's GUI manager are
					// recycled to free memory before a second decode.
					canvasView.getGuiManager().recycleBitmaps();
					// the first try has consumed part of the stream, so the retry reads a new one
					is.close();
					is = getContentResolver().openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(is);
				}
				finally{
					is.close();
				}

				// decodeStream returns null for data it cannot decode; the user gets the
				// out-of-memory message and the background stays unchanged.
				if(bitmap == null){
					String msg = getString(R.string.out_of_memory);
					showToast(msg);
					return;
				}
				// The file path comes from the DATA column. If the query throws or returns no
				// cursor, path stays null and the bitmap is still applied.
				String path = null;
				try{
					String[] columnNames = {Media.DATA};
					Cursor cursor = 
							getContentResolver().query(uri, columnNames, null, null, null);
					if(cursor != null){
						try{
							cursor.moveToFirst();
							path = cursor.getString(0);
						}
						finally{
							cursor.close();
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				canvasView.setUserBackground(bitmap, path);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else if(requestCode == 1){
			// The result code is not checked, only whether a token is now stored. On success the
			// pending tweet is sent again; otherwise it is dropped.
			if(TwitterUtils.hasAccessToken(this)){
				tweet(pendingImagePath,pendingMessage);
			}
			// The pending values are cleared in both cases, so a later authorization does not
			// resend them.
			pendingImagePath = null;
			pendingMessage = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("","ConfigChanged!");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
     
        super.onCreate(savedInstanceState);
        
        
        //アナリティクス設定////////////
        Intent intent = getIntent();
        Uri uri = intent.getData();
        
        EasyTracker.a().setContext(this);
        // When both utm_source and referrer are present, only the utm_source branch runs, and it
        // passes the URI path.
        if (uri != null) {
            String path = uri.getPath();
            String referrer = uri.getQueryParameter("referrer");
            String utmSource = uri.getQueryParameter("utm_source");
            if (utmSource != null) {
                EasyTracker.b().e(path);
            }
            else if (referrer != null) {
                EasyTracker.b().d(referrer);
            }
        }
        //////////////////////////

        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        mReceiver = new ScreenStateReceiver(this);
        registerReceiver(mReceiver, filter);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// requestWindowFeature must come before setContentView, which is why it precedes the
		// layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        canvasView = new GraffitiView(this);
        canvasView.setFocusable(true);
        canvasView.setFocusableInTouchMode(true);

        rootLayout = new FrameLayout(this);
        // The canvas is added before setupAdView adds the banner, so the banner is drawn above it
        // in the FrameLayout.
        rootLayout.addView(canvasView);

        setContentView(rootLayout);
        setupAdView();
    }
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 0 keep the superclass result.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.tweeting));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Being non-cancelable, the spinner cannot be dismissed by the user while a tweet is
			// being sent.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// メニューの要素を追加して表示
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu, menu);
		// Kept for performMenuItem.
		this.optionsMenu = menu;
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		Log.i("","onDestroy!");
		
		if (adView != null) {
	        adView.a();
		}
		
		// Temporary images held by the view are cleared before the receiver is unregistered.
		canvasView.clearTempImages();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both item handling and menu preparation are delegated to the GraffitiView.
		return canvasView.onMenuItemSelected(item);
	}


	@Override
    protected void onPause() {
		if (adView != null) {
	        adView.b();
		}
		super.onPause();
		// Pausing clears the field and dismisses the spinner dialog with id 0.
		if (progressDialog != null) {
			progressDialog = null;
			dismissDialog(0);
		}
    }
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return canvasView.updateMenu(menu);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.c();
		}
		// The first accelerometer is used at UI rate; a device with none gets no sensor updates.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
		    Sensor s = sensors.get(0);
		    sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i("Lifecycle","onSaveInstanceState()");
	}

    @Override
	public void onSensorChanged(SensorEvent event) {
    	canvasView.onSensorChanged(event);
    }

    @Override 
    public void onStart() {
       super.onStart();
       EasyTracker.a().a(this);
    }

    @Override 
    public void onStop() {
       super.onStop();
       EasyTracker.a().b(this);
 	  // Pairs with the registration in onResume.
 	  sensorManager.unregisterListener(this);
    }

}
