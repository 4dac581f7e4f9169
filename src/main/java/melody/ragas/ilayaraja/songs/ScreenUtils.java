package melody.ragas.ilayaraja.songs;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager asks of the screen.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * A tablet: the screen's smallest width is at least 600 dp.
	 */
	public static boolean isWideScreen(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen's width in pixels held upright: the shorter side.
	 */
	public static int getScreenWidth(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
