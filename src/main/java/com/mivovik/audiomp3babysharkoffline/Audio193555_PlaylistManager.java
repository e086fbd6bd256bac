/*
 * Runs playlist requests one at a time on the IntentService worker thread: load a stored playlist
 * if it is fresh enough, expand the current playlist with tracks taken from string-array
 * resources, and save a playlist to a named file. Every outcome is reported by broadcast, and each
 * status change is also written to shared preferences so other components can query it through the
 * static helpers. The static current playlist is shared state: a load or expand replaces it, and a
 * later expand or save reads it. An expand therefore needs a loaded or explicitly set playlist
 * first. Cancellation arrives through onStartCommand on the main thread and sets flags that the
 * worker thread checks.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
*
*	This service runs in the background,
*	loading and saving playlists
*	to/from internal storage
*	and expanding them by mixing them
*	with extra tagged tracks if desired.
*	The current playlist is kept in static data
*	so that the service and the UI share the same object.
*
*/
public class Audio193555_PlaylistManager extends IntentService
{
	// These are input queries.
	private static final String
		ACTION_LOAD = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.EXPAND",
		ACTION_CANCEL = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.action.CANCEL";

	// These are possible output broadcasts.
	private static final String
		ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_SAVED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ACTION_BROADCAST_ERROR = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys used both on incoming requests and on outgoing broadcasts.
	 */
	private static final String
		EXTRA_FILENAME = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_FILES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.mivovik.audiomp3babysharkoffline.PlaylistManager.extra.STATUS";

	// Shared preferences file holding the persisted status.
	private static final String PREFERENCES_NAME = "com.mivovik.audiomp3babysharkoffline.Audio193555.PlaylistManager";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
		/**
		 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
		 * them on the main thread to cancel running work.
		 */
		private volatile Playlist.PlaylistExpander expander = null;
		private volatile Playlist.PlaylistStorage storage = null;
		// Set by onStartCommand when a cancel request arrives.
		private volatile boolean cancelled = false;
	
