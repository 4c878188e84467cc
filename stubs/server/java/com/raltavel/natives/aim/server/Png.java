/*
 * Test-side helper of StubServer (the stand-in for the app's back end): writes the small PNG images
 * the server hands out (captcha, banners, attachments, referral code) by hand, without AWT.
 */
package com.raltavel.natives.aim.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

	/** 3x5 digit glyphs, one row of three bits per entry. */
	private static final int[][] DIGITS = {
			{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
			{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

	private Png() {
	}

	/** One colour over the whole image. */
	static byte[] solid(int w, int h, int rgb) {
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, rgb);
		return encode(w, h, px);
	}

	/** The digits of code drawn at scale 4 on a light ground, with noise dots (the captcha). */
	static byte[] digits(String code, long seed) {
		int scale = 4, w = 16 * code.length() + 8, h = 28;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xF2F2F2);
		Random r = new Random(seed);
		for (int i = 0; i < code.length(); i++) {
			int[] g = DIGITS[code.charAt(i) - '0'];
			int x0 = 6 + i * 16 + r.nextInt(3), y0 = 3 + r.nextInt(4);
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 3; x++)
					if ((g[y] >> (2 - x) & 1) != 0)
						for (int dy = 0; dy < scale; dy++)
							for (int dx = 0; dx < scale; dx++)
								px[(y0 + y * scale + dy) * w + x0 + x * scale + dx] = 0x203060;
		}
		for (int i = 0; i < w * h / 12; i++)
			px[r.nextInt(w * h)] = 0x808080;
		return encode(w, h, px);
	}

	/** A square two-colour block pattern derived from text (stands for the referral code image). */
	static byte[] pattern(String text, int cells) {
		int scale = 6, w = cells * scale;
		int[] px = new int[w * w];
		Random r = new Random(text.hashCode());
		for (int cy = 0; cy < cells; cy++)
			for (int cx = 0; cx < cells; cx++) {
				int c = r.nextBoolean() ? 0x000000 : 0xFFFFFF;
				for (int y = 0; y < scale; y++)
					for (int x = 0; x < scale; x++)
						px[(cy * scale + y) * w + cx * scale + x] = c;
			}
		return encode(w, w, px);
	}

	/** Encodes 0xRRGGBB pixels as an 8-bit RGB PNG. */
	static byte[] encode(int w, int h, int[] px) {
		try {
			byte[] raw = new byte[h * (1 + 3 * w)];
			int k = 0;
			for (int y = 0; y < h; y++) {
				raw[k++] = 0;
				for (int x = 0; x < w; x++) {
					int c = px[y * w + x];
					raw[k++] = (byte) (c >> 16);
					raw[k++] = (byte) (c >> 8);
					raw[k++] = (byte) c;
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream ih = new DataOutputStream(ihdr);
			ih.writeInt(w);
			ih.writeInt(h);
			ih.write(new byte[] {8, 2, 0, 0, 0});
			chunk(o, "IHDR", ihdr.toByteArray());
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		o.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		o.write(t);
		o.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt((int) crc.getValue());
	}
}
