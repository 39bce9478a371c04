/*
 * Draws a small lighthouse picture in memory, then builds a four-chapter book through BookWriter's
 * chained calls and writes it to the path given as the first argument. Each text block starts with
 * its chapter title on its own line. The picture sits between the two text blocks of the second
 * chapter.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * The sample book that ships in src/main/resources: run with that folder as its argument.
 */
public class SampleBook
{
	public static void main(String[] args) throws IOException
	{
		// The picture is 32 by 24 pixels, and every shape below keeps its coordinates inside that
		// box.
		BufferedImage lamp = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = lamp.createGraphics();
		g.setColor(new Color(0x203050));
		// Paints the full 32 by 24 area first, so the later shapes are drawn over a background.
		g.fillRect(0, 0, 32, 24);
		g.setColor(new Color(0xffe070));
		// This is the beam triangle. Its apex at (16, 9) lies inside the oval drawn next, which
		// spans x 10 to 19 and y 5 to 14. From there it widens to the right edge, covering y 0 to
		// 18.
		g.fillPolygon(new int[] {16, 32, 32}, new int[] {9, 0, 18}, 3);
		g.fillOval(10, 5, 9, 9);
		g.setColor(Color.WHITE);
		// This is the tower body, 7 pixels wide from x 11. It starts at y 14 and is 10 tall, so 14
		// + 10 = 24 and it reaches the bottom edge.
		g.fillRect(11, 14, 7, 10);
		// Releases the Graphics once drawing is done; the image itself is still passed to
		// image(lamp) below.
		g.dispose();

		// Every chapter call passes -1 except the last one, which passes 2. Java evaluates args[0]
		// only as the argument to write, after the whole chain has been built, so running with no
		// argument fails there with ArrayIndexOutOfBoundsException.
		new BookWriter("The Keeper of Gull Rock", "Mara Lindqvist", "A short tale, the sample book of SeBook")
			.chapter(-1, "Gull Rock")
			.text("Gull Rock\nThe island was no bigger than a village square, a hump of grey stone that the sea had been trying to swallow for ten thousand years. On its highest point stood a white tower, and in the tower lived Tomas Vell, who had kept the light there for thirty-one winters.\n"
				+ "He liked the work because it was simple. Every evening he climbed the hundred and twelve steps, trimmed the wick, polished the glass and wound the clockwork that turned the lens. Every morning he climbed them again to put the flame out. Between those two climbs the day belonged to the gulls, the wind and the kettle.\n"
				+ "A supply boat came once a month with flour, oil, letters and the news, which was always a month old and never very important. Tomas read the letters twice and the news once, and then he used the newspaper to light the stove.\n")
			.chapter(-1, "The Lamp")
			.text("The Lamp\nThe lamp was older than Tomas. It had come from a foundry on the mainland, packed in straw, and the men who carried it up the steps had cursed it all the way. This is how it looked from the gallery on a calm night:\n")
			.image(lamp)
			.text("\nThe great lens gathered the small flame into a beam that reached twenty miles across the water. Ships that saw it knew where the rock was, and ships that knew where the rock was did not hit it. That was the whole of the job, and Tomas thought it was enough for one man's life.\n"
				+ "When the oil ran low he mixed what was left with a little fish oil from the jar behind the door. The light turned faintly yellow and smelled of supper, but it never went out.\n")
			.chapter(-1, "The Storm")
			.text("The Storm\nIn the thirty-second winter a storm came out of the north that was worse than any Tomas could remember. The wind tore slates from the roof of the cottage and threw them into the sea like playing cards. Waves climbed the rock and broke against the foot of the tower, and the whole building hummed like a struck bell.\n"
				+ "At midnight the clockwork stopped. A gust had found a crack in the gallery window and filled the mechanism with spray, and the lens stood still, throwing its beam in one direction only. To every ship in the other directions the rock had gone dark.\n"
				+ "Tomas wrapped a scarf around his face, took the crank handle from its hook and went out onto the gallery. For the rest of the night he turned the lens by hand, one slow turn a minute, counting the seconds aloud so that he would not fall asleep.\n")
			.chapter(2, "Morning")
			.text("Morning\nWhen the sky turned grey in the east his arms had stopped hurting, which he took to be a bad sign. The wind dropped. Far to the south a fishing boat was working its way home, low in the water and missing half its sail, and as it passed the rock someone on board raised a lantern three times.\n"
				+ "Tomas raised his hand in answer, although nobody could have seen it. Then he went down the hundred and twelve steps, put the kettle on, and slept in his chair until the supply boat came.")
			.write(new File(args[0]));
	}
}
