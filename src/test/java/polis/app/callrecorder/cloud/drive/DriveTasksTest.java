package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The Drive queries, seen by an in-memory transport that answers every request with an empty file list. */
@RunWith(RobolectricTestRunner.class)
public class DriveTasksTest {

    /**
     * Every requested URL is appended, in order. query() reads only the last one.
     */
    private final List<String> urls = new ArrayList<>();

    private final HttpTransport transport = new HttpTransport() {
        @Override
        protected LowLevelHttpRequest buildRequest(String method, String url) {
            urls.add(url);
            return new LowLevelHttpRequest() {
                @Override
                public void addHeader(String name, String value) {
                }

                @Override
                public LowLevelHttpResponse execute() {
                    return new LowLevelHttpResponse() {
                        // Every request gets an empty file list. 12 is the byte length of
                        // {"files":[]}.
                        @Override public InputStream getContent() { return new ByteArrayInputStream("{\"files\":[]}".getBytes()); }
                        @Override public String getContentEncoding() { return null; }
                        @Override public long getContentLength() { return 12; }
                        @Override public String getContentType() { return "application/json"; }
                        @Override public String getStatusLine() { return "HTTP/1.1 200 OK"; }
                        @Override public int getStatusCode() { return 200; }
                        @Override public String getReasonPhrase() { return "OK"; }
                        @Override public int getHeaderCount() { return 0; }
                        @Override public String getHeaderName(int index) { return null; }
                        @Override public String getHeaderValue(int index) { return null; }
                    };
                }
            };
        }
    };

    /**
     * Returns the q parameter of the most recent request, or null if it has none. URI.getQuery
     * decodes percent escapes, so callers compare plain query text.
     */
    private String query() {
        String rawQuery = URI.create(urls.get(urls.size() - 1)).getQuery();
        for (String parameter : rawQuery.split("&")) {
            if (parameter.startsWith("q=")) {
                return parameter.substring(2);
            }
        }
        return null;
    }

    /**
     * Waits up to 500 × 10 ms = 5 s. getResult rethrows a task failure, so a failed query fails
     * the test.
     */
    private static void finish(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        task.getResult();
    }

    @Test
    public void namesAreEscapedInTheQueries() throws Exception {
        // The null request initializer sends requests without credentials.
        DriveTasks tasks = new DriveTasks(new Drive.Builder(transport, new GsonFactory(), null).setApplicationName("test").build());
        finish(tasks.findFile("it's a \\ test.wav"));
        // Single quotes and backslashes are each escaped with a backslash. For example, it's a \
        // test.wav becomes it\'s a \\ test.wav; the Java literal shows the two backslashes as
        // four.
        assertEquals("mimeType !='application/vnd.google-apps.folder' and name ='it\\'s a \\\\ test.wav'", query());
        finish(tasks.findFolder("Call'Recorder"));
        assertEquals("mimeType ='application/vnd.google-apps.folder' and name ='Call\\'Recorder'", query());
    }
}
