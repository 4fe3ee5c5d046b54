/*
 * Reads identifying data and tags from local audio files for album lookup.
 * getId3AttributesFromFilesArray walks a list of paths, records missing files as errors on the
 * search result, and hands each supported file to getID3InfoFromFileNative. That method picks the
 * ID3 reader for .mp3 and the AAC reader for the other accepted extensions. The walk can stop
 * after any file once the shared table holds the ready callback as a key, and then null is
 * returned instead of the partial list. getResult prints a list of results to standard output.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class GNID3TagReader {

	public static ArrayList<GNAlbumIdAttributes> getId3AttributesFromFilesArray(
			List<String> filesArray, GNAlbumIDSearchResult searchResult, boolean getGnId, boolean getTags, 
					Hashtable table,GNSearchResultReady searchResultsReady) {

		ArrayList<GNAlbumIdAttributes> albumIdAttributesArray = new ArrayList<GNAlbumIdAttributes>();

		for (String filePath : filesArray) {

			File file = new File(filePath);

			if (!file.exists()) {
				String errMsg = "Could not find " + file.getName();
				// A missing file adds an error entry whose second field is empty. The list is
				// created on first use and stored back, so later misses append to the same list.
				ArrayList<GNAlbumIDFileError> errList = null;
		
				if(searchResult.getErrorResponses()==null)
					errList=new ArrayList<GNAlbumIDFileError>();
				else
					errList=searchResult.getErrorResponses();
				
				
				errList.add(new GNAlbumIDFileError(errMsg,"",filePath));
				searchResult.setErrorResponses(errList);

			} 			
			else  
			{
				// The last four characters, trimmed, act as the extension, and matching ignores
				// case, so "/music/a.MP3" gives ".MP3" and is read. Existing files with any other
				// ending are skipped without an error entry.
				String str1 = filePath.substring(filePath.length()-4,filePath.length()).trim();

				if (str1.equalsIgnoreCase(".wav") || str1.equalsIgnoreCase(".mp3") || //check for allowed file types
						str1.equalsIgnoreCase(".mp4") || str1.equalsIgnoreCase(".m4a") || str1.equalsIgnoreCase(".3gp")) 					
				{

					GNAlbumIdAttributes output = getID3InfoFromFileNative(filePath, getGnId, getTags);
					albumIdAttributesArray.add(output);
				}
			}
			// This check runs after each file, missing ones included. Once the table contains the
			// callback, the list gathered so far is dropped and null is returned, so callers must
			// handle null.
			if(table.containsKey(searchResultsReady))
			{
				albumIdAttributesArray=null;
				break;
			}
		}
		return albumIdAttributesArray;
	}

	//==========================================================================================
	
	static GNAlbumIdAttributes getID3InfoFromFileNative(String path, boolean getGnId,boolean getTags) {

		ID3TAGJNI id_3tagjni = new ID3TAGJNI();
		String gnId = id_3tagjni.GetGNID(path);

		AACTAGJNI aact = new AACTAGJNI();
		GNAlbumIdAttributes lookupAttributes = new GNAlbumIdAttributes(path);//lookup File path is hold by lookupAttributes

		String str1 = path.substring(path.length()-4,path.length()).trim();

		// Only the GN ID read here is stored on the attributes, and only when getGnId is set.
		if (getGnId) {

			// Only .mp3 goes to the ID3 reader; .wav, .mp4, .m4a and .3gp paths all go to the AAC
			// reader, here and for the tags below.
			if (str1.equalsIgnoreCase(".mp3")){
				gnId = id_3tagjni.GetGNID(path);
				lookupAttributes.setGnId(gnId);
				}
			else{
				gnId = aact.GetGNID(path);
				lookupAttributes.setGnId(gnId);
				}
		}

		if (getTags) {

			if (str1.equalsIgnoreCase(".mp3")) {  //mp3 files use the ID3 tag reader

				lookupAttributes.setAlbumTitle(id_3tagjni.GetAlbum(path));
				lookupAttributes.setTrackTitle(id_3tagjni.GetTitle(path));
				lookupAttributes.setArtist(id_3tagjni.GetArtist(path));
				lookupAttributes.setGenre(id_3tagjni.GetGenre(path));
			} 
			else 
			{
				lookupAttributes.setAlbumTitle(aact.GetAlbum(path));
				lookupAttributes.setTrackTitle(aact.GetTitle(path));
				lookupAttributes.setArtist(aact.GetArtist(path));
				lookupAttributes.setGenre(aact.GetGenre(path));

			}

		}

		return lookupAttributes;	

	}


	void getResult(ArrayList<GNAlbumIdAttributes> ar) {

		System.out.println(ar.size());
		// Numbering starts at 0 and follows list order.
		int i = 0;

		for (GNAlbumIdAttributes a : ar) {
			System.out.println("===================================================");
			System.out.println("File Number :" + i);
			System.out.println("===================================================");
			System.out.println("File Name :" + a.getFilePath());
			System.out.println("Track Title :" + a.getTrackTitle());
			System.out.println("Album Name:" + a.getAlbumTitle());
			System.out.println("Artist Name :" + a.getArtist());
			System.out.println("GN ID:" + a.getGnId());

			i++;

		}

	}

}
