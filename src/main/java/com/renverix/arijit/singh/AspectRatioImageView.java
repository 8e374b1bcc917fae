/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio inside the space the layout
 * allows. The constructor reads the XML attributes once into final fields, and onMeasure uses them
 * on every pass. It first takes the content box from the measure specs minus padding, then can
 * shrink that box to a fraction of a chosen ancestor's size. It then scales the drawable's
 * intrinsic size to fit and passes exact specs to ImageView's own measure; when no case applies,
 * it measures as a plain ImageView.
 */
package com.renverix.arijit.singh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView 
	extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentViewId;
	private final double heightRatio;
	private final double widthRatio;

	public AspectRatioImageView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public AspectRatioImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		
		TypedArray arr = ctx.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, 
				defStyle, 0);
		// flag bits: 1 adjusts the height, 2 adjusts the width
		int adj = arr.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustHeight = (adj & 1) == 1;
		adjustWidth = (adj & 2) == 2;
		// -1 means no ancestor is named, and onMeasure then skips the ancestor search.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		View parent;
		int hPadding, vPadding;
		
		hPadding = getPaddingLeft() + getPaddingRight();
		vPadding = getPaddingTop() + getPaddingBottom();

		// Available content box: spec size minus padding, so the scaled drawable leaves room for
		// the padding added back later. An unspecified spec, as in a scroll container, sets no
		// bound on its axis.
		double maxW = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - hPadding;
		double maxH = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - vPadding;
		
		if (parentViewId != -1) {
			// The ancestor is only consulted when a ratio differs from 1.0; with both ratios at
			// 1.0, a named ancestor has no effect.
			if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
				parent = (View) this.getParent();
				while (parent != null) {
					if (parent.getId() == parentViewId) {
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						if (lp != null) {
							// A positive layout width is a fixed pixel size; otherwise the
							// ancestor's measured width is used, which may come from an earlier
							// layout pass. Example: lp.width 400, widthRatio 0.5, hPadding 20
							// gives pW 180.
							double pW = (lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
							double pH = (lp.height > 0 ? lp.height : parent.getMeasuredHeight()) * heightRatio - vPadding;
							
							// The ancestor can only tighten the bound, never widen it, and a
							// non-positive result is ignored.
							if ((pW > 0) && (maxW > pW)) {
								maxW = pW;
							}
							if ((pH > 0) && (maxH > pH)) {
								maxH = pH;
							}
						}
						// The search stops at the nearest ancestor with the id; if none matches,
						// the bounds stay as the specs gave them.
						break;
					} else {
						parent = (View) parent.getParent();
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				double intrinsicW = drawable.getIntrinsicWidth();
				double intrinsicH = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1; those, like a view with no bound
				// on either axis, fall through to the plain measure.
				if ((intrinsicW > 0) && (intrinsicH > 0) && (Math.min(maxW, maxH) < Double.POSITIVE_INFINITY)) {
					// Uses the smaller scale so both sides fit. Example: maxW 300, maxH 200,
					// intrinsic 600x300 gives scales 0.5 and 0.667, so 0.5 gives 300x150 plus
					// padding.
					double scale = Math.min(Math.abs(maxW / intrinsicW), Math.abs(maxH / intrinsicH));
					int w = hPadding + (int) (intrinsicW * scale + 0.5);
					int h = vPadding + (int) (intrinsicH * scale + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				double intrinsicW = drawable.getIntrinsicWidth();
				if ((intrinsicW > 0) && (maxW < Double.POSITIVE_INFINITY)) {
					double intrinsicH = drawable.getIntrinsicHeight();
					// Only the height is forced; the width spec is passed on unchanged. Example:
					// maxW 300, intrinsic 600x400 gives a content height of 200.
					int h = vPadding + (int) ((intrinsicH * maxW / intrinsicW) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
				double intrinsicH = drawable.getIntrinsicHeight();
				if ((intrinsicH > 0) && (maxH < Double.POSITIVE_INFINITY)) {
					double intrinsicW = drawable.getIntrinsicWidth();
					// Mirror of the height case: with maxH 150 and intrinsic 600x300, the content
					// width becomes 300.
					int w = hPadding + (int) ((intrinsicW * maxH / intrinsicH) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
