/*
 * Screen and image helpers. One reads a display's size, the other decodes a drawable resource and
 * scales it to a fixed pixel size.
 */
package vivian.com.levi24htintuc.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

public class Common {

    public Point getDisplaySize(Display display) {
        Point size = new Point();
        // getSize writes into the Point passed to it rather than returning a new one.
        display.getSize(size);
        return size;
    }

    /**
     * The image of the given resource, scaled to width x height pixels.
     */
    public Drawable ResizeImage(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The true flag asks for filtered scaling. Width and height are used exactly, so the
        // aspect ratio is not kept.
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
