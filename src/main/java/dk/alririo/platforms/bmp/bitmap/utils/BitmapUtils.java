package dk.alririo.platforms.bmp.bitmap.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.SparseArray;

import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.utils.IOUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	private BitmapUtils() {

	}

	/**
	 * Decode targets keyed by bitmap id. The map is static, so entries outlive each call and are
	 * freed only by clearCache.
	 */
	private static SparseArray<Bitmap> reusableBitmaps;

	@SuppressLint("NewApi")
	public static Bitmap processBitmap(final Options opts) throws OutOfMemoryError {
		Bitmap bitmap = null;
		byte[] data = null;

		// Bytes win over the stream when both are set. The stream is always closed after copying.
		if (opts.data != null)
			data = opts.data;
		else if (opts.in != null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOUtilities.copy(opts.in, out);
				data = out.toByteArray();
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
					opts.in.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

		}
		// Empty or missing input returns null.
		if (data != null && data.length > 0) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			final int maxWidth = opts.getMaxWidth();
			final int maxHeight = opts.getMaxHeight();
			// With no bounds the image is decoded at full size, with one retry at half size. A
			// second failure is thrown. The orientation is then applied as below.
			if (opts.getMaxWidth() == 0 && opts.getMaxHeight() == 0) {
				o.inPreferredConfig = opts.bitmapConfig != null ? opts.bitmapConfig : Bitmap.Config.ARGB_8888;
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
				} catch (final OutOfMemoryError e) {
					o.inSampleSize = 2;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
				}
				if (bitmap != null && opts.getOrientation() != 0) {
					final Matrix m = new Matrix();
					m.postRotate(opts.getOrientation());
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
				}
			} else {

				// Reads only the size, without allocating pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				final int actualWidth = o.outWidth;
				final int actualHeight = o.outHeight;

				// Then compute the dimensions we would ideally like to decode
				// to.
				final int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
				final int desiredHeight = getResizedDimension(maxWidth, maxHeight, actualHeight, actualWidth);

				// Decode to the nearest power of two scaling factor.
				o.inJustDecodeBounds = false;
				// For example, 4000x3000 with max 1000x1000 gives a desired size of 1000x750 and a
				// ratio of min(4, 4). That is a sample size of 4, decoded to 1000x750.
				o.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);

				Bitmap tempBitmap;
				try {
					tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
				} catch (final OutOfMemoryError e) {
					o.inSampleSize += 2;
					tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
				}

				// If necessary, scale down to the maximal acceptable size.
				if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight) && opts.withScale()) {

					if (opts.getOrientation() != 0) {
						final Matrix m = new Matrix();
						m.postRotate(opts.getOrientation());
						final Bitmap temp2Bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
								tempBitmap.getHeight(), m, false);

						final boolean swap = Math.abs(opts.getOrientation()) % 180 == 90;
						bitmap = Bitmap.createScaledBitmap(temp2Bitmap, swap ? desiredHeight : desiredWidth, swap ? desiredWidth : desiredHeight, true);
						temp2Bitmap.recycle();
					} else
						bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);

					tempBitmap.recycle();

				} else if (opts.getOrientation() != 0) {
					final Matrix m = new Matrix();
					m.postRotate(opts.getOrientation());
					try {
						bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), m, false);
						tempBitmap.recycle();
					} catch (final OutOfMemoryError e) {
						e.printStackTrace();
						bitmap = tempBitmap;
					}

				} else
					bitmap = tempBitmap;
			}
		}

		return bitmap;
	}

	/**
	 * Reads in bytes from an InputStream or byte[] and decodes them.
	 * <p>
	 * On Honeycomb and up, a bitmap cached per bitmap id is reused for decoding where possible.
	 */
	@SuppressLint("NewApi")
	public static Bitmap processReusableBitmap(final Options opts) throws OutOfMemoryError {
		Bitmap bitmap = null;
		boolean fromCache = false;
		byte[] data = null;

		if (opts.data != null)
			data = opts.data;
		else if (opts.in != null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOUtilities.copy(opts.in, out);
				data = out.toByteArray();
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
					opts.in.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (data != null && data.length > 0) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			final int maxWidth = opts.getMaxWidth();
			final int maxHeight = opts.getMaxHeight();
			o.inPreferredConfig = opts.bitmapConfig != null ? opts.bitmapConfig : Bitmap.Config.ARGB_8888;
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			final int actualWidth = o.outWidth;
			final int actualHeight = o.outHeight;
			// Then compute the dimensions we would ideally like to decode to.
			final int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
			final int desiredHeight = getResizedDimension(maxWidth, maxHeight, actualHeight, actualWidth);

			// Decode to the nearest power of two scaling factor.
			o.inJustDecodeBounds = false;
			// With either bound 0, inSampleSize stays 0, which decodes at full size.
			if (maxWidth != 0 && maxHeight != 0) {
				o.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
			}
			// Reuse happens only on Honeycomb and up, and only when a bitmap id other than -1 is
			// given.
			if (BmpConstants.SUPPORTS_HONEYCOMB) {
				if (opts.getBitmapId() != -1 && o.outWidth > 0 && o.outHeight > 0) {
					if (reusableBitmaps != null) {
						bitmap = reusableBitmaps.get(opts.getBitmapId());
						fromCache = bitmap != null;
						if (bitmap == null) {
							// The target is created at the size the decode will produce, so
							// canUseForInBitmap matches. For example, 2000x1000 at sample size 2
							// gives 1000x500.
							if (o.inSampleSize != 0)
								bitmap = Bitmap.createBitmap(o.outWidth / o.inSampleSize, o.outHeight / o.inSampleSize, Bitmap.Config.ARGB_8888);
							else
								bitmap = Bitmap.createBitmap(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888);
							reusableBitmaps.put(opts.getBitmapId(), bitmap);
						}
					} else {
						if (o.inSampleSize != 0)
							bitmap = Bitmap.createBitmap(o.outWidth / o.inSampleSize, o.outHeight / o.inSampleSize, Bitmap.Config.ARGB_8888);
						else
							bitmap = Bitmap.createBitmap(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888);
						if (reusableBitmaps == null)
							reusableBitmaps = new SparseArray<Bitmap>();
						reusableBitmaps.put(opts.getBitmapId(), bitmap);
					}
					// If the cached bitmap differs in size, the decode allocates a new bitmap and
					// the cached one stays in the map.
					if (canUseForInBitmap(bitmap, o)) {
						o.inBitmap = bitmap;
						o.inMutable = true;
					}
				}
			}

			Bitmap decodedBitmap;
			try {
				// When inBitmap is used, the result is the cached bitmap itself. The next decode
				// with the same id overwrites its pixels.
				decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			} catch (final OutOfMemoryError e) {
				// Reuse is dropped and the id's entry removed before retrying with a larger sample
				// size. A target created by this call is recycled only if the retry succeeds.
				if (BmpConstants.SUPPORTS_HONEYCOMB) {
					o.inBitmap = null;
					o.inMutable = false;
					if (reusableBitmaps != null)
						reusableBitmaps.remove(opts.getBitmapId());
				}
				o.inSampleSize += 2;
				decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
				if (bitmap != null && !fromCache)
					bitmap.recycle();
			}
			bitmap = decodedBitmap;
		}

		return bitmap;
	}

	/**
	 * Recycles every cached bitmap, including any previously returned to callers.
	 */
	public static void clearCache() {
		if (reusableBitmaps != null) {
			for (int i = 0; i < reusableBitmaps.size(); i++) {
				final Bitmap b = reusableBitmaps.valueAt(i);
				if (b != null) {
					b.recycle();
				}
			}
			reusableBitmaps.clear();
			reusableBitmaps = null;
		}
	}

	/**
	 * Reuse requires the sampled width and height to match exactly.
	 */
	private static boolean canUseForInBitmap(final Bitmap candidate, final BitmapFactory.Options targetOptions) {
		// A sample size of 0 decodes at full size, like 1
		final int sampleSize = targetOptions.inSampleSize > 0 ? targetOptions.inSampleSize : 1;
		final int width = targetOptions.outWidth / sampleSize;
		final int height = targetOptions.outHeight / sampleSize;
		return candidate.getWidth() == width && candidate.getHeight() == height;
	}

	/**
	 * Returns the largest power-of-two divisor for use in downscaling a bitmap that will not result in the scaling past the desired dimensions.
	 * 
	 * @param actualWidth
	 *            Actual width of the bitmap
	 * @param actualHeight
	 *            Actual height of the bitmap
	 * @param desiredWidth
	 *            Desired width of the bitmap
	 * @param desiredHeight
	 *            Desired height of the bitmap
	 */
	private static int findBestSampleSize(final int actualWidth, final int actualHeight, final int desiredWidth, final int desiredHeight) {
		// For example, actual 1000x800 with desired 300x300 gives min(3.33, 2.67). The result is
		// 2, the largest power of two not above the ratio.
		final double wr = (double) actualWidth / desiredWidth;
		final double hr = (double) actualHeight / desiredHeight;
		final double ratio = Math.min(wr, hr);
		float n = 1.0f;
		while (n * 2 <= ratio)
			n *= 2;
		return (int) n;
	}

	/**
	 * Scales one side of a rectangle to wantedDimensions, and the other side to maintain the original aspect ratio.
	 * 
	 * @param maxPrimary
	 *            The maximum value of the primary dimension, or 0 if unbounded.
	 * @param maxSecondary
	 *            The maximum value of the secondary dimension, or 0 if unbounded.
	 * @param actualPrimary
	 *            The actual value of the primary dimension.
	 * @param actualSecondary
	 *            The actual value of the secondary dimension.
	 */
	private static int getResizedDimension(final int maxPrimary, final int maxSecondary, final int actualPrimary, final int actualSecondary) {
		// If no dominant value at all, just return the actual.
		if (maxPrimary == 0 && maxSecondary == 0)
			return actualPrimary;
		else {
			// Get the other if one is 0
			int dim;
			double ratio;
			// Only the other side is bounded, so this side keeps the aspect ratio. For example,
			// actual 1200x800 with max height 600 gives width 1200 * 0.75 = 900.
			if (maxPrimary == 0) {
				ratio = (double) maxSecondary / (double) actualSecondary;
				dim = (int) (actualPrimary * ratio);
			} else if (maxSecondary == 0)
				dim = maxPrimary;
			else {
				// Both sides are bounded, so the primary side is capped and shrunk if the
				// secondary would overflow. For example, 3000 high by 4000 wide with max 1000x1000
				// gives 1000 / (4/3) = 750.
				ratio = (double) actualSecondary / (double) actualPrimary;
				dim = maxPrimary;
				if (dim * ratio > maxSecondary) {
					dim = (int) (maxSecondary / ratio);
				}
			}
			return dim;
		}
	}

	/**
	 * Chainable settings for the decoders. A bitmapId of -1 means no reuse, and 0 for both bounds
	 * means no resizing.
	 */
	public static class Options {
		private byte[] data;
		private int maxWidth = 0;
		private int maxHeight = 0;
		private Bitmap.Config bitmapConfig = null;
		private InputStream in = null;
		private boolean withScale = false;
		private float orientation = 0;
		private int bitmapId = -1;
		private boolean isMutable = false;

		public Options() {

		}

		public Options setData(final byte[] data) {
			this.data = data;
			return this;
		}

		public Options setMutable(final boolean isMutable) {
			this.isMutable = isMutable;
			return this;
		}

		public Options setBitmapId(final int bitmapId) {
			this.bitmapId = bitmapId;
			return this;
		}

		public Options setInputStream(final InputStream in) {
			this.in = in;
			return this;
		}

		public Options setOrientation(final float orientation) {
			this.orientation = orientation;
			return this;
		}

		public Options setMaxHeight(final int maxHeight) {
			this.maxHeight = maxHeight;
			return this;
		}

		public Options setMaxWidth(final int maxWidth) {
			this.maxWidth = maxWidth;
			return this;
		}

		public Options setBitmapConfig(final Bitmap.Config bitmapConfig) {
			this.bitmapConfig = bitmapConfig;
			return this;
		}

		public Options setWithScale(final boolean withScale) {
			this.withScale = withScale;
			return this;
		}

		public boolean isMutable() {
			return isMutable;
		}

		public int getBitmapId() {
			return bitmapId;
		}

		public float getOrientation() {
			return orientation;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		public byte[] getData() {
			return data;
		}

		public Bitmap.Config getBitmapConfig() {
			return bitmapConfig;
		}

		public boolean withScale() {
			return withScale;
		}
	}
}
