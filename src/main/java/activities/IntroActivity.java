/*
 * Shows a first-run intro as pages in a ViewPager, with sign-in and sign-up buttons below it.
 * onCreate binds the views and colours part of the sign-in button text. It then builds one Intro
 * per entry of the intro string arrays, pairing each with a drawable, and calls setupPager.
 * setupPager sizes a PageIndicator from that list and hands the list to an IntroAdapter. Both
 * buttons share one listener: it clears the show-intro setting, then opens sign-in or home
 * depending on whether an auth id is stored.
 */
package activities;

import adapters.IntroAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import application.AppConfig;
import application.G;

import controllers.PageIndicator;

import java.util.ArrayList;

import me.axbox.app.R;

import models.Intro;

public class IntroActivity extends EnhancedActivity {

    private ViewPager viewPager;
    private PageIndicator indicator;
    private Button signUpButton, signInButton;
    /**
     * Drawable ids are matched to titles and descriptions by index; they are listed from intro_4
     * down to intro_1, so the first page gets intro_4.
     */
    private Integer[] picUrls;
    private String[] titles;
    private String[] descriptions;
    private ArrayList<Intro> intros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        indicator = (PageIndicator) findViewById(R.id.indicator);
        signUpButton = (Button) findViewById(R.id.btnSignUp);
        signInButton = (Button) findViewById(R.id.btnSignIn);


        SpannableStringBuilder btnSignInText = new SpannableStringBuilder(getString(R.string.activity_signup_btn_signIn));
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.colorTextBlue));
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        // Colours only the part of the sign-in text that equals the highlight string: the span
        // starts where that string is found and ends after its length, so a match at 17 of length
        // 7 spans 17 to 24. The highlight must occur in the text, since indexOf gives -1 otherwise
        // and setSpan throws on a negative start; this line is outside the try block.
        btnSignInText.setSpan(fcs, getString(R.string.activity_signup_btn_signIn).indexOf(getString(R.string.activity_signup_btn_signIn_highlight)), getString(R.string.activity_signup_btn_signIn).indexOf(getString(R.string.activity_signup_btn_signIn_highlight)) + getString(R.string.activity_signup_btn_signIn_highlight).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        signInButton.setText(btnSignInText);


        try {


            picUrls = new Integer[]{
                    R.drawable.intro_4,
                    R.drawable.intro_3,
                    R.drawable.intro_2,
                    R.drawable.intro_1};

            titles = getResources().getStringArray(R.array.intro_title);
            descriptions = getResources().getStringArray(R.array.intro);

            // The count comes from descriptions, so titles and picUrls need at least as many
            // entries; if one is shorter the loop throws, the catch below logs it, and the buttons
            // get no listeners.
            for (int i = 0; i < descriptions.length; i++) {
                Intro intro = new Intro();
                intro.setTitle(titles[i]);
                intro.setDescription(descriptions[i]);
                intro.setPicUrl(picUrls[i]);
                intros.add(intro);
            }

            setupPager();
            // Index intros.size() is one past the end; ViewPager clamps it to the last page, so
            // with four intros the pager opens on index 3.
            viewPager.setCurrentItem(intros.size());

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs before the switch, so either button clears the show-intro setting.
                    AppConfig.setShowIntro(false);
                    switch (v.getId()) {
                        case R.id.btnSignIn:
                            // An empty stored auth id means no signed-in user, so this goes to
                            // sign-in; otherwise it goes straight to home. The sign-up case below
                            // takes the same two paths.
                            if (AppConfig.getAuthId().equals("")) {
                                Intent toSignInIntent = new Intent(G.currentActivity, SignInActivity.class);
                                G.currentActivity.startActivity(toSignInIntent);
                                finish();
                            } else {
                                Intent toHomeIntent = new Intent(G.currentActivity, HomeActivity.class);
                                startActivity(toHomeIntent);
                                finish();
                            }
                            break;
                        case R.id.btnSignUp:
                            if (AppConfig.getAuthId().equals("")) {
                                Intent toSignInIntent = new Intent(G.currentActivity, SignInActivity.class);
                                G.currentActivity.startActivity(toSignInIntent);
                                finish();
                            } else {
                                Intent toHomeIntent = new Intent(G.currentActivity, HomeActivity.class);
                                startActivity(toHomeIntent);
                                finish();
                            }
                            break;
                    }
                }
            };
            signUpButton.setOnClickListener(onClickListener);
            signInButton.setOnClickListener(onClickListener);

        } catch (Exception ex) {
            Log.i("Log Tag", "Exception : " + ex);
        }


    }

    private void setupPager() {
        // The indicator is sized from intros, so setupPager must run after the list is filled.
        indicator.setIndicatorsCount(intros.size());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // positionOffset is the fraction, from 0 to 1, scrolled from position toward the
                // next page; passing it with the page lets the indicator draw between dots, and
                // invalidate forces the redraw.
                indicator.setPercent(positionOffset);
                indicator.setCurrentPage(position);
                indicator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        IntroAdapter adapter = new IntroAdapter(this, intros);
        viewPager.setAdapter(adapter);
    }

}
