/*
 * Draws a segmented circular gauge as a Drawable. A ProgressBar pushes its level in, onLevelChange
 * invalidates, and draw recomputes the whole ring from the current bounds and level each time. A
 * full ring in the background colour is painted first, so that colour shows in the gaps. Each
 * segment is then split at the progress angle into a bright arc and a dark arc.
 */
package com.zenvanex.gdjesukamere;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress ring of separate arcs, clockwise from the top. A ProgressBar sets the level (0 to
 * 10000): the ring up to the level is drawn in the first colour, the rest in the second and the
 * gaps between the arcs in the third.
 */
public class SeperatedProgressbar extends Drawable {
    /**
     * Gap between segments in degrees; half of it is taken from each end of a segment.
     */
    private static final float RAZMAK = 8f;
    private final int segmenti;
    private final int boja;
    private final int tamnaBoja;
    private final int pozadina;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SeperatedProgressbar(int segmenti, int boja, int tamnaBoja, int pozadina) {
        this.segmenti = segmenti;
        this.boja = boja;
        this.tamnaBoja = tamnaBoja;
        this.pozadina = pozadina;
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float debljina = Math.min(bounds.width(), bounds.height()) / 8f;
        // The stroke is centred on the path, so the radius is pulled in by half a stroke to keep
        // the ring inside the bounds: 200×200 gives a stroke of 25 and a radius of 87.5.
        float r = Math.min(bounds.width(), bounds.height()) / 2f - debljina / 2;
        RectF oval = new RectF(bounds.centerX() - r, bounds.centerY() - r, bounds.centerX() + r, bounds.centerY() + r);
        paint.setStrokeWidth(debljina);
        paint.setColor(pozadina);
        canvas.drawOval(oval, paint);

        float segment = 360f / segmenti;
        // Level 0..10000 as degrees: 5000 gives 180.
        float napredak = getLevel() * 360f / 10000;
        for (int i = 0; i < segmenti; i++) {
            float pocetak = i * segment + RAZMAK / 2;
            float kraj = (i + 1) * segment - RAZMAK / 2;
            // Clamps progress into this segment: with 4 segments at 180°, segment 1 (94..176) is
            // fully bright, while segment 2 (184..266) gets granica 184 and is all dark.
            float granica = Math.max(pocetak, Math.min(kraj, napredak));
            paint.setColor(boja);
            // Subtracting 90 moves Canvas's 0°, at three o'clock, to the top; angles grow
            // clockwise.
            canvas.drawArc(oval, pocetak - 90, granica - pocetak, false, paint);
            paint.setColor(tamnaBoja);
            canvas.drawArc(oval, granica - 90, kraj - granica, false, paint);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true reports that the drawable changed with the new level.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
