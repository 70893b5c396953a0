/*
 * Creates one falling sprite with random size, start above the top edge, fall speed, angle and
 * swing, scaling the sample bitmap to that size and sharing scaled copies through a static
 * width-keyed cache.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.DeviceInfo;

import java.util.HashMap;

public class FallingParticle {



	public float positionX;

	/*
	 * y的位置
	 */
	public float positionY; 

	/*
	 * y的速度
	 */
	public float fallSpeed;

	public float rotationAngle;
	public float swingSpeed;

	/*
	 * 花瓣的宽度，
	 * 花瓣高度根据bitmap的宽高算出
	 */
	public int width;

	/*
	 * 花瓣的高度
	 */
	public int height;
	public static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

	public Bitmap bitmap;

	public static FallingParticle create(float width, Bitmap bitmapSample,Context context) {


		FallingParticle p = new FallingParticle();

		//屏幕1080
		int w=DeviceInfo.getDisplayMetrics(context).widthPixels;
		// Screens 1080 px wide or more get widths 5–85 and a +60 height; narrower ones get 5–55
		// and +40. Example: width 45 with ratio 1 gives height 105.
		if(w>=1080)
		{
			p.width = (int) (5 + (float) Math.random() * 80);
			float ratio = bitmapSample.getHeight()
					/ bitmapSample.getWidth();
			p.height =  (int)(ratio * p.width+60); // 得到按比例缩放后的上端， 我这里是根据缩放过之后的宽度算出的高
		}
		else
		{
			p.width = (int) (5 + (float) Math.random() * 50);
			float ratio = bitmapSample.getHeight()
					/ bitmapSample.getWidth();
			p.height = (int)(ratio * p.width+40); // 得到按比例缩放后的上端， 我这里是根据缩放过之后的宽度算出的高
		}


		p.positionX = (float) Math.random() * (width - p.width);

		//起始下落位置为-height 到负2倍 height之间
		p.positionY = 0.0f - (p.height + (float) Math.random() * p.height);

		p.fallSpeed = 50 + (float) Math.random() * 150 ;

		p.rotationAngle = (float) Math.random() * 180 - 90;
		p.swingSpeed = (float) Math.random() * 90 - 45;

		// The cache is looked up by width alone, so the first bitmap scaled for a width is reused
		// for every later particle of that width, whatever sample or height it has.
		p.bitmap = bitmapCache.get(p.width);
		if(p.bitmap == null) {
			p.bitmap = Bitmap.createScaledBitmap(bitmapSample,
					p.width, p.height, true); // 压缩图片至size的宽高
			bitmapCache.put(p.width, p.bitmap);
		}

		return p;
	}
}
