/*
 * Abstract base activity that runs Google sign-in and holds the Games clients for a game screen.
 * onStart reads saved preferences and, if the stored flag is set, tries a silent sign-in, while
 * beginUserInitiatedSignIn opens the sign-in screen whose result comes back through
 * onActivityResult. Both routes end in onConnected, which builds the clients and calls
 * onSignInSucceeded to swap the sign-in views, open any screen queued in mMoveToAfterSignIn and
 * load cloud data. mConnectOnStart is kept in the same preferences file so a later start
 * reconnects, and signOut clears it. onCreate, onStart, onStop, beginUserInitiatedSignIn,
 * prepareSignInButtons and signOut return at once when isGoogleCompatible is false.
 */
package uk.co.zalnovik.basegameutils;

import a.d.a.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.d;
import com.google.android.gms.games.h;
import com.google.android.gms.games.i;
import com.google.android.gms.games.p;
import com.google.android.gms.games.q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses must implement UsesCloudSave, GetActivityHandler, GetMainActivityContext,
 * IsAmazonVersion and onSignInFailed; the other hooks here do nothing or return -1 until
 * overridden.
 */
public abstract class GooglePlusGameActivity_4 extends e {

	/** Client used to sign in with Google APIs. */
	protected com.google.android.gms.auth.api.signin.c mSignInClient = null;

	/** GoogleSignInAccount representing the currently signed in user.
	 * Will be {@code null}
	 * if not currently signed in. */
	protected GoogleSignInAccount mGoogleSignInAccount = null;

	/** Client used to interact with the Achievements API. */
	protected com.google.android.gms.games.a_2 mAchievementsClient = null;

	/** Client used to interact with the Leaderboards API. */
	protected h mLeaderboardsClient = null;

	/** Client used to interact with the Snapshot API. */
	protected q mSnapshotClient = null;

	/** Client used to interact with the Players API. */
	protected p mPlayersClient = null;

	/** Used to load images that we fetch from the network. */
	protected ImageManager mImageManager = null;

	/**
	 * mThisPlayer is filled by getCurrentPlayerSignedIn and mThisPlayerImage by imageLoadListener;
	 * signOut sets all three back to null.
	 */
	protected i mThisPlayer = null;
	protected String mThisPlayer_GPGId = null;
	protected Drawable mThisPlayerImage = null;
    
    protected i mOpponentPlayer = null;

    /**
     * Set from the first entry of the player search results in onActivityResult, just before
     * onSearchPlayerCompleted runs.
     */
    protected i mSearchForPlayer = null;

    // Map of all players in a match
    public HashMap<String, i> mAllMatchPlayers = new HashMap<String, i>();
    // Players that can be invited
    public HashMap<String, i> mInvitePlayers = new HashMap<String, i>();

    // Map of resolved player images, key is the player ID, value is the drawable
    public HashMap<String, Drawable> mPlayerImages = new HashMap<String, Drawable>();
    /**
     * Holds a separate mutated copy of each drawable in mPlayerImages, so changes made to the
     * gameplay copy do not alter the shared one.
     */
    public HashMap<String, Drawable> mPlayerImages_Gameplay = new HashMap<String, Drawable>();

    public static final int MAX_PLAYER_INFO = 20;
    public List<String> mRecentPlayers_Ids= new ArrayList<String>();
    public List<i> mRecentPlayers_Players= new ArrayList<i>();
    
	/*****************************
	 * Constants                 *
	 *****************************/

	/** Tag for log messages. */
	static final String TAG = "Multiplayer";

    /**
     * Loaded in onStart, set true after a successful manual sign-in and false by signOut;
     * saveConnectOnStartSetting writes it back under the same key.
     */
    private boolean mConnectOnStart = false;
    private boolean mMultiplayerTokenChanged = false;
	/**
	 * Identifies sign-in {@link Intent}s. 
	 */
	protected static final int RC_SIGN_IN = 9001;

	/**
	 * Requests only CLIENT_GAMES, so getSignInOptions adds the games scope.
	 */
	public GooglePlusGameActivity_4() {
	    setRequestedClients(CLIENT_GAMES);
	}

