package com.altarel.mobile.metaparser;

import com.altarel.mobile.debug.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Miscellaneous utilities.
 */
public final class Util
{
   private static final int BITS_PER_BYTE = 8;
   private static final String ENCODING_UTF8 = "UTF-8";
   /**
    * flags for findStringInString options.
    */
   public static final int FIND_OPTION_CASE_INSENSITIVE = 1;
   private static final byte DEFAULT_JUNK_BYTE = 'c';
   private static final byte BOM_HIGH_ORDER = (byte) 0xFE;
   private static final byte BOM_LOW_ORDER = (byte) 0xFF;
   private static final String VALID_CHARACTERS = ".,?!1@'-_():;&/%*#+<=>\" ";
   private static final char[] INVALID_CHARS =
   {
      '%', '/', '\\',
      ':', '"', '|', '<', '>',
      '?', '*', '_'
   };

   /**
    * Makes masking easier.
    */
   public static final int BYTE_MASK = 0xff;

   private static final int MAX_ARTIST_ALBUM_NAME_LENGTH_S60_V31 = 0x000f;
   
   /**
    * Evaluated once when the class loads, so every later utf8Decode call uses the same answer.
    */
   private static boolean s_hasUtf8Bug = checkUtf8Bug();

   static
   {
      new Util();
   }
   
   private Util()
   {
   } // private, empty constructor

   /**
    * Checks whether a character may be used in an entry.
    *
    * @param c the character to check.
    * @return whether the character is a letter, a digit or one of VALID_CHARACTERS.
    */
   public static boolean isValidEntryCharacter(char c)
   {
      // Letters that are neither upper nor lower case, such as most ideographs, are rejected.
      return Character.isLowerCase(c)
             || Character.isUpperCase(c)
             || Character.isDigit(c)
             || VALID_CHARACTERS.indexOf(c) != -1;

   } // isValidEntryCharacter

   
   private static boolean checkUtf8Bug()
   {
   /* Decodes a known UTF-8 byte sequence and compares it with the
    * expected result to detect a faulty platform decoder.
    */
    byte[] testData = new byte[] { 0x4d,
                                   (byte) 0xc3, (byte) 0xaa,
                                   0x6c,
                                   (byte) 0xc3, (byte) 0xa9,
                                   0x65 };

    try
    {
      String decodeResult = new String(testData, ENCODING_UTF8);
      // Any result other than this literal marks the platform decoder as faulty; utf8Decode then
      // takes the padded path.
      if ( !decodeResult.equals("M\u00eal\u00e9e") )
         return true;
    }
    catch (UnsupportedEncodingException e)
    {
      // An unsupported encoding is logged and treated as no bug.
      Log.ex(1, "checkUtf8Bug", e);
    }

    // no bug detected, or we couldn't check
    return false;
   }



  /**
    * only to yield the current thread (by sleeping the minimal time).
    */
   public static void yield()
   {
      try
      {
         // use the minimum to yield the thread, without sleeping for long.
         Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
            thisCatchBlockIsIntentionallyEmpty();
      }
   }

   /**
    * returns whether the string is valid (non-null and non-empty).
    * @param str string to check.
    * @return whether the string is valid (non-null and non-empty).
    */
   public static boolean isStringValid(String str)
   {
      return str != null && str.length() > 0;
   }

   public static boolean stringEndsWithIgnoreCase(String str, String suffix)
   {
      int suffixLen = suffix.length(),
            strLen = str.length();

      // A suffix longer than str would give a negative substring index, so it is answered false
      // first. An empty suffix always matches.
      return suffixLen > strLen
                  ? false
                  : str.substring(strLen - suffixLen).equalsIgnoreCase(suffix);
   }

   public static boolean stringStartsWithIgnoreCase(String str, String prefix)
   {
      int prefixLen = prefix.length();

      // A prefix longer than str would make substring throw, so it is answered false first.
      return prefixLen > str.length()
                  ? false
                  : str.substring(0, prefixLen).equalsIgnoreCase(prefix);
   }

