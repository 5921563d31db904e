/*
 * Runs the Facebook sign-in and the two Firebase sign-ins that lead to MainActivity. Each start
 * shows progress and fetches remote config, may stop at an upgrade dialog, resolves Branch
 * deep-link parameters, then listens on secondaryAuth. A user there leads to
 * completeFirebaseSignIn, which saves the user, links the Facebook credential and opens the main
 * screen with any deep-link extras and shared text. Without a user, the login button leads through
 * a terms dialog and Facebook login to authenticateWithToken, whose secondary sign-in fires the
 * same listener. The disposable and signingIn fields are shared across these steps.
 */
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
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.ui.UpgradeDialogFragment;
import com.dralero.wila.ui.WebViewActivity;
import com.dralero.wila.util.AppConfig;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;

import java.util.Arrays;

import kotlin.Unit;

import org.json.JSONObject;

public class SignInActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, com.facebook.FacebookCallback<LoginResult>, FirebaseAuth.AuthStateListener, DialogInterface.OnClickListener {
    private RemoteConfig remoteConfig;
    private AppConfig appConfig;
    private Button loginButton;
    private ProgressBar progressBar;
    /**
     * Extras from a Branch link that are forwarded to MainActivity; kept across recreation through
     * onSaveInstanceState.
     */
    private Bundle deepLinkExtras;
    /**
     * Holds whichever of the config fetch or the deep-link lookup subscribed last; onStop disposes
     * it.
     */
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Set when Facebook login starts and cleared when a Firebase sign-in fails; while set,
     * startAuth does not bring back the login button.
     */
    private boolean signingIn;
    private com.facebook.CallbackManager callbackManager;
    /**
     * Facebook token used for the Firebase credential; set by authenticateWithToken or, for an
     * existing Firebase session, taken from the current Facebook token.
     */
    private com.facebook.AccessToken accessToken;
    private PlaceDataSource facebookUserRepository;
    /**
     * primaryAuth receives every Facebook credential, while secondaryAuth is the instance whose
     * auth state drives navigation.
     */
    private FirebaseAuth primaryAuth;
    private FirebaseAuth secondaryAuth;
    private Repository repository;
    /**
     * Text from an ACTION_SEND intent, forwarded to MainActivity as EXTRA_TEXT.
     */
    private String sharedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        remoteConfig = new RemoteConfig();
        appConfig = new AppConfig(getApplicationContext());
        facebookUserRepository = new FacebookUserRepository(this);
        repository = new FirebaseRepository(facebookUserRepository);
        callbackManager = com.facebook.CallbackManager.Factory.create();
        primaryAuth = FirebaseRepository.getAuth();
        secondaryAuth = FirebaseRepository.getSecondaryAuth();

        loginButton = (Button)findViewById(R.id.login_button);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        findViewById(R.id.button_tos).setOnClickListener(this);
        findViewById(R.id.button_privacy).setOnClickListener(this);