	/**
	 * requestedClients is a bitmask of the CLIENT_ constants and is read only by getSignInOptions.
	 */
	public GooglePlusGameActivity_4(int requestedClients) {
	    setRequestedClients(requestedClients);
	}

	/*
	 * Called when the user has signed in: creates the game API clients
	 * and then calls through to onSignInSucceeded().
	 */
	private void onConnected(GoogleSignInAccount googleSignInAccount) {
		Log.d("AIF_SIGNIN", "onConnected(): connected to Google APIs");
	
		// All four clients are built from the same account and assigned before onSignInSucceeded,
		// so the hooks it calls can already use them.
		mAchievementsClient = d.a(this, googleSignInAccount);
	    mLeaderboardsClient = d.b(this, googleSignInAccount);
	    mSnapshotClient = d.d(this, googleSignInAccount);
	    mPlayersClient = d.c(this, googleSignInAccount);
	        
	    // getCurrentPlayerSignedIn and loadPlayerProfileIconToView use mImageManager, so they need
	    // onConnected to have run first.
	    mImageManager = ImageManager.a(this);
	    
	    this.onSignInSucceeded(googleSignInAccount);
	}
	
	/*
	 * Called when a manual sign in fails: clears the API clients.
	 */
	private void onDisconnected() {
		Log.d("AIF_SIGNIN", "onDisconnected()");
		// The clients are cleared before onSignInFailed is called, so the subclass sees them as
		// null there.
		mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotClient = null;
	
		this.onSignInFailed();
	}
	
	/**
	 * Attempt to sign in without the automatic sign in popup.
	 */
	private void signInSilently() {
	    // The stored account is reused only if it is non-null, passes the a_2.e check against the
	    // options' d0() value and has a non-null j0(); any failing check starts the asynchronous
	    // sign-in task instead.
	    GoogleSignInOptions signInOptions = getSignInOptions();
		GoogleSignInAccount account = com.google.android.gms.auth.api.signin.a_2.c(this);
		if (account != null)
		{
			Log.d("AIF_SIGNIN", "signInSilently  Account ID:" + account.f0());
			Log.d("AIF_SIGNIN", "signInSilently  ServerAuthCode:" + (account.j0() != null ? "present" : "null"));
		}
	    if (account == null || !com.google.android.gms.auth.api.signin.a_2.e(account, signInOptions.d0()) || account.j0() == null)
	    {
	    	Log.d("AIF_SIGNIN", "signInSilently  doesn't have permissions");
		    com.google.android.gms.auth.api.signin.a_2.a(this, signInOptions).z().a(this,
			new b.a.a.a.f.b_2<GoogleSignInAccount>() {
			@Override
            public void onComplete(b.a.a.a.f.e<GoogleSignInAccount> task) {
		              if (task.j())
		              {
		            	  Log.d("AIF_SIGNIN", "signInSilently  Task Success");
		
		                  // The signed in account is stored in the task's result.
		                  GoogleSignInAccount googleSignInAccount = task.f();
		                  onConnected(googleSignInAccount);
		              }
		              else
		              {
		                  // On this branch only a warning is logged: onDisconnected is not called,
		                  // so onSignInFailed does not run and the sign-in views keep their
		                  // current state.
		                  Log.w("AIF_SIGNIN", "signInSilently  Task Fail ", task.e());			                  
		              }
		         }
		    });
	    }
	    else
	    {
	    	// Note: we update the Google UI in the onConnected method
	    	onConnected(account);
    		// Here onConnected has already run synchronously on the calling thread before this
    		// line logs.
    		Log.d("AIF_SIGNIN", "signInSilently  hasPermissions");
	    }
	}
	
	/**
	 * Relies on mSignInClient from onCreate; onCreate builds it under the same isGoogleCompatible
	 * check, so a true result here means it was built.
	 */
	public void beginUserInitiatedSignIn() {
		if(isGoogleCompatible() == false)
		{
			return;
		}
		
		Log.d("AIF_SIGNIN", "beginUserInitiatedSignIn");
		
		// Start the sign in flow:
		Intent intent = mSignInClient.w();
		    
		// Start the signin UI.
		// Result returned in onActivityResult
		startActivityForResult(intent, RC_SIGN_IN);
	}
	
	public void startGame() {
	}
	
	public void onUserDataUpdated(){
		
	}

