/*
 * Shows TV channels in six swipeable sections and adds time-gated promo dialogs, an ads screen and
 * outbound links. MainActivity fills listAll, binds SectionsPagerAdapter to the ViewPager and, on
 * create and resume, compares stored timestamps with the clock before starting the promo request
 * or ShowAds. Each DummySectionFragment starts two background threads: one fetches a promo banner
 * and the other fetches the section's channel list. The channel fetch moves on to mirror hosts
 * when a request fails. Background threads hand results to the UI thread through runOnUiThread or
 * the fragment's Handler before any view or adapter list is touched. Analytics hits go through a
 * static Tracker that both the activity and the fragments use.
 */
package com.pelbevio.ukrtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Static so that the static nested fragment class can reach it without an activity instance.
	 */
	public static GoogleAnalytics analytics;
 	/**
 	 * Shared by the activity and every section fragment; each tracked action sets a screen name
 	 * and then sends an app-view hit.
 	 */
 	public static Tracker tracker;

 	/**
 	 * Menu item ids; onOptionsItemSelected switches on the same constants to pick the action.
 	 */
 	public static final int IDM_BATTERY = 106;
 	public static final int IDM_LAUNCHER = 107;
 	public static final int IDM_BROWSER = 108;
 	public static final int IDM_CHECKNEW = 105;
 	
 	public static final int IDM_VK = 104;
 	public static final int IDM_RATE = 103;

 	/**
 	 * Epoch seconds of the last promo request, persisted under the key "iShowsN" and compared
 	 * against the clock in onCreate and onResume.
 	 */
 	public long iShows;
 	/**
 	 * Epoch seconds of the last time ShowAds was launched, persisted under the key "iShowsFull".
 	 */
 	public long iShowsFull;
 	/**
 	 * Set by SectionsPagerAdapter.getItem to the last position it built. The pager also builds
 	 * neighbouring pages, so this is not always the visible page.
 	 */
 	public int iSelect;

	/**
	 * Sent as the v query parameter in every server request and included in some analytics screen
	 * names.
	 */
	static int iVersion = 1;

	/**
	 * Promo dialog fields, written by sendPromoRequest on a background thread and read by doLoad
	 * on the UI thread.
	 */
	String pTitle = null;
	String pText = null;
 	String pUrl = null;
 	String pNo = null;
	String pYes = null;

	String result1 = null;

	/**
	 * Static, so it holds the last parsed promo response across activity instances.
	 */
	static JSONObject jObj1 = null;

    /**
     * Section titles. The pager's page count and tab titles come from this list, so it must be
     * filled before the adapter is attached.
     */
    public static ArrayList<String> listAll;

	int server = 1;
	
	/**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Rebuilt on every onCreate, so the six sections never duplicate when the activity is
        // recreated.
        listAll = new ArrayList<String>();
        listAll.add("Основные");
        listAll.add("Спорт");
        listAll.add("Кино");
        listAll.add("Для детей");
        listAll.add("Музыка");
        listAll.add("Новости");

        // Create the adapter that will return a fragment for each of the
        // sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // The local dispatch period is given in seconds, so queued hits are sent in batches every
        // 1800 seconds rather than one at a time.
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);

        // Assumes the application class is AnalyticsSampleApp; the cast throws if it is not.
        tracker = ((AnalyticsSampleApp) getApplication()).getTracker(
            AnalyticsSampleApp.TrackerName.GLOBAL_TRACKER);        
        tracker.setScreenName("Привет v1." + iVersion);
        tracker.send(new HitBuilders.AppViewBuilder().build());

	    // Must run before the checks below; otherwise both timestamps would be 0 and every launch
	    // would pass both gates.
	    LoadPreferences();
    	{
	    	// Example: if the last request was at 1000 and the time is now 1070, then 70 > 60, so
	    	// the stamp becomes 1070 and a promo request starts. On a first run the stored 0
	    	// always passes.
	    	if(System.currentTimeMillis() / 1000 - iShows > 60)
	    	{
	        	iShows = System.currentTimeMillis() / 1000;
	    	    SavePreferences("iShowsN", System.currentTimeMillis() / 1000);
		    	loadMessage();
	    	}

		    {
		    	// Ads are gated at 3660 seconds here, but onResume uses 1400. Because onResume
		    	// runs right after onCreate, the stamps set here keep onResume from firing again
		    	// on the same launch.
		    	if(System.currentTimeMillis() / 1000 - iShowsFull > 3660)
		    	{
		        	iShowsFull = System.currentTimeMillis() / 1000;
		    		SavePreferences("iShowsFull", System.currentTimeMillis() / 1000);
		    		showAds();
		    	}
		    }
    	}
    }

	/**
	 * Opens ShowAds as a separate activity on top of this one.
	 */
	public void showAds()
	{
		Intent intent = new Intent(getBaseContext(),ShowAds.class);
		startActivity(intent);
	}
	   
	/**
	 * Writes to this activity's private preferences file; commit blocks until the value is stored.
	 */
	private void SavePreferences(String key, long value)
	{
    	 SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
	     SharedPreferences.Editor editor = sharedPreferences.edit();
	     editor.putLong(key, value);
	     editor.commit();
	}
	
	/**
	 * Both values default to 0 when absent, which makes both time gates pass on the first run.
	 */
	private void LoadPreferences()
	{
    	 SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
	     iShows = sharedPreferences.getLong("iShowsN", 0);
	     iShowsFull = sharedPreferences.getLong("iShowsFull", 0);
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        {
	    	// Same promo gate as onCreate. It only matters when the user comes back to the
	    	// activity at least 60 seconds after the last request.
	    	if(System.currentTimeMillis() / 1000 - iShows > 60)
	    	{
	        	iShows = System.currentTimeMillis() / 1000;
	    	    SavePreferences("iShowsN", System.currentTimeMillis() / 1000);
		    	loadMessage();
	    	}
	    	
		    {
		    	// Example: if the last ads launch was at 5000 and the time is now 6500, then 1500
		    	// > 1400, so ShowAds opens and the stamp becomes 6500.
		    	if(System.currentTimeMillis() / 1000 - iShowsFull > 1400)
		    	{
		        	iShowsFull = System.currentTimeMillis() / 1000;
		    		SavePreferences("iShowsFull", System.currentTimeMillis() / 1000);
		    		showAds();
		    	}
		    }
        }
    }

    /**
     * Runs the promo request on a new thread, because Android throws on network access from the
     * main thread. Any exception is only logged.
     */
    public void loadMessage()
    {
	    Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                	sendPromoRequest();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                	Log.d("ERRORS", " " + e);
                }
            }
        };
        thread.start();
    }

    /**
     * Starts the same promo request as loadMessage on its own thread.
     */
    public void loadFull()
    {
	    Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                	sendPromoRequest();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                	Log.d("ERRORS", " " + e);
                }
            }
        };
        thread.start();
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		// All items share one icon; each id is handled in onOptionsItemSelected.
		menu.add(0, IDM_BATTERY, 0, "Прокачать батарею").setIcon(R.drawable.photo_no);
        menu.add(0, IDM_LAUNCHER, 0, "Обновить лаунчер").setIcon(R.drawable.photo_no);
        menu.add(0, IDM_BROWSER, 0, "Скачать браузер").setIcon(R.drawable.photo_no);

        menu.add(0, IDM_VK, 0, "Мы вконтакте").setIcon(R.drawable.photo_no);
        menu.add(0, IDM_RATE, 0, "Поставить нам оценку").setIcon(R.drawable.photo_no);
        return true;
    }


    /**
     * Builds a new client per call with HTTP/1.1, UTF-8 content and a thread-safe connection
     * manager that has plain port 80 and default-SSL port 443 registered. If any setup step
     * throws, it falls back to a default client.
     */
    public HttpClient getNewHttpClient()
	{
		DefaultHttpClient httpClient = null;
	    try
	    {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        httpClient = new DefaultHttpClient(ccm, params); 
	    } 
	    catch (Exception e) {
	        httpClient = new DefaultHttpClient();
	    }

	    return httpClient;
	}
	    

	/**
	 * Posts to the promo endpoint, reads the whole body, takes dialog fields from the "items"
	 * array and asks the UI thread to show doLoad. Every failure is only logged.
	 */
	public void sendPromoRequest()
	{
		Log.d("LOG1", "send");
	    HttpClient httpclient = getNewHttpClient();
	    
	    String pDevice = Build.MODEL;
		try {
			// Build.MODEL is URL-encoded so spaces and symbols fit the query string; for example,
			// "Nexus 5" becomes "Nexus+5". If encoding fails, the raw model string is sent.
			pDevice = URLEncoder.encode(pDevice, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
	    
	    String post = "https://tv-main.example/apromoukr.php?i=russian&v="+iVersion+"&device="+pDevice;
	    HttpPost httppost = new HttpPost(post);
	    try
	    {
	        HttpResponse response = httpclient.execute(httppost);

	        HttpEntity entity = response.getEntity();
	        InputStream is = entity.getContent();	        

	        // A reader buffer of 8 chars; readLine still returns whole lines, each re-joined below
	        // with a trailing newline.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	        StringBuilder sb = new StringBuilder();
	        
	        String line = null;
	        while ((line = reader.readLine()) != null)
	        {
	        	sb.append(line + "\n");
	        }
	        
	        result1 = sb.toString();
	        Log.d("LOG1", result1);

            try
            {
            	// Throws JSONException when the body is not a JSON object; the outer catch handles
            	// that and no dialog is shown.
            	jObj1 = new JSONObject(result1);
	            try
				{
				    JSONArray items = jObj1.getJSONArray("items");		
				    
					// Each item overwrites the same fields, so only the last item's values remain.
					// With an empty array the fields keep what an earlier request left, which is
					// null on the first run.
					for (int i = 0; i < items.length(); i++)
					{
						JSONObject c = items.getJSONObject(i);
				                
						// getString throws if a key is missing, which skips the runOnUiThread call
						// below, so no dialog appears.
						pTitle = c.getString("title");
						pUrl = c.getString("url");
						pText = c.getString("text");
						pYes = c.getString("yes");
						pNo = c.getString("no");
								
						Log.d("LOG1", pTitle);
						Log.d("LOG1", pUrl);
						Log.d("LOG1", pYes);
						Log.d("LOG1", pNo);
						Log.d("LOG1", pText);
					}

					// doLoad builds and shows an AlertDialog, which must happen on the UI thread;
					// sendPromoRequest runs on the thread started by loadMessage. A dialog cannot be
					// shown once the user has left the activity before the answer came.
					runOnUiThread(new Runnable()
	        		{
	        		    public void run() {
	        		    if(pTitle != null && !isFinishing())
	        		    {
							doLoad();
	        		    }
	        		    }
	        		});
				 }
				 catch (JSONException e)
				 {
				 	e.printStackTrace();
				    Log.d("LOG1", "Error converting result "+e.toString());
				 }
			 }
			 catch (JSONException e)
			 {
			    // "{" not found
			    Log.d("LOG1", "Error parsing data "+e.toString());
			    Log.d("LOG1", "Error converting result "+e.toString());
			 }
		    
	    }
	    catch(Exception e)
	    {
	        // Network and I/O errors are only logged; unlike the fragment's channel request, there
	        // is no retry.
	        Log.d("LOG1", "" + e.toString());
	    }
	    // Each request has a client and connection manager of its own; this closes its connection.
	    httpclient.getConnectionManager().shutdown();
	}

	
	
	/**
	 * Builds a dialog from the promo fields. The positive button records an "adPopup" hit and
	 * opens pUrl in a viewer app; the negative button only closes the dialog. Because it is not
	 * cancelable, the user must choose one of the two buttons.
	 */
	public void doLoad()
	{
	    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(pText).setIcon(android.R.drawable.ic_dialog_info).setTitle(pTitle);
		builder1.setPositiveButton(pYes, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				tracker.setScreenName("adPopup " + pTitle);
		        tracker.send(new HitBuilders.AppViewBuilder().build());
				
				Intent intent_r = new Intent(Intent.ACTION_VIEW);
				intent_r.setData(Uri.parse(pUrl));
				startActivity(intent_r);
			}
		});

		builder1.setNegativeButton(pNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder1.setCancelable(false);
	    AlertDialog alert11 = builder1.create();
	    alert11.show();
	}

	/**
	 * Returns false for ids not handled here, so the framework's default handling continues.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean fReturn = true;

		switch (item.getItemId())
		{
		    case IDM_CHECKNEW:
		    	doCheckApp();
		    	break;
		    case IDM_BATTERY:
		    	doGetApp(1);
		    	break;
		    case IDM_LAUNCHER:
		    	doGetApp(2);
		    	break;
		    case IDM_BROWSER:
		    	doGetApp(3);
		    	break;
		    case IDM_RATE:
				doRateApp();
		    	break;

		    case IDM_VK:
		    	doGoVK();
		    	break;
			default:
					fReturn = false;
					break;
	    }
	    return fReturn;
    }
	
	/**
	 * Asks the user to rate the app using string resources. On yes, it records a hit and opens the
	 * app's store page through a market: URI.
	 */
	public void doRateApp()
	{
	    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getResources().getText(R.string.rate_text)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getText(R.string.rate));
		builder1.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				tracker.setScreenName("Оценить");
		        tracker.send(new HitBuilders.AppViewBuilder().build());
				
				Intent intent_r = new Intent(Intent.ACTION_VIEW);
				intent_r.setData(Uri.parse("market://details?id=com.pelbevio.ukrtv"));
				startActivity(intent_r);
			}
		});

		builder1.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder1.setCancelable(false);
	    AlertDialog alert11 = builder1.create();
	    alert11.show();
	}
	
	/**
	 * Records an analytics hit, then opens the group page in a browser or another app that handles
	 * the link.
	 */
	public void doGoVK()
	{
		tracker.setScreenName("\u00ac\u00a0");
        tracker.send(new HitBuilders.AppViewBuilder().build());

		Intent intent_r = new Intent(Intent.ACTION_VIEW);
		intent_r.setData(Uri.parse("http://vk.com/example_group"));
		startActivity(intent_r);		
	}
	
	/**
	 * Opens the update-check page, passing iVersion so the server can compare it with the newest
	 * version.
	 */
	public void doCheckApp()
	{
        tracker.setScreenName("Обновление (v1." + iVersion + ")");
        tracker.send(new HitBuilders.AppViewBuilder().build());
		
		Intent intent_r = new Intent(Intent.ACTION_VIEW);
		intent_r.setData(Uri.parse("http://app-updates.example/android/checkupdate.php?v=" + iVersion));
		startActivity(intent_r);
	}

	
	/**
	 * Records a hit and opens the download page; the page opened depends only on iVersion.
	 */
	public void doGetApp(int i)
	{
        tracker.setScreenName("Скачать приложение");
        tracker.send(new HitBuilders.AppViewBuilder().build());
		
		Intent intent_r = new Intent(Intent.ACTION_VIEW);
		intent_r.setData(Uri.parse("http://tv-main.example/getapp.php?v=" + iVersion));
		startActivity(intent_r);		
	}

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The fragment manager keeps every fragment this adapter creates, as FragmentPagerAdapter
         * does.
         */
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
        	iSelect = i;
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            // The section number is 1-based: position 0 becomes 1. The fragment sends it to the
            // server as the item parameter.
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Six pages, one per title added in onCreate.
            return listAll.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            Locale l = Locale.getDefault();
            // Uses the device locale for upper-casing, so tab titles follow that locale's case
            // rules.
            return listAll.get(position).toUpperCase(l);
        }
    }

    /**
     * A fragment showing the channel grid of one section together with a
     * promo banner.
     */
    public static class DummySectionFragment extends Fragment implements Runnable
    {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Shows the channel names and icons held in listName and listImage.
         */
        private GridView gridView;

        public Button clickButton;
        public ImageLoader imageLoader;
    
        /**
         * listName, listURL and listImage are parallel lists: index i in each belongs to the same
         * channel.
         */
        ArrayList<String> listName;
        ArrayList<String> listURL;
        private ArrayList<String> listImage;
        /**
         * Built on the same list objects that sendCheckRequest later fills, so a notify is enough
         * to show new items.
         */
        GridviewAdapter mAdapter;

        RelativeLayout banner;
        TextView textTitle;
        TextView textText;
        ImageView imageBanner;
        /**
         * Banner image URL, taken from the "image" key of the promo response.
         */
        String pBanner;
        /**
         * Chooses the channel host: 1 is the main host, 2 and 3 are mirrors. A failed request
         * increments it.
         */
        int server = 1;
        /**
         * The 1-based section number from the arguments; it is sent with both the banner and the
         * channel requests.
         */
        int iCurrentItem;

    	/**
    	 * This fragment's own banner fields, separate from the activity's promo dialog fields.
    	 */
    	String pTitle = null;
    	String pText = null;
     	String pUrl = null;
     	String pNo = null;
    	String pYes = null;
    	String result = null;

        JSONObject jObj = null;

        /**
         * Stores the activity before onCreateView runs, because the image loader and runOnUiThread
         * in sendPromoRequest both need it.
         */
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (FragmentActivity) activity;
        }
        
        /**
         * Created on the UI thread, so messages and posted Runnables run there in the order they
         * were queued.
         */
        private Handler handler = new Handler()
    	{
    		public void handleMessage(Message msg)
    		{
					mAdapter.notifyDataSetChanged();
    		}
    	};
    
        /**
         * Fetches this section's banner on a background thread; exceptions are only logged.
         */
        public void loadMessage()
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                    	sendPromoRequest();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    	Log.d("ERRORS", " " + e);
                    }
                }
            };
            thread.start();
        }
        
        protected FragmentActivity mActivity;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them from
         * their arguments.
         */
        public DummySectionFragment()
        {
        }
        
        public void animationChannels()
        {
			
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);

        	// Must be read before either request thread starts, because both put it into their
        	// URLs.
        	iCurrentItem = getArguments().getInt(ARG_SECTION_NUMBER);
        	
			Log.d("LOG", "Window " + getArguments().getInt(
                    ARG_SECTION_NUMBER));

        	
			// Each new view starts the host fallback from the main host again.
			server = 1;

        	// Fresh lists each time the view is built; the adapter created next holds these
        	// instances.
        	listURL = new ArrayList<String>();
            listName = new ArrayList<String>();	
            listImage = new ArrayList<String>();

            imageLoader = new ImageLoader(mActivity);
            mAdapter = new GridviewAdapter(rootView.getContext(),  listName, listImage);
                            
            textTitle = (TextView)rootView.findViewById(R.id.banner_title);
            textText = (TextView)rootView.findViewById(R.id.banner_text);
            imageBanner = (ImageView)rootView.findViewById(R.id.banner_img);
            
            
            banner = (RelativeLayout) rootView.findViewById(R.id.button);
            banner.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
		        	// Records the click with the banner title, hides the banner, then opens the
		        	// promo URL.
		        	tracker.setScreenName("adv " + pTitle);
		            tracker.send(new HitBuilders.AppViewBuilder().build());
					
					banner.setVisibility(RelativeLayout.INVISIBLE);
					Intent intent_r = new Intent(Intent.ACTION_VIEW);
					intent_r.setData(Uri.parse(pUrl));
					startActivity(intent_r);
                }
            });


            gridView = (GridView) rootView.findViewById(R.id.gridView1);
            
            gridView.setAdapter(mAdapter);            
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
      		      // Position indexes listURL because all three lists are filled in grid order.
      		      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                  {
      		    	  Log.d("LOG", "hello " + listURL.get(position));
      		    	  tracker.setScreenName(listName.get(position));
      		          tracker.send(new HitBuilders.AppViewBuilder().build());
      		    	  Intent WatchTVIntent = new Intent(getActivity(),WatchTV_extra.class);
      	        	  // Passes the channel's stream URL to the player activity as the STREAM
      	        	  // extra.
      	        	  WatchTVIntent.putExtra(WatchTV_extra.STREAM, listURL.get(position));
    			      startActivity(WatchTVIntent);
      		     }
            });
              					
            // The banner and channel requests run in parallel on separate threads and do not wait
            // for each other.
            loadMessage();

            //start search
            Thread thread = new Thread(this);
    		thread.start();
    		
			//add animation
    		animationChannels();

            return rootView;
        }
        
        /**
         * Same flow as the activity's promo request, but it also sends currentItem, reads an
         * "image" key and shows the result as a banner instead of a dialog.
         */
        public void sendPromoRequest()
    	{
    		Log.d("LOG1", "send");
    	    HttpClient httpclient = getNewHttpClient();
    	    
    	    String pDevice = Build.MODEL;
    		try {
    			pDevice = URLEncoder.encode(pDevice, "UTF-8");
    		} catch (UnsupportedEncodingException e2) {
    			e2.printStackTrace();
    		}
    	    
    		String post = "https://tv-main.example/apromo_banner.php?i=russian&v="+iVersion+"&device="+pDevice+"&currentItem="+iCurrentItem;
    	    HttpPost httppost = new HttpPost(post);
    	    try
    	    {
    	        HttpResponse response = httpclient.execute(httppost);

    	        HttpEntity entity = response.getEntity();
    	        InputStream is = entity.getContent();	        

    	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
    	        StringBuilder sb = new StringBuilder();
    	        
    	        String line = null;
    	        while ((line = reader.readLine()) != null)
    	        {
    	        	sb.append(line + "\n");
    	        }
    	        
    	        String result = sb.toString();
    	        Log.d("LOG1", result);

                try
                {
                	// Local to this request, so the channel request and the other sections'
                	// and the activity's promo requests cannot replace it while it is read.
                	JSONObject jObj1 = new JSONObject(result);
    	            try
    				{
    				    JSONArray items = jObj1.getJSONArray("items");		
    				    
    					for (int i = 0; i < items.length(); i++)
    					{
    						JSONObject c = items.getJSONObject(i);
    				                
    						pTitle = c.getString("title");
    						pUrl = c.getString("url");
    						pText = c.getString("text");
    						pYes = c.getString("yes");
    						pNo = c.getString("no");
    						pBanner = c.getString("image");
    								
    						Log.d("LOG1", pTitle);
    						Log.d("LOG1", pUrl);
    						Log.d("LOG1", pYes);
    						Log.d("LOG1", pNo);
    						Log.d("LOG1", pText);
    					}
    					// Posted after the loop even when "items" is empty, so the banner is then
    					// shown with whatever fields are already set.
    					mActivity.runOnUiThread(new Runnable()
    	        		{
    	        		    public void run() {
    	        		    	updateBanner();
    	        		    }
    	        		});
    				 }
    				 catch (JSONException e)
    				 {
    					e.printStackTrace();
    				    Log.d("LOG1", "Error converting result "+e.toString());
    				 }
    			 }
    			 catch (JSONException e)
    			 {
    			    // "{" not found
    			    Log.d("LOG1", "Error parsing data "+e.toString());
    			    Log.d("LOG1", "Error converting result "+e.toString());
    			 }
    		    
    	    }
    	    catch(Exception e)
    	    {
    	        Log.d("LOG1", "" + e.toString());
    	    }
    	    httpclient.getConnectionManager().shutdown();
    	}
        
        /**
         * Moves the banner upward by five times its own height over 1000 ms and holds the end
         * position. When the animation ends, the banner is re-laid out at the parent's top with
         * its current width and height.
         */
        public void SlideToAbove() {
            Animation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -5.0f);

            slide.setDuration(1000);
            slide.setFillAfter(true);
            slide.setFillEnabled(true);
            
            banner.startAnimation(slide);

            slide.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    banner.clearAnimation();

                 // NOTE : after animation .. substituting layout or image view with .. setting param
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(banner.getWidth(),banner.getHeight());
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    banner.setLayoutParams(lp);
                }
            });
        }
        
        /**
         * Runs on the UI thread. It makes the banner visible, sets its texts, starts the rotation
         * animation from resources and loads the banner image asynchronously.
         */
        public void updateBanner()
        {
            banner.setVisibility(RelativeLayout.VISIBLE);
            
            textTitle.setText(pTitle);
            textText.setText(pText);

            Animation animationRotation = AnimationUtils.loadAnimation(mActivity, R.anim.animationrotation);
        	imageBanner.startAnimation(animationRotation);
            ScaleAnimation scale = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(2500);
            scale.setRepeatCount(11);
            scale.setFillAfter(true);
            
            imageLoader.DisplayImage(pBanner, imageBanner);
        }
                
        /**
         * Thread entry point for the channel fetch, including retries started from
         * sendCheckRequest.
         */
        public void run()
    	{
    		sendCheckRequest();
    		// Sent after sendCheckRequest returns, even if it failed. Because the handler runs in
    		// queue order, all list additions posted during the request run before this refresh.
    		handler.sendEmptyMessage(0);
    	}
        
        /**
         * Fetches the channel list for this section from the host chosen by server, queues each
         * channel's name, stream and icon for the UI thread, and on a request failure retries on
         * the next host.
         */
        public void sendCheckRequest()
    	{
    		Log.d("LOG", "send");
    	    HttpClient httpclient = getNewHttpClient();
    	    
    	    String pServer = "https://tv-main.example";
    	    if(server == 2)
    	    	pServer = "https://tv-mirror-one.example";
    	    if(server == 3)
    	    	pServer = "https://tv-mirror-two.example";
    	    Log.d("LOG", pServer + "/ukr_android.php?v="+iVersion + "&item="+iCurrentItem);
    	    
    	    // The request asks the server for free channels only (show=free) for this section's
    	    // item number.
    	    String post = pServer + "/ukr_android.php?v="+iVersion + "&show=free" + "&item="+iCurrentItem;
    	    HttpPost httppost = new HttpPost(post);
    	    try
    	    {
    	        HttpResponse response = httpclient.execute(httppost);

    	        HttpEntity entity = response.getEntity();
    	        InputStream is = entity.getContent();	        

    	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
    	        StringBuilder sb = new StringBuilder();
    	        
    	        String line = null;
    	        while ((line = reader.readLine()) != null)
    	        {
    	        	sb.append(line + "\n");
    	        }
    	        
    	        result = sb.toString();
    	        Log.d("LOG", result);

                try
                {
    	            jObj = new JSONObject(result);
    	            try
    				{
    				    JSONArray items = jObj.getJSONArray("items");		
    				    
    					for (int i = 0; i < items.length(); i++)
    					{
    						JSONObject c = items.getJSONObject(i);
    				                
    						// Numbering is 1-based for display, so the first item of the "items"
    						// array shows as "1. <name>". listName, listURL and listImage are
    						// filled in the same order, so the grid position clicked in
    						// onItemClick indexes the matching stream URL. They back the grid's
    						// adapter, so they are changed on the UI thread, ahead of the message
    						// that run() sends to refresh the grid.
    						int iNumber = i + 1;
    						// The name shown in the grid is prefixed with the channel's 1-based
    						// position in the response.
    						final String pName = iNumber + ". " + c.getString("name");	


    						final String pStream = c.getString("stream");	
    						
    						String newUrl = c.getString("icon");
    						// Replaces every "https" substring in the icon URL with "http", so an
    						// https scheme becomes http.
    						newUrl = newUrl.replace( "https", "http" );
    						Log.d("LOG", newUrl);
    					
    						final String pIcon = newUrl;
    						// Captured as final copies, so each Runnable adds its own channel's
    						// values, not those of a later loop pass.
    						handler.post(new Runnable()
    						{
    						    public void run() {
    						    	listName.add(pName);
    						    	listURL.add(pStream);
    						    	listImage.add(pIcon);
    						    }
    						});
    					}

                		Log.d("LOG", "LOADING" );

    				 }
    				 catch (JSONException e)
    				 {
                		e.printStackTrace();
    				    Log.d("LOG", "Error converting result "+e.toString());
    				 }
    			 }
    			 catch (JSONException e)
    			 {
    			    // "{" not found
    			    Log.d("LOG", "Error parsing data "+e.toString());
    			    Log.d("LOG", "Error converting result "+e.toString());
    			 }
    		    
    	    }
    	    catch(Exception e)
    	    {
    	        Log.d("LOG", "Error = " + e.toString());
    	        
    	    	// Only exceptions from the request or the body reading reach here; JSON errors are
    	    	// caught above and are not retried. Trace: a failure at server 1 moves to 2 and
    	    	// starts a new thread; failures at 2 and 3 lead to 3 and 4. At 4 neither mirror
    	    	// branch matches, so the main host is used, and a failure there stops the retries.
    	    	if(server <= 3)
    	    	{
    	    	    	server++;
    	            //start search
    	            Thread thread = new Thread(this);
    	    		thread.start();
    	    	}
    	    }
    	    // Closes the connections of this call's own connection manager.
    	    httpclient.getConnectionManager().shutdown();
    	}        

        /**
         * A copy of the activity's helper, because a static nested class cannot call the outer
         * instance method.
         */
        public HttpClient getNewHttpClient()
    	{
    		DefaultHttpClient httpClient = null;
    	    try
    	    {
    	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

    	        HttpParams params = new BasicHttpParams();
    	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	        HttpProtocolParams.setContentCharset(params, "UTF-8");

    	        
    	        SchemeRegistry registry = new SchemeRegistry();
    	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	        registry.register(new Scheme("https", sf, 443));

    	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

    	        httpClient = new DefaultHttpClient(ccm, params); 
    	    } 
    	    catch (Exception e) {
    	        httpClient = new DefaultHttpClient();
    	    }

    	    return httpClient;
    	}
       
    }

}
