/*
 * Plays one video stream full-screen. onCreate reads the stream URI from the launching intent,
 * keeps the screen on, attaches a MediaController and registers a prepared listener, then calls
 * loadVideo, which shows a progress dialog and starts playback. The progressDialog field is shared
 * by loadVideo, the prepared callback and onDestroy, so loadVideo has to run before either of
 * those uses it. Lifecycle callbacks stop playback on pause and request start on resume.
 * Subscription and preference helpers keep their state in SharedPreferences.
 */
package com.pelbevio.ukrtv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

public class WatchTV_extra extends Activity {

	 VideoView videoView;
	 Gallery g;
	 int name;
	 String url ;
	 String time ;
	 String time_m;
	 String language;
	 ProgressDialog progressDialog;
		SharedPreferences mSettings;
		String buffer="5";
		
		private static final String MY_SPACE_ID = "1454";
	    private PowerManager.WakeLock wl;
	    int width=0,height=0;
	    private ArrayList<String> listURL;
	    /**
	     * Counter filled from the "iShows" preference by LoadPreferences; it is 0 until then.
	     */
	    private int iShows=0;
	    Boolean isSubscribe=false;

	    public static final String APP_PREFERENCES = "settings";
		public static final String APP_BUFFER_KEY = "buffer";
		public static final String APP_PREFERENCES_BUFFER = "5";
    public static final int IDM_ZOOM_IN = 101;
    public static final int IDM_ZOOM_OUT = 102;

    public static final String STREAM ="stream";
    public static final String TIME ="time";
    public static final String TIME_M ="time_m";
    public static final String ID_TV ="name";
    public static final String LANG ="language";
    /**
     * Reads "subscribeIs" from the "MY_PREFS" file as epoch seconds. For example, a value stored
     * 1000 seconds ago gives 1000 < 604800, so isSubscribe becomes true. With nothing stored, the
     * default 0 makes the difference the full current epoch time, so isSubscribe becomes false.
     */
    private void checkSubscribe() {

        		String MY_PREFS = "MY_PREFS";
        		int mode = Activity.MODE_PRIVATE;
        		SharedPreferences mySharedPreferences = getSharedPreferences(MY_PREFS, mode);

        		Long iSubscribeTimes = mySharedPreferences.getLong("subscribeIs",0);
        		Log.d("LOG_TAG", "Subscribe "+iSubscribeTimes);
        		// subscription counts as active for one week
        		if (System.currentTimeMillis()/1000-iSubscribeTimes < 7 * 24 * 3600)

        		{
        			isSubscribe=true;
        			Log.d("LOG", "Subscribe OK");

        		}
        		else
        		{
        			isSubscribe=false;
        			Log.d("LOG", "No subscribe");
        		}

    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv);
	 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The launching intent must carry extras with a "stream" string, because loadVideo parses
		// this field as the video URI.
		url = getIntent().getExtras().getString(STREAM);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    display.getWidth();
	    display.getHeight();
        videoView = (VideoView) findViewById(R.id.videoView1);
        MediaController mMedia = new MediaController(this);
        mMedia.setMediaPlayer(videoView);
        mMedia.setAnchorView(videoView);
        videoView.setMediaController(mMedia);
        MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
 
            @Override
            public void onPrepared(MediaPlayer mp) {
            	// Dismisses the dialog created by loadVideo(); onCreate registers this listener
            	// before calling loadVideo(), so by the time prepare completes, progressDialog is
            	// already assigned.
            	progressDialog.dismiss();
            }
        };
        
        videoView.setOnPreparedListener(preparedListener);
        loadVideo();

	 
	}
	
	/**
	 * Returning true after loadUrl tells the WebView that the app handled the navigation, so
	 * clicked links open inside the same view.
	 */
	public class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
	
	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
	
	/**
	 * Both zoom ids are reported as handled without any other action. Any other id returns false,
	 * so default handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value = false;
		switch (item.getItemId()) {
		case IDM_ZOOM_IN:
		case IDM_ZOOM_OUT:
			return_value = true;
			break;
		}
		return return_value;
	}
	  
	/**
	 * Creates a new dialog on each call and overwrites the field. The button listener is empty, so
	 * pressing the button only closes the dialog while the stream keeps loading.
	 */
	private void createCancelProgressDialog(String str, String message, String exit) {
		progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(str);
        progressDialog.setMessage(message);
        progressDialog.setButton(exit, new DialogInterface.OnClickListener() {
      	  @Override
      	  public void onClick(DialogInterface dialog, int which) { 
          }
        });
        progressDialog.show();
    
    }
	 
	/**
	 * Calling start before preparation finishes is allowed, because VideoView defers playback
	 * until the player is prepared. This also replaces the controller set up in onCreate with a
	 * fresh one.
	 */
	public void loadVideo()
	{
		
		createCancelProgressDialog("Загрузка потока", "Приятного просмотра", "скрыть" );
        
		Uri pathToVideo = Uri.parse(url);

		videoView.setVideoURI(pathToVideo);

		videoView.setMediaController(new MediaController(this));
		videoView.requestFocus();
		videoView.start();
	}
	
	
/**
 * This also runs right after onCreate, so start is requested a second time on first launch. Any
 * exception is ignored.
 */
@Override
 protected void onResume() {
	 super.onResume();
	 try
	 {
	 videoView.start();}
	 catch(Exception e) {}
 }
	
/**
 * stopPlayback releases the media player. Exceptions are swallowed so the pause always completes.
 */
@Override
protected void onPause() {
	super.onPause();
	try{
	videoView.stopPlayback();}
	catch (Exception e) {}
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Still showing if the stream never got prepared; it goes with the activity's window.
	progressDialog.dismiss();
	try{
		// Any exception from releasing the wake lock is swallowed so teardown finishes.
		wl.release();
	}
	catch (Exception e) {}
}

/**
 * Opens the ShowAds activity on top of this one, using the base context.
 */
public void showAds()
{
	Intent show = new Intent (getBaseContext(), ShowAds.class);
	startActivity(show);
}

/**
 * getPreferences stores data in a file private to this activity class. commit writes synchronously
 * before the log line runs.
 */
private void SavePreferences(String key, int value) {
	SharedPreferences sPref = getPreferences(MODE_PRIVATE);
	SharedPreferences.Editor ed = sPref.edit();
	ed.putInt(key, value);
	ed.commit();
	Log.d ("LOG_TAG",key+" / "+value);
}

/**
 * Reads back the counter saved under "iShows", defaulting to 0 when it is absent.
 */
private void LoadPreferences() {
	SharedPreferences sPref = getPreferences(MODE_PRIVATE);
	iShows = sPref.getInt("iShows", 0);
}

}
