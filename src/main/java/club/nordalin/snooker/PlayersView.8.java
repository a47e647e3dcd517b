package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PlayersView extends LinearLayout {
    private boolean sharingImage;
    private ValueAnimator sharePulse;

    private PlayerEditor playerEditor;
    private ScrollView listScroll;
    private boolean library=true;
    private String profileKey;
    private boolean touchInProgress;
    private boolean refreshDeferred;
    private PlayerStats.Book deferredBook;

    private String first;
    private String second;
    private final PlayerHistory history;
    private PlayerStats.Book book;

    private void shareStatistics() {
        // Only one share runs at a time, and sharing is skipped while the library list is showing
        // rather than a single profile.
        if (sharingImage || library) return;
        Bitmap bitmap;
        try {
            bitmap = captureShareImage();
        } catch (RuntimeException e) {
            AppNotice.show(getContext(), "Could not prepare the statistics image");
            return;
        }
        if (bitmap == null) return;
        MatchArchiveView.feedback(this, "HAPTIC_ONLY");
        sharingImage = true;
        if (sharePulse != null) sharePulse.cancel();
        // Brief flash over the list while the image is being saved.
        ColorDrawable flash = new ColorDrawable(0xFFEFE7D1);
        flash.setAlpha(22);
        listScroll.setForeground(flash);
        // The flash fades from alpha 22 to 0 over 240 ms, and any pulse still running from an
        // earlier share is cancelled first.
        sharePulse = ValueAnimator.ofInt(22, 0);
        sharePulse.setDuration(240L);
        sharePulse.addUpdateListener(animation -> flash.setAlpha((Integer) animation.getAnimatedValue()));
        sharePulse.start();
        // The application context is captured because the worker thread may outlive this view.
        Context appContext = getContext().getApplicationContext();
        // The worker thread does the saving, and the bitmap is recycled in its finally block
        // whether or not the save succeeds. The result goes back to the UI thread through post,
        // which resets sharingImage even when the view has been detached, so a later share is not
        // blocked.
        new Thread(() -> {
            Uri saved;
            try {
                saved = MatchCardProvider.save(appContext, bitmap);
            } catch (Exception e) {
                saved = null;
            } finally {
                bitmap.recycle();
            }
            Uri uri = saved;
            post(() -> {
                sharingImage = false;
                if (!isAttachedToWindow()) return;
                if (uri == null) {
                    AppNotice.show(getContext(), "Could not save the statistics image. Check device storage.");
                    return;
                }
                Intent intent = MatchCardProvider.shareIntent(uri);
                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is set before the preview is launched, so if no activity can handle the
                // preview, the image is still on the clipboard, which is why the fallback notice
                // says it was copied.
                if (clipboard != null) clipboard.setPrimaryClip(intent.getClipData());
                try {
                    getContext().startActivity(MatchCardProvider.previewIntent(getContext(), intent));
                } catch (ActivityNotFoundException e) {
                    AppNotice.show(getContext(), "Statistics image copied");
                }
            });
        }, "player-statistics-image").start();
    }

    private void sizeBody(View body) {
        LandscapeMetrics.from(getContext()).sizeSetupBody(body);
    }

    private static int savedStatusColor(MatchEngine.State state) {
        // A canceled match takes the CANCELED status whatever its underlying state is.
        String status=MatchPresentation.canceled(state) ? "CANCELED" : MatchPresentation.status(state);
        // Ready, paused and canceled matches share one neutral color.
        return "READY".equals(status)||"PAUSED".equals(status)||"CANCELED".equals(status)
            ? 0xFFAEBBB2
            : MatchPresentation.statusColor(status);
    }

    private static String n(long value) {
        return String.valueOf(value);
    }

    private static String known(PlayerStats.Totals totals, long value) {
        return observed(totals.knownMatches, value);
    }

    private static String observed(long knownMatches, long value) {
        // With no known matches a dash is shown, so a zero count is not read as real data.
        return knownMatches == 0 ? "—" : String.valueOf(value);
    }

    private static String results(PlayerStats.Totals totals) {
        return totals.wins + " / " + totals.losses + " / " + totals.draws;
    }

    private static String frames(PlayerStats.Totals totals) {
        return totals.framesWon + " / " + totals.framesLost;
    }

    private static String rate(PlayerStats.Totals totals) {
        return percent(totals.wins, totals.decided());
    }

    private static String frameRate(PlayerStats.Totals totals) {
        return percent(totals.framesWon, totals.framesWon + totals.framesLost);
    }

    private static String deciders(PlayerStats.Totals totals) {
        return totals.decidingKnownMatches == 0 ? "—"
            : totals.decidingWon + " / " + totals.decidingLost;
    }

    private static String deciderRate(PlayerStats.Totals totals) {
        return percent(totals.decidingWon, totals.decidingWon + totals.decidingLost);
    }

    private static String percent(long numerator, long denominator) {
        // An empty or zero denominator shows a dash. Otherwise the value is rounded, for example 2
        // wins of 3 decided gives 67%.
        return denominator <= 0 ? "—" : Math.round(numerator*100.0/denominator) + "%";
    }

    private static String averageBreak(PlayerStats.Totals totals) {
        // Both break-tracked matches and visits must be nonzero, which also avoids dividing by
        // zero.
        return totals.breakKnownMatches == 0 || totals.visits == 0 ? "—"
            : String.format(Locale.ENGLISH, "%.1f", totals.breakPoints/(double)totals.visits);
    }
    
    private static String ast(PlayerStats.Totals totals) {
        // A negative average marks it as unknown. The "≈" prefix appears when any shot time was
        // estimated.
        return totals.averageShotMillis() < 0 ? "—"
            : (totals.estimatedShots > 0 ? "≈ " : "") + String.format(Locale.ENGLISH, "%.1f s",
                totals.averageShotMillis() / 1000.0);
    }

    private static String averageFoul(PlayerStats.Totals totals) {
        return totals.averageFoulPoints() < 0 ? "—"
            : String.format(Locale.ENGLISH, "%.1f", totals.averageFoulPoints());
    }

    private static String fouls(PlayerStats.Totals totals) {
        return totals.knownMatches==0 ? "—" : totals.fouls+" ("+totals.foulPointsConceded+")";
    }

    private static String tableRate(PlayerStats.Totals totals) {
        return totals.tablePercent()<0 ? "—" : totals.tablePercent()+"%";
    }

    private static String distance(PlayerStats.Totals totals) {
        if (totals.measuredShots==0) return "—";
        // Distance counts one metre per 3 seconds of shot time, for example 2,700,000 ms gives 900
        // m. The unit switch uses the rounded metres, so 3,600,000 ms gives "1.20 km".
        long metres=Math.round(totals.shotMillis/3000.0);
        return metres < 1_000
            ? metres+" m"
            : String.format(Locale.ENGLISH,"%.2f km",totals.shotMillis/3_000_000.0);
    }


    private static String duration(long millis) {
        return MatchStatistics.duration(millis);
    }

    private final class PlayerEditor {
        final PlayerStats.Profile profile;
        final PlayerHistory.EditorSnapshot validationSnapshot;
        final Context context=getContext();
        final LandscapeMetrics metrics=LandscapeMetrics.from(context);
        final LinearLayout content=MatchArchiveView.column(context);
        final FrameLayout editorArea=new FrameLayout(context);
        final LinearLayout identityLine=MatchArchiveView.row(context);
        final FrameLayout flagTarget=new FrameLayout(context);
        final ImageView flag=new ImageView(context);
        final LinkedHashMap<View,Boolean> editingEnabled=new LinkedHashMap<>();
        final ClubDialog dialog;
        final float editorScale;
        final PlayerNameView preview;
        String name;
        String country;
        final TextView error;
        int keyboardHeight;
        LinearLayout countryChoices;
        ScrollView countryScroll;
        boolean enteringName;
        boolean saving;

        PlayerEditor(PlayerStats.Profile profile){
            this.profile=profile;
            this.validationSnapshot=history.editorSnapshot(profile==null ? null : profile.name);
            name=profile==null ? "" : profile.name;
            country=profile==null ? "" : history.country(profile.name);
            // Tablets use the setup scale, and phones use a fixed 1.2.
            editorScale=metrics.tablet ? metrics.setupScale : 1.2f;
            float scale=editorScale;

            identityLine.setBackgroundColor(0xFF070909);
            identityLine.setBaselineAligned(false);
            View narrowDivider=new View(context);
            identityLine.addView(narrowDivider,new LinearLayout.LayoutParams(MatchArchiveView.dp(context,52*scale),
                MatchArchiveView.dp(context,48*scale)));
            FrameLayout nameArea=new FrameLayout(context);
            preview=new PlayerNameView(context,displayName(name),"",
                19,false);
            preview.setContentScale(scale);
            preview.setMaxLines(1);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(MatchArchiveView.dp(context,30*scale),0,MatchArchiveView.dp(context,30*scale),0);
            nameArea.addView(preview,new FrameLayout.LayoutParams(-1,-1));
            nameArea.setContentDescription("Edit player name");
            nameArea.setFocusable(true);
            nameArea.setOnClickListener(view->{
                MatchArchiveView.feedback(view);
                showName();
            });
            identityLine.addView(nameArea,new LinearLayout.LayoutParams(0,
                MatchArchiveView.dp(context,48*scale),1));

            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flagTarget.addView(flag,new FrameLayout.LayoutParams(MatchArchiveView.dp(context,30*scale),
                MatchArchiveView.dp(context,20*scale),Gravity.CENTER));
            flagTarget.setContentDescription("Choose country flag");
            flagTarget.setFocusable(true);
            flagTarget.setOnClickListener(view->{
                MatchArchiveView.feedback(view);
                showCountries();
            });
            identityLine.addView(flagTarget,new LinearLayout.LayoutParams(MatchArchiveView.dp(context,52*scale),
                MatchArchiveView.dp(context,48*scale)));
            content.addView(identityLine,new LinearLayout.LayoutParams(-1,MatchArchiveView.dp(context,48*scale)));

            LinearLayout.LayoutParams areaLayout=new LinearLayout.LayoutParams(-1,
                MatchArchiveView.dp(context,165*scale));
            areaLayout.topMargin=MatchArchiveView.dp(context,4);
            content.addView(editorArea,areaLayout);
            error=MatchArchiveView.text(context,"",metrics.setup(11),0xFFC7464A,false);
            error.setGravity(Gravity.CENTER);
            error.setSingleLine(false);
            error.setMaxLines(3);
            error.setVisibility(View.GONE);
            error.setMinHeight(MatchArchiveView.dp(context,metrics.setup(36)));
            LinearLayout.LayoutParams errorLayout=new LinearLayout.LayoutParams(-1,-2);
            errorLayout.topMargin=MatchArchiveView.dp(context,metrics.setup(8));
            errorLayout.bottomMargin=MatchArchiveView.dp(context,metrics.setup(4));
            content.addView(error,errorLayout);

            // Both buttons get no-op listeners here. The positive button's real handler is
            // installed in open() after show(), because the button only exists once the dialog is
            // shown, and a direct click listener keeps the dialog from closing on a failed
            // validation.
            dialog=new ClubDialog.Builder(context)
                .setTitle(profile==null ? "CREATE PLAYER" : "EDIT PLAYER")
                .setView(content)
                .setNegativeButton("CANCEL",(dialog,which)->{})
                .setPositiveButton(profile==null ? "CREATE" : "SAVE",(dialog,which)->{})
                .create();
            // The listener clears playerEditor only while it still points at this editor, so a
            // newer editor is left in place. A book refresh that was held back while the dialog
            // was open is applied after dismissal unless a touch is still in progress. It is
            // posted and then checked against attachment.
            dialog.setOnDismissListener(value->{
                if(playerEditor==this) playerEditor=null;
                if(refreshDeferred&&!touchInProgress){
                    PlayerStats.Book book=deferredBook;
                    deferredBook=null;
                    refreshDeferred=false;
                    if(book!=null) post(()->{
                        if(isAttachedToWindow()) updateBook(book);
                    });
                }
            });
            showName();
            updatePreview();
        }

        void open(){
            // The input flags are applied both before and after show(), so the shown window
            // carries them.
            useInlineKeyboard();
            dialog.show();
            useInlineKeyboard();
            if(!metrics.tablet&&dialog.getWindow()!=null){
                dialog.getWindow().setLayout(ClubDialog.preferredWidth(context,640),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            }
            Button saveButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(view->{
                if(saving) return;
                MatchArchiveView.feedback(view);
                String validation=validation();
                if(validation!=null){
                    showError(validation);
                    return;
                }
                String savedName=name;
                String savedCountry=country;
                setSaving(true);
                saveButton.setText("SAVING…");
                history.saveProfileAsync(profile==null ? null : profile.name,
                    savedName,savedCountry,error->{
                        // A save result is ignored once the dialog is closed or another editor has
                        // replaced this one.
                        if(!dialog.isShowing()||playerEditor!=this) return;
                        if(error!=null){
                            setSaving(false);
                            saveButton.setText(
                                profile==null ? "CREATE" : "SAVE");
                            updatePreview();
                            showError(error);
                            return;
                        }
                        // The open profile key is read before the projection runs, so the code can
                        // tell whether a profile was on screen when the save started.
                        String previousProfileKey=profileKey;
                        projectSavedPlayers(projectionError->{
                            if(!dialog.isShowing()||playerEditor!=this)
                                return;
                            if(projectionError!=null){
                                dialog.dismiss();
                                AppNotice.show(context,
                                    "Player was saved. Reopen Players to refresh the list.");
                                return;
                            }
                            // A renamed profile that was one of the two selected players keeps its
                            // selection under the key for the new name.
                            if(profile!=null&&profile.key.equals(first))
                                first=PlayerStats.key(savedName);
                            if(profile!=null&&profile.key.equals(second))
                                second=PlayerStats.key(savedName);
                            dialog.dismiss();
                            PlayerStats.Profile projectedProfile=book
                                .find(savedName);
                            // After an edit made while a profile was open, that profile is shown
                            // again if the new book has it. Otherwise the library is shown.
                            if(profile!=null&&previousProfileKey!=null
                                    &&projectedProfile!=null)
                                showProfile(projectedProfile);
                            else showLibrary(false);
                        });
                    });
            });
            updatePreview();
        }

        private void setSaving(boolean value){
            saving=value;
            // While saving, the dialog cannot be cancelled and both buttons stay disabled until
            // the save callback restores them.
            dialog.setCancelable(!value);
            Button positive=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(positive!=null) positive.setEnabled(!value);
            if(negative!=null) negative.setEnabled(!value);
            if(value){
                freezeEditing(content);
            }else{
                // Each view gets back the enabled state it had before the freeze, not a blanket
                // true. The map is cleared afterwards so the next freeze starts fresh.
                for(Map.Entry<View,Boolean>entry:editingEnabled.entrySet())
                    entry.getKey().setEnabled(entry.getValue());
                editingEnabled.clear();
            }
        }

        private void freezeEditing(View view){
            // The prior state is recorded before disabling, walking the whole subtree depth-first.
            editingEnabled.put(view,view.isEnabled());
            view.setEnabled(false);
            if(view instanceof ViewGroup){
                ViewGroup group=(ViewGroup)view;
                for(int i=0;i<group.getChildCount();i++)
                    freezeEditing(group.getChildAt(i));
            }
        }

        private void useInlineKeyboard(){
            Window window=dialog.getWindow();
            if(window==null) return;
            window.setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Keep the system keyboard away; names are typed on the inline keyboard.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        String validation(){
            // Name rules come from a snapshot taken when the editor opened. The duplicate check
            // accepts the profile's own key, so saving an unchanged name passes.
            String invalid=validationSnapshot.error(name);
            if(invalid!=null) return invalid;
            PlayerStats.Profile existing=book.find(name);
            return existing==null||profile!=null&&existing.key.equals(profile.key)
                ? null : "This name already belongs to another player.";
        }

        void showError(String value){
            boolean firstVisible=value!=null&&error.getVisibility()!=View.VISIBLE;
            error.setText(value==null ? "" : value);
            error.setVisibility(value==null ? View.GONE : View.VISIBLE);
            if(firstVisible){
                // Scroll a newly shown error into view once it has been laid out.
                error.post(()->{
                    if(error.isShown()){
                        error.requestRectangleOnScreen(new Rect(0,0,error.getWidth(),
                            error.getHeight()),true);
                    }
                });
            }
        }

        void updatePreview(){
            preview.setText(name.isEmpty() ? "PLAYER NAME" : displayName(name));
            preview.setContentDescription(name);
            flag.setImageDrawable(new FlatFlagDrawable(context,country));
            flag.setContentDescription(CountryPickerView.countryName(country));
            String invalid=validation();
            // A new player with a still empty name shows no error yet.
            showError(profile==null&&name.isEmpty() ? null : invalid);
            // getButton returns null until the dialog has been shown.
            Button positive=dialog==null
                ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(positive!=null) positive.setEnabled(!saving&&invalid==null);
        }

        void showName(){
            // Rebuilding is skipped while the name keyboard is already up or a save is running.
            if(saving||enteringName) return;
            enteringName=true;
            identityLine.setVisibility(View.GONE);
            editorArea.removeAllViews();
            SetupKeyboardView keyboard=new SetupKeyboardView(context,"NAME",name,false,value->{
                if(!saving){
                    name=value;
                    updatePreview();
                }
            },this::showCountries,()->MatchArchiveView.feedback(content),editorScale);
            keyboard.editor().setGravity(Gravity.CENTER);
            keyboard.editor().setPadding(keyboard.editor().getPaddingRight(),0,
                keyboard.editor().getPaddingRight(),0);
            keyboard.setHeaderAccessory(flagTarget,48);
            LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)editorArea
                .getLayoutParams();
            // The keyboard height is kept so the country list can be sized from it later.
            keyboardHeight=keyboard.preferredHeightPixels(0);
            layout.height=keyboardHeight;
            editorArea.setLayoutParams(layout);
            editorArea.addView(keyboard,new FrameLayout.LayoutParams(-1,-1));
            keyboard.editor().requestFocus();
        }

        void showCountries(){
            if(saving) return;
            // Nothing is rebuilt when the country list is already on screen.
            if(!enteringName&&countryScroll!=null&&countryScroll.getParent()==editorArea)
                return;
            enteringName=false;
            identityLine.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)editorArea
                .getLayoutParams();
            // The country area takes the keyboard height minus the identity row, but never less
            // than 100 scaled dp. For example, at scale 1.2 and density 1, a 600 px keyboard gives
            // 600 − 58 = 542 px.
            layout.height=Math.max(MatchArchiveView.dp(context,100*editorScale),
                keyboardHeight-MatchArchiveView.dp(context,48*editorScale));
            editorArea.setLayoutParams(layout);
            // The flag may be sitting in the keyboard header, and a view can have only one parent,
            // so it is detached before being re-added to the identity row.
            if(flagTarget.getParent()!=identityLine){
                if(flagTarget.getParent() instanceof ViewGroup)
                    ((ViewGroup)flagTarget.getParent()).removeView(flagTarget);
                identityLine.addView(flagTarget,new LinearLayout.LayoutParams(
                    MatchArchiveView.dp(context,52*editorScale),MatchArchiveView.dp(context,48*editorScale)));
            }
            editorArea.removeAllViews();
            // The country list is built once and reused each time it is shown.
            if(countryScroll==null){
                countryScroll=new ScrollView(context);
                countryScroll.setFillViewport(true);
                countryChoices=MatchArchiveView.column(context);
                countryScroll.addView(countryChoices,new FrameLayout.LayoutParams(-1,-2));
                CountryPickerView.fillCompact(countryChoices,"",
                    country,value->{
                        if(saving) return;
                        country=value;
                        updatePreview();
                        CountryPickerView.updateCompactSelection(countryChoices,value);
                    },()->MatchArchiveView.feedback(content));
            }
            editorArea.addView(countryScroll,new FrameLayout.LayoutParams(-1,-1));
        }
    }

}
