/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio, optionally within a
 * fraction of a chosen ancestor's size. The constructor reads the scaling flags, ancestor id and
 * ratios once. onMeasure first works out the space available to the content. It may shrink that
 * space to the ancestor's scaled size, then derives exact specs from the drawable's intrinsic size
 * and passes them to ImageView's own measuring.
 */
package com.belvito.ostcintasucimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean				matchWidth;
	private final boolean				matchHeight;
	private final int					parentId;
	private final double				widthRatio;
	private final double				heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		TypedArray a;

		// Attributes are read by position in the styleable: index 0 holds bit flags (1 scales to
		// width, 2 to height, 3 to both), index 2 the ancestor id (-1 for none), and indexes 3 and
		// 1 the width and height ratios, each defaulting to 1.
		a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		matchWidth = (a.getInt(0, 0) & 1) == 1;
		matchHeight = (a.getInt(0, 0) & 2) == 2;
		this.parentId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1f);
		this.heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		int paddingV = this.getPaddingTop() + this.getPaddingBottom();
		// Limits are content sizes without padding; each exact spec built below adds the padding
		// back.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)  - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)  - paddingV;
		double width;
		double height;
		View p;
		ViewParent pp;
		int id;

		// Limit the available size to a fraction of the given ancestor's size
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// The ancestor cap applies only when a ratio differs from 1. The walk stops at the
			// first ancestor with the id, or when the parent chain leaves the View hierarchy.
			pp = this.getParent();
			while (pp instanceof View && (p = (View)pp) != null) {
				id = p.getId();
				if (id == this.parentId) {
					ViewGroup.LayoutParams lp;

					if ((lp = p.getLayoutParams()) != null) {
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// the ancestor's last measured size is used instead. Example: ancestor 600
						// wide, ratio 0.5, horizontal padding 20 gives 280, which replaces
						// maxWidth only if smaller.
						if (lp.width > 0) {
							width = lp.width;
						}
						else {
							width = p.getMeasuredWidth();
						}
						width *= this.widthRatio;
						if (lp.height > 0) {
							height = lp.height;
						}
						else {
							height = p.getMeasuredHeight();
						}
						height *= this.heightRatio;
						width -= paddingH;
						height -= paddingV;
						if (width > 0.0 && maxWidth > width) {
							maxWidth = width;
						}
						if (height > 0.0 && maxHeight > height) {
							maxHeight = height;
						}
					}
					break;
				}
				pp = p.getParent();
			}
		}
		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.matchWidth && this.matchHeight) {
				width = d.getIntrinsicWidth();
				height = d.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// An unspecified dimension puts no limit on the scale. Example: drawable
					// 200x100 with limits 400x300 gives rw 2, rh 3, r 2, so content is exactly
					// 400x200 plus padding.
					double rw = measuredWidthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / width);
					double rh = measuredHeightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeight / height);
					double r = Math.min(rw, rh);
					// Both dimensions unspecified: keep the drawable's natural size.
					if (Double.isInfinite(r)) r = 1.0;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width * r + 0.5) + paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(height * r + 0.5) + paddingV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.matchWidth) {
				width = d.getIntrinsicWidth();
				if (width > 0.0) {
					height = d.getIntrinsicHeight();
					// The width spec is kept and the height follows from the content width.
					// Example: maxWidth 300 with a 200x100 drawable gives height 150 plus vertical
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * height / width + 0.5) + paddingV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.matchHeight) {
				height = d.getIntrinsicHeight();
				if (height > 0.0) {
					width = d.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * width / height + 0.5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
