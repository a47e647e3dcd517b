/*
 * Shows a walkthrough of the first-launch screens that does nothing real, under a header with a
 * label and an exit button. A stage below swaps between three pages by clearing it and adding a
 * freshly built view: welcome (0), an offline home (1), and the sign-in or registration form (2).
 * page tracks which page is shown so back can step out correctly. The hosted views' callbacks only
 * move between these pages or show preview notices, and no match, account or credential action is
 * carried out. The close runnable passed in is run by the exit button and by back on the welcome
 * page.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FirstLaunchPreview extends LinearLayout {
    private final Runnable close;
    private final FrameLayout stage;
    private final LinearLayout header;
    /**
     * 0 = welcome, 1 = offline home, 2 = account form. Each page method sets it.
     */
    private int page;

    FirstLaunchPreview(Context context, Runnable close) {
        super(context);
        this.close = close;
        setOrientation(VERTICAL);
        setBackgroundColor(0xff0b1110);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        header = MatchArchiveView.row(context);
        header.setPadding(MatchArchiveView.dp(context, 16), 0, MatchArchiveView.dp(context, 16), 0);
        TextView label = MatchArchiveView.text(context, "FIRST LAUNCH · PREVIEW",
                metrics.content(12), 0xffc6b58c, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        Button exit = MatchArchiveView.action(context, "EXIT PREVIEW", false, close);
        exit.setTextSize(metrics.content(11));
        header.addView(exit, new LinearLayout.LayoutParams(MatchArchiveView.dp(context,
                metrics.content(154)), ViewGroup.LayoutParams.MATCH_PARENT));
        // The header has a fixed dp height from the metrics. The stage has zero height and weight
        // 1, so it takes the rest of the column.
        addView(header, new LayoutParams(-1, MatchArchiveView.dp(context, metrics.headerHeight)));
        stage = new FrameLayout(context);
        addView(stage, new LayoutParams(-1, 0, 1f));
        welcome();
    }

    void back() {
        // From home or the form, back returns to welcome. Only on welcome does it close the
        // preview.
        if (page == 0) close.run();
        else welcome();
    }

    private void welcome() {
        page = 0;
        header.setVisibility(VISIBLE);
        stage.removeAllViews();
        // Create account opens the registration form, sign in opens the sign-in form, and offline
        // opens the home page.
        stage.addView(new WelcomeView(getContext(), new WelcomeView.Callback() {
            @Override
            public void createAccount() {
                auth(true, "https://203.0.113.10");
            }

            @Override
            public void offline() {
                home();
            }

            @Override
            public void signIn() {
                auth(false, "https://203.0.113.10");
            }
        }), new FrameLayout.LayoutParams(-1, -1));
    }

    private void home() {
        page = 1;
        header.setVisibility(VISIBLE);
        stage.removeAllViews();
        AccountStatusView account = new AccountStatusView(getContext(),
                () -> auth(false, "https://203.0.113.10"));
        // The account panel shows an offline state with no signed-in user.
        account.update(null, "https://203.0.113.10", "OFFLINE");
        // An empty session array means home lists no matches. Only newMatch reacts, with a notice,
        // and the other actions do nothing.
        stage.addView(new HomeView(getContext(), new SyncStore.SessionInfo[0], account,
                new HomeView.Callback() {
                    @Override
                    public void newMatch() {
                        AppNotice.show(getContext(), "Preview only · exit to create a match");
                    }

                    public void resume(String sessionId) {
                    }

                    @Override
                    public void matches() {
                    }

                    @Override
                    public void players() {
                    }
                }), new FrameLayout.LayoutParams(-1, -1));
    }

    private void auth(boolean register, String server) {
        page = 2;
        // The header is hidden on the form page, and the form's own back callback returns to
        // welcome.
        header.setVisibility(GONE);
        stage.removeAllViews();
        // The one-element array lets the anonymous callback reach the form built in the same
        // assignment.
        final ProfileView[] form = new ProfileView[1];
        form[0] = new ProfileView(getContext(), server, null, false, "", register,
                new ProfileView.Callback() {
                    @Override
                    public void server(String value) {
                        // Changing the server rebuilds the whole form with the new value and keeps
                        // the current register or sign-in mode.
                        auth(register, value);
                    }

                    @Override
                    public void signIn(String email, String password) {
                        // The form's busy state is cleared and a notice is shown. The email and
                        // password are dropped.
                        form[0].setBusy(false);
                        form[0].showMessage("Preview only · no credentials were sent");
                    }

                    @Override
                    public void createAccount(String email, String password) {
                        signIn(email, password);
                    }

                    @Override
                    public void back() {
                        // The call is qualified because this callback has its own welcome method,
                        // which goes to home instead.
                        FirstLaunchPreview.this.welcome();
                    }

                    @Override
                    public void welcome() {
                        home();
                    }

                    @Override
                    public void settings() {
                    }

                    @Override
                    public void copyOverlay() {
                    }

                    @Override
                    public void signOut() {
                    }

                    @Override
                    public void form(boolean open) {
                    }
                }, true);
        stage.addView(form[0], new FrameLayout.LayoutParams(-1, -1));
    }
}
