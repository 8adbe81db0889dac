/*
 * Robolectric tests that drive MainActivity, OpenFile and PlayMusicActivity over shadowed external
 * storage. Each test mounts storage and captures background scans in mountStorage, makes files
 * under root, then launches and clicks. Before reading results, the helpers run the captured scans
 * and idle the main looper. Rows are read through each ListActivity's ListViewAdapter and compared
 * with texts built by entry. Paged loading is checked by advancing the main looper's clock with
 * idleFor.
 */
package com.syvolio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvolio.listview.adapter.ListViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	File root;
	/** The listings' background scans, held until a test runs them. */
	static final List<Runnable> scans = new ArrayList<Runnable>();

	/**
	 * Runs before each test. The storage state must be set before launch. Clearing scans drops
	 * work left by an earlier test. Overriding the executor queues AsyncTask background work into
	 * scans instead of running it, so a test can see the screen before any scan finishes.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		scans.clear();
		ShadowPausedAsyncTask.overrideExecutor(scans::add);
	}

	/** Runs the queued scans, then shows what they found. */
	private static void scan() {
		// Runs the scans in the order they were queued; a scan that queues another is also run by
		// this loop.
		while (!scans.isEmpty()) {
			scans.remove(0).run();
		}
		// Delivers the results the scans posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity launch() {
		// Starts from the launcher intent, as the home screen would.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.syvolio.activity");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Makes a file of the given length below dir, with its folders. */
	private static File file(File dir, String path, int length) throws IOException {
		File f = new File(dir, path);
		// The file holds length zero bytes; only its size matters, for size limits and folder
		// sums.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[length]);
		}
		return f;
	}

	/** An empty folder that only root can list. */
	private static void unlistable(File dir) {
		// Fails the test if the folder already exists or its read permission can't be cleared for
		// everyone.
		assertTrue(dir.mkdirs() && dir.setReadable(false, false));
	}

	/** The text of every row the list's adapter holds. */
	private static Set<String> rows(Activity activity) {
		// Scans first, so the rows reflect finished background work.
		scan();
		ListViewAdapter adapter = (ListViewAdapter) ((android.app.ListActivity) activity).getListAdapter();
		// A set ignores row order, and duplicate texts count once.
		Set<String> rows = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((com.models.User) adapter.getItem(i)).getUserName());
		}
		return rows;
	}

	/** The laid-out row view whose text contains name, scrolled into sight. */
	private static View row(ListView list, String name) {
		scan();
		// Searches the adapter rather than the children, since the list only lays out rows in
		// sight.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && ((com.models.User) item).getUserName().contains(name)) {
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				// Child indexes count from the first visible row: item 12 with row 5 first visible
				// is child 7.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the row whose text holds name and returns the intent it started. */
	private static Intent tap(Activity activity, String name) {
		row(((android.app.ListActivity) activity).getListView(), name).performClick();
		// Null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.usericon)).getDrawable()).getCreatedFromResId();
	}

	private static String entry(File f, String name, String last) {
		// Expected row text: the parent folder, the name, then a last line of format or size.
		return "位置:" + f.getParent() + "\n文件名:" + name + "\n" + last;
	}

	private static void search(MainActivity activity, String key) {
		EditText field = activity.findViewById(R.id.key);
		field.setText(key);
		// Simulates the keyboard's search key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		scan();
	}

	@Test
	public void launcherStartsMainScreen() {
		MainActivity activity = launch();
		int width = activity.getWindow().getDecorView().getWidth();
		// Each control must be shown, have a width, and end inside the window.
		for (int id : new int[] {R.id.key, R.id.btn_img, R.id.btn_mp3, R.id.btn_avi, R.id.btn_other, R.id.btn_file}) {
			View view = activity.findViewById(id);
			assertTrue(view.isShown() && view.getWidth() > 0 && view.getRight() <= width);
		}
		// No rows until a button or search fills the list.
		assertEquals(0, activity.getListView().getCount());
	}

	@Test
	public void imagesOver50000BytesAreListedFromAnyFolder() throws IOException {
		// 50001 bytes is just over the limit; small.jpg at exactly 50000 must not be listed.
		File a = file(root, "DCIM/a.jpg", 50001);
		File b = new File(root, "Pictures/trip/b.png");
		b.getParentFile().mkdirs();
		// Seeded random noise barely compresses, so the 300 by 300 PNG ends up over 50000 bytes;
		// its name drops the extension in the row.
		BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int i = 0; i < 300 * 300; i++) {
			noise.setRGB(i % 300, i / 300, random.nextInt());
		}
		ImageIO.write(noise, "png", b);
		file(root, "small.jpg", 50000);
		MainActivity activity = launch();
		activity.findViewById(R.id.btn_img).performClick();
		assertEquals(new HashSet<String>(Arrays.asList(entry(a, "a", "文件格式:jpg"), entry(b, "b", "文件格式:png"))),
				rows(activity));
		Drawable icon = ((ImageView) row(activity.getListView(), "文件名:b").findViewById(R.id.usericon)).getDrawable();
		// 300 / 48 gives a sample size of 6, so 300 / 6 = 50.
		assertEquals(50, ((BitmapDrawable) icon).getBitmap().getWidth());
	}

	@Test
	public void eachKindListsUnderItsOwnButtonOnly() throws IOException {
		File mp3 = file(root, "music/song.mp3", 10);
		File mkv = file(root, "video/clip.mkv", 10);
		File mp4 = file(root, "movie.mp4", 10);
		File readme = file(root, "docs/README", 10);
		File notes = file(root, "notes.txt", 10);
		MainActivity activity = launch();

		activity.findViewById(R.id.btn_mp3).performClick();
		assertEquals(new HashSet<String>(Arrays.asList(entry(mp3, "song", "文件格式:mp3"))), rows(activity));
		assertEquals(R.drawable.music, iconOf(row(activity.getListView(), "song")));

		activity.findViewById(R.id.btn_avi).performClick();
		assertEquals(new HashSet<String>(Arrays.asList(entry(mkv, "clip", "文件格式:mkv"), entry(mp4, "movie", "文件格式:mp4"))),
				rows(activity));

		activity.findViewById(R.id.btn_other).performClick();
		assertEquals(new HashSet<String>(Arrays.asList(entry(readme, "README", "文件格式:README"),
				entry(notes, "notes.txt", "文件格式:txt"))), rows(activity));
		assertEquals(R.drawable.other, iconOf(row(activity.getListView(), "notes")));
	}

	@Test
	public void foldersAreListedWithTheirSummedSize() throws IOException {
		// A sums files at every depth: 100 + 50 = 150. The locked folder adds 0, the empty E shows
		// 0, and top.txt is a file, so it is not listed.
		file(root, "A/x.dat", 100);
		file(root, "A/B/y.dat", 50);
		unlistable(new File(root, "A/B/locked"));
		new File(root, "E").mkdirs();
		file(root, "top.txt", 10);
		MainActivity activity = launch();
		activity.findViewById(R.id.btn_file).performClick();
		// The adapter is set only when the scan ends.
		assertNull(activity.getListAdapter());
		assertEquals(new HashSet<String>(Arrays.asList(entry(new File(root, "A"), "A", "文件大小:150字节"),
				entry(new File(root, "E"), "E", "文件大小:0字节"))), rows(activity));
		assertEquals(R.drawable.folder, iconOf(row(activity.getListView(), "A")));
	}

	@Test
	public void searchListsMatchesFromAnyDepthAndEachSearchStartsAfresh() throws IOException {
		// Matches come from any depth and keep their extension; the second search must replace the
		// rows rather than add to them.
		File deep = file(root, "a/b/c/report_final.txt", 10);
		File top = file(root, "report.doc", 10);
		File other = file(root, "a/other.txt", 10);
		MainActivity activity = launch();

		search(activity, "report");
		assertEquals(new HashSet<String>(Arrays.asList("位置:" + deep.getParent() + "\n文件名:report_final.txt",
				"位置:" + root.getPath() + "\n文件名:report.doc")), rows(activity));

		search(activity, "other");
		assertEquals(new HashSet<String>(Arrays.asList("位置:" + other.getParent() + "\n文件名:other.txt")), rows(activity));
	}

	@Test
	public void loadMoreAddsTwentyAfterHalfASecondUntilAllAreShown() throws IOException {
		// 35 matches against one other file give a first page of 10 with a footer.
		for (int i = 0; i < 35; i++) {
			file(root, "many/item" + i + ".log", 1);
		}
		file(root, "few.log", 1);
		MainActivity activity = launch();
		ListView list = activity.getListView();

		search(activity, "item");
		assertEquals(10, activity.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());

		// One result fits a page, so the footer goes.
		search(activity, "few");
		assertEquals(0, list.getFooterViewsCount());

		// Searching again resets the list to its first page.
		search(activity, "item");
		View more = activity.findViewById(R.id.loadMoreButton);
		more.performClick();
		// Nothing is added until the 500 ms delay passes; then 20 rows are added, giving 30, and
		// the last 5 bring 35.
		assertEquals(10, activity.getListAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(30, activity.getListAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());

		more.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(35, activity.getListAdapter().getCount());
		assertEquals("所有数据加载完成...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void unmountedStorageGivesToastAndNoList() throws IOException {
		// The file exists, but with storage removed only a toast is shown and no adapter is set.
		file(root, "music/song.mp3", 10);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();
		activity.findViewById(R.id.btn_mp3).performClick();
		assertEquals("SD卡不可用哟,请确认手机USB拔出电脑!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, activity.getListAdapter());
	}

	@Test
	public void backAsksBeforeExiting() {
		MainActivity activity = launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否真的退出?", shadowOf(dialog).getMessage());
		// The negative button keeps the activity; the positive one finishes it with RESULT_OK.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void folderRowOpensItsChildrenLevelByLevel() throws IOException {
		File a = new File(root, "A");
		File y = file(a, "B/y.dat", 50);
		unlistable(new File(a, "B/locked"));
		// B plus f0 to f10 makes 12 entries: a page of 10, then 2 more after load more.
		for (int i = 0; i < 11; i++) {
			file(a, "f" + i + ".txt", 1);
		}
		MainActivity main = launch();
		main.findViewById(R.id.btn_file).performClick();
		Intent open = tap(main, "文件名:A");
		assertEquals(OpenFile.class.getName(), open.getComponent().getClassName());
		assertEquals(a.getPath(), open.getStringExtra("filePath"));

		OpenFile folder = Robolectric.buildActivity(OpenFile.class, open).setup().get();
		assertNull(folder.getListAdapter());
		scan();
		assertEquals(10, folder.getListAdapter().getCount());
		folder.findViewById(R.id.loadMoreButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(12, folder.getListAdapter().getCount());
		assertEquals("所有数据加载完成...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, folder.getListView().getFooterViewsCount());
		// B's size still reads 50 despite its locked subfolder.
		assertTrue(rows(folder).contains(entry(y.getParentFile(), "B", "文件大小:50字节")));
		assertTrue(rows(folder).contains(entry(new File(a, "f0.txt"), "f0.txt", "文件格式:txt")));

		// A plain file row starts nothing.
		assertNull(tap(folder, "文件名:f0.txt"));
		Intent next = tap(folder, "文件名:B");
		assertEquals(y.getParent(), next.getStringExtra("filePath"));
		OpenFile level = Robolectric.buildActivity(OpenFile.class, next).setup().get();
		assertTrue(rows(level).contains(entry(y, "y.dat", "文件格式:dat")));
	}

	@Test
	public void mp3RowPlaysLoopingFromStartAndStopReleases() throws IOException {
		File song = file(root, "music/song.mp3", 10);
		File broken = file(root, "music/broken.mp3", 10);
		// song is known as 1000 ms long with no preparation delay; broken throws on setting its
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unplayable"));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Players are recorded in creation order, so song's player is first and broken's second.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		MainActivity main = launch();
		main.findViewById(R.id.btn_mp3).performClick();
		Intent play = tap(main, "文件名:song");
		assertEquals(PlayMusicActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(song.getPath(), play.getStringExtra("filePath"));

		PlayMusicActivity player = Robolectric.buildActivity(PlayMusicActivity.class, play).setup().get();
		player.findViewById(R.id.btnStart).performClick();
		MediaPlayer mediaPlayer = players.get(0);
		assertEquals(State.STARTED, shadowOf(mediaPlayer).getState());
		assertTrue(mediaPlayer.isLooping());
		assertEquals(0, mediaPlayer.getCurrentPosition());
		player.findViewById(R.id.btnStop).performClick();
		// Stop releases the player.
		assertEquals(State.END, shadowOf(mediaPlayer).getState());

		Intent bad = tap(main, "文件名:broken");
		PlayMusicActivity unplayable = Robolectric.buildActivity(PlayMusicActivity.class, bad).setup().get();
		unplayable.findViewById(R.id.btnStart).performClick();
		// A source that failed leaves the player idle; stop must then still return without
		// throwing.
		assertEquals(State.IDLE, shadowOf(players.get(1)).getState());
		unplayable.findViewById(R.id.btnStop).performClick();
	}
}