	// Current status, also persisted to shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced only after a successful, uncancelled load or expand; expand and save read it, and
	 * the UI can read or replace it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Gives UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper anyContext )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = anyContext.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);
		if( sp != null && sp.contains( "STATUS" ) )
		{
			String statusStr = sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( statusStr );
		}
		
		return result;
	}
	static boolean isExpanding( ContextWrapper anyContext )
	{
		return( readStatus( anyContext ) == PlaylistStatus.EXPANDING );
	}
	static boolean isLoading( ContextWrapper anyContext )
	{
		PlaylistStatus s = readStatus( anyContext );
		// EXPANDING counts as both loading and saving, so these helpers return true while an
		// expansion runs.
		return( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
	}
	static boolean isSaving( ContextWrapper anyContext )
	{
		PlaylistStatus s = readStatus( anyContext );
		return( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;	
	}
	
	private void setStatus( PlaylistStatus s )
	{
		// The in-memory copy is what broadcasts put in EXTRA_STATUS.
		status = s;
		
		// Write s to storage so it is visible to anyone who queries
		// about our status.
		SharedPreferences sp = this.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE
		);
		if( sp != null )
		{
			SharedPreferences.Editor ed = sp.edit();
			if( ed != null )
			{
				ed.putString( "STATUS", s.name() );
				// commit writes synchronously, so a component that reacts to the broadcast sent
				// next already reads the new status.
				ed.commit();
			}
		}
	}
	
	// Housekeeping
	public Audio193555_PlaylistManager()
	{
		// The name is used for the worker thread.
		super("Audio193555_PlaylistManager");
	}
	@Override public void onCreate()
	{
		super.onCreate();
	}
	@Override public void onDestroy()
	{
		// Cancel unfinished work, except a save in progress.
		if( status != PlaylistStatus.SAVING && storage != null )
		{
			// Storage is cancelled by setting its state field directly, while the expander has its
			// own cancel method.
			if( storage.isRunning() || storage.isPending() )
				storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
			expander.cancel();
			
		super.onDestroy();	
	}
	@Override protected void onHandleIntent( Intent intent )
	{
		if( intent == null )
			return;			
		
		final String action = intent.getAction();
		if( Audio193555_PlaylistManager.ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// A value of zero or less turns off the age check in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
			
			if( filename == null || "".equals( filename ) )
			{
				// Cannot load null filename
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
			else
			{
				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs ) ;
				
				// Any cancellation discards the result, even a playlist that loaded fully. The
				// checked flag and task fields persist on this service instance between requests.
				if( cancelled || ( storage != null && storage.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					if( playlist != null )
					{
						if( playlist != null )
						{
							Intent r = new Intent();
							r.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
							r.addCategory( Intent.CATEGORY_DEFAULT );
							
							Audio193555_PlaylistManager.currentPlaylist = playlist;

							r.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( r );
						}
					}
					else
					{
						Intent r = new Intent();
						r.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
						r.addCategory( Intent.CATEGORY_DEFAULT );
						// At this point the status tells why there is no playlist: STALE,
						// NOT_FOUND, ERROR_LOADING, or FRESH when the read returned null.
						r.putExtra( EXTRA_STATUS, status.name() );
						r.putExtra( EXTRA_FILENAME, filename );						
						sendBroadcast( r );
					}
				}
			}
		}
		else if( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			// Works on whatever playlist is current, whether it was loaded here or set through
			// setCurrentPlaylist.
			Playlist intermediate = Audio193555_PlaylistManager.currentPlaylist;
			Playlist expanded = null;
			
			if( intermediate == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
			else
			{
				// Captured so error broadcasts can still name the source playlist.
				final String generatedPlaylistID = intermediate.id;
				// A missing resource id defaults to 0, and getStringArray on 0 throws
				// Resources.NotFoundException.
				final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String expandedFilename = intent.getStringExtra( EXTRA_FILENAME ) ;
				// Saving happens only when the flag is true and the filename is not the empty
				// string. A null filename passes this test and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ( ! "".equals( expandedFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
				
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, intermediate.id );
					return;
				}
				else if( intermediate != null )
				{
					// Retrieve all those arrays from resources.
					// This is the hard part
					// of expanding a playlist.
					Resources res = getResources();
					if( res != null )
					{
						// Stored in the field before the long expand call so a cancel request can
						// reach it while it runs.
						expander = new Playlist.PlaylistExpander( intermediate.id, intermediate.name );
						if( expander != null )
						{
							String[] files = res.getStringArray( filesResID );							
							String[] titles = res.getStringArray( titlesResID );							
							String[] descriptions = res.getStringArray( descriptionsResID );							
							String[] trackTypes = res.getStringArray( trackTypesResID );							
		
							// The expanded playlist keeps the metadata of the one it was built
							// from.
							expander.description = intermediate.description;							
							expander.version = intermediate.version;							
							expander.author = intermediate.author;							
							expander.category = intermediate.category;
							expanded = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}					
				}
				
				// We could have been cancelled during the expansion of the playlist.
				if( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, generatedPlaylistID );
				}
				else if( expanded != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
				
					if( expanded != null )
					{
						Intent r = new Intent();
						r.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
						r.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Receivers of the expanded broadcast see the new playlist through
						// getCurrentPlaylist. The status then moves on through SAVING when a save
						// follows.
						Audio193555_PlaylistManager.currentPlaylist = expanded;
						
						r.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
						sendBroadcast( r );
					}
					
					// The expanded object itself is saved, not a reread of the static field.
					if( saveAfterExpanding )
						savePlaylist( expanded, expandedFilename );
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, generatedPlaylistID );
				}
			} // intermediate != null
		}
		else if( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// A null current playlist or a missing or empty filename ends in ERROR_SAVING and an
			// error broadcast.
			String filename = intent.getStringExtra( Audio193555_PlaylistManager.EXTRA_FILENAME );
			savePlaylist( Audio193555_PlaylistManager.currentPlaylist, filename );
		}
		else if( ACTION_CANCEL.equals( action ) )
		{
			// Handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
	 * effect even while the worker is busy. The cancel intent is still queued and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			// Stop all running work right away.
			if( ACTION_CANCEL.equals( intent.getAction() ) )
			{
				this.cancelled = true;
				if( this.storage != null )
					this.storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				if( this.expander != null )
					this.expander.cancel();
				// Stopping leads to onDestroy, which cancels any task still running or pending.
				this.stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId);
	}	

	// ================= Loading/Saving ===================

	private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
	{
		Playlist result = null;
		
		// A fresh storage object is used for each load and kept in the field so cancellation can
		// reach it.
		storage = new Playlist.PlaylistStorage();
		if( storage != null )
		{
			try
			{
				// Age is measured from the request time. For example, with the one-day default, a
				// file modified 25 hours earlier is 90,000,000 ms old, which is more than
				// 86,400,000, so the status becomes STALE and null is returned.
				long currentTimeMillis = System.currentTimeMillis();
				
				storage.load( this, filename );
				if( ! storage.isCancelled() && ! storage.hasFailed() )
				{
					long fileAgeMillis = currentTimeMillis - storage.lastModified ;
					
					// A negative age means the modification time lies in the future, which is also
					// treated as stale.
					if( maxAgeMillis > 0L && ( fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis ) )
					{
						// File is too old
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = storage.read( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if( storage.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				// File not found
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				// Something else occurred
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	private void savePlaylist( Playlist p, String filename )
	{
		boolean saved = false;
		
		if( p == null || filename == null || "".equals( filename ) )
		{
			// Nothing to save or no valid filename.
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
				
			// The storage object is built around the playlist it will write.
			storage = new Playlist.PlaylistStorage( p );
			if( storage != null )
			{
				try
				{
					// Failure shows up only as an IOException, which leaves saved false and
					// produces ERROR_SAVING below.
					storage.write( this, filename );
					saved = true;
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent r = new Intent();
					r.setAction( ACTION_BROADCAST_PLAYLIST_SAVED );
					r.addCategory( Intent.CATEGORY_DEFAULT );
					r.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( r );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					saved = false;
				}
			}
				
			if( ! saved )
			{
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
		
	}
	
	/**
	 * Carries the current status so receivers can tell which operation failed. The filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError( final String filename, final String playlist_id )
	{
		Intent r = new Intent();
		r.setAction( ACTION_BROADCAST_ERROR );
		r.addCategory( Intent.CATEGORY_DEFAULT );
		r.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			r.putExtra( EXTRA_FILENAME, filename );
		if( playlist_id != null )
			r.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
		sendBroadcast( r );					
	}
}
