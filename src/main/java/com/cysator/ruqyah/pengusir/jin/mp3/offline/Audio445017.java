/*
 * An Android screen that shows a fixed audio playlist with play, pause, previous, next, shuffle,
 * repeat and seek controls. The playlist comes from a saved file through
 * Audio445017_PlaylistManager, or is built from string-array resources when no saved file exists.
 * The screen binds to AudioService for playback and to AudioCacheService for downloads and cache
 * status, and registers local broadcast receivers in onStart that keep the seek bar, time labels,
 * title and list rows in step with them. onStop saves the playlist, unbinds both services and
 * unregisters the receivers. Context menu entries and the dialogs set sounds as ringtones, share
 * tracks and show track details, moving through runtime permission and write-settings round trips
 * when those are needed.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.Manifest;
import android.app.AlertDialog;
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
 * Lint's CommitPrefEdits check is silenced here. Every SharedPreferences editor opened in this
 * class is finished with commit(), which writes on the calling thread and returns only after the
 * write.
 */
@android.annotation.SuppressLint({"CommitPrefEdits"})
public class Audio445017 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextListener {
	
	// A single static checker is shared by all instances. isParentReachable asks it whether the
	// parent screen can be reached, passing this activity and the "material" key.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// -1 means the app-name resource has not been looked up yet. onCreate fills it once through
	// AppInfo.getAppNameResId, and the share paths pass it to AppInfo.getAppName when they have no
	// track text to share.
	int appNameResId = -1;
	// The context menu id (ringtone, notification or alarm) and the playlist index, kept while a
	// permission request or the system write-settings screen is open. -1 in either field means
	// nothing is pending, and onActivityResult resumes only when both are set.
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	// Starts as STREAM and is replaced in every onStart with the value from
	// PodcastPreferences.getPlayerMode.
	private PlayerMode playerMode = PlayerMode.STREAM;
    // Created lazily by showToast and reused for later messages, so the text is swapped on the
    // same Toast object rather than a new one being built each time.
    private Toast toast = null;
    // Tint values for the player controls. These starting values stay in effect until
    // applyToolbarColors runs, which onCreate does with -1 and onToolbarSwatchReady does again
    // with the swatch's dark color.
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    // Set only by onToolbarSwatchReady when the swatch supplies a primary color other than -1, and
    // used as the background of the music controls bar.
    private int toolbarColor;
    // Holds whatever setTrackTitle last shown, even if the title view was missing at the time.
    // Several paths compare it with R.string.no_track to decide whether to keep or blank the
    // title, and it is saved under KEY_STATUS_TEXT for recreation.
    private String statusText;
	
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio445017_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	
	// Bundle keys for onSaveInstanceState and onCreate. Each key must be identical in the put and
	// the get, or the value is silently read back as its default.
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_LAST_HTML = "LastBad7Html";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_STATUS_TEXT = "StatusText";
	
	// Name of the preferences file that holds the shuffle and repeat modes. It is separate from
	// getPreferences(MODE_PRIVATE), which savePlaybackState uses for the list scroll position and
	// the track state.
	private static final String PREFS_FILE = "com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioActivity";
	// Both values are stored as enum names and parsed back with valueOf in getShuffleMode and
	// getRepeatMode.
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	// Menu group ids. onCreateContextMenu adds entries with one of these as the group and the
	// playlist index as the item id, and onContextItemSelected switches on the group. Values 1 to
	// 3 also serve as runtime permission request codes.
	static final private int CONTEXT_MENU_RINGTONE = 1;
	static final private int CONTEXT_MENU_NOTIFICATION = 2;
	static final private int CONTEXT_MENU_ALARM = 3;
	static final private int CONTEXT_MENU_SHARE = 4;
	static final private int CONTEXT_MENU_TRACK_INFO = 6;
	// Ids for the download, play, pause, stop, rewind and cache-removal actions, each handled in
	// onContextItemSelected.
	static final private int CONTEXT_MENU_DOWNLOAD = 11;
	static final private int CONTEXT_MENU_DOWNLOAD_NOW = 12;
	static final private int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final private int CONTEXT_MENU_PLAY = 14;
	static final private int CONTEXT_MENU_PLAY_NOW = 15;
	static final private int CONTEXT_MENU_PAUSE = 16;
	static final private int CONTEXT_MENU_STOP = 17;
	static final private int CONTEXT_MENU_REWIND = 18;
	static final private int CONTEXT_MENU_UNCACHE = 19;
	
	// Request code passed to startActivityForResult when the system write-settings screen is
	// opened. onActivityResult checks it to continue the pending ringtone request.
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50; 
	// Ids for the managed dialogs. showDialog creates each one through onCreateDialog, and
	// onPrepareDialog fills in its content before it is shown.
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// The playlist shown in the list. When the playback service already holds an equivalent
	// playlist, onServiceConnected swaps in the service's own instance.
	private Playlist playlist;
	// True when a saved playlist file exists. It makes onStop save the playlist and onRestart
	// reload or re-expand it, and it is kept across recreation.
	private boolean playlistExpandable;
	
