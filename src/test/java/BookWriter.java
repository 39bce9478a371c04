import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes a book in the format that BookBase reads: one bit stream, split into 16 KB resources
 * /0, /1, ..., and the index /h with the bit length of each 1024-character block. Each piece of
 * text is a chain of decoder states (a single character or a frequent word), started by a 12-bit
 * code: 5 bits, then a unary tree for the upper 7. main writes the sample book that ships.
 */
public class BookWriter
{
	static final int START = 4095;   // the decoder's start state, never a real one
	static final String BREAKS = "\n -"; // stored first: char indexes below breakLimit end a word

	final String title, author, comment;
	final StringBuilder text = new StringBuilder();
	final List<int[]> toc = new ArrayList<>();        // parent entry (-1 at the top), position
	final List<String> tocTitles = new ArrayList<>();
	final Map<Integer, byte[]> entries = new HashMap<>(); // marker offset -> raw entry

	private String charset;
	private String[] phrases;
	private int[] phraseStates;
	private int groups;                               // values of the upper 7 bits in use
	private byte[] out = new byte[1024];
	private int nbits;

	BookWriter(String title, String author, String comment)
	{
		this.title = title;
		this.author = author;
		this.comment = comment;
	}

	BookWriter text(String s)
	{
		text.append(s);
		return this;
	}

	BookWriter chapter(int parent, String name)
	{
		toc.add(new int[] {parent, text.length()});
		tocTitles.add(name);
		return this;
	}

	/** An embedded PNG (type 1): the marker char, then type, size, width | height << 16, bytes. */
	BookWriter image(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Size counts the 4-byte dimension word plus the PNG bytes. Width is in the low 16 bits
		// and height in the high 16, so 5 by 3 packs to 5 | 3 << 16.
		int[] head = {1, png.size() + 4, img.getWidth() | img.getHeight() << 16};
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		e.write(head[0]);
		// Both ints go out high byte first, and write keeps only the low 8 bits of each shift.
		for (int i = 1; i < 3; i++)
			for (int s = 24; s >= 0; s -= 8)
				e.write(head[i] >> s);
		png.writeTo(e);
		// Keyed by the text position of the '\r' that stands for the entry. encode writes these
		// bytes right after that character's code.
		entries.put(text.length(), e.toByteArray());
		text.append('\r');
		return this;
	}

	void write(File dir) throws IOException
	{
		String all = title + author + comment + String.join("", tocTitles) + text;
		TreeMap<Character, Integer> freq = new TreeMap<>();
		for (char c : all.toCharArray())
			freq.merge(c, 1, Integer::sum);
		StringBuilder cs = new StringBuilder(BREAKS);
		freq.entrySet().stream().filter(e -> BREAKS.indexOf(e.getKey()) < 0)
			.sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> cs.append(e.getKey()));
		charset = cs.toString();

		// The 24 words that save the most become chains of states after the characters.
		TreeMap<String, Integer> words = new TreeMap<>();
		for (String w : text.toString().split("[^A-Za-z]+"))
			if (w.length() > 2)
				words.merge(w + " ", w.length(), Integer::sum);
		phrases = words.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
			.limit(24).map(Map.Entry::getKey).toArray(String[]::new);
		phraseStates = new int[phrases.length];
		int n = charset.length();
		for (int i = 0; i < phrases.length; i++)
		{
			phraseStates[i] = n;
			n += phrases[i].length();
		}
		// Each group covers 32 states, which are the 5 low bits. For example, 70 states give 3
		// groups.
		groups = (n + 31) >> 5;

		// Header, tree and tables: output char, next state >> 4, next state & 15 packed by two.
		int treeLen = 2 * groups - 1;
		byte[] tables = new byte[12 + treeLen + 2 * n + (n + 1 >> 1)];
		// Bytes 9 to 11 hold the tree length less one and the state count, low byte first.
		tables[9] = (byte)(treeLen - 1);
		tables[10] = (byte) n;
		tables[11] = (byte)(n >> 8);
		for (int k = 0; k < groups; k++)
			tables[12 + 2 * k] = (byte)(k == groups - 1 ? 0x80 | k : 0);
		for (int k = 0; k + 1 < groups; k++)
			tables[13 + 2 * k] = (byte)(0x80 | k);
		int t = 12 + treeLen;
		for (int s = 0; s < n; s++)
		{
			// phraseStates ascends and starts after the characters. So -p - 2 gives the phrase
			// holding s, or -1 for a plain character.
			int next = START, p = Arrays.binarySearch(phraseStates, s);
			p = p >= 0 ? p : -p - 2;
			char c;
			if (p >= 0)
			{
				int k = s - phraseStates[p];
				c = phrases[p].charAt(k);
				// The last state of a phrase goes back to START, so the decoder reads a fresh
				// code.
				next = k + 1 < phrases[p].length() ? s + 1 : START;
			}
			else
				c = charset.charAt(s);
			// Output is a charset index in one byte. Phrase characters always come from the text,
			// so they are in the charset.
			tables[t + s] = (byte) charset.indexOf(c);
			tables[t + n + s] = (byte)(next >> 4);
			tables[t + 2 * n + (s >> 1)] |= (next & 15) << ((s & 1) * 4);
		}
		// The tables lead the same buffer as the bit stream, and bits doubles the buffer as it
		// fills.
		out = Arrays.copyOf(tables, Math.max(1024, tables.length * 2));
		nbits = tables.length * 8;

