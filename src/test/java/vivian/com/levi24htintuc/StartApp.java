/*
 * Launches the app once against a news server run as a separate JVM process and reports what it
 * shows. The server gets a free local port, and startup waits until the port accepts connections.
 * Then the app's HTTP is routed through it and MainActivity is driven with real time passing. The
 * server process is destroyed at the end, however the run ends.
 */
package vivian.com.levi24htintuc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import vivian.com.levi24htintuc.model.Article;

/**
 * The README's start command, not part of the test run: Robolectric is the app's host here. It
 * starts the news API stand-in (stubs/server) on a free port, points the app's HTTP at it through
 * the JVM's proxy setting, starts MainActivity, lets the main looper and the loads finish, then
 * prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starts the server source file with the java launcher of the running JDK, passing the
        // port and the data file. inheritIO sends the server's output to this run's console.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/NewsServer.java",
                String.valueOf(port), "stubs/server/news.json").inheritIO().start();
        try {
            // This returns once the port accepts a connection, or after about 10 seconds (100
            // tries, 100 ms apart) without any error. In that case the app's loads simply fail.
            waitFor(port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Thirty rounds of about 200 ms each: the real sleep gives background downloads time
            // to finish, and idling the looper then runs what they posted to the main thread.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            String[] sections = activity.getResources().getStringArray(R.array.section_names);
            // This prints the name of the selected section, taken from the same array the
            // drop-down shows.
            System.out.println("Action bar: " + sections[activity.getActionBar().getSelectedNavigationIndex()]);
            ListView list = (ListView) activity.findViewById(R.id.listArticles);
            // The list is null when the container is not showing the article list, and then no
            // rows are printed.
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Article article = (Article) list.getItemAtPosition(i);
                System.out.println("  " + article.title + " | " + article.source);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes
            // drawing into it produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or opening the file throws.
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            // The server process is destroyed even when the launch or a print throws.
            server.destroy();
        }
    }

    private static void waitFor(int port) throws InterruptedException {
        // Each try opens and closes a connection. A refused connection waits 100 ms before the
        // next try.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }
}
