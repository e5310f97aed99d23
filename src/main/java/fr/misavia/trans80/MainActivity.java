/*
 * Hosts the app's screens in a navigation drawer: choosing a row builds a section fragment, clears
 * the back stack and swaps the fragment into the content frame. Three action-bar buttons are
 * created with the options menu and shared with the current BaseFragment, and onBackStackChanged
 * refreshes them, hiding them while the drawer is open. On each resume a worker thread stores the
 * news feed's publication time, and an update check may start. An ad download also starts unless
 * one is running or an ad was already shown this clock hour. The ad appears as a full-screen
 * dialog, closed by a timer, a tap or onDestroy.
 */
package fr.misavia.trans80;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.BlackListManager;
import fr.misavia.trans80.model.Preferences;
import fr.misavia.trans80.model.UpdateManager;
import fr.misavia.trans80.model.feeds.RssChannel;
import fr.misavia.trans80.model.feeds.RssReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the back-stack listener, the click handler for the three bar buttons, and the listener
 * told when the update download ends.
 */
public class MainActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, UpdateManager.UpdateManagerListener {
    
    /**
     * SharedPreferences key under which onResume stores the feed's publication time in
     * milliseconds.
     */
    public final static String RSS_PUBDATE = "RSS_PUBDATE";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mSectionTitles;
    
    /**
     * The download, preference and prices buttons, in that order; handed to the current fragment
     * on every refresh.
     */
    private List<View> menuItems;
    private View menuItemsView;
    
    /**
     * Null until onCreateOptionsMenu runs, which makes onBackStackChanged do nothing before then.
     */
    private Menu mMenu;
    /**
     * Drawer position now shown; -1 means none.
     */
    private int selectedItem;

    private SharedPreferences settings;
    
    /**
     * Non-null while an update check runs; cleared by updateManagerDidFinishDownload so a later
     * resume can start another.
     */
    private UpdateManager updateManager;
    /**
     * The ad dialog now shown, or null; every path that dismisses it sets it back to null so later
     * closers see it is gone.
     */
    private Dialog adDialog;
    private Preferences pref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Starting at -1 keeps selectItem(0) below from being treated as a reselect of the shown
        // section.
        selectedItem = -1;
        FragmentManager mgr = getSupportFragmentManager();
        mgr.addOnBackStackChangedListener(this);
        
