import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Reads a compressed book from resource files as a bit stream and decodes it byte by byte with a
 * table-driven state machine. Its commands are shown through its own List.
 */
public abstract class BookBase extends FullCanvas
    implements CommandListener
{
	protected List menu=null;
	private CommandListener m_SeBook=null;
	protected Displayable m_returnablecurrent=null;
	private Command[] commands=null;

	// Book
	public  int    current_pos;
	private DataInputStream    m_book_is;
	private byte[] m_book_buf=null;
	private byte   currentByte;            // byte currently being read bit by bit
	private int    dict_state;             // current dictionary state
	private int    table_start;            // start of the decoding tables
	private int    dict_size;              // number of dictionary entries
	private byte[] dict_tables=null;       // decoding tables
	private int    byte_table;
	private int    state_table;
	private int    nibble_table;
	private int    start_state;            // dictionary start state
	private int    tagflag;
	private int    nrofrecords;

	// Charset
	public int    breakLimit;
	public char[] chars=null;
	public int    imageChar;
	public int    spaceChar;
	public int    breakChar;
	private int   tagcount;
	public int[]  colors=null;

	// TOC
	public String title;
	public String author;
	public String comment;
	public int    charCount;

	public int indexSize;
	private short[] toc_refs;
	private int[]   toc_positions;
	private short[] toc_title_len;
	public   String indexTitles[];

	// BIN_h
	private int      bin_h_start;
	public  int      text_start;
	private int      skipped_bytes;
	private int      bin_h_index_start;
	private int      bin_h_entrysize; // bytes per entry in "h"
	private byte[]   bin_h_buf;
	private int      propcount;
	
	protected int[] props=new int[23];

	public int       textLength;
	public int       text_end;
	public int       cur_bitpos;     // current bit position
	public int       cur_textoffset;

	public BookBase()
	{
		commands = new Command[0];
		menu = new List("", List.IMPLICIT);
		menu.addCommand(SeBook.cmdCancel);
		menu.setCommandListener(this);

		try 
		{
			int i;

			title  =null;
			author =null;
			comment=null;

			m_book_buf=null;
			m_book_is =null;

			bin_h_buf=null;

			toc_refs=null;
			toc_positions=null;
			indexTitles=null;

			// Book Initialisation
			m_book_is=new DataInputStream(getClass().getResourceAsStream("/0"));
			m_book_buf=new byte[1024];
			cur_bitpos=0;

			// Read some specific information from file
			m_book_is.read(m_book_buf, 0, 12);

			// compute table start
			table_start=(m_book_buf[9]&0xff)+1;

			// compute table offsets
			dict_size=(m_book_buf[10]&0xff) | (m_book_buf[11]&0xff)<<8;
			// Each state has one byte in each of the two byte tables, then one packed nibble. The
			// tree readByte walks from index 0 comes first.
			byte_table  =table_start;
			state_table =byte_table +dict_size;
			nibble_table=state_table+dict_size;
			// Parsed as (1+len)>>1 because + binds tighter than >>. Two 4-bit values fit in each
			// byte, so 5 states need 3 bytes.
			int dict_len=nibble_table+(1+dict_size>>1);

			// read decoding tables
			dict_tables=new byte[dict_len];
			m_book_is.read(dict_tables, 0, dict_len);
			// Here cur_bitpos still counts bytes. The shift below turns it into the bit count that
			// readBit expects.
			cur_bitpos=12+dict_len;

			// fill the rest of the current block
			m_book_is.read(m_book_buf, cur_bitpos&0x3FF, 1024-(cur_bitpos&0x3FF));
			cur_bitpos=cur_bitpos<<3;

			// Whenever the decoding state equals this 12-bit start state, readByte reads a fresh
			// state from the stream.
			start_state=readBits(12);
			dict_state=start_state;
			// 1 to 256 characters.
			nrofrecords=readBits(8)+1;

			// Get Charset table
			breakLimit=readBits(8);

			chars = new char[nrofrecords];
			imageChar=-1;
			spaceChar=-1;
			breakChar=-1;

			// Records which decoded values map to CR, space and LF, or -1 if absent. imageChar
			// also marks embedded entries in seekAndDecode and byteAt.
			for (i=0;i<nrofrecords;i++) {
				chars[i]=(char)readBits( 16);
				if(chars[i]=='\r') { imageChar=i; }
				else if(chars[i]==' ') { spaceChar=i; }
				else if(chars[i]=='\n') { breakChar=i; }
			}

			// Colours
			tagflag=readBit();
			// Slot 0 is reserved and later set from props[12], so stored ids fill slots
			// 1..tagcount-1 (at most 15).
			tagcount=1;if(tagflag==1){tagcount=readBits(4)+1;}
			colors=new int[tagcount];
			colors[0]=0;
			for (i=1;i<tagcount;i++) {
				colors[i]=readBits(32);
			}

			// name fields in TOC file
			title=readString(readBits(8));
			author=readString(readBits(8));
			comment=readString(readBits(8));
			charCount=readBits(32);			

			// ref points to elements in some lists
			indexSize=readBits( 16);

			if(indexSize > 0) {
				toc_refs=new short[indexSize];
				toc_positions=new int[indexSize];
				indexTitles=new String[indexSize];
				toc_title_len=new short[indexSize];

				i=0;
				while(i<indexSize)
				{
					toc_refs[i]=(short)readBits( 16);
					toc_positions[i]=readBits(32);
					toc_title_len[i]=(short)readBits( 8);
					// The 8-bit value is the entry's title length in characters (0 to 255).
					indexTitles[i]=readString(toc_title_len[i]);
					i++;
				}
			}
			else
			{
				toc_refs=null;
				toc_positions=null;
				indexTitles=null;
				toc_title_len=null;
			}

			// byte align
			while((cur_bitpos&7)!=0) { readBit(); }

			// Properties Initialization
			props[1]=0;
			// These are defaults. Book properties overwrite props[0..propcount-1], then a saved
			// record overwrites them again.
			props[2]=1;
			props[0]=0;
			props[3]=1;
			props[4]=1;
			props[5]=1;
			props[6]=0;
			props[8]=0;
			props[9]=100;
			props[10]=100;
			// If this marker value survives book and record loading, reading starts at text_start.
			props[22]=-0x29a;
			props[11]=0xffffff;
			props[12]=0x000000;
			props[13]=0xff0000;
			props[14]=0x000000;
			props[15]=0;
			props[16]=0;
			props[17]=0;
			props[18]=2;
			props[19]=0;

			// Properties stored in the book
			propcount=readBits(8);
			// A propcount above 23 throws, and the outer catch then skips the rest of this setup.
			for (i=0;i<propcount;i++)
			{
				props[i]=readBits(32);
			}

			// Set Background from property
			colors[0]=props[12];

			// set default properties
			props[7]=0;

			// Properties Loading From Record 1
			try
			{
				// This runs after colors[0] is taken, so a saved props[12] leaves it unchanged.
				// saveSettings writes 23 ints; a shorter record replaces only the leading props.
				// Any failure keeps the current values.
				RecordStore rs = RecordStore.openRecordStore("props", true);

				if (rs.getNumRecords() > 0)
				{
					byte[] recData = rs.getRecord(1);
					ByteArrayInputStream bain = new ByteArrayInputStream(recData);
					DataInputStream dis = new DataInputStream(bain);
					i=0;
					int v= recData.length>>2;
					while(i<v)
					{
						props[i++]=dis.readInt();
					}
					dis.close();
				}
				rs.closeRecordStore();
			}
			catch (Exception err) {}

			bin_h_start=readBits(32);
			text_start =bin_h_start+readBits(16);

			// number of bits to skip
			i=readBits(8);
			// This is read before the i bits are skipped. seekAndDecode applies it to block 0
			// only.
			skipped_bytes=readBits(16);
			while(i>0)
			{
				readBit();
				i--;
			}

			// Bin_h index start, aligned on byte
			bin_h_index_start=cur_bitpos;

			// Read the trailer of "h"
			DataInputStream bin_h_is=new DataInputStream(getClass().getResourceAsStream("/h"));

			// "/h" ends with a 5-byte trailer: the entry size, then a little-endian 32-bit text
			// length. The file is read once to learn its size, then reopened and read up to the
			// trailer. A 2053-byte file gives reads of 1024 and 1024, then the 5 trailer bytes.
			try
			{
				bin_h_buf=new byte[1024];
				if (bin_h_buf!=null)
				{
					int bin_h_size=0;
					int sizeread;
					do {
						sizeread=bin_h_is.read(bin_h_buf, 0, 1024);
						if(sizeread>0) { bin_h_size+=sizeread; }
					} while(sizeread>0);
					bin_h_size-=5;           // size without the trailer
					bin_h_is.close();
					bin_h_is=new DataInputStream(getClass().getResourceAsStream("/h"));
					while (bin_h_size>1024) { bin_h_size-=bin_h_is.read(bin_h_buf, 0, 1024); }
					bin_h_is.read(bin_h_buf, 0, bin_h_size);
					bin_h_is.read(bin_h_buf, 0, 5);
					bin_h_entrysize=bin_h_buf[0]&0xff;
					textLength=
						( bin_h_buf[1]&0xff       ) |
						((bin_h_buf[2]&0xff)<< 8 ) |
						((bin_h_buf[3]&0xff)<<16 ) |
						((bin_h_buf[4]&0xff)<<24 );
					text_end=text_start+textLength;
				}
				bin_h_is.close();
			} catch(Exception err) {}

			// Initialize the text table working base
			cur_textoffset=bin_h_start;
			// These two slots always start at 128, whatever was stored.
			props[20]=128;
			props[21]=128;
			i=props[22];
			// A saved position replaces text_start as the start page. Afterwards props[22] holds
			// text_start.
			if(i==-0x29a) {
				current_pos=text_start;
			} else {
				current_pos=i;
			}
			props[22]=text_start;
		}
		catch (Exception err) {}
	}

	/**
	 * Returns the next bit, taking the lowest bit of each byte first. cur_bitpos counts bits: 8192
	 * bits (1024 bytes) per buffered block and 131072 bits (16 blocks) per resource file, so
	 * cur_bitpos=131072 opens "/1". Read failures are ignored.
	 */
	private int readBit()
	{
		if (( cur_bitpos&7 )==0)
		{
			int blockbit=cur_bitpos&0x1FFF;
			if(blockbit==0)
			{
				int filenumber=cur_bitpos>>17;

				// Next File
				if((cur_bitpos&0x1ffff)==0)
				{
					try { m_book_is.close(); m_book_is=null; }
					catch (Exception err) {}
					m_book_is=new DataInputStream(getClass().getResourceAsStream("/"+Integer.toString(filenumber)));
				}

				// Continue Reading
				try { m_book_is.read(m_book_buf, 0, 1024); }
				catch (Exception err) {}
			}
			currentByte=m_book_buf[blockbit>>3];
		}
		int tempBit=currentByte&0x1;
		currentByte=(byte)(currentByte>>1);
		cur_bitpos++;
		return tempBit;
	}

	/**
	 * Assembles count bits, most significant first. For count=32 the result may be negative.
	 */
	public final int readBits(int count)
	{
		int resultBits=0;

		for (int i=0;i<count;i++)
		{
			resultBits=resultBits<<1;
			resultBits=resultBits|readBit();
		}
		return resultBits;
	}

	/**
	 * Moves to a bit position: block = pos>>13, in resource file block>>4 (16 blocks each), bit
	 * within block = pos&8191. cur_bitpos is set to the block's first bit so that the next readBit
	 * loads that block. For example, 9000 gives block 1, bit 808 and cur_bitpos 8192.
	 */
	public final void seek(int bitpos)
	{
		int block=bitpos>>13&0x7FFFF;
		try { m_book_is.close(); m_book_is=null; }
		catch (Exception err) {}
		m_book_is=new DataInputStream(getClass().getResourceAsStream(Integer.toString(block>>4)));
		int blockinfile=block&0xF;
		int i=0;
		try { while(i<blockinfile) { m_book_is.read(m_book_buf, 0, 1024); i++; } }
		catch (Exception err) {}
		i=bitpos&8191;
		cur_bitpos=block<<10;
		cur_bitpos=cur_bitpos<<3;
		while(i>0) { readBit();i--; }
	}

	/**
	 * Decodes one text byte. At the start state it reads 5 bits, then walks the tree. Each byte
	 * with the high bit clear adds its value plus 1 plus one stream bit to the index; the first
	 * byte with the high bit set gives the upper 7 bits.
	 */
	public final int readByte()
	{
		// at the start state: read the next start state
		if (dict_state==start_state)
		{
			dict_state=readBits( 5);
			int tree_idx=0;
			byte iByte=dict_tables[tree_idx];
			while ((iByte&0x80) == 0x00)
			{
				tree_idx+=iByte+1+readBit();
				iByte=dict_tables[tree_idx];
			}
			dict_state=dict_state|((iByte&0x7F)<<5);
		}

		int resultByte=dict_tables[byte_table + dict_state] & 0xFF;
		int next_state=dict_tables[state_table + dict_state] & 0xFF;
		int iValue=dict_tables[nibble_table + (dict_state>>1)];
		// Odd states use the high nibble of the shared byte, even states the low one.
		if ((dict_state&0x1)==0x1) { iValue=(iValue >>4); }
		dict_state=(next_state<<4)|(iValue&0x0F);
		cur_textoffset++;
		return resultByte;
	}

	/**
	 * Positions the decoder at a text offset and returns the last offset before it where the
	 * decoder was at its start state.
	 */
	public final int seekAndDecode(int textpos)
	{
		int startpos=0;

		// position relative to the text base
		int relpos=textpos-bin_h_start;

		// Read the block positions from "h"
		DataInputStream bin_h_is=new DataInputStream(getClass().getResourceAsStream("h"));

		try
		{
			int bitpos=bin_h_index_start;
			int blocks=relpos>>10;
			for (int j=0;j<blocks;j++)
			{
				bin_h_is.read(bin_h_buf, 0, bin_h_entrysize);
				for (int k=0;k<bin_h_entrysize;k++)
				{
					bitpos+=(bin_h_buf[k]&0xFF)<<(k<<3);
				}
			}

			bin_h_is.close();

			seek(bitpos);
			dict_state=start_state;

			// Removing skipped bytes
			int remaining=relpos&0x3FF;
			cur_textoffset=relpos&~0x3FF;
			// Only block 0 starts skipped_bytes bytes in.
			if(blocks==0)
			{
				remaining-=skipped_bytes;
				cur_textoffset+=skipped_bytes;
			}
			restart: while(true)
			{
				startpos=cur_textoffset;
				while(remaining>0)
				{
					// compressed bookmark
					if(readByte()==imageChar)
					{
						// After a marker byte an entry is stored raw (8 bits, a 32-bit length,
						// then that many bytes) and is skipped undecoded.
						readBits( 8);
						// compressed index
						int tpos=readBits(32);
						for (int k=0;k<tpos;k++)
						{
							readBits( 8);
						}
					}
					remaining--;
					// Each return to the start state restarts the outer loop, which records a new
					// startpos but keeps remaining.
					if(dict_state==start_state)
					{
						continue restart;
					}
				}
				cur_textoffset=text_start+relpos;
				return startpos;
			}
		} catch (Exception err) {}
		return startpos;
	}

	/**
	 * Query 0 gives the length of the first run of refs equal to index. 1 gives the first
	 * index with that ref, 2 the ref at index, 3 and 4 the previous or next index if it shares
	 * the ref, 5 the position. The result is -1 if nothing matches. Cases 2 to 5 need 0 <=
	 * index < indexSize.
	 */
	public final int indexQuery(int query, int index)
	{
		int    result=-1;
		// Cases 0 and 1 compare index truncated to 16 bits.
		short ref=(short)index;
        switch(query)
		{
			case 0:
				result=0;
				for(int i=0;i<indexSize&&result==0;i++)
				{
					for(int j=i;j<indexSize && toc_refs[j]==ref;j++)
					{
						result++;
					}
				}
				break;
			case 1:
				for(int i=0;i<indexSize&&result<0;i++)
				{
					if(toc_refs[i]==ref)
					{
						result=i;
					}
				}
				break;
			case 2:
				// Return the parent reference
				result=toc_refs[index];
				break;
			case 3:
				if(index>0)
				{
					if(toc_refs[index-1]==toc_refs[index])
					{
						result=index-1;
					}
				}
				break;
			case 4:
				if(index<indexSize-1)
				{
					if(toc_refs[index+1]==toc_refs[index])
					{
						result=index+1;
					}
				}
				break;
			case 5:
				result=toc_positions[index];
				break;
			default:
				break;
		}
		return result;
	}

	private String readString(int length)
	{
		char[] sb = new char[length];
		// Each decoded byte must be below nrofrecords to index chars.
		for (int i=0;i<length;i++) { sb[i]=chars[readByte()]; }
		return new String(sb);
	}

	/**
	 * Stores all 23 props (92 bytes) as record 1, which the constructor reads back. Failures are
	 * ignored.
	 */
	final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bain = new ByteArrayOutputStream();
			DataOutputStream dis = new DataOutputStream(bain);
			int i=0;
			while(i<23)
			{
				dis.writeInt(props[i++]);
			}
			dis.flush();
			dis.close();
			byte[] oldData = bain.toByteArray();

			try
			{
				 RecordStore rs = RecordStore.openRecordStore("props", true);

				 if (rs.getNumRecords() > 0) {
					rs.setRecord(1, oldData, 0, oldData.length);
				 } else {
					rs.addRecord(oldData, 0, oldData.length);
				 }
				 rs.closeRecordStore();
			}
			catch (Exception err) {}
		}
		catch (Exception err) {}
		
	}

	/*===========================================
	  Command menu emulation for FullCanvas
	 ===========================================*/

    public void addCommand( Command cmd)
	{
		System.out.println("CCanvas Nokia::addCommand("+cmd.getLabel()+")");
		// Menu items and commands are appended together, so List index i matches commands[i]. The
		// cancel command exists only on the List.
		menu.append( cmd.getLabel(), null);
		Command[] newcmds = new Command[commands.length+1];
		for( int i=0 ; i<commands.length ; i++) { newcmds[i] = commands[i]; }
    	newcmds[commands.length] = cmd;
		commands=newcmds;
	}

	public void setCommandListener( CommandListener l)
	{
		// The listener is stored, not registered. The List reports to this canvas, which forwards
		// to it.
		m_SeBook=l;
	}

    public void commandAction( Command c, Displayable d)
	{
		System.out.println("CCanvas Nokia::commandAction("+c.getLabel()+")");
		// In an IMPLICIT List, choosing an item arrives as List.SELECT_COMMAND and takes the index
		// branch.
		if(c==SeBook.cmdCancel)
		{
			// restore the previous screen
			SeBook.display.setCurrent(m_returnablecurrent);
			m_returnablecurrent=null;
			return;
		}
		int curitem = menu.getSelectedIndex();
		System.out.println("curitem="+curitem);
		if(curitem>=0)
		{
			// restore the previous screen
			SeBook.display.setCurrent(m_returnablecurrent);
			m_returnablecurrent=null;

			System.out.println("m_SeBook.commandAction("+commands[curitem].getLabel()+")");

			// Forwarding happens after the previous screen is restored, so a screen the listener
			// shows stays current.
			m_SeBook.commandAction( commands[curitem], this);
		}
	}
}
