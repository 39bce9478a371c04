import javax.microedition.lcdui.Image;

/**
 * Gives the book view and the MIDlet the book that BookBase reads, under the names they use.
 */
public abstract class TickerBase extends CachedImageCanvas
{
	protected int[]   params;      // the settings, props
	protected int[]   colors;      // m_tagids; slot 0 is the text colour
	protected char[]  chars;       // charset
	protected int     breakChar;   // char index of LF
	protected int     spaceChar;   // char index of the space
	protected int     imageChar;   // char index of the embedded entry marker
	protected int     breakLimit;  // char indexes below it end a word
	protected int     minIndex;
	protected int     maxIndex;
	protected int     wrapLimit;
	protected int     totalLines;  // text length, divisor of the scroll marks
	public    int     startPos;
	public    int     endPos;
	public    int     charCount;
	public    String  title;
	public    String  author;
	public    String  comment;
	public    int     indexSize;
	public    String[] indexTitles;
	protected Image[] images;
	protected int[]   imageSizes;
	protected int[]   imageTypes;

	public TickerBase()
	{
		params=props;
		colors=m_tagids;
		chars=charset;
		breakChar=lfcharidx;
		spaceChar=spcharidx;
		imageChar=crcharidx;
		breakLimit=charbits;
		minIndex=text_start;
		startPos=text_start;
		maxIndex=text_end;
		wrapLimit=text_end;
		endPos=text_end;
		totalLines=bin_h_sum;
		charCount=pages_count;
		title=toc_title;
		author=toc_subtitle;
		comment=toc_header;
		indexSize=TotalPages;
		indexTitles=toc_refs_str;
	}

	public final int indexQuery(int query, int index)
	{
		return findPageNumber(query, index);
	}

	public final void saveSettings()
	{
		saveProps();
	}

	// The stored text carries no style bits: the plain font and colors[0].
	protected final int charAt(int index)
	{
		return byteAt(index);
	}

	protected final int imageIndex(int index)
	{
		int i=loadImage(index);
		// loadImage replaces the cache arrays when it grows, so they are taken again each time.
		images=i_i;
		imageSizes=i_dim;
		imageTypes=i_t;
		return i;
	}
}
