package jp.norvemex.mb.datamigration.presentation.datamigration.camera2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TextureView that measures itself to a set width:height ratio. Until a nonzero ratio is set, it
 * takes the full size from the measure specs.
 */
public final class AutoFitTextureView extends TextureView {
    public Map viewCache;
    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    // Falls back to the default value for each argument whose bit is set in mask.
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");

        this.viewCache = new LinkedHashMap<>();
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public final void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.ratioWidth = width;
        this.ratioHeight = height;
        // Re-runs onMeasure so the new ratio takes effect on the next layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Zero in either part means no ratio is set. This check also keeps the divisions below
        // from dividing by zero.
        if (0 == this.ratioWidth || 0 == this.ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Fits inside the given box. With 1080x1920 and ratio 4:3, 1920*4/3 = 2560 exceeds
            // 1080, so the result is 1080x810. Integer division truncates.
            if (width < height * this.ratioWidth / this.ratioHeight) {
                setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }

    @Override // android.view.View
    public void setBackgroundDrawable(Drawable background) {
        // From API 24 on, every call is dropped. Below API 24, a null background is ignored.
        if (Build.VERSION.SDK_INT < 24) {
            if (null == background) {
                return;
            }
            super.setBackgroundDrawable(background);
        }
    }
}