		bits(START, 12);
		bits(charset.length() - 1, 8);
		bits(BREAKS.length(), 8);
		for (char c : charset.toCharArray())
			bits(c, 16);
		bits(0, 1);                                   // no tag colours
		for (String s : new String[] {title, author, comment})
			string(s);
		bits(text.length(), 32);
		bits(toc.size(), 16);
		for (int i = 0; i < toc.size(); i++)
		{
			bits(toc.get(i)[0], 16);
			bits(toc.get(i)[1], 32);
			string(tocTitles.get(i));
		}
		// Rounds up to a byte boundary; for example, 1003 bits become 1008.
		nbits = (nbits + 7) & ~7;
		bits(0, 8);                                   // no stored settings
		bits(0, 32);                                  // the text starts at 0,
		bits(0, 16);
		bits(0, 8);                                   // with no bits
		bits(0, 16);                                  // and no chars to skip

		ByteArrayOutputStream h = new ByteArrayOutputStream();
		// Each 1024-character block is encoded alone, so no phrase crosses a block end. Its bit
		// length goes to the index in 3 bytes, low byte first.
		for (int b = 0; b < text.length(); b += 1024)
		{
			int start = nbits;
			encode(text.toString(), b, Math.min(b + 1024, text.length()));
			for (int i = 0; i < 3; i++)
				h.write(nbits - start >> 8 * i);
		}
		h.write(3);
		for (int i = 0; i < 4; i++)
			h.write(text.length() >> 8 * i);

		dir.mkdirs();
		try (FileOutputStream f = new FileOutputStream(new File(dir, "h")))
		{
			h.writeTo(f);
		}
		// Each resource holds 16384 bytes, so 40000 bytes give files 0, 1 and 2.
		for (int f = 0; f * 16384 < (nbits + 7) / 8; f++)
			try (FileOutputStream o = new FileOutputStream(new File(dir, "" + f)))
			{
				o.write(out, f * 16384, Math.min(16384, (nbits + 7) / 8 - f * 16384));
			}
	}

	private void string(String s)
	{
		bits(s.length(), 8);
		encode(s, 0, s.length());
	}

	private void encode(String s, int from, int to)
	{
		for (int p = from; p < to;)
		{
			// Takes the longest phrase that starts here and ends by to; otherwise it takes the
			// single character.
			int state = charset.indexOf(s.charAt(p)), len = 1;
			for (int i = 0; i < phrases.length; i++)
				if (phrases[i].length() > len && p + phrases[i].length() <= to && s.startsWith(phrases[i], p))
				{
					state = phraseStates[i];
					len = phrases[i].length();
				}
			// The low 5 bits come first, then the upper bits as that many ones. For example, state
			// 70 with 3 groups writes 6, then 1 and 1, with no closing zero.
			bits(state, 5);
			for (int k = 0; k < state >> 5; k++)
				bits(1, 1);
			if ((state >> 5) < groups - 1)
				bits(0, 1);
			// Every '\r' in the text needs an entry at its position.
			if (s.charAt(p) == '\r')
				for (byte b : entries.get(p))
					bits(b, 8);
			p += len;
		}
	}

	/**
	 * Most significant bit first, packed upward from bit 0 of each byte: bits(6, 3) at nbits 0
	 * gives byte 3. Bits are only ever set, never cleared.
	 */
	private void bits(long value, int n)
	{
		for (int i = n - 1; i >= 0; i--, nbits++)
		{
			if (nbits >> 3 >= out.length)
				out = Arrays.copyOf(out, out.length * 2);
			if ((value >> i & 1) != 0)
				out[nbits >> 3] |= 1 << (nbits & 7);
		}
	}
}
