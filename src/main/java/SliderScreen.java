/*
 * Lets the user adjust an integer within a minimum and maximum. paint draws the number, a bar
 * filled in proportion to it, and the current step. Keys 4 and 6 (or left and right) subtract or
 * add the step, and 2 and 8 (up and down) double or halve it. Each press clamps the step to at
 * least 1 and the value to the range, then repaints; callers read the public value afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SliderScreen extends Canvas
{

	// Public mutable slider value
	public int value;

	private int stepsize;
	private int minvalue;
	private int maxvalue;
	private Font f,fl;

	public SliderScreen(int value,int minimum, int maximum,int stepsize)
	{
		this.stepsize=stepsize;
		this.value=value;
		this.minvalue=minimum;
		this.maxvalue=maximum;
		f=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fl=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public final void paint(Graphics g)
	{
		// Save Graphics Settings to restore before exit
		Font oldf = g.getFont();
		int oldcolor = g.getColor();

		// Clear Whole Canvas with White
		int cw = getWidth();
		int ch = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0,0,cw,ch); // Blank

		// Draw Textual Value
		String val=Integer.toString(value);
		int strwidth=f.stringWidth(val);
		int strheight=f.getHeight();
		int x = (cw-strwidth)>>1;
		int y = 0;
		g.setColor(0x000000);
		g.setFont(f);
		y=12;
		g.drawString(val,x,y,Graphics.TOP | Graphics.LEFT);
		y += strheight+2;

		// Draw Progress Bar Outer
		g.setColor(0x00AEAE);
		g.fillRect(0,y ,cw,strheight);
		// Draw Progress Bar Inner
		g.setColor(0x00f4f4);
		// The fill spans the inner width in proportion to the value, e.g. value 50 in 0..100 on a
		// 130-pixel canvas gives 50*128/100 = 64 pixels.
		g.fillRect(1,y+1, (value-minvalue)*(cw-2)/(maxvalue-minvalue), strheight-2);
		y += strheight;

		// Draw Statusbar Text
		g.setColor(0x000000);
		g.setFont(fl);
		val=SeBook.localize("step")+": "+Integer.toString(stepsize);
		g.drawString(val,2,y,Graphics.TOP | Graphics.LEFT);

		// Restore Graphics Settings
		g.setColor(oldcolor);
		g.setFont(oldf);
	}

	protected final void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected final void keyPressed(int keyCode)
	{
		// Convert GameActions to Number Keys
		switch (getGameAction(keyCode))
		{
			// Game actions become digit codes so both inputs share one switch; FIRE maps to '5',
			// which that switch ignores.
			case UP   : keyCode='2';break;
			case DOWN : keyCode='8';break;
			case LEFT : keyCode='4';break;
			case RIGHT: keyCode='6';break;
			case FIRE : keyCode='5';break;
		}

		// Process Number Keys
		switch (keyCode)
		{
			case '6': value=value+stepsize; break;
			case '4': value=value-stepsize; break;
			case '2': stepsize=stepsize<<1; break;
			case '8': stepsize=stepsize>>1; break;
		}
		// Halving a step of 1 gives 0, which this raises back to 1.
		if(stepsize<1) { stepsize=1; }
		if(value<minvalue) { value=minvalue; }
		if(value>maxvalue) { value=maxvalue; }

		// Force Repaint
		repaint();
	}


}