	/**
	 * Hook that onSignInSucceeded calls after it has swapped the sign-in views and before any
	 * queued screen opens.
	 */
	public void processGoogleLogging() {
		
	}
	
    /**
     * Starts a task on mPlayersClient; when it completes, mThisPlayer gets the task result or
     * null, and a non-null player's image is loaded through mImageManager into imageLoadListener,
     * which calls updateThisPlayerUI. Needs onConnected to have run so both fields exist.
     */
    public void getCurrentPlayerSignedIn(GoogleSignInAccount acct, boolean clearLocal) {
    	
    	/* API: Request current player */
	    b.a.a.a.f.e<i> getCurrentPlayerTask = mPlayersClient.c();
	    getCurrentPlayerTask.b(new b.a.a.a.f.b_2<i>() {
	    	@Override
	        public void onComplete(b.a.a.a.f.e<i> task) {
	    		Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Complete");
	    		mThisPlayer= task.j() ? task.f() : null;

	    		if(mThisPlayer != null)
	    		{	
	    			Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player not null");
	    	        Uri imageURI = mThisPlayer.e();
	    			mImageManager.b(imageLoadListener, imageURI);
			    }
	    		else
	    		{
		    		Log.w("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player null");
	    		}
	    	}
	    });
	}
	
    /**
     * Hook run after each image load for this player, including loads where the returned drawable
     * was not the requested one.
     */
    protected void updateThisPlayerUI() {
    }

    private ImageManager.a_2 imageLoadListener = new ImageManager.a_2() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // The drawable is still stored and the UI hook still runs after this log, whatever
            // image came back.
            if (!isRequestedDrawable) {
                Log.e(TAG, "player image wasn't loaded");
            }
            
            mThisPlayerImage = drawable;
            updateThisPlayerUI();
        }
    };

    /**
     * Decides whether onSignInSucceeded finishes by calling loadFromCloud.
     */
    public abstract boolean UsesCloudSave();

    public void loadFromCloud(){
    }


