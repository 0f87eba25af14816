/*
 * Measures an image view so its size follows the drawable's aspect ratio, optionally capped by a
 * scaled size of an ancestor view. The constructor reads the fit bits, an ancestor id and two
 * ratios from XML attributes into final fields, which onMeasure only reads. onMeasure starts from
 * the incoming spec sizes minus padding and shrinks them toward the ancestor's scaled size. It
 * then picks fit both, fit width, fit height or plain ImageView measuring. Each fit mode passes
 * super.onMeasure at least one EXACTLY spec built from the drawable's intrinsic proportions plus
 * padding.
 */
package com.mivorio.dev455392.app675995;

public class AspectRatioImageView extends android.widget.ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int targetViewId;
    /**
     * Both ratios default to 1.0, and when both stay at 1 the ancestor is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Delegates with defStyleAttr 0, so only the attrs given in the layout and the theme apply.
     */
    public AspectRatioImageView(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The array must be read fully before recycle below, since it cannot be used once
        // recycled.
        android.content.res.TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // borderConfiguration is a bit set: 1 fits width, 2 fits height, and 3 does both.
        int borderConfiguration = typedArray.getInt(R.styleable.AspectRatioImageView_borderConfiguration, 0);
        this.fitWidth = (borderConfiguration & 1) == 1;
        this.fitHeight = (borderConfiguration & 2) == 2;
        this.targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // getSize drops the spec's mode, so the starting bound is the spec's size whatever the
        // mode is.
        final int viewWidthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        final int viewHeightSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Works in content size, so padding is taken off here and added back before building
        // specs; a 400 spec with 16+16 padding gives 368.
        double outputWidth = viewWidthSize - paddingWidth;
        double outputHeight = viewHeightSize - paddingHeight;

        // The ancestor is only looked up when an id is set and at least one ratio is not 1.
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // We are going to scale the output width and/or height according to the width and/or height of another view
            android.view.ViewParent current = getParent();
            // Walks up the parents until one has the target id (then breaks) or the chain ends; if
            // none matches, the output size is left unchanged.
            while(current != null) {
                android.view.View v = (android.view.View)current;
                if (v.getId() == targetViewId) {
                    android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        final int targetViewWidth;
                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (lp.width > 0) {
                            targetViewWidth = lp.width;
                        } else {
                            targetViewWidth = v.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 wide with widthRatio 0.5 and 32 padding gives
                        // 468.
                        double targetWidth = targetViewWidth * widthRatio - paddingWidth;
                        double targetHeight;
                        if (lp.height > 0) {
                            targetHeight = lp.height * heightRatio - paddingHeight;
                        } else {
                            targetHeight = v.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                        // Can only shrink the output and skips a non-positive target; with output
                        // 368 and target 468, 368 is kept.
                        if (targetWidth > 0 && outputWidth > targetWidth) {
                            outputWidth = targetWidth;
                        }
                        if (targetHeight > 0 && outputHeight > targetHeight) {
                            outputHeight = targetHeight;
                        }
                    }
                    break;
                }
                current = current.getParent();
            }
        }

        android.graphics.drawable.Drawable pic = getDrawable();
        if (pic != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = pic.getIntrinsicWidth();
                double intrinsicHeight = pic.getIntrinsicHeight();
                // Intrinsic sizes are -1 for drawables without one, and then the spec is passed
                // through unchanged.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthRatio = Math.abs(outputWidth / intrinsicWidth);
                    double heightRatio = Math.abs(outputHeight / intrinsicHeight);
                    // Taking the smaller ratio scales both sides by one factor so the whole
                    // picture fits both bounds, and the factor may be above 1. Example: content
                    // 368x600 and a 200x100 drawable give ratios 1.84 and 6, so 1.84 is used.
                    double ratio = Math.min(widthRatio, heightRatio);

                    // Scale to match bounds in both directions, but don't stretch picture
                    int finalWidth = ((int) (intrinsicWidth * ratio + 0.5)) + paddingWidth;
                    int finalHeight = ((int) (intrinsicHeight * ratio + 0.5)) + paddingHeight;

                    // EXACTLY replaces the parent's mode, so super.onMeasure settles on these
                    // sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, android.view.View.MeasureSpec.EXACTLY),
                                    android.view.View.MeasureSpec.makeMeasureSpec(finalHeight, android.view.View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double drawableWidth = pic.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // The width spec goes through unchanged, and the height follows the possibly
                    // capped content width; 368*100/200 = 184, plus 32 padding gives 216.
                    super.onMeasure(widthMeasureSpec,
                            android.view.View.MeasureSpec.makeMeasureSpec(((int) (0.5 + outputWidth * pic.getIntrinsicHeight() / drawableWidth)) + paddingHeight,
                                    android.view.View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double drawableHeight = pic.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirror of fit width: the height spec goes through unchanged and the width is
                    // derived from the content height times the drawable's width-to-height ratio.
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(((int) (0.5 + outputHeight * pic.getIntrinsicWidth() / drawableHeight)) + paddingWidth,
                                    android.view.View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither fit bit set, the ratios only matter through nothing, and plain
                // ImageView measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no aspect ratio to follow.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
