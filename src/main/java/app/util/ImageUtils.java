/*
 * Bitmap, drawable and file helpers built on Android's graphics classes. Network loads go
 * downloadBytes to openUrlStream (HTTP GET) to readAllBytes, then bytesToBitmap or bytesToDrawable
 * decode the bytes, and the rounded variants pass the result through toRoundedCorners. The decode
 * helpers size images by inSampleSize, reading bounds first and pixels second. Further helpers
 * crop, grayscale and save bitmaps, walk directory trees to sum or delete them, and turn byte
 * counts into text. No state is held; every method is static.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class ImageUtils {
	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then closes it, so callers must
	 * not reuse it. A null stream, as openUrlStream gives for a non-200 reply, makes the first
	 * read throw NullPointerException.
	 */
	public static byte[] readAllBytes(InputStream stream) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int readLength;
		byte[] readBuffer = new byte[4096];
		while ( (readLength = stream.read(readBuffer)) != -1) {
			buffer.write(readBuffer, 0, readLength);
		}

		buffer.close();
		stream.close();

		return buffer.toByteArray();
	}

	public static Drawable bytesToDrawable(byte[] bytes) {
		InputStream inputStream = new ByteArrayInputStream(bytes);
		return Drawable.createFromStream(inputStream, null);
	}

	public static Bitmap uriToBitmap(Uri uri, Context context) {
		try {
			return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap loadBitmapFromUri(Uri uri, Context context) {
		return uriToBitmap(uri, context);
	}

	/**
	 * An empty array yields null without decoding; bytes BitmapFactory cannot decode also yield
	 * null.
	 */
	public static Bitmap bytesToBitmap(byte[] bytes) {
		return bytes.length != 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
	}

	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}
	
	/**
	 * URL.getContent is cast to InputStream; a malformed URL or I/O error is printed and the
	 * stream stays null but is still handed to createFromStream.
	 */
	public static Drawable loadDrawableFromUrl(String imageUrl){
		java.net.URL url;
		InputStream inputStream = null;
		try {
			 url = new java.net.URL(imageUrl);
			 inputStream = (InputStream) url.getContent();
		} catch (MalformedURLException e) {
			 e.printStackTrace();
		} catch (IOException e) {
			 e.printStackTrace();
		}
		
		return Drawable.createFromStream(inputStream, "src");
	}
	
	/**
	 * Connect timeout is 5 seconds. Any status other than 200 returns null instead of throwing; on
	 * 200 the body stream is returned open for the caller to read and close.
	 */
	public static InputStream openUrlStream(String URL) throws Exception{
		InputStream content = null;

		URL url;

		url = new URL(URL);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		conn.setRequestMethod("GET");   
		conn.setConnectTimeout(5 * 1000);//超时  
		if (conn.getResponseCode() == 200) {
			content = conn.getInputStream();
		}
		else {
			return null;
		}

		return content;
	}
	
	public static Bitmap downloadBitmap(String url) throws Exception {
		return bytesToBitmap(downloadBytes(url));
	}
	public static byte[] downloadBytes(String url) throws Exception {
		InputStream inputStream = openUrlStream(url);
		return readAllBytes(inputStream);
	}
	
	public static Drawable downloadDrawable(String url) throws Exception {
		InputStream inputStream = openUrlStream(url);
		return Drawable.createFromStream(inputStream, null);
	}

	/**
	 * Any exception while rounding returns the original drawable unchanged.
	 */
	public static BitmapDrawable roundDrawable(BitmapDrawable drawable, int radius) {
		try {
			// changes to bitmap
			Bitmap icon = drawable.getBitmap();
			icon = toRoundedCorners(icon, radius);
			
			return new BitmapDrawable(icon);
		}
		catch (Exception e) {
			return drawable;
		}
	}
	
	public static InputStream toJpegStream(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}
	
	public static Bitmap downloadRoundedBitmap(String url, int radius) throws Exception {
		Bitmap bitmap = downloadBitmap(url);
		return toRoundedCorners(bitmap, radius);
	}
	
	public static Drawable downloadRoundedDrawable(String url, int radius) throws Exception {
		// The cast needs the decoded drawable to be a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) bytesToDrawable(downloadBytes(url));

		return roundDrawable(drawable, radius);
	}

	/**
	 * Output is width x height and holds only the centred square of the source, as
	 * cropCenterSquare draws it.
	 */
	public static BitmapDrawable scaleDrawable(BitmapDrawable drawable, int width, int height) {
		Bitmap icon = drawable.getBitmap();

		icon = cropCenterSquare(icon, width, height);

		return new BitmapDrawable(icon);
	}
	
	/**
	 * Uses ARGB_8888 unless the drawable reports itself opaque, then RGB_565. Intrinsic width and
	 * height must both be positive or createBitmap throws.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(
			drawable.getIntrinsicWidth(),
			drawable.getIntrinsicHeight(),
			drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
		);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Decodes in two passes, bounds only and then pixels at a power-of-two sample size, and
	 * finally scales by width alone. Example: 4000x3000 with request 500x500 samples at 4 to
	 * 1000x750, then scale 0.5 gives 500x375. A null path, missing file or any exception returns
	 * null.
	 */
	public static final Bitmap scaleBitmapFile(String pathName, int reqWidth,int reqHeight)
	{
		if(pathName == null){
			return null;
		}
		try {
			File file = new File(pathName);

			if(!file.exists()) {
				Logger.debug("scale bitmap !!!! file not exsit!!",pathName);
				return null;
			}

			//先取得原始图片的大小，不加载图片进内存
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			int srcWidth = options.outWidth;
			int srcHeight = options.outHeight;

			int maxWidth = reqWidth;
			int maxHeight = reqHeight;
			// An image already inside the requested box gets a target of twice its own size, e.g.
			// 200x100 becomes 400x200.
			if(srcWidth<=reqWidth  && srcHeight<=reqHeight){
				maxWidth = srcWidth *2;
				maxHeight = srcHeight * 2;
			}

			// double the sample size until the image fits within twice the bounds
			int inSampleSize = 1;
			while(srcWidth / inSampleSize > maxWidth *2|| srcHeight / inSampleSize > maxHeight*2 )
			{
				inSampleSize *= 2;
			}

			//指定要缩小到的图片的大小
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;

			FileInputStream fis2 = new FileInputStream(file);
			Bitmap bitmap  = BitmapFactory.decodeStream(fis2, null, opts);
			//必须回收资源
			fis2.close();

			if(bitmap == null){
				return null;
			}

			//decodeFile  finish

			int bitmapW  = bitmap.getWidth();
			int bitmapH  = bitmap.getHeight();

			//计算宽度缩放比例 一般情况下选取宽的缩放比例
			float scale = ((float)maxWidth)/bitmapW;

			// Height is not bounded: 1000x4000 with request 500x500 samples at 4 to 250x1000, then
			// scale 2 gives 500x2000.
			Matrix matrix  = new Matrix();
			matrix.postScale(scale, scale);

			// Passing false scales without bilinear filtering.
			return  Bitmap.createBitmap(bitmap, 0,0,bitmapW,bitmapH,matrix,false);

		} catch (Exception e) {
			Logger.debug("Bitmap scale exception!",e.toString());
			return null;
		}

	}
	
	/**
	 * Overwrites any existing file as JPEG at quality 100. Returns false for null arguments or
	 * when the file cannot be opened; an error on close is ignored.
	 */
	public static boolean saveBitmapAsJpeg(Bitmap bitmap,String filePath){
		if(bitmap  == null || filePath == null){
		  return false;
		}
		
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(filePath,false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		}
		catch (FileNotFoundException e)
		{
		  Logger.debug("save a picture file failed :",e.getMessage());
		  return false;
		}
		finally
		{
		  try{
			  if(fos != null){fos.close();}
		  }catch(IOException e){}
		}
		return true;
	}

	/**
	 * Either request at 500 or more decodes at 1; a zero request below that uses 3; otherwise the
	 * larger of the two ratios is used when both exceed 1, else the sample size stays unset.
	 * Example: 1200x900 with request 200x200 gives ratios 6 and 4, so 6. The division is on ints
	 * before Math.ceil, so 1000/300 gives 3.
	 */
	public static Bitmap decodeSampledBytes(byte[] bytes, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// These two flags let older Android versions reclaim the pixel memory; newer versions
		// ignore them.
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// Calculate inSampleSize
		if ((reqWidth < 500) && (reqHeight < 500)) {
			if ((reqWidth == 0) || (reqHeight == 0)) {
				options.inSampleSize = 3;
			}
			else {
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				int heightScale = (int) Math.ceil(options.outHeight / reqHeight);
				int widthScale = (int) Math.ceil(options.outWidth / reqWidth);

				if ((widthScale > 1) && (heightScale > 1)) {
					options.inSampleSize = heightScale > widthScale ? heightScale : widthScale;
				}
			}
		}
		else {
			options.inSampleSize = 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	/**
	 * Same rules as decodeSampledBytes, except a zero request decodes at 1. A failed reset after
	 * the bounds pass returns null.
	 */
	public static Bitmap decodeSampledStream(InputStream inputStream, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Calculate inSampleSize
		if ((reqWidth < 500) && (reqHeight < 500)) {
			if ((reqWidth == 0) || (reqHeight == 0)) {
				options.inSampleSize = 1;
			}
			else {
				// First decode with inJustDecodeBounds=true to check dimensions. The stream is
				// buffered and marked, so the decode below reads it again from the start.
				options.inJustDecodeBounds = true;
				inputStream = new BufferedInputStream(inputStream);
				// The Integer.MAX_VALUE limit lets the buffer keep everything the bounds pass
				// reads.
				inputStream.mark(Integer.MAX_VALUE);
				BitmapFactory.decodeStream(inputStream, null, options);
				try {
					inputStream.reset();
				} catch (IOException e) {
					return null;
				}
				int heightScale = (int) Math.ceil(options.outHeight / reqHeight);
				int widthScale = (int) Math.ceil(options.outWidth / reqWidth);
	
				if ((widthScale > 1) && (heightScale > 1)) {
					options.inSampleSize = heightScale > widthScale ? heightScale : widthScale;
				}
			}
		}
		else {
			options.inSampleSize = 1;
		}
		
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeStream(inputStream, null, options);
	}
	
	/**
	 * targetWidth is passed as the minimum side and targetHeight as the pixel budget. Results up
	 * to 8 round up to a power of two (3 to 4, 5 to 8); above 8 they round up to a multiple of 8
	 * (11 to 16).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        int initialSize;
        initialSize = calculateInSampleSize(options, targetWidth, targetHeight);
        
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
            	roundedSize <<= 1;
            }
        } else {
        	roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }
	
	/**
	 * lowerBound is the smallest factor that fits the pixel budget, upperBound the largest that
	 * keeps both sides at least minSideLength; -1 disables either. Example: 4000x3000, side 500,
	 * budget 1,000,000 gives lower ceil(sqrt 12) = 4 and upper min(8, 6) = 6, so 6. If upper falls
	 * below lower, lower wins.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        
        int lowerBound;
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        }

        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
           upperBound = (int) Math.min(Math.floor(w / minSideLength),Math.floor(h / minSideLength));
        }

        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

	/**
	 * Deletes depth-first so directories are empty before their own delete. Children are always
	 * deleted; deleteSelf only governs the top file. A null listFiles result skips the children,
	 * and failed deletes are not reported.
	 */
	public static void deleteRecursively(File file, boolean deleteSelf) {
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			if (fileArray != null) {
				for (File eachFile : fileArray) {
					deleteRecursively(eachFile, true);
				}
			}
		}

		if (deleteSelf) {
			file.delete();
		}
	}

	/**
	 * The square side is the shorter edge, centred on the longer one. For example, 400x300 gives a
	 * 300 square taken from left 50, top 0, drawn scaled into a width x height bitmap.
	 */
	public static Bitmap cropCenterSquare(Bitmap source, int width, int height) {
		int longEdge = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Rect targetBounds = new Rect(0, 0, width, height);
		Canvas canvas = new Canvas(result);
		int left = (source.getWidth() - longEdge) / 2;
		int top = (source.getHeight() - longEdge) / 2;
		Rect srcBounds = new Rect(left, top, left + longEdge, top + longEdge);
		// Scaling the square into width x height stretches it when the two differ.
		canvas.drawBitmap(source, srcBounds, targetBounds, null);
		return result;
	}

	/**
	 * Corner radius is (width / 100) * pixels with integer division first: width 250 and pixels 10
	 * give 20, and any width below 100 gives 0. SRC_IN keeps bitmap pixels only where the rounded
	 * rectangle was drawn. On OutOfMemoryError it requests GC and returns whatever output holds,
	 * possibly null; other exceptions are swallowed the same way.
	 */
	public static Bitmap toRoundedCorners(Bitmap bitmap, int pixels) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = (bitmap.getWidth() / 100) * (float) pixels;//计算出弧形

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		catch (OutOfMemoryError e) {
			System.gc();
		}
		catch (Exception e) {
		}
		return output;
	}

	/**
	 * Draws with saturation 0 into RGB_565, so any transparency in the source is lost.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
		int height = bmpOriginal.getHeight();

		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	public static Bitmap toRoundedGrayscale(Bitmap bitmap, int radius) {
		return toRoundedCorners(toGrayscale(bitmap), radius);
	}

	public static boolean fileExists(File folder, String filename) {
		return new File(folder, filename).exists();
	}

	/**
	 * Sums file lengths recursively; a missing path gives 0 and a plain file gives its own length.
	 * A directory whose listing fails counts as 0.
	 */
	public static long getDirectorySize(File dir) {

		long size = 0;

		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						size += getDirectorySize(file);
					}
				}
			} else {
				size += dir.length();
			}
		}

		return size;
	}
	
	/**
	 * The pattern prints two decimals and at least one integer digit, so 0.5 becomes 0.50, using
	 * the default locale's separator.
	 */
	public static String formatDecimal(double data) {
		DecimalFormat format = new DecimalFormat("#####0.00");
		return format.format(data);
	}
	/**
	 * Thresholds are strict: 1024 bytes prints 1024byte, 1536 prints 1.50KB, 3,145,728 prints
	 * 3.00MB.
	 */
	public static String formatFileSize(long dataSize) {
		String result = "";
		if (dataSize > 1024 * 1024) {
			double sizeInMb = 1.0 * dataSize / (1024 * 1024);
			result += formatDecimal(sizeInMb) + "MB";
		}
		else if (dataSize > 1024) {
			double sizeInKb = 1.0 * dataSize / 1024;
			result += formatDecimal(sizeInKb) + "KB";
		}
		else {
			result += dataSize + "byte";
		}
		return result;
	}
}
