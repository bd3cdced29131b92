/*
 * Runs the three-page walkthrough with an automatic countdown before opening MainActivity. The
 * page-change listener keeps the progress bar, button text, skip visibility and countdown in step
 * with the current page. The next button, the skip button and a once-a-second timer each either
 * advance the pager or start MainActivity and finish. currentPage is the state these paths share.
 */
package com.galmetor.sds.frontend.Walkthrough;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class WalkthroughActivity extends AppCompatActivity {
    private Timer timer;
    private DonutProgress timerView;
    int currentPage;
    ProgressBar progressBar;
    TextView nextButton;
    TextView skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        // Below Jelly Bean a window flag hides the status bar; from Jelly Bean on, the decor
        // view's system UI visibility flag does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        timerView = (DonutProgress)findViewById(R.id.walkthrough_timer);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        WalkthroughPagerAdapter adapter = new WalkthroughPagerAdapter(this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Progress is (position + 1) * 30, so pages 0, 1 and 2 give 30, 60 and 90.
                progressBar.setProgress((currentPage + 1) * 30);

                // Positions 0 and 1 can still advance. Position 2 is the last page, where next
                // becomes the finish action and skip is hidden.
                if(position <= 1){
                    nextButton.setText(getString(R.string.next));
                    skipButton.setVisibility(View.VISIBLE);
                }else{
                    nextButton.setText(getString(R.string.enjoy));
                    skipButton.setVisibility(View.GONE);
                }

                // Every page change restarts the five-step countdown, including a change made by
                // swiping by hand.
                timerView.setProgress(5);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        progressBar = (ProgressBar)findViewById(R.id.walkthrough_progressbar);

        nextButton = (TextView)findViewById(R.id.walkthrough_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same boundary as the listener: below page 2 it advances, and on
                // page 2 it leaves for MainActivity.
                if(currentPage <= 1) {
                    pager.setCurrentItem(currentPage + 1);
                }else{
                    Intent intent = new Intent(WalkthroughActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        skipButton = (TextView)findViewById(R.id.walkthrough_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalkthroughActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The timer first fires after 1000 ms and then every 1000 ms. Starting from 5, the ticks
        // give 4, 3, 2, 1 and 0, and the sixth tick sees 0 and acts, so each page lasts about six
        // seconds.
        this.timerView.setProgress(5);
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the view and pager changes are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(timerView.getProgress() >= 1){
                            timerView.setProgress(timerView.getProgress() - 1);
                            // circleprogress 1.1.0 draws the progress itself as the text: drop the "%"
                            timerView.setSuffixText("");
                        }else{
                            if(currentPage <= 1) {
                                // Both this reset and the one in onPageSelected set 5, so the next
                                // page starts a full count.
                                timerView.setProgress(5);
                                pager.setCurrentItem(currentPage + 1);
                            }else{
                                // The null check, together with clearing the field below, lets
                                // only one tick on the last page start MainActivity.
                                if(timer != null) {
                                    Intent intent = new Intent(WalkthroughActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    timer.cancel();
                                    timer = null;
                                    finish();
                                }
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown stops with the screen; with the field null, a tick already queued on the
        // last page no longer starts MainActivity.
        if(this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;
    }
}
