package melody.ragas.ilayaraja.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> viewRef;
	protected int spanCount;
	/**
	 * The span count asked for, from which each computation starts.
	 */
	private final int baseSpanCount;

	/**
	 * Recomputes the span count once the RecyclerView has been laid out
	 * and its width is known.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * Callback method to be invoked when the global layout state or the
		 * visibility of views within the view tree changes.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener is removed before recomputing so it fires only once. API levels
				// below 16 only have the older method name.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
					computeSpanCount(baseSpanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.viewRef = new WeakReference<>(null);
		this.baseSpanCount = spanCount;
	}

	/**
	 * With no attached view the span count is returned unchanged.
	 */
	protected final int computeSpanCount(final int spanCount) {
		final RecyclerView mView = this.viewRef.get();
		if (mView == null) {
			return spanCount;
		} else if (mView.getWidth() == 0) {
			// Width is unknown before layout, so the count stays as it is for now, and the
			// listener recomputes it once the view has a width.
			mView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(mView));
		} else {
			final Context context = mView.getContext();
			if(ScreenUtils.isWideScreen(context)){
				int viewWidth = mView.getWidth();
				// The target column width is the screen width split across the given span count.
				int columnWidth = (ScreenUtils.getScreenWidth(context) / spanCount);
				int bestSpanCount = spanCount;
				int diff = Integer.MAX_VALUE;
				int previousDiff = Integer.MAX_VALUE;
				int newDiff = Integer.MAX_VALUE;
				// This tries span counts spanCount to spanCount+8. Say the screen is 1200 wide,
				// spanCount is 3 and the view is 2000 wide: the target is 400, and 3, 4, 5, 6 give
				// differences 266, 100, 0, 67, so it stops at 6 and returns 5.
				for (int i = 0; i < 9; i++) {
					final int newSpanCount = spanCount + i;
					newDiff = Math.abs((viewWidth / newSpanCount) - columnWidth);
					if (newDiff < diff) {
						diff = newDiff;
						bestSpanCount = newSpanCount;
					} else if (newDiff > previousDiff) {
						// Once the difference grows again, further span
						// counts only get further away from the column width
						break;
					}
					previousDiff = newDiff;
				}
				return bestSpanCount;
			}else{
				return spanCount;
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		viewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		viewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// This keeps the field equal to the last applied count.
		this.spanCount = spanCount;
	}
}
