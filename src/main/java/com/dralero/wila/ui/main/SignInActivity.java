package com.dralero.wila.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.data.BranchLinks;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.RemoteConfig;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.user.UserRepository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.ui.UpgradeDialogFragment;
import com.dralero.wila.ui.WebViewActivity;
import com.dralero.wila.util.AppConfig;
import com.facebook.FacebookException;
import com.facebook.login.m;
import com.facebook.login.o;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.h;

import io.reactivex.w;
import io.reactivex.x;
import io.reactivex.y;
import io.reactivex.z;

import java.util.Arrays;

import kotlin.j;

import org.json.JSONObject;

/**
 * Sign-in screen. On start it fetches remote config, then resolves a deep link, then starts auth.
 * A signed-in user goes to MainActivity with any deep-link extras and shared text.
 */
public class SignInActivity extends android.support.v7.app.c_2 implements View.OnClickListener, com.facebook.f<o>, FirebaseAuth.a_2, DialogInterface.OnClickListener {
    private RemoteConfig repository;
    private AppConfig connectivityChecker;
    private Button loginButton;
    private ProgressBar progressBar;
    private Bundle deepLinkExtras;
    private io.reactivex.b.c_2 disposable;
    private boolean signingIn;
    private com.facebook.e callbackManager;
    private com.facebook.a_2 accessToken;
    private UserRepository database;
    private FirebaseAuth primaryAuth;
    private FirebaseAuth auth;
    private Repository profileStore;
    private String sharedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        repository = new RemoteConfig();
        connectivityChecker = new AppConfig(getApplicationContext());
        database = new FacebookUserRepository(this);
        profileStore = new FirebaseRepository(database);
        callbackManager = com.facebook.e.a_2.a();
        primaryAuth = FirebaseRepository.getDefaultAuth();
        auth = FirebaseRepository.getActiveAuth();

        loginButton = (Button)findViewById(R.id.login_button);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        findViewById(R.id.button_tos).setOnClickListener(this);
        findViewById(R.id.button_privacy).setOnClickListener(this);

        // Restored values survive recreation; onStart may then overwrite sharedText from a share
        // intent.
        if (savedInstanceState != null) {
            deepLinkExtras = savedInstanceState.getBundle("deep_link_extras");
            sharedText = savedInstanceState.getString(Intent.EXTRA_TEXT);
        }

        setupFacebookLogin();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Progress stays visible until setupFacebookLogin or startAuth finds auth.a() null.
        showProgress(true);
        // signInObserver runs the version check and then loadDeepLink. A failed config fetch still
        // goes on to loadDeepLink.
        repository.fetchConfig(this).a(signInObserver);