   /**
    * Decode UTF-16 into a Java String, stopping at the first NUL character.
    *
    * @param data byte array to decode.
    * @param start offset to start decoding.
    * @param length is length of data (and offset) to decode.
    * @param allowBigEndian whether to decode as big-endian when the BOM is missing.
    * @return the utf-16 decoded string.
    * @throws NullPointerException if data is null.
    * @throws IndexOutOfBoundsException if (start < 0) || (start + length) > data.length).
    * @throws IllegalArgumentException if UTF-16 BOM is missing, and fall-back is disabled.
    */
   public static String utf16DecodeUpToZero(byte[] data, int start, int length, boolean allowBigEndian)
   {
      int pos = 0;
      int byte1Shift = 0;

      // A leading FF FE means the high byte of each unit comes second (little-endian); FE FF means
      // it comes first. The length check keeps a one-byte input from reading past its range.
      if (length >= 2 && data[start] == BOM_LOW_ORDER && data[start + 1] == BOM_HIGH_ORDER)
      {
         pos = 2;
         byte1Shift = 1;
      }
      else if (length >= 2 && data[start] == BOM_HIGH_ORDER && data[start + 1] == BOM_LOW_ORDER)
      {
         pos = 2;
         byte1Shift = 0;
      }
      else if (!allowBigEndian)
      {
         throw new IllegalArgumentException("BOM missing");
      }

      int byte0Shift = 1 - byte1Shift;
      StringBuffer buffy = new StringBuffer((length - pos) / 2);

      // An odd trailing byte cannot form a unit and is dropped, so length 7 is treated as 6. The
      // limit below counts from start, so it still includes the two BOM bytes.
      length &= ~1;

      for (int offset = start + pos, limit = start + length; offset < limit; offset += 2)
      {
         /**
          * Java doesn't have unsigned datatypes, and Java doesn't promote a
          * byte to an int without sign extension, so each byte is masked
          * before being combined.
          */

         char decoded = (char) ((data[offset + byte1Shift] & BYTE_MASK) << BITS_PER_BYTE
                                | (data[offset + byte0Shift] & BYTE_MASK));

         // Break on NUL to break out of length-zero-padding.
         if (decoded == 0)
         {
            break;
         }

         buffy.append(decoded);
      }

      return buffy.toString();

   } // utf16DecodeUpToZero

   /**
    * Decode ISO-8859-1 bytes by mapping each byte directly to the same code point.
    */
   public static String latin1Decode(byte[] data, int start, int length)
   {
      char[] cooked = new char[length];

      for (int offset = 0; offset < length; offset++)
      {
         // The mask stops sign extension: byte 0xE9 is -23 as a Java byte but maps to 233.
         int decoded = data[start + offset] & BYTE_MASK;

         cooked[offset] = (char) decoded;
      }

      return new String(cooked);

   } // latin1Decode

   /**
    * Decode a whole ISO-8859-1 byte array.
    */
   public static String latin1Decode(byte[] data)
   {
      return latin1Decode(data, 0, data.length);
   }

   /**
    * Decode UTF-8 bytes. When the platform decoder was detected as faulty,
    * two extra zero bytes are appended before decoding and the two resulting
    * characters are removed afterwards.
    */
   public static String utf8Decode(byte[] buffer, int offset, int length)
      throws UnsupportedEncodingException
   {
     if ( s_hasUtf8Bug )
     {
        // still return the final decoded string
        String decoded;

        // The two extra zero bytes each decode to one U+0000 character, so exactly two characters
        // are cut from the end afterwards. For length 5 the copy is 7 bytes long and its last two
        // bytes are zero.
        byte[] nexbuf = new byte[ length + 2 ];
        System.arraycopy(buffer, offset, nexbuf, 0, length);
        String result = new String(nexbuf, ENCODING_UTF8);
        // If fewer than two characters came back, the trim cannot be applied, so the input is
        // decoded without the extra bytes and the mismatch is logged.
        if( result.length() < 2 )
        {
           decoded = new String(buffer, offset, length, ENCODING_UTF8);
           Log.e(2, "error fixing UTF-8, input: #" +
                 decoded + "#, out: #" + result + "#, len: " + length +
                 ", offs: " + offset + ", buflen: " + buffer.length +
                 ",nexbuf: " + hexDump(nexbuf) );
        }
        else // remove the two-character fix-up extra
        {
           decoded = result.substring(0, result.length() - 2);
        }
        return decoded;
     }

   return new String(buffer, offset, length, ENCODING_UTF8);
   } // utf8Decode

   /**
    * dump buffer content to hex.
    */
   public static String hexDump(byte[] buf)
   {
      String result = "null";

      if (buf != null)
      {
         StringBuffer toHex = new StringBuffer();

         toHex.append('{');

         for (int i = 0; i < buf.length; i++)
         {
          toHex.append(' ');
          // hex equivalent of (buf[i] & BYTE_MASK)
          toHex.append(Integer.toHexString(buf[i] & BYTE_MASK));
         }

         toHex.append(" }");
         result = toHex.toString();
      }

      return result;
   }

