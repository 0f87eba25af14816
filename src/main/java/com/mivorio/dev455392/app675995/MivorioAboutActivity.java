package com.mivorio.dev455392.app675995;

public class MivorioAboutActivity extends android.support.v7.app.AppCompatActivity {
    protected android.support.v7.widget.Toolbar toolbar;
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        // Without the toolbar only an error is logged; getSupportActionBar may then return null
        // and the action bar setup below is skipped.
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            android.util.Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            // Up navigation shows the home arrow, and its clicks reach onOptionsItemSelected as
            // android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The app name is formatted into the title string.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        // Bind app version
        android.widget.TextView appVersion = (android.widget.TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml lets markup in the formatted string render as styled text.
            appVersion.setText(android.text.Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }
        // Bind developer link and make it visible.
        android.widget.TextView appDeveloper = (android.widget.TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // LinkMovementMethod makes the anchor in the text respond to taps; without it the link
            // only renders.
            appDeveloper.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            appDeveloper.setText(android.text.Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://app.mivorio.com/profiles/exampledev\">exampledev</a></b>")));
            appDeveloper.setVisibility(android.view.View.VISIBLE);
        }
        // Bind build version
        android.widget.TextView buildVersion = (android.widget.TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // The build string is a fixed literal formatted into the resource text.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/475"));
        }
        // Bind copyright
        android.widget.TextView copyrightNotice = (android.widget.TextView) findViewById(R.id.copyright);
        if (copyrightNotice != null) {
            copyrightNotice.setText(getString(R.string.about_dialog_copyright, "2018"));
        }
        // Hide analytics notice
        android.view.View analyticsNoticeControl = findViewById(R.id.analytics_notice);
        if (analyticsNoticeControl != null) {
            analyticsNoticeControl.setVisibility(android.view.View.GONE);
        }
        // Bind promotional link
        android.view.View.OnClickListener adClickListener = new android.view.View.OnClickListener() {
            public final void onClick(android.view.View v) {
                try {
                    IntentHelper.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (android.content.ActivityNotFoundException anfe) {
                    android.widget.Toast.makeText(v.getContext(), R.string.error_loading_url, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        };
        android.view.View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(android.view.View.VISIBLE);
        }
        android.widget.TextView aboutMivorio = (android.widget.TextView)findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) {
            // Needed for the same reason as for the developer link, so the anchor in the blurb can
            // be tapped.
            aboutMivorio.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            aboutMivorio.setText(android.text.Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"https://app.mivorio.com/profiles/exampledev\">Mivorio</a></b>")));
        }
        android.view.View adLogo = findViewById(R.id.mivorio_logo);
        if (adLogo != null) {
            adLogo.setOnClickListener(adClickListener);
        }
        android.view.View promoBanner = findViewById(R.id.mivorio_banner);
        if (promoBanner != null) {
            promoBanner.setOnClickListener(adClickListener);
        }
        // Hide custom text
        android.widget.TextView aboutCustomText = (android.widget.TextView) findViewById(R.id.custom_text);
        if (aboutCustomText != null) {
            aboutCustomText.setVisibility(android.view.View.GONE);
        }
    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem mi) {
        // The home item closes the screen, but the event still goes to super and its result is
        // returned.
        if (mi.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(mi);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
