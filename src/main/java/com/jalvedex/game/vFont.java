/*
 * Draws text with a bitmap font covering ASCII 32 to 126. Characters the font lacks fall back to
 * the application's system font. The constructor maps characters to glyph indices from a range
 * table and hands the remaining bytes to CNG4, which holds the glyphs and their palettes. Colors
 * are palette variants: addColor derives a new palette from palette 0, setColor rewrites an
 * existing one, and setColorIndex picks the palette that drawString uses.
 */
package com.jalvedex.game;

import android.graphics.Canvas;

import com.jalvedex.Papaya;
import com.jalvedex.utils.util;

public class vFont {
	private CNG4 cng;
	/**
	 * Glyph index per character, offset by FIRST_CHAR; -1 marks a character with no glyph.
	 */
	private byte[] ids = new byte[NUM_OF_CHARS];
	private int[] colors;
	private byte[] alphas;
	private int colorId = 0;
	public int height;
	public static final int FIRST_CHAR = 32, LAST_CHAR = 126, NUM_OF_CHARS = LAST_CHAR - FIRST_CHAR + 1;

	public vFont(byte[] data){
		int i;
		for(i=0; i<NUM_OF_CHARS; i++)
			ids[i] = -1;
		byte j = 0;
		// data[0] is the range count, and each range is a start character followed by a length.
		// For example, data starting 1, 65, 3 gives A, B and C the glyphs 0, 1 and 2, and
		// numbering continues across ranges.
		for(i=0; i<data[0]; i++){
			int s = data[(i << 1) + 1] - FIRST_CHAR;
			int e = s + data[(i << 1) + 2];
			for(int c = s; c < e; c++)
				ids[c] = j++;
		}
		// The glyph data is everything after the header of 1 + 2 * count bytes.
		byte[] chunks = new byte[data.length - data[0] * 2 - 1];
		System.arraycopy(data, data.length - chunks.length, chunks, 0, chunks.length);
		cng = new CNG4(chunks);
		// Index 0 records palette 0 as color 0 with full alpha. These arrays track each palette's
		// color and alpha so that changes can be detected.
		colors = new int[]{0};
		alphas = new byte[]{(byte)0xFF};
		height = cng.getHeight(0);
	}

	public void buffer(int c, int plteid){
		cng.buffer(c, plteid);
	}

	public void buffer(String text, int plteid){
		for(int i=text.length()-1; i>=0; i--){
			int ch = text.charAt(i);
			if((ch>=FIRST_CHAR) && (ch<=LAST_CHAR) && (ids[ch-FIRST_CHAR]!=(byte)-1))
				cng.buffer(ids[ch - FIRST_CHAR], plteid);
		}
	}

	public void clear(int c, int plteid){
		cng.clear(c, plteid);
	}

	public void clear(String text, int plteid){
		for(int i=text.length()-1; i>=0; i--){
			int ch = text.charAt(i);
			if((ch>=FIRST_CHAR) && (ch<=LAST_CHAR) && (ids[ch-FIRST_CHAR]!=(byte)-1))
				cng.clear(ids[ch - FIRST_CHAR], plteid);
		}
	}

	public int charWidth(char c){
		if((c>=FIRST_CHAR) && (c<=LAST_CHAR) && (ids[c-FIRST_CHAR]!=(byte)-1)){
			return cng.getWidth(ids[c - FIRST_CHAR]);
		}
		return (int)Papaya.papaya.font.measureText(""+c);
	}

	public int stringWidth(String s){
		int w = 0;
		for(int i = s.length()-1; i >= 0; i--){
			int ch = s.charAt(i);
			if((ch>=FIRST_CHAR) && (ch<=LAST_CHAR) && (ids[ch-FIRST_CHAR]!=(byte)-1)){
				w += cng.getWidth(ids[ch - FIRST_CHAR]);
			}else{
				w += (int)Papaya.papaya.font.measureText(""+(char)ch);
			}
		}
		return w;
	}

	/**
	 * Returns the new palette index, which equals the number of palettes before the call.
	 */
	public int addColor(int color, byte alpha){
		byte plte[] = cng.getPalette(0);
		setColor(plte, colors[0], alphas[0], color, alpha);
		cng.addPalette(plte);
		int o = colors.length;
		int newcolors[] = util.resize(colors, o + 1);
		newcolors[o] = color;
		colors = null;
		colors = newcolors;
		byte newalphas[] = util.resize(alphas, o + 1);
		newalphas[o] = alpha;
		alphas = null;
		alphas = newalphas;
		return o;
	}

	public void setColor(int id,byte alpha,int color){
		byte plte[] = cng.getPalette(id);
		setColor(plte, colors[id], alphas[id], color, alpha);
		cng.setPalette(id, plte);
		colors[id] = color;
		alphas[id] = alpha;
	}

	/**
	 * Bytes 11 to 13 take the RGB color, with a util.crc32 result stored at 14 to 17. Byte 27
	 * takes the alpha, with its checksum at 28 to 31. Each part is rewritten only when it differs
	 * from the old value.
	 */
	private void setColor(byte plte[], int oc, int oa, int nc, byte na){
		if(nc != oc){
			plte[11] = (byte)((nc >> 16) & 0xFF);
			plte[12] = (byte)((nc >> 8) & 0xFF);
			plte[13] = (byte)(nc & 0xFF);
			System.arraycopy(util.crc32(plte, 4, 10), 0, plte, 14, 4);
		}
		if(na != oa){
			plte[27] = na;
			System.arraycopy(util.crc32(plte, 22, 6), 0, plte, 28, 4);
		}
	}

	public void setColorIndex(int index){
		colorId = index;
	}

	/**
	 * a picks the anchor, with 0 treated as 7. Values 1 to 3 anchor the bottom, 4 to 6 the middle
	 * and 7 to 9 the top; a % 3 of 1 anchors left, 2 center and 0 right. For example, a of 5
	 * subtracts half the height and half the string width.
	 */
	public void drawString(String str, int x, int y, int a, Canvas g){
		int plteid = colorId;
		if(a == 0){
			a = 7;
		}
		if((a >= 1) && (a <= 3)){
			y -= height;
		}
		if((a >= 4) && (a <= 6)){
			y -= height / 2;
		}
		if((a % 3) == 0){
			x -= stringWidth(str);
		}
		if((a % 3) == 2){
			x -= stringWidth(str)/2;
		}
		int len = str.length();
		for(int i=0; i<len; i++){
			int cha = str.charAt(i);
			if((cha>=FIRST_CHAR) && (cha<=LAST_CHAR) && (ids[cha-FIRST_CHAR]!=(byte)-1)){
				cng.drawImage(ids[cha - FIRST_CHAR], plteid, x, y, 7, g);
				x += cng.getWidth(ids[cha - FIRST_CHAR]);
			}else{
				// For a missing glyph, the system font's baseline is moved down by its ascent and
				// descent, so the character hangs below y like the bitmap glyphs.
				g.drawText(""+(char)cha, x, y - Papaya.papaya.font.ascent() + Papaya.papaya.font.descent(), Papaya.papaya.font);
				x += Papaya.papaya.fontstringWidth(""+(char)cha);
			}
		}
	}

	/**
	 * Drops every array and the CNG4 reference, so the font cannot be used afterwards.
	 */
	public void release(){
		ids = null;
		colors = null;
		alphas = null;
		cng.release();
		cng = null;
	}
}
