package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.MappedByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontFileUtilTest {

    @Test
    public void copiesToATempFileAndMapsItsUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = FontFileUtil.createTempFile(context);
        File second = FontFileUtil.createTempFile(context);
        // Each call must give a distinct file.
        assertNotEquals(first, second);

        byte[] data = "font bytes".getBytes("UTF-8");
        assertTrue(FontFileUtil.copyToFile(first, new ByteArrayInputStream(data)));
        assertArrayEquals(data, Files.readAllBytes(first.toPath()));

        MappedByteBuffer mapped = FontFileUtil.mapFileUri(context, Uri.fromFile(first));
        // The mapping covers the whole file: 10 bytes for "font bytes".
        assertEquals(data.length, mapped.remaining());
        assertEquals('f', mapped.get(0));
    }
}
