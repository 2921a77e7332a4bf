/*
 * Reads APE tags from an audio file: getTag scans the file backwards in 10240-byte chunks for the
 * eight-byte APETAGEX marker, using a prefix-table search (indexOf with computeFailure). It then
 * hands the file, positioned just past the marker, to dekodujHeaderFooter2. That method reads the
 * fixed block fields and, if the flag bit it checks is set, calls dekodujTagitem2 once per item;
 * each call leaves the file position at the start of the next item. Text items go to dodajTag2,
 * which maps known keys onto FieldKey values of one ApeTag.
 */
package org.jaudiotagger.audio.ape;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import pl.dranonia.io.XenoRandomAccessFile;

public class ApeFileReader extends AudioFileReader{

	@Override
	protected GenericAudioHeader getEncodingInfo( XenoRandomAccessFile raf ) throws CannotReadException, IOException
	{
		// Nothing is read from the file here; the returned header only carries the lossless flag.
		GenericAudioHeader ai = new GenericAudioHeader();
		ai.setLossless(true);
		return ai;
	}

	@Override
	protected Tag getTag( XenoRandomAccessFile file) throws CannotReadException, IOException{
		
		// Chunk size; the literal 10240 used when filling the overlap bytes must stay equal to it.
		int lSize2 = 10240;
		byte[] bufor; 

		
		boolean oHeader = false;
		
		ApeTag oTagObj = new ApeTag();
		
		// overlap carried over from the previously read chunk
		byte[] bufiaD = ("        ").getBytes();
		
		byte[] bufAPEx = ("APETAGEX").getBytes();
		
		// lI walks backwards from the end and may go negative for the first bytes of the file. For
		// a 25000-byte file it takes 14760, 4520 and -5720, then stops at -15960.
		for (long lI = file.length() - lSize2; lI > -lSize2; lI = lI - lSize2) {
			// Eight spare bytes at the end hold the overlap taken from the chunk that follows in
			// the file.
			bufor = new byte[lSize2+8];
			long lOd = Math.max(lI, 0);
			file.seek(lOd);
			// For a negative lI the file is read into the buffer at offset -lI and the leading
			// bytes stay zero. At lI = -5720, bytes 0..4519 of the file land at offset 5720.
			file.read(bufor, (int) (lOd - lI), (int) (lSize2 - (lOd - lI)));
			for (int lJ=0; lJ < 8; lJ++) {
			   // Appending the first eight bytes of the later chunk lets a marker that straddles
			   // the chunk boundary still be found; for the chunk at the file's end these are
			   // spaces.
			   bufor[10240 + lJ] = bufiaD[lJ]; 
			}
			
			
			int indexStart = indexOf(bufor, bufAPEx);
			
			if(indexStart != -1){
				// Converts the buffer index to a file position and skips the eight marker bytes.
				file.seek((indexStart+lI)+8);
				// Only the first match in each chunk is tried; if decoding rejects it, the scan
				// moves on to earlier chunks.
				oHeader = dekodujHeaderFooter2(file,oTagObj);
				if( oHeader)
					return oTagObj;
			}

			// Saves this chunk's first eight bytes as the overlap for the next, earlier chunk.
			for (int lJ=0; lJ<8; lJ++) {
				   bufiaD[lJ] = bufor[lJ];
			}
		}			
        
		
		throw new CannotReadException("ApeFileReader no APE header found!") ;
	}
	
	
	/**
	 * Reads version, tag size, item count and flags as four little-endian 32-bit values, then
	 * eight more bytes, 32 bytes counting the marker. Items are then decoded straight from that
	 * position. Returns true only when bit 29 of the flags is set; an IOException gives false.
	 */
	private boolean dekodujHeaderFooter2(XenoRandomAccessFile file,Tag oTag){
		
		byte[] bufor = new byte[4];
		byte[] bufFooter = new byte[8];
		
		long lVersion,lItemCount,lProp;
		boolean oDobrze,oHead,oFoot,oNoFoot;

		try {
			file.read(bufor);
			lVersion = bytesToLong(bufor);
			file.read(bufor);
			long lTagSize = bytesToLong(bufor);
			file.read(bufor);
			lItemCount = bytesToLong(bufor);
			file.read(bufor);
			lProp = bytesToLong(bufor) & 0xFFFFFFFF;
			// Bits 31, 30 and 29 of the flags word; a flags value whose top bit is set comes back
			// negative, but the shift and mask still isolate each bit.
			oHead  =( (lProp >> 31) & 1) > 0;
			oFoot  =( (lProp >> 30) & 1) > 0;
			oNoFoot=( (lProp >> 29) & 1) > 0;
			oDobrze = false;
			file.read(bufFooter);
		    oDobrze = oNoFoot;
		    if( oDobrze){
		    	// A count whose top bit is set comes back negative, so the loop does not run.
		    	for(int lIndex = 0; lIndex < lItemCount; lIndex++){
		    		dekodujTagitem2(file,oTag);
		    	}
		    }

		} catch (IOException e) {
			return false;
		}
		return oDobrze;
	}
	
	
	/**
	 * Reads the value length, then the flags, then the key as single bytes up to a zero byte or
	 * end of file, then the value. On return the file sits after the value, so the next call
	 * starts at the next item. Read errors are swallowed.
	 */
	private void dekodujTagitem2(XenoRandomAccessFile file,Tag oTag){

		String tagName = "";
		long lItemLen,lItemFlag;
		byte[] bufor = new byte[4];
		try {
			file.read(bufor);
			lItemLen = bytesToLong(bufor);
			file.read(bufor);
			lItemFlag =  bytesToLong(bufor) & 0xFFFFFFFF;
			// The data type is bits 1 and 2 of the flags: flags 0x2 give 1, 0x4 give 2, 0 give 0.
			int lDataType = (int) ((lItemFlag >> 1) & 3);
			int lData;	// Pobraç bajt
	        lData = file.read();
	        while (lData != 0 && lData != -1) {
	        	tagName+=(char) lData;
	        	lData = file.read();
	        }

			// A negative length or one larger than the file is rejected before allocating the
			// value buffer; the key has already been consumed by then.
			if (lItemLen < 0 || lItemLen > file.length()) {
				return;
			}
			byte[] bufData = new byte[(int) lItemLen];
			file.read(bufData);
			
		    Logger.d("[APE] "+ tagName + " = " + lDataType);
			
			switch (lDataType) {
				// Type 1 values are read past but never added to the tag.
				case 1: 
					String lName = tagName.toLowerCase();
					if( "cover art (front)".equals(lName)){
						// binary items are not decoded
					}
					break;
				case 0: 
				case 2:
				case 3:
					// Bytes are decoded with the platform default charset.
					String dText = new String( bufData);
					dodajTag2(tagName,dText,oTag,lDataType);
					break;
				default:
					break;
			}
			
		} catch (IOException e) {

		}
	}
	