        // On recreation the deep-link extras and shared text come back from the keys
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            deepLinkExtras = savedInstanceState.getBundle("deep_link_extras");
            sharedText = savedInstanceState.getString(Intent.EXTRA_TEXT);
        }

        // Wires the login button before any async work starts, and shows it right away when
        // secondaryAuth has no user.
        setupFacebookLogin();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Progress stays visible until setupFacebookLogin or startAuth finds
        // secondaryAuth.getCurrentUser() null.
        showProgress(true);
        // configObserver runs the version check and then loadDeepLink. A failed config fetch still
        // goes on to loadDeepLink.
        remoteConfig.fetchConfig(this).subscribe(configObserver);

        // Read on each start, so an intent delivered through onNewIntent and setIntent is picked
        // up.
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

        if (disposable != null) disposable.dispose();
        // Auth changes are ignored while stopped; startAuth adds the listener again after the next
        // start's config and deep-link steps.
        secondaryAuth.removeAuthStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerCallback in setupFacebookLogin, which runs in onCreate and again after
        // signOut.
        LoginManager.getInstance().unregisterCallback(callbackManager);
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
        // Facebook login returns through this activity result; the callback manager routes it to
        // onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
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

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Both dialog buttons land here; only the positive (agree) button starts login.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startFacebookLogin();
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        timber.log.Timber.d("got fb token");
        authenticateWithToken(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        // nothing
    }

    @Override
    public void onError(FacebookException e) {
        showError(e);
    }

    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth authState) {
        FirebaseUser user = authState.getCurrentUser();
        timber.log.Timber.d("onAuthStateChanged: " + Boolean.toString(user != null));

        if (user != null) {
            // A session restored from an earlier run has no token from this activity, so the
            // current Facebook token is used.
            if (accessToken == null) accessToken = com.facebook.AccessToken.getCurrentAccessToken();
            completeFirebaseSignIn();
        }
    }

    /**
     * secondaryAuth.signOut() runs only when appConfig.isSecondarySessionKept() is false, the same
     * case in which authenticateWithToken passes the credential to secondaryAuth. After
     * facebookUserRepository.clear completes, login is set up again so the button works.
     */
    private void signOut() {
        if (!appConfig.isSecondarySessionKept()) secondaryAuth.signOut();
        primaryAuth.signOut();
        facebookUserRepository.clear().subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run()  {
                LoginManager.getInstance().logOut();
                setupFacebookLogin();
            }
        });
    }

    private void completeFirebaseSignIn() {
        // A Firebase user without a Facebook token has both sessions dropped, and login starts
        // over.
        if (accessToken == null) {
            signOut();
            return;
        }

        repository.saveUser(facebookUserRepository.getFacebookId());

        com.google.firebase.auth.AuthCredential credential = com.google.firebase.auth.FacebookAuthProvider.getCredential(accessToken.getToken());
        // The listener runs whether linking succeeds or fails, so the main screen opens in both
        // cases; because it is tied to this activity, it is dropped if the activity stops first.
        secondaryAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                openMainScreen();
            }
        });
    }

    /**
     * Any failure shows the button again and clears signingIn. Success does not navigate here;
     * completeFirebaseSignIn is reached from onAuthStateChanged(FirebaseAuth).
     */
    private void authenticateWithToken(final com.facebook.AccessToken token) {
        showProgress(true);
        // Stored so completeFirebaseSignIn can build its own credential from the same token.
        accessToken = token;

        // Authorize with the primary Firebase app first; the active one follows on success.
        final com.google.firebase.auth.AuthCredential credential = com.google.firebase.auth.FacebookAuthProvider.getCredential(accessToken.getToken());
        primaryAuth.signInWithCredential(credential).addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
            @Override
            public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                if (!task.isSuccessful()) {
                    showProgress(false);
                    showError(task.getException());
                    signingIn = false;
                } else if (!appConfig.isSecondarySessionKept()) {
                    secondaryAuth.signInWithCredential(credential).addOnCompleteListener(SignInActivity.this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                            if (!task.isSuccessful()) {
                                showProgress(false);
                                showError(task.getException());
                                signingIn = false;
                            }
                        }
                    });
                }
            }
        });
    }

    private void showError(Exception error) {
        timber.log.Timber.e(error);
        MeanderApplication.logException(error);
        // Every failure shows the same generic message; the details go only to the logs.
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

    private void openMainScreen() {
        Intent intent = new Intent(SignInActivity.this, MainActivity.class);
        // Deep-link extras are merged into the intent's top-level extras, not nested under a key.
        if (deepLinkExtras != null) intent.putExtras(deepLinkExtras);
        if (!TextUtils.isEmpty(sharedText)) intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(intent);
        // Finishes this activity and the ones below it in the task, so Back does not return to
        // sign-in.
        finishAffinity();
    }

    private void setupFacebookLogin()  {
        LoginManager.getInstance().registerCallback(callbackManager, this);
        loginButton.setOnClickListener(this);

        // With a Firebase user already present, progress stays up while onAuthStateChanged moves
        // on to the main screen.
        if (secondaryAuth.getCurrentUser() == null) showProgress(false);
    }

    private void showTosDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tos_agreement, null);
        TextView textView = (TextView)view.findViewById(R.id.text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        textView.setText(
                Html.fromHtml(
                        getResources().getText(R.string.terms_agreement)
                                .toString()));

        new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.agree, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create().show();
    }

    /**
     * signingIn keeps startAuth from hiding progress while login is in flight. An existing
     * Facebook token is logged out first, so the permission request gives a fresh one.
     */
    private void startFacebookLogin() {
        showProgress(true);
        signingIn = true;

        com.facebook.AccessToken token = com.facebook.AccessToken.getCurrentAccessToken();
        if (token != null)  {
            LoginManager.getInstance().logOut();
        }
        // The result arrives through onActivityResult and the callback manager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email","public_profile","user_friends"));
    }

    /**
     * Progress is hidden only when secondaryAuth.getCurrentUser() is null and no login is in
     * flight.
     */
    private void startAuth() {
        timber.log.Timber.d("startAuth");

        if (secondaryAuth.getCurrentUser() == null && !signingIn) {
            showProgress(false);
        }

        // Firebase calls onAuthStateChanged with the current state as soon as the listener is
        // added, so an existing session proceeds at once.
        secondaryAuth.addAuthStateListener(this);
    }

    private void loadDeepLink() {
        deepLinkObservable.subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Replaces the config subscription's handle, which has already finished by the
                // time this runs.
                disposable =d;
            }

            @Override
            public void onSuccess(Bundle value) {
                // update data
                deepLinkExtras = value;
                startAuth();
            }

            @Override
            public void onError(Throwable e) {
                // A failed Branch lookup still goes on to authentication and keeps any extras
                // already stored.
                startAuth();
            }
        });
    }

    private final SingleObserver<Unit> configObserver = new SingleObserver<Unit>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            // Disposed in onStop like the deep-link lookup, so a late config answer starts nothing.
            disposable = d;
        }

        @Override
        public void onSuccess(Unit value) {
            // If showIfOutdated returns true the flow stops here and progress stays visible.
            if (!UpgradeDialogFragment.showIfOutdated(getSupportFragmentManager(), remoteConfig)) {
                loadDeepLink();
            }
        }

        @Override
        public void onError(Throwable e) {
            loadDeepLink();
        }
    };

    /**
     * Single.create is cold: each subscription in loadDeepLink starts a fresh Branch session init
     * against the current intent's data.
     */
    private final Single<Bundle> deepLinkObservable =
            Single.create(new SingleOnSubscribe<Bundle>() {
                @Override
                public void subscribe(final SingleEmitter<Bundle> emitter) {

                    io.branch.referral.Branch.getInstance().initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error) {
                            if (error == null) {
                                // Order of preference: a link with a canonical identifier, then
                                // extras stored earlier, then an empty Bundle, so a successful
                                // init always emits a non-null Bundle.
                                if (BranchLinks.hasCanonicalIdentifier(referringParams)) {
                                    emitter.onSuccess(BranchLinks.toBundle(referringParams));
                                } else if (deepLinkExtras != null) {
                                    // Fall back to the previously stored extras.
                                    emitter.onSuccess(deepLinkExtras);
                                } else {
                                    emitter.onSuccess(new Bundle());
                                }
                            } else {
                                // Branch errors are wrapped in a RuntimeException carrying the
                                // error message, and loadDeepLink handles them like a missing
                                // link.
                                emitter.onError(new RuntimeException(error.getMessage()));
                            }
                        }
                    }, getIntent().getData(), SignInActivity.this);

                }
            });
}
