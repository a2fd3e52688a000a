/*
 * Draws the closing screen after a win: a bomb sprite stretched to the screen height, three
 * centred messages, and a dark blue fill outside an oval that shrinks by one step on each render
 * call. The constructor loads the sprite strip, builds the paints, works out the step sizes and
 * plays a large explosion sound. render is then called once per frame until it returns true. Each
 * step also updates the sprite, and another explosion sound plays whenever that update returns
 * true.
 */
package uk.co.dorlara.Catch23;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;

public class TheEndEffect {
    private int scnWidth;
    private int scnHeight;
    private Paint fillPaint;
    private Paint textColour1Paint;
    private Paint textColour2Paint;
    /**
     * Counts render calls from 0 up to numSteps and stays at numSteps once it gets there.
     */
    private int step;
    private int numSteps;
    private float stepsizeX;
    private float stepsizeY;
    private Sprite sprite = new Sprite();
    private float density;

    public TheEndEffect(Context ctx, int width, int height) {
        scnWidth = width;
        scnHeight = height;
        Resources res = ctx.getApplicationContext().getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.bomba_atomowa);
        // Splits the bitmap width into 21 equal columns; 21 is also passed to initialise.
        int frameWidth = bmp.getWidth() / 21;
        sprite.initialise(bmp, 0, 0, frameWidth, bmp.getHeight(), 5, 21);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.rgb(0,0,64));
        fillPaint.setStyle(Paint.Style.FILL);

        // Adds 0.5 to the display density, so a density of 2.0 gives 2.5 and the 40 base size
        // becomes 100 pixels; render sets new sizes on each frame anyway.
        density = res.getDisplayMetrics().density + 0.5f;

        textColour1Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textColour1Paint.setColor(0xFFFF0000);
        textColour1Paint.setTypeface(Typeface.SERIF);
        textColour1Paint.setFakeBoldText(true);
        textColour1Paint.setShadowLayer(6, 10, 12, 0xFF000000);
        textColour1Paint.setTextSize(40 * density);

        textColour2Paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textColour2Paint.setColor(0xFFFF00FF);
        textColour2Paint.setAlpha(128);
        textColour2Paint.setTypeface(Typeface.SERIF);
        textColour2Paint.setFakeBoldText(true);
        textColour2Paint.setShadowLayer(6, 8, 10, 0xFF000000);
        textColour2Paint.setTextSize(40 * density);

        step = 0;

        // For an 800x480 screen, numSteps is 400, stepsizeX is 2, and integer division gives
        // stepsizeY = 480 / 400 = 1.
        numSteps = (scnWidth) / 2;
        stepsizeX = 2;
        stepsizeY = scnHeight / numSteps;

        C23View.getThread().sndLargeExplosion();
    }

    // Returns true when the end effect has been drawn
    public boolean render(Canvas canvas) {
        float vscale = (float) scnHeight / sprite.getHeight();
        sprite.draw(canvas, scnWidth, (int) (sprite.getHeight() * vscale));

        String msg1 = "YOU WON! But...";
        String msg2 = "Catch 23 = Suicide Mission";
        String msg3 = "(press 'Menu' to exit)";
        Rect bounds = new Rect();

        // Uses colour 1 on every fourth step and the half-transparent magenta on the other three,
        // so the text flashes.
        Paint textColourPaint = (step % 4 == 0) ? textColour1Paint : textColour2Paint;

        // One paint is resized for each of the three messages, so each size must be set just
        // before that message is measured and drawn.
        textColourPaint.setTextSize(38 * density);
        textColourPaint.getTextBounds(msg1, 0, msg1.length(), bounds);
        int x1 = (scnWidth - bounds.width()) / 2;
        int y1 = (scnHeight) / 2 - bounds.height() / 2;
        canvas.drawText(msg1, x1, y1, textColourPaint);

        textColourPaint.setTextSize(26 * density);
        textColourPaint.getTextBounds(msg2, 0, msg2.length(), bounds);
        int x2 = (scnWidth - bounds.width()) / 2;
        int y2 = (scnHeight) / 2 + bounds.height();
        canvas.drawText(msg2, x2, y2, textColourPaint);

        textColourPaint.setTextSize(16 * density);
        textColourPaint.getTextBounds(msg3, 0, msg3.length(), bounds);
        int x3 = (scnWidth - bounds.width()) / 2;
        int y3 = scnHeight - bounds.height() * 2;
        canvas.drawText(msg3, x3, y3, textColourPaint);

        // Clip to circle, and fill area around it
        float ovalWidth = scnWidth - stepsizeX * step;
        // For an 800x480 screen at step 100, the oval is 600 by 380 and spans (100,50) to
        // (700,430); at step 400 it is 0 wide but still 80 tall.
        float ovalHeight = scnHeight - stepsizeY * step;
        // At step 0 this is the full screen; each step narrows the oval by one step size, keeping
        // it centred, so its width reaches 0 at numSteps.
        RectF innerCircle = new RectF((scnWidth - ovalWidth) / 2, (scnHeight - ovalHeight) / 2,
                (scnWidth + ovalWidth) / 2, (scnHeight + ovalHeight) / 2);
        Path clip = new Path();
        clip.addOval(innerCircle, Path.Direction.CW);
        canvas.save();
        // DIFFERENCE keeps only the area outside the oval, so the fill covers the edges and leaves
        // the sprite and text visible inside it; restore then removes the clip.
        canvas.clipPath(clip, Region.Op.DIFFERENCE);
        canvas.drawRect(0.0f, 0.0f, scnWidth, scnHeight, fillPaint);
        canvas.restore();

        // Once step equals numSteps, neither step nor the sprite changes, so each later call
        // redraws the same frame and returns true.
        if (step != numSteps) {
            // Step through the animation of the circle shrinking
            step++;
            // Is the bomb sprite displaying the explosion frame? (Gaffer tape here!)
            if (sprite.update(SystemClock.elapsedRealtime())) {
                // Then cue the big bang!
                C23View.getThread().sndLargeExplosion();
            }
        }

        // Return true when done
        return (step == numSteps);
    }

}