	// Switches for the context menu entries and the share action. All are true here, and each is
	// checked both when the menu is built and when an entry is selected.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	
	// serviceBound turns true only once the connection callback has run. serviceStarted turns true
	// whenever bindService is called with playbackConnection, and onStop unbinds whenever
	// serviceStarted is set.
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	// Receives the playback service once binding completes. It then syncs the screen and the
	// service's playlist, and consumes any pending auto-play request.
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName c, IBinder b) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.

			audioService = (AudioService) ((ServiceBinder) b).serviceReference.get();
			serviceBound = true;
			
			// refresh the user interface to reflect the playback state of the service
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases for the hand-over. If the service has no playlist or an empty one, it
			// gets this one with auto-play off. If it holds an equivalent playlist, this screen
			// adopts the service's instance so the rows show its current index and state. If it
			// holds a different, non-empty playlist, the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean isSame = playlist.isSameAs(servicePlaylist);
					if (isSame) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// autoPlayTrack comes from the launching intent and is used at most once.
				// autoPlayPending plays the first track instead. Both are cleared after use, so a
				// later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					// if the activity was instructed to auto-play a track ...
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// start playing the first track in the playlist
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Run last, so the shuffle and repeat indicators show the modes stored in preferences
			// after the playlist exchange above.
			refreshModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName c) {
			// Only the flag is cleared. audioService keeps its reference, so the null checks
			// elsewhere still pass after a disconnection.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	// Receives the cache service once binding completes. It selects the shared cache file, asks
	// AudioCacheLoader to bring in this screen's own cache file, and then starts a status
	// reconciliation.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName c, IBinder b) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceReference.get();
			cacheBound = true;
			
			// Makes "audio_cache.dat" the service's current file. With no cache map yet it is
			// selected with the flag false. If another named file is current, that file's map is
			// stored with putCacheMap and reloaded before the switch. If the current name is
			// empty, the switch passes true.
			AudioCacheService service = audioCacheService;
			String fileName = "audio_cache.dat";
			if (fileName.length() > 0) {
				if (service.cacheMap == null) {
		    		service.setCurrentFile(fileName, false);
				} else if (!fileName.equals(service.currentFileName)) {
		    		if (service.currentFileName == null || service.currentFileName.length() <= 0) {
			    		service.setCurrentFile(fileName, true);
		    		} else {
		    			AudioCacheService.putCacheMap(service.currentFileName, service.cacheMap);
			    		service.loadCache(service.currentFileName);
			    		service.setCurrentFile(fileName, false);
		    		}
				}
			}
			
			// The per-screen file "Audio445017_cache.dat" is handed to AudioCacheLoader with
			// MERGE_AND_DELETE set, but only when the service reports it is not loaded and it is
			// not already the current file.
			service = audioCacheService;
			fileName = "Audio445017_cache.dat";
			if (fileName.length() > 0) {
				if (!AudioCacheService.isLoaded(service, fileName)) {
					if (!fileName.equals(service.currentFileName)) {
						Intent intent = new Intent(service, AudioCacheLoader.class);
						intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", fileName);
						intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", true);
						service.startService(intent);
					}
				}
			}
			// A new reconciliation task is started for every connection. owner must be set before
			// execute, because doInBackground reads all of its state through owner.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.owner = Audio445017.this;
			cacheStatusTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName c) {
			// Clears the bound flag and the loader. audioCacheService still holds the old service
			// reference afterwards.
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	// Runs on a background thread and brings each playlist item's cache entry in line with the
	// files on external storage and with the playback service's state. It returns a Boolean
	// telling whether any entry was modified, and a true result makes onPostExecute redraw the
	// list.
	final class CacheStatusTask extends AsyncTask {
		Audio445017 owner;

		@Override
		protected final void onPostExecute(Object result) {
			// The value is a boxed boolean from doInBackground. onPostExecute is not called for a
			// cancelled task, and the isCancelled check also covers cancellation that happens
			// late.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist is read once for the null check, but the loops below read
			// owner.playlist again, so they use whatever the field holds at that moment.
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if (playlist != null && owner.audioCacheService != null) {
				// Storage counts as available when it is mounted either read-write or read-only,
				// which is enough to check whether cached files exist. Write access is checked
				// separately and matters only for re-queueing downloads.
				String storageState = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
				storageAvailable = storageAvailable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				
				boolean storageWritable = ExternalStorage.isWritable();

				// With a bound playback service, the current track's playback state is also
				// mirrored into the cache. Without one, only the file checks in the branch below
				// run.
				if (owner.audioService != null) {
					// When the service plays some other playlist, an empty placeholder item is
					// compared instead of the real current item, so the same-track test is only
					// meaningful for this playlist.
					boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (currentPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = owner.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						String uri = listItem.uri;
						
						boolean isSameTrack = false;
						if (currentItem != null && listItem.uri != null && currentItem.uri != null) {
							// Both uris are normalized and compared ignoring case. Two entries
							// that differ only in letter case therefore count as the same track.
							isSameTrack = AudioItem.normalize(listItem.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
						}

						// Only items the cache service already knows are touched. Unknown uris are
						// skipped, apart from the playback mirroring further down.
						if (owner.audioCacheService.isLoaded(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// A flagged item whose file is gone, or whose storage is not
							// available, has its flag cleared. A flagged item whose file exists is
							// left as it is.
							if (cacheItem.pinned) {
								if (!(storageAvailable && owner.cachedFileExists(cacheItem.path))) {
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (storageAvailable && owner.cachedFileExists(cacheItem.path)) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								changed = true;
							}

							CacheItem.Status cacheStatus = cacheItem.status;
							// With writable storage, queued remote tracks that are not live are
							// handed to the queue again.
							if (storageWritable && cacheStatus == CacheItem.Status.QUEUED) {
								if (listItem.isRemote() && !listItem.type.isLive()) {
									owner.audioCacheService.downloadItem(listItem.uri);
								}
							} else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
									&& (!currentPlaylist || !isSameTrack)) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current track takes STREAMING or PLAYING while it plays and PAUSED
						// while paused. When the service is neither playing nor paused, continue
						// skips the update and leaves the status set above.
						if (currentPlaylist && isSameTrack) {
							// mirror the service's playback state on the current track
							CacheItem.Status playbackStatus;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playbackStatus = CacheItem.Status.STREAMING;
								} else {
									playbackStatus = CacheItem.Status.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								playbackStatus = CacheItem.Status.PAUSED;
							}
							owner.audioCacheService.setItemStatus(uri, playbackStatus);
							changed = true;
						}
					}
				} else {
					// The same storage rules as in the branch above, written with continue. For
					// example, a flagged item whose file exists hits continue and does not set
					// changed, while every other loaded item that reaches the bottom does.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = owner.playlist.getItem(i);
						if (listItem == null) {
							continue;
						}
						String uri = listItem.uri;
						
						if (owner.audioCacheService.isLoaded(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (storageAvailable && owner.cachedFileExists(cacheItem.path)) {
									continue;
								}
								owner.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && owner.cachedFileExists(cacheItem.path)) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		
		/**
		 * Left empty, so a cancelled run only stops the loops through their isCancelled checks and
		 * never redraws the list.
		 */
		@Override 
		protected final void onCancelled() {
		}
	}
	private CacheStatusTask cacheStatusTask;
	private CacheLoader cacheLoader;

	// When true, the first track is played once both the service and the playlist are ready.
	// onCreate clears it, and it is cleared again after each use.
	private boolean autoPlayPending;
	// Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	private boolean configChanging;
	
	// Each run flips the current-time label between visible and invisible. startBlinking schedules
	// it through the controller's handler, and stopProgressTimer removes it and forces the label
	// visible again.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// code to blink the time indicator when playback is paused
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? 
						View.VISIBLE : 
						View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Starts false, so the first blink run hides the label and sets the flag to true, and the next
	// run shows it again.
	private boolean blinkVisible = false;
	
	// Created together with the activity, so posted runnables run on the main thread.
	// showTrackInfo and onPrepareDialog use it to touch dialogs from callbacks.
	private final Handler handler = new Handler();
	// Moves the seek bar and the time label to the service's position, then posts itself again
	// 1000 ms later, but only while the service is playing. A position of -1 shows "0:00".
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {
	        // run on UI thread	    	
	        if (audioService != null) {
	        	if (seekBar != null) {
			        int loc = audioService.getPosition();
			        if (loc != -1) {
			        	seekBar.setProgress(loc);
			        	setCurrentTime(TimeFormatter.format(loc));
			        } else {
			        	seekBar.setProgress(loc);
			        	setCurrentTime("0:00");
			        }
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
			        }
	        	}
	        }
	    }
	};
	
	// The views are looked up on first use. trackTitleView and seekBar are set to null in onStop,
	// and trackTitleView also in playTrack, so the next use finds them again.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private AudioService audioService;
	// Registered in onStart and unregistered and set to null in onStop. A null value therefore
	// means no receiver is registered.
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	        String action = intent.getAction();
	        
	        // exit if it is playback from a different folder
	        if (!Audio445017.this.isPlayingThisPlaylist())
	        	return;
	        
	        if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.STATE");
				// The extra must be the name of an AudioService.PlaybackState constant. valueOf
				// throws for any other string, including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While a track prepares, the title is taken from the service, the pause
					// button is shown, blinking stops, and the position resets to 0:00.
					case Preparing:
						// refresh progress display
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						Audio445017.this.updatePlayPauseButtons(true);
    		        	Audio445017.this.stopProgressTimer();
    		        	if (seekBar != null) {
    		        		seekBar.setProgress(0);
    		        	}
			        	Audio445017.this.setCurrentTime("0:00");
						break;
					case Stopped:
						// refresh progress display
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
				        	seekBar.setProgress(0);
				        }
			        	Audio445017.this.setCurrentTime("0:00");
    		        	Audio445017.this.updatePlayPauseButtons(false);
    		        	Audio445017.this.stopProgressTimer();
    		        	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    		        		setTrackTitle("");
    		        	}
    		        	break;
					case Playing:
						// refresh progress display
						Audio445017.this.refreshPlaybackUi();
						Audio445017.this.updatePlayPauseButtons(true);
						Audio445017.this.stopProgressTimer();
						break;
					case Paused:
    		    		Audio445017.this.updatePlayPauseButtons(false);
    		    		Audio445017.this.startBlinking();
			        	break;
					default:
						break;
				}
				
				// Every state change redraws the list so each row can show the new playback marks.
				// This relies on recyclerView, which onCreate sets.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
	            
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
		        // Update the seekBar (and time label)
				if (seekBar != null) {
			        // The position extra is in the same units as getPosition and getDuration,
			        // which set the seek bar's progress and maximum. A missing extra reads as 0.
			        int loc = intent.getIntExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(loc);
		        	Audio445017.this.setCurrentTime(TimeFormatter.format(loc));
				}
	        	
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String text = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.NOW_PLAYING_TEXT");
	        	// Empty text shows the no-track string. A non-empty text after a stop is blanked
	        	// unless the title already shows the no-track string, matching the Stopped case
	        	// above.
	        	if (text == null || text.length() == 0) {
	        		text = getString(R.string.no_track);
	        	} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped 
	        			&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			// playback has been stopped and the status shows something other than no track
	        			text = "";
	        	}
	        	Audio445017.this.setTrackTitle(text);
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.ERROR".equals(action)) {
	        	// Errors reuse the title line. A broadcast without a message leaves the title as
	        	// it is.
	        	String message = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ERROR_MESSAGE");
	        	if (message != null) {
	        		setTrackTitle(message);
	        	}
	        }
	    }
	}
	
	// Handles results from Audio445017_PlaylistManager. Loaded or expanded playlists replace the
	// current one, a missing saved file leads to expansion, and expansion errors stop the refresh
	// spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	        String action = intent.getAction();
	        
	        if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// if playback is already in progress for this playlist, the loaded playlist
	        	// is handed to the audio service as well
	        	boolean playlistIsPlaying = audioService != null && 
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	        	
	        	// Save the repeat and shuffle mode that is currently in effect
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	// The manager hands over the result through its static current playlist, not
	        	// through the intent's extras.
	        	Playlist audioPlaylist = Audio445017_PlaylistManager.getCurrentPlaylist();
	        	if (audioPlaylist != null) {
	        		
	        		// re-apply the current repeat and shuffle mode,
	        		// which may have changed since the file was saved
	        		playlist = audioPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		// transferPlaylist runs first, so the new playlist's current index points at
	        		// the service's current track before the list draws it. savePlaylist then
	        		// writes the playlist back with the re-applied modes.
	        		transferPlaylist(playlist);
	        		refreshPlaylistView();
	        		refreshModeIndicators();
	        		savePlaylist();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
				    // make sure track time and title are up-to-date
		    		refreshPlaybackUi();
	                
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
	        	}
	        	
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	
	        	// the saved playlist could not be loaded, so expand the playlist definition
	        	expandPlaylist();
	        	
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            
	        	// Mirrors the loaded case, but this branch does not call savePlaylist.
	        	// expandPlaylist already asked the manager to save by sending SAVE_AFTER_EXPANDING
	        	// true.
	        	boolean playlistIsPlaying = audioService != null && 
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	        	
	        	// Save the repeat and shuffle mode that is currently in effect
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	Playlist audioPlaylist = Audio445017_PlaylistManager.getCurrentPlaylist();
	        	if (audioPlaylist != null) {
	        		
	        		playlist = audioPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		transferPlaylist(playlist);
	        		refreshPlaylistView();
	        		refreshModeIndicators();
					
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
	        	}
        		
				// Reached even when the manager has no current playlist, so a failed hand-over
				// still ends the spinner.
				Audio445017.this.stopRefreshSpin();
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusString = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
	        		// The status must be a PlaylistStatus constant name. Only ERROR_EXPANDING
	        		// changes anything here, by stopping the spinner; load and save errors leave
	        		// the screen as it is.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		switch(status) {
	        			case ERROR_LOADING :
	        			case ERROR_SAVING :
	        				break;
	        			case ERROR_EXPANDING :
	    	                Audio445017.this.stopRefreshSpin();
	        				break;
	        			default :
	        				break;
	        		}
	        	}
			}
	    }
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Both outcomes of SetRingtoneService are received here but leave the screen unchanged.
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	        String action = intent.getAction();
	        
	        if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	// Local broadcasts stay inside this app's process. The manager is fetched in onCreate, which
	// the lifecycle runs before onStart registers and onStop unregisters the receivers.
	private LocalBroadcastManager broadcastManager;
	
	// trackInfoView is inflated by onCreateDialog. The string fields hold the dialog's sections so
	// they can be saved in onSaveInstanceState and restored in onCreate.
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// The task collecting track details for the progress dialog. Cancelling the dialog or
	// destroying the screen cancels it, and showTrackInfo clears the field.
	BackgroundTask currentTask;
	// Declared volatile, so a write from any thread is seen by isNewHtml, which treats a uri equal
	// to this value as already fetched. It is saved and restored with the instance state.
	volatile String lastHtml;
	// The item whose details are being collected. It is saved as a parcelable, and a restored
	// value makes onCreate treat the track info request as still open.
	AudioItem pendingTrackItem;
	
	// The display rotation recorded in onCreate, or -1 if no display was returned.
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	// Non-null only after onCreateOptionsMenu has run while needRefreshAction was set.
	// startRefreshSpin sets progressStartPending while this field is null, and the menu callback
	// starts the spin later.
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;
	// Set true when the track info dialog is shown, and false when it is closed with OK or
	// cancelled. It is kept across recreation.
	boolean showingTrackInfo;

	// Asks the playlist manager to rebuild the playlist from the track resources. A fresh playlist
	// with the current modes is installed as the manager's current playlist before the service
	// starts, the four string-array ids and the file name go along with the request, and the
	// refresh spinner starts.
	private void expandPlaylist() {
		Intent intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445017_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	// The same id and class-name playlistId that onCreate uses. playlistId also travels with
    	// the download auto-play intent so the service can tell which playlist to load.
    	builder.id = "Audio445017/playlist_869946_622955_445017";
    	builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    	builder.defaultShuffleMode = getShuffleMode();
    	builder.defaultRepeatMode = getRepeatMode();
    	builder.playlistId = getClass().getName();
    	Playlist expandedPlaylist = builder.build();
        Audio445017_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    	intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445017_track_files);
    	intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445017_track_titles);
    	intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445017_track_descriptions);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445017_track_types);
    	intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILENAME", "Audio445017_playlist.json");
    	intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	this.startRefreshSpin();
	}
	
	// Fires when the cache service reports its data loaded, and starts a new reconciliation run so
	// the rows match the fresh cache state.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The cache is in memory now: reconcile the list with it.
	    	cacheStatusTask = new CacheStatusTask();
	    	cacheStatusTask.owner = Audio445017.this;
	    	cacheStatusTask.execute();
	    }
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	// Returns "audio_event", built from the lower-cased word "Audio".
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	// statusText is updated even when the title view cannot be found yet, so the text still
	// survives in the saved state and in the comparisons made elsewhere.
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	// Rebuilds the player bar from the service. The seek bar is always looked up again, because
	// onStop clears it. When the service plays this playlist, the bar is enabled and filled from
	// the service; otherwise every control is reset to the no-track state.
	private void refreshPlaybackUi() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values are positions in the
					// service's units. The title is replaced only when none is shown or the
					// no-track text is showing, so an error or status message is kept.
					seekBar.setMax(audioService.getDuration());
					if (this.trackTitleView == null || this.statusText == null 
							|| this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position, and the bar and label then
					// show the start.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				

    			// A new listener is installed on every refresh. Only changes made by the user
    			// seek, and only while the service plays this playlist; the time label follows the
    			// thumb whenever a service is bound.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					if (fromUser) {
    						if (audioService != null) {
    							if (isPlayingThisPlaylist()) {
    								audioService.seekTo(progress);
    							}
    					        Audio445017.this.setCurrentTime(TimeFormatter.format(progress)); 	
    						}
    					}
    				}

    				@Override
    				public final void onStartTrackingTouch(SeekBar seekBar) {
    				}

    				@Override
    				public final void onStopTrackingTouch(SeekBar seekBar) {
    				}
    				
    			});
    			
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopProgressTimer();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	// Exactly one of the two buttons is visible when both exist. Pause shows only when playing is
	// true and the service plays this playlist, so with another playlist playing the play button
	// stays visible.
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Returning here skips the line below that would hide the pause button again.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
	}

	// The running flag stops a second call from posting the blink runnable twice. The controller's
	// handler, runnable and interval are used directly.
	private void startBlinking() {
		if (blinkController != null) {
			BlinkController controller = blinkController;
			if (!controller.running) {
				controller.handler.postDelayed(controller.runnable, controller.interval);
				controller.running = true;
			}
		}
	}

	// Does nothing while the time label has not been looked up, since there is nothing to make
	// visible. Otherwise it removes the pending blink and leaves the label shown.
	private void stopProgressTimer() {
    	if (blinkController != null && currentTimeView != null) {
    		BlinkController controller = blinkController;
    		controller.handler.removeCallbacks(controller.runnable);
    		controller.running = false;
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
	}

	private void refreshModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Returns false without a bound cache service. A null or empty path also counts as missing.
	private boolean cachedFileExists(String path) {
		// A null or empty path counts as missing.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Builds the share line for an item. For example, title "T", artist "B", no album, year "Y"
	// gives "T (B, Y)", and album "A" alone gives "T (A)". When the item has a source, a space and
	// its uri follow. Without a title, the uri alone is used.
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// append the available details in parentheses, separated by commas
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasSource() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	// With a non-empty TrackResult (compared by reference against TrackResult.empty()), the title
	// gains the stream title after a blank line and the server details fill the shoutcast block.
	// Artist, album and year are always cleared, so those sections stay hidden.
	private void setTrackInfo(AudioItem item, TrackResult result) {
		String shoutcast;
		if (result != null && result != TrackResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getStreamTitle().length() > 0
					? item.title + separator + separator + result.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(result.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.totalListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The task and pending fields are cleared at once, so a save that happens now does not restart
	// the fetch. The dialog work is posted to the main-thread handler: drop the progress dialog,
	// fill the fields, reset the scroll, show the info dialog.
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio445017.this.removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio445017.this.showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch(id) {
        	case DIALOG_TRACK_INFO :
        		// Each section's heading, divider and text are shown or hidden together, depending
        		// on whether its string is non-empty. An empty title falls back to
        		// track_has_no_title.
        		if (showingTrackInfo && trackInfoView != null) {
        			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        			if (titleView != null) {
    	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    	        			titleView.setText(trackInfoTitle);
    	            	} else {
    	            		titleView.setText(getString(R.string.track_has_no_title));
    	            	}
        			}
        			
        			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        			View artistLine = trackInfoView.findViewById(R.id.artist_line);
        			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            			if (artistHeading != null) {
            				artistHeading.setVisibility(View.VISIBLE);
            			}
            			if (artistLine != null) {
            				artistLine.setVisibility(View.VISIBLE);
            			}
            			if (artistText != null) {
            				artistText.setText(trackInfoArtist);
            				artistText.setVisibility(View.VISIBLE);
            			}
	            	} else {
            			if (artistHeading != null) {
            				artistHeading.setVisibility(View.GONE);
            			}
            			if (artistLine != null) {
            				artistLine.setVisibility(View.GONE);
            			}
            			if (artistText != null) {
            				artistText.setVisibility(View.GONE);
            			}
	            	}

	            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        			View albumLine = trackInfoView.findViewById(R.id.album_line);
        			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            			if (albumHeading != null) {
            				albumHeading.setVisibility(View.VISIBLE);
            			}
            			if (albumLine != null) {
            				albumLine.setVisibility(View.VISIBLE);
            			}
            			if (albumText != null) {
            				albumText.setText(trackInfoAlbum);
            				albumText.setVisibility(View.VISIBLE);
            			}
	            	} else {
            			if (albumHeading != null) {
            				albumHeading.setVisibility(View.GONE);
            			}
            			if (albumLine != null) {
            				albumLine.setVisibility(View.GONE);
            			}
            			if (albumText != null) {
            				albumText.setVisibility(View.GONE);
            			}
	            	}

	            	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        			View yearLine = trackInfoView.findViewById(R.id.year_line);
        			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
            			if (yearHeading != null) {
            				yearHeading.setVisibility(View.VISIBLE);
            			}
            			if (yearLine != null) {
            				yearLine.setVisibility(View.VISIBLE);
            			}
            			if (yearText != null) {
            				yearText.setText(trackInfoYear);
            				yearText.setVisibility(View.VISIBLE);
            			}
	            	} else {
            			if (yearHeading != null) {
            				yearHeading.setVisibility(View.GONE);
            			}
            			if (yearLine != null) {
            				yearLine.setVisibility(View.GONE);
            			}
            			if (yearText != null) {
            				yearText.setVisibility(View.GONE);
            			}
	            	}
	            	
	            	View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        			View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        			TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            			if (shoutCastHeading != null) {
            				shoutCastHeading.setVisibility(View.VISIBLE);
            			}
            			if (shoutCastLine != null) {
            				shoutCastLine.setVisibility(View.VISIBLE);
            			}
            			if (shoutCastText != null) {
            				shoutCastText.setText(trackInfoShoutcast);
            				shoutCastText.setVisibility(View.VISIBLE);
            			}
	            	} else {
            			if (shoutCastHeading != null) {
            				shoutCastHeading.setVisibility(View.GONE);
            			}
            			if (shoutCastLine != null) {
            				shoutCastLine.setVisibility(View.GONE);
            			}
            			if (shoutCastText != null) {
            				shoutCastText.setVisibility(View.GONE);
            			}
	            	}

	            	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            			if (descriptionHeading != null) {
            				descriptionHeading.setVisibility(View.VISIBLE);
            			}
            			if (descriptionLine != null) {
            				descriptionLine.setVisibility(View.VISIBLE);
            			}
            			if (descriptionText != null) {
            				descriptionText.setText(trackInfoDescription);
            				descriptionText.setVisibility(View.VISIBLE);
            				// The saved scroll offset is applied in a posted runnable, which runs
            				// after the newly set text has been laid out, so the offset refers to
            				// the final content.
            				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            				if (scrollView != null) {
            					scrollView.post(new Runnable() {
            						@Override
            				        public final void run() {
            				        	scrollView.scrollTo(0, trackInfoScrollY);   
            				        }
            				    }) ;
            				}
            			}
	            	} else {
            			if (descriptionHeading != null) {
            				descriptionHeading.setVisibility(View.GONE);
            			}
            			if (descriptionLine != null) {
            				descriptionLine.setVisibility(View.GONE);
            			}
            			if (descriptionText != null) {
            				descriptionText.setVisibility(View.GONE);
            			}
	            	}
        		}
        		break;
        	case DIALOG_PROGRESS :
    			// Opening the progress dialog starts the lookup for pendingTrackItem. A live
    			// stream whose uri matches lastHtml is shown at once with an empty result; other
    			// live streams use MetadataFetchTask; bundled assets use AssetLoadTask; anything
    			// else uses RingtoneLoadTask.
    			final AudioItem item = this.pendingTrackItem;
    			if (item != null) {
	    			boolean isStreamItem = item.type.isLive();
	    			if (isStreamItem) {
		    			if (!isNewHtml(item.uri)) {
		    				showTrackInfo(item, TrackResult.empty());
		    			} else {
		    				this.pendingTrackItem = item;
		    				MetadataFetchTask task = new MetadataFetchTask (new TrackInfoCallbackHandler() {
		    					
		    					@Override
								public final void onTrackSelected() {
									showTrackInfo(item, getResult());
								}
								
							});
		    				this.currentTask = task;
		    				task.execute(new String[] { item.uri });
		    			}
	    			} else {
	    				this.pendingTrackItem = item; 
	    				TrackInfoCallbackHandler callback = new TrackInfoCallbackHandler () {
							
							@Override
							public final void onTrackSelected() {
								showTrackInfo(item, getResult());
							}
							
						};
	    				if (item.isAsset()) {
	    					AssetLoadTask task = new AssetLoadTask(callback);
	    					this.currentTask = task;
		    				try {
		    					// Asset paths are prefixed with the playlist folder when it is
		    					// set, so folder "audio" and uri "x.mp3" open "audio/x.mp3".
		    					String path = item.uri;
		    					String folder = playlist.folder;
		    					if (folder != null && !"".equals(folder)) {
		    						path = folder + "/" + path;
		    					}
		    					// openFd throws IOException when the asset cannot be opened as a
		    					// file descriptor. The catch below then shows the dialog with an
		    					// empty result instead.
		    					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
		    				} catch (IOException e) {
		    					e.printStackTrace();
								this.currentTask = null;
								this.pendingTrackItem = null;
     							if (handler != null) {
     								handler.post(new Runnable () {
     									@Override
										public final void run() {
											showTrackInfo(item, TrackResult.empty());
										}
									});
								}
		    				}
		    			} else {
		    				RingtoneLoadTask task = new RingtoneLoadTask(callback);
		    				this.currentTask = task;
		    				task.execute(new String[] { item.uri });
		    			}
	    			}
    			} else {
    				// With no item to look up, the progress dialog is removed in a posted runnable
    				// rather than during its own preparation.
    				if (handler != null) {
    					handler.post(new Runnable() {
    						@Override
							public final void run() {
								Audio445017.this.removeDialog(DIALOG_PROGRESS);
							}
    					});
    				}
    			}
        		break;
    	}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        switch(id) {
        	case DIALOG_TRACK_INFO : {
        		// The inflated view is kept in trackInfoView because onPrepareDialog and
        		// onSaveInstanceState read their fields from it.
        		this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.track_info_dialog_title);
        		dialog = builder
        			.setView(this.trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public final void onClick(DialogInterface dialog, int which) {
        					showingTrackInfo = false;
        				}
        			})
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				@Override
						public final void onCancel(DialogInterface dialog) {
        					showingTrackInfo = false;
						}
        			})
        			.create();
        		break;
        	}
        	case DIALOG_PROGRESS : {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling interrupts the running task and clears the request, so a later save
	            // or recreation does not start it again. Without a task, the cancel only dismisses
	            // the dialog.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
	            	public final void onCancel(DialogInterface arg0) {
	            		if (currentTask != null) {
	            			currentTask.cancel(true);
	            			currentTask = null;
		            		pendingTrackItem = null;
		            		removeDialog(DIALOG_PROGRESS);
	            		}
	            	}
	            });
	            dialog = progressDialog;
	            break;
        	}
        	default:
        		dialog = super.onCreateDialog(id);
        }
        return dialog;
	}

	// From Android M on, changing system sounds needs the user's write-settings grant. Earlier
	// versions always report true.
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
	// The same listener serves both buttons, and callers tell them apart by the which value.
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
    		.setMessage(prompt)
    		.setPositiveButton(android.R.string.ok, clickListener)
    		.setNegativeButton(android.R.string.cancel, clickListener)
    		.setOnCancelListener(cancelListener)
    		.create()
        	.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // The ringtone, notification and alarm cases each set the matching sound type for the
	    // remembered track, but only when the first result is a grant.
	    switch (requestCode) {
	        // The request codes are the context menu ids, passed on by requestStoragePermission.
	        // The first grant result decides, because only one permission is ever requested.
	        case CONTEXT_MENU_RINGTONE : {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	        }
	        break;
	        case CONTEXT_MENU_NOTIFICATION : {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        }
	        break;
	        case CONTEXT_MENU_ALARM : {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	        }
	        break;
	        default : {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    
	    // Clear the pending request params once done
	    this.pendingPermissionRequest = -1;
	    this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	        case REQUEST_WRITE_SETTINGS_PERMISSION :
	        	// The result code is ignored and the grant is checked again. If it was given, the
	        	// flow continues to the storage permission step with the remembered request;
	        	// otherwise the pending request is dropped.
	        	boolean hasPermissions = canWriteSettings();
	    	    if (hasPermissions) {
	    	    	if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
		    			requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
	    	    	}
	    	    } else {
	    	    	this.pendingPermissionRequest = -1;
	    	    	this.pendingPermissionTrack = -1;
	    	    }
	    	    break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	// The request code, a context menu id, doubles as the sound type selector.
	// When access is already held the sound is set at once and the pending state is cleared.
	private void requestStoragePermission(final int requestCode, int track) {

		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = track;

		boolean hasPermissions = ContextCompat.checkSelfPermission(Audio445017.this,
				  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasPermissions) {
			// When Android asks for an explanation first, a confirm dialog is shown. OK requests
			// the permission with the pending code, and the answer arrives in
			// onRequestPermissionsResult; Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio445017.this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		    		@Override
		    		public final void onClick(DialogInterface dialog, int which) {
		    			switch(which) {
		    				case (DialogInterface.BUTTON_NEGATIVE) : {
		        		    	// Clear the pending request params once done
		        		    	pendingPermissionRequest = -1;
		        		    	pendingPermissionTrack = -1;
		    					break;
		    				}
		    				case (DialogInterface.BUTTON_POSITIVE) :
		    					ActivityCompat.requestPermissions(Audio445017.this,
		    			                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    			                pendingPermissionRequest);
		    					break;
		    				default : {
		        		    	// Clear the pending request params once done
		        		    	pendingPermissionRequest = -1;
		        		    	pendingPermissionTrack = -1;	    					
		    				}
		    			}
		    		}
		    	}, new DialogInterface.OnCancelListener() {
		    		@Override
		    		public final void onCancel(DialogInterface dialog) {
		    	    	// Clear the pending request params once done
		    	    	pendingPermissionRequest = -1;
		    	    	pendingPermissionTrack = -1;
		    		}
		    	});
			} else {
		    	// No explanation needed, we can request the permission. 
		    	ActivityCompat.requestPermissions(this,
		    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    			requestCode);
			}
		} else {
			// With the permission already held, the sound is set at once. A request code outside
			// the three sound ids sets nothing but still clears the pending state.
			switch(requestCode) {
				case CONTEXT_MENU_RINGTONE :
					setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION :
					setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM :
					setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
	    	// Clear the pending request params once done
	    	this.pendingPermissionRequest = -1;
	    	this.pendingPermissionTrack = -1;
		}
	}
	
	// Records the pending request and asks the user to confirm. OK opens the system write-settings
	// screen for this package, and the flow continues in onActivityResult with
	// REQUEST_WRITE_SETTINGS_PERMISSION.
	private void requestWriteSettingsPermission(int requestCode, int track) {

		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = track;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
    		@Override
    		public final void onClick(DialogInterface dialog, int which) {
    			switch(which) {
    				case (DialogInterface.BUTTON_NEGATIVE) : {
    		        	// Clear the pending request params once done
    		        	pendingPermissionRequest = -1;
    		        	pendingPermissionTrack = -1;
    					break;
    				}
    				case (DialogInterface.BUTTON_POSITIVE) :
    		            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    		            writeSettingsIntent.setData(Uri.parse("package:com.cysator.ruqyah.pengusir.jin.mp3.offline"));
    					startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
    					break;
    				default : {
    		        	// Clear the pending request params once done
    		        	pendingPermissionRequest = -1;
    		        	pendingPermissionTrack = -1;	    					
    				}
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
    		@Override
    		public final void onCancel(DialogInterface dialog) {
    	    	// Clear the pending request params once done
    	    	pendingPermissionRequest = -1;
    	    	pendingPermissionTrack = -1;
    		}
    	});
	}
	
	// Only the three RingtoneManager types used by the sound menu entries are accepted; any other
	// value throws IllegalArgumentException.
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch(type) {
			case (RingtoneManager.TYPE_RINGTONE) :
				name = getString(R.string.ringtone);
				break;
			case (RingtoneManager.TYPE_NOTIFICATION) :
				name = getString(R.string.notification_sound);
				break;
			case (RingtoneManager.TYPE_ALARM) :
				name = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	// Checks run in order: storage mounted read-write, a playlist present, the index valid with an
	// item, the track not live, and a phone radio for the ringtone type. The first failed check
	// shows a toast; otherwise SetRingtoneService receives the item, the folder and the type.
	private void setRingtone(final int index, final int type) {
		boolean ready = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
		if (ready) {

			if (this.playlist != null) { 
				boolean hasItem = this.playlist.isValidIndex(index);
				AudioItem item = hasItem ? this.playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Audio445017.this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio445017.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio445017.this, SetRingtoneService.class);
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.AUDIO_ITEM", item); 
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio445017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio445017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio445017.this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	// Applies the mode to the local playlist and to the service's playlist, then updates the
	// indicator, stores the mode and shows the optional toast. Turning shuffle on reshuffles the
	// local playlist first, so the service can reuse that same order.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		
    	// reset the current playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		
    	// reset the current service playlist
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needReshuffle = true;

				// reuse the shuffle order of the currently loaded playlist if it fits
				if (playlist != null) {
					Playlist p1 = playlist;
					if (p1.shuffleOrder != null) {
						needReshuffle = false;
						if (servicePlaylist.items != null && servicePlaylist.items.size() != 0) {
							if (p1.shuffleOrder.size() != servicePlaylist.items.size()) {
								needReshuffle = true;
							}
						}
						if (!needReshuffle) {
							servicePlaylist.shuffleOrder = new ArrayList<Integer>(p1.shuffleOrder);
						}
					}
				}
				
				if (needReshuffle) {
					servicePlaylist.reshuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_SHUFFLE_MODE, mode.name());
				prefEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only changes the tint to the accent color. The other cases also reset the
			// drawable to the plain shuffle icon.
			switch(mode) {
				case SEQUENTIAL :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// The stored preference decides, with SEQUENTIAL when nothing is stored. valueOf throws if the
	// stored name is not a ShuffleMode constant. The fallback through the playlist and the service
	// runs only when no preferences object is returned.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// The service, the local playlist, the indicator and the stored preference all take the new
	// mode, and the toast is shown only for non-empty text.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	// Resolved the same way as getShuffleMode, with OFF as the default.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// OFF is tinted with the indicator color. ONE_TRACK uses the repeat-one icon, and
			// ALL_TRACKS the plain repeat icon, both ending with the accent tint.
			switch(mode) {
				case OFF : {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK : {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS : {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default : {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
			}
        }
	}
	
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			totalTimeView =  (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		
		if (currentTimeView == null) {
			currentTimeView =  (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	// True only for a non-null uri that differs from lastHtml. For example, with lastHtml "a", "a"
	// gives false and "b" gives true.
	private boolean isNewHtml(String uri) {
		boolean result = (uri != null && !uri.equals(lastHtml));
		return result;
	}
	
	// Empty or null messages are ignored.
	private void showToast(String message) {
    	if (message != null && message.length() > 0) {
			if (toast == null) {
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
		        toast.setText(message);
		        toast.show();
			}
    	}
	}
	
	// -1 means the accent comes from the toolbar theme's accent color; any other value is used
	// directly. The indicator color is the theme's tint of the accent, or the accent itself when
	// no toolbar theme is set. The controls are then tinted, and the shuffle and repeat indicators
	// take the indicator color.
	private void applyToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (id != 0) {
				this.accentColor = ThemeUtils.themeAccent(ThemeUtils.resolveTheme(this, id));
			}
		} else {
			this.accentColor = accentColor;
		}
		this.indicatorColor = this.accentColor;
		
		int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (id != 0) {
			this.indicatorColor = ThemeUtils.tintForTheme(
					ThemeUtils.resolveTheme(this, id), 
					this.accentColor);
		}
		
		ImageView nodeImage = (ImageView)findViewById(R.id.play);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		nodeImage = (ImageView)findViewById(R.id.pause);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) 
			trackTitle.setTextColor(this.accentColor);
		TextView nodeText = (TextView)findViewById(R.id.time_current);
		if (nodeText != null) 
			nodeText.setTextColor(this.accentColor);

		nodeImage = (ImageView)findViewById(R.id.prev);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		nodeImage = (ImageView)findViewById(R.id.next);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		nodeImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		nodeImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (nodeImage != null) 
			nodeImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		
		nodeText = (TextView)findViewById(R.id.time_total);
		if (nodeText != null) 
			nodeText.setTextColor(this.accentColor);
	}
	
	// A primary color of -1 leaves the controls bar background unchanged. The dark color is passed
	// on, so -1 there means the accent comes from the theme.
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryDarkColor);
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as this screen's layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	
		setToolbarTitle(R.string.Audio445017_activity_title);
		
		// NO_ID leaves the inflated root with the id it has in its own layout. The stub is hidden
		// if inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// This activity handles every player button click in onClick, telling the buttons apart by
		// view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// initialize the recyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        
        // use a linear recyclerView manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean hasTrackInfoRequest;
        // A restored pendingTrackItem counts as an open track info request, just like a dialog
        // that was showing. That choice changes the playlist load age below.
        if (savedInstanceState != null) {
        	hasTrackInfoRequest = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
        	this.showingTrackInfo = hasTrackInfoRequest;
        	this.lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
        	
        	this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
        	if (this.pendingTrackItem != null) {
        		hasTrackInfoRequest = true;
        	}
        	
        	this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        	this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        	this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        	this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        	this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        	this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
        	this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
        	
        	this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        	if (this.statusText != null) {
        		setTrackTitle(this.statusText);
        	}
            this.progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
        	hasTrackInfoRequest = false;
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
        }
        autoPlayPending = false;
        
    	// if the playlist manager is already loading or expanding the playlist,
    	// wait for its broadcast instead
        if (!Audio445017_PlaylistManager.isLoadingOrExpanding(Audio445017.this)) {
    		this.playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (this.playlistExpandable) {
        		// a saved playlist exists, so load it instead of expanding the playlist definition
        		this.needRefreshAction = true;
    			// The maximum age is 86400000 ms, which is 24 hours. It is 0 when a track info
    			// dialog is showing or being prepared.
    			loadPlaylist(!this.showingTrackInfo && !hasTrackInfoRequest ? 86400000L : 0L);
    		} else {
            	// build the playlist from the track resources
    			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    			builder.id = "Audio445017/playlist_869946_622955_445017";
            	builder.expanderState = Playlist.PlaylistExpander.ExpanderState.PENDING;
    			
            	Resources r = getResources();
            	String[] files = r.getStringArray(R.array.Audio445017_track_files);
            	String[] titles = r.getStringArray(R.array.Audio445017_track_titles);
            	String[] descriptions = r.getStringArray(R.array.Audio445017_track_descriptions);
            	String[] types = r.getStringArray(R.array.Audio445017_track_types);
            	
            	builder.items = null;
	            builder.expanderState = Playlist.PlaylistExpander.ExpanderState.PENDING;
	            expand: {
	                // All four arrays must exist and have the same length, or the playlist is
	                // built with no items. For example, 12 files against 11 titles gives a null
	                // item list.
	                if (files != null && titles != null && descriptions != null && types != null 
	                		&& files.length == titles.length && files.length == descriptions.length
	                		&& files.length == types.length) {
	    	            builder.items = new ArrayList<AudioItem>(files.length);
		                int itemCount = files.length;
		                for (int i = 0; i < itemCount; ++i) {
		                	if (builder.expanderState == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
		                		break expand;
		                	}
	    	            	String fileName = files[i];
	    	            	// Every entry in the track types array must be the name of an
	    	            	// AudioItem.Type constant, or valueOf throws.
	    	            	AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
	    	                
		                    AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
		                    audioItemBuilder.fileName = fileName;
		                    audioItemBuilder.title = titles[i];
		                    audioItemBuilder.description = descriptions[i];
		                    audioItemBuilder.type = trackType;
		                    AudioItem item = audioItemBuilder.build();
		                    builder.items.add(item);
		                }
	                }
	                builder.createdAt = System.currentTimeMillis();
	                builder.expanderState = Playlist.PlaylistExpander.ExpanderState.DONE;
	            }
            	builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
            	builder.defaultShuffleMode = getShuffleMode();
            	builder.defaultRepeatMode = getRepeatMode();
            	builder.playlistId = getClass().getName();
            	this.playlist = builder.build();
            	
    			this.refreshPlaylistView();
    		}
		} else {
			// On a fresh start, the flags follow whether a saved file exists. After recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.hasSavedPlaylist(this);
			}
			
			if (Audio445017_PlaylistManager.isExpanding(Audio445017.this)) {
    			startRefreshSpin();
			}
		}
    	
		// volume keys should control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Passing -1 takes the accent color from the toolbar theme until the swatch arrives.
		applyToolbarColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running lookup is cancelled with interruption, and the service reference is dropped.
		// Unbinding has already happened in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * If the service is playing back this playlist, return true.
	 */
	private boolean isPlayingThisPlaylist() {
		// False when either side is missing. Otherwise the result comes from Playlist.isSameAs
		// against the service's playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Creates the adapter once, with this activity as its click and context listener, and later
	// only swaps its playlist. The scroll position saved by savePlaybackState is restored. A
	// pending auto-play starts only when the service is stopped, or paused on a different
	// playlist.
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always plays, while a paused one
				// plays only when it holds another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Marks the index as current, then takes the item from the adapter's playlist. The service
	// receives the playlist and a play intent for that index. If not bound yet, it binds and
	// returns, and the connection callback refreshes the controls instead.
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the title view is looked up again on its next use.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	// Hands newPlaylist to the service. If the service already holds a playlist that differs from
	// this.playlist in any compared field, newPlaylist must be equivalent to it; the service's
	// current track is located in newPlaylist first by index, then by equals, then by uri ignoring
	// case, and the service's playback state is copied before the hand-over.
	private void transferPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				Playlist p = this.playlist;
				boolean arePlaylistsEqual = true;
				if (p != currentPlaylist) {
					// A null local playlist fails the instanceof test and counts as not equal.
					if (p instanceof Playlist) {
						Playlist p1 = currentPlaylist;
						Playlist p2 = p;
						if (!PlaylistComparer.isEqual(p1.defaultShuffleMode, p2.defaultShuffleMode) || 
							!PlaylistComparer.isEqual(p1.playlistId,  p2.playlistId) || 
							!PlaylistComparer.isEqual(p1.expandPolicy,  p2.expandPolicy) || 
							!PlaylistComparer.isEqual(p1.folder,  p2.folder) || 
							!PlaylistComparer.isEqual(p1.shuffleMode,  p2.shuffleMode) || 
							!PlaylistComparer.isEqual(p1.expanderState,  p2.expanderState) || 
							!PlaylistComparer.isEqual(p1.repeatMode,  p2.repeatMode) || 
							!PlaylistComparer.isEqual(p1.lastLoaded,  p2.lastLoaded) || 
							!PlaylistComparer.isEqual(p1.items, p2.items) || 
							!PlaylistComparer.isEqual(p1.shuffleOrder, p2.shuffleOrder)) {
							arePlaylistsEqual = false;
						}
					} else {
						arePlaylistsEqual = false;
					}
				}

				if (!arePlaylistsEqual) {
					// A playlist that is not equivalent to the service's current one is not handed
					// over at all.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the service's current track in the new playlist
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; ++i) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; ++i) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, meaning the track was not found, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	@Override
	protected void onUserLeaveHint() { 
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on every start, so a preference changed on another screen takes effect here.
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// bind to the playback service
        if (!serviceBound && !serviceStarted) {
        	serviceStarted = true;
        	Intent intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Set before binding, as serviceStarted is, so onStop releases a bind still pending.
            cacheBound = true;
            bindService(new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so every start registers them exactly once.
        if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    audioServiceReceiver = new AudioServiceReceiver();
    	    if (audioServiceReceiver != null) {
    	    	this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
    	    }
        }
        
        if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    setRingtoneReceiver = new SetRingtoneReceiver();
    	    if (setRingtoneReceiver != null) {
    	    	this.broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    	    }
        }
        
        if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    playlistManagerReceiver = new PlaylistManagerReceiver();
    	    if (playlistManagerReceiver != null) {
    	    	this.broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    	    }
        }
        
        if (audioCacheServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    	    this.broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

		// Run last, so the controls show the state held by a service that is already bound, while
		// a new binding refreshes them again on connection.
		refreshPlaybackUi();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry uses its action id as the group and the playlist index as the item id. The
		// ringtone entry needs a phone radio, and track info needs a non-null item.
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneMenuEnabled && hasPhoneRadio()) {
					menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
					menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play sends the playlist's current index, or 0 without a playlist. Previous and next go
		// through the service only while it plays this playlist; otherwise they move the local
		// index and redraw the list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a confirming toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		boolean itemExists, refreshAdapter;
		AudioItem audioItem;
		Intent intent;
		// The item id carries the playlist index chosen in onCreateContextMenu. -1 goes to the
		// base class.
		int index = item.getItemId();
		if (index != -1) {
			switch(item.getGroupId()) {
			// When the write-settings grant is present, the storage permission step runs;
			// otherwise the user is first sent to the write-settings screen. Both paths remember
			// the menu id and index as pending.
			case CONTEXT_MENU_RINGTONE : {
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
			    		requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
					} else {
			    		requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
			    	}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_NOTIFICATION : {
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
			    		requestStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
					} else {
				    	requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
				    }
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_ALARM : {
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
			    		requestStoragePermission(CONTEXT_MENU_ALARM, index);
					} else {
			    		requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
			    	}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_SHARE : {
				// Shares the item's text through any app that accepts ACTION_SEND with plain text.
				if (this.shareMenuEnabled) {
					intent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String sharedText = getNowPlayingText(audioItem);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			    		} else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_TRACK_INFO: {
				if (this.playlist != null) {
					AudioItem aitem = this.playlist.getItem(index);
					if (aitem != null) {
						boolean isStreamItem = aitem.type.isLive();
							
						// Only the pending item is set here. showDialog then runs onPrepareDialog,
						// which starts the matching lookup task.
						this.pendingTrackItem = aitem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_DOWNLOAD : {
				if (this.playlist != null) {
					AudioItem aitem = this.playlist.getItem(index);
					// Only remote tracks that are not live are downloaded. The play intent
					// attached to the download carries the index, the playlist id, the manager
					// prefix and a load intent, so playback can start after the download.
					if (aitem != null && aitem.isRemote() && !aitem.type.isLive()) {
						int downloadRequestCode = RequestCode.next();

						Playlist playlist = this.playlist;
						String alternateTitle = aitem.title;

						// set up intent to autoplay the selected item once it is downloaded
						Intent playIntent = new Intent(
								"com.cysator.ruqyah.pengusir.jin.mp3.offline.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYER_TYPE", 0);
						// indicate which playlist this is, so the AudioService can load it if it is not currently loaded
						if (playlist != null) {
							playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYLIST_ID", playlist.playlistId);
						}
						playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio445017_PlaylistManager.getActionPrefix());
						if (alternateTitle != null && !alternateTitle.isEmpty()) {
							playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TITLE", alternateTitle);
						}
						Intent loadIntent = Audio445017_PlaylistManager.createLoadIntent(this, "Audio445017_playlist.json");
						playIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCode.next(), loadIntent, 0));
						
						// A PendingIntent is matched by action, component and request code, not by
						// extras. The separate codes from RequestCode.next() stop this autoplay
						// intent and the load intent from being merged with an older one that
						// carries a different track index. With flags 0 an existing match would be
						// reused with its old extras.
						PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
						
						if (autoplayIntent != null) {
							if (this.audioCacheService != null) {
								// The bound cache service is called directly. Without it, the same
								// request goes to AudioCacheService as a started-service intent.
								this.audioCacheService.download(aitem.uri, false, true, autoplayIntent);
							} else {
							    intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", aitem.uri);
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", true);
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
	    						startService(intent);
    						}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_DOWNLOAD_NOW : {
				if (this.playlist != null) {
					AudioItem aitem = this.playlist.getItem(index);
					// Downloads without auto-play, under the same remote and not-live rule.
					if (aitem != null && aitem.isRemote() && !aitem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadItem(aitem.uri);
						} else {
						    intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", aitem.uri);
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", false);
    						startService(intent);
						}
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD : {
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						AudioCacheService service = this.audioCacheService; 
						String uri = item2.uri;
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = service.cacheMap.getStatus(uri);
							// Only QUEUED or DOWNLOADING items can be cancelled. The cancel goes
							// to FileDownloader with the uri, the current time and the cache
							// service's current file name.
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", uri);
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(intent);
							}
						}
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_PLAY :
			case CONTEXT_MENU_PLAY_NOW : {
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
            	result = true;
				break;
			}
			case CONTEXT_MENU_PAUSE : {
				// Pause and stop act only while the service plays this playlist and the index is
				// playable. Their intents carry no index, so they act on the service's current
				// track.
				itemExists = audioService != null && this.playlist != null 
					&& this.playlist.isSameAs(audioService.getPlaylist()) 
					&& this.playlist.isPlayableAt(index);
				if (itemExists) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
            	result = true;
				break;
			}
			case CONTEXT_MENU_STOP : {
				itemExists = audioService != null && this.playlist != null 
					&& this.playlist.isSameAs(audioService.getPlaylist()) 
					&& this.playlist.isPlayableAt(index);
				if (itemExists) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
            	result = true;
				break;
			}
			case CONTEXT_MENU_REWIND : {
				if (audioService != null && this.playlist != null) {
					refreshAdapter = false;
					// When this playlist is playing, the service seeks to 0 and the cached value
					// for the uri is set to 0. Otherwise only the cached value is reset, and this
					// needs a bound cache service.
					itemExists = this.playlist.isSameAs(audioService.getPlaylist()) 
						&& this.playlist.isPlayableAt(index);
					if (itemExists) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(this.playlist.getUri(index), 0);
						}
						refreshAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(this.playlist.getUri(index), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
            	result = true;
				break;
			}
			case CONTEXT_MENU_UNCACHE : {
				if (this.playlist != null) {
					AudioItem aitem = this.playlist.getItem(index);
					if (aitem != null) {
						// Removal goes through the bound cache service, or through a DELETE intent
						// when it is not bound.
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(aitem.uri);
						} else {
		    				intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", aitem.uri);
		    				startService(intent);
						}
					}
				}
            	result = true;
				break;
			}
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// Stores the first fully visible row (-1 becomes 0), plus the playback state name and the
	// current index when a playlist exists. refreshPlaylistView reads listIndex back.
	private void savePlaybackState() {
		
		if (layoutManager != null) {
			// calculate top visible item index
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
		
			// save list view scroll state and active track position in preferences
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// The manager's static current playlist is set before the SAVE request starts, because the
	// request carries only the file name.
	private void savePlaylist() {
		Intent intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.action.SAVE", null, this, Audio445017_PlaylistManager.class);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILENAME", "Audio445017_playlist.json");
		Audio445017_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshSpin() {
		// Without the menu item yet, the spin is recorded as pending and started by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			// start once the refresh action is available
			progressStartPending = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when a saved file already exists and the manager is neither
		// saving nor expanding.
		if (this.playlistExpandable) {
			if (!Audio445017_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// The reconciliation task is cancelled before the cache service is unbound, so the running
		// task's checks stop further work.
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// serviceStarted is set by every bind, so a bind still connecting or disconnected is
		// released too.
		if (this.serviceStarted) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
	        this.playlistManagerReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		
		// The views are cleared so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		this.stopRefreshSpin();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the scroll position here also covers pauses that do not lead to onStop.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// remove share action if setting indicates we should
		if (this.shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only while needRefreshAction is set, and a spin that was asked
		// for before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	
		// Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem item2 = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case ALL_TRACKS : {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK : {
						itemId = R.id.repeat_mode_single;
						break;
					}
					default :
						break;
				}
				MenuItem item2 = subMenu.findItem(itemId);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// assume the event is handled here, unless we trickle down
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track :
   				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh :
				// Refresh saves the scroll position and then asks the manager to rebuild the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.share : {
				// The share text comes from the service's track title and uri, or from the
				// playlist's current item, or falls back to the app name.
				String sharedText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getTrackTitle(); 
					if (trackTitle != null && trackTitle.length() > 0 
							&& !trackTitle.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasSource()) {
						if (sharedText.length() > 0) {
							sharedText = sharedText + " ";
						}
						sharedText = sharedText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					sharedText = getNowPlayingText(this.playlist.getCurrentItem());
				}
				
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				
	            Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
	            startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off :
				// Both shuffle entries apply the mode and then return false, so the base class
				// also receives the selection.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
        	case R.id.stop :
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default: {
				result = false;
			}
		}
		
		// if not handled here, let the base class handle it
		if (!result) {
			// Unhandled items go to the base class, and its answer becomes the result.
			if (super.onOptionsItemSelected(item)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	// Intent extra holding the track index to play on launch.
	private static final String AutoPlayTrack = "AutoPlayTrack";

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only screens with a saved playlist reload. EXPANDED status re-runs the expansion, and
		// SAVED loads the file with a 24-hour maximum age.
		if (this.playlistExpandable) {			
			AdHelper.resume();

			PlaylistStatus status = Audio445017_PlaylistManager.readStatus(this);
			
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Recorded before the base class returns its retained object, and reset in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_HTML, lastHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the open dialog, so the restored dialog reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	// Sends a LOAD request for the playlist file. The manager answers with PLAYLIST_LOADED or
	// PLAYLIST_NOT_LOADED.
	private void loadPlaylist(long cacheTimerMilliseconds) {
		Intent intent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.action.LOAD", null, this, Audio445017_PlaylistManager.class);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILENAME", 
				"Audio445017_playlist.json");
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				cacheTimerMilliseconds);
		startService(intent);
	}
	
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio, so only a reported PHONE_TYPE_NONE
		// hides or blocks the ringtone option.
		boolean result = (manager == null  || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	// Static helpers that let other classes in the package reset the dialog scroll, clear the
	// pending lookup, or remove the track info dialog on a given instance.
	static void resetTrackInfoScroll(Audio445017 owner) { owner.trackInfoScrollY = 0; }
	static void clearPendingTrackInfo(Audio445017 owner) { owner.currentTask = null; owner.pendingTrackItem = null; }
	static void removeTrackInfoDialog(Audio445017 owner) { owner.removeDialog(DIALOG_TRACK_INFO); }

}