   /**
    * Read a line from reader, ending at '\n'; '\r' characters are skipped.
    *
    * @return retrieved line, or null if no more characters are available.
    * @throws IOException if an IO error occurs.
    */
   public static String readLineFromReader(Reader reader) throws IOException
   {
      StringBuffer buffer = new StringBuffer();
      int c;

      while ((c = reader.read()) >= 0)
      {
         // A '\r' is dropped wherever it occurs, not only before '\n'.
         if (c == '\r')
         {
            // skip carriage returns
            continue;
         }
         if (c == '\n')
         {
            return buffer.toString();
         }
         buffer.append((char) c);
      }

      // A line is returned at '\n' even if it is empty. At end of input, null is returned only
      // when nothing is pending, so trailing text without '\n' is still returned.
      return buffer.length() > 0 ? buffer.toString() : null;

   } // readLineFromReader

   /**
    * Make a DataInputStream from InputStream if it's not one already.
    *
    * @return either the argument or a new DataInputStream
    */
   public static DataInputStream makeDataInputStream(InputStream in)
   {
      // An existing DataInputStream is returned as the same object rather than being wrapped
      // again.
      if (in instanceof DataInputStream) return (DataInputStream) in;
      else return new DataInputStream(in);
   }

   /**
    * Clone a Vector (shallow copy of its contents).
    */
   public static Vector cloneVector(Vector input)
   {
      // The clone is sized to the input up front. Elements are shared, not copied.
      Vector clone = new Vector(input.size());

      return concatVector(clone, input);
   }
   
   /**
    * Concatenate second vector into first one.
    * @param first the vector to append to.
    * @param second the vector whose elements are appended.
    * @return the first vector.
    */
   public static Vector concatVector (Vector first, Vector second)
   {
      for (Enumeration i = second.elements(); i.hasMoreElements(); )
      {
         first.addElement(i.nextElement());
      }

      return first;
   } // concatVector
   
   /**
    * Convert vector of Strings to a String array.
    */
   public static String[] toStringArray (Vector input)
   {
      String[] result = new String[input.size()];

      // A non-String element makes copyInto throw ArrayStoreException.
      input.copyInto(result);
      return result;
   }

   /**
    * Split a string around the occurrences of a character delimiter.
    * Elements are trimmed; empty elements are stored as null.
    *
    * @param value the input string.
    * @param token the character to split on.
    * @return null if the input string is null or of zero length, else the
    *         string split around token.
    */
   public static Vector split(String value, char token)
   {
      Vector tmpRet = null;

      if ((value != null)
            && (value.length() > 0))
      {
         tmpRet = new Vector ();

         String tmpString;
         int pos = -1;
         int lastPos;

         do {
            lastPos = pos + 1;
            pos = value.indexOf(token, lastPos);

            // empty elements are stored as null
            if (pos >= lastPos)
            {
               tmpString = value.substring(lastPos, pos).trim();
               tmpString = tmpString.length() > 0 ? tmpString : null;
               tmpRet.addElement(tmpString);
            }
         }
         while (pos >= lastPos);

         // The text after the last delimiter is always added, so "a, ,b" on ',' gives [a, null, b]
         // and "a," gives [a, null].
         tmpString = value.substring(lastPos).trim();
         tmpRet.addElement(tmpString.length() > 0 ? tmpString : null);
      }

      return tmpRet;
   }

   /**
    * Find the first element of a String[] containing searchString.
    */
   public static String findSubstringInArray(String searchString, String[] stringArray, int startIndex)
   {
      int ndx = findSubstringIndexInArray (searchString, stringArray, startIndex, false);

      return ndx >= 0 ? stringArray[ndx] : null;
   }

   /**
    *
    * @param searchString the string to look for.
    * @param stringArray the array to search.
    * @param startIndex the index to start searching at.
    * @param matchIsExact whether elements must equal searchString rather than contain it.
    * @return -1 if not found, else local array index
    */
   public static int findSubstringIndexInArray(String searchString, String[] stringArray,
                                               int startIndex, boolean matchIsExact)
   {
      for (int i = startIndex; i < stringArray.length; i++)
      {
         if (matchIsExact && stringArray[i].equals(searchString)
            ||
            !matchIsExact && stringArray[i].indexOf(searchString) >= 0)
         {
            return i;
         }
      }

      return -1;
   }

   /**
    * Find the index of a String in a String[].
    */
   public static int findStringIndexInArray(String searchString, String[] stringArray, int startIndex)
   {
      return findSubstringIndexInArray (searchString, stringArray, startIndex, true);
   }

