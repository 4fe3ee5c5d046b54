/*
 * Holds the text fields of one movie row returned by the provider query and lets it travel in
 * Intents or Bundles through Parcelable. Every field is a nullable String with a plain setter and
 * getter, and serialization is a fixed-order sequence of strings.
 */
package com.altarel.IMP.blockbuster;

import android.os.Parcel;
import android.os.Parcelable;

public class MovieInfo implements Parcelable
{
	private String mMovieTitle; 
	/**
	 * As set by SearchBlockBuster this is normally already formatted for display, e.g. "3hr 5min"
	 * or "45min".
	 */
	private String mDuration; //hrs and min    
	private String mReleaseYear;
	/**
	 * As filled by the search, a local box-art file path, or null when no file exists at it.
	 */
	private String mImageUri;
	private String mGenre;
	private String mUserRating;
	private String mMPAARating;
	
	public void setTitle(String title)
	{
		this.mMovieTitle = title;
	}
	
	public String getTitle()
	{
		return this.mMovieTitle;
	}
	
	public void setDuration(String duration)
	{
		this.mDuration = duration;
	}
	
	public String getDuration()
	{
		return this.mDuration;
	}
	
	public void setReleaseYear(String releaseYear)
	{
		this.mReleaseYear = releaseYear;
	}
	
	public String getReleaseYear()
	{
		return this.mReleaseYear;
	}
	
	public void setImageUri(String uri)
	{
		this.mImageUri = uri;
	}
	
	public String getImageUri()
	{
		return this.mImageUri;
	}
	
	public void setGenre(String genre)
	{
		this.mGenre = genre;
	}
	
	public String getGenre()
	{
		return this.mGenre;
	}
	
	public void setUserRating(String userRating)
	{
		this.mUserRating = userRating;
	}
	
	public String getUserRating()
	{
		return this.mUserRating;
	}
	
	public void setMPAARating(String MPAARating)
	{
		this.mMPAARating = MPAARating;
	}
	
	public String getMPAARating()
	{
		return this.mMPAARating;
	}
	
	
	// Parcelable Methods follow
	
	
	public static final Parcelable.Creator<MovieInfo> CREATOR = new Parcelable.Creator<MovieInfo>()
	{
		public MovieInfo createFromParcel(Parcel in) 
		{
			// Fields must be read in exactly the order writeToParcel writes them; a new field has
			// to go at the same position in both methods.
			MovieInfo retVal = new MovieInfo();
			
			retVal.mMovieTitle   = in.readString();
			retVal.mDuration     = in.readString();
			retVal.mReleaseYear  = in.readString();
	        retVal.mImageUri     = in.readString();
	        retVal.mGenre        = in.readString();
	        retVal.mUserRating   = in.readString();
	        retVal.mMPAARating   = in.readString();
	        
			return retVal;
		}
		
		public MovieInfo[] newArray(int size) 
		{
			return new MovieInfo[size];
		}
	};

	
	public int describeContents() 
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) 
	{
		// writeString accepts null and readString returns it as null, so unset fields survive the
		// round trip.
		out.writeString(mMovieTitle);
		out.writeString(mDuration);
		out.writeString(mReleaseYear);
		out.writeString(mImageUri);
		out.writeString(mGenre);
		out.writeString(mUserRating);
		out.writeString(mMPAARating);
    }
}