        // Only ACTION_SEND intents supply shared text; other intents keep the restored value.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null &&
                intent.getData().getScheme().equals("wila") && intent.getData().getHost().equals("view")) {
            if (intent.getData().getPath().equals("/tos")) {
                startActivity(WebViewActivity.createIntent(this, R.string.tos, R.string.url_tos));
            } else if (intent.getData().getPath().equals("/privacy")) {
                startActivity(WebViewActivity.createIntent(this, R.string.privacy_policy, R.string.url_privacy_policy));
            }
        } else {
            setIntent(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // disposable stays null until loadDeepLink subscribes.
        if (disposable != null) disposable.a();
        auth.b(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m.a().a(callbackManager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("deep_link_extras", deepLinkExtras);
        outState.putString(Intent.EXTRA_TEXT, sharedText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to callbackManager, which setupFacebookLogin registers with
        // this activity.
        callbackManager.a(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_button) {
            showTosDialog();
        } else if (view.getId() == R.id.button_tos) {
            startActivity(WebViewActivity.createIntent(this, R.string.tos, R.string.url_tos));
        } else if (view.getId() == R.id.button_privacy) {
            startActivity(WebViewActivity.createIntent(this, R.string.privacy_policy, R.string.url_privacy_policy));
        }
    }

    /**
     * Both dialog buttons route here; only the positive one, agree, starts login.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startFacebookLogin();
        }
    }

    @Override
    public void a(o loginResult) {
        b.a.a_2.a("got fb token");
        authenticateWithToken(loginResult.a());
    }

    @Override
    public void k() {
        // nothing
    }

    @Override
    public void a(FacebookException e) {
        showError(e);
    }

    @Override
    public void a(@NonNull FirebaseAuth authState) {
        h user = authState.a();
        b.a.a_2.a("onAuthStateChanged: " + Boolean.toString(user != null));

        if (user != null) {
            if (accessToken == null) accessToken = com.facebook.a_2.a();
            completeFirebaseSignIn();
        }
    }

    /**
     * auth.d() runs only when connectivityChecker.isEnabled() is false, the same case in which
     * authenticateWithToken passes the credential to auth. After database.clear completes, login
     * is set up again so the button works.
     */
    private void signOut() {
        if (!connectivityChecker.isEnabled()) auth.d();
        primaryAuth.d();
        database.clear().a(new io.reactivex.c.a_2() {
            @Override
            public void a()  {
                m.a().b();
                setupFacebookLogin();
            }
        });
    }

    /**
     * Without a token no credential can be built, so the session is torn down instead.
     */
    private void completeFirebaseSignIn() {
        if (accessToken == null) {
            signOut();
            return;
        }

        profileStore.saveUser(database.getUser());

        com.google.firebase.auth.b_2 credential = com.google.firebase.auth.f.a(accessToken.d());
        // openMainScreen runs in this callback whatever the task's outcome.
        auth.a().b(credential).a(this, new com.google.android.gms.tasks.c_2<com.google.firebase.auth.c_2>() {
            @Override
            public void a(@NonNull com.google.android.gms.tasks.f<com.google.firebase.auth.c_2> task) {
                openMainScreen();
            }
        });
    }

    /**
     * Any failure shows the button again and clears signingIn. Success does not navigate here;
     * completeFirebaseSignIn is reached from a(FirebaseAuth).
     */
    private void authenticateWithToken(final com.facebook.a_2 token) {
        showProgress(true);
        accessToken = token;

        // Authorize with the primary Firebase app first; the active one follows on success.
        final com.google.firebase.auth.b_2 credential = com.google.firebase.auth.f.a(accessToken.d());
        primaryAuth.a(credential).a(this, new com.google.android.gms.tasks.c_2<com.google.firebase.auth.c_2>() {
            @Override
            public void a(@NonNull com.google.android.gms.tasks.f<com.google.firebase.auth.c_2> task) {
                if (!task.b()) {
                    showProgress(false);
                    showError(task.e());
                    signingIn = false;
                } else if (!connectivityChecker.isEnabled()) {
                    auth.a(credential).a(SignInActivity.this, new com.google.android.gms.tasks.c_2<com.google.firebase.auth.c_2>() {
                        @Override
                        public void a(@NonNull com.google.android.gms.tasks.f<com.google.firebase.auth.c_2> task) {
                            if (!task.b()) {
                                showProgress(false);
                                showError(task.e());
                                signingIn = false;
                            }
                        }
                    });
                }
            }
        });
    }

    private void showError(Exception error) {
        b.a.a_2.a(error);
        MeanderApplication.logException(error);
        Toast.makeText(this, R.string.error_authentication, Toast.LENGTH_SHORT).show();
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared text is added only when non-empty. finishAffinity also finishes the activities below
     * this one in the task, so back does not return to sign-in.
     */
    private void openMainScreen() {
        Intent intent = new Intent(SignInActivity.this, MainActivity.class);
        if (deepLinkExtras != null) intent.putExtras(deepLinkExtras);
        if (!TextUtils.isEmpty(sharedText)) intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Runs again after signOut to rebind login and the button.
     */
    private void setupFacebookLogin()  {
        m.a().a(callbackManager, this);
        loginButton.setOnClickListener(this);

        if (auth.a() == null) showProgress(false);
    }

    private void showTosDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tos_agreement, null);
        TextView textView = (TextView)view.findViewById(R.id.text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        // terms_agreement is parsed as HTML; LinkMovementMethod makes its links tappable.
        textView.setText(
                Html.fromHtml(
                        getResources().getText(R.string.terms_agreement)
                                .toString()));

        new android.support.v7.app.b_2.a_2(this)
                .b(view)
                .a(R.string.agree, this)
                .b(android.R.string.cancel, this)
                .b().show();
    }

    /**
     * signingIn keeps startAuth from hiding progress while login is in flight. With an existing
     * com.facebook.a_2 token, m.a().b() is called instead of the permission request.
     */
    private void startFacebookLogin() {
        showProgress(true);
        signingIn = true;

        com.facebook.a_2 token = com.facebook.a_2.a();
        if (token != null)  {
            m.a().b();
        } else {
            m.a().a(this, Arrays.asList("email","public_profile","user_friends"));
        }
    }

    /**
     * Progress is hidden only when auth.a() is null and no login is in flight.
     */
    private void startAuth() {
        b.a.a_2.a("startAuth");

        if (auth.a() == null && !signingIn) {
            showProgress(false);
        }

        auth.a(this);
    }

    /**
     * Success and error both end in startAuth, so a failed lookup never blocks sign-in.
     */
    private void loadDeepLink() {
        deepLinkObservable.a(new y<Bundle>() {
            @Override
            public void a(io.reactivex.b.c_2 d) {
                disposable =d;
            }

            @Override
            public void c_(Bundle value) {
                // update data
                deepLinkExtras = value;
                startAuth();
            }

            @Override
            public void a(Throwable e) {
                startAuth();
            }
        });
    }

    private final y<j> signInObserver = new y<j>() {
        @Override
        public void a(io.reactivex.b.c_2 d) {}

        @Override
        public void c_(j value) {
            // If checkVersion returns true the flow stops here and progress stays visible.
            if (!UpgradeDialogFragment.checkVersion(f(), repository)) {
                loadDeepLink();
            }
        }

        @Override
        public void a(Throwable e) {
            loadDeepLink();
        }
    };

    /**
     * Each subscription repeats the Branch lookup against the current intent data. It emits one
     * Bundle: the parsed params when they carry a canonical identifier, else the stored extras,
     * else an empty Bundle. A Branch error becomes an error signal.
     */
    private final w<Bundle> deepLinkObservable =
            w.a(new z<Bundle>() {
                @Override
                public void a(final x<Bundle> emitter) {

                    io.branch.referral.c_2.b().a(new io.branch.referral.c_2.e() {
                        @Override
                        public void a(JSONObject referringParams, io.branch.referral.e error) {
                            if (error == null) {
                                if (BranchLinks.hasCanonicalIdentifier(referringParams)) {
                                    emitter.a(BranchLinks.toBundle(referringParams));
                                } else if (deepLinkExtras != null) {
                                    // Fall back to the previously stored extras.
                                    emitter.a(deepLinkExtras);
                                } else {
                                    emitter.a(new Bundle());
                                }
                            } else {
                                emitter.a(new RuntimeException(error.a()));
                            }
                        }
                    }, getIntent().getData(), SignInActivity.this);

                }
            });
}