        // INIT APPLICATION MODEL
        settings = getSharedPreferences("transdev", Context.MODE_PRIVATE); 
        pref = Preferences.getInstance();
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0x94, 0x00, 0x25)));

        // Allow to modify the Action Bar title style
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android") ;
        // The identifier lookup returns 0 when the platform has no such view, and the styling is
        // then skipped.
        if ( actionBarTitleId > 0 ) {
          TextView title = (TextView) findViewById(actionBarTitleId);
          if ( title != null) {
              title.setTextColor(Color.WHITE);
              title.setTypeface(Typeface.DEFAULT_BOLD);
          }
        }
 
        // Chargement du titre pour la première fragment
        mTitle = mDrawerTitle = getTitle();
        // Drawer rows and titles come from this array; both the adapter and selectItem index it by
        // position.
        mSectionTitles = getResources().getStringArray(R.array.sections_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new DrawerAdapter());
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Set the action bar drawer button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state */
            @Override
            public void onDrawerClosed(View view) {
                // Restores the section title saved by setTitle.
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state */
            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // On select first item if a previous instance is not restored. (Case of device rotation).
        if (savedInstanceState == null) {
            // After a rotation the fragment manager restores the shown fragment itself, so a new
            // one is only built on a fresh start.
            selectItem(0);
        }
    }
    
    @Override
    public void onBackPressed() {
        FragmentManager mgr = getSupportFragmentManager();
        // Back first undoes fragment transactions; only with an empty stack may the fragment
        // consume it, and if it returns false or none is shown the default handler runs.
        if (mgr.getBackStackEntryCount() > 0) {
            mgr.popBackStack();
        } else {
            BaseFragment fragment = currentFragment();
            if (fragment == null || !fragment.processBackButton()) {
                super.onBackPressed();
            }
        }
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retour;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // The hardware menu key toggles the drawer instead of opening an options menu.
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
            // Refresh so the bar buttons follow the drawer state.
            onBackStackChanged();
            retour = true;
            break;

        default:
            retour = super.onKeyDown(keyCode, event);
            break;
        }

        return retour;
    }
    
    @Override
    protected void onResume() {
        // The feed is read off the UI thread; any failure, including a missing channel or
        // publication date, is only printed and leaves the stored value unchanged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    RssChannel channel = new RssReader("http://www.news-host.example/trans80-feed.xml",MainActivity.this).parse();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong(RSS_PUBDATE,channel.getPubDate().getTime());
                    // commit blocks until written, here on the worker thread rather than the UI
                    // thread.
                    editor.commit();
                    
                    runOnUiThread(new Runnable() {     
                        @Override
                        public void run() {
                        }
                    });
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
            }
        }).start();

        // The key holds day, month, year and hour, so every resume within the same clock hour
        // yields the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH");
        Date dNow = new Date();
        String nowDate = sdf.format(dNow);
        String lastAdDate = settings.getString("lastAdDate", null);
      
        // No second download starts while one runs; lastAdDate is only written after an ad is
        // shown, so a failed download is retried on the next resume.
        if (dTask == null && (lastAdDate == null || !nowDate.equals(lastAdDate))) {
            dTask = new DownloadTask();
            dTask.execute(null, null, null);
        } 

        // Only one update check at a time, and only when the Configuration flag enables it.
        if (Configuration.AUTOMATED_UPDATE && updateManager == null) {
            updateManager = new UpdateManager(pref, this, this);
            updateManager.execute(null, null, null);
        }
        
        // Init blacklist manager as soon as possible
        BlackListManager.getInstance();
        
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The ad belongs to this window: a download still running is dropped, a shown ad closed.
        if (dTask != null) {
            dTask.cancel(true);
        }
        if (adDialog != null) {
            adDialog.dismiss();
            adDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateManagerDidFinishDownload() {
        // Lets the next onResume start a fresh update check.
        updateManager = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The menu bar item is a custom action view holding the three buttons, and the activity
        // becomes each button's click listener.
        View view = menu.findItem(R.id.menu_bar).getActionView();
        menuItemsView = view;
        menuItems = new ArrayList<View>();
        View button = view.findViewById(R.id.action_download);
        button.setOnClickListener(this);
        menuItems.add(button);
        button = view.findViewById(R.id.action_pref);
        button.setOnClickListener(this);
        menuItems.add(button);
        button = view.findViewById(R.id.action_prices);
        button.setOnClickListener(this);
        menuItems.add(button);
        
        // Stored so onBackStackChanged can reach the bar item; the refresh then applies the
        // current fragment's choices at once.
        mMenu = menu;
        onBackStackChanged();
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        boolean retour;
        // The toggle handles the home icon by opening or closing the drawer; refresh so the bar
        // follows.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            onBackStackChanged();
            retour = true;
        } else
        {
            retour = super.onOptionsItemSelected(item);
        }
        return retour;
    }

    /**
     * Lists the section titles with an icon for positions 0 to 4, in the same order as the
     * fragments built by selectItem.
     */
    private class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A title array not yet loaded yields an empty list.
            return mSectionTitles == null ? 0 : mSectionTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return mSectionTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Reuses a recycled row when offered and only inflates a new one otherwise.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
            }

            TextView title = (TextView) row.findViewById(R.id.text_view);
            title.setText(mSectionTitles[position]);
            
            ImageView imgView = (ImageView) row.findViewById(R.id.image_view);
            switch (position) {
            case 0:
                imgView.setImageResource(R.drawable.menu_itinerary);
                break;
            case 1:
                imgView.setImageResource(R.drawable.menu_favorit);
                break;
            case 2:
                imgView.setImageResource(R.drawable.menu_stops);
                break;
            case 3:
                imgView.setImageResource(R.drawable.menu_news);
                break;
            case 4:
                imgView.setImageResource(R.drawable.menu_others);
                break;
            default:
                break;
            }
            return row;
        }
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    private void selectItem(int position) {
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Tapping the shown section returns it to its root: popping up to and including the first
        // back-stack entry undoes every transaction pushed on top of it.
        if (position == selectedItem) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            mDrawerLayout.closeDrawer(mDrawerList);
            onBackStackChanged();
            return;
        }

        // Positions map to sections in the same order as the drawer icons.
        switch (position) {
        case 0:
            fragment = new ItineraryFragment();
            break;
        case 1:
            fragment = new ScheduleFragment();
            break;
        case 2:
            fragment = new MapStopsFragment();
            break;
        case 3:
            fragment = new NewsFragment();
            break;
        case 4:
            fragment = new OtherFeaturesFragment();
            break;

        default:
            break;
        }

        // Initializing replace fragments statck
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Insert the fragment by replacing any existing fragment
        
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        // Highlight the selected item, update the title, and close the drawer
        mDrawerList.setItemChecked(position, true);
        // Stored through the overridden setTitle so a closed drawer restores this title.
        setTitle(mSectionTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
        // Recorded so the next tap on the same row is recognised as a reselect.
        selectedItem = position;
        onBackStackChanged();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so closing the drawer can bring it back after the drawer title was shown.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackStackChanged() {
        // Runs on every back-stack change and also after drawer toggles, menu creation, selections
        // and button clicks.
        if (mMenu != null) {
            BaseFragment fragment = currentFragment();
            // An open drawer or no BaseFragment hides the whole bar item, not single buttons.
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) || fragment == null) {
                mMenu.findItem(R.id.menu_bar).setVisible(false);
            } else {
                // The fragment gets the shared views so it can change them itself.
                fragment.menuItemsView = menuItemsView;
                fragment.menuItems = menuItems;

                for (View button : menuItems) {
                    if (fragment.isBarItemVisible(button.getId())) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                    
                    // The preference button is a CheckBox whose checked state mirrors the
                    // fragment's.
                    if (button.getId() == R.id.action_pref) {
                        CheckBox chkBox = (CheckBox) button;
                        chkBox.setChecked(fragment.isBarItemChecked(R.id.action_pref));
                    }
                }
            }
        }
    }

    /**
     * Returns the last non-null BaseFragment met before the first null entry in the manager's
     * list; other fragment types are skipped by the failed cast. For example [A, null, B] gives A,
     * while [A, other, B] gives B.
     */
    private BaseFragment currentFragment() {
        BaseFragment fragment = null;
        FragmentManager mgr = getSupportFragmentManager();
        List<Fragment> fragments = mgr.getFragments();
        if (fragments != null) {
            for (int i=0; i < fragments.size(); i++) {
                try {
                    BaseFragment frag = (BaseFragment) fragments.get(i);
                    if (frag != null) {
                        fragment = frag;
                    } else {
                        break;
                    }
                } catch (ClassCastException e) {
                }
            }
        }
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Refreshes first so the fragment holds the shared views before it acts.
        onBackStackChanged();
    	BaseFragment fragment = currentFragment();
    	if (fragment != null) {
    		// The fragment decides whether it owns this button; its action may change its state,
    		// so the checkbox is set again afterwards.
    		if (fragment.handleActionForItem(v.getId())) {
        		currentFragment().performActionForItem(v.getId());
        		if (v.getId() == R.id.action_pref) {
        			CheckBox chkBox = (CheckBox) v;
        			chkBox.setChecked(fragment.isBarItemChecked(v.getId()));
        		}
    		}
    	}
    }
    
    /**
     * Non-null while an ad download runs; cleared in its onPostExecute and cancelled in onDestroy.
     */
    private DownloadTask dTask = null;
	
    /**
     * Closes the shown ad after a delay, with the dismissal on the UI thread in onPostExecute.
     */
    class CloseAdTask extends AsyncTask <Void, Void, Void> {
		@Override
		protected void onPostExecute(Void v) {
	        // The user or onDestroy may already have closed the ad, and a null dialog then means
	        // nothing is left to do.
	        if (adDialog != null) {
	        	adDialog.dismiss();
	        	adDialog = null;
	        }
			super.onPostExecute(v);
		}

	      // Keeps the ad visible for a few seconds before closing it
	      @Override
	      protected Void doInBackground(Void... params) {
	  		try {
				// 4000 milliseconds; an interruption only shortens the wait.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			return null;
	      }
	}
	
    
     /**
      * Fetches two text lines, the redirect target and the image address, then the image itself;
      * onPostExecute shows the ad only if a bitmap was decoded.
      */
     private class DownloadTask extends AsyncTask <Void, Void, Void> {
         Bitmap image;
 		String redirectUrl;
        
          //onPreExecute method
          @Override
          protected void onPreExecute()
          {
              super.onPreExecute();

          }

          //doInBackground method
          @Override
          protected Void doInBackground(Void... entries)
          {
 		try {
			URL url = new URL("http://www.news-host.example/trans80_url");
			BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) url.getContent()));
			// Only the first line is used; it is null when the response is empty.
			redirectUrl = reader.readLine();
			reader.close();
		 
			
			URL imgUrlSource = new URL("http://www.news-host.example/trans80_image");
			BufferedReader imgUrlReader = new BufferedReader(new InputStreamReader((InputStream) imgUrlSource.getContent()));
			 
			String imageUrl = imgUrlReader.readLine();
			imgUrlReader.close();
			// Without an image address no bitmap is fetched and no ad is shown.
			if (imageUrl !=  null) {
				InputStream is = (InputStream) new URL(imageUrl).getContent();
				 
				 if (is!=null) {
					 // decodeStream returns null for data it cannot decode, which also suppresses
					 // the ad.
					 image = BitmapFactory.decodeStream(is);
					 is.close();
				 }
			}
	        
		} catch (MalformedURLException e) {
			// Any failure leaves image null, so onPostExecute skips the dialog.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
              return null;
          }        

          //onPostExecute method
          @Override
          protected void onPostExecute(Void v)
          {
        	super.onPostExecute(v);
        	// Clearing dTask lets a later resume start a new download once the hour key changes,
        	// or at once when no ad was shown.
        	dTask=null;
        	if (image != null) {
	        	// A full-screen light theme without a title bar, so the ad fills the window.
	        	adDialog = new Dialog(MainActivity.this, android.R.style.Theme_Light);
	        	adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	adDialog.setContentView(R.layout.advertisement_dialog);
	        	ImageView imgView = (ImageView) adDialog.findViewById(R.id.imageView);
	        	imgView.setImageBitmap(image);
	        	adDialog.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
					         // An empty string parses to a URI with no scheme, which is how a
					         // missing redirect falls through to dismissal.
					         Uri redirectUri = Uri.parse(redirectUrl == null ? "" : redirectUrl);
					         String scheme = redirectUri.getScheme();
					         // Only an http or https redirect opens a browser. Any other scheme,
					         // or no redirect at all, just dismisses the dialog.
					         if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					             Intent browserIntent = new Intent(Intent.ACTION_VIEW, redirectUri);
					             browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					             startActivity(browserIntent);
					         }
					         adDialog.dismiss();
					         adDialog = null;				
					}
	        	});
	        	
	        	adDialog.findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						 adDialog.dismiss();
						 adDialog = null;				
					}
	        	});
	        	adDialog.show();
	            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH");
	            Date dNow = new Date();
	            String nowDate = sdf.format(dNow);
	            // The hour key is recorded only once the ad is visible, and it is what blocks
	            // further downloads in this hour.
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString("lastAdDate", nowDate);
	     	    // apply writes in the background, keeping the UI thread free.
	     	    editor.apply();
	     	    // Starts the timed close; a tap can close the ad sooner.
	     	    new CloseAdTask().execute();
        	}
          }        
     }
	
 }
