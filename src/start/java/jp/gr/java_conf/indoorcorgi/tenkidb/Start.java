/*
 * start() runs each step in order: launch, an optional first-run answer, settle, screenshot, then
 * a walk over every tab and every card. settle is called after each step that can start loading,
 * because cards fetch on background threads while the main looper only runs when idled by hand.
 * currentPage finds the ViewPager fragment actually on screen, and print with describe turns each
 * card's visible views into indented text lines on standard output. The page directory and the
 * output directory come from the site.dir and start.out system properties.
 */
package jp.gr.java_conf.indoorcorgi.tenkidb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import stubs.SiteServer;

/**
 * The start: runs the app under Robolectric as a phone starts it (App, then MainActivity from its
 * launcher intent) against the weather sites' stand-in, answers the first-run FirstTimePreference
 * with its defaults, then prints what each tab shows and saves a screenshot of the main screen.
 * Run it with the README's start command (Surefire runs it as a Robolectric test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // site.dir must be set; it is handed to SiteServer before the activity exists, so the
        // first loads can already be answered.
        SiteServer.serve(Paths.get(System.getProperty("site.dir")));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so a first-run request is
        // already recorded when it is read below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // A first run asks for FirstTimePreference: press its OK and hand the result back, in the
        // order a phone keeps (MainActivity stops meanwhile and gets the result before onResume).
        ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        // Null when no activity was started for a result; the main screen is then used as it is.
        if (asked != null) {
            main.pause().stop();
            FirstTimePreference firstTime = Robolectric.buildActivity(FirstTimePreference.class, asked.intent).setup().get();
            ArrayList<View> ok = new ArrayList<>();
            // The click goes to the first view whose text contains OK; the result code and intent
            // read below are whatever that click set.
            firstTime.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
            ok.get(0).performClick();
            main.restart();
            shadowOf(main.get()).receiveResult(asked.intent, shadowOf(firstTime).getResultCode(), shadowOf(firstTime).getResultIntent());
            main.resume();
        }
        // Waits for loading to end so the screenshot shows loaded cards rather than spinners.
        settle(main.get().getWindow().getDecorView());
        screenshot(main.get().getWindow().getDecorView());

        System.out.println("toolbar: " + ((Toolbar) main.get().findViewById(R.id.toolbar)).getTitle());
        TabLayout tabLayout = main.get().findViewById(R.id.tabLayout);
        ViewPager viewPager = main.get().findViewById(R.id.viewPager);
        for (int tab = 0; tab < tabLayout.getTabCount(); tab++) {
            // Without smooth scrolling the page is in place at once, so currentPage can match its
            // left edge to scrollX.
            viewPager.setCurrentItem(tab, false);
            settle(viewPager);
            System.out.println("tab: " + tabLayout.getTabAt(tab).getText());
            RecyclerView recyclerView = currentPage(main.get(), viewPager).getView().findViewById(R.id.recyclerView);
            for (int card = 0; card < recyclerView.getAdapter().getItemCount(); card++) {
                // A RecyclerView binds only rows it lays out; scrolling and settling first keeps
                // findViewHolderForAdapterPosition from returning null for cards further down.
                recyclerView.scrollToPosition(card);
                settle(recyclerView);
                View cardView = recyclerView.findViewHolderForAdapterPosition(card).itemView;
                System.out.println("  card: " + ((Toolbar) cardView.findViewById(R.id.toolbar_Card)).getTitle());
                print(cardView.findViewById(R.id.textView_Message), "    ");
                print(cardView.findViewById(R.id.linearLayout_Contents), "    ");
            }
        }
    }

    private static Fragment currentPage(MainActivity activity, ViewPager viewPager) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Neighbouring pages stay attached to the ViewPager as well; only the shown page's
            // left edge equals the pager's scroll offset, e.g. page 1 of a 1080-pixel-wide pager
            // has left 1080 when scrollX is 1080.
            if (fragment.getView() != null && fragment.getView().getParent() == viewPager
                    && Math.abs(fragment.getView().getLeft() - viewPager.getScrollX()) < 1) return fragment;
        }
        throw new IllegalStateException("no page shown");
    }

    /** Runs the main looper until no card shows its spinner and the image downloads are in. */
    private static void settle(View root) throws InterruptedException {
        // A ten-second cap: on timeout the method returns without error and the caller goes on
        // with whatever is shown.
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock by 50 ms and runs the work posted by then,
            // such as onPostExecute; the real 20 ms sleep gives background threads time to finish
            // their downloads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // Any visible spinner restarts the quiet period; only 1.5 s of real time without one
            // ends the wait.
            if (spinnerShown(root)) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 1500) return;
        }
    }

    private static boolean spinnerShown(View view) {
        // A hidden view hides its whole subtree, so nothing below it is searched.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view.getId() == R.id.linearLayout_Loading) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinnerShown(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** A line for each text, button or image; a horizontal row's views share one line. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A horizontal row becomes one line: each visible child with text is joined by two spaces,
        // and substring(2) drops the leading pair.
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && !describe(child).isEmpty()) row.append("  ").append(describe(child));
            }
            if (row.length() > 0) System.out.println(indent + row.substring(2));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        } else if (!describe(view).isEmpty()) {
            // Each line of a multi-line text gets the indent, not just the first.
            System.out.println(indent + describe(view).replace("\n", "\n" + indent));
        }
    }

    private static String describe(View view) {
        // Button is tested before TextView because Button is a TextView subclass.
        if (view instanceof Button) return "[" + ((Button) view).getText() + "]";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // An ImageView without a drawable yields "", so it prints nothing.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return "<image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + ">";
        }
        return "";
    }

    private static void screenshot(View root) throws Exception {
        // The root must already be laid out: createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.out"), "main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
