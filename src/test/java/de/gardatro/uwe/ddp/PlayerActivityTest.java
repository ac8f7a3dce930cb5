package de.gardatro.uwe.ddp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlayerActivity player;

	/** Sets a static field: the app's statics outlive an activity, and here a test too. */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Before
	public void setUp() throws Exception {
		setStatic(PlayerActivity.class, "mPlayer", null);
		setStatic(PlayerActivity.class, "mNow", null);
		for (String song : new String[] {"H1/d-h.mp3", "M1/b-m.mp3", "S1/a-s.mp3", "x/c-x.mp3"}) {
			File f = new File(tmp.getRoot(), song);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[16000]);
		}
		player = PlayerStart.start(tmp.getRoot());
	}

	private ListView list(int id) {
		return player.findViewById(id);
	}

	@Test
	public void startShowsPoolByNameAndQueueFromHms() {
		assertEquals("   0. a - s\n   1. b - m\n   2. c - x\n   3. d - h\n", PlayerStart.rows(list(R.id.poolPlaying)));
		ListView next = list(R.id.nextPlaying);
		assertEquals(4, next.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(((File) next.getAdapter().getItem(i)).getParent().matches(".*/[HMS]1"));
		}
	}
}