	private void dodajTag2(String tagName,String tagText,Tag oTag,int lDataType){

			// Keys are matched case-insensitively; keys not listed are dropped.
			if( "title".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.TITLE,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "disc".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.DISC_NO,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_trackid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_TRACK_ID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_albumid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_RELEASEID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_releasegroupid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_RELEASE_GROUP_ID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_releasetrackid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_RELEASE_TRACK_ID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "album artist".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.ALBUM_ARTIST,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "artistsort".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.ARTIST_SORT,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "albumartistsort".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.ALBUM_ARTIST_SORT,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_artistid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_ARTISTID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "musicbrainz_albumartistid".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.MUSICBRAINZ_RELEASEARTISTID,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "subtitle".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.SUBTITLE,tagText);
				} catch (FieldDataInvalidException e) {
				}
			}
			else if( "artist".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.ARTIST,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "album".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.ALBUM,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "publisher".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.RECORD_LABEL,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "label".equals(tagName.toLowerCase())){
				// Both "publisher" and "label" fill RECORD_LABEL.
				try {
					oTag.addField(FieldKey.RECORD_LABEL,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "conductor".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.CONDUCTOR,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "track".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.TRACK,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "composer".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.COMPOSER,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "comment".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.COMMENT,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "year".equals(tagName.toLowerCase())){
				// The year comes from the first four characters, or else the last four:
				// "2004-05-12" gives 2004, "12.05.2004" fails on "12.0" and then gives 2004.
				// Values shorter than four characters, or that parse to 0, add no year.
				int lRok = 0;
				try {
					lRok = Integer.parseInt(tagText.substring(0,4));
				} catch (NumberFormatException | IndexOutOfBoundsException e1) {
				}
				if( lRok == 0){
					try {
						lRok = Integer.parseInt(tagText.substring(tagText.length()-4,tagText.length()));
					} catch (NumberFormatException | IndexOutOfBoundsException e1) {
					}
				}
				
				if( lRok != 0){
					try {
						oTag.addField(FieldKey.YEAR,""+lRok);
					} catch (FieldDataInvalidException e) {
						e.printStackTrace();
					}
				}
			}
			else if( "genre".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.GENRE,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
			else if( "unsynced lyrics".equals(tagName.toLowerCase())){
				try {
					oTag.addField(FieldKey.LYRICS,tagText);
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				}
			}
	    
	}

	// little-endian 32-bit value
	private long bytesToLong(byte data[])
	{
		int i2 = 0;
		
		// Little-endian: bytes 10 27 00 00 (hex) give 0x2710 = 10000. When the fourth byte is 0x80
		// or above, the int sum wraps negative and the cast keeps the sign.
		i2 = (short) (data[0] & 0xFF) + 
			(short) (data[1] & 0xFF) * 0x0100 + 
			(short) (data[2] & 0xFF) * 0x010000 + 
			(short) (data[3] & 0xFF) * 0x01000000;
		
		return (long) i2;
	}
	/**
	 * Returns the index of the first occurrence of pattern in data, or -1.
	 */
	public int indexOf(byte[] data, byte[] pattern) {
        int[] failure = computeFailure(pattern);

        int j = 0;
        if (data.length == 0) return -1;

        for (int i = 0; i < data.length; i++) {
        	// On a mismatch, fall back to the longest matched prefix that is also a suffix, so
        	// data bytes are never re-scanned.
        	while (j > 0 && pattern[j] != data[i]) {
        	    j = failure[j - 1];
        	}
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     *
     * @param bytes pattern to analyze
     * @return The failure function for the given pattern
     */
    private int[] computeFailure(byte[] bytes) {
        // failure[i] is the length of the longest proper prefix of bytes[0..i] that is also its
        // suffix; for APETAGEX it is 0,0,0,0,1,0,0,0, the 1 coming from the second A.
        int[] failure = new int[bytes.length];

        int j = 0;
        for (int i = 1; i < bytes.length; i++) {
            while (j > 0 && bytes[j] != bytes[i]) {
                j = failure[j - 1];
            }
            if (bytes[j] == bytes[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

}
