/*
 * Shows the release history as swipeable pages, one for each string array in historyArrayIds, in
 * that order. SectionsPagerAdapter creates a SectionFragment for each position, and the fragment
 * carries only its index in its arguments. onCreateView looks up the matching array, uses its
 * first entry as the title, turns the rest into colored HTML blocks in the description and writes
 * a page counter. The exit button finishes the activity.
 */
package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvefen.utils.AppLogger;

import java.util.Locale;

public class ActivityHistory extends FragmentActivity {

    /**
     * Page i shows historyArrayIds[i]. The array length, nine, is both the page count and the
     * total shown in each page footer.
     */
    private static final int[] historyArrayIds = { R.array.history_0_7, R.array.history_0_6, R.array.history_0_5_1, R.array.history_0_5,
                                                   R.array.history_0_4,
                                                   R.array.history_0_3,   R.array.history_0_2, R.array.history_0_1, R.array.history_base};

    private SectionsPagerAdapter sectionsAdapter;
    private ViewPager viewPager;

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        Context  context;

        public SectionsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for that position
            // yet.
            return SectionFragment.newInstance(context, position);
        }

        @Override
        public int getCount() {
            return historyArrayIds.length;
        }
    }

    public static class SectionFragment extends Fragment {
        /**
         * This static is overwritten by every newInstance call. onCreateView takes the resources
         * of the fragment itself, so a page that is restored without newInstance builds too.
         */
        private static Context appContext = null;

        /**
         * The index goes into the arguments bundle, which the framework keeps when it recreates
         * the fragment, so onCreateView can read it back.
         */
        public static SectionFragment newInstance(Context context, int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            appContext = context;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View        rootView    = inflater.inflate(R.layout.frag_main_history, container, false);
            TextView    textTitle   = (TextView) rootView.findViewById(R.id.textTitle);
            TextView    textDesc    = (TextView) rootView.findViewById(R.id.textDesc);
            TextView    textPage    = (TextView) rootView.findViewById(R.id.textPage);
            String      html        = null;
            int         sectionNum  = getArguments().getInt("section_number");
            Resources   res         = getResources();
            // Entry 0 is used as the title, so every history array needs at least one entry.
            String [] notice        = res.getStringArray(historyArrayIds[sectionNum]);

            textTitle.setText(notice[0]);

            if (notice.length > 1) {
                // Example: the entries Title, #ff0000, a, b, #00ff00, c append two blocks. The
                // first is font color #ff0000 wrapping a<br>b<br>; when #00ff00 is met it is
                // closed and appended, and a second block wrapping c<br> begins.
                for (int idx = 1; idx < notice.length; idx++) {
                    // a line starting with "#rrggbb" opens a new colored block
                    if (notice[idx] != null && notice[idx].length() > 0 && notice[idx].charAt(0) == '#') {
                        if (html != null) {
                            html += "</font>";
                            AppLogger.logDebug(html);
                            textDesc.append(Html.fromHtml(html));
                        }
                        // Only the first seven characters become the color, so text after the code
                        // on that line is not shown, and a color line needs at least seven
                        // characters.
                        String color = notice[idx].substring(0, 7);
                        html = "<font color='" + color + "'>";
                    } else {
                        if (html == null)
                            html = notice[idx];
                        else
                            html += notice[idx];
                        // Every text line ends with a line break inside the current block.
                        html += "<br>";
                    }
                }
                // The last block has no following color line to close it, so it is closed and
                // appended here.
                if (html != null) {
                    html += "</font>";
                    AppLogger.logDebug(html);
                    textDesc.append(Html.fromHtml(html));
                }
            }
            // Example: the first page, sectionNum 0, shows 1 / 9.
            textPage.setText(String.format(Locale.getDefault(), "%d / %d", sectionNum + 1, historyArrayIds.length));

            return rootView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view_pager);

        // The application context is passed to every fragment through newInstance.
        sectionsAdapter = new SectionsPagerAdapter(getApplicationContext(), getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.containerViewPager);
        viewPager.setAdapter(sectionsAdapter);
        ((ImageButton) findViewById(R.id.buttonExit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Applies the immersive flags, then re-applies them whenever system UI visibility changes
        // so the bars hide again.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
                }
            });
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

}
