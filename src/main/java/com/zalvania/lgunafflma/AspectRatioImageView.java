/*
 * Makes an ImageView size itself so its drawable keeps its intrinsic aspect ratio, scaled to fit
 * the width, the height or both. The constructor reads the styled attributes once into final
 * fields. onMeasure first takes the content size from the incoming specs and may cap it at a
 * fraction of a chosen ancestor's size. It then turns the drawable's intrinsic size into exact
 * specs and passes them to ImageView.onMeasure. With no drawable, no fit bit, or a non-positive
 * intrinsic dimension, the incoming specs are passed on unchanged.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Resource id of the ancestor whose size caps this view; -1 means none is configured and the
     * ancestor search is skipped.
     */
    private final int parentViewId;
    /**
     * The two ratios default to 1.0, and when both are 1 the ancestor search is skipped even if
     * parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Uses a defStyle of 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: 0x01 fits the width and 0x02 fits the height. With both bits
        // set, the image is scaled to fit inside both bounds.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0x00) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0x00) & 0x02) == 0x02;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute has been copied into a field by this point, so the TypedArray can be
        // returned to the pool and is not touched again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Sizes of the content area, without padding; they go negative when the padding is larger
        // than the spec size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Limit the size to a fraction of the ancestor with the configured id.
        if ((parentViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            // Walks up from the direct parent, skips views with other ids and stops at the first
            // match or when the chain reaches a non-View parent such as the view root.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                int id = v.getId();
                if (id != parentViewId) {
                    continue;
                }
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout size is a fixed pixel size; MATCH_PARENT, WRAP_CONTENT or
                    // 0 fall back to the measured size, which may still be from an earlier layout
                    // pass.
                    int baseWidth = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
                    int baseHeight = layoutParams.height > 0 ? layoutParams.height : v.getMeasuredHeight();
                    // Example: an ancestor 1000 wide with widthRatio 0.5 and 20 of horizontal
                    // padding gives a content limit of 480.
                    double widthLimit = baseWidth * widthRatio - paddingWidth;
                    double heightLimit = baseHeight * heightRatio - paddingHeight;
                    // A limit of zero or less is ignored, and a limit can only shrink the desired
                    // size, never grow it.
                    if ((widthLimit > 0) && (desiredWidth > widthLimit)) {
                        desiredWidth = widthLimit;
                    }
                    if ((heightLimit > 0) && (desiredHeight > heightLimit)) {
                        desiredHeight = heightLimit;
                    }
                }
                // Stops at the first ancestor with a matching id, even when it had no layout
                // params.
                break;
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicW > 0 && intrinsicH > 0) {
                    // The smaller factor lets the image fit both ways. Example: desired 300x300
                    // and intrinsic 600x400 give factors 0.5 and 0.75, so the image is 300x200
                    // plus padding. abs keeps the factor positive when padding exceeds the spec
                    // size.
                    // An unspecified dimension does not bound the image.
                    double possibleWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(desiredWidth / intrinsicW);
                    double possibleHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(desiredHeight / intrinsicH);
                    double ratio = Math.min(possibleWidth, possibleHeight);
                    // Both modes UNSPECIFIED make the factor infinite, so the drawable keeps its
                    // intrinsic size.
                    if (Double.isInfinite(ratio)) {
                        ratio = 1;
                    }
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel
                    // instead of truncating it.
                    int newWidth = (int) (0.5 + intrinsicW * ratio) + paddingWidth;
                    int newHeight = (int) (0.5 + intrinsicH * ratio) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double intrinsicW = d.getIntrinsicWidth();
                if (intrinsicW > 0) {
                    double intrinsicH = d.getIntrinsicHeight();
                    // Example: width 300 and intrinsic 600x400 give a height of 200. The incoming
                    // width spec is passed on unless the ancestor limit lowers the width.
                    double ratio = desiredWidth * intrinsicH / intrinsicW;
                    int newHeight = (int) (0.5 + ratio) + paddingHeight;
                    // Example: a spec of 400 with 20 of padding and an ancestor limit of 300
                    // content pixels gives an EXACTLY width of 320.
                    int widthSpec = desiredWidth < widthSize - paddingWidth
                            ? MeasureSpec.makeMeasureSpec((int) (0.5 + desiredWidth) + paddingWidth, MeasureSpec.EXACTLY)
                            : widthMeasureSpec;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicH > 0) {
                    double intrinsicW = d.getIntrinsicWidth();
                    // The mirror of the width case. Example: a height of 200 and an intrinsic size
                    // of 600x400 give a width of 300.
                    double ratio = desiredHeight * intrinsicW / intrinsicH;
                    int newWidth = (int) (0.5 + ratio) + paddingWidth;
                    // The incoming height spec is passed on unless the ancestor limit has lowered
                    // the height.
                    int heightSpec = desiredHeight < heightSize - paddingHeight
                            ? MeasureSpec.makeMeasureSpec((int) (0.5 + desiredHeight) + paddingHeight, MeasureSpec.EXACTLY)
                            : heightMeasureSpec;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
