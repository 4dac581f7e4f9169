/*
 * Tests opening the app's store page and two custom views. The views are ColumnGridLayoutManager,
 * whose column count depends on the screen, and DetachingRecyclerView, which drops its adapter
 * when it is removed. opened takes the next activity the app started, requires it to be
 * ACTION_VIEW and returns its URI. layOut places a view as a real Activity's content and runs the
 * main looper, so layout and attach callbacks happen before the checks.
 */
package melody.ragas.ilayaraja.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowResolveInfo;

@RunWith(RobolectricTestRunner.class)
public class StoreAndScreenTest {
	static final String PAGE = "details?id=melody.ragas.ilayaraja.songs";
	final Application app = RuntimeEnvironment.getApplication();

	String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void opensTheStorePage() {
		Googleplay_1593062371_fbba35e415 store = new Googleplay_1593062371_fbba35e415();
		store.runIntent(app);
		assertEquals("http://play.google.com/store/apps/" + PAGE, opened());
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + PAGE)),
				ShadowResolveInfo.newResolveInfo("Store", "com.android.vending", "Store"));
		store.runIntent(app);
		assertEquals("market://" + PAGE, opened());
		// An Amazon manufacturer switches to the Amazon store URL, with the package name as the p
		// parameter.
		ShadowBuild.setManufacturer("Amazon");
		store.runIntent(app);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=melody.ragas.ilayaraja.songs", opened());
	}

	@Test
	public void amazonTakesOnlyPagesAndSearches() {
		// A search becomes "android?s=" plus the query; other pages, such as a developer page, map
		// to an empty string.
		assertEquals("android?s=ilayaraja", MarketLauncher.getAmazonPath("search?q=ilayaraja"));
		assertEquals("", MarketLauncher.getAmazonPath("developer?id=Someone"));
	}

	/** A DetachingRecyclerView with the manager, laid out as an Activity's content. */
	DetachingRecyclerView layOut(RecyclerView.LayoutManager manager) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setLayoutManager(manager);
		activity.setContentView(view);
		// Runs the main looper so the attached view is measured and laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void gridTakesMoreColumnsOnAWideScreen() {
		ColumnGridLayoutManager phone = new ColumnGridLayoutManager(app, 3);
		layOut(phone);
		// Under the default qualifiers the grid keeps the 3 columns it was given.
		assertEquals(3, phone.getSpanCount());
		// A smallest width of 600 dp makes ScreenUtils.isWideScreen true, and the expected count
		// on this screen is 5.
		RuntimeEnvironment.setQualifiers("sw600dp-w1000dp-h600dp-land-mdpi");
		ColumnGridLayoutManager tablet = new ColumnGridLayoutManager(app, 3);
		ViewGroup content = (ViewGroup) layOut(tablet).getParent();
		assertEquals(5, tablet.getSpanCount());
		View view = content.getChildAt(0);
		// Removing the view and adding it back detaches it from the window and reattaches it.
		content.removeView(view);
		content.addView(view);
		assertEquals(5, tablet.getSpanCount()); // back on the screen, as many columns as before
	}

	@Test
	public void recyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
		DetachingRecyclerView view = layOut(new ColumnGridLayoutManager(app, 3));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		};
		view.setAdapter(adapter);
		assertSame(adapter, view.getAdapter());
		((ViewGroup) view.getParent()).removeView(view);
		assertNull(view.getAdapter());
	}
}
