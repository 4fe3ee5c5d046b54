/*
 * Holds the metadata of one search match and fetches three optional extras on demand from URLs: an
 * album review, an artist biography and an artist image. Each of those getters returns the cached
 * value if present. Otherwise, when its URL is non-empty and its timeout has not fired before, it
 * starts an AsyncTask that downloads on a background thread, starts a 60-second Timer, and spins
 * on a synchronized received flag. The wait ends when either the task's observer stores the data
 * or the timer cancels the task, and both of those paths set the flag. Once a timer fires, its
 * executed flag stops later calls from starting a new fetch. The three flows use separate fields,
 * and getContributorImage only wraps the image URL.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class GNSearchResponse extends GNResponse {

	private String albumTitle;
	private String albumTitleYomi;
	private String albumArtist;
	private String albumArtistYomi;
	private String albumArtistBetsumei;
	private String artist;
	private String artistYomi;
	private String artistBetsumei;

	private String trackTitle;
	private String trackId;
	private String trackTitleYomi;
	private GNCoverArt coverArt;

	private String albumId;
	private String albumReleaseYear;
	private String genre;
	private String genreId;

	private GNLinkData []  albumLinkData;
	private GNLinkData []  trackLinkData;
	private String albumTrackCount;
	private String trackNumber;
    
	private String songPosition;
    
	private String albumReviewUrl;
	private String artistBiographyUrl;
	private String artistImageUrl;

	private String[] albumReview;
	private String[] artistBiography;
	private byte artistImage[];
	
	private GNDescriptor [] trackGenre;
	private GNDescriptor [] albumGenre;
	private GNDescriptor [] mood;
	private GNDescriptor [] tempo;
	private GNDescriptor [] origin;
	private GNDescriptor [] albumOrigin;
	private GNDescriptor [] era;
	private GNDescriptor [] albumEra;
	private GNDescriptor [] artistType;
	private GNDescriptor [] albumartistType;
	
	/**
	 * Each extra has its own task, its own timer, a received flag polled by its getter, and a
	 * timer-executed flag that blocks retries after a timeout.
	 */
	private GetArtistBioAsync getArtistBioAsync;
	private Timer artistBioTimer;
	private GetAlbumReviewAsync getAlbumReviewAsync;
	private Timer albumReviewTimer;
	private GetArtistImageAsync getArtistImageAsync;
	private Timer artistImageTimer;
	private boolean artistImageReceived = false;
	private boolean artistBioReceived = false;
	private boolean albumReviewReceived = false;
	private boolean artistBioTimerExecuted = false;
	private boolean artistImageTimerExecuted = false;
	private boolean albumReviewTimerExecuted = false;
	/**
	 * Delay in milliseconds for Timer.schedule: 60 * 1000 = 60000 ms, so each wait lasts at most
	 * about 60 seconds.
	 */
	private int TIMEOUT = 60 * 1000;
	
	GNSearchResponse(String inResponseStatus, String inAlbumTitle, String inAlbumTitleYomi, String inAlbumArtist, String inAlbumArtistYomi, 
						String inAlbumArtistBetsumei, String inArtist, String inArtistYomi, String inArtistBetsumei, String inTrackTitle, String inTrackId, 
						String inTrackTitleYomi, GNCoverArt inCoverArt, String inAlbumId , String inAlbumReleaseYear, String inGenre, String inGenreId, 
						GNLinkData [] inAlbumLinkData, GNLinkData [] inTrackLinkData, String inAlbumTrackCount, String inTrackNumber, String inSongPosition, 
						String inAlbumReviewUrl, String inArtistBiographyUrl, String inArtistImageUrl,
						GNDescriptor [] inTrackGenre,
						GNDescriptor [] inAlbumGenre,
						GNDescriptor [] inMood,
						GNDescriptor [] inTempo,
						GNDescriptor [] inOrigin,
						GNDescriptor [] inAlbumOrigin,
						GNDescriptor [] inEra,
						GNDescriptor [] inAlbumEra,
						GNDescriptor [] inArtistType,
						GNDescriptor [] inAlbumartistType ) {
		// The parent keeps the response status.
		super(inResponseStatus);
		
		this.albumTitle = inAlbumTitle;
		this.albumTitleYomi = inAlbumTitleYomi;
		this.albumArtist = inAlbumArtist;
		this.albumArtistYomi = inAlbumArtistYomi;
		this.albumArtistBetsumei = inAlbumArtistBetsumei;
		this.artist = inArtist;
		this.artistYomi = inArtistYomi;
		this.artistBetsumei = inArtistBetsumei;
        // The track title is the only argument asserted non-null; every other field may be null.
        GNAssert.Assert ( null != inTrackTitle, "inTrackTitle is null" );
		this.trackTitle = inTrackTitle;
		this.trackId = inTrackId;
		this.trackTitleYomi = inTrackTitleYomi;
		this.coverArt = inCoverArt;

		this.albumId = inAlbumId;
		this.albumReleaseYear = inAlbumReleaseYear;
		this.genre = inGenre;
		this.genreId = inGenreId;

		this.albumLinkData = inAlbumLinkData;
		this.trackLinkData = inTrackLinkData;
		this.albumTrackCount = inAlbumTrackCount;
		this.trackNumber = inTrackNumber;
		this.songPosition = inSongPosition;

		this.albumReviewUrl = inAlbumReviewUrl;
		this.artistBiographyUrl = inArtistBiographyUrl;
		this.artistImageUrl = inArtistImageUrl;

		this.trackGenre = inTrackGenre;
		this.albumGenre = inAlbumGenre;
		this.mood = inMood;
		this.tempo = inTempo;
		this.origin = inOrigin;
		this.albumOrigin = inAlbumOrigin;
		this.era = inEra;
		this.albumEra = inAlbumEra;
		this.artistType = inArtistType;
		this.albumartistType = inAlbumartistType;

	}//end of GNSearchResponse(...)

	public String getAlbumTitle(){ return albumTitle; }

	public String getAlbumTitleYomi(){ return albumTitleYomi; }

	public String getAlbumArtist(){ return albumArtist; }

	public String getAlbumArtistYomi(){ return albumArtistYomi; }

	public String getAlbumArtistBetsumei(){ return albumArtistBetsumei; }

	public String getArtist(){ return artist; }

	public String getArtistYomi(){ return artistYomi; }

	public String getArtistBetsumei(){ return artistBetsumei; }

	public String getTrackId(){ return this.trackId; }

	public String getTrackTitle(){ return trackTitle; }

	public String getTrackTitleYomi(){ return trackTitleYomi; }

	public GNCoverArt getCoverArt(){ return coverArt; }

	public String getAlbumId(){ return albumId; }

	public String getAlbumReleaseYear(){ return albumReleaseYear; }

	public int getTrackNumber(){
		// The number is stored as text: null gives -1 and "7" gives 7, while non-numeric text
		// makes Integer.valueOf throw NumberFormatException.
		return (trackNumber == null)? -1 : Integer.valueOf(trackNumber); }

	public int getAlbumTrackCount(){
		// Same conversion as getTrackNumber, with -1 when no count was supplied.
		return (albumTrackCount == null)? -1 : Integer.valueOf(albumTrackCount); }

	@Deprecated
	public String getGenre(){ return genre; }

	@Deprecated
	public String getGenreId(){ return genreId; }

	public String getSongPosition(){
		return songPosition; }
    
	public String[] getAlbumReview()
	{
		String[] localReview = null;
		if( albumReview != null ){
			// A cached review is returned without any network access or timer.
			localReview = albumReview;
		} 
		else if( albumReviewUrl != null && albumReviewUrl.length() != 0 && !albumReviewTimerExecuted )
		{
			// A fetch starts only when the review URL is non-empty and no earlier timeout has
			// fired; otherwise the method returns null.
			getAlbumReviewAsync = new GetAlbumReviewAsync(new Observer() { 
				
				@Override
				public void update(Observable arg0, Object arg1) {
					
					// This observer runs on the task's background thread. If the timer has already
					// fired, the late reply is dropped and does not overwrite the timed-out state.
					if(!albumReviewTimerExecuted){
						if(albumReviewTimer != null){
							try{
								// Cancelling the timer here stops it from cancelling a task that
								// has already delivered its result.
								albumReviewTimer.cancel();
								albumReviewTimer.purge(); 
								albumReviewTimer = null;
							} 
                            catch (Exception ie){}
						}
						try{
						// If the cast fails, albumReview is left unchanged, but the flag is still
						// set below so the waiting getter is released.
						albumReview = (String[]) arg1;												
						} catch(Exception ie){}
						setAlbumReviewReceived(true);
					}
				}
			}); //end of Observer for getAlbumReviewAsync
				//execute the task asynchronously to retrieve data while starting the timer
				setAlbumReviewReceived(false);
				// The flag is cleared before the task and timer start, so the wait below begins
				// from false.
				getAlbumReviewAsync.execute(0);
				startAlbumReviewTimer();

				// The calling thread loops here until the observer or the timer sets the flag, so
				// it is held for at most about TIMEOUT.
				while(!isAlbumReviewReceived()){
				//wait until successfully retrieved or timed out
				}
			// Read only after the flag is set, it holds the downloaded lines, or null if the
			// download failed or timed out.
			localReview = albumReview;
		}
		return localReview;
	}//end of getAlbumReview()
    
    private void startAlbumReviewTimer(){
		
		// Any earlier timer is cancelled first, so only one review timeout is pending at a time.
		if(albumReviewTimer != null)
		{  
			try{
                albumReviewTimer.cancel();
				albumReviewTimer.purge(); 
				albumReviewTimer = null;
			}
			catch(Exception ie){}
		}//end of albumReviewTimer check
		
		// The local final reference lets the task cancel its own Timer and clear the field only if
		// the field still points to it, leaving a newer timer from a later call alone.
		final Timer timer = new Timer();
		albumReviewTimer = timer;
		albumReviewTimer.schedule( new TimerTask(){
			@Override
			public void run()
			{	//Timer scheduled thread
				if(getAlbumReviewAsync != null)
				{
    				try{
    					// The task is cancelled with interruption, and the executed flag makes
    					// later getAlbumReview calls skip the fetch.
    					getAlbumReviewAsync.cancel(true);
    					getAlbumReviewAsync = null;
    					albumReviewTimerExecuted = true;
    				}
    				catch(Exception ie){}
				}//end of getAlbumReviewAsync null check
				// The flag is set even when the task reference is already null, so the spinning
				// getter always wakes.
				setAlbumReviewReceived(true);
				timer.cancel();
				if(albumReviewTimer == timer){
					albumReviewTimer = null;
				}
				
			}//end of TimerTask.run()
		},TIMEOUT);
	}//end of startAlbumReviewTimer()
    
    public String[] getArtistBiography(){
		String[] localBiography = null;
		if( artistBiography != null )
		{
			// A cached biography is returned without a fetch.
			localBiography = artistBiography;
		}
		else if( artistBiographyUrl != null && artistBiographyUrl.length() != 0 && !artistBioTimerExecuted )
		{
			getArtistBioAsync = new GetArtistBioAsync(new Observer() {
				
				@Override
				public void update(Observable arg0, Object arg1) {					
		
					// Late replies after a timeout are ignored; otherwise the timer is stopped and
					// the lines are stored.
					if(!artistBioTimerExecuted){
						if(artistBioTimer != null){
							try{
								artistBioTimer.cancel();
								artistBioTimer.purge(); 
								artistBioTimer = null;
							} 
                            catch (Exception ie){}
						}
						try{
						artistBiography = (String[]) arg1;												
						} catch(Exception ie){}
						setArtistBioReceived(true);
					}
				}
			});
			//execute the task asynchronously to retrieve data while starting the timer
			setArtistBioReceived(false);
			getArtistBioAsync.execute(0);
			startArtistBioTimer();

			// The thread is held here until the observer or the bio timer sets the flag.
			while(!isArtistBioReceived()){
			//wait until successfully retrieved or timed out
			}
			localBiography = artistBiography;
	
		}//end of cached biography present check
		
		return localBiography;
	}//end of getArtistBiography()
    
    private void startArtistBioTimer(){

		if(artistBioTimer != null){
			try{
				artistBioTimer.cancel();
				artistBioTimer.purge(); 
				artistBioTimer = null;
			}
			catch(Exception ie){}
		}//end of artistBioTimer check
		
		final Timer timer = new Timer();
		artistBioTimer = timer;
		// As with the review timer, the task cancels its own Timer and clears the field only if it
		// still refers to it.
		artistBioTimer.schedule( new TimerTask(){

			@Override
			public void run()
			{	//Timer scheduled thread				
				if( getArtistBioAsync != null )
                {
    				try{
    					// Unlike the review timer, this one also clears the biography, so after a
    					// timeout the getter reads null.
    					artistBiography = null;
    					getArtistBioAsync.cancel(true);
    					getArtistBioAsync = null;
    					artistBioTimerExecuted = true;
    				}
    				catch(Exception ie){}
				}//end of getArtistBioAsync null check
				setArtistBioReceived(true);
				timer.cancel();
				if(artistBioTimer == timer){
					artistBioTimer = null;
				}
				
			}//end of TimerTask.run()
		},TIMEOUT);
	}//end of startArtistBioTimer()
    
	/**
	 * Method to get an Artist Image
	 * @deprecated Use getContributorImage() instead.
	 */
	@Deprecated
	public byte[] getArtistImage(){
		byte[] localImage = null;
		// A cached image is returned without a fetch.
		if( artistImage != null )
		{
			localImage = artistImage;
		}
		else if( artistImageUrl != null && artistImageUrl.length() != 0 && !artistImageTimerExecuted )
		{
			getArtistImageAsync = new GetArtistImageAsync(new Observer() {
				
				@Override
				public void update(Observable arg0, Object arg1) {
					
					if(!artistImageTimerExecuted){
						// This observer cancels the timer but leaves the field set; the next
						// startArtistImageTimer call cancels and replaces it.
						if(artistImageTimer != null){
							try{
								artistImageTimer.cancel();
								artistImageTimer.purge(); 
							} 
                            catch (Exception ie){}
						}
						try{
						artistImage = (byte[]) arg1;												
						} catch(Exception ie){}
						setArtistImageReceived(true);
					}
				}
			});
			//execute the task asynchronously to retrieve data while starting the timer
			setArtistImageReceived(false);
			// The download is started before the timer, the same order as the other two extras.
			getArtistImageAsync.execute(0);
			
			startArtistImageTimer();

			// The thread is held until the image arrives or the image timer fires.
			while(!isArtistImageReceived()){
			//wait until successfully retrieved or timed out
			}
			localImage = artistImage;
			
		}//end of cached image present		
		
		return localImage;
	}//end of getArtistImage() 

	/**
	 * Return an image of this response's contributor. 
	 * @return Image of contributing artist.
	 * @see GNImage
	 */
	public GNImage getContributorImage(){
		// Builds a GNImage from the URL without starting any task or timer of this class, so the
		// image timeout flags do not affect it.
		return new GNImage(this.artistImageUrl);
	}//end of getContributorImage() 
    private void startArtistImageTimer(){
		
		if(artistImageTimer != null){
			try
			{
                artistImageTimer.cancel();
				artistImageTimer.purge(); 
				artistImageTimer = null;
			}
			catch(Exception ie){}
		}//end of artistImageTimer check
		
		final Timer timer = new Timer();
		artistImageTimer = timer;
		artistImageTimer.schedule( new TimerTask(){
			@Override
			public void run()
			{	//Timer scheduled thread				
				if( getArtistImageAsync != null)
				{
    				try{
    					// The image and the timer field are both cleared here, since this timer
    					// does no identity check on the field.
    					artistImage = null;
    					getArtistImageAsync.cancel(true);
    					getArtistImageAsync = null;
    					artistImageTimer = null;
    					artistImageTimerExecuted = true;
    				}
                    catch(Exception ie){
						// Unlike the other two timers, exceptions here are printed rather than
						// silently ignored.
						ie.printStackTrace();
					}
				}//end of getArtistImageAsync null check
				setArtistImageReceived(true);
				timer.cancel();
				
			}//end of TimerTask.run()
		},TIMEOUT);
	}//end of startArtistImageTimer()

	public GNLinkData[] getAlbumLinkData() {

		// A null link array is returned as an empty array so callers can iterate without a null
		// check.
		return (albumLinkData == null) ? new GNLinkData[0] : albumLinkData;
	}

	public GNLinkData[] getTrackLinkData() {

		// Same null-to-empty rule as for the album links.
		return (trackLinkData == null) ? new GNLinkData[0] : trackLinkData;
	}

	/**
	 * The flag accessors are synchronized, so a write from the observer or timer thread becomes
	 * visible to the getter spinning on another thread.
	 */
	synchronized private boolean isArtistImageReceived() {
		return artistImageReceived;
	}

	synchronized private void setArtistImageReceived(boolean artistImageReceived) {
		this.artistImageReceived = artistImageReceived;
	}
	
	synchronized private boolean isArtistBioReceived() {
		return artistBioReceived;
	}

	synchronized private void setArtistBioReceived(boolean artistBioReceived) {
		this.artistBioReceived = artistBioReceived;
	}
    
    synchronized private boolean isAlbumReviewReceived() {
		return albumReviewReceived;
	}

	synchronized private void setAlbumReviewReceived(boolean albumReviewReceived) {
		this.albumReviewReceived = albumReviewReceived;
	}
    
	public GNDescriptor[] getTrackGenre(){
		// Unlike the link-data getters, the descriptor getters return null as stored.
		return trackGenre;
	}

	public GNDescriptor[] getAlbumGenre(){
		return albumGenre;
	}

	public GNDescriptor[] getMood(){
		return mood;
	}

	public GNDescriptor[] getTempo(){
		return tempo;
	}

	public GNDescriptor[] getOrigin(){
		return origin;
	}

	GNDescriptor[] getAlbumOrigin(){
		return albumOrigin;
	}

	public GNDescriptor[] getEra(){
		return era;
	}

	GNDescriptor[] getAlbumEra(){
		return albumEra;
	}

	public GNDescriptor[] getArtistType(){
		return artistType;
	}

	GNDescriptor[] getAlbumartistType(){
		return albumartistType;
	}


    /**
     * AsyncTask for getting Artist Image.
     *
     */
    private class GetArtistImageAsync extends AsyncTask<Integer, Integer, Long> {

        /**
         * Observable with a public setChanged: notifyObservers calls observers only after
         * setChanged, which java.util.Observable keeps protected.
         */
        DelegatedObservable obs;   //delegated observable
        byte[] responseArtistImageData;

        public GetArtistImageAsync(Observer observer){
            obs = new DelegatedObservable();
            obs.addObserver(observer);
        }//end of GetArtistImageAsync (constructor with observer)


        @Override
        protected Long doInBackground(Integer... params) {
            try {
                    // Any exception leaves the data null, and observers are still notified with
                    // null, so the waiting getter is released.
                    responseArtistImageData = (new SyncWebService()).getDataFromHttpGetURL(artistImageUrl);
            }
            catch(Exception e)
            {
            }

            //notify of results here, not in onPostExecute, which could not run while a getter
            //called on the main thread waits for them
            obs.setChanged();
            // Because notification happens inside doInBackground, the observer runs on the
            // background thread.
            obs.notifyObservers(responseArtistImageData);

            return null;
        }//end of doInBackground()


        //inner class to make protected Observable methods public
        protected class DelegatedObservable extends Observable{

            @Override
            public void clearChanged() {
                super.clearChanged();
            }

            @Override
            public void setChanged() {
                super.setChanged();
            }
        }//end of DelegatedObservable
    }//end of GetArtistImageAsync

    /**
     * AsyncTask for getting Artist Biography.
     *
     */
    private class GetArtistBioAsync extends AsyncTask<Integer, Integer, Long> {

        DelegatedObservable obs;   //delegated observable
        private String[] artistAsyncBiography;

        public GetArtistBioAsync(Observer observer){
            obs = new DelegatedObservable();
            obs.addObserver(observer);
        }//end of GetArtistBioAsync(Observer) constructor

        @Override
        protected Long doInBackground(Integer... params) {
            try {

                    // The text is fetched from the biography URL on the task's background thread.
                    String responseStringData = (new SyncWebService()).getStringFromHttpGetURL(artistBiographyUrl);
                    if (responseStringData != null && responseStringData.length() > 0){
                        // Splitting on "\n" gives one string per line, so "a\nb" becomes ["a",
                        // "b"]; a null or empty reply leaves the array null.
                        artistAsyncBiography = responseStringData.split("\n");
                    }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            //notify of results, here for the same reason as in GetArtistImageAsync
            obs.setChanged();
            // Observers are notified even on failure, with null, so the getter's wait ends.
            obs.notifyObservers(this.artistAsyncBiography);

            return null;
        }//end of doInBackground()


        //inner class to make protected Observable methods public
        protected class DelegatedObservable extends Observable{

            @Override
            public void clearChanged() {
                super.clearChanged();
            }

            @Override
            public void setChanged() {
                super.setChanged();
            }
        }//end of DelegatedObservable
    }//end of GetArtistBioAsync

    /**
     * AsyncTask for getting Album Review.
     *
     */
    private class GetAlbumReviewAsync extends AsyncTask<Integer, Integer, Long> {

        DelegatedObservable obs;   //delegated observable
        String[] albumAsyncReview;

        public GetAlbumReviewAsync(Observer observer){
            obs = new DelegatedObservable();
            obs.addObserver(observer);
        }//end of GetAlbumReviewAsync (constructor with observer)


        @Override
        protected Long doInBackground(Integer... params) {
            try {

                    String responseStringData = (new SyncWebService()).getStringFromHttpGetURL(albumReviewUrl);
                    if (responseStringData != null && responseStringData.length() > 0){
                        // The same line split as the biography; a null or empty reply leaves the
                        // array null.
                        albumAsyncReview = responseStringData.split("\n");
                    }
            }
            catch(Exception e)
            {
            }

            //notify of results, here for the same reason as in GetArtistImageAsync
            obs.setChanged();
            // Notification always happens, so getAlbumReview is released even when the fetch
            // failed.
            obs.notifyObservers(this.albumAsyncReview);

            return null;
        }//end of doInBackground()


        //inner class to make protected Observable methods public
        protected class DelegatedObservable extends Observable{

            @Override
            public void clearChanged() {
                super.clearChanged();
            }

            @Override
            public void setChanged() {
                super.setChanged();
            }
        }//end of DelegatedObservable
    }//end of GetAlbumReviewAsync
}
