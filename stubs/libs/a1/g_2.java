/*
 * Stand-in for the line chart library's viewport (obfuscated as a1.g_2). Its matrix maps x
 * indexes of the content, whose width is that of the rect, onto the visible window of the same
 * width: the x scale is how many times the content is enlarged, and the x translation moves it.
 */
package a1;

import android.graphics.Matrix;
import android.graphics.RectF;

public class g_2 {
    public final Matrix a = new Matrix();
    public final RectF b = new RectF();
    /**
     * The least and the greatest x scale.
     */
    public float g = 1f, h = Float.MAX_VALUE;

    /**
     * Keeps the matrix's x scale between g and h and its window inside the content.
     */
    public void i(Matrix matrix, RectF content) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = Math.min(Math.max(values[Matrix.MSCALE_X], g), h);
        float width = content.width();
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MTRANS_X] = Math.min(Math.max(values[Matrix.MTRANS_X], width - width * scale), 0f);
        matrix.setValues(values);
    }
}
