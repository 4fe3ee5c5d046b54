/*
 * Maps a numeric genre to its name through a fixed table of 148 names, numbers 0 to 147. getGenre
 * returns "" for any number outside the table, so callers can pass raw values; ID3v1Tag passes its
 * genre byte masked with 0xff, so the unset value 255 gives "".
 */
package com.altarel.mobile.metaparser;

/**
 * The ID3v1 genre table (0-79 from ID3v1, 80-147 the Winamp extensions), used for the numeric
 * genres of ID3 tags and MP4 'gnre' items.
 */
public final class GenreList
{
	/**
	 * The position is the genre number: 0 is "Blues", 17 is "Rock", 79 is "Hard Rock", 147 is
	 * "Synthpop".
	 */
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
		"Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
		"Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
		"Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
		"Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
		"Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
		"Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi",
		"Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival",
		"Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
		"Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera",
		"Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
		"Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall", "Goa", "Drum & Bass",
		"Club-House", "Hardcore", "Terror", "Indie", "BritPop", "Afro-Punk", "Polsk Punk", "Beat",
		"Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover", "Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
		"Thrash Metal", "Anime", "JPop", "Synthpop"
	};

	/**
	 * Private so the class is used only through its static method.
	 */
	private GenreList()
	{
	}

	/**
	 * @param index the genre number
	 * @return the genre name, or "" for a number outside the table (255 means no genre)
	 */
	public static String getGenre(final int index)
	{
		// A number outside 0-147 gives "" instead of throwing: -1, 148 and 255 all give "".
		return (index >= 0 && index < GENRES.length) ? GENRES[index] : "";
	}
}
