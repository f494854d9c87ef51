package net.ixletro.android.taskerm;

import static org.junit.Assert.*;

import com.fenvolia.taskerm.gson.GsonHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void gsonIsShared() {
        assertSame(GsonHolder.getGson2(), GsonHolder.getGson2());
        assertEquals("[1,2]", GsonHolder.getGson2().toJson(new int[]{1, 2}));
    }
}
