import javax.microedition.lcdui.Image;

/*-------------=======================-----------
----------------       Book Cache      ----------
------------=========================----------*/

public abstract class CachedImageCanvas extends BookBase
	{
	/**
	 * Keeps the last size decoded text bytes in a ring and caches embedded entries keyed by text
	 * offset.
	 */
	private int    size;      // text ring buffer size
	private int    bufhead;   // text ring buffer write position
	private byte[] buf;
	private int    MAXBUF=-1; // largest size known to be allocatable
	private int    bufsize;   // image cache limit
	private int    bufused;   // image cache bytes in use
	private int    count;

// Book imagecache global

	protected int[]   i_t;   // The type
	private int[]     i_z;   // The dimensions (width lower 16bits, height upper 16bits)
	protected int[]   i_dim; // The dimensions once the entry is loaded
	private int[]     i_o;   // The original offset
	private int[]     i_s;   // The raw size
	private byte[][]  i_b2;  // The actual bytes of the resource
	protected Image[] i_i;   // The dynamically loaded image resource

	// The constructor assigns all cache to unused
	public CachedImageCanvas()
	{
		buf=null;
		i_t=null;
		i_z=null;
		i_dim=null;
		i_o=null;
		i_s=null;
		i_b2=null;
		i_i=null;
		int memfree;
		// The ring gets a tenth of free memory and the image cache seven tenths. For example,
		// 200000 bytes free gives 20000 and 140000.
		memfree=(int)Runtime.getRuntime().freeMemory();
		int sizeInit=memfree/10;
		int imagecachesize=memfree/10*7;
		clearCache();

		if (sizeInit > 0)
		{
			size=sizeInit;
			bufhead=0;
			if(MAXBUF>0) { if(size>MAXBUF) { size=MAXBUF; } }
			// Shrink until the allocation succeeds
			boolean trytoallocate=true;
			// Each OutOfMemoryError shrinks the request by 128 bytes and retries.
			while(trytoallocate)
			{
				// allocate
				trytoallocate=false;
				try
				{
					buf=new byte[size];
				}
				catch (OutOfMemoryError e)
				{
					trytoallocate=true;
					size -= 128;
					buf=null;
					MAXBUF=size-128;
				}
			}

			bufsize=imagecachesize;
			count=0;
		}
	}

	/**
	* ReadPictures
	*/
	protected final int loadImage(int nextaddr)
	{
		int i;
		int slot=-1;

		// Search for cached entry
		for (i=0; i<count; i++) { if (i_o[i] == nextaddr) { return i; } else if (i_o[i] == -1) { slot = i; } }

		// With no freed slot (offset -1), all seven parallel arrays grow by one so their indexes
		// stay aligned.
		if (slot < 0)
		{
			int[] i_t_org = i_t;
			i_t = new int[count+1];
			if (i_t_org != null) { System.arraycopy(i_t_org, 0, i_t, 0, count); i_t_org = null; }
			i_t[count] = 0;

			int[] i_z_org = i_z;
			i_z = new int[count+1];
			if (i_z_org != null) { System.arraycopy(i_z_org, 0, i_z, 0, count); i_z_org = null; }
			i_z[count] = 0;

			int[] i_dim_org = i_dim;
			i_dim = new int[count+1];
			if (i_dim_org != null) { System.arraycopy(i_dim_org, 0, i_dim, 0, count); i_dim_org = null; }
			i_dim[count] = 0;

			int[] i_o_org = i_o;
			i_o = new int[count+1];
			if (i_o_org != null) { System.arraycopy(i_o_org, 0, i_o, 0, count); i_o_org = null; }
			i_o[count] = -1;

			int[] i_s_org = i_s;
			i_s = new int[count+1];
			if (i_s_org != null) { System.arraycopy(i_s_org, 0, i_s, 0, count); i_s_org = null; }
			i_s[count] = -1;

			byte[][] i_b2_bak = i_b2;
			i_b2 = new byte[count+1][];
			if (i_b2_bak != null) { System.arraycopy(i_b2_bak, 0, i_b2, 0, count); i_b2_bak = null; }
			i_b2[count] = null;

			Image[] i_i_org = i_i;
			i_i = new Image[count+1];
			if (i_i_org != null) { System.arraycopy(i_i_org, 0, i_i, 0, count); i_i_org = null; }
			i_i[count] = null;

			slot = count;
			count++;
		}

		i_o[slot] = nextaddr;
		boolean seek_needed=false;
		// If the marker is the byte just decoded, the stream already sits at the header. Otherwise
		// it seeks there, consumes the marker, and returns to cur_textoffset afterwards.
		if(nextaddr!=cur_textoffset-1) { seek_needed=true; }

		int saved_offset=cur_textoffset;

		// Seek and load entry unless it directly follows the decoded text
		if(seek_needed)
		{
			seekAndDecode(nextaddr);
			readByte();
		}

		i_t[slot]=readBits( 8);
		i_s[slot]=readBits(32);
		// This is the bit position just past the payload.
		int endpos=cur_bitpos+(i_s[slot]<<3);
		switch (i_t[slot])
		{
			// Types 1 and 2 begin with a 32-bit size word that counts toward the stored size.
			case 1:
				i_z[slot]=readBits(32);
				i_s[slot]-=4;
				break;
			case 2:
				i_z[slot]=readBits(32);
				i_s[slot]-=4;
				break;
		}

		// Check cache limits and free *some* entries, if needed
		while (bufused+imageentrysize(slot) >= bufsize)
		{
			// Search for the entry with the lowest offset
			i = charCount+1977;
			// Evicts the cached entry, other than the new one, with the smallest offset until the
			// new entry's estimate fits under bufsize or nothing else is left.
			int m = -1;
			for (int s=0;s<count;s++)
			{
				if (s != slot && i_o[s] != -1 && i_o[s] < i)
				{
					m = s;
					i = i_o[s];
				}
			}
			if (m < 0) { break; }

		bufused -= imageentrysize(m);
		// remove cached byte stream
		if (i_b2[m] != null) { i_b2[m] = null; }
		// remove buffered image object
		if (i_i[m] != null) { i_i[m] = null; }
		i_o[m] = -1;
		}

		i_i[slot] = null;
		// Copy stream
		if (i_s[slot] > 0)
		{
			i_b2[slot] = new byte[i_s[slot]];
			// Payload bytes are raw and bypass the decoder.
			if (i_b2[slot] != null) { for (int ib=0; ib<i_s[slot]; ib++) { i_b2[slot][ib] = (byte) readBits(8); } }
		}

		// Process image entry
		i_i[slot] = null;
		switch (i_t[slot])
		{
			// A type 1 entry becomes an Image and its raw bytes are dropped. On failure, 0x80008
			// packs width 8 and height 8.
			case 1:
				try
				{
					try
					{
						i_i[slot] = Image.createImage(i_b2[slot], 0, i_s[slot]);
					}
					catch (Exception e)
					{
						i_i[slot] = null;
					}
				}
				catch (OutOfMemoryError ex)
				{
					i_i[slot] = null;
				}
				i_b2[slot] = null;
				if (i_i[slot] == null) { i_z[slot] = 0x80008; }
				break;

			case 2:
				break;
			default:
				i_z[slot] = 0x80008;
				break;
		}
		// Every entry is charged what its eviction takes off.
		bufused+=imageentrysize(slot);

		// Recover file position
		if (seek_needed)
		{
			seekAndDecode(saved_offset);
		}
		else if (cur_bitpos!=endpos)
		{
			seek(endpos);
		}

		i_dim[slot]=i_z[slot];
		return slot;
	}

	/**
	* Image cache empty
	*/
	private void clearCache()
	{
		if (i_t      != null) { i_t = null; }
		if (i_z      != null) { i_z = null; }
		if (i_dim    != null) { i_dim = null; }
		if (i_o      != null) { i_o = null; }
		if (i_s      != null) { i_s = null; }
		if (i_b2     != null) { i_b2 = null; }
		if (i_i      != null) { i_i = null; }
		count=0;
		bufused=0;
	}

	private int imageentrysize(int i)
	{
		// Type 1 counts 3 bytes per pixel plus 32, so 100x50 gives 15032.
		int size=i_s[i]+32;
		switch (i_t[i])
		{
			case 1:
				int width=i_z[i]&0xffff;
				int height=(i_z[i]>>16)&0xffff;
				size=size-i_s[i]+((width*height)*3);
				break;
			case 2:
				size=i_s[i];
				break;
			default:
				break;
		}
		return size;
	}

	/**
	 *
	 * Try not to seek for byteaddr
	 *
	 */
	public final int byteAt(int byteaddr)
	{
		// Returns -1 outside text_start..text_end-1. bufhead is the slot for offset
		// cur_textoffset.
		int cache_bytepos=-1;
		if (byteaddr >= text_start && byteaddr < text_end)
		{
			// Requested byte is before the cached text, seek decoder
			if((cur_textoffset-byteaddr)>size)
			{
				// The restart point lies far enough back that decoding up to byteaddr refills the
				// ring. Cached entries are dropped.
				int bytepos_begincache=byteaddr-size+1;
				if(bytepos_begincache<0) { bytepos_begincache=0; }

				// Seek and decode
				seekAndDecode(bytepos_begincache);
				bufhead=0;
				clearCache();
			}

			while (byteaddr>=cur_textoffset)
			{
				int onebyte=readByte();
				// loadImage reads the marker's entry, leaving the stream after it.
				if (onebyte==imageChar) { loadImage(cur_textoffset-1); }
				buf[bufhead]=(byte)onebyte;
				bufhead++;
				if (bufhead == size) { bufhead = 0; }
			}
			// With size 100, bufhead 10 and cur_textoffset 500, offset 495 maps to slot 5, and 420
			// gives -70, then 30.
			byteaddr=bufhead-(cur_textoffset-byteaddr);
			while (byteaddr<0) { byteaddr+=size; }
			cache_bytepos=buf[byteaddr]&0x0ff;
		}
		return cache_bytepos;
	}
}