//// -----------------------
//// ----------------------- (Google Play Games UI Code) -----------------------
//// -----------------------
	
	protected int mRequestedClients = CLIENT_GAMES;
	/**
	 * Each constant is a separate bit (0x01, 0x04, 0x08), so they can be ORed; of these,
	 * getSignInOptions tests only CLIENT_GAMES.
	 */
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_APPSTATE = 0x04;
	public static final int CLIENT_SNAPSHOT  = 0x08;
	/**
	 * Request codes must stay distinct, because onActivityResult tells results apart by code and
	 * acts only on RC_SIGN_IN and RC_SEARCH_PLAYERS; RC_UNUSED marks screens whose result is
	 * ignored.
	 */
	static final int RC_SELECT_PLAYERS = 10000;
	static final int RC_LOOK_AT_MATCHES = 10001;
	protected static final int RC_SEARCH_PLAYERS = 9002;
	public static final int RC_RESOLVE = 5000;
	public static final int RC_UNUSED = 5001;

	/**
	 * googlePlusCompatible caches a positive isGoogleCompatible result; googlePlusSwitchedOff is
	 * read by isGoogleSwitchedOn.
	 */
	protected boolean googlePlusCompatible = false;
	protected boolean googlePlusSwitchedOff = false;
	
    /**
     * A -1 ID matches no view, so findViewById returns null and every view step guarded by a null
     * check is skipped until a subclass supplies real IDs.
     */
    public int getSignInButton_ViewID() { return -1; }

    public int getSignOutButton_ViewID() { return -1; }

    public int getPlusOneButton_ViewID() { return -1; }

    public int getSwitchOffButton_ViewID() { return -1; }

    public int getGooglePlusText_ViewID() { return -1; }

    public int getGooglePlusText1_StringID() { return -1; }

    public int getGooglePlusText2_StringID() { return -1; }

    public abstract Handler GetActivityHandler();
    public abstract Activity GetMainActivityContext();

    /**
     * Set in onStart to the default locale's three-letter ISO language code; the flag becomes true
     * when this differs from the stored value.
     */
    protected String mDeviceLanguage;
    protected boolean mDeviceLanguageNeedsToBeSubmittedDatabase;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(isGoogleCompatible() == false)
		{
			return;
		}
		
		Log.d("AIF_SIGNIN", "onCreate  GoogleSignIn.getClient");

		// Built only on the compatible path; signOut and beginUserInitiatedSignIn use it behind
		// the same check.
		mSignInClient = com.google.android.gms.auth.api.signin.a_2.a(this, getSignInOptions());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(isGoogleCompatible() == false)
		{
			return;
		}
	
	    // This file name and its keys must match those in saveConnectOnStartSetting, or the saved
	    // flag would never be read back.
	    SharedPreferences sp = this.getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE);
	    mConnectOnStart = sp.getBoolean("mConnectOnStart", false);
	    mMultiplayerTokenChanged = sp.getBoolean("mMultiplayerTokenChanged", false);
	    
	    // Any stored value that differs from the current code forces the flag on: stored "not set"
	    // on first run, or stored "eng" with a device now giving "fra", both set it true.
	    String lang = sp.getString("mDeviceLanguage", "not set");
	    mDeviceLanguageNeedsToBeSubmittedDatabase = sp.getBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", true);
	    
	    mDeviceLanguage=Locale.getDefault().getISO3Language();	
	    if (!lang.equals(mDeviceLanguage))
	    {
		    mDeviceLanguageNeedsToBeSubmittedDatabase = true;
	    }
	    
	    // Silent sign-in happens only after an earlier manual sign-in saved true and no signOut
	    // has reset it since.
	    if(mConnectOnStart)
	    {
	         // Connect automatically
	        signInSilently();
	    }
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == RC_SIGN_IN)
	    {
	        // The Task returned from this call is always completed, no need to attach a listener.
	        if (resultCode != RESULT_CANCELED)
	        {	        	
		        // A cancelled sign-in skips this block, so neither onConnected nor onDisconnected
		        // runs.
		        b.a.a.a.f.e<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a_2.d(intent);
	        				
	        	try
	            {	          	            
	                Log.d("AIF_SIGNIN", "signInManually  Task Success");
	
	            	// g throws the b_2 exception caught below, so onConnected and the flag update
	            	// run only when it returns an account.
	            	GoogleSignInAccount account = task.g(com.google.android.gms.common.api.b_2.class);
	                onConnected(account);
                    // The flag is saved at once instead of waiting for onStop, so the next start
                    // reconnects silently.
                    mConnectOnStart = true;
                    saveConnectOnStartSetting();
			    }
	            catch (com.google.android.gms.common.api.b_2 apiException)
	            {
	                Log.w("AIF_SIGNIN", "signInManually  Task Failure");		                
	                String message = apiException.getMessage();
	                // Falls back to a fixed text when the exception carries no message or an empty
	                // one.
	                if (message == null || message.isEmpty()) {
	                    message = "Sign In Error";
	                }
	                
	                // Clears the clients and calls onSignInFailed before the error dialog is
	                // shown.
	                this.onDisconnected();
	                
	                new AlertDialog.Builder(this).setMessage(message)
	                        .setNeutralButton(android.R.string.ok, null).show();
	            }
	        }
	    }
	    else if(requestCode == RC_SEARCH_PLAYERS)
	    {
	        // Bail out if the Search button wasn't pressed.
	        if (resultCode != Activity.RESULT_OK) {
	            return;
	        }
	        
	        // Get the result from the data intent
	        List<i> searchResults =
	                intent.getParcelableArrayListExtra("player_search_results");

	        // Only the first search result is kept.
	        mSearchForPlayer = searchResults.get(0);

	        this.onSearchPlayerCompleted();
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(isGoogleCompatible() == false)
		{
			return;
		}

		// Saves the flag on each stop so that a flag changed while running is kept for the next
		// onStart.
		saveConnectOnStartSetting();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/*	prepareSignInButtons()
	 * 		Sets up the event handler used by each sign in button view and shows the views
	 *  	that match the current sign in state
	 *  Params:
	 *  		OnClickListener	the java class (implementing that interface) to handle each button's UI clicks 
	*/

	public void prepareSignInButtons(View.OnClickListener onClickListener, Typeface typeface, int androidTypefaceStyle) {
		
		if(isGoogleCompatible() == false)
		{
			return;
		}

		Log.d("AIF_SIGNIN", "prepareSignInButtons");
		
        // The font is read from assets once and cached in mGoogleFont; only the sign-in button
        // gets it, while the sign-out button and text use the caller's typeface and style.
        if (mGoogleFont == null) {
        	mGoogleFont = Typeface.createFromAsset(getAssets(),
					"Roboto-Medium.ttf");
        }

        if(findViewById(getSignInButton_ViewID()) != null)
        {
            ((Button)findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
        }
        
        if(findViewById(getSignInButton_ViewID()) != null)
        {
        	findViewById(getSignInButton_ViewID()).setOnClickListener(onClickListener);
        }

        if(findViewById(getSignOutButton_ViewID()) != null)
        {
        	findViewById(getSignOutButton_ViewID()).setOnClickListener(onClickListener);
            ((Button) findViewById(getSignOutButton_ViewID())).setTypeface(typeface, androidTypefaceStyle);
        }

		// Shows the same view state that onSignInSucceeded sets: when signed in the sign-out and
		// plus-one views show, otherwise the sign-in view shows, each with its own text resource.
		if(isSignedIn())
		{
			if(findViewById(getGooglePlusText_ViewID()) != null)
			{
				((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());       
				((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(typeface, androidTypefaceStyle);
			}
	        if(findViewById(getSignInButton_ViewID()) != null)
	        {
	        	findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
	        }
	        if(findViewById(getSignOutButton_ViewID()) != null)
	        {
	        	findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
	        }
			// The ID is compared with -1 before the lookup, so a subclass without this view skips
			// it.
			if(getPlusOneButton_ViewID() != -1)
	        {
	        	if(findViewById(getPlusOneButton_ViewID()) != null)
	        	{
	        		findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
	        	}
	        }
		}
		else
		{
			if(findViewById(getGooglePlusText_ViewID()) != null)
			{
				((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());       
				((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(typeface, androidTypefaceStyle);
			}
	        if(findViewById(getSignInButton_ViewID()) != null)
	        {
	        	findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
	        }
	        if(findViewById(getSignOutButton_ViewID()) != null)
	        {
	        	findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
	        }
			if(getPlusOneButton_ViewID() != -1)
	        {
	        	if(findViewById(getPlusOneButton_ViewID()) != null)
	        	{
	        		findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
	        	}
	        }
		}
	}

	/* updateUIAfterSignOut()
	 * 
	 * This function is called by signOut() when the G_P_G sign out task completes
	 */
    public void updateUIAfterSignOut() 
    {    		
    }

	/* updateUIAfterGoogleSignIn()
	 * 
	 * Hook for subclasses, does nothing here
	 */
    public void updateUIAfterGoogleSignIn(boolean bSignIntoFirebaseToo) 
    {
    }

    // Shows the achievements of the last signed in account
    protected void showAchievements() {
        // Builds a new client from the last signed-in account rather than using
        // mAchievementsClient, and opens the returned screen under RC_UNUSED; only a success
        // listener is attached, so a failed task opens nothing.
        d.a(this, com.google.android.gms.auth.api.signin.a_2.c(this))
                .d()
                .d(new b.a.a.a.f.c<Intent>(){
                		@Override
                	    public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_UNUSED);
                        }
                	});
    }

    protected void showAllLeaderboards() {
        // Follows showAchievements, fetching the screen for all leaderboards.
        d.b(this, com.google.android.gms.auth.api.signin.a_2.c(this))
                .b()
                .d(new b.a.a.a.f.c<Intent>() {
               		@Override
            	    public void onSuccess(Intent intent) {
                        	startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    protected void showLeaderboard(String leaderboardId) {

        // Follows showAllLeaderboards, but passes leaderboardId to choose one leaderboard.
        d.b(this, com.google.android.gms.auth.api.signin.a_2.c(this))
                .a(leaderboardId)
                .d(new b.a.a.a.f.c<Intent>() {
               		@Override
            	    public void onSuccess(Intent intent) {
                        	startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }

    public void searchPlayer() {
    	// Needs mPlayersClient from onConnected; the chosen player comes back through
    	// onActivityResult under RC_SEARCH_PLAYERS.
    	b.a.a.a.f.e<Intent> task = mPlayersClient.f();
    	task.b(new b.a.a.a.f.b_2<Intent>() {
            @Override
            public void onComplete(b.a.a.a.f.e<Intent> task) {
            	if (!task.j())
            		return; // a failed search has no screen to open
            	Intent intent = task.f();
                startActivityForResult(intent, RC_SEARCH_PLAYERS);
            }
          });
    }

	public void onSearchPlayerCompleted()
	{
	}
    
    protected void saveConnectOnStartSetting()
    {
    	// Writes only mConnectOnStart; commit writes synchronously, and the other keys read in
    	// onStart are not written here.
    	SharedPreferences sp = this.getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putBoolean("mConnectOnStart", mConnectOnStart);
    	spe.commit();
    }    
    
    public boolean mErrorWithProfile = false;
    public boolean isDoingTurn = false;
    /**
     * 1 opens achievements, 2 all leaderboards and 3 the leaderboard in
     * mMoveToAfterSignIn_specific once sign-in succeeds; onSignInSucceeded resets it to -1.
     */
    public int mMoveToAfterSignIn = -1;
    public String mMoveToAfterSignIn_specific; // used for leaderboards
    public Typeface mGoogleFont = null;

	public void onSignInSucceeded(GoogleSignInAccount signInAccount) {
		Log.d("AIF_SIGNIN", "onSignInSucceeded");
		// Setting the account first makes isSignedIn true for the checks below whenever the
		// account is non-null.
		mGoogleSignInAccount = signInAccount;
	    
	    if(findViewById(getGooglePlusText_ViewID()) != null)
	    {
	    	((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
	    }
        if(findViewById(getSignInButton_ViewID()) != null)
        {
        	findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        }
        if(findViewById(getSignOutButton_ViewID()) != null)
        {
        	findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        }
		if(getPlusOneButton_ViewID() != -1)
        {
        	if(findViewById(getPlusOneButton_ViewID()) != null)
        	{
        		findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
        	}
        }
		// While signed in, the switch-off checkbox is greyed and disabled.
		if(getSwitchOffButton_ViewID() != -1)
        {
        	if(findViewById(getSwitchOffButton_ViewID()) != null)
        	{
           		((CheckBox)findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
           		((CheckBox)findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
        	}
        }
        
        processGoogleLogging();
        
        if(mMoveToAfterSignIn == 1)
        {
        	if(isSignedIn())
        	{
        		showAchievements();
        	}
        }
        else if(mMoveToAfterSignIn == 2)
        {
        	if(isSignedIn())
        	{
        		showAllLeaderboards();
        	}
        }
        else if(mMoveToAfterSignIn == 3)
        {
        	if(isSignedIn())
        	{
        		showLeaderboard(mMoveToAfterSignIn_specific);
        	}
        }
        // Reset whatever the value was, so a queued screen opens at most once.
        mMoveToAfterSignIn = -1;
 
	    // Cloud loading runs last, after the views and any queued screen are handled.
	    if (UsesCloudSave())
	    {
	    	loadFromCloud();
	    }
    }

	public abstract boolean IsAmazonVersion();

	/** Called when a manual sign-in fails, after the API clients are cleared. */
	public abstract void onSignInFailed();

	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {

	}

	/**
	 * Returns null here; a subclass overrides it to choose the data to keep.
	 */
	public byte[] onStateConflict(byte[] serverData, byte[] localData) {
		return null;
	}

	protected void signOut() {
		if(isGoogleCompatible() == false)
		{
			return;
		}
		
		Log.d("AIF_SIGNIN", "signOut");
		
		// Sign out
	    mSignInClient.y().a(this, new b.a.a.a.f.b_2<Void>(){
	            @Override
	            public void onComplete(b.a.a.a.f.e<Void> task){
	                updateUIAfterSignOut();
	            }
	          });
	    
	    mGoogleSignInAccount = null;
	    mThisPlayer = null;
	    mThisPlayer_GPGId = null;
	    mThisPlayerImage = null;
    	mConnectOnStart = false;
	    // Saves false so the next onStart does not sign in silently.
	    saveConnectOnStartSetting();
	}

	public void saveGameBeforeLogin() {
    	
    }

	public void multiplayerResume() {
    
    }

	// requestedClients should be CLIENT_GAMES, CLIENT_APPSTATE, or both ORed
	// together.
	protected void setRequestedClients(int requestedClients) {
	    this.mRequestedClients = requestedClients;
	}
	
	/**
	 * Starts from GoogleSignInOptions.b and adds d.d_3 when the CLIENT_GAMES bit is set: 0x05
	 * contains 0x01 and gets it, while 0x04 alone does not.
	 */
	GoogleSignInOptions getSignInOptions() {
	    // Request Google Play Games scopes for the sign-in flow
	    GoogleSignInOptions.a_2 builder =
	        new GoogleSignInOptions.a_2(GoogleSignInOptions.b);
	
	    if ((mRequestedClients & CLIENT_GAMES) != 0) {
	        builder.d(d.d_3);
	    }
	
	    return builder.a();
	}
	
	/**
	 * IsAmazonVersion is checked on every call before the cache, so a true result there always
	 * gives false; a version of 9 or more is cached as true, while a lower one is tested again on
	 * each call.
	 */
	protected boolean isGoogleCompatible() {  
		if(IsAmazonVersion())
		{
			return false;
		}
		
		if(googlePlusCompatible)
		{
			return true;
		}

		if(HelperAPIs.getAndroidVersion() >= 9)
		{
			googlePlusCompatible = true;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Signed in means switched on; otherwise it is on unless googlePlusSwitchedOff is set, and off
	 * whenever the device is not compatible.
	 */
	protected boolean isGoogleSwitchedOn() {
		if(isGoogleCompatible())
		{
			if(isSignedIn())
			{
				return true;
			}
			else
			{
				return !googlePlusSwitchedOff;
			}
		}
		else
		{
			return false;
		}
	}
	
	protected boolean isSignedIn() {
	    // Depends only on the stored account, which onSignInSucceeded sets and signOut clears.
	    return isGoogleCompatible()&&(mGoogleSignInAccount != null);
	}
	
	public boolean shouldSignIntoFirebaseToo()
	{
		return false;
	}

	public boolean m_delayDisconnect = false;
	public boolean m_exitAppAfterDisconnect = false;
	
	/**
	 * Returns true when a cached image is set or a network load starts; returns false for a null
	 * player, a view that already has a drawable without forceReload, a cached null entry, or a
	 * player without an image URI. For example, a missing key with a non-null URI starts a load
	 * and returns true.
	 */
	public boolean loadPlayerProfileIconToView(ImageView playerImage, i otherPlayer, boolean forceReload, boolean gameplay)
	{
		if(otherPlayer == null)
		{
			return false;
		}
	    	Drawable drawable = playerImage.getDrawable();
	    	final String playerID = otherPlayer.M();
	    	
			if(drawable == null || forceReload)
		    {
				// Trying to update when the drawable has not yet loaded or when we discover there is a new profile image
				HashMap<String, Drawable> images = mPlayerImages;
				// gameplay selects which cache is read; a load below fills both caches.
				if(gameplay)
					images = mPlayerImages_Gameplay;
				
				if(images.containsKey(playerID))
				{
					// We have already loaded this image
					Drawable cachedDrawable = images.get(playerID);
					if(cachedDrawable != null)
					{
						playerImage.setImageDrawable(cachedDrawable);
						return true;
					}
				}
				else
				{
					Uri imageURI = otherPlayer.e();
					if(imageURI != null)
					{
						// Nothing is cached until the load finishes, so a second call before then
						// starts another load.
						mImageManager.b(new ImageManager.a_2() {
		                    @Override
		                    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
			                    if (!isRequestedDrawable) {
			                        Log.e(TAG, "player image wasn't loaded");
			                    }
			                    
			                    if(drawable != null)
			                    {
			                    	mPlayerImages.put(playerID, drawable);
			                    	mPlayerImages_Gameplay.put(playerID, drawable.getConstantState().newDrawable().mutate());
			                        // The view receives the original drawable even when gameplay
			                        // is true; the mutated copy is used only on later cache hits.
			                        playerImage.setImageDrawable(drawable);
			                    }
		            }}, imageURI);
						
						// Image is being loaded asynchronously
						return true;
					}
				}
		    }

	    return false;
	}
	
//// -----------------------
}
