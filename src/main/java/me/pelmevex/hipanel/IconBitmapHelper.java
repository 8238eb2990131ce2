/*
 * Turns a drawable into a bitmap, and writes a bitmap, scaled to a given width, as a JPEG in the
 * app's external files directory. A BitmapDrawable hands back its own bitmap; any other drawable
 * is painted onto a new canvas.
 */
package me.pelmevex.hipanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.IOException;

class IconBitmapHelper {

    Bitmap toBitmap(Drawable drawable) {
        if (null == drawable) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables without an intrinsic size report -1, so each side is kept to at least one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    // the custom icon of a panel item, read back by EA.loadCustomIcon
    void saveIcon(Context context, Bitmap bitmap, String name, int width) {
        // Height keeps the aspect ratio: a 200x100 bitmap saved at width 50 becomes 50x25.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);

        try (FileOutputStream out = new FileOutputStream(context.getExternalFilesDir(null) + "/" + name + ".jpg")) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