   /**
    * Returns the local offset of searchString in string. Note: if
    * searchString is null or zero-length, -1 will be returned.
    *
    * @param searchString the string to search for.
    * @param string the string to look in.
    * @param options flags such as FIND_OPTION_CASE_INSENSITIVE.
    * @return local offset of searchString within string or -1 if not found.
    */
   public static int findStringInString(String searchString, String string, int options)
   {
      // An empty or null search string returns -1 rather than 0, which indexOf would give.
      if (! isStringValid(searchString))
      {
         return -1;
      }
      else if (! isStringValid(string))
      {
         return -1;
      }

      String theSearchString = searchString;
      String theString = string;

      // Both sides are lowercased so that a case-insensitive search can still use plain indexOf.
      if ((options & FIND_OPTION_CASE_INSENSITIVE) != 0)
      {
         theString = theString.toLowerCase();
         theSearchString = theSearchString.toLowerCase();
      }

      return theString.indexOf(theSearchString);
   }

   /**
    * Compares two version strings representing version numbers of the form 1.2.3.4(.5...)
    * 
    * @param v1 - the first version to compare
    * @param v2 - the second version to compare
    * 
    * @return -1 if v1 < v2, 0 if v1 == v2, or 1 if v1 > v2
    */
   public static int compareVersion(String v1, String v2)
   {
      String version1, version2;
      Vector v1Vector, v2Vector;
      
      // Only the text before the first space is compared, so "1.2 beta" compares as "1.2". A null
      // or empty version, or one starting with a space, makes split return null here, and the call
      // throws NullPointerException.
      version1 = (String) split (v1, ' ').firstElement();
      version2 = (String) split (v2, ' ').firstElement();
      
      v1Vector = split (version1, '.');
      v2Vector = split (version2, '.');
      
      int v1size = v1Vector.size();
      int v2size = v2Vector.size();
      
      int p = 0;
      int digit1, digit2;
      
      // Missing parts count as 0, so "1.2" equals "1.2.0". Empty or non-numeric parts also count
      // as 0 through getAsInt.
      while (p < v1size || p < v2size)
      {
         digit1 = getInt (v1Vector, p);
         digit2 = getInt (v2Vector, p);
         
         if (digit1 > digit2)
         {
            return 1;
         }
         else if (digit1 < digit2)
         {
            return -1;
         }
         
         p++;
      }
      
      return 0;
   }
   
   private static int getInt (Vector vector, int index)
   {
      // An index past the end of the shorter version reads as 0 rather than failing.
      if (vector.size() <= index)
      {
         return 0;
      }
      
      return getAsInt ((String) vector.elementAt (index), 0);
   }
   
   /**
    * Create a byte buffer for use as a junk buffer.
    * 
    * @param junkSize the size of the buffer to make.
    *
    * @return a byte[] filled with DEFAULT_JUNK_BYTE.
    */
   public static byte[] createJunkBuffer(int junkSize)
   {
      byte[] junkBytes = new byte[junkSize];

      for (int i = 0; i < junkSize; i++)
      {
         junkBytes[i] = DEFAULT_JUNK_BYTE;
      }

      return junkBytes;
   }

   /**
    * Truncate the string to the length specified.
    * 
    * @param s the string to truncate
    * @param maxLen the desired max length
    * 
    * @return the truncated string.
    */
   public static String truncateStringTo (String s, int maxLen)
   {
      // A maxLen of 0 is rejected too. A string no longer than maxLen is returned unchanged.
      if (maxLen <= 0)
      {
         throw new IllegalArgumentException
            ("Cannot truncate a filename to be < 0: argument: " + maxLen);
      }
      
      return s.length() > maxLen 
      ? s.substring (0, maxLen)
            : s;
   }
   
   /**
    * Get a String as int or defaultValue if it does not parse or isn't a valid string.
    *
    * @param number string to use, if null or as NumberFormatException, defaultValue is returned
    * @param defaultValue as int to use if number format exception or failure to parse string
    *
    * @return either defaultValue or the parsed int
    */
   public static int getAsInt(String number, int defaultValue)
   {
      int asInt = defaultValue;

      if (isStringValid(number))
      {
         try
         {
            // parseInt accepts a leading '-' but not surrounding spaces, so " 3" yields
            // defaultValue.
            asInt = Integer.parseInt(number);
         }
         catch (NumberFormatException nfe)
         {
            thisCatchBlockIsIntentionallyEmpty();
         }
      }

      return asInt;
   }
   
   /**
    * do nothing
    * reduces false positive error reporting by already screened exceptions
    */
   public static void thisCatchBlockIsIntentionallyEmpty()
   {
      
   }
}
