/*
 * Stacks its inflated children vertically and lets a tap on the label child show or hide the web
 * view child, swapping the label's trailing icon and recording the state on the catalog model. The
 * model, container listener and web-view listener may arrive before or after inflation: the
 * setters and onFinishInflate each check what is already present, and the web view's isInitialized
 * flag keeps the model from being loaded twice. A label tap runs toggle and then notifies the
 * container listener.
 */
package dk.alririo.platforms.bmp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.models.ICatalogModel;

public class ElementDetailsContainer extends ViewGroup {
	/**
	 * Starts collapsed, so the first toggle shows the web view and sets the collapse icon.
	 */
	private boolean isExpanded = false;
	private Drawable collapseIcon;
	private Drawable expandIcon;
	private TextView actionView;
	private ElementDetailsContainerListener listener;
	
	private ElementDetailsWebView.ElementDetailsWebViewListener webViewListener;
	private ElementDetailsWebView webView;
	
	private ICatalogModel model;
	
	public ElementDetailsContainer(Context context) {
		super(context);
		
		// Every constructor reads the same two drawables from the bmpListStyles attributes of the
		// context theme; recycle returns the TypedArray to the framework and must come after both
		// reads.
		final TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.bmpListStyles);

		collapseIcon = styledAttributes.getDrawable(3);
		expandIcon = styledAttributes.getDrawable(4);

		styledAttributes.recycle();
	}	

	public ElementDetailsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.bmpListStyles);

		collapseIcon = styledAttributes.getDrawable(3);
		expandIcon = styledAttributes.getDrawable(4);

		styledAttributes.recycle();
	}
	
	public ElementDetailsContainer(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs);
		
		final TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.bmpListStyles);

		collapseIcon = styledAttributes.getDrawable(3);
		expandIcon = styledAttributes.getDrawable(4);

		styledAttributes.recycle();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Children declared in XML always get full width and wrapped height, whatever width and
		// height the XML itself declares.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
	}
	
	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
	}
	
	/**
	 * If the web view is already inflated, loading starts here; otherwise onFinishInflate starts
	 * it once the view exists.
	 */
	public void setContentParcelable(ICatalogModel _model, ElementDetailsContainerListener _listener) {
		
		model = _model;
		listener = _listener;
		
		if (model != null && webView != null && !webView.isInitialized()) {
			webView.initData(model);
		}
	}
	
	public void setWebViewListener(ElementDetailsWebView.ElementDetailsWebViewListener _listener) {
		webViewListener = _listener;
		
		if (webView != null) {
			webView.setCallback(webViewListener);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (findViewById(R.id.web1) != null) {
			webView = (ElementDetailsWebView) findViewById(R.id.web1);
			
			if (webViewListener != null) {
				webView.setCallback(webViewListener);
			}
			
			webView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
			
			if (model != null && !webView.isInitialized()) {
				webView.initData(model);
			}
		}
		
		if (findViewById(R.id.label1) != null) {
			
			actionView = (TextView) findViewById(R.id.label1);
			
			actionView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggle runs first so the listener sees the model's updated collapsed value.
					toggle();
					
					if (listener != null) {
						listener.onCatalogElementUpdated();
					}
				}
			});
		}
	}
	
	/**
	 * Unlike toggle, these add or remove the web view as a child instead of changing its
	 * visibility, and leave isExpanded and the icon untouched.
	 */
	public void expand() {
		addView(webView);
	}
	
	public void collapse() {
		this.removeView(webView);
	}
	
	/**
	 * Needs both the label and the model to be set whenever the web view exists, since both are
	 * used without null checks.
	 */
	public void toggle() {
		if (webView != null) {
			if (isExpanded) {
				webView.setVisibility(View.GONE);
				actionView.setCompoundDrawablesWithIntrinsicBounds(null, null, expandIcon, null);
			} else {
				webView.setVisibility(View.VISIBLE);
				actionView.setCompoundDrawablesWithIntrinsicBounds(null, null, collapseIcon, null);
			}
			
			isExpanded = !isExpanded;
			// Stores 0 when expanded and 1 when collapsed, after the flip above.
			model.setCollapsed(isExpanded ? 0 : 1);
			
			this.invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int max_width = 0;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		
		height += getPaddingTop();

		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			// Children are measured even when GONE, but only visible ones add to the height.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);

			if (child.getVisibility() != View.GONE) {
				max_width = Math.max(child.getMeasuredWidth(), width);
				height += child.getMeasuredHeight();
			}
		}

		height    += getPaddingBottom();

		// A spec of 0 is UNSPECIFIED, so resolveSize returns the summed height unchanged whatever
		// the parent's height spec.
		setMeasuredDimension(resolveSize(max_width, widthMeasureSpec),
				resolveSize(height, 0));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = super.getChildCount();
		
		int childTop = getPaddingTop();
		int childLeft = getPaddingLeft();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(childLeft, childTop, child.getMeasuredWidth() + childLeft, childTop + child.getMeasuredHeight());
				childTop += child.getMeasuredHeight();
			}
		}
	}

	public interface ElementDetailsContainerListener {
		void onCatalogElementUpdated();
	}
}
