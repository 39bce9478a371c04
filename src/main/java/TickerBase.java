import javax.microedition.lcdui.Image;

/**
 * Gives the book view and the MIDlet the book that BookBase reads, under the names they use.
 */
public abstract class TickerBase extends CachedImageCanvas
{
	protected int[]   params;      // the settings, props
	protected int     minIndex;
	protected int     maxIndex;
	protected int     wrapLimit;
	public    int     startPos;
	public    int     endPos;
	protected Image[] images;
	protected int[]   imageSizes;
	protected int[]   imageTypes;

	public TickerBase()
	{
		// params shares the props array, but the positions are copied ints and do not follow later
		// changes to text_start and text_end.
		params=props;
		minIndex=text_start;
		startPos=text_start;
		maxIndex=text_end;
		wrapLimit=text_end;
		endPos=text_end;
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
