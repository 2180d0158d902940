/*
 * An activity that lists audio tracks and drives playback of them through a bound playback
 * service, with play, pause, skip, seek, shuffle and repeat controls and per-track actions such as
 * setting a ringtone, sharing, caching and showing metadata. onStart binds the playback and cache
 * services and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters in turn. The playlist is either built at once from resource arrays or, when
 * expandable, requested from a playlist manager service whose broadcasts replace the local list
 * and sync it into the playback service. Shuffle and repeat modes persist in shared preferences.
 * Track-info text, scroll offsets and a pending metadata fetch are carried across recreation in
 * the saved instance state.
 */
package com.rennono.BoarSounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so row indexes come back into playTrack and onContextItemSelected.
 */
public class Audio501882 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Permission request codes; setRingtoneWithPermission maps them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and context-menu groups 1,
	 * 2 and 3 select them.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the stored
	 * ringtone request when the grant is present on return.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids: preparing DIALOG_METADATA starts the metadata fetch, and
	 * DIALOG_TRACKINFO shows the result once onTrackInfoLoaded fills the text fields.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_METADATA = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; because binding
	 * completes asynchronously, almost every control path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's connect callback and the unbind in onStop; onStart binds the
	 * cache service again only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a background pass
	 * never outlives the binding it reads from.
	 */
	private Audio501882.PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState, reapplied by a
	 * posted scrollTo in onPrepareDialog and reset to 0 whenever new metadata is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's text, written by fillTrackInfo and stored in the
	 * saved state so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched; a non-null value is parcelled into the saved state,
	 * and onCreate treats its presence as a load in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when its result arrives.
	 */
	BackgroundTask pendingTask;
	/**
	 * URL that isNewUrl compares against; a live stream whose path equals it shows empty metadata
	 * without a network fetch. Being volatile, a write from one thread is visible to reads on
	 * others.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes from the playlist manager service instead of straight from
	 * resources; onRestart and onStop only load or save the playlist file when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection and refreshPlaylistView start track 0 once and then clear
	 * it; onCreate resets it to false on every creation.
	 */
	private boolean needsInitialPlay;
	/**
	 * Set while a configuration change retains state and cleared in onPause.
	 */
	private boolean displayRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item, or null before the menu is built or when the refresh action
	 * is removed; showRefreshAction falls back to progressRunning while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh item stays in the options menu; it is true for expandable playlists.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index of this class in the activity_000_classes resource array, or -1 when absent; the share
	 * fallback text uses it to look up the activity title.
	 */
	int activityIndex = -1;
	/**
	 * The pending ringtone action, kept across the permission dialog or the settings-screen round
	 * trip; both values return to -1 once the action runs or is declined.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls; applyToolbarColors replaces this initial value with a theme or
	 * toolbar swatch color.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat icons, derived from controlColor in applyToolbarColors.
	 */
	private int inactiveControlColor = -536870913;
	/**
	 * serviceBinding marks a bind request in flight, so onStart does not bind a second time before
	 * the connection callback sets serviceBound; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate which context-menu entries are offered and whether their actions run; all start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by progressBlinker on each run to alternate the elapsed-time view between shown and
	 * hidden.
	 */
	private boolean progressVisible = false;
	/**
	 * Created as a field of the activity, which Android constructs on the main thread, so
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once both
	 * the service and the playlist are ready and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected( ComponentName name, IBinder service )
				{
					// The binder carries a reference to the service object; the null checks below
					// cover the case where get() yields nothing.
					audioService = ( AudioService ) (( ServiceBinder )service ).reference.get();
					serviceBound = true;
					// The seek bar, times and buttons can now be filled from the service's state.
					updateSeekBar();

					// A paused service holding this activity's list makes the elapsed time blink.
					if ( audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused )
					{
						startTimeBlink();
					}

					if ( playlist != null && audioService != null )
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if ( servicePlaylist != null && servicePlaylist.size() != 0 )
						{
							// When the service already holds an equivalent list, its object is
							// adopted so the activity and service share one current index and
							// player state; a different non-empty service list is left untouched.
							if ( playlist.isSameAs( servicePlaylist ) )
							{
								playlist = servicePlaylist;
								audioService.playlistCursor = 0;
								audioService.setShouldResume( false );
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if ( adapter != null )
								{
									adapter.setPlaylist( servicePlaylist );
								}
							}
						}
						else
						{
							// An absent or empty service list is replaced by this activity's list,
							// with the cursor reset and resume turned off.
							audioService.setPlaylist( playlist );
							audioService.playlistCursor = 0;
							audioService.setShouldResume( false );
						}

						// A launch-requested track wins over the generic first-track play, and
						// both flags are cleared so refreshPlaylistView does not start playback a
						// second time.
						if ( autoPlayTrack >= 0 )
						{
							playTrack( autoPlayTrack );
							autoPlayTrack = -1;
							needsInitialPlay = false;
						}
						else if ( needsInitialPlay )
						{
							playTrack( 0 );
							needsInitialPlay = false;
						}
					}

					updateModeIcons();
				}

				@Override
				public final void onServiceDisconnected( ComponentName name )
				{
					serviceBound = false;
				}
			};
	/**
	 * On connect it points the cache service at the shared cache file, merges an older
	 * per-activity cache file into it, and starts PlaylistCacheTask to reconcile row states with
	 * the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected( ComponentName name, IBinder service )
				{
					audioCacheService = ( AudioCacheService ) (( ServiceBinder )service).reference.get();
					cacheBound = true;

					AudioCacheService cacheService = audioCacheService;
					String cacheFileName = "audio_cache.dat";
					if ( cacheFileName.length() > 0 )
					{
						if ( cacheService.cacheMap != null )
						{
							if ( !cacheFileName.equals( cacheService.currentName ) )
							{
								// With no named cache open the key is set with true; with another
								// cache open, that cache is saved and unregistered first and the
								// key is then set with false.
								if ( cacheService.currentName == null || cacheService.currentName.length() <= 0 )
								{
									cacheService.setCurrentKey( cacheFileName, true );
								}
								else
								{
									// Store the open cache before switching to the shared one
									cacheService.startSave( cacheService.currentName );
									AudioCacheService.registerCacheMap( cacheService.currentName, null );
									cacheService.setCurrentKey( cacheFileName, false );
								}
							}
						}
						else
						{
							// No cache map is loaded yet, so the shared name is set directly.
							cacheService.setCurrentKey( cacheFileName, false );
						}
					}

					AudioCacheService mergeService = audioCacheService;
					// The per-activity cache file is sent to AudioCacheLoader with the
					// MERGE_AND_DELETE extra set, unless the cache service has marked it not found
					// or it is the file already open.
					String oldCacheFileName = "Audio501882_cache.dat";
					if ( oldCacheFileName.length() > 0 && !AudioCacheService.isMarkedNotFound( mergeService, oldCacheFileName )
							&& !oldCacheFileName.equals( mergeService.currentName ) )
					{
						Intent intent = new Intent( mergeService, AudioCacheLoader.class );
						intent.putExtra( "com.example.BoarSounds.extra.FILENAME", oldCacheFileName );
						intent.putExtra( "com.example.BoarSounds.extra.MERGE_AND_DELETE", true );
						mergeService.startService( intent );
					}

					// With the cache at hand the list's rows are reconciled with it.
					cacheTask = new Audio501882.PlaylistCacheTask();
					// The task reads the activity's playlist and both services through this
					// reference from its background thread.
					cacheTask.activity = Audio501882.this;
					cacheTask.execute();
				}

				@Override
				public final void onServiceDisconnected( ComponentName name )
				{
					// playlistLoader is dropped together with the cache binding.
					cacheBound = false;
					playlistLoader = null;
				}
			};
	/**
	 * Each run flips the elapsed-time view between visible and invisible; startTimeBlink posts it
	 * through the DelayedRunner's handler and stopTimeBlink stops it and leaves the view visible.
	 */
	private DelayedRunner progressBlinker = new DelayedRunner( new Runnable()
			{
				@Override
				public final void run()
				{
					if ( currentTimeView != null )
					{
						// Visibility is applied before the flag flips, so successive runs
						// alternate between showing and hiding the time.
						currentTimeView.setVisibility( progressVisible ? TextView.VISIBLE : TextView.INVISIBLE );
						progressVisible = !progressVisible;
					}
				}
			} );
	/**
	 * Polls the service once a second while it plays: it reposts itself only when isPlaying() is
	 * true, so a pause ends the loop and updateSeekBar starts it again later.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar gets the raw value
					// while the label shows 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Inflates the transport controls, wires the buttons, finds this class's index, restores saved
	 * UI state, and then either asks the playlist manager to load an expandable playlist or builds
	 * the list directly from resources. Binding happens in onStart, so the first automatic play
	 * occurs in the service connection callback or in refreshPlaylistView.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio501882_activity_title );

		// The controls sit in a ViewStub, which must be inflated here before the findViewById
		// calls below can find the buttons.
		ViewStub controlStub = ( ViewStub ) this.findViewById( R.id.music_controls );
		if ( controlStub != null )
		{
			controlStub.setLayoutResource( R.layout.music_controls );
			// View.NO_ID lets the inflated root keep the id declared in its own layout.
			controlStub.setInflatedId( View.NO_ID );
			View controlLayout = controlStub.inflate();
			// An inflation that returns no view leaves the stub hidden.
			if ( controlLayout == null )
			{
				controlStub.setVisibility( View.GONE );
			}
		}

		// Buttons are cached in fields and looked up only when unset; every listener is optional,
		// so a layout lacking a control still works.
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton button = ( ImageButton ) this.findViewById( R.id.prev );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = ( ImageButton ) this.findViewById( R.id.next );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = ( ImageButton ) this.findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = ( ImageButton ) this.findViewById( R.id.indicator_repeat );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		recyclerView = ( RecyclerView ) this.findViewById( R.id.recycler );
		// Adapter changes do not resize the RecyclerView itself, so it can skip relaying itself
		// out when rows change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Finds this class in activity_000_classes by comparing its full name with the application
		// package name plus '.' plus each entry. For a package com.rennono.BoarSounds, the entry
		// Audio501882 becomes com.rennono.BoarSounds.Audio501882 and matches; no match leaves -1.
		if ( activityIndex == -1 )
		{
			String[] classes = this.getResources().getStringArray( R.array.activity_000_classes );
			String className = this.getClass().getName();
			String fullPrefix = this.getPackageName() + '.';
			activityIndex = -1;
			int count = classes.length;
			for ( int i = 0; i < count; i++ )
			{
				String packageClass = fullPrefix + classes[ i ];
				if ( className.equals( packageClass ) )
				{
					activityIndex = i;
					break;
				}
			}
		}

		boolean trackInfoLoading = false;
		if ( savedInstanceState != null )
		{
			// Keys mirror those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A parcelled pending item marks a metadata load as in progress, which below forces
			// the playlist age limit to 0.
			if ( pendingItem != null )
			{
				trackInfoLoading = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// The restored status text is pushed into the title view at once, and setTrackTitle
			// keeps it in statusText for the next save.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = this.getIntent();
		if ( intent != null )
		{
			// -1 when the launching intent has no AutoPlayTrack extra, meaning no track is
			// auto-played.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		this.needsInitialPlay = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent here.
		if ( !Audio501882_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			this.playlistExpandable = Playlist.isExpandable( this );

			if ( this.playlistExpandable )
			{
				this.needsRefresh = true;

				long offsetMillis;
				// The playlist file may be up to a day old. A maximum age of 0 is passed while track
				// info is shown or loading.
				if ( !showingTrackInfo && !trackInfoLoading )
				{
					offsetMillis = DateUtils.DAY_IN_MILLIS;
				}
				else
				{
					offsetMillis = 0L;
				}

				// This only sends a LOAD request; the playlist arrives later through
				// PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED triggers an
				// expansion.
				loadPlaylist( offsetMillis );
			}
			else
			{
				// A non-expandable playlist is built synchronously from four resource arrays of
				// files, titles, descriptions and types, with modes read through getPlaylistMode
				// and getRepeatMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.id = "Audio501882/playlist_0";
				builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

				Resources appRes = this.getResources();
				builder.setTracks( appRes.getStringArray( R.array.Audio501882_track_files ),
						appRes.getStringArray( R.array.Audio501882_track_titles ),
						appRes.getStringArray( R.array.Audio501882_track_descriptions ),
						appRes.getStringArray( R.array.Audio501882_track_types ) );

				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.playlistMode = this.getPlaylistMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Expandability is computed only on a fresh start; after recreation the restored flags
			// are kept.
			if ( savedInstanceState == null )
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable( this );
			}

			// An expansion in progress shows the refresh progress now, or queues it in
			// progressRunning until the menu exists.
			if ( Audio501882_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = ( LinearLayout ) this.findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, adLayout );

		WindowManager svc = ( WindowManager ) this.getSystemService( WINDOW_SERVICE );
		Display display = svc.getDefaultDisplay();
		if ( display != null )
		{
			this.displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the control color from the toolbar theme.
		applyToolbarColors( -1 );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and a playback snapshot each time the activity leaves the
		// foreground.
		this.saveListPosition();
		this.displayRetaining = false;
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled with interruption allowed and the service reference
		// dropped; the unbinding itself already happened in onStop.
		if ( this.pendingTask != null )
		{
			this.pendingTask.cancel( true );
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share item is either pinned to the toolbar as an icon or removed entirely.
		if ( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item survives only when needsRefresh is set; its reference lets
		// showRefreshAction expand it, and a request recorded earlier in progressRunning is
		// replayed now.
		if ( needsRefresh )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressRunning )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int itemId = item.getItemId();
		boolean handled = true;

		switch ( itemId )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( Audio501882.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			}

			case R.id.stop:
			{
				// Stop is sent as a start-service intent carrying the action string the service
				// provides for stopping.
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}

				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expandPlaylist requests a new list, which
				// will replace the adapter's content when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share:
			{
				// Share text prefers the service's now-playing text plus the item's path when
				// shareable, then the local current item, then a listening_to line with the
				// activity title. Example: now-playing text Grunt and a shareable path x.mp3 give
				// listening_to(Grunt) followed by a space and x.mp3.
				String text = "";
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, title );
					}

					AudioItem item2 = audioService.getCurrentItem();
					if ( item2 != null && item2.isShareable() )
					{
						if ( text.length() > 0 )
						{
							text += ' ';
						}
						text += item2.path;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					text = buildNowPlayingText( playlist.getCurrentItem() );
				}

				if ( text.length() == 0 )
				{
					text = getString( R.string.listening_to, ActivityTitles.getTitle( Audio501882.this, activityIndex ) );
				}

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( shareIntent );

				break;
			}

			// Each repeat choice acts only with a playlist; without one, the item is passed on to
			// the base class.
			case R.id.repeat_mode_off:
			{
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle mode is applied even without a playlist, and handled stays false, so
				// the base class also receives the item.
				setPlaylistMode( Playlist.PlaylistMode.SEQUENTIAL, null );
				handled = false;

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode( Playlist.PlaylistMode.SHUFFLE, null );
				handled = false;

				break;
			}

			default:
			{
				handled = false;

				break;
			}
		}

		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Each time the menu opens, the submenu entry matching the stored mode is checked; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.PlaylistMode mode = getPlaylistMode();
				int itemId;
				if ( mode == Playlist.PlaylistMode.SEQUENTIAL )
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem subItem = subMenu.findItem( itemId );
				if ( subItem != null )
				{
					subItem.setChecked( true );
				}
			}
		}

		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch ( mode )
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						itemId = R.id.repeat_mode_off;
					}
				}

				MenuItem subItem = subMenu.findItem( itemId );
				if ( subItem != null )
				{
					subItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id carries the playlist index set in onCreateItemContextMenu, and the group id
		// selects the action; an id of -1 goes to the base class.
		int index = item.getItemId();
		if ( index != -1 )
		{
			int groupId = item.getGroupId();
			// Group 6 stores the track as pendingItem and shows the progress dialog, whose
			// preparation in onPrepareDialog starts the metadata fetch.
			if ( groupId == 6 )
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null )
					{
						pendingItem = audioItem;
						showDialog( DIALOG_METADATA );
					}
				}

				return true;
			}

			boolean trackEvent = false;

			switch ( groupId )
			{
				// Groups 1 to 3 set the ringtone, notification or alarm sound. On Android M and
				// later the write-settings grant is needed first; without it the settings screen
				// is requested and the action resumes in onActivityResult.
				case 1:
				{
					if ( ringtoneAllowed )
					{
						if ( canWriteSettings() )
						{
							setRingtoneWithPermission( PERMISSION_REQUEST_SET_RINGTONE, index );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_SET_RINGTONE, index );
						}
					}

					break;
				}
				case 2:
				{
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
						{
							setRingtoneWithPermission( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index );
						}
					}

					break;
				}
				case 3:
				{
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
						{
							setRingtoneWithPermission( PERMISSION_REQUEST_SET_ALARM_SOUND, index );
						}
						else
						{
							requestWriteSettingsPermission( PERMISSION_REQUEST_SET_ALARM_SOUND, index );
						}
					}

					break;
				}
				// Group 4 shares one track's text; when buildNowPlayingText yields nothing the
				// activity title is used instead.
				case 4:
				{
					if ( shareAllowed )
					{
						Intent intent = null;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( index );
							if ( audioItem != null )
							{
								String text = buildNowPlayingText( audioItem );
								if ( text.length() == 0 )
								{
									text = getString( R.string.listening_to, ActivityTitles.getTitle( Audio501882.this, activityIndex ) );
								}

								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
							{
								Toast.makeText( Audio501882.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( Audio501882.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( intent != null )
						{
							startActivity( intent );
						}
					}

					break;
				}
				// For remote, non-live tracks: builds a PLAY intent for this index and playlist,
				// attaches a pending LOAD intent for the playlist file, and asks the cache to
				// download the file and fire the play intent. Each PendingIntent gets a fresh
				// IdGenerator id as its request code, so it stays distinct from earlier ones for
				// the same service.
				case 11:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
						{
							int id = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent msgIntent = new Intent( "com.example.BoarSounds.audio.action.PLAY", null, this, AudioService.class );
							msgIntent.putExtra( "com.example.BoarSounds.extra.TRACK_INDEX", index );
							msgIntent.putExtra( "com.example.BoarSounds.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null )
							{
								msgIntent.putExtra( "com.example.BoarSounds.extra.PLAYLIST_ID", currentPlaylist.id );
							}
							msgIntent.putExtra( "com.example.BoarSounds.extra.PLAYLIST_MANAGER_PREFIX", Audio501882_PlaylistManager.getActionPrefix() );
							if ( title != null && !title.isEmpty() )
							{
								msgIntent.putExtra( "com.example.BoarSounds.extra.TITLE", title );
							}

							Intent loadIntent = Audio501882_PlaylistManager.createLoadIntent( this, "Audio501882_playlist.json" );
							msgIntent.putExtra( "com.example.BoarSounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

							PendingIntent pendingIntent = PendingIntent.getService( this, id, msgIntent, 0 );
							if ( pendingIntent != null )
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// play intent attached.
								if ( audioCacheService != null )
								{
									audioCacheService.download( audioItem.path, false, true, pendingIntent );
								}
								else
								{
									Intent downloadIntent = new Intent( "com.example.BoarSounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									downloadIntent.putExtra( "com.example.BoarSounds.extra.FROM_URI", audioItem.path );
									downloadIntent.putExtra( "com.example.BoarSounds.extra.AUTOPLAY", true );
									downloadIntent.putExtra( "com.example.BoarSounds.extra.AUTOPLAY_INTENT", pendingIntent );
									startService( downloadIntent );
								}

								trackEvent = true;
							}
							else
							{
								Toast.makeText( Audio501882.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}

					break;
				}
				// Group 12 downloads a remote, non-live track without autoplay, directly or by
				// intent as in group 11.
				case 12:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
						{
							if ( audioCacheService == null )
							{
								Intent intent = new Intent( "com.example.BoarSounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.example.BoarSounds.extra.FROM_URI", audioItem.path );
								intent.putExtra( "com.example.BoarSounds.extra.AUTOPLAY", false );
								startService( intent );
							}
							else
							{
								audioCacheService.downloadSimple( audioItem.path );
							}
						}
					}

					break;
				}
				// Group 13 cancels only downloads that are QUEUED or DOWNLOADING, sending
				// FileDownloader a CANCEL with the uri, the current time and the open cache file
				// name; other states are ignored.
				case 13:
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							AudioCacheService cacheService = audioCacheService;
							String uri = audioItem.path;
							if ( cacheService.cacheMap != null && uri != null && uri.length() > 0 )
							{
								CacheItem.CacheState state = cacheService.cacheMap.getState( uri );
								if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
								{
									Intent cancelIntent = new Intent( "com.example.BoarSounds.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class );
									cancelIntent.putExtra( "com.example.BoarSounds.extra.FROM_URI", uri );
									cancelIntent.putExtra( "com.example.BoarSounds.extra.TIMESTAMP", System.currentTimeMillis() );
									cancelIntent.putExtra( "com.example.BoarSounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentName );
									cacheService.startService( cancelIntent );
								}
							}
						}
					}

					break;
				}
				// Groups 14 and 15 both start the chosen track.
				case 14:
				case 15:
				{
					playTrack( index );
					trackEvent = true;

					break;
				}
				case 16:
				{
					// Pause, like stop in group 17, only acts when the service holds this list and
					// the chosen index is its current track.
					if ( audioService != null && playlist != null
							&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentTrack( index ) )
					{
						audioService.playlistCursor = 0;
						audioService.setShouldResume( false );
						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
					}

					break;
				}
				case 17:
				{
					if ( audioService != null && playlist != null
							&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentTrack( index ) )
					{
						audioService.playlistCursor = 0;
						audioService.setShouldResume( false );
						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					}

					break;
				}
				case 18:
				{
					// Group 18 rewinds: for the current track the service seeks to 0 and the
					// cache's stored int for the file is set to 0; for another track only that
					// stored int is reset, which needs the cache service. The list redraws when
					// anything changed.
					if ( audioService != null && playlist != null )
					{
						boolean changed = false;
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentTrack( index ) )
						{
							audioService.playlistCursor = 0;
							audioService.setShouldResume( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
							{
								audioCacheService.setItemInt( playlist.getFileName( index ), 0 );
							}
							changed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemInt( playlist.getFileName( index ), 0 );
							changed = true;
						}

						if ( changed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case 19:
				{
					// Group 19 deletes the cached file, directly through the bound cache service
					// or by a DELETE intent.
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							if ( audioCacheService == null )
							{
								Intent intent = new Intent( "com.example.BoarSounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.example.BoarSounds.extra.FROM_URI", audioItem.path );
								startService( intent );
							}
							else
							{
								audioCacheService.deleteItem( audioItem.path );
							}
						}
					}

					break;
				}
				default:
				{
					// Groups not handled here go to the base class.
					return super.onContextItemSelected( item );
				}
			}

			if ( trackEvent )
			{
				getEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		}

		return super.onContextItemSelected( item );
	}

	@Override
	public final void onItemClick( int index )
	{
		// Negative indexes are ignored.
		if ( index < 0 )
		{
			return;
		}

		this.playTrack( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		// For a valid index, offers track info (group 6) when the item exists, then ringtone only
		// on a device with telephony, notification, alarm and share; each entry's item id is the
		// playlist index that onContextItemSelected reads back.
		if ( playlist != null && playlist.isValidIndex( index ) )
		{
			AudioItem item = playlist.getItem( index );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneAllowed && hasTelephony() )
			{
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationAllowed )
			{
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmAllowed )
			{
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed )
			{
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio501882_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array onCreate searches to find activityIndex.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Back from the write-settings screen: with the grant now present the stored ringtone
		// request runs, which then still checks storage permission; without it the stored request
		// is dropped.
		if ( requestCode == REQUEST_WRITE_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 )
				{
					setRingtoneWithPermission( permissionRequestCode, permissionTrackIndex );
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// pendingItem is written only when set, so its absence on restore means no metadata load
		// was in progress.
		if ( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadUrl );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// known value is not rewritten.
		if ( showingTrackInfo && this.trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
		outState.putBoolean( "NeedRefreshAction", needsRefresh );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void setContentView()
	{
		this.setContentView( R.layout.audio_main );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Re-read on every start, so a preference change made elsewhere takes effect.
		this.playbackMode = PodcastPreferences.getPlaybackMode( this );

		// Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service when
		// needed, and serviceBinding blocks a second bind while the first is pending.
		if ( !this.serviceBound && !this.serviceBinding )
		{
			this.serviceBinding = true;
			Intent intent = new Intent( "com.example.BoarSounds.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.example.BoarSounds.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}

		if ( !this.cacheBound )
		{
			// Binding the cache service eventually runs cacheConnection, which starts the cache
			// reconciliation task.
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		// Receivers go through the LocalBroadcastManager, so only broadcasts sent through it
		// within this app arrive; each registration has a matching unregister in onStop.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.BoarSounds.broadcast.STATE_CHANGED" );
			filter.addAction( "com.example.BoarSounds.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.example.BoarSounds.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.example.BoarSounds.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.example.BoarSounds.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			audioServiceReceiver = new Audio501882.AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.BoarSounds.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.example.BoarSounds.SetRingtoneService.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			ringtoneReceiver = new Audio501882.SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			playlistReceiver = new Audio501882.PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// Before the service connects this disables the bar and shows the no-track title.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to the foreground: an EXPANDED status runs the expansion again, and a SAVED
		// status reloads the file if it is at most a day old.
		if ( this.playlistExpandable )
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio501882_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if ( this.playlistExpandable && !Audio501882_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		// Cancelling lets the task's loop stop between tracks, since it checks isCancelled on each
		// iteration, before the cache service is unbound below.
		if ( this.cacheTask != null )
		{
			this.cacheTask.cancel( true );
			this.cacheTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if ( this.serviceBound )
		{
			unbindService( this.playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( this.cacheBound )
		{
			unbindService( this.cacheConnection );
			cacheBound = false;
		}

		if ( this.audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			this.audioServiceReceiver = null;
		}

		if ( this.ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( this.ringtoneReceiver );
			this.ringtoneReceiver = null;
		}

		if ( this.playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( this.playlistReceiver );
			this.playlistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again; clearing titleView also lets
		// updateSeekBar refill the title.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.displayRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor )
	{
		// A background of -1 means none was found; otherwise the controls bar takes the toolbar
		// color. The foreground value goes to applyToolbarColors, where -1 falls back to the
		// theme.
		if ( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( layout != null )
			{
				layout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarColors( foregroundColor );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields; both OK and cancel clear showingTrackInfo.
			case DIALOG_TRACKINFO:
			{
				this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( this.trackInfoView ).setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialogInterface, int whichButton )
							{
								showingTrackInfo = false;
							}
						} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						showingTrackInfo = false;
					}
				} ).create();

				break;
			}
			case DIALOG_METADATA:
			{
				// An indeterminate progress dialog; cancelling it cancels the metadata task,
				// clears the pending state and removes the dialog so the next show builds a fresh
				// one.
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						if ( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog( DIALOG_METADATA );
						}
					}
				} );

				break;
			}
			default:
			{
				dialog = super.onCreateDialog( id );

				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// The title is always shown, with fallback text when empty; every other field shows its
		// heading, divider and text only when its value is non-empty and is set to GONE otherwise.
		if ( id == DIALOG_TRACKINFO )
		{
			if ( this.showingTrackInfo && this.trackInfoView != null )
			{
				String s;
				TextView textView;

				textView = ( TextView ) this.trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					{
						s = trackInfoTitle;
					}
					else
					{
						s = getString( R.string.track_has_no_title );
					}

					textView.setText( s );
				}


				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null )
					{
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null )
					{
						artistLine.setVisibility( View.GONE );
					}
					if ( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null )
					{
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null )
					{
						albumLine.setVisibility( View.GONE );
					}
					if ( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null )
					{
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null )
					{
						yearLine.setVisibility( View.GONE );
					}
					if ( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						// The saved scroll is posted so it runs after the dialog's views have been
						// laid out.
						final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							scrollView.post( new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.GONE );
					}
					if ( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == DIALOG_METADATA )
		{
			// Preparing the progress dialog starts the fetch for pendingItem: live streams query
			// the stream URL unless it equals lastBadUrl, assets open a file descriptor under the
			// playlist folder, and other items are read from their path. Every result reaches
			// onTrackInfoLoaded.
			final AudioItem item = pendingItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					if ( isNewUrl( item.path ) )
					{
						this.pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask( new BackgroundTaskCallback<TrackMetadata>()
						{
							@Override
							public void onResult( TrackMetadata result )
							{
								onTrackInfoLoaded( item, result );
							}
						} );
						pendingTask = task;
						task.execute( item.path );
						return;
					}

					// A live stream whose URL equals lastBadUrl shows empty metadata without any
					// fetch.
					onTrackInfoLoaded( item, TrackMetadata.empty() );
					return;
				}

				this.pendingItem = item;
				BackgroundTaskCallback<TrackMetadata> fileMetadataCallback = new BackgroundTaskCallback<TrackMetadata>()
				{
					@Override
					public void onResult( TrackMetadata result )
					{
						onTrackInfoLoaded( item, result );
					}
				};
				if ( item.isAsset() )
				{
					AssetMetadataTask task = new AssetMetadataTask( fileMetadataCallback );
					this.pendingTask = task;
					try
					{
						String path = item.path;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder sounds and path boar.mp3 give sounds/boar.mp3; a null or
						// empty folder leaves the path unchanged.
						if ( folder != null && !"".equals( folder ) )
						{
							path = folder + '/' + path;
						}

						AssetFileDescriptor afd = this.getAssets().openFd( path );
						task.execute( afd );
						return;
					}
					catch ( IOException e )
					{
						// An asset that cannot be opened clears the pending state, and the
						// progress dialog is removed by a posted call that runs after this
						// preparation returns.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog( DIALOG_METADATA );
								}
							} );
						}
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask( fileMetadataCallback );
				this.pendingTask = task;
				task.execute( item.path );
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog( DIALOG_METADATA );
					}
				} );
			}
		}
	}

	/**
	 * Builds the dialog text from a track and its metadata. Any metadata object other than
	 * TrackMetadata.empty(), compared by identity, adds the fetched title and a stats block of
	 * online status, current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are always cleared, and the description comes from the item.
	 */
	private void fillTrackInfo( AudioItem item, TrackMetadata metadata )
	{
		String shoutcastText;
		if ( metadata != null && metadata != TrackMetadata.empty() )
		{
			String lineSep = System.getProperty( "line.separator" );
			// Example: track title Boar and a metadata title Live give Boar, two line separators,
			// then Live; an empty metadata title leaves just Boar.
			trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getTitle() : item.title;

			StringBuilder sb = new StringBuilder();
			// Any non-zero status selects the online text.
			sb.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) );
			sb.append( lineSep );
			sb.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) );
			sb.append( lineSep );
			sb.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) );
			sb.append( lineSep );
			sb.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) );
			sb.append( lineSep );
			sb.append( getString( R.string.metadata_bitrate, metadata.bitrate ) );
			shoutcastText = sb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending state at once, then posts the dialog swap to the handler so it runs on
	 * the main thread whatever thread the callback used: remove the progress dialog, fill the
	 * text, reset the scroll and show the info dialog.
	 */
	void onTrackInfoLoaded( final AudioItem item, final TrackMetadata metadata )
	{
		this.pendingTask = null;
		this.pendingItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( DIALOG_METADATA );
					fillTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACKINFO );
					isNewUrl( item.path );
				}
			} );
		}
	}

	/**
	 * Clears the pending metadata load, as onTrackInfoLoaded does.
	 */
	void cancelMetadataShow()
	{
		this.pendingTask = null;
		this.pendingItem = null;
	}

	/**
	 * Drops the track-info dialog, so that the next showDialog builds it anew.
	 */
	void removeTrackInfo()
	{
		removeDialog( DIALOG_TRACKINFO );
	}

	/**
	 * The track-info dialog shows the new metadata from its top.
	 */
	void showMetadata()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null URL other than lastBadUrl; null is never new.
	 */
	private boolean isNewUrl( String url )
	{
		return url != null && !url.equals( lastBadUrl );
	}

	/**
	 * Formats share text: the title with a parenthesised detail list, then the path if shareable,
	 * wrapped in listening_to. Example: title Grunt, artist Boar and album Woods give Grunt (Boar,
	 * Woods); with only an album it gives Grunt (Woods). A track without a title uses its raw
	 * path.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = title + " (";
					if ( hasArtist )
					{
						details = details + artist;
						if ( hasAlbum )
						{
							details = details + ", " + album;
						}
						if ( hasYear )
						{
							details = details + ", " + year;
						}
					}
					else if ( !hasAlbum )
					{
						if ( hasYear )
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if ( hasYear )
						{
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// A space separates the title from the path when the item is shareable.
				text = item.isShareable() ? ( title.length() > 0 ? title + " " : title ) + item.path : title;
			}
			else
			{
				String path = item.path;
				if ( path != null && path.length() > 0 )
				{
					text = item.path;
				}
			}
		}

		// The track text is wrapped in the listening_to format; empty text stays empty.
		return text.length() > 0 ? getString( R.string.listening_to, text ) : text;
	}

	/**
	 * True only when the service holds a list equivalent to this activity's list; seeking, prev,
	 * next, the pause button and every service broadcast handler depend on it.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Stores the request, then checks the storage permission. Without it, a rationale dialog is
	 * shown when Android advises one, where OK requests the permission and any other button or
	 * cancel clears the stored request; otherwise the permission is requested directly and the
	 * answer arrives in onRequestPermissionsResult. With it, the matching sound type is set at
	 * once and the stored request cleared.
	 */
	private void setRingtoneWithPermission( int requestCode, int trackIndex )
	{
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String rationaleMessage = this.getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions( Audio501882.this, permissions, permissionRequestCode );

								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;

								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog( rationaleMessage, onClickListener, onCancelListener );
				return;
			}

			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions( this, permissions, requestCode );
			return;
		}

		switch ( requestCode )
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// A grant sets the stored track with the sound type matching the request code; a denial
		// does nothing. The stored request is cleared in every case.
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				// An empty result array means the request was interrupted and counts as not
				// granted.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}

				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}

				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( this.permissionTrackIndex, RingtoneManager.TYPE_ALARM );
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// Before Android M the system-settings write needs no runtime grant, so it is treated as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			result = Settings.System.canWrite( this );
		}
		else
		{
			result = true;
		}

		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
		// device has none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Matches the mounted media state; read-only media does not qualify.
		return "mounted".equals( Environment.getExternalStorageState() );
	}

	/**
	 * Stores the request and explains the need; OK opens the system write-settings screen for this
	 * package and awaits it under REQUEST_WRITE_SETTINGS, while any other button or cancel clears
	 * the stored request.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		String rationaleMessage = this.getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int position )
			{
				switch ( position )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						settingsIntent.setData( Uri.parse( "package:" + getPackageName() ) );
						startActivityForResult( settingsIntent, REQUEST_WRITE_SETTINGS );

						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;

						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog( rationaleMessage, onClickListener, onCancelListener );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
	{
		// Both buttons share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, onClickListener ).setNegativeButton( android.R.string.cancel, onClickListener ).setOnCancelListener( onCancelListener ).create().show();
	}

	@Override
	public void onClick( View v )
	{
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// list; pause and stop forward to the service. Prev and next go through the service when
		// it holds this list; otherwise they only move the local cursor and redraw the list
		// without playing.
		if ( v != null )
		{
			int viewId = v.getId();
			switch ( viewId )
			{
				case R.id.play:
				{
					if ( this.audioService != null )
					{
						this.audioService.setPlaylist( this.playlist );
						this.audioService.playlistCursor = 0;
						Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
						intent.putExtra( "com.example.BoarSounds.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
						intent.putExtra( "com.example.BoarSounds.extra.PLAYER_TYPE", 0 );
						this.startService( intent );

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if ( this.audioService != null )
					{
						this.startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
					}

					break;
				}
				case R.id.stop:
				{
					if ( this.audioService != null )
					{
						this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
					}

					break;
				}
				case R.id.prev:
				{
					if ( isPlaylistActive() )
					{
						this.startService( new Intent( this.audioService.getPrevAction(), null, this, this.audioService.getClass() ) );
					}
					else if ( this.playlist != null )
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					break;
				}
				case R.id.next:
				{
					if ( isPlaylistActive() )
					{
						this.startService( new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() ) );
					}
					else if ( this.playlist != null )
					{
						this.playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					break;
				}
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				case R.id.indicator_shuffle:
				{
					Playlist.PlaylistMode mode = getPlaylistMode();
					if ( mode == Playlist.PlaylistMode.SEQUENTIAL )
					{
						mode = Playlist.PlaylistMode.SHUFFLE;
						setPlaylistMode( mode, getString( R.string.audio_shuffle_is_on ) );
					}
					else
					{
						mode = Playlist.PlaylistMode.SEQUENTIAL;
						setPlaylistMode( mode, getString( R.string.audio_shuffle_is_off ) );
					}
					break;
				}
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// the new mode each time.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch ( mode )
					{
						case OFF:
						{
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode( mode, getString( R.string.repeating_current_song ) );
							break;
						}
						case ONE_TRACK:
						{
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode( mode, getString( R.string.repeating_all_songs ) );
							break;
						}
						case ALL_TRACKS:
						{
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode( mode, getString( R.string.repeat_is_off ) );
							break;
						}
						default:
							break;
					}

					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
	 * tints it inactive.
	 */
	private void updateShuffleIcon( Playlist.PlaylistMode mode )
	{
		ImageButton button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			int color;
			switch ( mode )
			{
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveControlColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( inactiveControlColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to the local and service lists, stores it under PLAYLIST_MODE, updates the
	 * icon and shows the message. Switching to shuffle reshuffles the local list; the service list
	 * copies that order when its track count matches or it has no tracks, so both follow the same
	 * sequence, and otherwise shuffles itself.
	 */
	private void setPlaylistMode( Playlist.PlaylistMode mode, String message )
	{
		if ( this.playlist != null )
		{
			this.playlist.playlistMode = mode;
			if ( mode == Playlist.PlaylistMode.SHUFFLE )
			{
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if ( servicePlaylist != null )
		{
			servicePlaylist.playlistMode = mode;
			if ( mode == Playlist.PlaylistMode.SHUFFLE )
			{
				boolean copied = false;
				Playlist current = this.playlist;
				// Reuse the local shuffle order when it fits the service's track list
				if ( current != null && current.shuffleOrder != null
						&& ( servicePlaylist.items == null || servicePlaylist.items.size() == 0 || current.shuffleOrder.size() == servicePlaylist.items.size() ) )
				{
					// A copy, so later changes to one order leave the other untouched.
					servicePlaylist.shuffleOrder = new ArrayList<>( current.shuffleOrder );
					copied = true;
				}

				if ( !copied )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so loadPlaylistMode sees the new value at once.
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable and end
	 * up differing by their tint.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView view = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( view != null )
		{
			int color;
			switch ( mode )
			{
				case OFF:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveControlColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
					color = controlColor;
					break;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					view.setColorFilter( inactiveControlColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			view.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The mode is pushed to both the service and the local list, then stored under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon( getPlaylistMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing with the service
	 * holding this list, so playback from another list leaves the play button here.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean showPause = playing && isPlaylistActive();

		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * True only for a non-empty name whose file exists in the cache service's cache directory.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getCacheDirectory(), fileName ).exists();
	}

	/**
	 * Hands a new list to the service while keeping its place. When the local list differs from
	 * the service's field by field, the service list must be the same playlist as the new one or
	 * nothing changes; the playing track is then located in the new list and made current. The
	 * player state is copied and the service takes the new list.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.ensureLoaded();
				Playlist current = this.playlist;
				boolean same = true;
				if ( current != servicePlaylist )
				{
					if ( current instanceof Playlist )
					{
						if ( !ObjectUtils.equal( servicePlaylist.name, current.name ) || !ObjectUtils.equal( servicePlaylist.id, current.id )
								|| !ObjectUtils.equal( servicePlaylist.ownerClassName, current.ownerClassName ) || !ObjectUtils.equal( servicePlaylist.folder, current.folder )
								|| !ObjectUtils.equal( servicePlaylist.playlistMode, current.playlistMode ) || !ObjectUtils.equal( servicePlaylist.category, current.category )
								|| !ObjectUtils.equal( servicePlaylist.repeatMode, current.repeatMode ) || !ObjectUtils.equal( servicePlaylist.sourceName, current.sourceName )
								|| !ObjectUtils.equal( servicePlaylist.items, current.items ) || !ObjectUtils.equal( servicePlaylist.shuffleOrder, current.shuffleOrder ) )
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				if ( !same )
				{
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}

					// Find the track the service is playing in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if that entry still matches the current
					// item; otherwise the item is searched by equals and then by case-insensitive
					// path. Example: a current path X.MP3 found as x.mp3 at position 5 makes 5
					// current.
					if ( trackIndex == -1 || !AudioItem.matches( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
					{
						trackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							if ( newPlaylist.items != null )
							{
								int count = newPlaylist.items.size();
								for ( int i = 0; i < count; i++ )
								{
									if ( currentItem.equals( newPlaylist.items.get( i ) ) )
									{
										trackIndex = i;
										break;
									}
								}
							}

							if ( trackIndex == -1 )
							{
								String path = currentItem.path;
								if ( newPlaylist.items != null && path != null )
								{
									int count = newPlaylist.items.size();
									for ( int i = 0; i < count; i++ )
									{
										if ( path.equalsIgnoreCase( newPlaylist.items.get( i ).path ) )
										{
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					if ( newPlaylist.isValidIndex( trackIndex ) )
					{
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playlistCursor = 0;
		}
	}

	/**
	 * One Toast is reused with its text replaced, so rapid mode changes update a single toast
	 * instead of queueing several.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * -1 derives the active color from the toolbar theme's primary text color; any other value is
	 * used directly. The inactive color is the theme's secondary text color for that color, or
	 * equals it with no toolbar theme. Shuffle and repeat start inactive here and updateModeIcons
	 * retints them by mode.
	 */
	private void applyToolbarColors( int color )
	{
		if ( color == -1 )
		{
			int theme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, theme ) );
				this.controlColor = color;
			}
		}
		else
		{
			this.controlColor = color;
		}

		inactiveControlColor = this.controlColor;
		int theme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			inactiveControlColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, theme ), this.controlColor );
		}

		ImageView playView = ( ImageView ) findViewById( R.id.play );
		if ( playView != null )
		{
			playView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = ( ImageView ) findViewById( R.id.pause );
		if ( pauseView != null )
		{
			pauseView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleText = ( TextView ) findViewById( R.id.track_title );
		if ( titleText != null )
		{
			titleText.setTextColor( this.controlColor );
		}
		TextView currentText = ( TextView ) findViewById( R.id.time_current );
		if ( currentText != null )
		{
			currentText.setTextColor( this.controlColor );
		}
		ImageView prevView = ( ImageView ) findViewById( R.id.prev );
		if ( prevView != null )
		{
			prevView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextView = ( ImageView ) findViewById( R.id.next );
		if ( nextView != null )
		{
			nextView.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleView = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null )
		{
			shuffleView.setColorFilter( inactiveControlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatView = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeatView != null )
		{
			repeatView.setColorFilter( inactiveControlColor, PorterDuff.Mode.SRC_IN );
		}
		TextView totalText = ( TextView ) findViewById( R.id.time_total );
		if ( totalText != null )
		{
			totalText.setTextColor( this.controlColor );
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones, telephony, showing a toast for each failure. On success the item, the
	 * playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneFromItem( int index, int ringtoneType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( this.playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( index ) )
				{
					item = playlist.getItem( index );
				}

				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						String typeName = getRingtoneTypeName( ringtoneType );
						String msgText = getString( R.string.unable_to_set_live_stream, typeName );
						Toast.makeText( this, msgText, Toast.LENGTH_LONG ).show();
					}
					else
					{
						if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent msgIntent = new Intent( this, SetRingtoneService.class );
							msgIntent.putExtra( "com.example.BoarSounds.SetRingtoneService.AUDIO_ITEM", item );

							msgIntent.putExtra( "com.example.BoarSounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

							msgIntent.putExtra( "com.example.BoarSounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( msgIntent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName( ringtoneType );
			String msgText = getString( R.string.unable_to_set_no_external_storage, typeName );
			Toast.makeText( this, msgText, Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTime( String text )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	private void setCurrentTime( String text )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the text is saved and restored with the
	 * instance state.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;
		if ( titleView == null )
		{
			titleView = ( TextView ) findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}

	/**
	 * Moves the local cursor and takes the item from the adapter; with both an item and a service
	 * it hands the list over and sends PLAY for the index. Clearing titleView makes updateSeekBar
	 * refill the title. When not yet bound, the same intent is used to bind, and the seek bar
	 * waits for the connection callback.
	 */
	private void playTrack( int index )
	{
		if ( this.playlist != null )
		{
			this.playlist.setCurrentIndex( index );
		}

		PlaylistAdapter adapter = ( PlaylistAdapter ) this.recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null )
		{
			item = adapter.getItem( index );
		}

		if ( item != null && this.audioService != null )
		{
			this.audioService.setPlaylist( this.playlist );
			this.audioService.playlistCursor = 0;
			this.audioService.setShouldResume( false );

			Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
			intent.putExtra( "com.example.BoarSounds.extra.TRACK_INDEX", index );
			this.startService( intent );

			this.titleView = null;

			if ( !this.serviceBound )
			{
				this.serviceBinding = true;
				this.bindService( intent, this.playbackConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			this.updateSeekBar();
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName( int type )
	{
		int titleId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( titleId );
	}

	/**
	 * Registers with the manager a playlist carrying id, kind, modes and owner but no tracks set
	 * here, then asks it to expand the resource arrays into the playlist file and save afterwards.
	 * The result comes back as PLAYLIST_EXPANDED, and the refresh progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent( "com.example.BoarSounds.Audio501882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501882_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.id = "Audio501882/playlist_0";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio501882_PlaylistManager.setCurrentPlaylist( builder.build() );

		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501882_track_files );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501882_track_titles );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501882_track_descriptions );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501882_track_types );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.FILENAME", "Audio501882_playlist.json" );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( msgIntent );

		showRefreshAction();
	}

	/**
	 * Installs the adapter once and later only swaps its list, restores the scroll, then performs
	 * any pending automatic play.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist ) );
		}
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		restoreListPosition();

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				// Reads as stopped, or paused on a different list; a paused track of this list is
				// therefore not restarted.
				if ( audioService.isStopped() || audioService.isPaused() && !same )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else
			{
				if ( !needsInitialPlay )
				{
					// With no automatic play requested, needsInitialPlay is left as it was.
					return;
				}

				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !same )
				{
					playTrack( 0 );
				}
			}

			needsInitialPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A fixed preferences file name shared by every instance, unlike getPreferences used for
		// the scroll position.
		return this.getSharedPreferences( "com.example.BoarSounds.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * loadRepeatMode returns the stored value, or OFF by default, whenever preferences exist, so
	 * the playlist and service fallbacks apply only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if ( mode == null )
		{
			if ( this.playlist != null )
			{
				mode = this.playlist.repeatMode;
			}
			else if ( this.audioService != null )
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode mode = this.loadPlaylistMode();
		if ( mode == null )
		{
			if ( this.playlist != null )
			{
				mode = this.playlist.playlistMode;
			}
			else if ( this.audioService != null )
			{
				mode = this.audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
	}

	private Playlist.PlaylistMode loadPlaylistMode()
	{
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ? Playlist.PlaylistMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name() ) ) : null;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			// Defaults to 0, scrolling to the top on the first run.
			int index = prefs.getInt( "listIndex", 0 );
			if ( this.layoutManager != null )
			{
				this.layoutManager.scrollToPosition( index );
			}
		}
	}

	private void saveListPosition()
	{
		if ( this.layoutManager != null )
		{
			// -1 when no row is fully visible is stored as 0; the playlist's player state and
			// current index are stored alongside.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if ( this.playlist != null )
					{
						editor.putString( "playerState", this.playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if ( seekBar == null )
		{
			seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setCurrentTime( "0:00" );
	}

	private void startTimeBlink()
	{
		if ( progressBlinker != null )
		{
			DelayedRunner blinker = progressBlinker;
			// The running flag prevents a second post while one is already pending.
			if ( !blinker.running )
			{
				blinker.handler.postDelayed( blinker.runnable, blinker.delayMillis );
				blinker.running = true;
			}
		}
	}

	private void stopTimeBlink()
	{
		// Acts only when the time view exists, and leaves the view visible so stopping mid-blink
		// never hides the time.
		if ( progressBlinker != null && currentTimeView != null )
		{
			progressBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * With the menu item present its action view is expanded now and the pending flag cleared;
	 * otherwise progressRunning asks onCreateOptionsMenu to expand it later.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
		{
			pending = true;
		}

		progressRunning = pending;
	}

	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		progressRunning = false;
	}

	/**
	 * With this list active and a track loaded, the bar's max is the duration, progress and labels
	 * come from the service, the title is filled if missing or still reads no_track, and the
	 * one-second updater starts while playing. Otherwise the bar is disabled and reset, the title
	 * reads no_track, blinking stops and the list redraws.
	 */
	private void updateSeekBar()
	{
		this.seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( this.seekBar != null )
		{
			if ( audioService != null && isPlaylistActive() )
			{
				this.seekBar.setEnabled( true );
				if ( audioService.hasCurrentTrack() )
				{
					this.seekBar.setMax( audioService.getDuration() );
					if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					String positionText;
					if ( position != -1 )
					{
						this.seekBar.setProgress( position );
						positionText = TimeFormatter.format( position );
					}
					else
					{
						this.seekBar.setProgress( 0 );
						positionText = "0:00";
					}
					setCurrentTime( positionText );

					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

					if ( audioService.isPlaying() )
					{
						this.seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					this.seekBar.setProgress( 0 );
				}

				this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
					{
						// fromUser filters out the progress updates set by code, so only user
						// drags seek the service.
						if ( fromUser && audioService != null )
						{
							if ( isPlaylistActive() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar bar )
					{
					}

					@Override
					public final void onStopTrackingTouch( SeekBar bar )
					{
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
				return;
			}

			this.seekBar.setEnabled( false );
			this.seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * maxAge travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent msgIntent = new Intent( "com.example.BoarSounds.Audio501882.PlaylistManager.action.LOAD", null, this, Audio501882_PlaylistManager.class );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.FILENAME", "Audio501882_playlist.json" );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( msgIntent );
	}

	private void savePlaylist()
	{
		Intent msgIntent = new Intent( "com.example.BoarSounds.Audio501882.PlaylistManager.action.SAVE", null, this, Audio501882_PlaylistManager.class );
		msgIntent.putExtra( "com.example.BoarSounds.PlaylistManager.extra.FILENAME", "Audio501882_playlist.json" );
		// The list reaches the manager through its static current-playlist slot, not through the
		// intent.
		Audio501882_PlaylistManager.setCurrentPlaylist( playlist );
		startService( msgIntent );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = ( LinearLayout ) this.findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, adLayout );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.example.BoarSounds.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.example.BoarSounds.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace this list with the manager's current list, reapply the stored
	 * modes, sync the service and redraw; LOADED also saves the list and refreshes the seek bar,
	 * and EXPANDED hides the progress. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, Intent intent )
		{
			String action = intent.getAction();
			boolean updateService = true;
			if ( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// The check runs before the local list is replaced, so it compares the service's
				// list with the previous local one.
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio501882_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if ( updateService )
					{
						// updateService can only be true with a service present, because a null
						// service set it false above.
						audioService.setPlaylist( playlist );
						audioService.playlistCursor = 0;
					}

					updateSeekBar();
					if ( audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlayerState.Paused )
					{
						startTimeBlink();
					}
				}
			}
			else if ( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio501882_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIcons();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playlistCursor = 0;
					}
				}

				hideRefreshAction();
			}
			else if ( !"com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.example.BoarSounds.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// valueOf throws if the status string is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Broadcasts while the service plays another list are ignored, so this screen mirrors
			// only its own playback.
			if ( !isPlaylistActive() )
			{
				return;
			}

			if ( "com.example.BoarSounds.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.example.BoarSounds.extra.STATE" );
				intent.getIntExtra( "com.example.BoarSounds.extra.PLAYER_TYPE", 0 );
				// Preparing shows the title, the pause button and a zeroed time; Stopped resets
				// the bar and blanks the title unless it reads no_track; Playing resyncs through
				// updateSeekBar; Paused shows play and blinks the time. The list redraws after any
				// state change.
				switch ( AudioService.PlayerState.valueOf( state ) )
				{
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopTimeBlink();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopTimeBlink();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons( true );
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startTimeBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ( "com.example.BoarSounds.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The bar and label follow SEEK_POSITION, defaulting to 0, without querying the
				// service.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.example.BoarSounds.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				return;
			}

			if ( "com.example.BoarSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.example.BoarSounds.extra.NOW_PLAYING_TEXT" );
				if ( text != null && text.length() != 0 )
				{
					// Non-empty text is blanked while the service is stopped unless the title
					// already reads no_track; missing or empty text becomes no_track.
					if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						text = "";
					}
				}
				else
				{
					text = getString( R.string.no_track );
				}

				setTrackTitle( text );
				return;
			}

			if ( !"com.example.BoarSounds.broadcast.TRACK_CHANGED".equals( action )
					&& "com.example.BoarSounds.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.example.BoarSounds.extra.ERROR_MESSAGE" );
				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
		}
	}

	/**
	 * Reconciles each row's cache entry with the files on storage and with what the service is
	 * playing, on a background thread, and redraws the list afterwards if any entry changed; the
	 * result is a Boolean.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio501882 activity;

		@Override
		protected final Object doInBackground( Object[] args )
		{
			Playlist playlist = activity.playlist;
			boolean listChanged = false;
			if ( playlist != null && activity.audioCacheService != null )
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only media still allows reading cached files, so it counts as available.
				boolean storageAvailable = "mounted".equals( storageState ) || "mounted_ro".equals( storageState );
				boolean downloadsAllowed = NetworkUtils.isConnected();

				if ( activity.audioService != null )
				{
					boolean serviceHasList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					AudioItem playItem;
					if ( serviceHasList )
					{
						playItem = activity.audioService.getCurrentItem();
					}
					else
					{
						playItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					listChanged = false;
					for ( int i = 0; i < count && !this.isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String path = item.path;
							boolean isDisplayedItem;
							if ( playItem != null && item.path != null && playItem.path != null )
							{
								// Paths are normalised and compared ignoring case, so two
								// spellings of the same file match.
								isDisplayedItem = AudioItem.normalizePath( item.path ).equalsIgnoreCase( AudioItem.normalizePath( playItem.path ) );
							}
							else
							{
								isDisplayedItem = false;
							}

							if ( activity.audioCacheService.hasItem( path ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( path );
								// A downloaded flag whose file is gone or unreachable is cleared;
								// a DOWNLOADED state without the flag gets the flag if the file
								// exists, otherwise the state returns to NONE.
								if ( cacheItem.downloaded )
								{
									if ( !( storageAvailable && activity.isCachedFileAvailable( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setItemFlag( path, false );
										listChanged = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( storageAvailable && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemFlag( path, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.NONE );
									}
									listChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED remote, non-live items resume downloading when connected;
								// PLAYING or STREAMING marks on items the service is not on become
								// STOPPED.
								if ( downloadsAllowed && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isRemote() && !item.type.isLiveStream() )
									{
										activity.audioCacheService.downloadSimple( item.path );
									}
								}
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
										&& ( !serviceHasList || !isDisplayedItem ) )
								{
									activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.STOPPED );
									listChanged = true;
								}
							}

							// The item the service is on becomes STREAMING, PLAYING or PAUSED; a
							// stopped service leaves it untouched through continue.
							if ( serviceHasList && isDisplayedItem )
							{
								CacheItem.CacheState newState;
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if ( !activity.audioService.isPaused() )
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus( path, newState );
								listChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run, and the continue statements
					// skip setting listChanged for entries that are already consistent.
					int count = activity.playlist.size();
					listChanged = false;
					for ( int i = 0; i < count && !this.isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String path = item.path;
							if ( activity.audioCacheService.hasItem( path ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( path );
								if ( cacheItem.downloaded )
								{
									if ( storageAvailable && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										continue;
									}
									activity.audioCacheService.setItemFlag( path, false );
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									if ( storageAvailable && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemFlag( path, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.NONE );
									}
								}
								listChanged = true;
							}
						}
					}
				}
			}

			return listChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean listChanged = ( Boolean ) result;
			// No redraw after cancellation; onStop cancels the task.
			if ( !this.isCancelled() && listChanged && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
