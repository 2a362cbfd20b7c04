/*
 * Holds a packed resource of several palette-indexed images that share interchangeable palette
 * blocks, and rebuilds any image/palette pair into an Android Bitmap on demand. The constructor
 * parses the header into offsets. MakePNG splices a fixed prefix, a per-image record, one palette
 * block, the image data and a fixed suffix into a byte stream for BitmapFactory. Bitmaps are
 * cached at index image_count * palette + image; buffer and clear fill or empty that cache.
 * addPalette, setPalette and expandTrns rewrite file and shift the offsets to match.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jalvedex.utils.util;

public class CNG4 {
	private static final int CRC32_LENGTH = 4;

	private static byte[] head = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A,
			0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52,
			0x00, 0x00, 0x00, 0x1E, 0x00, 0x00, 0x00, 0x10,
			0x08, 0x03, 0x00, 0x00, 0x00,
	};

	private static byte[] tail = { 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	// type bits (LSB first): bit0 short size, bit1 has offset
	private byte type;
	/**
	 * Laid out as an 8-byte header, then plte_count palette blocks of plte_length bytes, then one
	 * record per image, then all image data back to back.
	 */
	protected byte[] file;
	private int image_count, plte_length, plte_offset,
			head_offset;
	int plte_count;
	private int[] data_offset;
	private boolean short_size, has_offset;
	private Bitmap[] buffer;

	private byte CNG_HEAD_LENGTH = 8;

	/**
	 * Each per-image record holds a 2-byte data length, 4 bytes copied after the prefix, and width
	 * and height as one byte each (two each when short_size). Two signed offset bytes follow when
	 * has_offset, so a record is 8, 10 or 12 bytes.
	 */
	private byte png_head_length = 8;

	Paint paint;

	public CNG4(byte[] resource) {
		file = resource;
		type = file[2];
		short_size = ((type & 1) != 0);
		if (short_size) {
			png_head_length += 2;
		}
		has_offset = ((type & 2) != 0);
		if (has_offset) {
			png_head_length += 2;
		}
		image_count = (file[3] & 0xff);
		plte_length = readUShort(file, 5);
		plte_count = (file[7] & 0xff);

		plte_offset = CNG_HEAD_LENGTH;
		head_offset = plte_offset + plte_count * plte_length;
		data_offset = new int[image_count];
		// Each image starts where the previous one ended. For example, with 3 images, 8-byte
		// records and head_offset 200, image 0 starts at 224 and image 1 at 224 plus image 0's
		// stored length.
		data_offset[0] = head_offset + png_head_length * image_count;
		for (int i = 1; i < image_count; i++) {
			data_offset[i] = data_offset[i - 1]
					+ readUShort(file, head_offset + png_head_length * (i - 1));
		}
		buffer = new Bitmap[image_count * plte_count];
	}

	private final Bitmap MakePNG(int index, int palette) {
		int headoff = head_offset + png_head_length * index;
		int datalength = readUShort(file, headoff);
		byte[] png = new byte[head.length + CRC32_LENGTH + plte_length + datalength + tail.length];

		int offset = head.length;
		System.arraycopy(head, 0, png, 0, offset);

		System.arraycopy(file, headoff + 2, png, offset, CRC32_LENGTH);

		System.arraycopy(file, plte_offset + plte_length * palette, png, offset += CRC32_LENGTH, plte_length);

		System.arraycopy(file, data_offset[index], png, offset += plte_length, datalength);

		System.arraycopy(tail, 0, png, offset += datalength, tail.length);

		// Copies the record's width into bytes 18–19 and its height into bytes 22–23. One-byte
		// sizes fill only bytes 19 and 23 and keep the high bytes from head.
		if (short_size) {
			png[18] = file[headoff + 6];
			png[19] = file[headoff + 7];
			png[22] = file[headoff + 8];
			png[23] = file[headoff + 9];
		} else {
			png[19] = file[headoff + 6];
			png[23] = file[headoff + 7];
		}
		png[24] = file[4];
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	public final int getImageCount() {
		return image_count;
	}

	public final int getWidth(int imageid) {
		return short_size ? readUShort(file, head_offset + png_head_length * imageid + 6)
				: (file[head_offset + png_head_length * imageid + 6] & 0xFF);
	}

	public final int getHeight(int imageid) {
		return short_size ? readUShort(file, head_offset + png_head_length * imageid + 8)
				: (file[head_offset + png_head_length * imageid + 7] & 0xFF);
	}

	public final void clear(int imageid, int paletteid) {
		int si = 0, sp = 0;
		// -1 for either argument means all of them; with imageid -1, ei becomes image_count - 1.
		int ei = image_count + imageid, ep = plte_count - 1;
		if (imageid != -1) {
			ei = si = imageid;
		}
		if (paletteid != -1) {
			ep = sp = paletteid;
		}
		for (int j = sp; j <= ep; j++) {
			for (int i = si; i <= ei; i++) {
				buffer[image_count * j + i] = null;
			}
		}
	}

	public final void buffer(int imageid, int paletteid) {
		int si = 0, sp = 0;
		// A negative imageid buffers images 0 through image_count + imageid, so -1 covers every
		// image.
		int ei = image_count + imageid, ep = plte_count - 1;
		if (imageid >= 0) {
			ei = si = imageid;
		}
		if (paletteid != -1) {
			ep = sp = paletteid;
		}
		for (int j = sp; j <= ep; j++) {
			for (int i = si; i <= ei; i++) {
				if (buffer[image_count * j + i] == null) {
					buffer[image_count * j + i] = MakePNG(i, j);
				}
			}
		}
	}

	public final void buffer(int start_imgid, int end_imgid,
			int paletteid) {
		int sp = 0;
		int ep = plte_count - 1;
		if (start_imgid < 0) {
			start_imgid += image_count;
		}
		if (end_imgid < 0) {
			end_imgid += image_count;
		}
		if (paletteid != -1) {
			ep = sp = paletteid;
		}
		for (int j = sp; j <= ep; j++) {
			for (int i = start_imgid; i <= end_imgid; i++) {
				if (buffer[image_count * j + i] == null) {
					buffer[image_count * j + i] = MakePNG(i, j);
				}
			}
		}
	}

	public final void drawImage(int imageid, int paletteid, int x, int y,
			int anchor, Canvas g) {
		// A bitmap built here is not stored, so an uncached image is rebuilt on every draw unless
		// buffer was called first.
		Bitmap m = buffer[image_count * paletteid + imageid];
		if (m == null) {
			m = MakePNG(imageid, paletteid);
		}
		// Anchors form a 3×3 grid. Values 1–3 align the bottom edge, 4–6 the vertical centre and
		// 7–9 the top. Within a row, anchor % 3 of 1 aligns left, 2 centres and 0 aligns right.
		// For example, anchor 5 with a 20×10 bitmap at (100, 50) draws at (90, 45).
		if (anchor == 0) {
			anchor = 7; // top-left
		}
		if (anchor >= 1 && anchor <= 3)
			y -= m.getHeight();
		if (anchor >= 4 && anchor <= 6)
			y -= m.getHeight() / 2;
		if (anchor % 3 == 0) {
			x -= m.getWidth();
		}
		if (anchor % 3 == 2)
			x -= m.getWidth() / 2;
		if (has_offset) {
			// The offset bytes follow width and height and are read as signed, so they can move
			// the image left or up.
			int offset_offset = head_offset + png_head_length * imageid + 8
					+ (short_size ? 2 : 0);
			g.drawBitmap(m, x + file[offset_offset], y + file[offset_offset + 1], paint);
		} else {
			g.drawBitmap(m, x, y, paint);
		}
	}

	public final void drawImage(int imageid, int paletteid, int x, int y,
			int anchor, int width, int height, Canvas g) {
		Bitmap m = buffer[image_count * paletteid + imageid];
		if (m == null) {
			m = MakePNG(imageid, paletteid);
		}
		// Anchoring uses the bitmap's own size, not width and height, before the bitmap is scaled
		// into the rectangle.
		if (anchor == 0) {
			anchor = 7; // top-left
		}
		if (anchor >= 1 && anchor <= 3)
			y -= m.getHeight();
		if (anchor >= 4 && anchor <= 6)
			y -= m.getHeight() / 2;
		if (anchor % 3 == 0) {
			x -= m.getWidth();
		}
		if (anchor % 3 == 2)
			x -= m.getWidth() / 2;
		if (has_offset) {
			int offset_offset = head_offset + png_head_length * imageid + 8
					+ (short_size ? 2 : 0);
			x += file[offset_offset];
			y += file[offset_offset + 1];
			g.drawBitmap(m, null, new Rect(x, y, x + width, y + height), paint);
		} else {
			g.drawBitmap(m, null, new Rect(x, y, x + width, y + height), paint);
		}
	}

	public final void release() {
		clear(-1, -1);
		buffer = null;
		file = null;
	}

	public final byte[] getPalette(int plteid) {
		byte[] plte = new byte[plte_length];
		System.arraycopy(file, plte_offset + plte_length * plteid, plte, 0, plte_length);
		return plte;
	}

	public final int addPalette(byte[] plte) {
		byte[] newfile = new byte[file.length + plte_length];
		// The new palette goes after the last block, so existing palette ids keep their positions
		// and everything from the record table onward moves by plte_length.
		System.arraycopy(file, 0, newfile, 0, head_offset);
		System.arraycopy(plte, 0, newfile, head_offset, plte.length);
		System.arraycopy(file, head_offset, newfile, head_offset + plte_length,
				file.length - head_offset);
		file = null;
		file = newfile;
		head_offset += plte_length;
		int i = image_count - 1;
		while (i >= 0) {
			data_offset[i--] += plte_length;
		}
		// Appending a row of image_count slots keeps every old index image_count * j + i valid.
		Bitmap newbuffer[] = new Bitmap[image_count * (plte_count + 1)];
		for (i = 0; i < buffer.length; i++) {
			newbuffer[i] = buffer[i];
		}
		clear(-1, -1);
		buffer = null;
		buffer = newbuffer;
		System.gc();
		// Returns the old count, which is the id of the palette just added.
		return plte_count++;
	}

	public final void setPalette(int plteid, byte[] plte) {
		System.arraycopy(plte, 0, file, plte_offset + plte_length * plteid, plte_length);
		// temp starts at the last image's slot for plteid and steps down with i, so only
		// already-cached bitmaps are rebuilt with the new colours.
		int temp = (plteid + 1) * image_count - 1;

		for (int i = image_count - 1; i >= 0; i--, temp--) {
			if (buffer[temp] != null) {
				clear(i, plteid);
				buffer(i, plteid);
			}
		}
	}

	public final void expandTrns() {
		int pstart = plte_offset;
		int colorLen = util.readInt(file, pstart);
		int colors = colorLen / 3;

		pstart += 8; // chunk length + "PLTE"
		pstart += colorLen;
		pstart += 4; // PLTE crc

		int trnses = util.readInt(file, pstart);

		// Pads each block's trns data with zero bytes until there is one entry per colour.
		if (colors > trnses) {

			final int adding = colors - trnses;
			final int newlen = plte_length + adding;
			pstart = plte_offset;

			byte[] newpltes = new byte[plte_count * newlen];
			int newstart = 0;
			for (int i = 0; i < plte_count; i++) {
				// With colorLen 48 (16 colours) and trnses 10, 78 bytes are copied and adding is
				// 6. temp then becomes newstart + 84, the length is written at newstart + 60, and
				// the crc of tag plus 16 data bytes goes at newstart + 84.
				int temp = colorLen + 8 + 4 /* PLTE crc */ + 4 + 4 /* trns length + tag */ + trnses;
				System.arraycopy(file, pstart, newpltes, newstart, temp);

				temp += newstart + adding;

				util.writeInt(colors, newpltes, temp - colors - 4 - 4); // write
																			// new
																			// trns
																			// length
				System.arraycopy(util.crc32(newpltes, temp - colors - 4, colors + 4),
						0, newpltes, temp, 4); // write crc

				newstart += newlen;
				pstart += plte_length;
			}
			byte[] newfile = new byte[file.length + plte_count * adding];
			System.arraycopy(file, 0, newfile, 0, plte_offset);
			System.arraycopy(newpltes, 0, newfile, plte_offset, newpltes.length);
			// Copying from the old head_offset drops the old palette region in favour of the
			// widened blocks.
			System.arraycopy(file, head_offset, newfile, plte_offset
					+ newpltes.length, file.length - head_offset);
			file = null;
			file = newfile;
			plte_length = newlen;
			pstart = adding * plte_count;
			head_offset += pstart;
			int i = image_count - 1;
			while (i >= 0) {
				data_offset[i--] += pstart;
			}
			System.gc();
		}
	}

	public static final int readUShort(byte[] origin, int i) {
		// Reads an unsigned big-endian 16-bit value; for example, bytes 0x01, 0x2C give 300.
		return ((origin[i++] << 8) & 0xff00) | (origin[i++] & 0xff);
	}
}
